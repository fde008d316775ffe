/*
 * Builds small caves from strings with load and calls tick directly, with no play thread, checking
 * cells after each step. The emulator is started once, before any PlayScreen is made.
 */
package net.norvalix.boulderdash;

import static net.norvalix.boulderdash.PlayScreen.BOULDER;
import static net.norvalix.boulderdash.PlayScreen.DIAMOND;
import static net.norvalix.boulderdash.PlayScreen.DIRT;
import static net.norvalix.boulderdash.PlayScreen.EXIT_OPEN;
import static net.norvalix.boulderdash.PlayScreen.EXPLOSION;
import static net.norvalix.boulderdash.PlayScreen.PLAYER;
import static net.norvalix.boulderdash.PlayScreen.SPACE;
import static net.norvalix.boulderdash.PlayScreen.STEEL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The cave's rules, tick by tick, on small caves.
 */
public class PlayScreenTest {

    @BeforeClass
    public static void startEmulator() {
        Emulator.start();
    }

    private static PlayScreen cave(String header, String... rows) {
        PlayScreen play = new PlayScreen();
        // A header line, then one line per row, each ending in '\n' as load expects.
        StringBuffer text = new StringBuffer(header).append('\n');
        for (int i = 0; i < rows.length; ++i) {
            text.append(rows[i]).append('\n');
        }
        play.load(text.toString());
        return play;
    }

    private static void ticks(PlayScreen play, int n) {
        for (int i = 0; i < n; ++i) {
            play.tick();
        }
    }

    @Test
    public void boulderFallsLandsAndCrushesThePlayerInAnExplosionThatSparesSteel() {
        PlayScreen play = cave("0 1 1 99 0", "WWWWW", "Wr rW", "W   W", "WP .W", "W...W", "WWWWW");
        // Tick 1 drops both boulders to row 2. On tick 2 the left one, still falling, lands on the
        // player at (1,3) and blows up rows 2-4 in columns 0-2, sparing the steel in column 0. The
        // right one lands on dirt with its flags cleared.
        ticks(play, 1);
        assertFalse(play.dead);
        ticks(play, 1);
        assertTrue(play.dead);
        assertEquals(BOULDER, play.cells[2 * 5 + 3]);
        assertEquals(EXPLOSION, play.cell(1, 3));
        assertEquals(EXPLOSION, play.cell(2, 4));
        assertEquals(STEEL, play.cell(0, 3));
        ticks(play, 1);
        assertEquals(SPACE, play.cell(1, 3));
    }

    @Test
    public void objectOnARoundObjectRollsLeftElseRight() {
        PlayScreen play = cave("0 1 1 99 0", "WWWWWWWW", "W r wr W", "W r wd W", "W . .. W", "WWWWWWWW");
        // The left top boulder sits on a boulder with space on its left, so it rolls left to
        // (1,1). The right one sits on a diamond with brick on its left, so it rolls right to
        // (6,1).
        ticks(play, 1);
        assertEquals(BOULDER, play.cell(1, 1));
        assertEquals(BOULDER, play.cell(6, 1));
        assertEquals(SPACE, play.cell(5, 1));
    }

    @Test
    public void playerPushesABoulderSidewaysIntoSpaceOnly() {
        PlayScreen play = cave("0 1 1 99 0", "WWWWWW", "WPr .W", "W.r..W", "WWWWWW");
        play.keys = 2;
        // Tick 1 pushes the boulder into (3,1); tick 2 is blocked, as dirt lies beyond it.
        ticks(play, 2);
        assertEquals(PLAYER, play.cell(2, 1));
        assertEquals(BOULDER, play.cell(3, 1));
        play.keys = 8;
        // A move down onto a boulder is blocked, as pushes go only sideways.
        ticks(play, 1);
        assertEquals(PLAYER, play.cell(2, 1));
        assertEquals(BOULDER, play.cell(2, 2));
    }

    @Test
    public void magicWallConvertsWhileActiveThenIsAWall() {
        PlayScreen play = cave("0 1 1 99 1", "WWWWW", "WrdrW", "W   W", "WmmmW", "W  .W", "W...W", "WWWWW");
        // magicTime is 1. Tick 1 drops all three objects. Tick 2 turns the boulder into a diamond
        // and the diamond into a boulder, and the right boulder is lost, as dirt lies two rows
        // down.
        ticks(play, 2);
        assertEquals(DIAMOND, play.cell(1, 4));
        assertEquals(BOULDER, play.cell(2, 4));
        assertEquals(DIRT, play.cell(3, 4));
        assertEquals(SPACE, play.cell(3, 2));
        // By tick 7 the wall's one second is used up, so a boulder dropped after that stops on it
        // at (2,2).
        ticks(play, 7);
        play.cells[5 + 2] = BOULDER;
        ticks(play, 2);
        assertEquals(BOULDER, play.cell(2, 2));
    }

    @Test
    public void amoebaTurnsToDiamondsWhenTrappedAndToBouldersAt200() {
        PlayScreen play = cave("0 1 1 99 0", "WWWW", "WawW", "WWWW");
        // The lone amoeba has no space or dirt beside it.
        ticks(play, 1);
        assertEquals(DIAMOND, play.cell(1, 1));
        String[] rows = new String[12];
        rows[0] = "WWWWWWWWWWWWWWWWWWWWWWW";
        for (int i = 1; i < 11; ++i) {
            rows[i] = "Waaaaaaaaaaaaaaaaaaaa.W";
        }
        rows[11] = rows[0];
        // 10 rows of 20 amoeba make exactly 200.
        play = cave("0 1 1 99 0", rows);
        ticks(play, 1);
        assertEquals(BOULDER, play.cell(1, 1));
        assertEquals(BOULDER, play.cell(20, 10));
    }

    @Test
    public void exitOpensAtTheNeededCountAndExtraValueFollows() {
        PlayScreen.score = 0;
        PlayScreen play = cave("2 5 9 99 0", "WWWWWWWW", "WPdddX W", "WWWWWWWW");
        play.keys = 2;
        // Two diamonds at 5 each open the exit; the third is worth 9, and the fourth step enters
        // the exit.
        ticks(play, 2);
        assertTrue(play.exitOpen);
        assertEquals(EXIT_OPEN, play.cell(5, 1));
        assertEquals(10, PlayScreen.score);
        ticks(play, 1);
        assertEquals(19, PlayScreen.score);
        assertFalse(play.finished);
        ticks(play, 1);
        assertTrue(play.finished);
    }

    @Test
    public void playerDiesWhenTimeRunsOut() {
        PlayScreen play = cave("1 1 1 2 0", "WWWWW", "W P W", "WWWWW");
        // time 2 runs out at the 14th tick.
        ticks(play, 13);
        assertFalse(play.dead);
        ticks(play, 1);
        assertTrue(play.dead);
        assertEquals(0, play.time);
    }
}
