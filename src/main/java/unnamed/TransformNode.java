/*
 * Animates values through a tree of nodes. A type 3 node is a clock: update advances its time by a
 * duration scaled by its rate and passes the new time to each child in childNodes. A type 0 child
 * samples its keyframe table at that time, blending two keyframes when asked, into currentValues.
 * It then reports changes to its parent through onUpdate with its channel. Children are added
 * directly but removed by nulling their slot, and the list is compacted at the end of the owner's
 * next update.
 */
package unnamed;

import java.util.Vector;

public class TransformNode {
    /**
     * Non-zero once values 0 to 3 have been sent to the parent; while it is 0, every update sends
     * them.
     */
    public byte synced;
    /**
     * Type 3 only: while set, time does not advance and children are not updated.
     */
    public boolean paused;
    /**
     * Type 3 rate in 16.16 fixed point: 65536 passes durations unchanged, and 0 stops time.
     */
    public int scale;
    /**
     * 0 makes getCurrentPoint report values 0 to 3 alone; 1 adds the offsets held in 4 to 7.
     */
    public byte mode;
    /**
     * Type 3 clock value, given to children as their position.
     */
    public int time;

    public TransformNode parent;
    /**
     * May hold null slots between removeChild and the next compaction.
     */
    public Vector childNodes;

    /**
     * Channel id that type 0 nodes pass to their parent; for type 3 it carries the fractional part
     * of scaled time between updates.
     */
    public int offsetX;
    /**
     * 0 until the parent has been told about this node once, then 1.
     */
    public byte state;
    /**
     * update acts only for types 0 and 3.
     */
    public byte type;

    /**
     * 12 ints in 16.16 for types 0 and 2: 0 to 3 current values, 4 to 7 offsets, 8 to 11 the
     * values last sent to the parent.
     */
    public int[] currentValues;
    /**
     * Header then key times: [0] keyframe count, [1] channel count, [3] fraction bits of stored
     * values, [4] 1 to blend, [5] loop length or 0, [6 + k] start time of keyframe k;
     * Unit.loadKeyframe reads the stored values.
     */
    public short[] keyframes;
    /**
     * Set by removeChild so that update compacts null slots out of childNodes.
     */
    public boolean hasRemovals;

    /**
     * Reads fields in stream order for the type; type 3 replaces its whole child list, reading
     * each child as a full value.
     */
    public void readState(ObjectDeserializer data) {
        switch (type) {
            case 0:
            case 1:
            default:
                readParent(data);
                this.keyframes = (short[]) data.readValue((short) 25, false, false);
                break;
            case 2:
                readParent(data);
                break;
            case 3:
                this.time = data.readInt();
                this.paused = data.readBoolean();
                this.scale = data.input.readInt();
                Vector nodes = this.childNodes;
                int count = data.readInt();
                nodes.removeAllElements();
                nodes.ensureCapacity(count);

                for (int i = 0; i < count; ++i) {
                    TransformNode node = (TransformNode) data.readValue((short) -1, true, false);
                    nodes.addElement(node);
                }

                this.hasRemovals = false;
        }

    }

    public void showAll() {
        this.paused = false;
    }

    /**
     * Pauses the clock and rewinds it to 0.
     */
    public void hideAll() {
        this.time = 0;
        this.paused = true;
    }

    /**
     * Clears synced on each child whose type chain in Unit.parentTypes reaches 2, so that child's
     * next update resends its values even if they are unchanged; null slots fail instanceof and
     * are skipped.
     */
    public void rewind() {
        for (int i = 0; i < this.childNodes.size(); ++i) {
            TransformNode child = (TransformNode) this.childNodes.elementAt(i);
            if (child instanceof TransformNode) {
                // walk up the type hierarchy until type 2 or its root is reached
                byte kind = child.type;
                while (kind != 2 && kind != -1) {
                    kind = Unit.parentTypes[kind];
                }

                if (kind == 2) {
                    child.synced = 0;
                }
            }
        }

    }

    public final int getRate() {
        return this.scale;
    }

    /**
     * Reads the parent, the channel and the mode flag, in stream order.
     */
    public final void readParent(ObjectDeserializer data) {
        this.parent = (TransformNode) data.readValue((short) -1, true, false);
        this.offsetX = data.readInt();
        this.setMode(data.readBoolean());
    }

    /**
     * A child calls this with its channel: first with changed false when it starts reporting, then
     * with true each time its first four values differ from those last sent. It does nothing here.
     */
    public void onUpdate(int channel, boolean changed, TransformNode source) {
    }

    /**
     * Joins the game's root clock; addChild keeps out duplicates.
     */
    public final void activate() {
        Unit.root.game.rootTransform.addChild(this);
    }

    /**
     * Converts 16.16 values to integers by dropping the fraction. In mode 1 the value and offset
     * are summed before the shift, so 0x18000 + 0x8000 gives 2, not 1.
     */
    public final short[] getCurrentPoint() {
        int[] values = this.currentValues;
        if (this.mode == 0) {
            short x = (short) (values[0] >> 16);
            short y = (short) (values[1] >> 16);
            short width = (short) (values[2] >> 16);
            short height = (short) (values[3] >> 16);
            return Unit.makeRect(x, y, width, height);
        } else {
            short x = (short) (values[0] + values[4] >> 16);
            short y = (short) (values[1] + values[5] >> 16);
            short width = (short) (values[2] + values[6] >> 16);
            short height = (short) (values[3] + values[7] >> 16);
            return Unit.makeRect(x, y, width, height);
        }
    }

    public final void setOffsets(short dx, short dy) {
        this.currentValues[4] = dx << 16;
        this.currentValues[5] = dy << 16;
    }

    /**
     * This only nulls the slot; the root compacts its list on its next update.
     */
    public final void deactivate() {
        Unit.root.game.rootTransform.removeChild(this);
    }

    public final void setAllOffsets(short x, short y, short width, short height) {
        int[] values = this.currentValues;
        values[4] = x << 16;
        values[5] = y << 16;
        values[6] = width << 16;
        values[7] = height << 16;
    }

    /**
     * Sets mode to 1 when the flag differs from whether mode is 0, and resets state so the parent
     * is told again; nothing here sets mode back to 0.
     */
    public final void setMode(boolean value) {
        boolean isPlain = this.mode == 0;
        if (value != isPlain) {
            this.mode = 1;
            this.state = 0;
        }
    }

    /**
     * position is the owner's clock time and duration its step: type 0 uses only position, type 3
     * only duration.
     */
    public void update(int position, int duration) {
        switch (this.type) {
            case 0: {
                if (this.parent == null) {
                    return;
                }

                short[] frames = this.keyframes;
                int[] values = this.currentValues;
                int localTime = position;
                short channels = frames[1];
                short loopLength = frames[5];
                int[] table = Unit.keyValues;
                // Looping wraps the time into 0 to loopLength - 1, so position -3 with a loop of
                // 10 gives 7.
                if (loopLength != 0) {
                    int wrapped = position % loopLength;
                    if (wrapped < 0) {
                        wrapped += loopLength;
                    }
                    localTime = wrapped;
                }

                int frame = Unit.findKeyframe(localTime, frames);
                Unit.loadKeyframe(frame, table, 0, frames);
                if (frames[4] == 1) {
                    // blend between this keyframe and the next one in 16.16 fixed point
                    Unit.loadKeyframe(frame + 1, table, 4, frames);
                    int next = frame + 1;
                    int sampleTime = localTime;
                    short frameStart = frames[6 + frame];
                    int span = 0;
                    // From the last keyframe the span wraps to the first keyframe's start in the
                    // next loop; with no loop it stays 0, and the next keyframe is taken in full.
                    if (next >= frames[0]) {
                        if (frames[5] != 0) {
                            span = frames[5] - frameStart + frames[6];
                            if (localTime < frameStart) {
                                sampleTime = localTime + frames[5];
                            }
                        }
                    } else {
                        span = frames[6 + next] - frameStart;
                    }

                    int blend;
                    if (span == 0) {
                        blend = 65536;
                    } else {
                        // Keyframes at 10 and 20 with time 15 give a blend of 32768, halfway.
                        blend = (sampleTime - frameStart << 16) / span;
                    }

                    // Stored values have frames[3] fraction bits; shifting by 16 - frames[3] makes
                    // them 16.16, and rounding adds half a stored unit away from zero (frames[3] =
                    // 8 gives 128).
                    int shift = 16 - frames[3];
                    int rounding = 0;
                    if (shift > 0) {
                        rounding = 1 << shift - 1;
                    }

                    // The table holds this keyframe's values from entry 0 and the next keyframe's
                    // from entry 4.
                    for (int c = 0; c < channels; ++c) {
                        values[c] = (int) ((long) (table[c] << shift) * (65536 - blend) >> 16)
                                + (int) ((long) (table[4 + c] << shift) * blend >> 16);
                        values[c] = values[c] + (values[c] < 0 ? -rounding : rounding);
                    }
                } else {
                    for (int c = 0; c < channels; ++c) {
                        values[c] = table[c] << 16 - frames[3];
                    }
                }

                if (this.parent == null) {
                    return;
                }

                // The parent is told once, without a change, before the first values are sent.
                if (this.state == 0) {
                    this.parent.onUpdate(this.offsetX, false, this);
                    this.state = 1;
                }

                boolean changed;
                // Once synced, the parent is called only when one of the first four values differs
                // from the copy in 8 to 11.
                if (this.synced != 0) {
                    changed = false;
                    for (int c = 0; c < 4; ++c) {
                        if (this.currentValues[8 + c] != this.currentValues[c]) {
                            changed = true;
                            break;
                        }
                    }
                } else {
                    changed = true;
                }

                if (changed) {
                    this.parent.onUpdate(this.offsetX, true, this);

                    for (int c = 0; c < 4; ++c) {
                        this.currentValues[8 + c] = this.currentValues[0 + c];
                    }

                    this.synced = 1;
                }

                return;
            }
            case 1:
            case 2:
            default:
                break;
            case 3: {
                // Fractional time carries over in offsetX: rate 32768 with duration 3 gives step 1
                // and remainder 32768, then step 2 on the next duration 3, so 3 in total.
                int step = duration;
                if (!this.paused && this.scale != 0) {
                    if (this.scale != 65536) {
                        int scaled = (int) ((long) (duration << 16) * this.scale >> 16) + this.offsetX;
                        step = scaled >> 16;
                        this.offsetX = scaled - (step << 16);
                    }

                    this.time += step;
                    int now = this.time;
                    // Children added during this loop sit at or past size and get step 0.
                    int size = this.childNodes.size();

                    for (int i = 0; i < this.childNodes.size(); ++i) {
                        TransformNode child = (TransformNode) this.childNodes.elementAt(i);
                        if (child != null) {
                            if (i >= size) {
                                step = 0;
                            }

                            child.update(now, step);
                        }
                    }
                }

                // Null slots are filled with the last element, so child order is not kept;
                // compacting after the loop keeps indices stable while children update.
                if (this.hasRemovals) {
                    Vector nodes = this.childNodes;
                    int index;

                    while ((index = nodes.indexOf(null)) != -1) {
                        nodes.setElementAt(nodes.elementAt(nodes.size() - 1), index);
                        nodes.removeElementAt(nodes.size() - 1);
                    }

                    this.hasRemovals = false;
                }
            }
        }

    }

    /**
     * Resets state and synced so the next update announces this node and sends its values to the
     * new parent.
     */
    public final void attachTo(TransformNode parent, int channel) {
        this.parent = parent;
        this.offsetX = channel;
        this.state = 0;
        this.synced = 0;
    }

    public final void removeChild(TransformNode child) {
        int index = this.childNodes.indexOf(child);
        if (index >= 0) {
            this.childNodes.setElementAt(null, index);
            this.hasRemovals = true;
        }

    }

    /**
     * A child already present is not added twice.
     */
    public final void addChild(TransformNode child) {
        int index = this.childNodes.indexOf(child);
        if (index < 0) {
            this.childNodes.addElement(child);
        }

    }

    /**
     * Type 0 allocates its values and falls through to type 1's break. Types other than 0, 1 and 2
     * become clocks at rate 65536 with an empty list that grows by 32.
     */
    public TransformNode(int type) {
        this.type = (byte) type;
        switch (type) {
            case 0:
                this.currentValues = Unit.newIntArray(12);
            case 1:
                break;
            case 2:
                this.currentValues = Unit.newIntArray(12);
                break;
            default:
                this.scale = 65536;
                this.childNodes = new Vector(0, 32);
                this.offsetX = 0;
        }

    }

    /**
     * Sets the rate that getRate returns and that type 3 update scales durations by.
     */
    public void setLevel(int scale) {
        this.scale = scale;
    }
}
