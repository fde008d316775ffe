package net.norvalix.boulderdash;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {

    private static boolean menuThreadRuns() {
        for (StackTraceElement[] trace : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : trace) {
                if (e.getClassName().equals(MenuScreen.class.getName()) && e.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void pausingTheMidletEndsTheMenuThreadAndItsMusic() throws Exception {
        Emulator.start();
        Emulator.await(MenuScreen.class);
        Thread.sleep(300L);
        assertTrue(menuThreadRuns());
        MIDletBridge.getMIDletAccess(Emulator.midlet).pauseApp();
        Thread.sleep(300L);
        assertFalse(menuThreadRuns());
        assertFalse((Boolean) Emulator.field(SoundPlayer.getInstance(), "musicStarted"));
    }
}
