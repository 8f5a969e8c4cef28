/*
 * Runs the game as one full-screen canvas whose own thread ticks about every 50 ms. Each tick
 * first applies a screen switch asked for through pending. Then the controller may route by return
 * code; only when it does not is the command the current form queued collected and handed to
 * command. Screens are ids 0 to 40: go leaves the current one, and enter builds its Form through
 * build and the controller's layout and prepare hooks, while ids 37 and up only pick one of two
 * screens. tick, paint and the key handlers are synchronized, so none of them runs while another
 * changes screen or form.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas and its thread. Holds the screen script: builds each screen's form
 * through the controller's hooks, ticks about every 50 ms and goes from screen to screen.
 */
public final class Engine extends Canvas implements Runnable {

    /**
     * Set by the constructor; the static size and key helpers read it, so an Engine must exist
     * before they are called.
     */
    static Engine instance;

    // Routers 37 to 40: the screen for true, the screen for false.
    private static final int[][] ROUTES = { { 32, 0 }, { 12, 13 }, { 35, 25 }, { 14, 21 } };

    /**
     * Cleared by App.destroyApp to end the loop in run; volatile so the loop thread sees a write
     * made on another thread.
     */
    volatile boolean running = true;
    /**
     * A screen id asked for by App.goTo, or -1. tick takes it and resets it to -1 before anything
     * else, so the switch happens at the start of the next tick.
     */
    volatile int pending = -1;

    private GameController controller;
    private TextLabel font;
    /**
     * Indexed by screen id; the level-select pages are also kept here under ids 15 to 18.
     */
    private Form[] forms = new Form[41];
    // The screen each screen was opened from, for -3 and the back commands.
    private int[] from = new int[41];
    /**
     * Stays -1 until start enters screen 28; while it is negative, paint draws only the white
     * background and keys are ignored.
     */
    int screen = -1;
    Form form;
    private boolean hidden;

    public Engine() {
        setFullScreenMode(true);
        instance = this;
        // Soft-key labels of the engine's own commands; 7 and 8 are Yes and No.
        int[] names = { 1, 1, 2, 2, 3, 3, 5, 4, 6, 5, 7, 6, 8, 7 };
        // names holds {command, text id} pairs, so the loop steps by two.
        for (int i = 0; i < names.length; i += 2) {
            Utils.setCommandLabel(names[i], names[i + 1], null, 0);
        }
    }

    void start(GameController controller, TextLabel font) {
        this.controller = controller;
        this.font = font;
        // The first screen is entered before the thread starts, so the first tick already has a
        // screen. 28 and 29 have no form, and a -2 from the controller walks 28, 29, 7, then 0.
        go(28, false);
        new Thread(this).start();
    }

    public static int getScreenWidth() {
        return instance.getWidth();
    }

    public static int getScreenHeight() {
        return instance.getHeight();
    }

    public static int getSoftkeyHeight() {
        // Reads Form.font, so Form.init must have run first; the bar is the font height plus 2 px
        // above and below the label.
        return Form.font.getHeight() + 4;
    }

    /**
     * The game action of a key as a digit key: left 4, right 6, up 2, down 8, fire 5.
     */
    public static int mapKey(int keyCode) {
        // Stays 0 when getGameAction rejects the code; that falls through to default, which
        // returns the code unchanged.
        int action = 0;
        try {
            action = instance.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        switch (action) {
            case LEFT:
                return KEY_NUM4;
            case RIGHT:
                return KEY_NUM6;
            case UP:
                return KEY_NUM2;
            case DOWN:
                return KEY_NUM8;
            case FIRE:
                return KEY_NUM5;
            default:
                return keyCode;
        }
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            // delta is the real time since the last tick, sleep and work included; e.g. 50 ms of
            // sleep plus 12 ms of tick and paint gives 62.
            tick((int) (now - last));
            last = now;
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }

    synchronized void tick(int delta) {
        if (pending >= 0) {
            int id = pending;
            pending = -1;
            go(id, false);
        }
        // Return codes: -2 steps on from the start screens, -3 goes back, -1000 opens 26, zero and
        // up is a screen id, and any other negative value leaves control to the form. When the
        // controller routes, the form is not asked this tick, so its queued command waits and
        // Form.clock does not advance.
        int to = controller.handleCommand(screen, delta);
        if (to == -2) {
            // 28 leads to 29, 29 to 7, and every other screen to 0.
            go(screen == 28 ? 29 : screen == 29 ? 7 : 0, false);
        } else if (to == -3) {
            // back is true, so from keeps the entry of the screen being reopened instead of
            // recording the screen that is left.
            go(from[screen], true);
        } else if (to == -1000) {
            go(26, false);
        } else if (to >= 0) {
            go(to, false);
        } else if (form != null) {
            // processInput also advances the animation clock and the demo timer, and hands out a
            // queued command only once.
            int[] command = form.processInput(delta);
            if (command != null) {
                command(command[0], command[1]);
            }
        }
        // destroyApp clears running, so the loop in run stops after this frame is painted.
        if (App.getInstance().exitRequested) {
            App.getInstance().destroyApp(true);
        }
    }

    /**
     * The controller paints the screen under the form. Soft-key labels are drawn in the engine's
     * font only when the controller says the screen shows them.
     */
    protected synchronized void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (screen < 0) {
            return;
        }
        controller.paintScreen(screen, g);
        if (form != null) {
            controller.renderScreen(g, form);
            if (controller.drawsSoftKeys(screen)) {
                form.paintCommands(g, font, font);
            }
        }
    }

    protected synchronized void keyPressed(int code) {
        // Presses of keys that Utils.keyType classes as 0 or above arrive as state 3, other
        // presses as 0. Releases are 1 and repeats 2, the states Form.handleInput expects.
        input(code, Utils.keyType(code) >= 0 ? 3 : 0);
    }

    protected synchronized void keyReleased(int code) {
        input(code, 1);
    }

    protected synchronized void keyRepeated(int code) {
        input(code, 2);
    }

    private void input(int code, int state) {
        if (screen < 0) {
            return;
        }
        controller.handleInput(screen, code, state);
        // A screen whose soft-key type is 1 gets keys only through the controller; its form sees
        // none.
        if (form != null && controller.getSoftKeyType(screen) != 1) {
            form.handleInput(code, state);
        }
    }

    protected synchronized void hideNotify() {
        // hidden makes showNotify act only after a hideNotify, not on the first show.
        hidden = true;
        controller.handleEvent(0);
    }

    protected synchronized void showNotify() {
        if (hidden) {
            hidden = false;
            controller.handleEvent(5);
            controller.refreshState();
            controller.requestTrialNotice();
            // A resume on screen 35 leaves it for 4 through goTo, so the switch happens on the
            // next tick.
            if (screen == 35) {
                controller.onPageEvent(0, 1);
                App.getInstance().goTo(4);
            } else {
                controller.onPageEvent(0, 0);
            }
        }
    }

    /**
     * The action a screen fires on entering (handleEvent) and on leaving (onPageEvent), or -1.
     */
    private static int action(int id) {
        // The same number goes to handleEvent on entry and to onPageEvent on leaving: 14 gives 6,
        // 4 gives 0, 19 gives 5.
        return id == 14 ? 6 : id == 4 ? 0 : id == 19 ? 5 : -1;
    }

    private void go(int id, boolean back) {
        // The old screen's leave steps run before enter, which also records that screen as the
        // opener unless back is set.
        if (screen >= 0) {
            if (action(screen) >= 0) {
                controller.onPageEvent(action(screen), 0);
            }
            controller.clearImage(screen);
            if (screen == 14) {
                controller.detachPages(forms);
            }
        }
        enter(id, back ? -1 : screen);
    }

    private void enter(int id, int opener) {
        if (opener >= 0) {
            // A router records the opener under its own id and passes the same opener on, so the
            // target's entry in from points past the router. For example, a command on screen 14
            // goes to 39; if canDoAction is true it leads to 35, and from[35] becomes 14.
            from[id] = opener;
        }
        if (id >= 37) {
            // A router gets setScreen with no form and never becomes the current screen; ROUTES[id
            // - 37] picks the target from canDoAction's answer.
            controller.setScreen(id, null);
            boolean ok = controller.canDoAction(id);
            if (id == 39 && ok) {
                controller.handleEvent(2);
                controller.onPageEvent(2, 0);
            }
            enter(ROUTES[id - 37][ok ? 0 : 1], opener);
            return;
        }
        if (id == 19) {
            controller.showOverlayScreen();
        }
        Form f = null;
        // 28 and 29 get no form, so ticks there route only through the controller, and paint shows
        // only paintScreen.
        if (id != 28 && id != 29) {
            f = new Form();
            build(id, f);
            controller.layoutScreen(f);
            // prepareScreen runs twice, phase 1 before setScreen and phase 2 after, and the pages
            // of 14 are attached between them.
            controller.prepareScreen(id, f, 1);
            if (id == 14) {
                controller.attachPages(forms);
            }
        }
        forms[id] = f;
        controller.setScreen(id, f);
        if (f != null) {
            controller.prepareScreen(id, f, 2);
        }
        controller.dispatchAction(id);
        if (action(id) >= 0) {
            controller.handleEvent(action(id));
        }
        // screen and form change last, so the controller calls above still find the old screen in
        // these fields.
        screen = id;
        form = f;
    }

    private String text(int id) {
        return controller.localize(Utils.getString(id));
    }

    /**
     * The text with its {0} filled.
     */
    private String text(int id, String arg) {
        // For example, text(22, "3") returns string 22 with 3 in place of {0}.
        return Utils.format(text(id), new String[] { arg });
    }

    private void title(Form f, int id) {
        controller.drawImageItem(f, text(id), null, Graphics.HCENTER);
    }

    private void row(int id, Form f, int row, int textId) {
        controller.drawLabel(id, f, row, 1, text(textId), null, Graphics.HCENTER);
    }

    private void soundRow(int id, Form f, int row) {
        controller.drawOptions(id, f, row, text(14), null, new String[] { text(15), text(16) }, null, Graphics.HCENTER);
    }

    /**
     * A box over the screen with one text; a null message leaves the text to setScreen.
     */
    private void notice(int id, Form f, String message) {
        controller.drawLayout(f, 5);
        controller.drawMargin(f, 4, 4);
        if (message != null) {
            controller.drawLabelImages(id, f, 0, 1, message, null, -1);
        }
    }

    /**
     * Screens that return skip the closing left command 1. 7 puts 7 on the left and 8 on the right
     * instead, 35 has only a right command, and 26, 32, 33 and 34 get no command.
     */
    private void build(int id, Form f) {
        switch (id) {
            case 7:
                notice(id, f, text(8));
                f.addCommand(7, 0);
                f.addCommand(8, 1);
                return;
            case 0:
                title(f, 27);
                row(id, f, 0, 37);
                row(id, f, 1, 9);
                row(id, f, 2, 10);
                row(id, f, 5, 11);
                row(id, f, 6, 5);
                f.setSelection(1);
                break;
            case 26:
                notice(id, f, text(25));
                return;
            case 13:
            case 19:
            case 25:
                notice(id, f, null);
                break;
            case 12:
                title(f, 9);
                row(id, f, 1, 12);
                row(id, f, 3, 13);
                f.setSelection(1);
                f.addCommand(2, 1);
                break;
            case 14:
                for (int page = 0; page < 4; page++) {
                    // Page p stands in forms[15 + (4 - p) % 4]: 15, 18, 17, 16, the order of
                    // attachPages.
                    int pageId = 15 + (4 - page) % 4;
                    Form p = new Form();
                    controller.drawImageItem(p, text(23, "" + (page + 1)), null, Graphics.HCENTER);
                    controller.drawGrid(p, 2, 3, 4);
                    for (int level = 0; level < 6; level++) {
                        // Levels are numbered across pages, six per page; e.g. page 2, level 3 is
                        // number 15, shown as 16, and unlocked[15] picks text 20 or 21.
                        int number = page * 6 + level;
                        controller.drawLabel(pageId, p, level, 1, text(GameState.unlocked[number] ? 20 : 21, "" + (number + 1)), null, 0);
                    }
                    forms[pageId] = p;
                }
                f.addCommand(2, 1);
                break;
            case 21:
                title(f, 13);
                for (int page = 0; page < 4; page++) {
                    controller.drawLabel(id, f, page, 1, text(22, "" + (page + 1)), null, Graphics.HCENTER);
                }
                f.setSelection(0);
                f.addCommand(2, 1);
                break;
            case 35:
                f.addCommand(3, 1);
                return;
            case 4:
                title(f, 29);
                soundRow(id, f, 0);
                row(id, f, 4, 4);
                row(id, f, 5, 17);
                row(id, f, 6, 11);
                row(id, f, 7, 18);
                f.setSelection(4);
                break;
            case 1:
                notice(id, f, text(24, GameState.percentText));
                break;
            case 10:
                title(f, 10);
                row(id, f, 0, 19);
                soundRow(id, f, 1);
                f.setSelection(0);
                f.addCommand(2, 1);
                break;
            case 24:
                notice(id, f, null);
                row(id, f, 1, 6);
                row(id, f, 2, 7);
                f.setSelection(2);
                break;
            case 31:
                f.addCommand(2, 1);
                break;
            case 5:
                notice(id, f, text(26));
                break;
            default:
                // 32, 33 and 34: the demo's own forms take the keys.
                return;
        }
        f.addCommand(1, 0);
    }

    /**
     * A command that the form queued: {row, command}.
     */
    private void command(int row, int command) {
        // row is the form's selection when the command was queued. Command 2 is treated as back on
        // the screens that add it on the right key.
        switch (screen) {
            case 7:
                // Both answers go on to router 37, which leads to 32 or 0.
                controller.onMenuEvent(command == 7 ? 13 : 14);
                go(37, false);
                break;
            case 0:
                if (row == 6) {
                    controller.onMenuEvent(17);
                } else {
                    // Rows 0, 1, 2 and 5 lead to 34, router 38, 10 and 31.
                    go(row == 0 ? 34 : row == 1 ? 38 : row == 2 ? 10 : 31, false);
                }
                break;
            case 13:
                go(12, false);
                break;
            case 12:
                go(command == 2 ? 0 : row == 1 ? 14 : 21, false);
                break;
            case 14:
            case 21:
                if (command == 2) {
                    go(12, false);
                } else {
                    // A level chosen on 14 or a page chosen on 21 goes through router 39: to 35
                    // when canDoAction allows it, else to 25.
                    controller.onMenuEvent(screen == 14 ? 6 : 15);
                    go(39, false);
                }
                break;
            case 35:
                go(4, false);
                break;
            case 4:
                // Row 0 is the sound option. change queues the left command with row 0 whenever
                // that value cycles, and it lands here.
                if (row == 0) {
                    controller.onMenuEvent(2);
                } else if (row == 4 || row == 5) {
                    controller.onMenuEvent(row == 4 ? 8 : 9);
                    go(35, false);
                } else {
                    go(row == 6 ? 31 : 0, false);
                }
                break;
            case 1:
                go(40, false);
                break;
            case 10:
                if (command == 2) {
                    go(0, false);
                } else if (row == 0) {
                    go(24, false);
                } else {
                    // Row 1 of screen 10 is also a sound option, so cycling it arrives here.
                    controller.onMenuEvent(10);
                }
                break;
            case 24:
                if (row == 1) {
                    controller.onMenuEvent(16);
                }
                // Both rows return to the opener; only row 1 sends an event.
                go(from[screen], true);
                break;
            case 5:
                go(33, false);
                break;
            default:
                // 19, 25 and 31: back to the screen they were opened from.
                go(from[screen], true);
                break;
        }
    }
}
