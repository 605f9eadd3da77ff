/*
 * Rebuilds a PNG in memory from a compact record and decodes it into an Image, keeping width and
 * height in regionY and regionW. readState assembles the signature, IHDR, a gap for PLTE, an
 * optional tRNS, IDAT and IEND; decodeImage then fills the gap with a palette. readPacked and
 * loadImageData recolour a base's kept bytes with another palette, writing into that base's array
 * in place.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Blob extends Drawable {
    public byte packed;
    public Image image;
    public Drawable base;
    
    private void copyFrom(Drawable base, byte[] palette) {
        decodeImage(base.data, palette);
        this.data = null;
    }

    public final void readState(ObjectDeserializer r) {
        int payloadLen = r.readInt();
        short fileCount = r.readShort();
        short prefixLen = r.readShort();
        boolean keepData = r.readBoolean();
        // Offset 33 ends the 8-byte signature and the IHDR chunk (8 header bytes, 13 data, 4 CRC);
        // the PLTE gap is 3 bytes per colour plus 12 for length, name and CRC.
        int prefixOffset = 33;
        int filePayloadLen = fileCount * 3;
        if (fileCount > 0) {
            filePayloadLen += 12;
            prefixOffset = 33 + filePayloadLen;
        }
        if (prefixLen > 0) {
            prefixOffset += prefixLen + 12;
            // The tRNS data and CRC come from the same stream, so they are taken out of the IDAT
            // length.
            payloadLen -= prefixLen + 4;
        }
        byte[] d = new byte[prefixOffset + (4 + payloadLen - 21 + 12 + 4)];
        int pos = Unit.copyStream(r, 17, d, Unit.putString("\211PNG\r\n\032\n\0\0\0\rIHDR", d, 0)) + filePayloadLen;
        if (prefixLen > 0) {
            d[pos++] = 0;
            d[pos++] = 0;
            d[pos++] = (byte) (prefixLen >>> 8);
            d[pos++] = (byte) (prefixLen & 0xff);
            pos = Unit.copyStream(r, prefixLen + 4, d, Unit.putString("tRNS", d, pos));
        }
        Unit.putString("\0\0\0\0IEND\256B`\202", d, Unit.copyStream(r, payloadLen - 21, d, Unit.putString("IDAT", d, Unit.copyStream(r, 4, d, pos))));
        
        decodeImage(d, (byte[]) r.readValue((short) 7, false, false));
        
        if (!keepData) {
            d = null;
        }
        this.data = d;
    }

    public final void readPacked(ObjectDeserializer r) {
        Drawable base = (Drawable) r.readValue((short) -21, true, false);
        regionY = base.regionY;
        regionW = base.regionW;
        copyFrom(base, (byte[]) r.readValue((short) 7, false, false));
        this.base = base;
    }

    private void decodeImage(byte[] prefix, byte[] palette) {
        // The palette array ends in its 4-byte CRC: 16 colours give 52 bytes and a chunk length of
        // 48.
        int len = palette.length - 4;
        int high = len >>> 8;
        prefix[33] = 0;
        prefix[34] = 0;
        prefix[35] = (byte) high;
        prefix[36] = (byte) len;
        Unit.putString("PLTE", prefix, 37);
        System.arraycopy(palette, 0, prefix, 41, palette.length);
        Image i = Image.createImage(prefix, 0, prefix.length);
        this.regionY = (short) i.getWidth();
        this.regionW = (short) i.getHeight();
        this.image = i;
    }

    public Blob(int index) {
        super(0);
        packed = (byte) index;
    }

    public final Image getImage() {
        return image;
    }

    public final void loadImageData(byte[] bytes) {
    	// Only a packed Blob has a base whose bytes can be recoloured.
    	if (packed != 0) {
    	    copyFrom(base, bytes);
    	}
    }
}
