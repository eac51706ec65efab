import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Graphics that records the strings and images the canvas draws where the clip lets them be
 * seen, with their screen positions.
 */
final class Screen extends Graphics {
    final List<String> texts = new ArrayList<>();
    final List<int[]> textAt = new ArrayList<>();
    final List<Image> images = new ArrayList<>();
    /** The clip (x, y, width, height) each image was drawn in. */
    final List<int[]> imageAt = new ArrayList<>();
    private int clipX, clipY, clipW = 240, clipH = 320, dx, dy;

    private boolean seen(int x, int y) {
        return x + dx >= clipX && x + dx < clipX + clipW && y + dy >= clipY && y + dy < clipY + clipH;
    }

    /** The y of the first visible string that contains the text, or -1. */
    int yOf(String text) {
        for (int i = 0; i < texts.size(); i++) {
            if (texts.get(i).contains(text)) {
                return textAt.get(i)[1];
            }
        }
        return -1;
    }

    boolean shows(String text) {
        return yOf(text) >= 0;
    }

    @Override
    public void drawString(String s, int x, int y, int anchor) {
        if (seen(x, y)) {
            texts.add(s);
            textAt.add(new int[] {x + dx, y + dy});
        }
    }

    @Override
    public void drawImage(Image img, int x, int y, int anchor) {
        images.add(img);
        imageAt.add(new int[] {clipX, clipY, clipW, clipH});
    }

    @Override
    public void setClip(int x, int y, int w, int h) {
        clipX = x + dx;
        clipY = y + dy;
        clipW = w;
        clipH = h;
    }

    @Override
    public void translate(int x, int y) {
        dx += x;
        dy += y;
    }

    @Override
    public void fillRect(int x, int y, int w, int h) {
    }

    @Override
    public void setColor(int rgb) {
    }

    @Override
    public void setColor(int r, int g, int b) {
    }

    @Override
    public void setFont(Font font) {
    }

    @Override
    public void setStrokeStyle(int style) {
    }
}
