import javax.microedition.lcdui.Graphics;

/**
 * The levels: four pages of six, each a run of 10 questions, and practice rounds, one for each
 * page. The static tables are what GameController saves, loads and resets.
 */
public final class GameState {

    public static int[][][] levelScores = new int[4][6][3];
    public static int[][] playCounts = new int[4][6];
    public static int[][] practiceScores = new int[4][3];
    public static boolean complete;
    public static boolean bonus;
    public static boolean[] unlocked = new boolean[24];
    public static int[] passCounts = new int[24];
    public static boolean[] badges = new boolean[30];
    public static int percent;
    public static String percentText = "0%";
    public static int lives = 15;
    public static boolean dirty = true;
    public static boolean stageReady = true;

    // 3 while a level runs, 4 once it has ended.
    public static int stage;
    public static boolean musicLocked;
    public static int[] levelStates = new int[4];
    public static BaseScreen activeScreen;
    public static boolean busy;
    public static boolean requestPending;
    public static boolean transitioning;

    // A fresh profile: the first cell of each score table 0, the first level of each page open.
    static {
        for (int page = 0; page < 4; page++) {
            for (int level = 0; level < 6; level++) {
                levelScores[page][level] = new int[] { 0, -1, -1 };
            }
            practiceScores[page] = new int[] { 0, -1, -1 };
            unlocked[page * 6] = true;
        }
    }

    private static final int QUESTIONS = 10;

    // 0 to 23 a level (page * 6 + level), 24 to 27 the practice of a page.
    public int stateIndex;

    private TextLabel font;
    private BaseScreen screen;
    private int right;
    private boolean passed;
    private boolean confirmed;

    public GameState(TextLabel font) {
        this.font = font;
    }

    /**
     * index below 4 is a page of levels; else (a screen id) item is the practice page.
     */
    public void setStage(int index, int item) {
        stateIndex = index < 4 ? index * 6 + item : 24 + item;
    }

    public void update() {
        if (screen != null) {
            screen.release();
        }
        screen = new QuizCanvas(Engine.getScreenWidth(), Engine.getScreenHeight());
        screen.font = font;
        screen.level = stateIndex % 6;
        screen.round = 0;
        activeScreen = screen;
        right = 0;
        confirmed = false;
        screen.layout();
        screen.newQuestion();
        stage = 3;
    }

    public void resume() {
        screen.layout();
    }

    public void restart() {
        update();
    }

    /**
     * A pressed key answers (or goes on to the screen when it is no answer); once the level has
     * ended it confirms the result.
     */
    public void handleInput(int code, int state) {
        if (state != 0) {
            return;
        }
        if (stage == 4) {
            confirmed = true;
        } else if (stage == 3 && screen.isExpired(0)) {
            int result = screen.handleKey(code);
            if (result == 3) {
                screen.forwardKey(code);
            } else {
                screen.resultMark = result + 1;
                if (result == 0) {
                    right++;
                }
            }
        }
    }

    /**
     * Counts the feedback down, then asks the next question or ends the level. Once the result
     * is confirmed: 2 when passed, 1 when not; 0 meanwhile.
     */
    public int handleChoice(int delta) {
        if (stage == 3 && screen.feedbackTime > 0) {
            screen.feedbackTime -= delta;
            if (screen.isExpired(0)) {
                screen.resultMark = 0;
                if (++screen.round == QUESTIONS) {
                    finish();
                } else {
                    screen.newQuestion();
                }
            }
        } else if (stage == 4 && confirmed) {
            confirmed = false;
            return passed ? 2 : 1;
        }
        return 0;
    }

    /**
     * A level is passed with more than 5 right; practice has no fail and opens nothing.
     */
    private void finish() {
        stage = 4;
        if (stateIndex < 24) {
            int page = stateIndex / 6;
            int level = stateIndex % 6;
            playCounts[page][level]++;
            passed = right > 5;
            if (passed) {
                insert(levelScores[page][level], right);
                passCounts[stateIndex]++;
                if (level < 5) {
                    unlocked[stateIndex + 1] = true;
                }
                int done = 0;
                for (int i = 0; i < 24; i++) {
                    if (passCounts[i] > 0) {
                        done++;
                    }
                }
                percent = done * 100 / 24;
                percentText = percent + "%";
            }
        } else {
            insert(practiceScores[stateIndex - 24], right);
            passed = true;
        }
        GameController.saveRequested = true;
    }

    /**
     * Puts score among the best scores, highest first.
     */
    private static void insert(int[] best, int score) {
        for (int i = 0; i < best.length; i++) {
            if (score > best[i]) {
                System.arraycopy(best, i, best, i + 1, best.length - i - 1);
                best[i] = score;
                return;
            }
        }
    }

    public void paint(Graphics g) {
        screen.paint(g);
        screen.drawFeedback(g);
        int w = Engine.getScreenWidth();
        int h = Engine.getScreenHeight();
        font.drawString(g, Utils.format(Utils.getString(28), new String[] { "" + Math.min(screen.round + 1, QUESTIONS) }), 2, 2, Graphics.TOP | Graphics.LEFT);
        font.drawString(g, Utils.format(Utils.getString(30), new String[] { "" + right }), w - 2, 2, Graphics.TOP | Graphics.RIGHT);
        if (stage == 4) {
            int boxTop = (h >> 1) - screen.finished.getHeight() - 4;
            g.setColor(0xFFFFFF);
            g.fillRect(8, boxTop, w - 16, screen.finished.getHeight() + font.getHeight() + 12);
            screen.finished.paint(g, w >> 1, h >> 1);
            font.drawString(g, Utils.format(Utils.getString(31), new String[] { "" + right }), w >> 1, (h >> 1) + 4, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
