/*
 * Checks SoundPlayer's effect requests after starting the emulator: of ids requested before one
 * update, the lower id becomes the current player, and later requests, including one made with
 * sound disabled in Settings, leave requestedSfx unchanged.
 */
package net.norvalix.boulderdash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundPlayerTest {

    @Test
    public void lowerIdWinsAndIsNotInterruptedAndSoundOffDropsRequests() throws Exception {
        Emulator.start();
        SoundPlayer sound = SoundPlayer.getInstance();
        Player[] players = (Player[]) Emulator.field(sound, "sfxPlayers");
        sound.requestSfx(8, 1);
        sound.requestSfx(2, 1);
        sound.requestSfx(8, 1);
        sound.update();
        // Requests 8, 2, 8 before one update leave players[2] current, so id 2 wins whatever the
        // request order.
        assertSame(players[2], Emulator.field(sound, "currentPlayer"));
        sound.requestSfx(8, 1);
        assertEquals(4096, Emulator.field(sound, "requestedSfx"));
        // Settings is a shared instance, so this switch also affects any later code in the same
        // run.
        Settings.getInstance().soundEnabled = false;
        sound.requestSfx(2, 1);
        assertEquals(4096, Emulator.field(sound, "requestedSfx"));
    }
}
