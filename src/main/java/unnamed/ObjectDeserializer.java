/*
 * Reads a tree of serialized objects from a byte stream and caches loaded nodes by index. A root
 * built with kind 3 owns 47 node slots. loadNode creates the node for an index and loads its
 * listed children first. It then either resolves the node at once or queues it on
 * Unit.root.listeners, and unloadNode drops it again. resolveSelf moves a node through its load
 * states, reading counts and then each value through readValue, which builds typed objects or
 * resolves back references into children's values and this node's frame slots. The same integer
 * fields also act as a 3x4 fixed point matrix for computeOffsets.
 */
package unnamed;

public final class ObjectDeserializer {

    /**
     * Index into the parent's stats table that gives the stream position resolveSelf seeks to in
     * state 1.
     */
    public short argIndex;

    /**
     * Number of entries in values; readValue subtracts it when a back reference skips past this
     * node as a child. It is also the x coefficient of the vy row in computeOffsets.
     */
    public int valueCount;

    /**
     * Used length of children, and the x coefficient of the vz row in computeOffsets.
     */
    public int childCount;

    /**
     * Matrix coefficient: the y term of vx.
     */
    public int sizeX;

    /**
     * Matrix coefficient: the y term of vy; reset puts 1 << size here.
     */
    public int sizeY;

    /**
     * In resolveSelf, the next values slot to fill. On the root it starts at -1 and picks which
     * pair of entries loadNode uses for indices 14 and 15. It is also the y term of vz.
     */
    public int nodeIndex;

    /**
     * Cursor for getElement(-1), set back to 0 by loadNode and resolveSelf; also the z term of vx.
     */
    public int readIndex;

    /**
     * Matrix coefficient: the z term of vy.
     */
    public int sizeW;

    /**
     * Number of frame slots; back references that pass all children and stay below this count land
     * in frameValues. It is also the constant term of vx.
     */
    public int frameCount;

    /**
     * Next frameValues slot that readValue reserves for a new value; also the constant term of vy.
     */
    public int valueIndex;

    /**
     * Matrix coefficient: the constant term of vz.
     */
    public int offsetZ;

    /**
     * Matrix coefficient: the x term of vx.
     */
    public int maxSize;

    /**
     * Matrix coefficient: the z term of vz.
     */
    public int baseSize;

    /**
     * Top level values of a loaded node, filled in order by resolveSelf and read by getElement and
     * by back references from nodes that hold this one as a child.
     */
    public Object[] values;

    /**
     * Every value built while loading, in read order, so that later back references can reach it;
     * resolveSelf drops the array once loading ends.
     */
    public Object[] frameValues;

    /**
     * Nodes whose values come first in the back reference range; on the root, the 47 cached node
     * slots by index.
     */
    public ObjectDeserializer[] children;

    /**
     * 0 unloaded, 1 queued or about to resolve, 2 or 3 after the first flag is read, 4 reading
     * values, 6 loaded with values ready.
     */
    public byte nodeState;
    /**
     * Stream used by every read method; resolveSelf points it at the parent's cached unit and
     * clears it when done, while the root keeps its resource stream.
     */
    public Unit input;
    /**
     * Supplies the stream and the stats table that resolveSelf seeks into.
     */
    public Unit parentNode;

    /**
     * Reads one value in the stream's tagged form. For a new value the frameValues slot is
     * reserved before any nested reads, so nested values take later indices, and the finished
     * value is stored there at the end. The type id comes from the stream when readSid is set,
     * otherwise from defaultArg. Negative ids give boxed primitives, and unknown ids or -5 give
     * null but still use a slot.
     */
    public final Object readValue(short defaultArg, boolean readSid, boolean allowInline) {
        Object value;
        // tag 0: a new value follows, 1: null, otherwise a reference to an already read value
        short tag = readShort();
        if (tag == 0) {
            short sid = defaultArg;
            if (readSid) {
                sid = readShort();
            }
            int index = valueIndex;
            valueIndex = index + 1;
            Object[] slots = frameValues;

            switch (sid) {
                case -6:
                    value = new Integer(readInt());
                    break;
                case -5:
                default:
                    value = null;
                    break;
                case -4:
                    value = new Short(readShort());
                    break;
                case -3:
                    value = new Byte(readByte());
                    break;
                case -2:
                    value = new Boolean(readBoolean());
                    break;
                case 1:
                    value = new SceneNode(1);
                    ((SceneNode) value).readState(this);
                    break;
                case 2:
                    value = new Slot(1);
                    ((Slot) value).readState(this);
                    break;
                case 3:
                    value = new Slot(2);
                    ((Slot) value).readState(this);
                    break;
                case 4:
                    value = new SpriteFrames();
                    SpriteFrames holder = (SpriteFrames) value;
                    // The frame table is read as type 5 with no id in the stream, then the
                    // drawable with its id read from the stream.
                    holder.frameData = (short[]) this.readValue((short) 5, false, false);
                    holder.frame = (Drawable) this.readValue((short) -21, true, false);
                    break;
                case 5:
                    // Reads the frame count times 8 packed shorts, matching the 8 shorts per frame
                    // in SpriteFrames; a count of 3 reads 24.
                    value = readShortArray(readShort() << 3);
                    break;
                case 6:
                    value = new Blob(0);
                    Blob blob = (Blob) value;
                    // Blob picks packed or plain reading from its own packed field.
                    if (blob.packed != 0) {
                        blob.readPacked(this);
                        break;
                    } else {
                        blob.readState(this);
                        break;
                    }
                case 7:
                    // The length is count * 3 + 4 bytes, so a count of 2 reads 10 bytes.
                    value = readByteArray((readShort() * 3) + 4);
                    break;
                case 8:
                    value = readByteArray(readInt());
                    break;
                case 9:
                    value = new Unit(47);
                    ((Unit) value).readState(this);
                    break;
                case 10:
                    value = new Unit(7);
                    ((Unit) value).readState(this);
                    break;
                case 11:
                    value = new Blob(1);
                    Blob blob2 = (Blob) value;
                    if (blob2.packed != 0) {
                        blob2.readPacked(this);
                        break;
                    } else {
                        blob2.readState(this);
                        break;
                    }
                case 12:
                    value = new short[2];
                    short[] pair = (short[]) value;
                    pair[0] = readShort();
                    pair[1] = readShort();
                    break;
                case 13:
                    value = new short[3];
                    short[] trio = (short[]) value;
                    // Each byte is read as unsigned 0 to 255, so 0xFF gives 255, not -1.
                    trio[0] = (short) (readByte() & 255);
                    trio[1] = (short) (readByte() & 255);
                    trio[2] = (short) (readByte() & 255);
                    break;
                case 14:
                    value = new Unit(36);
                    ((Unit) value).readState(this);
                    break;
                case 15:
                    value = new Unit(0);
                    Unit unit = (Unit) value;
                    // levels is read as type 5 (8 shorts per entry); weights takes an int length,
                    // then that many packed shorts.
                    unit.levels = (short[]) this.readValue((short) 5, false, false);
                    unit.weights = new short[readInt()];
                    for (int i = 0; i < unit.weights.length; ++i) {
                        unit.weights[i] = readShort();
                    }
                    break;
                case 16:
                    value = new Text();
                    Text text = (Text) value;
                    // The byte length comes first as a packed short.
                    text.value = this.readByteArray(readShort());
                    break;
                case 17:
                    value = new Slot(0);
                    ((Slot) value).readState(this);
                    break;
                case 18:
                    value = new SceneNode(0);
                    ((SceneNode) value).readState(this);
                    break;
                case 19:
                    value = new SceneNode(2);
                    ((SceneNode) value).readState(this);
                    break;
                case 20:
                    value = new Slot(3);
                    ((Slot) value).readState(this);
                    break;
                case 21:
                    value = new SceneNode(3);
                    ((SceneNode) value).readState(this);
                    break;
                case 22:
                    value = new GameScreen(8);
                    ((GameScreen) value).readState(this);
                    break;
                case 23:
                    value = new TransformNode(3);
                    ((TransformNode) value).readState(this);
                    break;
                case 24:
                    value = new TransformNode(0);
                    ((TransformNode) value).readState(this);
                    break;
                case 25:
                    value = readShortArray(readShort());
                    break;
            }

            // Fills the slot reserved at the top, after any nested values have taken later slots.
            slots[index] = value;
        } else if (tag == 1) {
            value = null;
        } else {
            // The reference index is tag - 2. It is searched first through each non-null child's
            // values in child order, then through this node's frame slots. With children holding 5
            // and 3 values, tag 9 gives 7, which skips the first child (7 - 5 = 2) and returns the
            // second child's values[2].
            short remaining = (short) (tag - 2);
            int count = childCount;

            for (int i = 0; i < count; i++) {
                ObjectDeserializer child = children[i];

                if (child != null) {
                    if (remaining < child.valueCount) {
                        return child.values[remaining];
                    }

                    remaining = (short) (remaining - child.valueCount);
                }
            }

            // Indices past frameCount give null.
            if (remaining < frameCount) {
                value = frameValues[remaining];
            } else {
                value = null;
            }
        }

        return value;
    }

    /**
     * Any non-zero byte reads as true.
     */
    public final boolean readBoolean() {
        return this.input.readByte() != 0;
    }

    /**
     * Turns the matrix fields into a scaled identity: the diagonal becomes 1 << size and
     * everything else 0. After reset(16), computeOffsets(out, 3, 4, 5, 16) yields (3, 4, 5).
     */
    public final void reset(int size) {
        maxSize = 1 << size;
        sizeY = 1 << size;
        baseSize = 1 << size;
        valueCount = 0;
        childCount = 0;
        sizeX = 0;
        nodeIndex = 0;
        readIndex = 0;
        sizeW = 0;
        frameCount = 0;
        valueIndex = 0;
        offsetZ = 0;
    }

    /**
     * Applies the 3x4 matrix held in the fields to (x, y, z): each output is three products
     * shifted right by scale plus a constant term. The products are taken in long so that a 16.16
     * coefficient times a large coordinate does not overflow before the shift.
     */
    public final void computeOffsets(Vec3 output, int x, int y, int z, int scale) {
        output.vx = (int) (((long) maxSize * (long) x) >> scale) + (int) (((long) sizeX * (long) y) >> scale) + (int) (((long) readIndex * (long) z) >> scale) + frameCount;
        output.vy = (int) (((long) valueCount * (long) x) >> scale) + (int) (((long) sizeY * (long) y) >> scale) + (int) (((long) sizeW * (long) z) >> scale) + valueIndex;
        output.vz = (int) (((long) childCount * (long) x) >> scale) + (int) (((long) nodeIndex * (long) y) >> scale) + (int) (((long) baseSize * (long) z) >> scale) + offsetZ;
    }

    /**
     * Index -1 reads values in order and advances readIndex; any other index reads directly
     * without moving the cursor.
     */
    public final Object getElement(int index) {
        if (index == -1) {
            index = this.readIndex++;
        }
        return this.values[index];
    }

    // variable length value: the lowest bit of each byte tells whether another byte follows
    private short readPackedShort() {
        byte first = readByte();
        // The shift is arithmetic, so a single byte gives -64 to 63: 0x06 gives 3 and 0xFE gives
        // -1.
        int value = first >> 1;

        if ((first & 1) != 0) {
            byte second = readByte();
            // Bits 1 to 7 of the second byte become bits 7 to 13, replacing the first byte's sign
            // bits; 0x05 0x04 gives 2 | 256 = 258.
            value = second << 6 & ~0x7f | value & 0x7f;

            if ((second & 1) != 0) {
                // The third byte supplies bit 14 and up, including the sign. Its low bit is masked
                // away, so no fourth byte is read, and only bits 14 and 15 survive the cast to
                // short.
                value = readByte() << 13 & ~0x3fff | value & 0x3fff;
            }
        }

        return (short) value;
    }

    /**
     * Returns a cached node to state 0 and empties its slot. A node still loading is taken off the
     * listener list, a loaded one loses its values, and an unloaded one is left as it is. The slot
     * is cleared even if it was already empty. Nodes that list this one in their own children keep
     * their reference to it.
     */
    public final void unloadNode(int index) {
        ObjectDeserializer child = this.children[index];
        boolean loaded;

        if (child != null) {
            loaded = child.nodeState == 6;

            if (loaded || child.nodeState != 6 && child.nodeState != 0) {
                if (child.nodeState != 6 && child.nodeState != 0) {
                    Unit.root.listeners.removeElement(child);
                    child.nodeState = 0;
                } else {
                    child.values = null;
                    child.nodeState = 0;
                }
            }
        }

        this.children[index] = null;
        System.gc();
    }

    /**
     * Advances the node through its load states within one call. State 1 seeks to stats[argIndex]
     * in the parent's prepared cached stream and reads a flag: true gives 2, false gives 3. State
     * 3 reads the value and frame counts and allocates both arrays. State 4 reads each top level
     * value with its type id from the stream. State 2 reads nothing more.
     */
    public final void resolveSelf() {
        Unit parent = this.parentNode;
        parent.prepare();

        Unit cache = parent.cachedUnit;
        if (this.nodeState == 1) {
            cache.seek(parent.stats[this.argIndex]);
        }

        this.input = cache;

        if (this.nodeState == 1) {
            boolean cached = this.readBoolean();
            this.nodeState = (byte) (cached ? 2 : 3);
        }

        // count stays 0 unless state 3 ran in this same call, and it bounds the state 4 loop.
        int count = 0;
        int i;
        if (this.nodeState == 3) {
            i = this.readInt();

            int j;
            // Skips an int-counted list of packed shorts that this reader does not keep.
            for (j = 0; j < i; ++j) {
                this.readShort();
            }

            count = this.readInt();
            this.valueCount = count;
            this.values = new Object[count];
            this.frameCount = this.readInt();
            this.frameValues = new Object[this.frameCount];
            this.valueIndex = 0;
            this.nodeIndex = 0;
            this.nodeState = 4;
        }

        if (this.nodeState == 4) {
            while (this.nodeIndex < count) {
                this.values[this.nodeIndex] = this.readValue((short) 0, true, true);
                ++this.nodeIndex;
            }

            // Frame slots were needed only to resolve back references during this load; values
            // stay, and getElement starts again from 0.
            this.readIndex = 0;
            this.frameValues = null;
            this.nodeState = 6;
        }

        this.input = null;
    }

    /**
     * Reads count big-endian ints from 4 * count bytes; only the top byte keeps its sign, so bytes
     * 00 00 01 02 give 258 and FF FF FF FF give -1.
     */
    public final int[] readIntArray(int count) {
        byte[] data = new byte[count * 4];
        this.input.readBytes(data, 0, count * 4);
        int[] result = new int[count];
        int i = 0;
        int offset = 0;
        int limit = count << 2;

        while (offset < limit) {
            result[i] = data[offset] << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | (data[offset + 3] & 255);
            offset += 4;
            ++i;
        }

        return result;
    }

    /**
     * Each element is a packed short, so the number of bytes consumed depends on the values.
     */
    private short[] readShortArray(int count) {
        short[] result = new short[count];

        for (int i = 0; i < count; i++) {
            result[i] = this.readPackedShort();
        }

        return result;
    }

    public final short readShort() {
        return this.readPackedShort();
    }

    public final byte[] readByteArray(int count) {
        Unit stream = this.input;
        byte[] result = new byte[count];
        stream.readBytes(result, 0, count);
        return result;
    }

    public final byte readByte() {
        return this.input.readByte();
    }

    public final int readInt() {
        return this.input.readInt();
    }

    /**
     * Loads a ObjectDeserializer node with a specific index.
     */
    public final ObjectDeserializer loadNode(int index, boolean deferred) {
        // Nodes are cached in children by index; an existing entry is reused, and only its load
        // state is checked below.
        ObjectDeserializer node = this.children[index];
        if (node == null) {
            int entry;
            int offset;
            int[] childIndices;
            switch (index) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 26:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                    // Plain nodes come straight from the stream by the same index.
                    node = this.input.createNode(index);
                    break;
                case 14:
                case 15:
                    Unit stream = this.input;
                    entry = index;
                    // When the root has a selection in nodeIndex, indices 14 and 15 map to a pair
                    // of entries from 47 on: nodeIndex 2 with index 15 gives 47 + 4 + 1 = 52. With
                    // nodeIndex -1 the index itself is used.
                    if (-1 != this.nodeIndex) {
                        offset = this.nodeIndex * 2;
                        entry = 47 + offset + (index - 14);
                    }

                    node = stream.createNode(entry);
                    break;
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                    node = this.input.createNode(index);
                    break;
                case 24:
                    // Composite nodes load their listed children first, so those children's values
                    // come first in the composite's back reference range.
                    node = this.loadNodeWithChildren(index, 2, new int[]{0, 13}, deferred);
                    break;
                case 25:
                    node = this.loadNodeWithChildren(index, 1, new int[]{24}, deferred);
                    break;
                case 27:
                    node = this.input.createNode(27);
                    break;
                case 28:
                    node = this.loadNodeWithChildren(index, 2, new int[]{24, 25}, deferred);
                    break;
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                    childIndices = new int[]{24, 25, 15};
                    node = this.loadNodeWithChildren(index, 3, childIndices, deferred);
                    break;
                case 46:
                    childIndices = new int[]{24, 14};
                    node = this.loadNodeWithChildren(index, 2, childIndices, deferred);
            }
        }

        boolean skip;

        // a node that is neither unloaded (0) nor loaded (6) is still being loaded
        skip = node.nodeState != 6 && node.nodeState != 0;

        if (!skip) {
            skip = node.nodeState == 6;

            // An unloaded node is marked 1 and then either queued on the shared listener list or
            // resolved now; nodes that are loading or loaded come back unchanged.
            if (!skip) {
                if (deferred) {
                    node.nodeState = 1;
                    Unit.root.listeners.addElement(node);
                } else {
                    node.nodeState = 1;
                    node.resolveSelf();
                }
            }
        }

        // Each fetch rewinds the getElement cursor, and the node is stored back even when it came
        // from the cache.
        node.readIndex = 0;
        this.children[index] = node;
        return node;
    }

    /**
     * Builds a node whose children are fetched through this root's cache by index with the same
     * deferred flag, so deferred children may still be loading. n must not exceed the length of
     * childIndices.
     */
    private ObjectDeserializer loadNodeWithChildren(int index, int n, int[] childIndices, boolean deferred) {
        ObjectDeserializer node = this.input.createNode(index);
        node.childCount = n;
        node.children = new ObjectDeserializer[node.childCount];

        for (int i = 0; i < n; ++i) {
            ObjectDeserializer subNode = this.loadNode(childIndices[i], deferred);
            node.children[i] = subNode;
        }

        return node;
    }

    /**
     * kind 3 builds the root: 47 node slots, no selection (nodeIndex -1) and the resource stream
     * as input. kind 1 sets state 0 and then falls into kind 2's empty branch. Kinds not listed
     * zero all the matrix fields.
     */
    public ObjectDeserializer(int kind) {
        switch (kind) {
            case 0:
                this.frameCount = 0;
                this.nodeIndex = 0;
                break;
            case 1:
                this.nodeState = 0;
            case 2:
                break;
            case 3:
                this.children = new ObjectDeserializer[47];
                this.frameCount = -1;
                this.nodeIndex = -1;
                this.input = new Unit(new Text().load(Unit.resource("simsbowling")), 32);
                break;
            default:
                this.maxSize = 0;
                this.valueCount = 0;
                this.childCount = 0;
                this.sizeX = 0;
                this.sizeY = 0;
                this.nodeIndex = 0;
                this.readIndex = 0;
                this.sizeW = 0;
                this.baseSize = 0;
                this.frameCount = 0;
                this.valueIndex = 0;
                this.offsetZ = 0;
        }

    }

    public ObjectDeserializer(int frameCount, int nodeIndex) {
        this.frameCount = frameCount;
        this.nodeIndex = nodeIndex;
    }
}
