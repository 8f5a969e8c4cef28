/*
 * Checks QuizCanvas.handleKey against fixed questions and against generated ones. quiz() makes a
 * canvas at the engine's screen size and writes inputType and answer through Game.set, so each
 * test chooses its own question. handleKey is expected to return 0 for the right key, 1 for a
 * wrong key, and 3 for a key the input type ignores, which leaves feedbackTime at 0. The last two
 * tests loop over many generated questions and check every one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * QuizCanvas's answer rules: each input type's keys, the keys it ignores, and that every question
 * it builds has an answer its input type can take.
 */
public class QuizRulesTest {

    @BeforeClass
    public static void start() throws Exception {
        Game.startToMenu("App.jad");
    }

    private static QuizCanvas quiz(int inputType, int answer) throws Exception {
        QuizCanvas quiz = new QuizCanvas(Engine.getScreenWidth(), Engine.getScreenHeight());
        Game.set(quiz, "inputType", inputType);
        Game.set(quiz, "answer", answer);
        return quiz;
    }

    @Test
    public void twoChoicesTakeFourAndSixOrLeftAndRight() throws Exception {
        QuizCanvas quiz = quiz(0, 1);
        // Key 50 ('2' in MIDP key codes) is not a side key, so it returns 3; key 52 ('4') picks
        // side 0, which is wrong for answer 1, and the right key picks side 1.
        assertEquals(3, quiz.handleKey(50));
        assertEquals(0, quiz.feedbackTime);
        assertEquals(1, quiz.handleKey(52));
        assertEquals(2, quiz.resultMark);
        assertEquals(0, quiz.chosenSide);
        // A wrong answer sets feedbackTime to 500, and resultMark tells the outcomes apart: 2 for
        // wrong, 1 for right.
        assertEquals(500, quiz.feedbackTime);
        assertEquals(0, quiz.handleKey(Game.RIGHT));
        assertEquals(1, quiz.resultMark);
        assertEquals(1, quiz.chosenSide);
    }

    @Test
    public void threeChoicesTakeOneToThree() throws Exception {
        QuizCanvas quiz = quiz(1, 3);
        // Only '1' to '3' (49 to 51) count, so '4' and '0' are ignored; with answer 3, '1' is
        // wrong and '3' is right.
        assertEquals(3, quiz.handleKey(52));
        assertEquals(3, quiz.handleKey(48));
        assertEquals(0, quiz.feedbackTime);
        assertEquals(1, quiz.handleKey(49));
        assertEquals(0, quiz.handleKey(51));
    }

    @Test
    public void singleDigitTakesZeroToNine() throws Exception {
        QuizCanvas quiz = quiz(2, 0);
        assertEquals(3, quiz.handleKey(Game.UP));
        // Navigation keys and '#' (35) are ignored; '0' (48) is right for answer 0 and '9' (57) is
        // wrong.
        assertEquals(3, quiz.handleKey(35));
        assertEquals(0, quiz.handleKey(48));
        assertEquals(1, quiz.handleKey(57));
    }

    @Test
    public void everyQuestionHasAnAnswerItsInputTypeTakes() throws Exception {
        QuizCanvas quiz = quiz(0, 0);
        // Holds the largest answer for each input type; the smallest is 1 for type 1 and 0 for the
        // others.
        int[] last = { 1, 3, 9 };
        for (int i = 0; i < 400; i++) {
            quiz.newQuestion();
            int inputType = Game.field(quiz, "inputType");
            int answer = Game.field(quiz, "answer");
            assertTrue("inputType " + inputType + " answer " + answer, answer >= (inputType == 1 ? 1 : 0) && answer <= last[inputType]);
            // Maps the answer to its key: type 0 with answer 0 gives 52 ('4') and with answer 1
            // gives 54 ('6'), while the other types use the digit key, so type 1 with answer 3
            // gives 51.
            assertEquals(0, quiz.handleKey(inputType == 0 ? 52 + 2 * answer : 48 + answer));
            // Clears the timer that the right answer set, so every round starts with feedbackTime
            // at 0, as a new canvas does.
            quiz.feedbackTime = 0;
        }
    }

    @Test
    public void bagQuestionShowsItsAnswerOnceWhenHalfAreBlue() throws Exception {
        QuizCanvas quiz = quiz(0, 0);
        quiz.newQuestion();
        // The builder is called by reflection, with the argument 5 every time.
        Method build = QuizCanvas.class.getDeclaredMethod("buildThreeChoiceQuestion", new Class[] { Integer.TYPE });
        build.setAccessible(true);
        for (int i = 0; i < 1000; i++) {
            build.invoke(quiz, new Object[] { new Integer(5) });
            int answer = Game.field(quiz, "answer");
            String[] rows = (String[]) Game.value(Game.value(quiz, "form"), "texts");
            for (int key = 1; key <= 3; key++) {
                // Past their first six characters, the rows for keys 1 to 3 match the answer row
                // only at the answer's own key, so that text appears exactly once among them.
                assertEquals(rows[answer] + " / " + rows[key], key == answer, rows[key].substring(6).equals(rows[answer].substring(6)));
            }
        }
    }
}
