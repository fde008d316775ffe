package net.norvalix.boulderdash;

/**
 * A screen the MIDlet shows: begin starts its thread, stop ends it.
 */
public interface Screen {

    void begin();

    void stop();
}
