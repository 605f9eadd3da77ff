/*
 * Draws numbered frames cut from one shared drawable, using a table of 8 shorts per frame that
 * ObjectDeserializer reads for type 4.
 */
package unnamed;

public final class SpriteFrames extends Drawable {

    /**
     * For frame k, shorts 8k to 8k+3 are the source region passed to the draw calls, 8k+4 and 8k+5
     * the offset added to the position, and 8k+6 and 8k+7 extra values used by the clipped draw
     * and the getters.
     */
    public short[] frameData;

    public Drawable frame;

    public final void drawFrame(
            int index,
            Drawable destination,
            short x,
            short y,
            short width,
            short height,
            boolean clipX,
            boolean clipY
    ) {
        // Frame 2 starts at short 16.
        index <<= 3;
        short drawX = (short) (x + this.frameData[index + 4]);
        short drawY = (short) (y + this.frameData[index + 5]);
        // If either clip flag is set, the clipped call also gets the offset relative to x and y,
        // plus the clip box x, y, width and height.
        if ((!clipX) && (!clipY)) {
            destination.drawRegion(this.frame, drawX, drawY, this.frameData[index], this.frameData[index + 1],
                    this.frameData[index + 2], this.frameData[index + 3]);
        } else {
            destination.drawRegionClipped(this.frame, this.frameData[index + 6], this.frameData[index + 7],
                    (short) (drawX - x), (short) (drawY - y), this.frameData[index], this.frameData[index + 1],
                    this.frameData[index + 2], this.frameData[index + 3], x, y, width, height);
        }
    }

    public final void drawFrameAt(int index, Drawable destination, short x, short y) {
        this.drawFrame(index, destination, x, y, (short) 0, (short) 0, false, false);
    }

    public final short getFrameX(int index) {
        return this.frameData[(index << 3) + 6];
    }

    public final short getFrameY(int index) {
        return this.frameData[(index << 3) + 7];
    }

    public final int getFrameCount() {
        // For example, 24 shorts hold 3 frames.
        return this.frameData.length >> 3;
    }

    public SpriteFrames() {
        super(2);
    }
}
