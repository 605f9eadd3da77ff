package unnamed;

import java.util.Vector;

/**
 * A node with children, kept in childNodes in drawing order. role 0 is a group, 1 a screen
 * (GameScreen), 2 a vertical list whose keys 1 and 2 move the selection, 3 a horizontal list
 * moved by 3 and 4. A list draws a bar behind its selected entry, and select (5) sends -125 from
 * that entry, which bubbles up to whoever handles the entry's kind.
 */
public class SceneNode extends Controller {
    /**
     * Colour of the bar behind a list's selected entry.
     */
    public static final int HIGHLIGHT = 0x3366cc;

    public byte role;

    /**
     * From the record. On a list entry it is the entry's command (22 OK, 23 back, or a screen or
     * command id); on a screen's root it is the command of the back key.
     */
    public byte kind;
    public int selectedIndex;

    /**
     * Set when the node was moved into a new place; the next draw scrolls it back to the start.
     */
    public boolean needsLayout;

    public SceneNode(int role) {
        this.role = (byte) role;
        childNodes = new Vector();
    }

    /**
     * Controller head, u8 kind, packed n, then n children; a null child is skipped.
     */
    public void load(ObjectDeserializer data) {
        super.readState(data);
        kind = data.readByte();
        int n = data.readShort();
        for (int i = 0; i < n; i++) {
            Controller child = (Controller) data.readValue((short) -1, true, false);
            if (child != null) {
                child.attach(this);
            }
        }
    }

    public void readState(ObjectDeserializer data) {
        load(data);
    }

    public final Controller getChild(int index) {
        return (Controller) childNodes.elementAt(index);
    }

    public final void select(int index) {
        select(index, false);
    }

    /**
     * reveal also scrolls the entry into the box.
     */
    public final void select(int index, boolean reveal) {
        selectedIndex = index;
        invalidate();
        if (reveal) {
            ensureVisible(getChild(index), true);
        }
    }

    /**
     * Moves this node itself; xy is its new left and top.
     */
    public final void setOrigin(short[] xy) {
        moveTo(xy[0], xy[1]);
    }

    /**
     * Scrolls as little as needed to bring the child's box inside this one; when it is the
     * larger, its left and top edges are shown. redraw marks the area when the scroll changed.
     */
    public final void ensureVisible(Controller child, boolean redraw) {
        int x = scrollX + child.left;
        int y = scrollY + child.top;
        if (x + child.width > width) {
            x = width - child.width;
        }
        if (x < 0) {
            x = 0;
        }
        if (y + child.height > height) {
            y = height - child.height;
        }
        if (y < 0) {
            y = 0;
        }
        short newX = (short) (x - child.left);
        short newY = (short) (y - child.top);
        if (newX != scrollX || newY != scrollY) {
            scrollX = newX;
            scrollY = newY;
            if (redraw) {
                invalidate();
            }
        }
    }

    public final void resetLayout() {
        scrollX = 0;
        scrollY = 0;
        needsLayout = false;
        invalidate();
    }

    /**
     * A list keeps the focus; another node passes it on to its topmost (last) visible child, or
     * keeps it when none is shown.
     */
    public Controller getNext() {
        if (role < 2) {
            for (int i = childNodes.size() - 1; i >= 0; i--) {
                Controller child = getChild(i);
                if (child.visible) {
                    return child.getNext();
                }
            }
        }
        return this;
    }

    /**
     * Lists move on -120 (it follows each press and repeats while the key is held) and activate
     * on -121 only, so a held select key does not repeat; either event of a key they use is
     * taken.
     */
    public boolean handleEvent(Controller source, int cmd, int value) {
        int n = childNodes.size();
        if (role < 2 || n == 0 || (cmd != -121 && cmd != -120)) {
            return false;
        }
        int back = role == 2 ? 1 : 3;
        if (value == 5) {
            if (cmd == -121) {
                Controller entry = getChild(selectedIndex);
                entry.sendEvent(entry, -125, 0);
            }
            return true;
        }
        if (value != back && value != back + 1) {
            return false;
        }
        if (cmd == -120) {
            select((selectedIndex + (value == back ? n - 1 : 1)) % n, true);
        }
        return true;
    }

    public void draw(Drawable painter) {
        if (needsLayout) {
            resetLayout();
        }
        if (visible && role >= 2 && selectedIndex < childNodes.size()) {
            Controller entry = getChild(selectedIndex);
            if (entry.visible) {
                painter.fillRect(scrollX + entry.left, scrollY + entry.top, entry.width, entry.height, HIGHLIGHT);
            }
        }
        super.draw(painter);
    }
}
