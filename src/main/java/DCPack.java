import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Pack 15 of the image resources: full-screen layers, drawn centred.
 */
public final class DCPack {

    private static Image image;
    private static int loaded = -1;

    /**
     * Draws /(983040 + layer).png centred on the screen, moved down by dy.
     */
    public static void drawLayer(Graphics g, int dy, int layer) {
        if (loaded != layer) {
            image = Utils.loadImage(983040 + layer);
            loaded = layer;
        }
        g.drawImage(image, Engine.getScreenWidth() >> 1, (Engine.getScreenHeight() >> 1) + dy, Graphics.HCENTER | Graphics.VCENTER);
    }
}
