package unnamed;

/**
 * One screen of the scene stack (Unit.pushScreen). The last constructor argument is the kind,
 * kept in stage; the kind picks the page whose item 0 is the layout: 1 title, 2 body, 3 the list
 * of entries (each entry's kind is its command), 4 and 5 the soft-key labels, and on the name
 * page 6 the text field. Kind 13 is a dialog whose texts come by id from the text page 15.
 */
public class RaceScene extends Controller {
    /**
     * Page of each kind: kind 7 is the language list (28), 9 the game (46).
     */
    public static final byte[] PAGES = {0, 29, 30, 31, 32, 33, 34, 28, 35, 46, 0, 0, 0, 36, 37, 30, 38, 39, 40, 41, 42, 43, 44, 45};

    public byte stage;
    public int variant;
    public int page;
    public SceneNode root;
    public Controller scene;
    public GameScreen field;
    /**
     * Dialog only: left and right soft-key commands and the targets of choices 0 and 1.
     */
    public int[] commands;

    public RaceScene(int kind) {
        this(0, kind);
    }

    public RaceScene(boolean first, int kind) {
        this(first ? 1 : 0, kind);
    }

    public RaceScene(int variant, int kind) {
        stage = (byte) kind;
        this.variant = variant;
        page = PAGES[kind];
        ObjectDeserializer layout = Unit.root.game.deserializer.loadNode(page, false);
        root = (SceneNode) layout.getElement(0);
        scene = (Controller) layout.getElement(3);
        if (kind == 1) {
            field = (GameScreen) layout.getElement(6);
            if (variant == 0) {
                // 27 edits the stored name; 29 starts from an empty one.
                field.inputText.set(Unit.root.game.profile.name);
                field.updateCursor();
                field.advance(Unit.getSize(field.inputText.value) - field.cursor);
            }
        }
        root.parent = this;
        applyBounds((short) 0, (short) 0, root.width, root.height);
    }

    /**
     * The dialog: title, body, left label and command, right label and command, whether the two
     * choices show, the choices' targets and the choice selected first.
     */
    public RaceScene(int title, int body, int leftLabel, int leftCommand, int rightLabel, int rightCommand,
            boolean choices, int first, int second, int selected, int kind) {
        this(selected, kind);
        ObjectDeserializer layout = Unit.root.game.deserializer.loadNode(page, false);
        ObjectDeserializer texts = Unit.root.game.deserializer.loadNode(15, false);
        ((Slot) layout.getElement(1)).setText((Text) texts.getElement(title));
        ((Slot) layout.getElement(2)).setText((Text) texts.getElement(body));
        ((Slot) layout.getElement(4)).setText((Text) texts.getElement(leftLabel));
        ((Slot) layout.getElement(5)).setText((Text) texts.getElement(rightLabel));
        scene.setEnabled(choices);
        commands = new int[] {leftCommand, rightCommand, first, second};
    }

    /**
     * Attached, the scene shows its current entry; detached, its page and the text page are
     * dropped, so the next screen is read again in the language then selected.
     */
    public void attach(SceneNode parent) {
        super.attach(parent);
        if (parent != null) {
            syncDirection();
            return;
        }
        Unit.root.game.deserializer.unloadNode(page);
        Unit.root.game.deserializer.unloadNode(15);
    }

    public void syncDirection() {
        if (scene instanceof SceneNode && scene.visible) {
            ((SceneNode) scene).select(variant < 0 || commands == null ? 0 : variant, true);
        }
    }

    public Controller getNext() {
        if (field != null) {
            return field;
        }
        if (scene != null && scene.visible) {
            return scene.getNext();
        }
        return this;
    }

    public void draw(Drawable painter) {
        if (visible) {
            root.draw(painter);
        }
    }

    /**
     * An activated entry gives its command; select confirms a name or a dialog's choice, and back
     * gives the right soft key's command or the layout's own back command.
     */
    public boolean handleEvent(Controller source, int cmd, int value) {
        if (cmd == -125 && value == 0) {
            if (commands != null) {
                return onKeyPressed(commands[2 + ((SceneNode) scene).selectedIndex]);
            }
            return onKeyPressed(((SceneNode) source).kind);
        }
        if (cmd != -121) {
            return false;
        }
        if (value == 5) {
            if (field != null) {
                Unit.root.game.profile.name.set(field.inputText);
                return onKeyPressed(variant == 1 ? 86 : 1);
            }
            return false;
        }
        if (value == 6) {
            int back = commands != null ? commands[1] : root.kind;
            // the only screen left is not closed by its back key
            if (back == 1 && Unit.root.scenes.size() < 2) {
                return true;
            }
            return onKeyPressed(back);
        }
        return false;
    }

    public boolean onKeyPressed(int key) {
        openScreen(key);
        return true;
    }

    /**
     * Targets that GameScreen.openScreen has no case for are handled here; the rest go on to it.
     */
    public void openScreen(int id) {
        GameScreen game = Unit.root.game;
        switch (id) {
            case 6:
                // erase data: everything back to a first start
                game.saveUnit.clearAll();
                game.openScreen(40);
                break;
            case 25:
                Unit.app.destroyApp(true);
                Unit.app.notifyDestroyed();
                break;
            case 69:
                // abandon the game in progress
                game.openScreen(83);
                game.openScreen(40);
                break;
            case 72:
                // the progress is given up
                game.dataUnit.resetProgress();
                game.openScreen(40);
                break;
            case 100:
            case 101:
                // sound on or off; asked at start (then the menu follows) and from the options
                game.profile.lives = (short) (id == 100 ? 1 : 0);
                game.postEvent(-111, 0);
                game.openScreen(1);
                if (game.dialog == null) {
                    game.openScreen(40);
                }
                break;
            default:
                game.openScreen(id);
                break;
        }
    }
}
