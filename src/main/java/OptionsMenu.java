import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A popup list over the screen: rows with icons and the selected row's help text.
 */
public final class OptionsMenu {

    private static String[] labels;
    private static String[] help;
    private static Image[] icons;
    private static int selected;
    // 1 + the picked row, 0 while nothing is picked.
    private static int picked;

    public static void show(String[] labels, String[] unused, String[] help, Image[] icons) {
        OptionsMenu.labels = labels;
        OptionsMenu.help = help;
        OptionsMenu.icons = icons;
        selected = 0;
        picked = 0;
    }

    public static void paint(Graphics g) {
        int w = Engine.getScreenWidth();
        int line = Form.font.getHeight() + 4;
        int top = line;
        g.setFont(Form.font);
        for (int i = 0; i < labels.length; i++) {
            int y = top + i * line;
            if (i == selected) {
                g.setColor(0xC0D0F0);
                g.fillRect(4, y, w - 8, line);
            }
            if (icons[i] != null) {
                g.drawImage(icons[i], 8, y + line / 2, Graphics.LEFT | Graphics.VCENTER);
            }
            g.setColor(0);
            g.drawString(labels[i], 26, y + 2, Graphics.TOP | Graphics.LEFT);
        }
        Vector lines = Form.wrap(help[selected], w - 16);
        for (int i = 0; i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), 8, top + (labels.length + 1) * line + i * Form.font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Up and down move; fire or the left soft key picks the row, the right soft key the last row.
     */
    public static void handleInput(int code, int state) {
        if (state == 3) {
            picked = Utils.keyType(code) == 0 ? selected + 1 : labels.length;
        } else if (state != 1) {
            int key = Engine.mapKey(code);
            if (key == Canvas.KEY_NUM2) {
                selected = (selected + labels.length - 1) % labels.length;
            } else if (key == Canvas.KEY_NUM8) {
                selected = (selected + 1) % labels.length;
            } else if (key == Canvas.KEY_NUM5) {
                picked = selected + 1;
            }
        }
    }

    /**
     * 0 while open, then once 1 + the index of the picked row.
     */
    public static int pick(int delta) {
        int result = picked;
        picked = 0;
        return result;
    }
}
