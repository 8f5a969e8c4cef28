/*
 * Holds one screen or page: a title, a list of captions, rows kept in parallel arrays by row
 * number with null text marking gaps, optional sub-pages, and one command for each soft key. Keys
 * arrive through handleInput and handleKey, which move the selection, cycle option values or queue
 * a {row, command} pair in a slot shared by all forms. Engine collects that pair once per tick
 * through processInput. Drawing and measuring share layout, which only computes the height when
 * given no Graphics. font is static and set by init, which must run before any form is measured or
 * drawn.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One screen's content, or one page of it: a title, caption rows and rows keyed by index (with
 * gaps), option rows, pages, and the commands on the two soft keys.
 */
public final class Form {

    /**
     * Advanced by every processInput while it is set.
     */
    public static TrialController timer;
    public static ImageItem leftArrow;
    public static ImageItem rightArrow;
    public static Image cursorImage;
    public static int levelIndex;
    public static int levelCount;

    /**
     * Shared by every form for text, wrapping and the height of the soft-key bar.
     */
    static Font font;
    // The animation clock in milliseconds that animated ImageItems follow.
    static int clock;
    /**
     * Gates clock: pauseAll freezes it, startAll resumes it, and stopAll freezes it and rewinds it
     * to 0.
     */
    private static boolean running = true;
    /**
     * One slot for all forms. A newer queue call replaces a command not yet collected, and init,
     * reset and processInput empty it.
     */
    private static int[] queued;
    // Command id to the text id of its soft-key label.
    static Hashtable labels = new Hashtable();

    // Palette for setStyle: white, black, dark blue.
    private static final int[] COLORS = { 0xFFFFFF, 0x000000, 0x203880 };
    private static final int CURSOR_WIDTH = 12;

    /**
     * One past the highest row index ever set, gaps included.
     */
    public int itemCount;
    public int width;
    public int type;
    /**
     * -1 means no row is selected; on a form with pages it holds the shown page instead.
     */
    public int index = -1;

    private int x;
    private int y;
    private int height;
    private int marginX;
    private int marginY;
    private int gap = 2;
    private int padTop;
    private int padSide;
    private int padBottom;
    /**
     * Indexes into COLORS; by default black text on a white background.
     */
    private int titleColor = 1;
    private int textColor = 1;
    private int backColor;
    private boolean cursor = true;
    private boolean border;
    private boolean fill;
    private int columns = 1;
    private int lines;
    private int columnGap;
    private int id;

    private String header;
    private Image headerImage;
    private int headerAnchor;
    // Caption rows: {text, image, anchor}.
    private Vector captions = new Vector();

    private String[] texts = new String[0];
    private Image[][] icons = new Image[0][];
    private int[] anchors = new int[0];
    private String[][] options = new String[0][];
    private int[] values = new int[0];
    private Form[] pages;

    /**
     * Slot 0 is the left soft key and slot 1 the right; 0 means no command.
     */
    private int[] commands = new int[2];
    private TextLabel leftLabel;
    private TextLabel rightLabel;

    public static void init() {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        queued = null;
    }

    public static void reset() {
        queued = null;
    }

    public static void pauseAll() {
        running = false;
    }

    public static void startAll() {
        running = true;
    }

    public static void stopAll() {
        running = false;
        clock = 0;
    }

    private void ensure(int i) {
        // Grows all five row arrays together to i + 1, copying the old rows, and never shrinks
        // them. New rows have null text and count as gaps, so setItem(5, ...) on an empty form
        // leaves rows 0 to 4 as gaps and sets itemCount to 6.
        if (i >= texts.length) {
            String[] t = new String[i + 1];
            Image[][] ic = new Image[i + 1][];
            int[] a = new int[i + 1];
            String[][] o = new String[i + 1][];
            int[] v = new int[i + 1];
            System.arraycopy(texts, 0, t, 0, texts.length);
            System.arraycopy(icons, 0, ic, 0, texts.length);
            System.arraycopy(anchors, 0, a, 0, texts.length);
            System.arraycopy(options, 0, o, 0, texts.length);
            System.arraycopy(values, 0, v, 0, texts.length);
            texts = t;
            icons = ic;
            anchors = a;
            options = o;
            values = v;
            itemCount = i + 1;
        }
    }

    /**
     * Sets the row at index; anchor -1 makes a text row that cannot be selected.
     */
    public void setItem(int i, int kind, String text, Image[] rowIcons, int anchor) {
        ensure(i);
        texts[i] = text;
        icons[i] = rowIcons;
        anchors[i] = anchor;
        // Options are cleared, so a reused row becomes plain text, though its value stays.
        options[i] = null;
    }

    public void addTextItem(int i, int kind, String text, ImageItem icon, int anchor) {
        setItem(i, kind, text, icon == null ? null : icon.frames, anchor);
    }

    /**
     * A row whose value cycles through options.
     */
    public void addOptions(int i, String text, Image[] rowIcons, String[] rowOptions, Image[] optionIcons, int anchor) {
        setItem(i, 1, text, rowIcons, anchor);
        // Set after setItem, which would otherwise clear it.
        options[i] = rowOptions;
    }

    public void addOptions(int i, String text, ImageItem icon, String[] rowOptions, ImageItem optionIcon, int anchor) {
        addOptions(i, text, icon == null ? null : icon.frames, rowOptions, null, anchor);
    }

    public void setValue(int i, int value) {
        // The row must already exist; values is not grown here.
        values[i] = value;
    }

    public int getValue(int i) {
        return values[i];
    }

    public void addForm(int i, Form page) {
        // Grows pages the way ensure grows rows, possibly leaving null slots, which layout skips.
        if (pages == null || i >= pages.length) {
            Form[] p = new Form[i + 1];
            if (pages != null) {
                System.arraycopy(pages, 0, p, 0, pages.length);
            }
            pages = p;
        }
        pages[i] = page;
    }

    public void releaseItem(int i) {
        icons[i] = null;
    }

    public void setTitle(String text, Image image, int anchor) {
        header = text;
        headerImage = image;
        headerAnchor = anchor;
    }

    public void addLabel(String text, Image image, int anchor) {
        captions.addElement(new Object[] { text, image, new Integer(anchor) });
    }

    public void addLabel(String text, ImageItem image, int anchor) {
        addLabel(text, image == null ? null : image.frames[0], anchor);
    }

    public void setSelection(int i) {
        index = i;
    }

    /**
     * The selected row of the shown page when there are pages, else the selected row.
     */
    public int getSelection() {
        // With pages, index is the page number, so this returns that page's own row.
        return pages != null ? pages[index].index : index;
    }

    private boolean selectable(int i) {
        // Gaps and rows with a negative anchor are passed over by up and down.
        return texts[i] != null && anchors[i] >= 0;
    }

    /**
     * Up and down move the selection, left and right switch pages or change an option row.
     */
    public void handleKey(int key) {
        key = Engine.mapKey(key);
        if (pages != null) {
            if (key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6) {
                // Adding pages.length - 1 steps back one page modulo the count; e.g. with 4 pages,
                // left from page 0 gives (0 + 3) % 4 = 3.
                index = (index + (key == Canvas.KEY_NUM6 ? 1 : pages.length - 1)) % pages.length;
                // A page shown with no selection gets a simulated down, which selects its first
                // selectable row.
                if (pages[index].index < 0) {
                    pages[index].handleKey(Canvas.KEY_NUM8);
                }
            } else {
                // Every other key goes to the shown page, so up and down move that page's own
                // selection.
                pages[index].handleKey(key);
            }
        } else if (key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM8) {
            // Stepping by itemCount - 1 is one step up modulo itemCount.
            int step = key == Canvas.KEY_NUM2 ? itemCount - 1 : 1;
            // With no selection, up starts at 0, so its first step lands on the last row; down
            // starts at the last row, so its first step lands on row 0.
            int i = index < 0 ? (key == Canvas.KEY_NUM2 ? 0 : itemCount - 1) : index;
            // At most itemCount steps, so if no row is selectable the selection stays, and with
            // itemCount 0 the loop never runs. E.g. with rows 0, 1, 2, 5 and 6 and index 2, down
            // tries 3 and 4, which are gaps, and selects 5.
            for (int n = 0; n < itemCount; n++) {
                i = (i + step) % itemCount;
                if (selectable(i)) {
                    index = i;
                    return;
                }
            }
        } else if ((key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6) && index >= 0 && options[index] != null) {
            // Right cycles forward, left backward by length - 1.
            change(key == Canvas.KEY_NUM6 ? 1 : options[index].length - 1);
        }
    }

    private void change(int step) {
        // Wraps the value; e.g. two options with value 1 and step 1 give 0. The left command is
        // queued so the engine learns of the change together with the row.
        values[index] = (values[index] + step) % options[index].length;
        queue(commands[0]);
    }

    private void queue(int command) {
        if (command != 0) {
            // getSelection gives the page's row on a paged form, not the page number.
            queued = new int[] { getSelection(), command };
        }
    }

    public void addCommand(int command, int slot) {
        commands[slot] = command;
    }

    /**
     * Navigation moves; fire or the left soft key changes an option row or queues the left
     * command with the row's index; the right soft key queues the right command.
     */
    public void handleInput(int code, int state) {
        // Releases are ignored.
        if (state == 1) {
            return;
        }
        // Soft keys count only on a press (state 3); repeats never act as soft keys.
        int soft = state == 3 ? Utils.keyType(code) : -1;
        if (soft == 1) {
            queue(commands[1]);
        } else if (soft == 0 || Engine.mapKey(code) == Canvas.KEY_NUM5) {
            // Fire or the left soft key cycles an option row in place; on a paged form or a plain
            // row it queues the left command.
            if (pages == null && index >= 0 && index < itemCount && options[index] != null) {
                change(1);
            } else {
                queue(commands[0]);
            }
        } else if (state != 3) {
            handleKey(code);
        }
    }

    /**
     * Advances the animation clock and the demo timer, and returns the queued {index, command}
     * once.
     */
    public int[] processInput(int delta) {
        // The clock advances only while running.
        if (running) {
            clock += delta;
        }
        if (timer != null) {
            timer.advanceTimer(delta);
        }
        // Read and cleared together, so each command is delivered once.
        int[] command = queued;
        queued = null;
        return command;
    }

    public void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        width = w;
        height = h;
    }

    public void setSize(int w, int h) {
        width = w;
        height = h;
    }

    public void setMargin(int x, int y) {
        marginX = x;
        marginY = y;
    }

    public void setGap(int px) {
        gap = px;
    }

    public void setPadding(int top, int side, int bottom) {
        padTop = top;
        padSide = side;
        padBottom = bottom;
    }

    /**
     * Colours of the title, the rows and the background, as indexes into the palette.
     */
    public void setStyle(int title, int text, int background) {
        titleColor = title;
        textColor = text;
        backColor = background;
    }

    /**
     * Whether the selection cursor, a border and the background are drawn.
     */
    public void setOptions(boolean cursor, boolean border, boolean fill) {
        this.cursor = cursor;
        this.border = border;
        this.fill = fill;
    }

    /**
     * Lays the rows out in up to cols columns of rows lines each.
     */
    public void setGrid(int cols, int rows, int gap) {
        columns = cols;
        lines = rows;
        columnGap = gap;
    }

    /**
     * Types 4 and 5 are boxes drawn over the screen.
     */
    public void setLayout(int type) {
        this.type = type;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int preferredWidth(int maxW) {
        // Takes the widest of the title and the row texts plus cursor room, then adds margins and
        // side padding on both sides and 2 for the border. E.g. a widest row of 80 px with marginX
        // 4 and padSide 0 gives 80 + 12 + 8 + 2 = 102, capped at maxW.
        int w = header == null ? 0 : font.stringWidth(header);
        for (int i = 0; i < itemCount; i++) {
            if (texts[i] != null) {
                w = Math.max(w, font.stringWidth(texts[i]) + CURSOR_WIDTH);
            }
        }
        return Math.min(maxW, w + 2 * (marginX + padSide) + 2);
    }

    public int preferredHeight(int w, int maxH) {
        // Measures by running layout without Graphics at the origin.
        return Math.min(maxH, layout(null, 0, 0, w));
    }

    public void drawLabels(Image image, TextLabel leftFont, TextLabel rightFont) {
        // With labels set, paintAt draws this form's soft-key bar itself, as the forms from
        // App.newForm do.
        leftLabel = leftFont;
        rightLabel = rightFont;
    }

    public void paint(Graphics g) {
        paintAt(g, 0, 0);
    }

    public void paintAt(Graphics g, int dx, int dy) {
        // Box types 4 and 5 always get a background and a border, whatever setOptions says.
        if (fill || type == 4 || type == 5) {
            g.setColor(COLORS[backColor]);
            g.fillRect(x + dx, y + dy, width, height);
        }
        if (border || type == 4 || type == 5) {
            g.setColor(COLORS[2]);
            // drawRect covers width + 1 pixels, so width - 1 keeps the border inside the form.
            g.drawRect(x + dx, y + dy, width - 1, height - 1);
        }
        layout(g, x + dx, y + dy, width);
        if (leftLabel != null) {
            paintCommands(g, leftLabel, rightLabel);
        }
    }

    /**
     * Draws the labels of this form's commands on the soft-key bar.
     */
    public void paintCommands(Graphics g, TextLabel left, TextLabel right) {
        if (commands[0] == 0 && commands[1] == 0) {
            return;
        }
        int h = Engine.getSoftkeyHeight();
        // The bar sits at the bottom of the screen, one soft-key height tall, with the labels 2 px
        // in from the edges.
        int top = Engine.getScreenHeight() - h;
        g.setColor(0xD0D0D0);
        g.fillRect(0, top, Engine.getScreenWidth(), h);
        Integer label;
        if ((label = (Integer) labels.get(new Integer(commands[0]))) != null) {
            left.drawString(g, Utils.getString(label.intValue()), 2, top + 2, Graphics.TOP | Graphics.LEFT);
        }
        if ((label = (Integer) labels.get(new Integer(commands[1]))) != null) {
            right.drawString(g, Utils.getString(label.intValue()), Engine.getScreenWidth() - 2, top + 2, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Draws (g not null) or measures the content at left, top in width w; returns its height.
     */
    private int layout(Graphics g, int left, int top, int w) {
        // Stacks the title, the captions, the shown page and then the rows downward. The returned
        // height runs from top to past the bottom padding and margin.
        int fh = font.getHeight();
        // E.g. w 176 with marginX 4 and padSide 2 leaves an inner width of 164, starting 6 px in.
        int inner = w - 2 * (marginX + padSide);
        int x0 = left + marginX + padSide;
        int cy = top + marginY + padTop;
        if (header != null || headerImage != null) {
            cy = block(g, header, headerImage, headerAnchor, x0, cy, inner, COLORS[titleColor]);
        }
        for (int i = 0; i < captions.size(); i++) {
            Object[] caption = (Object[]) captions.elementAt(i);
            cy = block(g, (String) caption[0], (Image) caption[1], ((Integer) caption[2]).intValue(), x0, cy, inner, COLORS[textColor]);
        }
        // A null page slot is skipped.
        if (pages != null && pages[index] != null) {
            // The arrows stand beside the page's first line.
            int arrowY = cy + fh + marginY;
            // The page is laid out across the full width at the same left, and its height is
            // added.
            cy += pages[index].layout(g, left, cy, w);
            if (g != null) {
                if (leftArrow != null) {
                    leftArrow.paint(g, left + 6, arrowY);
                }
                if (rightArrow != null) {
                    rightArrow.paint(g, left + w - 6, arrowY);
                }
            }
        }
        int indent = cursor ? CURSOR_WIDTH : 0;
        // E.g. an inner width of 164 with 2 columns and columnGap 4 gives cells of (164 - 4) / 2 =
        // 80 px.
        int cellWidth = columns > 1 ? (inner - columnGap * (columns - 1)) / columns : inner;
        // k counts only rows that are not gaps, for grid placement.
        int k = 0;
        int rowTop = cy;
        for (int i = 0; i < itemCount; i++) {
            if (texts[i] == null) {
                continue;
            }
            // An option row shows its text and then the chosen option after a colon.
            String text = options[i] == null ? texts[i] : texts[i] + ": " + options[i][values[i]];
            Image icon = icons[i] == null ? null : icons[i][0];
            int iconWidth = icon == null ? 0 : icon.getWidth() + 2;
            int rx = x0;
            int ry = cy;
            Vector rowLines = wrap(text, cellWidth - indent - iconWidth);
            // A row is as tall as its wrapped lines or its icon, whichever is taller.
            int rh = Math.max(rowLines.size() * fh, icon == null ? 0 : icon.getHeight());
            if (columns > 1 && lines > 0) {
                rx = x0 + (k / lines) * (cellWidth + columnGap);
                ry = rowTop + (k % lines) * (fh + gap);
                rh = fh;
                // In a grid each cell is one line tall, and cy tracks the bottom of the lowest
                // cell.
                cy = Math.max(cy, ry + fh + gap);
            } else {
                cy += rh + gap;
            }
            k++;
            // Measuring stops here, after the row's space has been counted.
            if (g == null) {
                continue;
            }
            // The cursor image is centred on the row's first line, at the left edge of the cell.
            if (i == index && cursor && cursorImage != null) {
                g.drawImage(cursorImage, rx, ry + (fh >> 1), Graphics.LEFT | Graphics.VCENTER);
            }
            if (icon != null) {
                g.drawImage(icon, rx + indent, ry, Graphics.TOP | Graphics.LEFT);
            }
            g.setColor(COLORS[textColor]);
            // The text starts after the cursor indent and the icon.
            lines(g, rowLines, anchors[i], rx + indent + iconWidth, ry, cellWidth - indent - iconWidth);
        }
        return cy + padBottom + marginY - top;
    }

    /**
     * A title or caption: an image, else the wrapped text.
     */
    private int block(Graphics g, String text, Image image, int anchor, int x0, int y0, int w, int color) {
        // An image takes precedence over the text and is centred across the width.
        if (image != null) {
            if (g != null) {
                g.drawImage(image, x0 + (w >> 1), y0, Graphics.TOP | Graphics.HCENTER);
            }
            return y0 + image.getHeight() + gap;
        }
        // Null text wraps as an empty string and still takes one line.
        Vector blockLines = wrap(text == null ? "" : text, w);
        if (g != null) {
            g.setColor(color);
            lines(g, blockLines, anchor, x0, y0, w);
        }
        return y0 + blockLines.size() * font.getHeight() + gap;
    }

    private static void lines(Graphics g, Vector text, int anchor, int x0, int y0, int w) {
        g.setFont(font);
        for (int i = 0; i < text.size(); i++) {
            int lx = x0;
            int align = Graphics.LEFT;
            // anchor > 0 keeps -1, whose bits are all set, left-aligned; HCENTER is checked before
            // RIGHT.
            if (anchor > 0 && (anchor & Graphics.HCENTER) != 0) {
                lx = x0 + (w >> 1);
                align = Graphics.HCENTER;
            } else if (anchor > 0 && (anchor & Graphics.RIGHT) != 0) {
                lx = x0 + w;
                align = Graphics.RIGHT;
            }
            g.drawString((String) text.elementAt(i), lx, y0 + i * font.getHeight(), Graphics.TOP | align);
        }
    }

    /**
     * Breaks the text at the two characters \n and wraps it to the width at spaces.
     */
    static Vector wrap(String text, int w) {
        Vector out = new Vector();
        int start = 0;
        while (true) {
            // The break marker is a backslash followed by n, two characters, not a newline.
            int end = text.indexOf("\\n", start);
            String paragraph = end < 0 ? text.substring(start) : text.substring(start, end);
            String line = null;
            int p = 0;
            while (p <= paragraph.length()) {
                int space = paragraph.indexOf(' ', p);
                if (space < 0) {
                    space = paragraph.length();
                }
                String word = paragraph.substring(p, space);
                String next = line == null ? word : line + " " + word;
                // A word always starts a line, so a word wider than w stays whole on its own line.
                // E.g. if "ab cd" fits but "ab cd ef" does not, the lines are "ab cd" and "ef".
                if (line != null && font.stringWidth(next) > w) {
                    out.addElement(line);
                    line = word;
                } else {
                    line = next;
                }
                p = space + 1;
            }
            // Each paragraph adds at least one line, so an empty text gives one empty line.
            out.addElement(line);
            if (end < 0) {
                return out;
            }
            // Skips both characters of the marker.
            start = end + 2;
        }
    }
}
