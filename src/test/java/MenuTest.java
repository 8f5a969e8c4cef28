/*
 * Plays the main menu and its branches with key presses and checks what the engine's form and
 * GameState show. The checks cover the starting row, the sound switch and the music it selects,
 * the route into play with its one-time how-to, help, the pause menu reached from a level, and
 * exit. Name order fixes the run order. The exit test is named z_ so that it runs last, because
 * after it the engine is no longer running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Start-up, the main menu, sound, play routing, help, the pause menu and exit, played with keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void start() throws Exception {
        Game.startToMenu("App.jad");
    }

    @Test
    public void a_mainMenuRowsLead() throws Exception {
        // The main menu opens with row 1 selected.
        assertEquals(1, Game.engine.form.getSelection());
        Game.pick(0, 34);
        Game.press(Game.RIGHT_SOFT, 0);
        Game.pick(2, 10);
        Game.press(Game.RIGHT_SOFT, 0);
        Game.pick(5, 31);
    }

    @Test
    public void b_soundSwitchesMusic() throws Exception {
        Game.toMenu();
        // This is the music id on the menu with sound on; the test reads it again after each
        // switch.
        assertEquals(65548, GameController.lastMusicId);
        Game.pick(2, 10);
        assertEquals(1, Game.engine.form.getValue(1));
        Game.pick(1, 10);
        assertEquals(0, Game.engine.form.getValue(1));
        Game.press(Game.RIGHT_SOFT, 0);
        // With sound off, confirming leaves -1 as the last music id, and switching sound back on
        // restores the menu music id.
        assertEquals(-1, GameController.lastMusicId);
        Game.pick(2, 10);
        Game.pick(1, 10);
        assertEquals(1, Game.engine.form.getValue(1));
        Game.press(Game.RIGHT_SOFT, 0);
        assertEquals(65548, GameController.lastMusicId);
    }

    @Test
    public void c_playShowsHowToOnceAndBackRestoresRows() throws Exception {
        Game.toMenu();
        Game.pick(1, 13);
        // This extra press belongs only to the first route into play; the second route below picks
        // without it.
        Game.press(Game.FIRE, 12);
        Game.press(Game.RIGHT_SOFT, 0);
        Game.pick(1, 12);
        Game.pick(1, 14);
        Game.press(Game.RIGHT_SOFT, 12);
        // Back returns to the main menu with the row that led there still selected: 1 here and 3
        // below.
        assertEquals(1, Game.engine.form.getSelection());
        Game.pick(3, 21);
        Game.press(Game.RIGHT_SOFT, 12);
        assertEquals(3, Game.engine.form.getSelection());
    }

    @Test
    public void d_helpPickClosesIt() throws Exception {
        Game.toMenu();
        Game.pick(5, 31);
        Game.key(Game.DOWN);
        Game.press(Game.FIRE, 0);
    }

    @Test
    public void e_pauseMenuContinuesRestartsAndQuits() throws Exception {
        Game.toMenu();
        Game.pick(1, 12);
        Game.pick(1, 14);
        Game.press(Game.FIRE, 35);
        // Starting a level switches to a music id different from the menu's.
        assertEquals(65550, GameController.lastMusicId);
        Game.answer(true);
        BaseScreen level = GameState.activeScreen;
        Game.press(Game.RIGHT_SOFT, 4);
        Game.pick(4, 35);
        // Continue keeps the same screen object and its round count, while restart replaces it
        // with a new screen at round 0.
        assertSame(level, GameState.activeScreen);
        assertEquals(1, level.round);
        Game.press(Game.RIGHT_SOFT, 4);
        Game.pick(5, 35);
        assertNotSame(level, GameState.activeScreen);
        assertEquals(0, GameState.activeScreen.round);
        Game.press(Game.RIGHT_SOFT, 4);
        Game.pick(6, 31);
        Game.press(Game.FIRE, 4);
        Game.pick(7, 0);
    }

    @Test
    public void f_hidingALevelPausesIt() throws Exception {
        Game.toMenu();
        Game.pick(1, 12);
        Game.pick(1, 14);
        Game.press(Game.FIRE, 35);
        // Hiding and then showing the canvas during a level is expected to leave the pause menu
        // up, and the FIRE press below relies on that.
        Game.engine.hideNotify();
        Game.engine.showNotify();
        // The demo's notice shows over the pause menu, and OK returns to that.
        Game.await(19);
        Game.press(Game.FIRE, 4);
    }

    @Test
    public void z_exitEndsTheProgram() throws Exception {
        Game.toMenu();
        assertTrue(Game.engine.running);
        Game.pick(6, 0);
        // The sleep gives the engine time to stop before running is read.
        Thread.sleep(300);
        assertFalse(Game.engine.running);
    }
}
