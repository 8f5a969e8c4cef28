/*
 * The tests share one emulator whose record stores live in memory, and they run in name order; z
 * runs last because it stops the app.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The demo with App.jad's parameters: launches, the buy screen, the notice after a hide, and the
 * launch limit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DemoTest {

    @BeforeClass
    public static void start() throws Exception {
        Game.startToMenu("App.jad");
    }

    @Test
    public void a_eachStartCountsALaunch() throws Exception {
        // The launch in start() is the first one, so the count record holds 1.
        assertEquals(1, Utils.loadBytes("pc")[0]);
    }

    @Test
    public void b_buyScreenContinuesBack() throws Exception {
        Game.toMenu();
        Game.pick(0, 34);
        Game.press(Game.RIGHT_SOFT, 0);
    }

    @Test
    public void c_noticeShowsAfterAHide() throws Exception {
        Game.toMenu();
        Game.engine.hideNotify();
        Game.engine.showNotify();
        Game.await(19);
        Game.press(Game.FIRE, 0);
    }

    @Test
    public void d_launchesPastTheLimitOpenExpired() throws Exception {
        // Each new TrialController counts one launch: 4 becomes 5 here and the state is still 0,
        // then 6, which opens in state 1; key 2 leaves either state as it is.
        Utils.saveBytes("pc", new byte[] { 4 }, 1);
        TrialController trial = new TrialController();
        assertEquals(0, Game.field(trial, "state"));
        trial.handleKey(2);
        assertEquals(0, Game.field(trial, "state"));
        trial = new TrialController();
        assertEquals(6, Utils.loadBytes("pc")[0]);
        assertEquals(1, Game.field(trial, "state"));
        trial.handleKey(2);
        assertEquals(1, Game.field(trial, "state"));
    }

    @Test
    public void z_buyOpensTheLinkAndEnds() throws Exception {
        Game.toMenu();
        Game.pick(0, 34);
        Game.key(Game.LEFT_SOFT);
        Thread.sleep(300);
        // Leaving the buy screen with the left soft key ends the MIDlet; the sleep gives the
        // engine thread time to stop.
        assertFalse(Game.engine.running);
    }
}
