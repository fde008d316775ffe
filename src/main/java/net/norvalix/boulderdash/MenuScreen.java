/*
 * Shows the menu between rounds and packs the player's pick into one int. init must run first: it
 * turns the static savedState into continueResult and puts the marker on CONTINUE only when that
 * is not -1. begin starts run, which repaints every 50 ms until stop clears active or a FIRE press
 * sets chosen. keyPressed runs on the UI thread and changes selected, level, bonusLevel, help and
 * chosen, which paint and run read. While help holds a picture, keys scroll or close it instead of
 * moving the marker.
 */
package net.norvalix.boulderdash;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The menu between rounds, on its own thread. When the player chooses, getResult holds the choice
 * and BoulderDashMIDlet.lock is notified: low byte 0 starts a cave with the score at 0, 1 goes on
 * after a finished cave, 2 exits; bits 8-15 hold the cave or bonus number and bit 16 the bonus flag.
 */
public final class MenuScreen extends FullCanvas implements Runnable, Screen {

    /** The last round's outcome in PlayScreen.getSavedState's layout, or -1 when there is none. */
    public static int savedState = -1;
    /**
     * Menu rows from top to bottom; selected holds one of them, and paint draws row n at y 106 +
     * 14n.
     */
    private static final int CONTINUE = 0;
    private static final int NEW_GAME = 1;
    private static final int BONUS_ROUND = 2;
    private static final int SOUND = 3;
    private static final int HELP = 4;
    private static final int EXIT = 5;
    private boolean active;
    /**
     * Set by choose; run's loop ends once this is true.
     */
    private boolean chosen = false;
    private int result;
    private int selected;
    /**
     * The cave picked on the NEW GAME row, kept within 1-16 by LEFT and RIGHT; bonusLevel is kept
     * within 1-4 the same way.
     */
    private int level = 1;
    private int bonusLevel = 1;
    /**
     * What CONTINUE would return, or -1, which makes the marker skip that row.
     */
    private int continueResult;
    /**
     * The rendered help text while it is shown, else null; a non-null value switches keyPressed
     * and paint to scrolling it, and helpScroll runs from 0 to its height minus 96.
     */
    Image help = null;
    int helpScroll;
    private StringTable strings;
    private Settings settings = Settings.getInstance();
    private SoundPlayer sound = SoundPlayer.getInstance();

    public void init(MIDlet midlet) {
        strings = StringTable.getInstance();
        // init must run before begin, as paint reads strings and continueResult.
        continueResult = continueResult(savedState);
        selected = (-1 == continueResult) ? NEW_GAME : CONTINUE;
    }

    /**
     * A finished cave n leads to cave n + 1 with the score kept, and a lost one to cave n again
     * with the score from 0. Returns -1 when there is nothing to go on from.
     */
    static int continueResult(int saved) {
        if (-1 == saved) {
            return -1;
        }
        int level = (saved >> 8) & 0xFF;
        // A finished cave goes on: for example 1 | 5 << 8 gives 1 | 6 << 8. A finished cave 16
        // gives -1, as 16 is the highest number NEW GAME allows. The bonus bit is not read.
        if (1 == (saved & 0xFF)) {
            return (level >= 16) ? -1 : 1 | (level + 1) << 8;
        }
        // A lost cave keeps low byte 0, so the score restarts; for example 5 << 8 gives 5 << 8.
        return level << 8;
    }

    public int getResult() {
        return result;
    }

    public void begin() {
        new Thread(this).start();
    }

    /**
     * Stopping the music here, and not only when run ends, silences it at once; the loop then ends
     * within one 50 ms sleep.
     */
    public void stop() {
        active = false;
        sound.stopMusic();
    }

    public void run() {
        active = true;
        if (settings.soundEnabled) {
            sound.startMusic();
        }
        while (active && !chosen) {
            refresh();
            try {
                Thread.sleep(50L);
            } catch (InterruptedException ex) {
            }
        }
        // Reached both after stop and after a choice.
        sound.stopMusic();
        // Only a choice notifies the lock; a stop ends the thread without handing over a result.
        if (chosen) {
            synchronized (BoulderDashMIDlet.lock) {
                BoulderDashMIDlet.lock.notifyAll();
            }
        }
    }

    public void refresh() {
        // serviceRepaints waits for paint to finish, so each frame is drawn before the 50 ms
        // sleep.
        this.repaint();
        this.serviceRepaints();
    }

    private void choose(int choice) {
        // result is written before chosen, which run checks before it notifies.
        result = choice;
        chosen = true;
    }

    public void keyPressed(int key) {
        int action = getGameAction(key);
        if (null != help) {
            if (UP == action) {
                // One step is one 8 px line of text.
                helpScroll = Math.max(0, helpScroll - 8);
            } else if (DOWN == action) {
                // For example, a 162 px picture (20 lines) scrolls at most 66 px.
                helpScroll = Math.min(help.getHeight() - 96, helpScroll + 8);
            } else if (FIRE == action) {
                help = null;
            }
            return;
        }
        // The top row the marker can reach is CONTINUE only when there is something to continue;
        // otherwise it is NEW GAME.
        if (UP == action && selected > ((-1 == continueResult) ? NEW_GAME : CONTINUE)) {
            selected--;
        } else if (DOWN == action && selected < EXIT) {
            selected++;
        } else if (LEFT == action || RIGHT == action) {
            int step = (LEFT == action) ? -1 : 1;
            // LEFT and RIGHT change a number only on a row that shows one.
            if (NEW_GAME == selected) {
                level = Math.max(1, Math.min(16, level + step));
            } else if (BONUS_ROUND == selected) {
                bonusLevel = Math.max(1, Math.min(4, bonusLevel + step));
            }
        } else if (FIRE == action) {
            switch (selected) {
                case CONTINUE:
                    // continueResult is not -1 here, because the marker reaches CONTINUE only when
                    // it is valid.
                    choose(continueResult);
                    break;
                case NEW_GAME:
                    // Low byte 0 restarts the score; for example cave 3 gives 0x300, and bonus
                    // round 2 below gives 0x10200.
                    choose(level << 8);
                    break;
                case BONUS_ROUND:
                    choose(bonusLevel << 8 | 1 << 16);
                    break;
                case SOUND:
                    // Toggles without leaving the menu; the music follows the setting at once.
                    settings.soundEnabled = !settings.soundEnabled;
                    if (settings.soundEnabled) {
                        sound.startMusic();
                    } else {
                        sound.stopMusic();
                    }
                    break;
                case HELP:
                    // Opens help; chosen stays false, so the menu goes on.
                    showHelp();
                    break;
                case EXIT:
                    choose(2);
                    break;
            }
        }
    }

    /**
     * Draws the help text into a picture as tall as its lines, 8 px each, which paint scrolls.
     */
    private void showHelp() {
        String text = strings.get(9);
        int lines = 1;
        for (int i = 0; i < text.length(); ++i) {
            // Each '@' adds a line, so n markers make n + 1 lines; for example 3 markers give 4
            // lines and a 34 px picture.
            if ('@' == text.charAt(i)) {
                lines++;
            }
        }
        Image image = Image.createImage(176, 2 + lines * 8);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        Painter.drawTextBlock(g, text, 0, false);
        // help is set last, so keys and paint switch to help only once the picture is drawn.
        helpScroll = 0;
        help = image;
    }

    public void paint(Graphics g) {
        Painter.setTarget(g);
        // The background is drawn first in both modes, with the help or the rows on top.
        Painter.drawLoadingScreen(null, null);
        if (null != help) {
            // 96 px of the text show between the up arrow and the down arrow.
            int maxScroll = help.getHeight() - 96;
            // Each arrow is lit only while the text can scroll that way.
            Painter.drawArrow(2, 83, 92, helpScroll > 0);
            Painter.setClip(0, 100, 176, 96);
            // The picture moves up by helpScroll inside the 96 px window that starts at y 100.
            Painter.drawImage(help, 0, 100 - helpScroll, Graphics.LEFT | Graphics.TOP);
            Painter.drawArrow(3, 83, 200, helpScroll < maxScroll);
        } else {
            Painter.setClip(0, 0, 176, 208);
            Painter.drawImage(Painter.hiscoreImage, 40, 92, Graphics.LEFT | Graphics.TOP);
            Painter.drawNumber(PlayScreen.bestScore, 92, 93, 5, 1);
            int y = 106;
            for (int item = CONTINUE; item <= EXIT; ++item) {
                int font = (item == selected) ? 1 : 0;
                if (item == selected) {
                    Painter.drawBox(36, y - 3, 110, 12, 0x00203060, 0x00FFFFFF);
                }
                // Strings 0-6: CONTINUE, NEW GAME, BONUS ROUND, SOUND ON, SOUND OFF, HELP, EXIT.
                int index = (item > SOUND) ? item + 1 : item;
                // SOUND has two strings, so the rows after it read one further: HELP reads string
                // 5 and EXIT string 6. SOUND reads 3, or 4 when sound is off.
                if (SOUND == item && !settings.soundEnabled) {
                    index = 4;
                }
                String text = strings.get(index);
                // The flag is false only on CONTINUE when there is nothing to continue.
                Painter.drawOptionText(text, 40, y, CONTINUE != item || -1 != continueResult, font);
                if (CONTINUE == item && -1 != continueResult) {
                    // The number of the cave CONTINUE would start, drawn 4 px after its label.
                    Painter.drawNumber((continueResult >> 8) & 0xFF, 44 + Painter.textWidth(text), y, 2, font);
                } else if (NEW_GAME == item || BONUS_ROUND == item) {
                    int number = (NEW_GAME == item) ? level : bonusLevel;
                    // Arrows are lit only while the number can still move, matching the limits in
                    // keyPressed.
                    Painter.drawArrow(0, 120, y - 1, number > 1);
                    Painter.drawNumber(number, 128, y, 2, font);
                    Painter.drawArrow(1, 138, y - 1, number < ((NEW_GAME == item) ? 16 : 4));
                }
                y += 14;
            }
        }
        Painter.flushBuffer();
    }
}
