package net.norvalix.boulderdash;

/**
 * Options the player can change from the menu.
 */
public final class Settings {

    private static Settings instance = new Settings();
    public boolean soundEnabled = true;

    private Settings() {
    }

    public static Settings getInstance() {
        return instance;
    }
}
