import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: builds the canvas, the fonts and the controller, and ends the program.
 */
public final class App extends MIDlet {

    private static App instance;

    /** Set, the app ends after the current frame. */
    public boolean exitRequested;

    private Engine engine;
    private GameController controller;
    private TextLabel title;

    public App() {
        instance = this;
    }

    public static App getInstance() {
        return instance;
    }

    protected void startApp() {
        if (engine == null) {
            engine = new Engine();
            TextLabel menu = null;
            TextLabel help = null;
            try {
                title = new TextLabel(null, null, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), 0, -1);
                menu = new TextLabel(null, null, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
                help = new TextLabel(null, null, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0x203880, -1);
            } catch (IOException e) {
            }
            controller = new GameController(new DCPack(), title, menu, help);
            controller.handleEvent(9);
            engine.start(controller, title);
            Display.getDisplay(this).setCurrent(engine);
        }
    }

    protected void pauseApp() {
    }

    /**
     * Runs once: the engine stops, the music stops and the program ends.
     */
    public void destroyApp(boolean unconditional) {
        if (engine != null && engine.running) {
            engine.running = false;
            GameController.stopMusic();
            controller.onPageEvent(5, 0);
            notifyDestroyed();
        }
    }

    public static void openUrl(String url) {
        try {
            instance.platformRequest(url);
        } catch (Exception e) {
        }
    }

    /**
     * A form in the default style, which draws its own soft-key labels.
     */
    public Form newForm() {
        Form form = new Form();
        form.drawLabels(null, title, title);
        return form;
    }

    /**
     * Switches to screen id after the current tick.
     */
    public void goTo(int id) {
        engine.pending = id;
    }
}
