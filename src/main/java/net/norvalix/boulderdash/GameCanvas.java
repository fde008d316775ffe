/*
 * Runs the splash sequence on a thread started by begin. It waits until Painter's off-screen
 * graphics exist, then reveals the logo in strips with a 1.5 s pause after each step, and finally
 * renders the credits. paint composes each frame in Painter's shared buffer and copies it to the
 * screen. keyPressed and keyReleased maintain keyHeld, which cuts pauses short. paintLock keeps
 * paint and the credit drawing from using that buffer at the same time.
 */
package net.norvalix.boulderdash;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Splash screen that shows the logo in three scroll steps and then the credits, on its own thread.
 * At the end, unless stop was called, it notifies BoulderDashMIDlet.lock so the MIDlet moves on to
 * the menu.
 */
public final class GameCanvas extends FullCanvas implements Runnable, Screen {

    private boolean active;
    private MIDlet midlet;
    private Display display;
    private Image logo = null;
    private int logoWidth;
    private int stripHeight;
    private int logoY;
    private boolean keyHeld = false;
    /**
     * True until init finishes, so paint draws only the background before then.
     */
    private boolean loading = true;
    private boolean showingCredits = false;
    private boolean plainBackground = false;
    private StringTable strings = null;
    /**
     * Guards Painter's shared buffer and target between paint on the UI thread and showCredits on
     * the splash thread.
     */
    private Object paintLock = new Object();

    public void init(MIDlet midlet) {
        this.midlet = midlet;
        this.display = Display.getDisplay(midlet);
        display.setCurrent(this);
        strings = StringTable.getInstance();
        loading = false;
    }

    public void begin() {
        new Thread(this).start();
    }

    public void stop() {
        active = false;
    }

    public void run() {
        // Repaints and yields until Painter's graphics exist, since paint and every later step
        // draw through them.
        while (null == Painter.graphics) {
            refresh();
            Thread.yield();
        }
        // Stays true unless stop is called. It cuts pauses short and decides at the end whether
        // the MIDlet is notified.
        active = true;
        try {
            logo = Image.createImage("/images/ic_fss.png");
            logoWidth = logo.getWidth();
            stripHeight = 0;
            logoY = 60;
            // stripHeight is 0 here, so the clip is empty and this first pause shows only the
            // light background.
            waitMillis(1500);
            // Waiting for release after each pause means one held key skips a single step, not all
            // of them.
            waitForKeyRelease();
            scrollBy(62);
            waitMillis(1500);
            waitForKeyRelease();
            // After the first step logoY is 122, so this strip covers logo rows 122 to the bottom.
            // For a 200-row logo it is 78 rows high.
            scrollBy(logo.getHeight() - logoY);
            waitMillis(1500);
            waitForKeyRelease();
            showCredits();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        logo = null;
        // Only a splash that reached the end without stop moves the MIDlet on.
        if (active) {
            synchronized (BoulderDashMIDlet.lock) {
                BoulderDashMIDlet.lock.notifyAll();
            }
        }
    }

    /**
     * The visible strip is stripHeight rows high and centred on y 104. For example, scrollBy(62)
     * with logoY 60 shows rows 73..134, with the logo's top drawn at y 13. logoY then becomes 122
     * for the next step.
     */
    private void scrollBy(int height) {
        stripHeight = height;
        this.refresh();
        logoY += stripHeight;
    }

    /**
     * Sleeps in 100 ms steps, so 1500 gives 15 steps. Holding a key ends the wait at the next
     * step, which skips ahead, and so does stop.
     */
    private void waitMillis(long millis) {
        // millis falls by 100 per step, so a value of 150 still sleeps twice.
        while (millis > 0L && !keyHeld && active) {
            try {
                millis -= 100L;
                Thread.sleep(100L);
            } catch (InterruptedException ex) {
            }
        }
    }

    private void waitForKeyRelease() {
        while (keyHeld) {
            Thread.yield();
        }
    }

    public void refresh() {
        this.repaint();
        this.serviceRepaints();
    }

    public void paint(Graphics g) {
        synchronized (paintLock) {
            Painter.setTarget(g);
            // During credits the buffer is not refilled, so the credits already drawn into it are
            // just copied out.
            if (!showingCredits && !plainBackground) {
                Painter.setColor(0x00F0F0F0);
                Painter.setClip(0, 0, 176, 208);
                Painter.fillRect(0, 0, 176, 208);
            }
            if (!loading && !showingCredits) {
                if (null != logo) {
                    // Clip and image position use the same strip centre, so logoY alone picks
                    // which logo rows fall inside the strip.
                    Painter.setClip(0, 104 - stripHeight / 2, 176, stripHeight);
                    Painter.drawImage(logo, 88, 104 - stripHeight / 2 - logoY, Graphics.HCENTER | Graphics.TOP);
                }
            }
            Painter.flushBuffer();
        }
    }

    public void keyPressed(int key) {
        keyHeld = true;
    }

    public void keyReleased(int key) {
        keyHeld = false;
    }

    private void showCredits() {
        showingCredits = true;
        Image credits = null;
        try {
            String[] lines = new String[13];
            lines[0] = strings.get(124);
            lines[1] = strings.get(125);
            lines[2] = strings.get(126);
            lines[3] = strings.get(127);
            lines[4] = strings.get(128);
            lines[5] = strings.get(129);
            lines[6] = strings.get(130);
            lines[7] = strings.get(131);
            lines[8] = strings.get(132);
            lines[9] = strings.get(133);
            lines[10] = strings.get(134);
            lines[11] = strings.get(135);
            lines[12] = strings.get(136);
            // Each line gets 7 pixel rows, so 13 lines make a 176 by 91 image, which the centred
            // draw puts at about rows 59 to 149.
            credits = Image.createImage(176, lines.length * 7);
            Graphics g = credits.getGraphics();
            g.setColor(0);
            g.setClip(0, 0, credits.getWidth(), credits.getHeight());
            g.fillRect(0, 0, credits.getWidth(), credits.getHeight());
            int y = 0;
            for (int i = 0; i < lines.length; ++i) {
                String l = lines[i];
                // A missing string, stored as null, leaves its line blank but still takes its 7
                // rows.
                if (null != l) {
                    Painter.drawTextBlockAt(g, l, 0, true, y);
                }
                y += 7;
            }
            // Drawn under paintLock because it writes into the same buffer that paint flushes.
            synchronized (paintLock) {
                Painter.setColor(0);
                Painter.setClip(0, 0, 176, 208);
                Painter.fillRect(0, 0, 176, 208);
                Painter.setClip(0, 0, 176, 207);
                Painter.drawImage(credits, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
            }
            refresh();
            waitMillis(1500L);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        credits = null;
        keyHeld = false;
        // With this cleared and logo already null, a later paint shows only the light background.
        showingCredits = false;
    }
}
