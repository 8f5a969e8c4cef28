import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Static services for the game: texts, JAD parameters, record stores, screen size, images,
 * sound, key codes and soft-key labels.
 */
public final class Utils {

    private static Hashtable texts;

    // Music loops (loops -1) on one player, short sounds on the other, so a confirmation sound
    // does not stop the music.
    private static Player music;
    private static Player sfx;
    private static int musicVolume = 3;
    private static int sfxVolume = 3;

    /**
     * Reads /text.txt once: UTF-8, one "id=text" a line. An id without a text gives "".
     */
    public static String getString(int id) {
        if (texts == null) {
            texts = new Hashtable();
            try {
                InputStream in = Utils.class.getResourceAsStream("/text.txt");
                InputStreamReader reader = new InputStreamReader(in, "UTF-8");
                StringBuffer line = new StringBuffer();
                int c;
                do {
                    c = reader.read();
                    if (c == '\n' || c == -1) {
                        String s = line.toString();
                        int eq = s.indexOf('=');
                        if (eq > 0) {
                            texts.put(new Integer(Integer.parseInt(s.substring(0, eq).trim())), s.substring(eq + 1));
                        }
                        line.setLength(0);
                    } else if (c != '\r') {
                        line.append((char) c);
                    }
                } while (c != -1);
                reader.close();
            } catch (Exception e) {
            }
        }
        String s = (String) texts.get(new Integer(id));
        return s == null ? "" : s;
    }

    /**
     * Puts args[i] in place of each "{i}" of the text.
     */
    public static String format(String text, String[] args) {
        StringBuffer out = new StringBuffer();
        int start = 0;
        int open;
        while ((open = text.indexOf('{', start)) >= 0 && open + 2 < text.length() && text.charAt(open + 2) == '}') {
            out.append(text.substring(start, open));
            int arg = text.charAt(open + 1) - '0';
            out.append(arg >= 0 && arg < args.length ? args[arg] : "");
            start = open + 3;
        }
        out.append(text.substring(start));
        return out.toString();
    }

    /**
     * The JAD parameter numbered n, or null when it is not set.
     */
    public static String getParameter(int n) {
        return App.getInstance().getAppProperty("" + n);
    }

    /**
     * The one record of the store, or null when the store does not exist.
     */
    public static byte[] loadBytes(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static void saveBytes(String name, byte[] data, int length) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, length);
            } else {
                store.setRecord(1, data, 0, length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static Image loadImage(int id) {
        return ImageItem.loadRegion(id, 0, 1);
    }

    /**
     * Plays /id.mid; loops -1 plays it for ever as the music. Playing fails quietly where the
     * machine has no sound device.
     */
    public static void playSound(int id, int loops) {
        Player player = null;
        try {
            player = Manager.createPlayer(Utils.class.getResourceAsStream("/" + id + ".mid"), "audio/midi");
            player.setLoopCount(loops);
            player.realize();
            if (loops == -1) {
                stopSound();
                music = player;
                setVolume(music, musicVolume);
            } else {
                close(sfx);
                sfx = player;
                setVolume(sfx, sfxVolume);
            }
            player.start();
        } catch (Throwable t) {
            close(player);
        }
    }

    public static void stopSound() {
        close(music);
        music = null;
        close(sfx);
        sfx = null;
    }

    private static void close(Player player) {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable t) {
            }
        }
    }

    private static void setVolume(Player player, int volume) {
        if (player != null) {
            try {
                VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
                if (control != null) {
                    control.setLevel(volume * 100 / 3);
                }
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Volumes run from 0 (muted) to 3 (full).
     */
    public static void setMusicVolume(int volume) {
        musicVolume = volume;
        setVolume(music, volume);
    }

    public static void setSfxVolume(int volume) {
        sfxVolume = volume;
        setVolume(sfx, volume);
    }

    /**
     * Off stops what is playing; the volumes stay as GameController set them.
     */
    public static void setSoundEnabled(boolean on) {
        if (!on) {
            stopSound();
        }
    }

    public static int keyCode(int code) {
        return Engine.mapKey(code) == Canvas.KEY_NUM5 ? Canvas.KEY_NUM5 : code;
    }

    /**
     * 0 for the left soft key, 1 for the right one, -1 for any other key.
     */
    public static int keyType(int code) {
        if (code == -6) {
            return 0;
        }
        if (code == -7) {
            return 1;
        }
        return -1;
    }

    /**
     * Names the soft-key label of a command.
     */
    public static void setCommandLabel(int command, int textId, Image image, int type) {
        Form.labels.put(new Integer(command), new Integer(textId));
    }

    public static TrialController createTrial() {
        Form.timer = new TrialController();
        return Form.timer;
    }
}
