import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Starts App in MicroEmulator's Headless launcher, as the program starts, and plays it with keys.
 */
final class Game {

    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;

    static Engine engine;

    /** Starts the MIDlet with the JAD and goes through splash, logo, sound (Yes) and demo start. */
    static void startToMenu(String jad) throws Exception {
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--propertiesjad", jad, "App" });
        while (Engine.instance == null || Engine.instance.screen < 0) {
            Thread.sleep(20);
        }
        engine = Engine.instance;
        await(28);
        press(FIRE, 29);
        press(FIRE, 7);
        press(LEFT_SOFT, 32);
        press(FIRE, 0);
    }

    static void key(int code) throws InterruptedException {
        // A tick first, so the screen shown has taken its form and timers.
        Thread.sleep(120);
        engine.keyPressed(code);
        engine.keyReleased(code);
    }

    static void press(int code, int screen) throws InterruptedException {
        key(code);
        await(screen);
    }

    static void await(int screen) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        while (engine.screen != screen) {
            if (System.currentTimeMillis() > end) {
                fail("screen " + engine.screen + " instead of " + screen);
            }
            Thread.sleep(20);
        }
    }

    /** Moves the selection of the shown form (or page) to row and picks it. */
    static void pick(int row, int screen) throws InterruptedException {
        while (engine.form.getSelection() != row) {
            key(DOWN);
        }
        press(FIRE, screen);
    }

    static void toMenu() throws InterruptedException {
        App.getInstance().goTo(0);
        await(0);
    }

    static int field(Object target, String name) throws Exception {
        return declared(target, name).getInt(target);
    }

    static void set(Object target, String name, int value) throws Exception {
        declared(target, name).setInt(target, value);
    }

    static Object value(Object target, String name) throws Exception {
        return declared(target, name).get(target);
    }

    private static Field declared(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The key that answers the shown question, right or wrong, read once the tick has built it. */
    static int answerKey(boolean right) throws Exception {
        QuizCanvas quiz = (QuizCanvas) GameState.activeScreen;
        int inputType;
        int answer;
        synchronized (engine) {
            inputType = field(quiz, "inputType");
            answer = field(quiz, "answer");
        }
        if (inputType == 0) {
            return (answer == 0) == right ? 52 : 54;
        }
        if (inputType == 1) {
            return 48 + (right ? answer : answer % 3 + 1);
        }
        return 48 + (right ? answer : (answer + 1) % 10);
    }

    /** Answers the shown question and waits for the next one or the level's end. */
    static void answer(boolean right) throws Exception {
        BaseScreen quiz = GameState.activeScreen;
        int round = quiz.round;
        key(answerKey(right));
        while (quiz.round == round && GameState.stage == 3) {
            Thread.sleep(20);
        }
    }

    /** Answers the ten questions of the level, the first rightCount of them right. */
    static void play(int rightCount) throws Exception {
        for (int i = 0; i < 10; i++) {
            answer(i < rightCount);
        }
    }
}
