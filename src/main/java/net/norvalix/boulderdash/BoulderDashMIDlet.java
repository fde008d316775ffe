/*
 * Runs the app's screens as a small state machine on one worker thread. run calls advanceState and
 * then waits on lock until the current screen notifies it. The stage goes to the logo once, then
 * alternates between menu and play. Each stage creates its screen, makes it current on the Display
 * and begins it. The menu's result decides whether play starts or the app exits, and the play
 * screen's saved state is passed to the next menu. The MIDlet lifecycle methods otherwise just
 * begin or stop the current screen.
 */
package net.norvalix.boulderdash;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class BoulderDashMIDlet extends MIDlet implements Runnable {

    private Screen current;
    private MenuScreen menu;
    private PlayScreen play;
    /**
     * Starts at -1 so that the first advanceState moves to 0, the logo screen.
     */
    private int stage = -1;
    /**
     * Static so it can be read before any play screen exists. True means play must not be asked
     * for a saved state. It is set from the bonus flag and the level each time play starts.
     */
    public static boolean noSavedState = true;
    private boolean running;
    /**
     * Shared monitor: run waits on it after each state change, and a screen such as GameCanvas
     * calls notifyAll on it to move to the next stage.
     */
    public static final Object lock = new Object();

    /**
     * The first call starts the run loop. A call after a pause finds the loop still waiting, so
     * only the screen that the pause stopped starts again.
     */
    public void startApp() {
        if (!running) {
            new Thread(this).start();
        } else if (null != current) {
            current.begin();
        }
    }

    public void pauseApp() {
        if (null != current) {
            current.stop();
        }
    }

    /**
     * A conditional destroy is refused by throwing. An unconditional one stops the current screen.
     */
    public void destroyApp(boolean unconditional)
            throws MIDletStateChangeException {
        if (unconditional) {
            if (null != current) {
                current.stop();
            }
        } else {
            throw new MIDletStateChangeException();
        }
    }

    public void exitApp() {
        // Cleared first so the run loop ends after its next wake instead of advancing again.
        running = false;
        try {
            destroyApp(true);
        } catch (MIDletStateChangeException ex) {
        }
        notifyDestroyed();
    }

    private void advanceState() {
        stage++;
        // After play (2) the stage wraps to 1, so the sequence is -1, 0, 1, 2, 1, 2 and the logo
        // shows only once.
        if (stage > 2) {
            stage = 1;
        }
        switch (stage) {
            case 0: // Logo screen
                Painter.loadImages();
                GameCanvas canvas = new GameCanvas();
                canvas.init(this);
                current = canvas;
                break;
            case 1: // Menu screen
                current = null;
                Painter.releaseImages();
                int savedState = -1;
                if (!noSavedState) {
                    // On the first pass through the menu there is no play screen yet. noSavedState
                    // being true keeps play from being read while it is null.
                    savedState = play.getSavedState();
                }
                play = null;
                menu = new MenuScreen();
                MenuScreen.savedState = savedState;
                menu.init(this);
                current = menu;
                break;
            case 2: // Play screen
                // The result packs the outcome in bits 0-7 (0 or 1 start play, anything else
                // exits), the level in bits 8-15 and the bonus flag in bit 16. For example,
                // 0x10501 gives outcome 1, level 5 and bonus set.
                int result = menu.getResult();
                current = null;
                boolean playerDied = 0 == (result & 0xFF);
                boolean finished = 1 == (result & 0xFF);
                menu = null;
                if (playerDied || finished) {
                    Painter.loadTiles();
                    int level = (result >> 8) & 0xFF;
                    boolean bonus = ((result >> 16) & 1) != 0;
                    // With 0x10501 the bonus bit makes this true, so the next menu gets savedState
                    // -1. Level 5 without bonus would leave it false, and the next menu would read
                    // play's saved state.
                    noSavedState = bonus | (level > 16);
                    play = new PlayScreen();
                    play.init(this, Display.getDisplay(this), level, bonus, finished);
                    current = play;
                    break;
                } else {
                    exitApp();
                    // Returns before setCurrent, because current is null on this path.
                    return;
                }
            default:
                break; // do nothing
        }
        // The cast needs every screen that a stage creates to be a Canvas.
        Display.getDisplay(this).setCurrent((Canvas)current);
        current.begin();
    }

    public void run() {
        running = true;
        // Each pass makes one state change and then blocks. An interrupt wakes it like a notify
        // and moves to the next stage.
        while (running) {
            advanceState();
            synchronized (lock) {
                try {
                    lock.wait();
                } catch (InterruptedException ex) {
                }
            }
        }
    }
}
