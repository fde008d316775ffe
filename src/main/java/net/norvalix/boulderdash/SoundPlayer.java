/*
 * Plays at most one sound effect at a time, chosen by priority: a lower id is a higher priority,
 * and 4096 means none. requestSfx only records the best request. update ends a sound whose
 * duration has passed, then starts the recorded request unless a higher-priority sound is still
 * playing. playTone blocks effects until 200 ms after the tone, and playerUpdate frees the slot
 * when the playing effect ends. Music uses its own looping player, kept apart from this priority
 * scheme.
 */
package net.norvalix.boulderdash;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener {

    private static SoundPlayer instance = new SoundPlayer();
    private volatile Player currentPlayer;
    /**
     * Id of the sound playing. Only ids up to it may replace it; 4096 when idle and 0 after a
     * tone.
     */
    private volatile int allowedSfx;
    /**
     * Lowest id requested since update last started a sound, or 4096 when there is none.
     */
    private int requestedSfx;
    private int requestedFlag;
    private Player[] sfxPlayers;
    private Player musicPlayer;
    private boolean musicStarted = false;
    private long lastPlayTime;
    private Settings settings = Settings.getInstance();

    private SoundPlayer() {
        currentPlayer = null;
        allowedSfx = 4096;
        requestedSfx = 4096;
        musicPlayer = createPlayer("/music/music.mid", "audio/midi");
        // Indexed by effect id. Ids 0, 1, 11 and 12 have no player, so requests for them are
        // dropped.
        sfxPlayers = new Player[14];
        sfxPlayers[5] = createPlayer("/sfx/amoeba.mid", "audio/midi");
        sfxPlayers[4] = createPlayer("/sfx/exit.mid", "audio/midi");
        sfxPlayers[2] = createPlayer("/sfx/dead.mid", "audio/midi");
        sfxPlayers[3] = createPlayer("/sfx/end.mid", "audio/midi");
        sfxPlayers[6] = createPlayer("/sfx/magic.mid", "audio/midi");
        sfxPlayers[8] = createPlayer("/sfx/dmnd.mid", "audio/midi");
        sfxPlayers[9] = createPlayer("/sfx/ddrp.mid", "audio/midi");
        sfxPlayers[10] = createPlayer("/sfx/bdrp.wav", "audio/x-wav");
        sfxPlayers[7] = createPlayer("/sfx/expl.wav", "audio/x-wav");
        sfxPlayers[13] = createPlayer("/sfx/push.wav", "audio/x-wav");
    }

    public void startMusic() {
        if (musicStarted) {
            return;
        }
        if (musicPlayer != null) {
            try {
                // Loop count -1 repeats without end. Rewinding makes each start play from the
                // beginning.
                musicPlayer.setLoopCount(-1);
                musicPlayer.setMediaTime(0L);
                musicPlayer.start();
                musicStarted = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void stopMusic() {
        if (musicPlayer != null) {
            try {
                musicPlayer.stop();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        musicStarted = false;
    }

    private Player createPlayer(String name, String type) {
        Player p = null;
        try {
            p = Manager.createPlayer(getClass().getResourceAsStream(name), type);
            p.addPlayerListener(this);
            // On failure the slot stays null, and requests for that sound are ignored.
            p.prefetch();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return p;
    }

    public static SoundPlayer getInstance() {
        return instance;
    }

    private synchronized void stopCurrent() {
        if (null != currentPlayer) {
            try {
                currentPlayer.stop();
                // Rewinding and prefetching again ready the player for its next start.
                currentPlayer.setMediaTime(0L);
                currentPlayer.prefetch();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            currentPlayer = null;
            allowedSfx = 4096;
        }
    }

    public void playTone(int note) {
        try {
            int len = 150;
            if (note == 0) {
                // Note 0 plays for 500 ms instead of 150. The tone is pitch 100 minus note at
                // volume 80.
                len = 500;
            }
            stopCurrent();
            // 0 blocks every effect, since no effect has an id below 1 with a player. update lifts
            // the block 200 ms after the tone.
            allowedSfx = 0;
            Manager.playTone(100 - note, len, 80);
            lastPlayTime = System.currentTimeMillis();
        } catch (Throwable t) {
        }
    }

    public void playSfx(int id) {
        requestSfx(id, 1);
    }

    public void requestSfx(int id, int flag) {
        if (!settings.soundEnabled) {
            return;
        }
        if (null == sfxPlayers[id]) {
            return;
        }
        // With id 7 playing, id 4 is accepted and id 9 is refused.
        if (id > allowedSfx || id > requestedSfx) { // Don't interrupt or replace higher-prio sound
            return;
        }
        requestedSfx = id;
        requestedFlag = flag;
    }

    public synchronized void update() {
        long time = System.currentTimeMillis();
        if (null != currentPlayer) {
            // guess when the current sound is finished from its duration
            if (1000L * (time - lastPlayTime) > currentPlayer.getDuration()) {
                stopCurrent();
            }
        }
        if (!settings.soundEnabled) {
            return;
        }
        if (allowedSfx == 0) {
            if (time - lastPlayTime > 200L) {
                allowedSfx = 4096;
            }
            return;
        }
        if (4096 == requestedSfx) {
            return;
        }
        // Example: with allowedSfx 4 playing, a request for 7 waits until the slot frees.
        if (requestedSfx > allowedSfx) { // Don't interrupt higher priority sound
            return;
        }
        stopCurrent();
        // The player being started was prefetched at creation or by an earlier stopCurrent or
        // playerUpdate.
        currentPlayer = sfxPlayers[requestedSfx];
        allowedSfx = requestedSfx;
        requestedSfx = 4096;
        try {
            currentPlayer.start();
            lastPlayTime = time;
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public synchronized void playerUpdate(Player plr, String evt, Object extra) {
        // Only the current player's end or error frees the slot. Music ending reaches here too,
        // but it never matches currentPlayer.
        if (END_OF_MEDIA == evt || ERROR == evt) {
            if (plr == currentPlayer) {
                try {
                    currentPlayer.prefetch();
                } catch (Throwable t) {
                }
                currentPlayer = null;
                allowedSfx = 4096;
            }
        }
    }
}
