/*
 * Pausing through the emulator must end the menu thread and its music. Resuming must start exactly
 * one menu thread, one MIDlet thread and the music again.
 */
package net.norvalix.boulderdash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {

    /**
     * Counts the threads whose stack holds a run frame of the class, each thread once.
     */
    private static int threadsIn(Class<?> type) {
        int count = 0;
        for (StackTraceElement[] trace : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : trace) {
                if (e.getClassName().equals(type.getName()) && e.getMethodName().equals("run")) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    @Test
    public void pausingEndsTheMenuThreadAndItsMusicAndResumingStartsThemAgain() throws Exception {
        Emulator.start();
        Emulator.await(MenuScreen.class);
        // Each 300 ms wait lets threads start or end before they are counted.
        Thread.sleep(300L);
        assertEquals(1, threadsIn(MenuScreen.class));
        MIDletBridge.getMIDletAccess(Emulator.midlet).pauseApp();
        Thread.sleep(300L);
        assertEquals(0, threadsIn(MenuScreen.class));
        assertFalse((Boolean) Emulator.field(SoundPlayer.getInstance(), "musicStarted"));
        MIDletBridge.getMIDletAccess(Emulator.midlet).startApp();
        Thread.sleep(300L);
        assertEquals(1, threadsIn(MenuScreen.class));
        assertEquals(1, threadsIn(BoulderDashMIDlet.class));
        assertTrue((Boolean) Emulator.field(SoundPlayer.getInstance(), "musicStarted"));
    }
}
