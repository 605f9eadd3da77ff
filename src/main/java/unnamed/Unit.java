package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The core object; the kind given to the constructor (kept in type) picks its role:
 *  0 font (sid 15)                       1 root (Unit.root)            2 lane sprite: the ball
 *  3 save manager                        4 asset (screen bounds)       5 sound manager (sharedUnit)
 *  6 sound channel                       7 reserved resource (sid 10)  9 profile pool
 * 10 rival's result                     11 throw trajectory (Career.track)
 * 12 table unit (only reset)            15 match data (dataUnit)      16 human player
 * 18 computer player                    19 rival                      28 profile (settings)
 * 32 resource archive                   36 table (sid 14)             37 aux unit (no members)
 * 40 player hop, given to showAnimation 46 lane sprite: a pin          47 sound clip (sid 9)
 * 48 record store record                8, 20, 23, 27, 29, 33, 39, 45 player figures (MenuScreen)
 */
public final class Unit {
    public static BowlingMIDlet app;
    public static Unit root;
    public static Unit asset;
    public static Drawable viewSprite;
    public static Object screenLock = new Object();
    public static boolean needsRepaint;
    public static boolean pendingRedraw;
    /**
     * Parent type of each TransformNode type (-1 ends): a keyframe track (0) counts as a reporting
     * node (2), so rewind makes it report again.
     */
    public static byte[] parentTypes = {2, -1, -1, -1};
    /**
     * Scratch for TransformNode: key k at 0..3, key k + 1 at 4..7.
     */
    public static int[] keyValues = new int[8];

    private static Unit sound;
    private static final Object soundLock = new Object();
    private static Thread soundThread;
    private static int soundDepth;
    private static final Random random = new Random();
    private static final String[] MIMES = {"audio/x-wav", "audio/midi"};
    /**
     * Neighbours of each pin (bit i is pin i + 1) in the triangle 7-8-9-10 / 4-5-6 / 2-3 / 1.
     */
    private static final short[] PIN_NEIGHBOURS = {6, 29, 51, 210, 430, 788, 136, 344, 688, 288};
    private static final byte[] FIGURES = {29, 23, 39, 20, 8, 45, 33, 27};
    private static final int[] FIGURE_COLOURS = {0xc03030, 0x3060c0, 0x30a040, 0xc0a020, 0x8040a0, 0x20a0a0, 0xe07020, 0x606060};

    public byte type;
    /** Root: screens built. Record: opened and read. Profile: a saved flag. Result: the rival's result is in. */
    public boolean ready;
    /** Root: the application is shown, so it may vibrate. Sound manager and channel: sound is held back. */
    public boolean alive;
    /** Profile: a game was interrupted. Result: the rival gave up. */
    public boolean paused;
    /** Save manager: there is something to save. Profile: a saved flag. Record: opened for writing. */
    public boolean dirtyFlag;

    // root
    public GameScreen game;
    public Vector listeners;
    public Vector scenes;
    public int timerValue;
    // asset
    public short[] screenBounds;

    // byte streams (archive 32, records 48): data is read and written at offset
    public byte[] data;
    public int offset;
    public RecordStore store;
    // archive: offset of each entry; sound manager: fill stamp of each cached clip
    public int[] stats;
    public Unit cachedUnit;
    // save manager: flags[slot][part] marks a missing or unreadable store; data[part] is its slot
    public boolean[][] flags;

    // font
    public short[] levels;
    public short[] weights;

    // profile, match data, tables and trajectory
    public int[] tables;
    public int[] values;
    public int[] accum;
    public int[] volume;
    public int soundOn;
    public int stepCount;
    public int lastLevel;
    public int bias;
    public int wins;
    public int totals;
    public int stage;
    public int cap;
    public int limit;
    public int current;
    public int titleList;
    public boolean zoom;
    public boolean vibration;
    public Text name;
    public Unit pool;
    public Unit result;
    public RaceStats raceStats;
    public Career career;

    // players
    public int pos;
    public int noAnimation;
    public int timer;
    public short pinMask;
    public short lastPins;

    // lane sprites
    public Vec3 position;
    public Vec3 start;
    public Vec3 end;
    public Slot label;

    // sound
    public Unit[] channels;
    public Unit[] children;
    public Unit owner;
    public Player player;
    public byte mime;
    public boolean loop;

    // player figures
    public Controller[] cells;
    public SceneNode highlight;
    public TransformNode motion;

    public Unit(int kind) {
        type = (byte) kind;
        reset();
    }

    /**
     * A player read back by RaceStats.readSnapshot; tag is the byte writeTo put first (0 for a
     * human).
     */
    public Unit(int tag, int kind) {
        this(kind);
    }

    /**
     * A human player: tag as above, then as for the computer player.
     */
    public Unit(int tag, int pos, int figure, int noAnimation, int games, int kind) {
        this(pos, figure, noAnimation, games, kind);
    }

    /**
     * A player: its place in the match, figure (0..7), 1 to skip the animations, and the
     * games of the match.
     */
    public Unit(int pos, int figure, int noAnimation, int games, int kind) {
        this(kind);
        this.pos = pos;
        this.cap = figure;
        this.noAnimation = noAnimation;
        this.limit = games;
    }

    /**
     * The resource archive over the file's bytes.
     */
    public Unit(Text file, int kind) {
        this(kind);
        data = file.value;
    }

    /**
     * A record store's record: mode 0 reads record 1 of an existing store (ready tells whether it
     * could), any other mode collects writes that closeRecord stores.
     */
    public Unit(Text path, byte mode, int kind) {
        this(kind);
        dirtyFlag = mode != 0;
        try {
            store = RecordStore.openRecordStore(toName(path), dirtyFlag);
            if (!dirtyFlag) {
                data = store.getRecord(1);
            }
            ready = true;
        } catch (Exception e) {
            ready = false;
        }
    }

    /**
     * Back to the state a new unit of this kind has.
     */
    public final void reset() {
        switch (type) {
            case 1:
                alive = true;
                scenes = new Vector();
                break;
            case 2:
            case 46:
                position = new Vec3();
                start = new Vec3();
                end = new Vec3();
                break;
            case 3:
                flags = new boolean[1][2];
                data = new byte[2];
                break;
            case 4:
                screenBounds = makeRect((short) 0, (short) 0, (short) 240, (short) 320);
                break;
            case 5:
                channels = new Unit[] {new Unit(6)};
                children = new Unit[4];
                stats = new int[4];
                break;
            case 9:
                values = new int[0];
                break;
            case 15:
                // values 0..1 are the career's saved values, 2..5 the throw the game scene sets up:
                // aim (board), spin, speed and the thrower's skill
                career = new Career();
                tables = new int[2];
                values = new int[6];
                break;
            case 16:
            case 18:
                raceStats = new RaceStats(0);
                break;
            case 19:
                result = new Unit(10);
                break;
            case 28:
                tables = new int[2];
                values = new int[2];
                accum = new int[2];
                volume = new int[2];
                pool = new Unit(9);
                name = toText("");
                break;
            case 40:
                {
                    // the figure hops 4 pixels up and back twice a second
                    short[] keys = newShortArray((short) 2, (byte) 2, (byte) 0, (byte) 0);
                    keys[4] = 1;
                    keys[5] = 500;
                    applyOffsets(0, (short) 0, new int[2], keys);
                    applyOffsets(1, (short) 250, new int[] {0, -4}, keys);
                    motion = new TransformNode(0);
                    motion.keyframes = keys;
                    break;
                }
            default:
                break;
        }
    }

    // ---- text helpers

    public static Text toText(String s) {
        byte[] bytes = new byte[s.length()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) s.charAt(i);
        }
        return new Text(bytes);
    }

    public static Text createText(String s) {
        return toText(s);
    }

    /**
     * Characters up to the first 0 byte.
     */
    public static int getSize(byte[] t) {
        int n = 0;
        while (n < t.length && t[n] != 0) {
            n++;
        }
        return n;
    }

    public static int measureLength(byte[] chars) {
        return getSize(chars);
    }

    /**
     * A score cell: -1 empty, 10 strike, 11 spare, 12 foul, else the pins.
     */
    public static Text numberText(int value) {
        switch (value) {
            case -1:
                return toText("");
            case 10:
                return toText("X");
            case 11:
                return toText("/");
            case 12:
                return toText("F");
            default:
                return new Text(value);
        }
    }

    /**
     * out becomes template with its first '%' replaced by arg (arg follows when there is none).
     */
    public static void copy(Text out, Text template, Text arg) {
        int n = getSize(template.value);
        int at = 0;
        while (at < n && template.value[at] != '%') {
            at++;
        }
        out.set(template.substring(0, at));
        out.append(arg);
        if (at < n) {
            out.append(template.substring(at + 1, n));
        }
    }

    /**
     * x of a line in its box for Slot.alignment 0 left, 1 centre, 2 right.
     */
    public static short align(byte alignment, short boxW, short lineW) {
        if (alignment == 1) {
            return (short) ((boxW - lineW) / 2);
        }
        return alignment == 2 ? (short) (boxW - lineW) : 0;
    }

    /**
     * Language of a two-letter code (GameScreen.selectLanguage's numbers), 0 if it has no texts.
     */
    public static byte parseLang(String code) {
        String[] codes = {"de", "it", "es", "en", "fr"};
        byte[] languages = {3, 4, 5, 7, 8};
        for (int i = 0; i < codes.length; i++) {
            if (codes[i].equals(code.toLowerCase())) {
                return languages[i];
            }
        }
        return 0;
    }

    public static int putString(String s, byte[] d, int p) {
        for (int i = 0; i < s.length(); i++) {
            d[p + i] = (byte) s.charAt(i);
        }
        return p + s.length();
    }

    public static int copyStream(ObjectDeserializer r, int n, byte[] d, int p) {
        r.input.readBytes(d, p, n);
        return p + n;
    }

    // ---- storage and resources

    /**
     * Record store name of a part (0 progress, 1 settings) in a save slot.
     */
    public static Text getPath(int part, byte slot) {
        Text path = toText(part == 0 ? "progress" : "settings");
        path.append(new Text(slot));
        return path;
    }

    public static String toName(Text t) {
        return t.toString();
    }

    public static InputStream resource(String name) {
        return Unit.class.getResourceAsStream("/" + name);
    }

    /**
     * Saving waits until start-up has built the data it writes.
     */
    public static boolean isReady() {
        return root.ready;
    }

    /**
     * A game is under way or the career has gone past its start.
     */
    public static boolean hasProgress() {
        Unit data = root.game.dataUnit;
        return data.raceStats != null || data.limit != 0;
    }

    /**
     * Drops the game in progress.
     */
    public static void resetSession() {
        GameScreen game = root.game;
        game.dataUnit.raceStats = null;
        game.dataUnit.stage = 0;
        game.profile.paused = false;
    }

    public static Unit getMain() {
        return root;
    }

    // ---- screens and focus

    /**
     * Makes s the top scene: the one below is hidden, s is shown on the layer and takes input.
     */
    public static void pushScreen(byte layer, RaceScene s, int arg) {
        GameScreen game = root.game;
        if (game.dialog != null) {
            game.dialog.setEnabled(false);
        }
        root.scenes.addElement(s);
        game.dialog = s;
        game.addLayer(s, layer);
        s.setEnabled(true);
        game.swapController(s);
    }

    /**
     * Closes the top scene; the one below (if any) is shown and takes input, else the game does.
     * Each call removes the scene in game.dialog, so a loop until dialog is null ends.
     */
    public static void popScreen(int code) {
        GameScreen game = root.game;
        RaceScene top = game.dialog;
        if (top != null) {
            root.scenes.removeElement(top);
            top.attach((SceneNode) null);
            game.removeLayer(top);
        }
        game.dialog = root.scenes.isEmpty() ? null : (RaceScene) root.scenes.lastElement();
        if (game.dialog != null) {
            game.dialog.setEnabled(true);
            game.swapController(game.dialog);
        } else {
            game.swapController(game);
        }
    }

    /**
     * Focus events: old and its parents lose focus (-128, 0) up to the common ancestor, then the
     * nodes below it down to nu gain it (-128, 1). depthDiff is nu's depth minus old's.
     */
    public static void swapIndex(Controller old, Controller nu, int depthDiff) {
        if (old == nu) {
            return;
        }
        if (depthDiff <= 0) {
            old.onEvent(old, -128, 0);
        }
        // the deeper side steps up alone until both are at the same depth, then both step up
        swapIndex(depthDiff <= 0 ? old.parent : old, depthDiff >= 0 ? nu.parent : nu,
                depthDiff < 0 ? depthDiff + 1 : depthDiff > 0 ? depthDiff - 1 : 0);
        if (depthDiff >= 0) {
            nu.onEvent(nu, -128, 1);
        }
    }

    // ---- the match

    /**
     * The player on this device.
     */
    public static Unit getCurrent() {
        return root.game.dataUnit.raceStats.players[0];
    }

    /**
     * Index of the player with the higher score (0 on a tie).
     */
    public static int pickWinner() {
        Unit[] players = root.game.dataUnit.raceStats.players;
        return players[1].raceStats.cursorX > players[0].raceStats.cursorX ? 1 : 0;
    }

    /**
     * One of a..b at random.
     */
    public static int pickIndex(short a, short b) {
        return a + random.nextInt(b - a + 1);
    }

    /**
     * A skill as Career.prepare takes it (0..3).
     */
    public static byte asSkill(int level) {
        return (byte) (level < 0 ? 0 : level > 3 ? 3 : level);
    }

    public static boolean isBitSet(short m, int i) {
        return ((m >> i) & 1) != 0;
    }

    /**
     * A split: with the head pin down (bit i = pin i + 1 down), the pins left standing fall into
     * two or more groups that do not touch.
     */
    public static boolean isSplit(short pins) {
        int standing = ~pins & 1023;
        if ((pins & 1) == 0 || standing == 0) {
            return false;
        }
        int group = standing & -standing;
        int grown;
        do {
            grown = group;
            for (int i = 0; i < 10; i++) {
                if ((group & 1 << i) != 0) {
                    group |= PIN_NEIGHBOURS[i] & standing;
                }
            }
        } while (group != grown);
        return group != standing;
    }

    // ---- geometry and arrays

    public static short[] pack(short a, short b) {
        return new short[] {a, b};
    }

    public static short[] unpack(short[] p) {
        return pack(p[0], p[1]);
    }

    public static void unpackInto(short[] p, short[] out) {
        out[0] = p[0];
        out[1] = p[1];
    }

    public static short[] packRect(short x, short y, short w, short h) {
        return makeRect(x, y, w, h);
    }

    public static void unpackRect(short[] r, short[] out) {
        System.arraycopy(r, 0, out, 0, 4);
    }

    public static short[] makeRect(short x, short y, short w, short h) {
        return new short[] {x, y, w, h};
    }

    /**
     * Controller coordinates already are screen coordinates.
     */
    public static short[] projectPosition(short x, short y) {
        return pack(x, y);
    }

    public static short[][] newShortTable(int n) {
        return new short[n][4];
    }

    public static int[] newIntArray(int n) {
        return new int[n];
    }

    // ---- keyframes: [0] keys K, [1] channels C, [2] unused, [3] fraction bits, [4] 1 to
    // interpolate, [5] loop length, [6 + k] time of key k, then the values at 6 + K + k * C + c

    public static short[] newShortArray(short keys, byte channels, byte unused, byte fraction) {
        short[] h = new short[6 + keys + keys * channels];
        h[0] = keys;
        h[1] = channels;
        h[2] = unused;
        h[3] = fraction;
        return h;
    }

    /**
     * Key k at time t with the pixel values v.
     */
    public static void applyOffsets(int k, short t, int[] v, short[] h) {
        h[6 + k] = t;
        for (int c = 0; c < h[1]; c++) {
            h[6 + h[0] + k * h[1] + c] = (short) (v[c] << h[3]);
        }
    }

    /**
     * The last key that starts at or before t; before the first key, the last one of a loop.
     */
    public static int findKeyframe(int t, short[] h) {
        if (t < h[6]) {
            return h[5] != 0 ? h[0] - 1 : 0;
        }
        int k = h[0] - 1;
        while (h[6 + k] > t) {
            k--;
        }
        return k;
    }

    /**
     * Past the last key a loop goes on with key 0 and anything else holds the last key.
     */
    public static void loadKeyframe(int k, int[] out, int off, short[] h) {
        if (k >= h[0]) {
            k = h[5] != 0 ? 0 : h[0] - 1;
        }
        for (int c = 0; c < h[1]; c++) {
            out[off + c] = h[6 + h[0] + k * h[1] + c];
        }
    }

    /**
     * Starts n at time t on the game's update list.
     */
    public static void playNode(TransformNode n, int t) {
        root.game.addLayer(n);
        n.time = t;
        n.showAll();
        n.update(0, 0);
    }

    // ---- sound

    public static Unit sharedUnit() {
        if (sound == null) {
            sound = new Unit(5);
        }
        return sound;
    }

    /**
     * The unit whose alive allows vibration.
     */
    public static Unit sharedOwner() {
        return root;
    }

    /**
     * The sound cache lock; the thread that holds it may take it again.
     */
    public static void lockSound() {
        synchronized (soundLock) {
            Thread me = Thread.currentThread();
            while (soundThread != null && soundThread != me) {
                try {
                    soundLock.wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
            soundThread = me;
            soundDepth++;
        }
    }

    public static void unlockSound() {
        synchronized (soundLock) {
            if (soundThread == Thread.currentThread() && --soundDepth == 0) {
                soundThread = null;
                soundLock.notifyAll();
            }
        }
    }

    /**
     * Manager: forgets a cached clip.
     */
    public final void evict(Unit clip) {
        for (int i = 0; i < children.length; i++) {
            if (children[i] == clip) {
                children[i] = null;
            }
        }
    }

    /**
     * Channel: stops its clip and rewinds it.
     */
    public final void restartMusic() {
        if (owner != null && owner.player != null) {
            try {
                owner.player.stop();
                owner.player.setMediaTime(0);
            } catch (Exception e) {
                // a clip that cannot stop is left as it is
            }
        }
    }

    /**
     * Channel: whether the next clip loops.
     */
    public final void setLooping(boolean loop) {
        this.loop = loop;
    }

    /**
     * Channel: takes clip (null only detaches; a playing clip goes on). A clip that is not playing
     * gets the loop setting and starts from its beginning.
     */
    public final void attachUnit(Unit clip) {
        owner = clip;
        if (clip != null) {
            clip.loop = loop;
            if (clip.player != null && clip.player.getState() != Player.STARTED) {
                try {
                    clip.player.setLoopCount(loop ? -1 : 1);
                    clip.player.setMediaTime(0);
                } catch (Exception e) {
                    // kept as it was
                }
            }
        }
    }

    /**
     * Clip: the Player's state, made (realized) on first use and again once closed (the
     * emulator's MIDI Player closes itself at the end of the clip); 0 (closed) if it cannot be made.
     */
    public final int getPlayerState() {
        if (player == null || player.getState() == Player.CLOSED) {
            openPlayer();
        }
        return player == null ? Player.CLOSED : player.getState();
    }

    /**
     * Clip: a realized Player over its bytes, or none; never throws.
     */
    public final void openPlayer() {
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(data), mimeType());
            player.realize();
            player.setLoopCount(loop ? -1 : 1);
        } catch (Exception e) {
            if (player != null) {
                player.close();
            }
            player = null;
        }
    }

    /**
     * Clip: the content type; always the same String object, as the cache compares with ==.
     */
    public final String mimeType() {
        return MIMES[mime];
    }

    /**
     * Clip: closes its Player (made again on next use) and leaves the cache.
     */
    public final void release() {
        if (player != null) {
            player.close();
            player = null;
        }
        sharedUnit().evict(this);
    }

    // ---- byte streams: big-endian; reads past the end give 0

    public final byte readByte() {
        return data != null && offset < data.length ? data[offset++] : 0;
    }

    public final short readShort() {
        return (short) (readByte() << 8 | readByte() & 255);
    }

    public final int readInt() {
        return readShort() << 16 | readShort() & 65535;
    }

    public final void readBytes(byte[] b, int off, int len) {
        int n = data == null ? 0 : Math.min(len, data.length - offset);
        if (n > 0) {
            System.arraycopy(data, offset, b, off, n);
        }
        offset += len;
    }

    public final void seek(int p) {
        offset = p;
    }

    public final void writeByte(byte b) {
        if (data == null || offset == data.length) {
            byte[] more = new byte[offset * 2 + 32];
            if (data != null) {
                System.arraycopy(data, 0, more, 0, offset);
            }
            data = more;
        }
        data[offset++] = b;
    }

    public final void writeShort(short s) {
        writeByte((byte) (s >> 8));
        writeByte((byte) s);
    }

    public final void writeInt(int i) {
        writeShort((short) (i >> 16));
        writeShort((short) i);
    }

    /**
     * Record: a written record is stored as record 1; the store is closed either way.
     */
    public final void closeRecord() {
        if (store == null) {
            return;
        }
        try {
            if (dirtyFlag) {
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, offset);
                } else {
                    store.setRecord(1, data, 0, offset);
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // nothing is lost that a later save does not write again
        }
        store = null;
    }

    // ---- the resource archive: i32 N, then N i32 absolute entry offsets

    /**
     * Reads the entry table once.
     */
    public final void prepare() {
        if (stats == null) {
            seek(0);
            stats = new int[readInt()];
            for (int i = 0; i < stats.length; i++) {
                stats[i] = readInt();
            }
            cachedUnit = this;
        }
    }

    public final ObjectDeserializer createNode(int entry) {
        ObjectDeserializer node = new ObjectDeserializer(1);
        node.parentNode = this;
        node.argIndex = (short) entry;
        return node;
    }

    /**
     * Resource values: a clip (47) is a mime code and its bytes, a table (36) a short[] kept as
     * ints; 7 holds nothing.
     */
    public final void readState(ObjectDeserializer od) {
        if (type == 47) {
            mime = od.readByte();
            data = (byte[]) od.readValue((short) 8, false, false);
        } else if (type == 36) {
            short[] s = (short[]) od.readValue((short) 25, false, false);
            tables = new int[s.length];
            for (int i = 0; i < s.length; i++) {
                tables[i] = s[i];
            }
        }
    }

    // ---- font: weights[0] is the system font size, 0 small, 1 medium, 2 large

    public final Font getFont() {
        int size = weights[0] == 2 ? Font.SIZE_LARGE : weights[0] == 1 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL;
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
    }

    /**
     * Width of count characters from from; the flag is not used by a system font.
     */
    public final int measure(Text t, int from, int count, boolean unused) {
        char[] chars = new char[count];
        for (int i = 0; i < count; i++) {
            chars[i] = (char) (t.value[from + i] & 255);
        }
        return getFont().charsWidth(chars, 0, count);
    }

    public final int getLineHeight() {
        return getFont().getHeight();
    }

    public final int stringWidth(Text t) {
        return measure(t, 0, getSize(t.value), false);
    }

    // ---- save manager: part 1 the settings (GameScreen.update step 1 reads them in this order),
    // part 0 the tag 78, the int 982869, then the match data and the rival

    public final void save() {
        GameScreen game = root.game;
        Unit settings = game.profile;
        Unit match = game.dataUnit;
        if (match == null) {
            // start-up has not built the data yet
            return;
        }
        Unit w = new Unit(getPath(1, data[1]), (byte) 1, 48);
        w.writeShort((short) settings.soundOn);
        w.writeByte((byte) (settings.paused ? 1 : 0));
        w.writeByte((byte) (settings.dirtyFlag ? 1 : 0));
        w.writeByte((byte) settings.stepCount);
        w.writeByte((byte) settings.lastLevel);
        w.writeByte((byte) settings.bias);
        w.writeByte((byte) settings.offset);
        w.writeByte((byte) settings.wins);
        w.writeByte((byte) settings.totals);
        for (int i = 0; i < 2; i++) {
            w.writeByte((byte) settings.tables[i]);
            w.writeByte((byte) settings.values[i]);
        }
        // the reader copies these five back into the match data, so they are written from it
        w.writeByte((byte) match.cap);
        w.writeByte((byte) match.limit);
        for (int i = 0; i < 2; i++) {
            w.writeByte((byte) match.tables[i]);
            w.writeByte((byte) match.values[i]);
        }
        w.writeByte((byte) match.lastLevel);
        // with limit 0 the reader takes tables[0] from current and values[0] from ready
        boolean fresh = match.limit == 0;
        w.writeByte((byte) (fresh ? match.tables[0] : settings.current));
        settings.pool.writeTo(w);
        w.writeByte((byte) ((fresh ? match.values[0] == 0 : settings.ready) ? 1 : 0));
        int n = getSize(settings.name.value);
        w.writeInt(n);
        w.writeShort((short) n);
        for (int i = 0; i < n; i++) {
            w.writeByte(settings.name.value[i]);
        }
        w.closeRecord();
        w = new Unit(getPath(0, data[0]), (byte) 1, 48);
        w.writeShort((short) 78);
        w.writeInt(982869);
        match.writeTo(w);
        game.rivalUnit.writeTo(w);
        w.closeRecord();
    }

    /**
     * Save manager: everything goes back to a first start (a new profile, match data and rival)
     * and the stores are written again from them. Figure: detaches and drops its cells.
     */
    public final void clearAll() {
        if (type == 3) {
            GameScreen game = root.game;
            game.profile = new Unit(28);
            if (game.dataUnit != null) {
                game.dataUnit = new Unit(15);
                game.rivalUnit = new Unit(19);
            }
            reset();
            clearBytes();
            return;
        }
        showIdle();
        for (int i = 0; i < cells.length; i++) {
            cells[i].attach((SceneNode) null);
        }
        highlight.attach((SceneNode) null);
        cells = null;
        highlight = null;
    }

    /**
     * Deletes both stores (a missing one is fine) and writes them again.
     */
    public final void clearBytes() {
        for (int part = 0; part < 2; part++) {
            try {
                RecordStore.deleteRecordStore(toName(getPath(part, data[part])));
            } catch (RecordStoreException e) {
                // nothing to delete
            }
            flags[0][part] = false;
        }
        save();
    }

    /**
     * Profile: the save slot it is kept in.
     */
    public final void setSlot(int slot) {
        Unit save = root.game.saveUnit;
        save.data[0] = (byte) slot;
        save.data[1] = (byte) slot;
    }

    /**
     * Match data (15): stage, then 1 and the match (its mode, then RaceStats.writeSnapshot) or 0.
     * Rival (19): its result. Player: the tag (1 for the computer), then what readFrom reads.
     * Pool (9): a count, then the ints.
     */
    public final void writeTo(Unit w) {
        switch (type) {
            case 15:
                w.writeByte((byte) stage);
                w.writeByte((byte) (raceStats != null ? 1 : 0));
                if (raceStats != null) {
                    w.writeByte(raceStats.mode);
                    raceStats.writeSnapshot(w);
                }
                break;
            case 19:
                w.writeByte((byte) (result.ready ? 1 : 0));
                w.writeByte((byte) (result.paused ? 1 : 0));
                break;
            case 9:
                w.writeByte((byte) values.length);
                for (int i = 0; i < values.length; i++) {
                    w.writeInt(values[i]);
                }
                break;
            default:
                w.writeByte((byte) (type == 18 ? 1 : 0));
                w.writeByte((byte) pos);
                w.writeByte((byte) cap);
                w.writeByte((byte) noAnimation);
                w.writeShort(pinMask);
                w.writeShort(lastPins);
                raceStats.writeBoard(w);
                break;
        }
    }

    /**
     * Match data and rival, as writeTo wrote them.
     */
    public final void loadFrom(Unit r) {
        if (type == 19) {
            result.ready = r.readByte() == 1;
            result.paused = r.readByte() == 1;
            return;
        }
        stage = r.readByte();
        raceStats = null;
        if (r.readByte() == 1) {
            byte mode = r.readByte();
            int games = r.readByte();
            int players = r.readByte();
            raceStats = new RaceStats(games, players, null, null, null, mode);
            raceStats.readSnapshot(r);
        }
    }

    /**
     * Pool, as writeTo wrote it.
     */
    public final void readFrom(Unit r) {
        values = new int[r.readByte()];
        for (int i = 0; i < values.length; i++) {
            values[i] = r.readInt();
        }
    }

    /**
     * Player, after its tag; games are the games of the match.
     */
    public final void readFrom(Unit r, int games) {
        limit = games;
        pos = r.readByte();
        cap = r.readByte();
        noAnimation = r.readByte();
        pinMask = r.readShort();
        lastPins = r.readShort();
        raceStats = new RaceStats(0);
        raceStats.readBoard(r);
    }

    // ---- match data

    /**
     * The player whose ball it is.
     */
    public final Unit getActive() {
        return raceStats.players[raceStats.activeSprite];
    }

    public final Unit currentUnit() {
        return getActive();
    }

    public final Unit unitAt(int i) {
        return raceStats.players[i];
    }

    /**
     * Pins already down before this ball in the active player's frame.
     */
    public final short getPinsDown() {
        return (short) (getActive().pinMask & 1023);
    }

    public final int getAim() {
        return values[2];
    }

    public final int getSpin() {
        return values[3];
    }

    public final int getSpeed() {
        return values[4];
    }

    public final int getSkill() {
        return values[5];
    }

    /**
     * The run is over once the recording has been played to its end.
     */
    public final void stopAll() {
        if (career.track.current >= career.track.limit) {
            career.running = false;
        }
    }

    /**
     * Drops the game in progress and the career's saved values; cap and limit stay.
     */
    public final void resetProgress() {
        resetSession();
        lastLevel = 0;
        for (int i = 0; i < 2; i++) {
            tables[i] = 0;
            values[i] = 0;
        }
    }

    // ---- players

    /**
     * The profile's name for the human; the computer's own.
     */
    public final Text getNameText() {
        return type == 18 ? toText("CPU") : new Text(root.game.profile.name);
    }

    /**
     * Computer: its turn starts now (a restored game).
     */
    public final void refreshTimer() {
        timer = app.getTicks();
    }

    public final void releaseResources() {
        raceStats = null;
    }

    // ---- trajectory: tables[(l * 11 + s) * 2] and [+ 1] are x and y of set s (0 ball, 1..10
    // pins) at level l (one per 20 ms of the throw)

    /**
     * The level shown ms into the playback: the whole throw plays in the time its panel gives it
     * (GameScreen mode 0 moves the view from the end of the view's 1000 ms ticker to the end of
     * its 1938 ms task), with a frame to spare.
     */
    public final int levelAt(int ms) {
        int level = (int) ((long) ms * limit / (1938 - 1000 - 40));
        return level < limit ? level : limit;
    }

    /**
     * start gets set's position at current, end the one at level; after the last set current
     * moves to level.
     */
    public final void getWaypoints(byte set, int level, Vec3 start, Vec3 end) {
        int from = (current * 11 + set) * 2;
        int to = (level * 11 + set) * 2;
        start.vx = tables[from];
        start.vy = tables[from + 1];
        end.vx = tables[to];
        end.vy = tables[to + 1];
        if (set == 10) {
            current = level;
        }
    }

    // ---- lane sprites

    public final void setStart(Vec3 v) {
        copyVec(start, v);
    }

    public final void setEnd(Vec3 v) {
        copyVec(end, v);
        copyVec(position, v);
        updateLayout();
    }

    private static void copyVec(Vec3 to, Vec3 from) {
        to.vx = from.vx;
        to.vy = from.vy;
        to.vz = from.vz;
    }

    /**
     * The label stands on the lane point of position.
     */
    public final void updateLayout() {
        if (label != null) {
            short[] p = root.game.getSubView().computePositions(position);
            label.moveTo((short) (p[0] - label.width / 2), (short) (p[1] - label.height));
        }
    }

    public final void dispose() {
        label = null;
        position = null;
        start = null;
        end = null;
    }

    // ---- player figures: head, body and ball boxes in a group inside the HUD's player panel
    // (page 46 item 57)

    public final void resetCounters() {
        if (cells != null) {
            clearAll();
        }
        SceneNode panel = (SceneNode) root.game.deserializer.loadNode(46, true).getElement(57);
        short w = panel.width;
        short h = panel.height;
        highlight = new SceneNode(0);
        highlight.applyBounds((short) 0, (short) 0, w, h);
        highlight.attach(panel);
        int colour = 0;
        for (int i = 0; i < FIGURES.length; i++) {
            if (FIGURES[i] == type) {
                colour = FIGURE_COLOURS[i];
            }
        }
        cells = new Controller[] {box(0xf0c090, w * 3 / 8, 0, w / 4, h / 4), box(colour, w / 4, h / 4, w / 2, h * 3 / 4),
                box(0x202020, w * 5 / 8, h / 2, w / 4, h / 4)};
    }

    private static Slot box(int colour, int x, int y, int w, int h) {
        Slot box = new Slot(3);
        box.color = colour;
        box.applyBounds((short) x, (short) y, (short) w, (short) h);
        return box;
    }

    /**
     * Stops a hop and puts the figure back in place.
     */
    public final void showIdle() {
        if (owner != null) {
            root.game.removeLayer(owner.motion);
            owner = null;
        }
        highlight.invalidate();
        highlight.setOffsets((short) 0, (short) 0);
        highlight.invalidate();
    }

    /**
     * Plays move (kind 40) on the figure.
     */
    public final void showAnimation(Unit move) {
        showIdle();
        owner = move;
        move.motion.attachTo(highlight, 1);
        playNode(move.motion, 0);
    }
}
