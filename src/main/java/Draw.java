/*
 * Base class of the game canvas Util: the screen size and the origin of the centred 128x128
 * layout (both set by the Util constructor), the text font, the Sprite transforms, and static
 * helpers. drawImage skips a null image. splitImage cuts an image row by row into w x h cells
 * 0..last (last -1: every whole cell). drawDigits draws text from a strip of w-wide glyphs
 * "0123456789/", each gap pixels apart. fillAlphaRect fills a rectangle with an ARGB colour in
 * strips as tall as Util.pixelBuffer holds: blended, or with its last argument true drawn as it is
 * (opaque, its alpha ignored).
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public abstract class Draw extends Canvas {

    static int screenWidth;
    static int screenHeight;
    static int displayHeight;
    static int originX;
    static int originY;
    static Font font = Font.getDefaultFont();
    // Slots of the grid puzzle
    static int slotCount = 7;
    static final int transMirror = Sprite.TRANS_MIRROR;
    static final int transRotate180 = Sprite.TRANS_ROT180;
    static final int transMirrorRotate180 = Sprite.TRANS_MIRROR_ROT180;
    static final int transformRotate90 = Sprite.TRANS_ROT90;
    static final int transformRotate270 = Sprite.TRANS_ROT270;

    static void drawImage(Graphics g, Image img, int x, int y) {
        if (img != null) {
            g.drawImage(img, x, y, 20);
        }
    }

    static void drawImage(Graphics g, Image img, int x, int y, int transform) {
        if (img != null) {
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, 20);
        }
    }

    static Image[] splitImage(Image img, int w, int h, int last) {
        int columns = img.getWidth() / w;
        Image[] cells = new Image[last < 0 ? columns * (img.getHeight() / h) : last + 1];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = Image.createImage(img, i % columns * w, i / columns * h, w, h, 0);
        }
        return cells;
    }

    static void drawDigits(Graphics g, Image digits, String text, int x, int y, int w, int gap) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            g.drawRegion(digits, (c == '/' ? 10 : c - '0') * w, 0, w, digits.getHeight(), 0, x + i * (w + gap), y, 20);
        }
    }

    static void fillAlphaRect(Graphics g, int argb, int x, int y, int w, int h, boolean opaque) {
        int rows = Math.min(h, Util.pixelBuffer.length / w);
        for (int i = w * rows - 1; i >= 0; i--) {
            Util.pixelBuffer[i] = argb;
        }
        Image strip = Image.createRGBImage(Util.pixelBuffer, w, rows, !opaque);
        for (int top = 0; top < h; top += rows) {
            g.drawRegion(strip, 0, 0, w, Math.min(rows, h - top), 0, x, y + top, 20);
        }
    }
}
