package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * What is drawn and what it is drawn on. Kind 0 is an image (Blob), kind 2 sprite frames
 * (SpriteFrames) and kind 1 the screen surface: it wraps the canvas Graphics that GameCanvas.paint
 * sets, keeps the dirty rectangles that paint merges and repaints, and draws relative to
 * originX/originY, the place of the node being drawn (SceneNode moves it for each child).
 */
public class Drawable {
    /**
     * An image's PNG bytes when kept (Blob).
     */
    public byte[] data;

    /**
     * On the surface the region being painted, which is also the Graphics clip. On an image
     * regionY and regionW are its width and height (Blob).
     */
    public short regionX;
    public short regionY;
    public short regionW;
    public short regionH;

    public Graphics graphics;
    public int originX;
    public int originY;

    /**
     * The view's x, y, width and height, read once by GameCanvas.paint.
     */
    public short[] initialBounds;
    public int[] screenSize;

    /**
     * False until the first rectangle is added, so the first paint covers the whole screen.
     */
    public boolean dirty;
    public int count;
    public short[] rectX;
    public short[] rectY;
    public short[] rectW;
    public short[] rectH;
    public int[] areas;

    /**
     * GameCanvas.paint joins two rectangles when their union covers at most this many pixels
     * more than the two do; a few more pixels cost less than a second pass over the tree.
     */
    public int mergeLimit;
    public int scanIndex;

    public Drawable(int kind) {
        if (kind == 1) {
            // GameCanvas always reports 240 x 320.
            initialBounds = new short[] {0, 0, 240, 320};
            screenSize = new int[] {240, 320};
            rectX = new short[16];
            rectY = new short[16];
            rectW = new short[16];
            rectH = new short[16];
            areas = new int[16];
            mergeLimit = 4096;
        }
    }

    /**
     * Blob overrides this; other kinds hold no image.
     */
    public Image getImage() {
        return null;
    }

    /**
     * Clipped to the screen; what is left empty is dropped. When all slots are taken, the list
     * becomes the whole screen, which covers every rectangle still to come.
     */
    public final void addDirtyRect(short x, short y, short w, short h) {
        int left = x < 0 ? 0 : x;
        int top = y < 0 ? 0 : y;
        int right = x + w > screenSize[0] ? screenSize[0] : x + w;
        int bottom = y + h > screenSize[1] ? screenSize[1] : y + h;
        if (right <= left || bottom <= top) {
            return;
        }
        dirty = true;
        if (count == rectX.length) {
            count = 0;
            left = 0;
            top = 0;
            right = screenSize[0];
            bottom = screenSize[1];
        }
        rectX[count] = (short) left;
        rectY[count] = (short) top;
        rectW[count] = (short) (right - left);
        rectH[count] = (short) (bottom - top);
        areas[count] = (right - left) * (bottom - top);
        count++;
    }

    /**
     * Sets the region of the view to paint. It leaves graphics alone: GameCanvas.paint calls it
     * before it hands over the new Graphics.
     */
    public final void setBounds(short x, short y, short w, short h) {
        regionX = x;
        regionY = y;
        regionW = w;
        regionH = h;
    }

    public final void setClip(short x, short y, short w, short h) {
        setBounds(x, y, w, h);
        graphics.setClip(x, y, w, h);
    }

    /**
     * Drops a narrower clip (clipRect, drawRegionClipped) and goes back to the region being
     * painted.
     */
    public final void resetClip() {
        graphics.setClip(regionX, regionY, regionW, regionH);
    }

    /**
     * Narrows the clip to a box at the origin; resetClip() undoes it.
     */
    public final void clipRect(int x, int y, int w, int h) {
        graphics.clipRect(originX + x, originY + y, w, h);
    }

    public final void drawRegion(Drawable source, short x, short y, short sx, short sy, short sw, short sh) {
        graphics.drawRegion(source.getImage(), sx, sy, sw, sh, 0, originX + x, originY + y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the region offset by (dx, dy) from (x, y), clipped to the w x h box whose corner is
     * (x, y) moved by the frame's own clipX/clipY (SpriteFrames' frame values 6 and 7).
     */
    public final void drawRegionClipped(Drawable source, short clipX, short clipY, short dx, short dy, short sx,
            short sy, short sw, short sh, short x, short y, short w, short h) {
        clipRect(x + clipX, y + clipY, w, h);
        drawRegion(source, (short) (x + dx), (short) (y + dy), sx, sy, sw, sh);
        resetClip();
    }

    /**
     * GameScreen draws a lane row through a Drawable-typed sprite; only sprite frames are drawn
     * this way.
     */
    public final void drawAt(int frame, Drawable target, short x, short y) {
        ((SpriteFrames) this).drawFrameAt(frame, target, x, y);
    }

    public final void drawSprite(Drawable image, short x, int y) {
        graphics.drawImage(image.getImage(), originX + x, originY + y, Graphics.TOP | Graphics.LEFT);
    }

    public final void fillRect(int x, int y, int w, int h, int color) {
        graphics.setColor(color);
        graphics.fillRect(originX + x, originY + y, w, h);
    }

    /**
     * length characters of text from start, with x and y the top left of the first one.
     */
    public final void drawText(Text text, int start, int length, Unit font, int color, int x, int y) {
        graphics.setFont(font.getFont());
        graphics.setColor(color);
        graphics.drawSubstring(text.toString(), start, length, originX + x, originY + y, Graphics.TOP | Graphics.LEFT);
    }
}
