/*
 * Splits one image into equal columns and draws a single full-height column through drawRegion.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A strip of equal frames side by side in one image.
 */
public final class FrameStrip {
    private Image image;
    private int frameWidth;

    public FrameStrip(String resource, int frames) throws IOException {
        image = Image.createImage(resource);
        // This is integer division: a 51-pixel image of 2 frames gives 25, and its last column is
        // never drawn.
        frameWidth = image.getWidth() / frames;
    }

    public final void drawFrame(Graphics g, int frame, int x, int y, int anchor) {
        g.drawRegion(image, frame * frameWidth, 0, frameWidth, image.getHeight(), Sprite.TRANS_NONE, x, y, anchor);
    }
}
