package unnamed;

/**
 * A node of the screen tree: a box placed relative to its parent that draws itself and takes
 * events. As a TransformNode of type 2 it can be driven by a track (onUpdate); a track on
 * channel 1 moves it by offsets kept in currentValues 4-5, which drawing and invalidate add to
 * left/top. Every visible change marks its old and new area dirty on the screen surface.
 */
public class Controller extends TransformNode {
    public short left;
    public short top;
    public short width;
    public short height;
    public boolean visible;

    /**
     * Shift of the children (childNodes, which only a SceneNode has), so a child larger than
     * the box can be scrolled through it.
     */
    public short scrollX;
    public short scrollY;

    /**
     * The focus and tree parent; events bubble up through it. It hides TransformNode.parent,
     * which is the node a track reports to.
     */
    public Controller parent;

    public Controller() {
        super(2);
        visible = true;
    }

    /**
     * Called with the surface's origin at this node's top left corner. A node without content
     * of its own draws its children in order, each with the origin moved to its place.
     */
    public void draw(Drawable painter) {
        if (!visible || childNodes == null) {
            return;
        }
        for (int i = 0; i < childNodes.size(); i++) {
            Controller child = (Controller) childNodes.elementAt(i);
            int dx = scrollX + child.left + (child.currentValues[4] >> 16);
            int dy = scrollY + child.top + (child.currentValues[5] >> 16);
            painter.originX += dx;
            painter.originY += dy;
            child.draw(painter);
            painter.originX -= dx;
            painter.originY -= dy;
        }
    }

    /**
     * Head of every node record: packed x, y, width and height, then a visible byte.
     */
    public void readState(ObjectDeserializer data) {
        left = data.readShort();
        top = data.readShort();
        width = data.readShort();
        height = data.readShort();
        visible = data.readBoolean();
    }

    /**
     * Moves this node to the end of node's children, so it is drawn over them; null detaches it.
     */
    public void attach(SceneNode node) {
        invalidate();
        if (parent != null && parent.childNodes != null) {
            parent.childNodes.removeElement(this);
        }
        parent = node;
        if (node != null) {
            node.childNodes.addElement(this);
            invalidate();
        }
    }

    public final void setEnabled(boolean shown) {
        if (visible != shown) {
            visible = shown;
            invalidate();
        }
    }

    public final void applyBounds(short x, short y, short w, short h) {
        invalidate();
        left = x;
        top = y;
        width = w;
        height = h;
        invalidate();
    }

    /**
     * moveTo and resize come through here, so an override sees every change of the box.
     */
    public void setBounds(short x, short y, short w, short h) {
        applyBounds(x, y, w, h);
    }

    public final void moveTo(short x, short y) {
        setBounds(x, y, width, height);
    }

    public final void resize(short w, short h) {
        setBounds(left, top, w, h);
    }

    /**
     * The node that takes the keys when this one is given focus.
     */
    public Controller getNext() {
        return this;
    }

    /**
     * Offers the event to this node and then to each parent, until one takes it.
     */
    public final boolean sendEvent(Controller source, int cmd, int value) {
        for (Controller node = this; node != null; node = node.parent) {
            if (node.onEvent(source, cmd, value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lets a node see an event before its handler does (the text field takes keys here).
     */
    public boolean onEvent(Controller source, int cmd, int value) {
        return handleEvent(source, cmd, value);
    }

    /**
     * A node takes no event unless its kind handles it.
     */
    public boolean handleEvent(Controller source, int cmd, int value) {
        return false;
    }

    /**
     * Marks this node's box, at its place on the screen, for repainting. A node outside the tree
     * under Unit.root.game is not on the screen and marks nothing.
     */
    public final void invalidate() {
        int x = 0;
        int y = 0;
        Controller node = this;
        while (true) {
            x += node.left + (node.currentValues[4] >> 16);
            y += node.top + (node.currentValues[5] >> 16);
            if (node.parent == null) {
                break;
            }
            node = node.parent;
            x += node.scrollX;
            y += node.scrollY;
        }
        if (Unit.root != null && node == Unit.root.game) {
            Unit.viewSprite.addDirtyRect((short) x, (short) y, width, height);
        }
    }

    /**
     * A track bound with attachTo(this, channel): channel 0 moves this node to the track's x and
     * y; channel 1 shifts it by them, leaving left and top as they are.
     */
    public void onUpdate(int channel, boolean changed, TransformNode track) {
        short[] point = track.getCurrentPoint();
        if (channel == 0) {
            moveTo(point[0], point[1]);
        } else {
            invalidate();
            setOffsets(point[0], point[1]);
            invalidate();
        }
    }
}
