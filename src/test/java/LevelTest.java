/*
 * Drives the game through its level screens with scripted key presses and checks GameState after
 * each step: paging the level select, a passed run, a failed run, a practice run and resetting
 * progress. The tests run in name order and share one game that start() opens once, so each test
 * depends on what the one before left; for example, b unlocks level 1 before c plays the next
 * level. restart() rebuilds the controller, so a test can tell what the saved record holds apart
 * from what it wrote in memory.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level select, levels passed and failed, practice, the "gamedata" record and reset.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {

    /**
     * Opens the game to its menu and walks into the level select once for the whole class.
     */
    @BeforeClass
    public static void start() throws Exception {
        Game.startToMenu("App.jad");
        Game.pick(1, 13);
        Game.press(Game.FIRE, 12);
        Game.pick(1, 14);
    }

    /** A new start: the controller loads the record over what the game holds. */
    private static void restart() {
        // The controller is built only for its side effect of loading the record, and the object
        // is then dropped.
        new GameController(new DCPack(), null, null, null);
    }

    @Test
    public void a_pagesSwitchAndLockedLevelsRefuse() throws Exception {
        assertEquals(0, Game.engine.form.index);
        Game.key(Game.RIGHT);
        assertEquals(1, Game.engine.form.index);
        Game.key(Game.LEFT);
        Game.key(Game.LEFT);
        // Left from page 0 wraps to the last page, so from page 1 the pages go 1, then 0, then 3.
        assertEquals(3, Game.engine.form.index);
        Game.pick(1, 25);
        Game.press(Game.FIRE, 14);
        // The page stays at 3 after picking a locked level, which shows the pick was refused.
        assertEquals(3, Game.engine.form.index);
        Game.key(Game.RIGHT);
        Game.pick(0, 35);
    }

    @Test
    public void b_sixRightPassesOpensTheNextAndSaves() throws Exception {
        Game.play(6);
        assertEquals(4, GameState.stage);
        Game.press(Game.FIRE, 1);
        Game.press(Game.FIRE, 14);
        assertTrue(GameState.unlocked[1]);
        assertEquals(6, GameState.levelScores[0][0][0]);
        assertEquals("4%", GameState.percentText);
        // Writing false in memory and then restarting proves that the unlock came from the saved
        // record and not from the field.
        GameState.unlocked[1] = false;
        restart();
        assertTrue(GameState.unlocked[1]);
        assertEquals(0, Game.engine.form.index);
        assertEquals(0, Game.engine.form.getSelection());
    }

    @Test
    public void c_fiveRightFailsToTheMenu() throws Exception {
        Game.pick(1, 35);
        Game.play(5);
        Game.press(Game.FIRE, 0);
        // The failed run counts one play of level 1 and leaves -1 in its score slot, while level 2
        // stays locked.
        assertFalse(GameState.unlocked[2]);
        assertEquals(1, GameState.playCounts[0][1]);
        assertEquals(-1, GameState.levelScores[0][1][1]);
    }

    @Test
    public void d_practiceScoresAndReturnsToItsRow() throws Exception {
        Game.toMenu();
        Game.pick(1, 12);
        Game.pick(3, 21);
        Game.pick(2, 35);
        Game.play(3);
        Game.press(Game.FIRE, 1);
        Game.press(Game.FIRE, 21);
        assertEquals(2, Game.engine.form.getSelection());
        // The practice score is stored apart, and neither the unlocks nor the percentage that b
        // set are changed.
        assertEquals(3, GameState.practiceScores[2][0]);
        assertFalse(GameState.unlocked[2]);
        assertEquals("4%", GameState.percentText);
    }

    @Test
    public void e_resetLocksAgainAndSavesOnlyOnYes() throws Exception {
        Game.toMenu();
        Game.pick(2, 10);
        Game.pick(0, 24);
        Game.press(Game.FIRE, 10);
        // The first pass through the dialog leaves level 1 unlocked; only the second pass, which
        // picks row 1, resets it.
        assertTrue(GameState.unlocked[1]);
        Game.pick(0, 24);
        Game.pick(1, 10);
        assertFalse(GameState.unlocked[1]);
        assertTrue(GameState.unlocked[18]);
        assertEquals(-1, GameState.practiceScores[2][1]);
        // Setting the field to true in memory lets the restart show that the reset was saved.
        GameState.unlocked[1] = true;
        restart();
        assertFalse(GameState.unlocked[1]);
    }
}
