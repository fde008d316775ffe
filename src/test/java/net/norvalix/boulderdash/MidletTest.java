/*
 * Drives the running MIDlet through keys, test after test in name order, each starting on the
 * screen the one before left. a reaches the menu, b uses help and sound, and c finishes cave 1 and
 * loses cave 2. d relies on the savedState 2 << 8 that c leaves, e plays bonus round 2, and f
 * exits. A test run alone therefore starts from a different screen.
 */
package net.norvalix.boulderdash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The jobs as a player does them, one after another on the running MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MidletTest {

    /** Moves the marker to an item, counted from NEW GAME. */
    private static void select(int item) throws Exception {
        // Six UP presses reach the top row from any of the six rows.
        for (int i = 0; i < 6; ++i) {
            Emulator.press(Canvas.UP);
        }
        // With a saved state the top row is CONTINUE, one above NEW GAME, so one more DOWN is
        // needed; for example item 3, HELP, takes 3 presses without a saved state and 4 with one.
        for (int i = (-1 == MenuScreen.savedState) ? 0 : -1; i < item; ++i) {
            Emulator.press(Canvas.DOWN);
        }
    }

    private static void choose(int item) throws Exception {
        select(item);
        Emulator.press(Canvas.FIRE);
    }

    /** Blows the player up and waits for the menu that follows the lost round. */
    private static MenuScreen lose(PlayScreen play) throws Exception {
        // Waits out the 1.5 s title so run is ticking, then blows up the player from the test
        // thread.
        Thread.sleep(1700L);
        play.explode(play.px, play.py);
        return Emulator.await(MenuScreen.class);
    }

    @Test
    public void a_keysCutTheSplashShortAndTheMenuFollows() throws Exception {
        Emulator.start();
        Emulator.await(GameCanvas.class);
        long start = System.currentTimeMillis();
        while (!(Emulator.current() instanceof MenuScreen)) {
            // Holds and releases a key about every 170 ms until the menu shows, which must happen
            // within 4 s.
            Emulator.key(Canvas.KEY_NUM0, true);
            Thread.sleep(150L);
            Emulator.key(Canvas.KEY_NUM0, false);
            Thread.sleep(20L);
        }
        assertTrue(System.currentTimeMillis() - start < 4000L);
        assertEquals(-1, MenuScreen.savedState);
        assertEquals(MenuScreen.class, Emulator.current().getClass());
        assertEquals(Painter.textWidth("HELP"), Painter.textWidth("Help"));
    }

    @Test
    public void b_helpScrollsAndSoundTogglesTheMusic() throws Exception {
        MenuScreen menu = Emulator.await(MenuScreen.class);
        // Item 3 is HELP; the two DOWN presses below scroll 8 px each.
        choose(3);
        assertEquals(0, menu.helpScroll);
        Emulator.press(Canvas.DOWN);
        Emulator.press(Canvas.DOWN);
        assertEquals(16, menu.helpScroll);
        Emulator.press(Canvas.FIRE);
        assertEquals(null, menu.help);
        Thread.sleep(300L);
        // Sound is on, so the menu thread started the music.
        assertTrue((Boolean) Emulator.field(SoundPlayer.getInstance(), "musicStarted"));
        // Item 2 is SOUND, pressed to turn the music off and then on again.
        choose(2);
        assertFalse(Settings.getInstance().soundEnabled);
        assertFalse((Boolean) Emulator.field(SoundPlayer.getInstance(), "musicStarted"));
        choose(2);
        assertTrue((Boolean) Emulator.field(SoundPlayer.getInstance(), "musicStarted"));
    }

    @Test
    public void c_finishedCaveLeadsOnWithTheScoreKept() throws Exception {
        // Item 0 is NEW GAME at cave 1; holding RIGHT walks the player through cave 1 to its open
        // exit.
        choose(0);
        PlayScreen play = Emulator.await(PlayScreen.class);
        assertEquals(1, play.level);
        Emulator.key(play.getKeyCode(Canvas.RIGHT), true);
        Emulator.await(MenuScreen.class);
        Emulator.key(play.getKeyCode(Canvas.RIGHT), false);
        // 1 | 1 << 8 means cave 1 was finished; FIRE then picks CONTINUE, where the marker starts.
        assertEquals(1 | 1 << 8, MenuScreen.savedState);
        int score = PlayScreen.score;
        assertTrue(score > 50);
        assertEquals(score, PlayScreen.bestScore);
        Emulator.press(Canvas.FIRE);
        play = Emulator.await(PlayScreen.class);
        assertEquals(2, play.level);
        assertEquals(score, PlayScreen.score);
        lose(play);
    }

    @Test
    public void d_lostCaveIsPlayedAgainFromScoreZero() throws Exception {
        // Left by c's lost cave 2, so CONTINUE plays cave 2 again with score 0.
        assertEquals(2 << 8, MenuScreen.savedState);
        Emulator.press(Canvas.FIRE);
        PlayScreen play = Emulator.await(PlayScreen.class);
        assertEquals(2, play.level);
        assertEquals(0, PlayScreen.score);
        lose(play);
    }

    @Test
    public void e_bonusRoundPlaysItsCaveAndOffersNoContinue() throws Exception {
        Emulator.await(MenuScreen.class);
        // Item 1 is BONUS ROUND; RIGHT raises it from 1 to 2.
        select(1);
        Emulator.press(Canvas.RIGHT);
        Emulator.press(Canvas.FIRE);
        PlayScreen play = Emulator.await(PlayScreen.class);
        assertTrue(play.bonus);
        assertEquals(2, play.level);
        lose(play);
        assertEquals(2 << 8 | 1 << 16, play.getSavedState());
        // After a bonus round the menu offers nothing to continue, so f counts rows from NEW GAME.
        assertEquals(-1, MenuScreen.savedState);
    }

    @Test
    public void f_exitEndsTheMidlet() throws Exception {
        // Item 4 is EXIT.
        choose(4);
        Thread.sleep(500L);
        assertNotSame(Emulator.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
