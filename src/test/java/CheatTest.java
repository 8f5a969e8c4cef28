/*
 * The tests share one emulator, started once, and run in name order, so the unlock check comes
 * before the demo timer is run down.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * With parameter 16 set: the unlock sequence on the main menu; then the demo time running out.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatTest {

    @BeforeClass
    public static void start() throws Exception {
        Game.startToMenu("src/test/resources/cheat.jad");
    }

    private static void typeSequence() throws Exception {
        // Each digit is sent as its number-key code, 48 plus the digit, and the sequence ends on
        // screen 26.
        int[] digits = { 7, 8, 7, 3, 7, 2, 7, 2, 4, 6 };
        for (int i = 0; i < digits.length; i++) {
            Game.key(48 + digits[i]);
        }
        Game.await(26);
    }

    @Test
    public void a_sequenceUnlocksAllForTwoSecondsAndSavesNothing() throws Exception {
        // A lone 1 key goes first, to show that a key outside the sequence opens nothing.
        Game.key(49);
        assertFalse(GameState.unlocked[1]);
        typeSequence();
        assertTrue(GameState.unlocked[23]);
        assertTrue(GameState.badges[29]);
        long shown = System.currentTimeMillis();
        Game.await(0);
        // Screen 26 stays up more than 1.5 seconds before it returns to the menu on its own; the
        // second run shows that fire leaves it within a second.
        assertTrue(System.currentTimeMillis() - shown > 1500);
        typeSequence();
        shown = System.currentTimeMillis();
        Game.press(Game.FIRE, 0);
        assertTrue(System.currentTimeMillis() - shown < 1000);
        // Reset would save at once; after the sequence it saves nothing.
        Game.pick(2, 10);
        Game.pick(0, 24);
        Game.pick(1, 10);
        assertNull(Utils.loadBytes("gamedata"));
    }

    @Test
    public void b_demoTimeRunsOutToItsEnd() throws Exception {
        Game.toMenu();
        Form.timer.advanceTimer(270000);
        Thread.sleep(200);
        assertEquals(0, Game.engine.screen);
        // With the earlier 270000 ms, 300000 ms have now passed in all, which brings up screen 5.
        Form.timer.advanceTimer(30000);
        Game.await(5);
        Game.press(Game.FIRE, 33);
        Game.key(Game.RIGHT_SOFT);
        Thread.sleep(300);
        assertFalse(Game.engine.running);
    }
}
