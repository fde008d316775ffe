/*
 * Checks continueResult on a finished cave 5 (goes on to 6), a lost cave 5 (played again), a
 * finished cave 16 and no saved state (both give -1).
 */
package net.norvalix.boulderdash;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuScreenTest {

    @Test
    public void continueLeadsOnAfterAFinishedCaveAndRepeatsALostOne() {
        assertEquals(1 | 6 << 8, MenuScreen.continueResult(1 | 5 << 8));
        assertEquals(5 << 8, MenuScreen.continueResult(5 << 8));
        assertEquals(-1, MenuScreen.continueResult(1 | 16 << 8));
        assertEquals(-1, MenuScreen.continueResult(-1));
    }
}
