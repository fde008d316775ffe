/*
 * Plays one cave held as an int grid: each cell's low byte is its type, with FALLING and MOVED
 * above it. init reads /caves/caveN.txt or bonusN.txt and passes it to load; begin starts run,
 * which shows the title for 1.5 s and then calls tick every 150 ms. tick scans rows from top to
 * bottom, so a thing moved down or right is marked MOVED and skipped for the rest of the scan.
 * keys is written by key events on the UI thread and read by movePlayer on the play thread. score
 * and bestScore are static, so they outlive the screen, and the menu reads bestScore.
 */
package net.norvalix.boulderdash;

import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Plays one cave on its own thread, in ticks of 150 ms. When the round is over it notifies
 * BoulderDashMIDlet.lock, and getSavedState tells how it ended.
 */
public final class PlayScreen extends FullCanvas implements Runnable, Screen {

    // Cell types. Each is also its tile in tiles16x16.png; the player is drawn from its own strip.
    static final int SPACE = 0;
    static final int DIRT = 1;
    static final int BRICK = 2;
    static final int STEEL = 3;
    static final int BOULDER = 4;
    static final int DIAMOND = 5;
    static final int AMOEBA = 6;
    static final int MAGIC = 7;
    static final int EXIT = 8;
    static final int EXIT_OPEN = 9;
    static final int MAGIC_ACTIVE_TILE = 10;
    static final int EXPLOSION = 11;
    static final int PLAYER = 12;
    /** Cave file characters, indexed by cell type; 'P' stands for the player. */
    private static final String CELL_CHARS = " .wWrdamXP";
    /**
     * Set on an object that moved down or rolled this tick, and cleared when it lands; only a
     * falling object can crush the player or pass through a magic wall.
     */
    private static final int FALLING = 0x100;
    /**
     * Marks each cell written this tick; tick clears it first, and the scan skips marked cells so
     * nothing moves twice.
     */
    private static final int MOVED = 0x200;
    /**
     * 7 ticks of 150 ms make one cave second.
     */
    private static final int TICKS_PER_SECOND = 7;
    /**
     * A magic wall is dormant until the first falling object enters it. It is then active for
     * magicTime seconds, and after that it is expired and objects land on it.
     */
    private static final int MAGIC_DORMANT = 0;
    private static final int MAGIC_ACTIVE = 1;
    private static final int MAGIC_EXPIRED = 2;
    /** Steps left, right, up and down, in the order of the direction key bits. */
    private static final int[] DX = {-1, 1, 0, 0};
    private static final int[] DY = {0, 0, -1, 1};

    /**
     * Static, so it carries from cave to cave; init resets it unless the player goes on after a
     * finished cave.
     */
    static int score;
    static int bestScore;
    int level;
    boolean bonus;
    int[] cells;
    int width;
    int height;
    /**
     * needed diamonds open the exit; each diamond is worth value before that and extra after.
     */
    int needed;
    int collected;
    int value;
    int extra;
    /**
     * Seconds left; it drops once every 7 ticks and, after the cave is finished, is counted into
     * score.
     */
    int time;
    int magicTime;
    /**
     * Seconds the active magic wall has left.
     */
    int magicLeft;
    int magicState;
    boolean exitOpen;
    boolean dead;
    boolean finished;
    /** Direction keys held: 1 left, 2 right, 4 up, 8 down. */
    int keys;
    /**
     * The player's cell, kept in step by load and movePlayer.
     */
    int px;
    int py;
    /**
     * -1 or 1, the last horizontal direction, which picks the walking frame.
     */
    private int facing = 1;
    /**
     * Whether a direction key was held at the player's last turn.
     */
    private boolean walking;
    private int ticks;
    /**
     * Set when the round has ended; run then stops and notifies the lock.
     */
    private boolean over;
    private boolean active;
    private boolean loading = true;
    private String name;
    private Random random = new Random();
    private SoundPlayer sound = SoundPlayer.getInstance();
    private Settings settings = Settings.getInstance();

    public void init(MIDlet midlet, Display display, int level, boolean bonus, boolean finished) {
        this.level = level;
        this.bonus = bonus;
        // The parameter shadows the field finished, which stays false here; the parameter only
        // decides whether score is kept.
        if (!finished) {
            score = 0;
        }
        // The name on the title screen: string 8 for a bonus round, else string 7, then the
        // number.
        name = StringTable.getInstance().get(bonus ? 8 : 7) + " " + level;
        try {
            // For example, cave 3 reads /caves/cave3.txt and bonus round 2 reads
            // /caves/bonus2.txt.
            InputStream is = getClass().getResourceAsStream(
                    (bonus ? "/caves/bonus" : "/caves/cave") + level + ".txt");
            StringBuffer text = new StringBuffer();
            byte[] buf = new byte[512];
            int read;
            while ((read = is.read(buf)) > 0) {
                for (int i = 0; i < read; ++i) {
                    // Dropping '\r' lets files with CR LF line ends parse as rows split by '\n';
                    // each byte becomes one char.
                    if ('\r' != buf[i]) {
                        text.append((char) buf[i]);
                    }
                }
            }
            is.close();
            load(text.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The first line holds needed, value, extra, time and magic; then one line a row, one
     * character a cell, every row as long as the first.
     */
    void load(String text) {
        int[] header = new int[5];
        int i = 0;
        for (int n = 0; n < 5; ++n) {
            // Five numbers separated by spaces; for example "2 5 9 99 0" gives needed 2, value 5,
            // extra 9, time 99 and magicTime 0.
            while (' ' == text.charAt(i)) {
                i++;
            }
            while (Character.isDigit(text.charAt(i))) {
                header[n] = header[n] * 10 + text.charAt(i++) - '0';
            }
        }
        needed = header[0];
        value = header[1];
        extra = header[2];
        time = header[3];
        magicTime = header[4];
        String rows = text.substring(text.indexOf('\n') + 1);
        // The first row's length sets the width.
        width = rows.indexOf('\n');
        // Each row plus its '\n' takes width + 1 characters; for example 6 rows of 5 cells make 36
        // characters and height 6.
        height = rows.length() / (width + 1);
        cells = new int[width * height];
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                int type = CELL_CHARS.indexOf(rows.charAt(y * (width + 1) + x));
                // 'P' sits at index 9, the number of EXIT_OPEN, so it is mapped to PLAYER and its
                // place is kept.
                if (9 == type) {
                    type = PLAYER;
                    px = x;
                    py = y;
                }
                cells[y * width + x] = type;
            }
        }
    }

    /** Low byte 1 when the cave was finished, else 0; bits 8-15 the number; bit 16 bonus. */
    public int getSavedState() {
        // finished counts only once over is set, that is after the time bonus. For example a
        // finished cave 5 gives 0x501, and a lost bonus round 2 gives 0x10200.
        return ((over && finished) ? 1 : 0) | level << 8 | (bonus ? 1 << 16 : 0);
    }

    public void begin() {
        new Thread(this).start();
    }

    public void stop() {
        // run leaves its loop after the current sleep and does not notify.
        active = false;
    }

    public void run() {
        active = true;
        // The title is drawn once, then held for 1.5 s before play starts.
        refresh();
        sleep(1500L);
        loading = false;
        int deadTicks = 0;
        while (active && !over) {
            long delay = 150L;
            if (finished) {
                // Each second left goes into the score with a tone.
                if (time > 0) {
                    time--;
                    addScore(1);
                    if (settings.soundEnabled) {
                        // The tone argument, 10 + time % 64, changes with each second counted.
                        sound.playTone(10 + time % 64);
                    }
                    delay = 40L;
                } else {
                    over = true;
                }
            } else {
                tick();
                // After a death the cave keeps running for 14 more ticks, about 2.1 s, so the
                // explosion shows before the round ends.
                if (dead && ++deadTicks > 2 * TICKS_PER_SECOND) {
                    over = true;
                }
            }
            sound.update();
            refresh();
            sleep(delay);
        }
        // Only an ended round notifies; after stop the thread just exits.
        if (over) {
            synchronized (BoulderDashMIDlet.lock) {
                BoulderDashMIDlet.lock.notifyAll();
            }
        }
    }

    private void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
        }
    }

    public void refresh() {
        this.repaint();
        this.serviceRepaints();
    }

    private static void addScore(int points) {
        // bestScore follows score upward only.
        score += points;
        if (score > bestScore) {
            bestScore = score;
        }
    }

    int cell(int x, int y) {
        // Cells outside the grid read as steel, so edge cells need no bounds checks and explosions
        // write nothing outside.
        if (x < 0 || y < 0 || x >= width || y >= height) {
            return STEEL;
        }
        // Flags are masked off, so callers compare plain types.
        return cells[y * width + x] & 0xFF;
    }

    /**
     * Scans the cells top to bottom; a cell that was moved into this tick is marked so it is not
     * moved again.
     */
    void tick() {
        for (int i = 0; i < cells.length; ++i) {
            // Clears last tick's marks before the scan.
            cells[i] &= ~MOVED;
        }
        int amoebas = 0;
        boolean amoebaCanGrow = false;
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                int c = cells[y * width + x];
                // Skips what moved here this tick, for example a boulder that fell from the row
                // above.
                if (0 != (c & MOVED)) {
                    continue;
                }
                switch (c & 0xFF) {
                    case BOULDER:
                    case DIAMOND:
                        fall(x, y, c);
                        break;
                    case PLAYER:
                        movePlayer(x, y);
                        break;
                    case EXPLOSION:
                        // An explosion made this tick is marked MOVED, so it lasts until the next
                        // tick's scan.
                        cells[y * width + x] = SPACE;
                        break;
                    case AMOEBA:
                        // Counts only amoeba not grown this tick, since new growth is MOVED.
                        amoebas++;
                        amoebaCanGrow |= grow(x, y);
                        break;
                }
            }
        }
        // For example, 10 rows of 20 amoeba make 200, and all of them turn to boulders. A lone
        // amoeba with no space or dirt beside it turns to a diamond.
        if (amoebas >= 200) {
            replace(AMOEBA, BOULDER);
        } else if (amoebas > 0 && !amoebaCanGrow) {
            replace(AMOEBA, DIAMOND);
        }
        // Every 7th tick is one cave second.
        if (0 == ++ticks % TICKS_PER_SECOND) {
            if (amoebas > 0) {
                sound.playSfx(5);
            }
            if (MAGIC_ACTIVE == magicState) {
                sound.playSfx(6);
                if (--magicLeft <= 0) {
                    magicState = MAGIC_EXPIRED;
                }
            }
            // For example, time 2 drops to 1 at tick 7 and to 0 at tick 14, when the player
            // explodes; time then rests at 0.
            if (!dead && !finished && --time <= 0) {
                time = 0;
                explode(px, py);
            }
        }
    }

    private void fall(int x, int y, int c) {
        int i = y * width + x;
        int type = c & 0xFF;
        boolean falling = 0 != (c & FALLING);
        int below = cell(x, y + 1);
        // With space below, the object drops one row and stays falling.
        if (SPACE == below) {
            cells[i] = SPACE;
            cells[i + width] = type | FALLING | MOVED;
        } else if (falling && PLAYER == below) {
            explode(x, y + 1);
        } else if (falling && MAGIC == below && MAGIC_EXPIRED != magicState) {
            if (MAGIC_DORMANT == magicState) {
                magicState = MAGIC_ACTIVE;
                magicLeft = magicTime;
            }
            cells[i] = SPACE;
            if (SPACE == cell(x, y + 2)) {
                cells[i + 2 * width] = ((BOULDER == type) ? DIAMOND : BOULDER) | FALLING | MOVED;
            }
        } else if ((BOULDER == below || DIAMOND == below || BRICK == below)
                && (roll(x, y, type, -1) || roll(x, y, type, 1))) {
            return;
        } else if (falling) {
            cells[i] = type;
            sound.playSfx((DIAMOND == type) ? 9 : 10);
        }
    }

    private boolean roll(int x, int y, int type, int dx) {
        // Both the side cell and the one below it must be space.
        if (SPACE != cell(x + dx, y) || SPACE != cell(x + dx, y + 1)) {
            return false;
        }
        cells[y * width + x] = SPACE;
        // Marked falling, so on the next tick it drops and can crush the player.
        cells[y * width + x + dx] = type | FALLING | MOVED;
        return true;
    }

    /**
     * Now and then grows into one neighbouring space or dirt cell. Returns whether it has room to
     * grow.
     */
    private boolean grow(int x, int y) {
        boolean room = false;
        // There is room when any of the four neighbours is space or dirt.
        for (int d = 0; d < 4; ++d) {
            int t = cell(x + DX[d], y + DY[d]);
            room |= SPACE == t || DIRT == t;
        }
        // Only values 0-3 pick a direction, so each neighbour has a 1 in 32 chance per tick; the
        // new amoeba is MOVED and does not grow again this tick.
        int d = random.nextInt(32);
        if (d < 4) {
            int t = cell(x + DX[d], y + DY[d]);
            if (SPACE == t || DIRT == t) {
                cells[(y + DY[d]) * width + x + DX[d]] = AMOEBA | MOVED;
            }
        }
        return room;
    }

    private void replace(int from, int to) {
        for (int i = 0; i < cells.length; ++i) {
            if (from == (cells[i] & 0xFF)) {
                // Replaced cells are MOVED, so for example new boulders do not fall until the next
                // tick.
                cells[i] = to | MOVED;
            }
        }
    }

    /**
     * Turns the 3 x 3 cells around (cx, cy), all but steel wall, into explosion.
     */
    void explode(int cx, int cy) {
        // Cells outside the grid read as steel, so a blast at the edge writes nothing outside.
        for (int y = cy - 1; y <= cy + 1; ++y) {
            for (int x = cx - 1; x <= cx + 1; ++x) {
                int t = cell(x, y);
                if (STEEL != t) {
                    // dead is set once, so the death sound plays once even when blasts overlap.
                    if (PLAYER == t && !dead) {
                        dead = true;
                        sound.playSfx(2);
                    }
                    cells[y * width + x] = EXPLOSION | MOVED;
                }
            }
        }
        sound.playSfx(7);
    }

    private void movePlayer(int x, int y) {
        int d = -1;
        // The lowest set bit wins, in the order left, right, up, down; for example keys 6 (right
        // and up) moves right.
        for (int k = 0; k < 4 && d < 0; ++k) {
            if (0 != (keys & (1 << k))) {
                d = k;
            }
        }
        walking = d >= 0;
        if (!walking) {
            return;
        }
        int dx = DX[d];
        int tx = x + dx;
        int ty = y + DY[d];
        int target = cell(tx, ty);
        // Only horizontal moves change which way the player faces.
        if (0 != dx) {
            facing = dx;
        }
        if (DIAMOND == target) {
            // For example, with value 5, extra 9 and 2 needed, two diamonds give 10 and open the
            // exit, and a third brings the score to 19.
            addScore(exitOpen ? extra : value);
            sound.playSfx(8);
            if (++collected >= needed && !exitOpen) {
                exitOpen = true;
                replace(EXIT, EXIT_OPEN);
                sound.playSfx(4);
            }
        } else if (EXIT_OPEN == target) {
            // run then stops ticking and counts the time left into score.
            finished = true;
            sound.playSfx(3);
        } else if (BOULDER == target && 0 != dx && 0 == (cells[ty * width + tx] & FALLING)
                && SPACE == cell(tx + dx, ty)) {
            cells[ty * width + tx + dx] = BOULDER | MOVED;
            sound.playSfx(13);
        } else if (SPACE != target && DIRT != target) {
            return;
        }
        cells[y * width + x] = SPACE;
        cells[ty * width + tx] = PLAYER | MOVED;
        px = tx;
        py = ty;
    }

    public void keyPressed(int key) {
        // Bits add up, so several keys can be held at once; unmapped keys give 0 and change
        // nothing.
        keys |= keyBit(key);
    }

    public void keyReleased(int key) {
        keys &= ~keyBit(key);
    }

    private int keyBit(int key) {
        switch (getGameAction(key)) {
            case LEFT:
                return 1;
            case RIGHT:
                return 2;
            case UP:
                return 4;
            case DOWN:
                return 8;
        }
        return 0;
    }

    public void paint(Graphics g) {
        Painter.setTarget(g);
        if (loading) {
            Painter.drawLoadingScreen(name, null);
        } else {
            // The strip on top: diamonds still needed, diamond value, time and score.
            Painter.setColor(0);
            Painter.setClip(0, 0, 176, 16);
            Painter.fillRect(0, 0, 176, 16);
            Painter.drawItem(0, 2, 0);
            Painter.drawNumber(Math.max(0, needed - collected), 19, 4, 2, 0);
            Painter.drawIcon(0, 36, 3);
            Painter.drawNumber(exitOpen ? extra : value, 48, 4, 2, 0);
            Painter.drawItem(1, 70, 0);
            Painter.drawNumber(time, 87, 4, 3, 0);
            Painter.drawIcon(2, 112, 3);
            Painter.drawNumber(score, 128, 4, 5, 1);
            // The cave below it in 16 px tiles, scrolled to keep the player in view.
            int camX = Math.max(0, Math.min(width * 16 - 176, px * 16 - 80));
            int camY = Math.max(0, Math.min(height * 16 - 192, py * 16 - 88));
            // Shifts the cave 16 px down, below the strip, and by the camera offset.
            Painter.translate(-camX, 16 - camY);
            Painter.setClip(camX, camY, 176, 192);
            // Only tiles that overlap the 176 x 192 window are drawn.
            for (int y = camY / 16; y <= (camY + 191) / 16; ++y) {
                for (int x = camX / 16; x <= (camX + 175) / 16; ++x) {
                    int t = cell(x, y);
                    // The player's cell is drawn as space, and the player is drawn on top 3 px
                    // higher: frame 0 standing, 1 walking left, 2 walking right.
                    if (PLAYER == t) {
                        t = SPACE;
                    } else if (MAGIC == t && MAGIC_ACTIVE == magicState) {
                        t = MAGIC_ACTIVE_TILE;
                    }
                    Painter.drawTile(t, x * 16, y * 16);
                }
            }
            if (!dead) {
                Painter.drawPlayerFrame(walking ? ((facing < 0) ? 1 : 2) : 0, px * 16, py * 16 - 3);
            }
            // Undoes the shift for the next paint.
            Painter.translate(camX, camY - 16);
        }
        Painter.flushBuffer();
    }
}
