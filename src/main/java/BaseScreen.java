import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A level's play screen: the play area, the two answer buttons, the right/wrong mark and the
 * question history that QuizCanvas fills.
 */
public abstract class BaseScreen {

    private static final Random RANDOM = new Random();

    // The play area: the screen above the soft-key bar.
    public int left;
    public int top;
    public int width;
    public int height;
    public TextLabel font;
    public ImageItem finished;
    public boolean hasButtons;
    // The 4 and 6 choices; frame 1 is the button as chosen.
    public ImageItem[] buttons;
    // x0, x1, y0, y1 of the two buttons' centres.
    public int[] buttonCoords = new int[4];
    // Milliseconds left of the answer's feedback.
    public int feedbackTime;
    public int[] recentQuestions = new int[5];
    public int recentIndex;
    public int level;
    public int round;
    public int markerX;
    public int markerY;
    public int chosenSide;
    // 1 right, 2 wrong.
    public int resultMark;

    // 0 button, 1 right mark, 2 wrong mark; chosen holds the same for the side picked.
    private Image[] icons;
    private Image[] chosen;

    public void setScreenSize(int w, int h) {
        left = 0;
        top = 0;
        width = w;
        height = h - Engine.getSoftkeyHeight();
    }

    public void setIcons(Image[] icons, Image[] chosen) {
        this.icons = icons;
        this.chosen = chosen;
        buttons = new ImageItem[] { new ImageItem(new Image[] { icons[0], chosen[0] }, false), new ImageItem(new Image[] { icons[0], chosen[0] }, false) };
    }

    /**
     * Puts the two buttons at a quarter of the width from either side.
     */
    public void layout() {
        buttonCoords[0] = left + (width >> 2);
        buttonCoords[1] = left + width - (width >> 2);
    }

    public void release() {
        finished.release();
        buttons[0].release();
        buttons[1].release();
    }

    public int random(int n) {
        return RANDOM.nextInt(n);
    }

    public boolean randomBoolean() {
        return random(2) == 0;
    }

    /**
     * Whether the question type is among the last ones asked.
     */
    public boolean isRecent(int mode) {
        for (int i = 0; i < recentQuestions.length; i++) {
            if (recentQuestions[i] == mode) {
                return true;
            }
        }
        return false;
    }

    public void markAt(int x, int y) {
        markerX = x;
        markerY = y;
    }

    /**
     * Draws the buttons, and while feedbackTime > 0 the chosen button and the right/wrong mark.
     */
    public void drawFeedback(Graphics g) {
        boolean feedback = feedbackTime > 0 && resultMark > 0;
        if (hasButtons) {
            for (int i = 0; i < 2; i++) {
                buttons[i].setFrame(feedback && chosenSide == i ? 1 : 0);
                int y = buttonCoords[2 + i] + (buttons[i].getFrameHeight() >> 1);
                buttons[i].paint(g, buttonCoords[i], y);
                font.drawString(g, i == 0 ? "4" : "6", buttonCoords[i], y - buttons[i].getFrameHeight() + 2, Graphics.TOP | Graphics.HCENTER);
            }
        }
        if (feedback) {
            if (hasButtons) {
                g.drawImage(chosen[resultMark], buttonCoords[chosenSide], buttonCoords[2 + chosenSide], Graphics.VCENTER | Graphics.HCENTER);
            } else {
                g.drawImage(icons[resultMark], markerX, markerY, Graphics.VCENTER | Graphics.HCENTER);
            }
        }
    }

    public int getSoundId() {
        return 65550;
    }

    public abstract void paint(Graphics g);

    public abstract void newQuestion();

    /**
     * 0 right, 1 wrong, 3 a key that is no answer.
     */
    public abstract int handleKey(int k);

    public abstract void forwardKey(int k);

    public abstract boolean isExpired(int i);
}
