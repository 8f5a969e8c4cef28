import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The frames of one image resource. A resource of several frames is one horizontal strip of
 * equal square frames. Animated items take their frame from Form's animation clock.
 */
public final class ImageItem {

    Image[] frames;
    private boolean animated;
    private int frame;

    public ImageItem(Image[] frames, boolean animated) {
        this.frames = frames;
        this.animated = animated;
    }

    private static Image strip(int id) {
        try {
            return Image.createImage("/" + id + ".png");
        } catch (IOException e) {
            return null;
        }
    }

    public static Image[] load(int id) {
        Image strip = strip(id);
        int size = strip.getHeight();
        Image[] frames = new Image[Math.max(1, strip.getWidth() / size)];
        if (frames.length == 1) {
            frames[0] = strip;
        } else {
            for (int i = 0; i < frames.length; i++) {
                frames[i] = Image.createImage(strip, i * size, 0, size, size, 0);
            }
        }
        return frames;
    }

    /**
     * The first frame of each id, null for -1.
     */
    public static Image[] load(int[] ids) {
        Image[] images = new Image[ids.length];
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] != -1) {
                images[i] = loadRegion(ids[i], 0, 1);
            }
        }
        return images;
    }

    /**
     * count frames of the strip, from frame on, as one image.
     */
    public static Image loadRegion(int id, int frame, int count) {
        Image strip = strip(id);
        int size = strip.getHeight();
        if (strip.getWidth() <= size * count) {
            return strip;
        }
        return Image.createImage(strip, frame * size, 0, size * count, size, 0);
    }

    private Image current() {
        int i = animated ? frame + Form.clock / 250 : frame;
        return frames[i % frames.length];
    }

    /**
     * Height of the tallest frame.
     */
    public int getHeight() {
        int height = 0;
        for (int i = 0; i < frames.length; i++) {
            if (frames[i] != null && frames[i].getHeight() > height) {
                height = frames[i].getHeight();
            }
        }
        return height;
    }

    public int getFrameHeight() {
        Image image = current();
        return image == null ? 0 : image.getHeight();
    }

    public void setFrame(int i) {
        frame = i;
    }

    /**
     * Draws the current frame with its bottom centre at x, y.
     */
    public void paint(Graphics g, int x, int y) {
        Image image = current();
        if (image != null) {
            g.drawImage(image, x, y, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    public void handleKey(int key) {
        frame = (frame + 1) % frames.length;
    }

    public void release() {
        frames = new Image[1];
    }
}
