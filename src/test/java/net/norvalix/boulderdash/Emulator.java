package net.norvalix.boulderdash;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator with no window, once a JVM, and plays keys on its screens.
 */
final class Emulator {

    static BoulderDashMIDlet midlet;

    static synchronized BoulderDashMIDlet start() {
        if (null == midlet) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--appclassloader", "system", BoulderDashMIDlet.class.getName()});
            midlet = (BoulderDashMIDlet) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits up to 20 s for a screen of the given type to be shown. */
    static <T> T await(Class<T> type) throws InterruptedException {
        for (int i = 0; i < 400 && !type.isInstance(current()); ++i) {
            Thread.sleep(50L);
        }
        return type.cast(current());
    }

    /** Holds down (or with down false releases) a key, as the phone sends it. */
    static void key(int code, boolean down) {
        if (down) {
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
        } else {
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(code);
        }
    }

    static void press(int action) throws InterruptedException {
        int code = ((Canvas) current()).getKeyCode(action);
        key(code, true);
        key(code, false);
        Thread.sleep(100L);
    }

    /** Reads a private field, for what a class keeps to itself. */
    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
