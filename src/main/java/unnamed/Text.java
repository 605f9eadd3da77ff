package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Byte text, one byte per character (ISO-8859-1). The text ends at the first 0 byte or at the
 * end of value (Unit.getSize), so a buffer read with a trailing 0 reads as its text. Every edit
 * makes a new array, so a Text that shares another's array never sees that one change.
 */
public final class Text {
    public byte[] value;

    public Text() {
        this.value = new byte[0];
    }

    public Text(Text copy) {
        this(copy, 0, Unit.getSize(copy.value));
    }

    /**
     * The decimal form, with a leading '-' below 0.
     */
    public Text(int number) {
        this.value = Integer.toString(number).getBytes();
    }

    public Text(byte[] wrap) {
        this.value = wrap;
    }

    public Text(Text source, int start, int length) {
        this.value = new byte[length];
        System.arraycopy(source.value, start, this.value, 0, length);
    }

    /**
     * Reads the stream to its end and closes it. A failed read cannot be recovered from (the one
     * caller reads the resource file), so it is thrown on unchecked.
     */
    public final Text load(InputStream input) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            int read;
            while ((read = input.read(buffer, 0, buffer.length)) > 0) {
                bytes.write(buffer, 0, read);
            }
            input.close();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        this.value = bytes.toByteArray();
        return this;
    }

    public final void set(Text source) {
        this.value = new Text(source).value;
    }

    public final void append(Text tail) {
        int size = Unit.getSize(this.value);
        int added = Unit.getSize(tail.value);
        byte[] joined = new byte[size + added];
        System.arraycopy(this.value, 0, joined, 0, size);
        System.arraycopy(tail.value, 0, joined, size, added);
        this.value = joined;
    }

    /**
     * pos may be the length, which appends.
     */
    public final void insert(int pos, byte ch) {
        int size = Unit.getSize(this.value);
        byte[] longer = new byte[size + 1];
        System.arraycopy(this.value, 0, longer, 0, pos);
        longer[pos] = ch;
        System.arraycopy(this.value, pos, longer, pos + 1, size - pos);
        this.value = longer;
    }

    public final void removeAt(int pos) {
        int size = Unit.getSize(this.value);
        byte[] shorter = new byte[size - 1];
        System.arraycopy(this.value, 0, shorter, 0, pos);
        System.arraycopy(this.value, pos + 1, shorter, pos, size - pos - 1);
        this.value = shorter;
    }

    /**
     * Characters from up to, but not including, to.
     */
    public final Text substring(int from, int to) {
        return new Text(this, from, to - from);
    }

    public final boolean equalsText(Text other) {
        int size = Unit.getSize(this.value);
        if (size != Unit.getSize(other.value)) {
            return false;
        }
        for (int i = 0; i < size; i++) {
            if (this.value[i] != other.value[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each byte is its own character code (ISO-8859-1), which needs no encoding support from the
     * device.
     */
    public final String toString() {
        int size = Unit.getSize(this.value);
        char[] chars = new char[size];
        for (int i = 0; i < size; i++) {
            chars[i] = (char) (this.value[i] & 255);
        }
        return new String(chars);
    }
}
