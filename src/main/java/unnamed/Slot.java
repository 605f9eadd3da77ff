package unnamed;

/**
 * A leaf of the screen tree. role 0 draws text, 1 an image, 2 a frame of sprite frames, 3 fills
 * its box with color. Text is laid out when set: lineStarts holds the first character of each
 * line and, at lineCount, the length; offsets holds each line's width, from which the line is
 * aligned in the box when drawn. Unwrapped text is one line, so offsets[0] is its width; wrapped
 * text breaks at spaces to fit the width.
 */
public class Slot extends Controller {
    public byte role;
    public Text text;
    public Unit font;
    public int color;

    /**
     * 0 left, 1 centre, 2 right.
     */
    public byte alignment;
    public boolean wrapped;
    public short[] offsets;
    public short lineCount;
    public short[] lineStarts;
    public Drawable image;
    public SpriteFrames sprite;
    public short frame;

    /**
     * Text is kept inside the box unless setActive(false) lets it run over, as a text field's
     * line does while the field scrolls it.
     */
    public boolean clipped;

    public Slot(int role) {
        this.role = (byte) role;
        clipped = true;
    }

    /**
     * After the Controller head: text: font, i32 rgb, u8 alignment, u8 wrapped, text; image: the
     * image; sprite: the frames and the packed frame index; box: i32 rgb.
     */
    public void readState(ObjectDeserializer data) {
        super.readState(data);
        switch (role) {
            case 0:
                font = (Unit) data.readValue((short) -1, true, false);
                color = data.readInt();
                alignment = data.readByte();
                wrapped = data.readBoolean();
                setText((Text) data.readValue((short) 16, false, false));
                break;
            case 1:
                image = (Drawable) data.readValue((short) -21, true, false);
                break;
            case 2:
                sprite = (SpriteFrames) data.readValue((short) 4, false, false);
                frame = data.readShort();
                break;
            default:
                color = data.readInt();
                break;
        }
    }

    public final void setText(Text value) {
        text = value;
        byte[] chars = value.value;
        int size = Unit.getSize(chars);
        if (!wrapped) {
            lineCount = 1;
            lineStarts = new short[] {0, (short) size};
            offsets = new short[] {(short) font.stringWidth(value)};
            invalidate();
            return;
        }
        // A line takes words while they fit; a first word that does not fit is taken alone.
        // The space that ends a line stays at its end, so lineStarts cover every character.
        lineStarts = new short[size + 2];
        offsets = new short[size + 1];
        int lines = 0;
        int start = 0;
        do {
            int end = start;
            int next = size;
            for (int i = start; i <= size; i++) {
                if (i == size || chars[i] == ' ') {
                    if (end > start && font.measure(value, start, i - start, false) > width) {
                        break;
                    }
                    end = i;
                    next = i < size ? i + 1 : size;
                }
            }
            lineStarts[lines] = (short) start;
            offsets[lines] = (short) font.measure(value, start, end - start, false);
            lines++;
            start = next;
        } while (start < size);
        lineStarts[lines] = (short) size;
        lineCount = (short) lines;
        invalidate();
    }

    /**
     * MenuScreen's name for moveTo when it places a label along a progress bar.
     */
    public final void setPosition(short x, short y) {
        moveTo(x, y);
    }

    public final void setFrame(int index) {
        frame = (short) index;
        invalidate();
    }

    public final void setActive(boolean keepInside) {
        clipped = keepInside;
        invalidate();
    }

    public void draw(Drawable painter) {
        if (!visible) {
            return;
        }
        switch (role) {
            case 0:
                if (clipped) {
                    painter.clipRect(0, 0, width, height);
                }
                int lineHeight = font.getLineHeight();
                for (int i = 0; i < lineCount; i++) {
                    int x = Unit.align(alignment, width, offsets[i]);
                    painter.drawText(text, lineStarts[i], lineStarts[i + 1] - lineStarts[i], font, color, x, i * lineHeight);
                }
                if (clipped) {
                    painter.resetClip();
                }
                break;
            case 1:
                painter.drawSprite(image, (short) 0, 0);
                break;
            case 2:
                sprite.drawFrameAt(frame, painter, (short) 0, (short) 0);
                break;
            default:
                painter.fillRect(0, 0, width, height, color);
                break;
        }
    }
}
