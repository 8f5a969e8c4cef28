/*
 * Routes engine callbacks to the game, keyed by numeric screen, event and item ids. Each callback
 * switches on the id and hands work to GameState (through progress and its static tables), to the
 * demo TrialController, to OptionsMenu or to Form, or it updates small timers and flags held here.
 * State is shared through static fields, both here (musicAllowed, lastMusicId, soundEnabled,
 * selectedLevel) and in GameState, so one callback's effect often shows up in another's result.
 * Progress is written to and read from the "gamedata" record by saveGame and loadGame, in one
 * fixed field order. Some calls depend on order: attachPages must come before the level-select
 * screen is set, and handleEvent(6) must come before onPageEvent(6).
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameController {

    /**
     * Created in the constructor from the menu label; screen 35 sends its ticks, input and
     * painting here, and its stateIndex picks a level (0..23) in GameState.unlocked.
     */
    private GameState progress;

    
    /**
     * Loaded by handleEvent(9), drawn centred by paintScreen for screen 28, and dropped by
     * clearImage(28).
     */
    private Image splashImage;
    /**
     * Set to 3000 by setScreen(28) and counted down by handleCommand; a press sets it to 0, so the
     * next tick with a positive delta takes it below zero and ends the splash.
     */
    private int splashTimer;
    /**
     * Set to 2000 by setScreen(29) and counted down in the same way as splashTimer; a press on
     * screen 29 also sets it to 0.
     */
    private int introTimer;
    /**
     * The form last passed to setScreen; onMenuEvent reads its index, selection and value slots,
     * and it may be null.
     */
    private Form currentScreen;
    /**
     * A saved form: paintScreen draws it on screen 26, renderScreen draws it under screen 19, and
     * drawLevelSelect builds into it instead of its argument. setScreen(0), onPageEvent(5) and
     * drawLevelSelect clear it.
     */
    private Form overlayScreen;
    private int currentScreenId;
    /**
     * Changes only when setScreen gets a different id, so setting the same screen twice keeps the
     * earlier previous id; setScreen uses it to restore selections and canDoAction(39) reads it.
     */
    private int previousScreenId;
    
    
    /**
     * Set by refreshState and consumed by the next handleCommand on screen 35.
     */
    public static boolean pendingAction;
    
    
    /**
     * Cleared by refreshState and set by the first press, by input state 3, or by a restart (menu
     * event 9); updateMusic picks no track while it is false.
     */
    public static boolean musicAllowed;

    
    private boolean showOverlay;

    
    /**
     * -1 means no track is playing. Because updateMusic restarts playback only when the chosen id
     * differs, setting this to -1 makes the next call start even the same track again.
     */
    public static int lastMusicId = -1;

    
    /**
     * Set when the options menu returns 1, so the next setScreen skips updateMusic once and then
     * clears the flag.
     */
    private boolean skipMusicUpdate;

    
    /**
     * Written only by setSoundEnabled and not stored by saveGame; prepareScreen copies it into the
     * sound toggle of screens 4 and 10.
     */
    private static boolean soundEnabled;

    
    // Key sequence that unlocks every level and badge
    private static final int[] cheatSequence = { 7, 8, 7, 3, 7, 2, 7, 2, 4, 6 };
    /**
     * When true, saveGame writes nothing, so the unlocked levels and badges are not stored.
     */
    private boolean cheatUnlocked;
    /**
     * Ring buffer of the low four bits of recent key codes, one slot per entry of cheatSequence;
     * inputIndex counts the presses and selects the slot to write.
     */
    private int[] inputHistory;
    private int inputIndex;

    
    /**
     * Set to 2000 when the sequence matches; while it is positive, screen 0 returns -1000 from
     * handleCommand and screen 26 counts it down.
     */
    private int timeLeft;

    
    /**
     * True when parameter 5 is present; without it, row 3 of screen 0 is skipped.
     */
    private boolean hasExtraFeature;

   
    /**
     * True when parameter 10 is present; trial is created only in that case.
     */
    private boolean hasTrial;

    
    /**
     * Together with hasTrial, decides whether row 0 of screen 0 is shown, with the demo's title as
     * its text.
     */
    private boolean trialHasTitle;

    
    private TrialController trial;

    
    /**
     * Set by requestTrialNotice and cleared by the first handleCommand call after it.
     */
    private boolean pendingTrialNotice;

   
    /**
     * Holds the result of trial.handleKey(2) from the latest setScreen(37); canDoAction answers
     * true for 37 and 45 while it holds.
     */
    private boolean trialStarted;

    
    /**
     * Used by prepareScreen for the labels of screen 7; menu events 13 and 14 set it to null, and
     * a font load failure in the constructor leaves it null.
     */
    private TextLabel labelFont;

    
    private boolean paused;

   
    /**
     * Loaded once by showHelp and then reused; the fourth entry has no icon.
     */
    private static Image[] iconImages;

    
    /**
     * On the level-select screen, the page index; the level id is selectedIndex * 6 +
     * selectedLevel, so page 2, row 3 gives level 15.
     */
    private int selectedIndex;

    
    /**
     * The row within the page; setScreen(21) applies it as that form's selection and then sets it
     * back to 0, so it is applied once.
     */
    public static int selectedLevel;

    
    /**
     * When set, the next handleCommand on screen 35 saves once and clears it.
     */
    public static boolean saveRequested;
    
    
    /**
     * Stored with the save data; canDoAction(38) returns its old value and then sets it, so only
     * the first query answers false.
     */
    private boolean howToPlaySeen = false;

    /**
     * The four level pages taken from the engine's form array by attachPages, in slot order 15,
     * 18, 17, 16; drawLevelSelect dereferences them without a null check.
     */
    private Form[] pageScreens;

    /**
     * The history buffer is sized to the sequence before any input arrives; loadGame fills
     * GameState's static tables, whose lengths bound its loops, so those tables must already
     * exist.
     */
    public GameController(DCPack pack, TextLabel titleLabel, TextLabel menuLabel, TextLabel helpLabel) {
        inputHistory = new int[cheatSequence.length];
        progress = new GameState(menuLabel);
        hasExtraFeature = Utils.getParameter(5) != null;
        hasTrial = Utils.getParameter(10) != null;
        if (hasTrial) {
            trial = Utils.createTrial();
            trialHasTitle = trial.getTitle() != null;
        }
        try {
            // On IOException the field stays null, and screen 7 then gets null fonts from
            // prepareScreen.
            labelFont = new TextLabel(null, null, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL), 0, -1);
        } catch (IOException e) {
        }
        // A missing record leaves GameState as it is; lastMusicId is then reset so the first
        // updateMusic starts a track.
        loadGame();
        lastMusicId = -1;
    }

    /**
     * Takes three quarters of the width, and three quarters of the height minus the status bar,
     * then centres the result. Shift binds looser than minus, so "getScreenWidth() - w >> 1" is
     * (width - w) / 2. For a 240x320 screen with a 20 status bar: w=180, h=320-80-20=220, x=30,
     * y=50.
     */
    private static void centerForm(Form form) {
        int w = Engine.getScreenWidth() - (Engine.getScreenWidth() >> 2);
        int h = Engine.getScreenHeight() - (Engine.getScreenHeight() >> 2) - Engine.getSoftkeyHeight();
        form.setBounds(Engine.getScreenWidth() - w >> 1, Engine.getScreenHeight() - h >> 1, w, h);
    }

    /**
     * Leaving screen 35 while the stage is not 3 queues pendingAction and unlocks music; stage 3
     * locks music instead. Both flags below are always reset, so music waits for the next press
     * and then restarts its track.
     */
    public final void refreshState() {
        if (currentScreenId == 35 && GameState.stage != 3) {
            pendingAction = true;
            GameState.musicLocked = false;
        } else if (GameState.stage == 3) {
            GameState.musicLocked = true;
        }
        musicAllowed = false;
        lastMusicId = -1;
    }

    /**
     * A queued demo notice takes priority over every command and is consumed here, returning 19
     * once.
     */
    public final int handleCommand(int screenId, int delta) {
        if (hasTrial && pendingTrialNotice) {
            pendingTrialNotice = false;
            return 19;
        }

        // Returns -1 when nothing changes; the other codes go back to the caller. Example for
        // screen 28: splashTimer is 3000 and each tick passes 50, so it reaches 0 after 60 ticks,
        // and the 61st tick gives -50 and returns -2.
        switch (screenId) {
            default:

                return -1;

            case 0:
                if (timeLeft > 0) {
                    return -1000;
                }
                break;

            case 26:
                if (timeLeft > 0) {
                    // The overlay ends on the tick that takes timeLeft to zero or below.
                    timeLeft -= delta;
                    if (timeLeft <= 0) {
                        return -3;
                    }
                }
                break;

            case 28:
                splashTimer -= delta;
                if (splashTimer < 0) {
                    return -2;
                }
                break;

            case 29:
                introTimer -= delta;
                // The intro also advances the shared Form timer by the same delta.
                Form.timer.advanceTimer(delta);
                if (introTimer < 0) {
                    return -2;
                }
                break;

            case 31:
                int result;
                // Any nonzero pick closes the menu with -3; a pick of 1 also stops the next
                // setScreen from changing the music.
                if ((result = OptionsMenu.pick(delta)) != 0) {
                    if (result == 1) {
                        skipMusicUpdate = true;
                    }
                    return -3;
                }
                break;

            case 32:
            case 33:
                // Screens 32 and 33 move on for any nonzero demo result, screen 34 only for 4.
                if (hasTrial && trial.processInput(delta) != 0) {
                    return -2;
                }
                break;

            case 34:
                if (trial.processInput(delta) == 4) {
                    return -2;
                }

                break;

            case 35:
                // Set by refreshState. It makes this call return 0 without passing delta to
                // progress.
                if (pendingAction) {
                    pendingAction = false;
                    return 0;
                }
                // A pending save request is served before the choice is checked, so a choice of 2
                // in the same call writes the record a second time.
                int choice = progress.handleChoice(delta);
                if (saveRequested) {
                    saveRequested = false;
                    saveGame();
                }
                // Choice 1 stops the sound and returns 0; choice 2 saves and returns 1.
                if (choice == 1) {
                    Utils.stopSound();
                    return 0;
                } else if (choice == 2) {
                    saveGame();
                    return 1;
                }
                break;
        }
        return -1;
    }

    public final void paintScreen(int screenId, Graphics graphics) {
        switch (screenId) {
            default:
                break;

            case 26:
                if (overlayScreen != null) {
                    overlayScreen.paint(graphics);
                }
                break;

            case 28:
                // The splash screen clears to white and then draws the image centred on the screen
                // midpoint.
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, Engine.getScreenWidth(), Engine.getScreenHeight());
                graphics.drawImage(splashImage, Engine.getScreenWidth() >> 1, Engine.getScreenHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
                break;

            case 29:
                DCPack.drawLayer(graphics, -10, 28);
                break;

            case 31:
                OptionsMenu.paint(graphics);
                break;

            case 32:
            case 33:
                // Screens 32 and 33 clear to white before the demo paints; screen 34 lets the demo
                // paint over what is there.
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, Engine.getScreenWidth(), Engine.getScreenHeight());
                trial.paint(graphics);
                break;

            case 34:
                trial.paint(graphics);
                break;

            case 35:
                progress.paint(graphics);
                break;
        }

        // After the per-screen drawing, the layer for the current screen id is drawn on top.
        if (showOverlay) {
            DCPack.drawLayer(graphics, 50, currentScreenId);
        }
    }

    /**
     * Does per-screen setup, then the music change, then the screen bookkeeping; the selection
     * restore compares previousScreenId before currentScreenId is changed.
     */
    public final void setScreen(int screenId, Form form) {
        switch (screenId) {
            default:

                break;

            case 13:
                form.setItem(0, 1, Utils.getString(164), null, -1);
                // Dialog-style bounds with a 6 pixel side margin; on a 240x320 screen this gives
                // x=6, y=40, width 228, height 106.
                form.setBounds(6, Engine.getScreenHeight() / 8, Engine.getScreenWidth() - 12, Engine.getScreenHeight() / 3);
                break;

            case 37:
                if (hasTrial) {
                    // Refreshed each time screen 37 is set, but only when a demo exists.
                    trialStarted = trial.handleKey(2);
                }
                break;

            case 34:
                trial.handleKey(4);
                break;

            case 26:
                centerForm(form);
                break;

            case 0:
                overlayScreen = null;
                break;

            case 14:
                // Builds the level pages around the remembered page index; attachPages must have
                // run first.
                drawLevelSelect(form, selectedIndex);
                break;

            case 21:
                form.setSelection(selectedLevel);
                selectedLevel = 0;
                break;

            case 19:
                form.setItem(0, 1, Utils.getString(433), null, -1);
                form.setBounds(6, Engine.getScreenHeight() / 7, Engine.getScreenWidth() - 12, Engine.getScreenHeight() / 2);
                break;

            case 28:
                // Durations in the same units as the delta handleCommand subtracts: 3000 for 28,
                // 2000 for 29.
                splashTimer = 3000;
                break;

            case 29:
                introTimer = 2000;
                break;

            case 24:
                form.setLayout(5);
                form.setItem(0, 1, Utils.getString(442), null, -1);
                form.setBounds(6, Engine.getScreenHeight() / 8, Engine.getScreenWidth() - 12, Engine.getScreenHeight() / 2);
                break;

            case 25:
                form.setLayout(5);
                form.setItem(0, 1, Utils.getString(443), null, -1);
                form.setBounds(6, Engine.getScreenHeight() / 8, Engine.getScreenWidth() - 12, Engine.getScreenHeight() / 4);
                break;
        }

        // The flag set by the options menu blocks exactly one music update.
        if (skipMusicUpdate) {
            skipMusicUpdate = false;
        } else {
            updateMusic(screenId);
        }

        currentScreen = form;

        if (currentScreenId != screenId) {
            previousScreenId = currentScreenId;
        }

        // Coming back from 23 selects item 4; coming back to 12 from 21 or from 14 selects item 3
        // or item 1.
        if (previousScreenId == 23) {
            currentScreen.setSelection(4);
        } else if (previousScreenId == 21 && screenId == 12) {
            currentScreen.setSelection(3);
        } else if (previousScreenId == 14 && screenId == 12) {
            currentScreen.setSelection(1);
        }

        currentScreenId = screenId;

        // The form may be null, and then no id is given to it.
        if (currentScreen != null) {
            currentScreen.setId(screenId);
        }
    }

    private void pauseGame() {
        paused = true;
    }

    private void resumeGame() {
        paused = false;
    }

    /**
     * Must run before releasePageArrows, which releases both items without null checks. The loop
     * leaves levelIndex at the first non-negative entry of levelStates. At least one entry must be
     * non-negative, or the loop runs past the end of the array.
     */
    private static void loadPageArrows() {
        Form.leftArrow = new ImageItem(ImageItem.load(65593), true);
        Form.rightArrow = new ImageItem(ImageItem.load(65597), true);

        Form.levelIndex = -1;
        Form.levelCount = 1;

        do {
            Form.levelIndex++;
        } while (GameState.levelStates[Form.levelIndex] < 0);
    }

    private static void releasePageArrows() {
        Form.leftArrow.release();
        Form.leftArrow = null;
        Form.rightArrow.release();
        Form.rightArrow = null;
    }

    public final void handleInput(int screenId, int code, int state) {
        // Both the translated key code and the raw code are used: the first to find key 5, the raw
        // code for the type check and for the unlock sequence.
        int keyCode = Utils.keyCode(code);

        // A press is key 5 (or fire) in state 0, or state 3 on a key whose type is 0.
        boolean pressed = (state == 0 && keyCode == Canvas.KEY_NUM5) || (state == 3 && Utils.keyType(code) == 0);
        // The first press or state 3 turns musicAllowed on, and updateMusic plays nothing until
        // then.
        if (!musicAllowed && (pressed || state == 3)) {
            musicAllowed = true;
        }

        switch (screenId) {
            default:

                return;

            case 0:
                // Records input only in state 0 and only when parameter 16 is present.
                if (state == 0 && Utils.getParameter(16) != null) {
                    inputHistory[inputIndex % cheatSequence.length] = code & 0xf;
                    boolean mismatch = false;
                    // Reads the buffer from the slot after the current one, which is the oldest
                    // entry, to the current one. With 10 entries, after the tenth press inputIndex
                    // is 9 and slots 0 to 9 are compared in the order they were written.
                    for (int k = 0; k < cheatSequence.length && !mismatch; k++) {
                        if (inputHistory[(inputIndex + k + 1) % cheatSequence.length] != cheatSequence[k]) {
                            mismatch = true;
                        }
                    }

                    // A match unlocks all 24 levels and every badge, and keeps the current form as
                    // an overlay for 2000 units.
                    if (!mismatch) {
                        cheatUnlocked = true;
                        for (int k = 0; k < 24; k++) {
                            GameState.unlocked[k] = true;
                        }

                        for (int k = 0; k < GameState.badges.length; k++) {
                            GameState.badges[k] = true;
                        }

                        timeLeft = 2000;
                        overlayScreen = currentScreen;
                    }
                    inputIndex++;
                }
                break;

            // Screens 8 and 30 ignore input, even the music unlock above has already happened.
            case 8:
                return;

            case 29:
                if (pressed) {
                    introTimer = 0;
                    return;
                }
                break;

            case 28:
                if (pressed) {
                    splashTimer = 0;
                    return;
                }
                break;

            case 30:
                return;

            case 31:
                OptionsMenu.handleInput(code, state);
                return;

            case 32:
            case 33:
                trial.handleInput(code, state);
                return;

            case 34:
                trial.handleInput(code, state);
                return;

            case 26:
                if (pressed) {
                    // Setting 1 rather than 0 keeps the timer positive, so the next handleCommand
                    // tick with delta 1 or more takes it to zero and returns -3.
                    timeLeft = 1;
                }
                break;

            case 35:
                progress.handleInput(code, state);
                return;
        }
    }

    /**
     * Answers yes or no queries from the engine by id; cases 40 and 44 also clear GameState flags,
     * so asking twice can give different answers.
     */
    public final boolean canDoAction(int screenId) {
        switch (screenId) {
            default:

                return false;

            case 36:
                return false;

            case 38:
                boolean seen = howToPlaySeen;
                howToPlaySeen = true;
                return seen;

            case 39:
                // The chosen level is allowed when arriving from screen 12 or 21, while GameState
                // is busy or waiting, or for a stateIndex above the 24 levels; otherwise its
                // unlocked flag decides.
                if (previousScreenId == 12 || previousScreenId == 21) {
                    return true;
                }
                if (GameState.busy || GameState.requestPending || GameState.transitioning) {
                    return true;
                }
                if (progress.stateIndex > 23) {
                    return true;
                } else {
                    return GameState.unlocked[progress.stateIndex];
                }

            case 40:
                // A pending or busy state answers false and clears busy, so the next query can
                // answer true for a level below 24.
                if (GameState.requestPending || GameState.busy) {
                    GameState.busy = false;
                    return false;
                }
                if (progress.stateIndex < 24) {
                    return true;
                } else {
                    return false;
                }

            case 41:
                if (selectedIndex == 1) {
                    return true;
                } else {
                    return false;
                }

            case 42:
                if (selectedIndex == 2) {
                    return true;
                } else {
                    return false;
                }

            case 43:
                if (selectedIndex == 0) {
                    return true;
                } else {
                    return false;
                }

            case 44:
                // Consumes the pending request: true once, then false until GameState sets it
                // again.
                if (GameState.requestPending) {
                    GameState.requestPending = false;
                    return true;
                } else {
                    return false;
                }

            case 37:
                if (hasTrial && trialStarted) {
                    return true;
                } else {
                    return false;
                }

            case 45:
                if (hasTrial && trialStarted) {
                    return true;
                } else {
                    return false;
                }
        }
    }

    public final void renderScreen(Graphics graphics, Form form) {
        // The level-select screen is painted at the origin with paintAt; screen 19 draws the saved
        // overlay first and its own form on top.
        if (currentScreenId == 14) {
            form.paintAt(graphics, 0, 0);
            return;
        } else {
            if (overlayScreen != null && currentScreenId == 19) {
                overlayScreen.paintAt(graphics, 0, 0);
            }
            form.paint(graphics);
            return;
        }
    }

    public final void onMenuEvent(int event) {
        switch (event) {
            default:

                break;

            case 18:
                return;

            case 8:
                progress.resume();
                return;

            case 9:
                progress.restart();
                musicAllowed = true;
                return;

            case 13:
                // Events 13 and 14 switch sound on or off and drop labelFont.
                setSoundEnabled(true);
                labelFont = null;
                return;

            case 6:
                // On the level select, the page index and row give stateIndex; page 3, row 2 gives
                // 3 * 6 + 2 = 20. Elsewhere the screen id and form index are stored instead, so
                // selectedIndex may hold a value above 3.
                if (currentScreenId == 14) {
                    selectedIndex = currentScreen.index;
                    selectedLevel = currentScreen.getSelection();
                    progress.stateIndex = selectedIndex * 6 + selectedLevel;
                } else {
                    selectedIndex = currentScreenId;
                    selectedLevel = currentScreen.index;
                }
                break;

            case 14:
                setSoundEnabled(false);
                labelFont = null;
                break;

            case 3:
            case 11:
                return;

            case 7:
                return;

            case 4:
            case 12:
                return;

            case 16:
                // Restores every table to its initial shape: in levelScores and practiceScores, the
                // first cell is 0 and the rest -1. The reset is stored at once, unless the sequence
                // unlock is active.
                for (int row = 0; row < GameState.levelScores.length; row++) {
                    for (int col = 0; col < GameState.levelScores[row].length; col++) {
                        for (int cell = 0; cell < GameState.levelScores[row][col].length; cell++) {
                            GameState.levelScores[row][col][cell] = cell == 0 ? 0 : -1;
                        }
                    }
                }

                for (int row = 0; row < GameState.playCounts.length; row++) {
                    for (int col = 0; col < GameState.playCounts[row].length; col++) {
                        GameState.playCounts[row][col] = 0;
                    }
                }

                for (int row = 0; row < GameState.practiceScores.length; row++) {
                    for (int col = 0; col < GameState.practiceScores[row].length; col++) {
                        GameState.practiceScores[row][col] = col == 0 ? 0 : -1;
                    }
                }

                GameState.complete = false;
                GameState.bonus = false;

                for (int row = 0; row < 24; row++) {
                    GameState.unlocked[row] = false;
                    GameState.passCounts[row] = 0;
                }

                // Levels 0, 6, 12 and 18 are the first level of each six-level page, so each page
                // opens with one level.
                GameState.unlocked[0] = true;
                GameState.unlocked[6] = true;
                GameState.unlocked[12] = true;
                GameState.unlocked[18] = true;

                for (int row = 0; row < 30; row++) {
                    GameState.badges[row] = false;
                }

                GameState.percent = 0;
                GameState.percentText = "0%";
                GameState.lives = 15;
                GameState.dirty = true;
                GameState.stageReady = true;

                howToPlaySeen = false;
                selectedIndex = 0;
                selectedLevel = 0;
                saveGame();
                break;

            case 15:
                selectedIndex = currentScreenId;
                selectedLevel = currentScreen.index;
                break;

            case 17:
                // Only sets the application's exit flag; the exit itself happens elsewhere.
                App.getInstance().exitRequested = true;
                return;

            case 2:
            case 10:
                // Event 2 reads value slot 0 and event 10 reads slot 1. A nonzero value turns sound
                // on and plays a confirmation sound once.
                int slot = event == 2 ? 0 : 1;
                int value = currentScreen.getValue(slot);
                setSoundEnabled(value != 0);
                if (value != 0) {
                    Utils.playSound(65549, 1);
                }
                break;

        }
    }

    /**
     * Returns the text unchanged.
     */
    public final String localize(String s) {
        return s;
    }

    public final void prepareScreen(int id, Form form, int phase) {

        // Phase 1 draws the labels of screen 7 with labelFont; phase 2 copies the sound setting
        // into a value slot.
        if (phase == 1) {
            switch (id) {

                default:

                    break;

                case 7:
                    form.drawLabels(null, labelFont, labelFont);
                    break;
            }
        }

        if (phase == 2) {
            switch (id) {
                default:
                    break;

                case 10:
                    // Screen 10 shows the sound setting in value slot 1 and returns at once. Screen
                    // 4 uses slot 0.
                    form.setValue(1, soundEnabled ? 1 : 0);
                    return;

                case 4:
                    form.setValue(0, soundEnabled ? 1 : 0);
                    break;
            }
        }
    }

    /**
     * True only for the pair a=0, b=1.
     */
    public final boolean isFirstOption(int a, int b) {
        if (a == 0 && b == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Items 2, 5, 6 and 9 return 1; item 0 returns 1 only while not paused; all others return 0.
     */
    public final int getMenuItemState(int id) {
        switch (id) {
            default:

                return 0;

            case 2:
            case 5:
            case 6:
                return 1;

            case 0:
                if (!paused) {
                    return 1;
                } else {
                    return 0;
                }

            case 9:
                return 1;
        }
    }

    public final void handleEvent(int event) {
        switch (event) {
            default:

                return;

            case 6:
                loadPageArrows();
                return;

            case 9:
                // Must run before screen 28 is painted, since the splash is drawn from
                // splashImage; it also sets up Form and its cursor image.
                splashImage = Utils.loadImage(983099);
                Form.init();
                Form.cursorImage = Utils.loadImage(65536);
                return;

            case 0:
                // Pausing marks this controller and then pauses every form.
                if (!paused) {
                    pauseGame();
                }
                Form.pauseAll();
                return;

            case 5:
                Form.startAll();
                return;

            case 2:
                // Hands the remembered page and row to GameState to set the stage.
                progress.setStage(selectedIndex, selectedLevel);
                return;
        }
    }

    public final void onPageEvent(int event, int value) {
        switch (event) {
            default:
                break;

            case 6:
                // Pairs with handleEvent(6), which created the arrows being released here.
                releasePageArrows();
                break;

            case 2:
                if (progress != null) {
                    progress.update();
                    return;
                }
                break;

            case 0:
                // A value of 1 leaves the controller paused; any other value resumes it.
                if (value != 1) {
                    resumeGame();
                    return;
                } else {
                    return;
                }

            case 5:
                // Stops every form and drops the saved overlay.
                Form.stopAll();
                overlayScreen = null;
                return;
        }
    }

    /**
     * Screens 28 and 31 report type 1; every other id reports 0.
     */
    public final int getSoftKeyType(int id) {
        switch (id) {
            default:

                return 0;

            case 31:
                return 1;

            case 28:
                return 1;
        }
    }

    public final void dispatchAction(int screenId) {
        switch (screenId) {
            default:
                break;

            case 28:
                return;

            case 31:
                // The options screen opens the help menu built by showHelp.
                showHelp();
                break;

            case 35:
                Form.reset();
                break;
        }
    }

    public final void clearImage(int id) {
        switch (id) {
            default:

                break;

            case 28:
                // Lets the splash image be released once the splash is over.
                splashImage = null;
                break;
        }
    }

    private void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;

        // Both volumes are set together, to 3 or to 0; the music is then updated for the current
        // screen, so switching sound off stops the track at once.
        if (enabled) {
            Utils.setSfxVolume(3);
            Utils.setMusicVolume(3);
        } else {
            Utils.setSfxVolume(0);
            Utils.setMusicVolume(0);
        }

        updateMusic(currentScreenId);
    }

    /**
     * Resetting lastMusicId makes the next updateMusic start a track even if it is the same one.
     */
    public static void stopMusic() {
        Utils.stopSound();
        lastMusicId = -1;
    }

    private static void updateMusic(int screenId) {
        // Stays -1, meaning silence, unless sound is on and music has been unlocked by input.
        int musicId = -1;

        if (soundEnabled && musicAllowed) {
            switch (screenId) {
                default:
                    break;

                case 0:
                case 1:
                case 2:
                case 3:
                case 5:
                case 12:
                case 13:
                case 20:
                case 21:
                case 22:
                case 23:
                case 27:
                case 38:
                    musicId = 65548;
                    break;

                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 35:
                    // Level screens take their track from GameState's active screen and use a
                    // default track when none is set.
                    if (GameState.activeScreen != null) {
                        musicId = GameState.activeScreen.getSoundId();
                    } else {
                        musicId = 65550;
                    }
                    break;
            }
        }

        // Playback changes only when the chosen id differs from the last, so repeated calls on the
        // same screen leave a running track alone.
        if (musicId != lastMusicId) {
            if (musicId == -1) {
                Utils.stopSound();
            } else {
                Utils.playSound(musicId, -1);
            }
            lastMusicId = musicId;
        }
    }

    /**
     * Field order here must match loadGame exactly: levelScores, playCounts, practiceScores,
     * complete, bonus, 24 pairs of unlocked and passCounts, 30 badges, percent, lives, dirty,
     * stageReady, howToPlaySeen. A write error drops the whole save, because saveBytes is only
     * reached after every field is written.
     */
    private void saveGame() {
        // While the unlock sequence is active, nothing is written, so the unlocked state is never
        // stored.
        if (!cheatUnlocked) {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteOut);

            try {
                for (int row = 0; row < GameState.levelScores.length; row++) {
                    for (int col = 0; col < GameState.levelScores[row].length; col++) {
                        for (int cell = 0; cell < GameState.levelScores[row][col].length; cell++) {
                            out.writeInt(GameState.levelScores[row][col][cell]);
                        }
                    }
                }

                for (int row = 0; row < GameState.playCounts.length; row++) {
                    for (int col = 0; col < GameState.playCounts[row].length; col++) {
                        out.writeInt(GameState.playCounts[row][col]);
                    }
                }

                for (int row = 0; row < GameState.practiceScores.length; row++) {
                    for (int col = 0; col < GameState.practiceScores[row].length; col++) {
                        out.writeInt(GameState.practiceScores[row][col]);
                    }
                }

                out.writeBoolean(GameState.complete);
                out.writeBoolean(GameState.bonus);

                for (int row = 0; row < 24; row++) {
                    out.writeBoolean(GameState.unlocked[row]);
                    out.writeInt(GameState.passCounts[row]);
                }

                for (int row = 0; row < 30; row++) {
                    out.writeBoolean(GameState.badges[row]);
                }

                out.writeInt(GameState.percent);
                out.writeInt(GameState.lives);
                out.writeBoolean(GameState.dirty);
                out.writeBoolean(GameState.stageReady);

                out.writeBoolean(howToPlaySeen);

                out.close();
                // The record is written with the number of bytes produced.
                Utils.saveBytes("gamedata", byteOut.toByteArray(), byteOut.size());
            } catch (IOException e) {
            }
        }
    }

    /**
     * Reads fields in the order saveGame writes them. With no record, nothing changes; a read
     * error stops partway, so fields read before it keep the new values and the rest keep their
     * old ones.
     */
    private void loadGame() {
        byte[] data;
        if ((data = Utils.loadBytes("gamedata")) != null) {
            try {
                ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(byteIn);

                for (int row = 0; row < GameState.levelScores.length; row++) {
                    for (int col = 0; col < GameState.levelScores[row].length; col++) {
                        for (int cell = 0; cell < GameState.levelScores[row][col].length; cell++) {
                            GameState.levelScores[row][col][cell] = in.readInt();
                        }
                    }
                }

                for (int row = 0; row < GameState.playCounts.length; row++) {
                    for (int col = 0; col < GameState.playCounts[row].length; col++) {
                        GameState.playCounts[row][col] = in.readInt();
                    }
                }

                for (int row = 0; row < GameState.practiceScores.length; row++) {
                    for (int col = 0; col < GameState.practiceScores[row].length; col++) {
                        GameState.practiceScores[row][col] = in.readInt();
                    }
                }

                GameState.complete = in.readBoolean();
                GameState.bonus = in.readBoolean();

                for (int row = 0; row < 24; row++) {
                    GameState.unlocked[row] = in.readBoolean();
                    GameState.passCounts[row] = in.readInt();
                }

                for (int row = 0; row < 30; row++) {
                    GameState.badges[row] = in.readBoolean();
                }

                GameState.percent = in.readInt();
                // The display text is rebuilt from the number, so 40 becomes "40%".
                GameState.percentText = GameState.percent + "%";
                GameState.lives = in.readInt();
                GameState.dirty = in.readBoolean();
                GameState.stageReady = in.readBoolean();
                howToPlaySeen = in.readBoolean();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Queues the notice only when a demo exists; handleCommand then returns 19 on its next call.
     */
    public final void requestTrialNotice() {
        if (hasTrial) {
            pendingTrialNotice = true;
        }
    }

    /**
     * Forms of type 4 and 5 get a centred, preferred-size layout in layoutScreen.
     */
    private static boolean isCentered(Form form) {
        if (form.type == 4 || form.type == 5) {
            return true;
        }
        return false;
    }

    // Items that are left out of the menus in the current configuration
    private boolean shouldSkipItem(int screenId, int index) {
        // Screen 0 keeps row 3 only with the extra feature and row 0 only when the demo exists and
        // has a title; rows 4 and 7 of screen 0 and rows 1 to 3 of screen 4 and 2 to 3 of screen
        // 10 are always left out.
        if ((screenId == 4 && index == 2) || (screenId == 10 && index == 3) || (screenId == 4 && index == 3)
                || (screenId == 0 && index == 4) || (!hasExtraFeature && screenId == 0 && index == 3) || (screenId == 4 && index == 1)
                || (screenId == 10 && index == 2) || ((!hasTrial || !trialHasTitle) && screenId == 0 && index == 0)
                || (screenId == 0 && index == 7)) {
            return true;
        }
        return false;
    }

    public final void drawGrid(Form form, int columns, int rows, int gap) {
        form.setGrid(columns, rows, gap);
    }

    public final void drawTextItem(Form form, String text, ImageItem icon, int anchor) {
        // The text is passed only when there is no icon, so an icon replaces the text rather than
        // joining it.
        form.addLabel(icon == null ? text : null, icon, anchor);
    }

    public final void drawImageItem(Form form, String text, Image image, int anchor) {
        form.addLabel(image == null ? text : null, image, anchor);
    }

    public final void drawMargin(Form form, int x, int y) {
        form.setMargin(x, y);
    }

    public final void drawLabel(int screenId, Form form, int index, int kind, String text, ImageItem icon, int anchor) {
        if (shouldSkipItem(screenId, index)) {
            return;
        }

        // Row 0 of screen 0 is kept only when the demo exists and has a title, which is the
        // same condition that replaces its text here.
        if (screenId == 0 && index == 0 && hasTrial && trialHasTitle) {
            text = trial.getTitle();
        }

        form.addTextItem(index, kind, text, icon, anchor);
    }

    public final void drawLabelImages(int screenId, Form form, int index, int kind, String text, Image[] images, int anchor) {
        // Uses the same row filter as drawLabel, so skipped rows stay out whichever draw method
        // the engine uses.
        if (shouldSkipItem(screenId, index)) {
            return;
        }
        form.setItem(index, kind, text, images, anchor);
    }

    public final void drawOptions(int screenId, Form form, int index, String text, ImageItem icon, String[] options, ImageItem optionIcon, int anchor) {
        if (shouldSkipItem(screenId, index)) {
            return;
        }

        form.addOptions(index, text, icon, options, optionIcon, anchor);
    }

    public final void drawOptionImages(int screenId, Form form, int index, String text, Image[] images, String[] options, Image[] optionImages, int anchor) {
        if (shouldSkipItem(screenId, index)) {
            return;
        }
        form.addOptions(index, text, images, options, optionImages, anchor);
    }

    public final void drawLayout(Form form, int type) {
        form.setLayout(type);
    }

    public final void layoutScreen(Form form) {
        int width, height, x, y;

        // Centred forms get their preferred size inside the area above the soft keys. On 240x320
        // with a 20 pixel bar the area is 240x300, and a preferred 200x150 form lands at x=20,
        // y=75.
        if (isCentered(form)) {
            int fullWidth = Engine.getScreenWidth();
            int fullHeight = Engine.getScreenHeight() - Engine.getSoftkeyHeight();
            int prefWidth = form.preferredWidth(fullWidth);
            int prefHeight = form.preferredHeight(prefWidth, fullHeight);
            width = prefWidth;
            height = prefHeight;
            x = fullWidth - width >> 1;
            y = fullHeight - height >> 1;
        } else {
            // Other forms cover the whole screen from the origin.
            width = Engine.getScreenWidth();
            height = Engine.getScreenHeight();
            x = 0;
            y = 0;
        }

        form.setBounds(x, y, width, height);
    }

    public final boolean drawsSoftKeys(int screenId) {
        // The engine draws no soft-key labels on screens 7 (which draws its own), 28 and 29.
        if (screenId == 7 || screenId == 28 || screenId == 29) {
            return false;
        }
        return true;
    }

    private static void showHelp() {
        // The four labels and the four help texts are matched by position.
        String[] menuLabels = { Utils.getString(46), Utils.getString(47), Utils.getString(48), Utils.getString(38) };
        String[] menuHelp = { Utils.getString(49), Utils.getString(50), Utils.getString(51), Utils.getString(45) };

        if (iconImages == null) {
            iconImages = new Image[] { Utils.loadImage(65545), Utils.loadImage(65546), Utils.loadImage(65547), null };
        }

        OptionsMenu.show(menuLabels, null, menuHelp, iconImages);
    }

    private void drawLevelSelect(Form form, int index) {
        // A saved overlay replaces the given form and is consumed, so the overlay serves one build
        // only.
        if (overlayScreen != null) {
            form = overlayScreen;
            overlayScreen = null;
        }

        // The outer form gets a 3 by 4 grid with a gap of 9 and a title label; each page is then
        // given its layout, margin, an empty label and the full screen size.
        form.setGrid(3, 4, 9);
        form.addLabel(Utils.getString(68), (Image) null, 3);
        form.setLayout(3);

        for (int i = 0; i < 4; i++) {
            pageScreens[i].setLayout(7);
            pageScreens[i].setMargin(5, 1);
            pageScreens[i].addLabel(null, (Image) null, 0);
            pageScreens[i].setSize(Engine.getScreenWidth(), Engine.getScreenHeight());
        }

        // The remembered row is applied to the page being opened before the page is added.
        if (index < pageScreens.length) {
            pageScreens[index].setSelection(selectedLevel);
        }

        // Each page gets back the id of the slot attachPages took it from, so the engine ids match
        // the page order 15, 18, 17, 16.
        pageScreens[0].setId(15);
        pageScreens[1].setId(18);
        pageScreens[2].setId(17);
        pageScreens[3].setId(16);

        form.addForm(0, pageScreens[0]);
        form.addForm(1, pageScreens[1]);
        form.addForm(2, pageScreens[2]);
        form.addForm(3, pageScreens[3]);
        form.setMargin(1, 0);

        // An index above 3, such as a screen id stored by menu event 6 or 15, falls back to page
        // 0.
        if (index > 3) {
            index = 0;
        }

        form.setSelection(index);
        form.setSize(Engine.getScreenWidth(), Engine.getScreenHeight());
    }

    public final void attachPages(Form[] forms) {
        // Only the first call takes the forms; later calls keep the pages already held until
        // detachPages clears them.
        if (pageScreens == null) {
            pageScreens = new Form[4];
            pageScreens[0] = forms[15];
            pageScreens[1] = forms[18];
            pageScreens[2] = forms[17];
            pageScreens[3] = forms[16];
        }

    }

    public final void showOverlayScreen() {
        // Keeps the current form so that the next level-select build or screen 19 can use it.
        overlayScreen = currentScreen;
    }

    public final void detachPages(Form[] forms) {
        // Clears the engine's slots and this controller's copies, so the next attachPages takes
        // fresh forms.
        forms[15] = null;
        forms[18] = null;
        forms[17] = null;
        forms[16] = null;

        if (pageScreens != null) {
            pageScreens[0] = null;
            pageScreens[1] = null;
            pageScreens[2] = null;
            pageScreens[3] = null;
            pageScreens = null;
        }
    }
}
