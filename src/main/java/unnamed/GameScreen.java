/*
 * A single screen node whose constructor kind, kept in mode, picks its role. Kinds 2 and 6 are the
 * player root, which loads saves and language, turns keys into events and maps screen ids to
 * scenes. Kind 8 is a multi-tap text field, kind 12 the lane view that bends lane rows and
 * projects positions to the screen, and kinds 0 and 9 (with wrappers 1 and 5) are result panels
 * that run timed task menus. Every role reaches shared data through Unit.root.game, which
 * initPlayer sets, and getSubView creates the lane view lazily. Fields such as index, pending,
 * cursor, timer and stateB mean different things per mode.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameScreen extends SceneNode {
    /**
     * In the text field only digits can be typed while this is set. In panels and the lane view it
     * selects the menu form, so getState reads menuState instead of stateB.
     */
    public boolean inMenu;
    public short[][] markerBounds;
    /**
     * In the player modes this holds the code of the key being held, with 0 for none. In mode 8 it
     * counts down the caret blink in milliseconds from 800.
     */
    public int timer;
    public SceneNode frameNode;
    public Slot rightSlot;
    public TransformNode rootTransform;
    public Unit profile;
    /**
     * Stays 0 until the first boot read. 1 means detect from the device locale and 2 comes from
     * the property value "menu"; other values come from Unit.parseLang.
     */
    public byte appLanguage;
    public GameScreen subView;
    public Slot headerSlot;
    /**
     * In mode 12 a 16.16 curve value, in mode 8 the position in the keypad table, in mode 0 the
     * elapsed time of the throw being played back.
     */
    public int index;
    public boolean upperCase;
    public Unit[] pinUnits;
    public Unit auxUnit;
    public Slot[] markerSlots;
    public SceneNode pageNode;
    public Unit tableUnit;
    public Slot mainSlot;
    public byte localeCode;
    public Vec3 endPos;
    /**
     * The constructor kind. Nearly every public method branches on it, so a screen keeps the role
     * it was built with.
     */
    public byte mode;
    public short maxLength;
    /**
     * Used instead of stateB whenever inMenu is set, both by getState and by toggleState.
     */
    public byte menuState;
    public boolean locked;
    public MenuScreen[] menuScreens;
    public Unit ballUnit;
    public SceneNode panelNode;
    /**
     * In mode 8 this is the key whose characters are being cycled. In mode 6 a nonzero value
     * replaces the id passed to openScreen. In panels, 1 selects badge element 10 and any other
     * value selects element 9.
     */
    public int pending;
    public Slot middleSlot;
    /**
     * In mode 8 this is the insertion point in inputText. In mode 6 it is the boot stage that
     * update steps through, from 0 to 3.
     */
    public int cursor;
    public MenuScreen firstMenu;
    public boolean pendingUpdate;
    /**
     * Three layers created in mode 6. addLayer without a layer number uses layer 1, and
     * removeLayer clears a node from all three.
     */
    public TransformNode[] transforms;
    public Slot leftSlot;
    public Slot subHeaderSlot;
    public Unit dataUnit;
    /**
     * In the player modes this is the node that receives key events, starting as the screen
     * itself. In mode 8 it is the caret node that advance moves and update blinks.
     */
    public Controller controller;
    public boolean autoRepeat;
    /**
     * State outside menu form. In panels it picks the message text (141 + stateB) and the task; in
     * mode 6 it also records the language chosen by selectLanguage.
     */
    public byte stateB;
    /**
     * The same slots as pinSlots in reverse order. updatePins indexes it by pin number, so pin i
     * hides the slot at element 107 - i.
     */
    public Slot[] reversedPinSlots;
    public GameScreen innerScreen;
    public short[][] laneBounds;
    public Slot[] pinSlots;
    /**
     * In the player modes this maps a key code to the code sent, with 0 meaning unchanged. In mode
     * 12 it holds the frame's original left and top, which applyPosition offsets from and dispose
     * restores.
     */
    public short[] keyMap;
    public short[][] pinBounds;
    public MenuScreen taskMenu;
    public Slot[] laneSlots;
    public ObjectDeserializer deserializer;
    public Text charTable;
    /**
     * In mode 8 this is the time left to press the same key again and cycle its character; 0 or -1
     * means no cycle is open. handleKey sets it to Integer.MAX_VALUE on each press in the player
     * modes.
     */
    public int repeatTimer;
    /**
     * In mode 8 this holds the 20 start offsets into charTable, indexed by key code. In mode 12 it
     * holds 55 values copied from layout element 120, read by computePositions in rows of five.
     */
    public int[] levelTable;
    public MenuScreen secondMenu;
    public MenuScreen thirdMenu;
    public Slot[] pinMarks;
    public Unit rivalUnit;
    public Unit saveUnit;
    public Text inputText;
    public Vec3 startPos;
    public boolean active;
    public MenuScreen music;
    public Controller[] clipAreas;
    public SceneNode popupNode;
    public RaceScene dialog;
    public SceneNode overlayNode;

    /**
     * Bit i of mask hides pin i's mark, slot and label. 1023 hides all ten pins and 0 shows them
     * all.
     */
    public final boolean updatePins(short mask) {
        // All ten pins are handled in every call, and each pin's mark, reversed slot and label
        // always change together. The constant true lets handleSelection report command 1 as
        // handled.
        for (int i = 0; i < 10; i++) {
            boolean shown = true;
            if (Unit.isBitSet(mask, i)) {
                shown = false;
            }
            pinMarks[i].setEnabled(shown);
            reversedPinSlots[i].setEnabled(shown);
            pinUnits[i].label.setEnabled(shown);
        }
        return true;
    }

    /**
     * Reached only from onEvent in mode 8. Command -128 changes focus. Commands -122 to -120 are
     * key events, but only -122, which handleKey sends on release, edits the text; -121 and -120
     * for a matched key are consumed and do nothing.
     */
    private boolean handleAction(Controller source, int cmd, int value) {
        if (cmd == -128) {
            boolean focused;
            if (value == 1) {
                focused = true;
            } else {
                focused = false;
            }
            // Only a real change acts. It clears the cycle, puts the cursor at the end of the
            // text, restarts the blink and gives input to or takes it from this field. A repeated
            // event with the same value returns true and does nothing.
            if (focused != active) {
                active = focused;
                repeatTimer = 0;
                cursor = Unit.getSize(inputText.value);
                advance(0);
                if (controller != null) {
                    timer = 800;
                    controller.setEnabled(focused);
                }
                if (active) {
                    // On focus the player screen's controller becomes this field, so later key
                    // events from handleKey land in handleAction.
                    Unit.root.game.swapController(this);
                    activate();
                } else {
                    deactivate();
                }
            }
            return true;
        }
        if (cmd >= -122 && cmd <= -120) {
            boolean matched;
            // Keys 6 to 18 and 26 or 27 belong to the field; anything else, for example 5, goes to
            // super.onEvent.
            if (value >= 6 && value < 19) {
                matched = true;
            } else if (value != 27 && value != 26) {
                matched = false;
            } else {
                matched = true;
            }
            if (!matched) {
                return super.onEvent(source, cmd, value);
            }
            // Delete on empty text only commits an open cycle and returns false, so the key is
            // reported as not handled.
            if (value == 6 && Unit.getSize(inputText.value) == 0) {
                if (repeatTimer > 0) {
                    repeatTimer = -1;
                    advance(1);
                }
                return false;
            }
            if (cmd == -122) {
                switch (value) {
                    case 6:
                        // delete the character before the cursor
                        if (repeatTimer > 0) {
                            repeatTimer = -1;
                            advance(1);
                        }
                        // With the cursor at 0 there is nothing before it, so nothing is removed
                        // and no -112 event is sent.
                        if (cursor > 0) {
                            inputText.removeAt(cursor - 1);
                            updateCursor();
                            advance(-1);
                            sendEvent(this, -112, 0);
                        }
                        break;
                    case 17:
                        {
                            if (repeatTimer > 0) {
                                repeatTimer = -1;
                                advance(1);
                            }
                            // Key 17 commits any open cycle and then flips the case, unless locked
                            // holds it. It never reaches typeKey, so the empty range levelTable
                            // gives key 17 is never used.
                            boolean toggled;
                            if (!upperCase) {
                                toggled = true;
                            } else {
                                toggled = false;
                            }
                            if (!locked) {
                                upperCase = toggled;
                            }
                            break;
                        }
                    default:
                        // Keys reaching here are 7 to 16, 18, 26 and 27. In inMenu form only 7 to
                        // 16 type digits; the others are swallowed.
                        if (inMenu && (value < 7 || value > 16)) {
                            return true;
                        }
                        if (repeatTimer > 0) {
                            // A different key inside the repeat window commits the pending
                            // character (typeKey does that) and starts the new key.
                            if (value != pending) {
                                typeKey(value);
                                break;
                            }
                            // same key pressed again: cycle through its characters
                            index++;
                            repeatTimer = 800;
                            // Wraps inside the key's range. Key 9 covers offsets 3 to 6, so after
                            // 6 index becomes 7, which equals levelTable[10], and is set back to
                            // 3.
                            if (index == levelTable[pending + 1]) {
                                index = levelTable[pending];
                            }
                            // The cycled character was inserted without moving the cursor, so it
                            // sits at cursor and is replaced in place.
                            inputText.removeAt(cursor);
                            inputText.insert(cursor, currentChar());
                            updateCursor();
                            advance(0);
                            // The -112 value tells the change apart: 0 for a deletion, 1 for an
                            // insertion (typeKey), 2 for a replacement.
                            sendEvent(this, -112, 2);
                            break;
                        }
                        typeKey(value);
                        break;
                }
            }
            return true;
        }
        // Commands that are neither focus nor key events keep the base behaviour.
        return super.onEvent(source, cmd, value);
    }

    private void toggleState() {
        byte state = getState();
        // -1114112 is -17.0 in 16.16. While inactive, state 8 becomes 9 once the cursor unit's x
        // drops below it, and 9 returns to 8 when x is back at or above it. The field written is
        // menuState in menu form and stateB otherwise, matching getState.
        if (8 == state && !active && ballUnit.position.vx < -1114112) {
            if (inMenu) {
                menuState = 9;
            } else {
                stateB = 9;
            }
            refreshVisibility();
            return;
        }
        if (9 == state && !active && ballUnit.position.vx >= -1114112) {
            if (inMenu) {
                menuState = 8;
            } else {
                stateB = 8;
            }
            refreshVisibility();
        }
    }

    /**
     * The state the lane view and the panels act on: menuState in menu form, stateB otherwise.
     */
    public final byte getState() {
        if (inMenu) {
            return menuState;
        }
        return stateB;
    }

    /**
     * Horizontal shift for one screen row, used to bend the lane drawing. Only states 7, 2 and 8
     * bend; every other state returns 0. index is read as a 16.16 value, and at 32768 (0.5) both
     * ends come out 0, so nothing moves.
     */
    private int computeOffset(int y) {
        int offset = 0;
        if (7 == getState() || 2 == getState() || 8 == getState()) {
            // Example at index 65536 (1.0): top is 105 - 52 = 53 and bottom is 28 - 14 = 14, so
            // rows bend the other way from index 0.
            int top = (index * 105 >> 16) - 52;
            int bottom = (index * 28 >> 16) - 14;
            int span = top - bottom;
            // Rows above screen row 66 are clamped to depth 0, so they all get the offset -bottom.
            int depth = y - 66;
            if (depth < 0) {
                depth = 0;
            }
            // 16.16 fixed point interpolation over the visible depth
            offset = ((int) (((long) (depth << 16) << 16) / 4784128) * -span >> 16) - bottom;
        }
        return offset;
    }

    /**
     * Used by modes 1 and 5, which only pass events to the base class.
     */
    private boolean delegateEvent(Controller source, int cmd, int value) {
        if (super.handleEvent(source, cmd, value)) {
            return true;
        }
        return false;
    }

    /**
     * Used by modes 7 and 12. The base class always sees the event first, but key commands -122 to
     * -120 are then reported as not handled, whatever it returned.
     */
    private boolean handleSelection(Controller source, int cmd, int value) {
        boolean handled = super.handleEvent(source, cmd, value);
        switch (cmd) {
            case -122:
                handled = false;
                break;
            case -121:
                handled = false;
                break;
            case -120:
                handled = false;
                break;
            case 1:
                // Command 1 carries a pin mask in its value, for example 1023 to hide every pin.
                handled = updatePins((short) value);
                break;
            // Command 14 comes from a lane-view menu registered by loadEntry, and its value is the
            // entry number. The listener is cleared and the selection reset so the menu reports
            // only once. Entry 0 posts 11 and entry 1 posts 16.
            case 14:
                if (value == 0) {
                    MenuScreen menu = menuScreens[value];
                    menu.listener = null;
                    menu.selectedIndex = -1;
                    Unit.root.game.postEvent(11, 0);
                } else if (value == 1) {
                    MenuScreen menu = menuScreens[value];
                    menu.listener = null;
                    menu.selectedIndex = -1;
                    Unit.root.game.postEvent(16, 0);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled;
    }

    /**
     * Mode 6 handler. Command -111 forces a save, refreshes the application and, the first time
     * only, sends -116 with -1 to the open dialog.
     */
    private boolean handleRefresh(Controller source, int cmd, int value) {
        boolean handled = super.handleEvent(source, cmd, value);
        if (cmd == -111) {
            if (Unit.isReady()) {
                this.saveUnit.dirtyFlag = true;
            }
            saveProgress();
            GameScreen game = Unit.root.game;
            // pendingUpdate latches after the first -111, so later refreshes skip the dialog
            // notice. Nothing in this class clears it.
            if (!game.pendingUpdate) {
                Controller current = game.dialog;
                if (current != null) {
                    current.sendEvent(current, -116, -1);
                }
                game.pendingUpdate = true;
            }
            Unit.app.refresh();
        }
        return handled;
    }

    /**
     * Used by panel modes 0 and 9. Command 14 with value 0 means the task menu registered with id
     * 0 in showPanel has finished, and value 1 means the one registered with id 1 in openTask has
     * finished.
     */
    private boolean handleCancel(Controller source, int cmd, int value) {
        boolean handled = false;
        if (14 == cmd) {
            if (value == 0) {
                handled = true;
                MenuScreen menu = taskMenu;
                menu.listener = null;
                menu.selectedIndex = -1;
                taskMenu.releaseAll();
                taskMenu = null;
                // taskMenu is already null here, so handleEvent gets a null source. It runs the
                // value-1 branch below, which tears down every menu and posts 18.
                if (inMenu) {
                    handleEvent(taskMenu, 14, 1);
                    inMenu = false;
                } else if (mode != 0) {
                    closeTask();
                } else {
                    openTask();
                }
            } else if (1 == value) {
                handled = true;
                inMenu = false;
                if (taskMenu != null) {
                    MenuScreen menu = taskMenu;
                    menu.listener = null;
                    menu.selectedIndex = -1;
                    taskMenu.releaseAll();
                    taskMenu = null;
                }
                if (firstMenu != null) {
                    MenuScreen menu = firstMenu;
                    menu.listener = null;
                    menu.selectedIndex = -1;
                    firstMenu.releaseAll();
                    firstMenu = null;
                }
                if (secondMenu != null) {
                    MenuScreen menu = secondMenu;
                    menu.listener = null;
                    menu.selectedIndex = -1;
                    secondMenu.releaseAll();
                    secondMenu = null;
                }
                if (this.thirdMenu != null) {
                    MenuScreen menu = this.thirdMenu;
                    menu.listener = null;
                    menu.selectedIndex = -1;
                    this.thirdMenu.releaseAll();
                    this.thirdMenu = null;
                }
                // Goes through the player screen's postEvent, so the event reaches the current
                // controller only while the player screen is active.
                Unit.root.game.postEvent(18, 0);
            }
        }
        // Commands not used above keep the base behaviour.
        if (!handled) {
            handled = super.handleEvent(source, cmd, value);
        }
        return handled;
    }

    /**
     * Detaches and rewinds both lane-view menus without showing them. loadEntry or resetEntry
     * shows them again.
     */
    public final void resetMenus() {
        for (int i = 0; i < 2; i++) {
            MenuScreen menu = menuScreens[i];
            menu.listener = null;
            menu.selectedIndex = -1;
            menuScreens[i].rewind();
        }
    }

    private void initCharTable() {
        // Caps the text at 255 characters; typeKey ignores keys once the text reaches maxLength.
        maxLength = 255;
        charTable.set(Unit.toText("0@1abc2def3ghi4jkl5mno6pqrs7tuv8wxyz9 "));
        // start offsets of each key's characters in the table
        levelTable[7] = 0;
        // Key k's characters run from levelTable[k] up to but not including levelTable[k + 1]. Key
        // 9 covers offsets 3 to 6, which is "abc2", and key 7 covers only "0".
        levelTable[8] = 1;
        levelTable[9] = 3;
        levelTable[10] = 7;
        levelTable[11] = 11;
        levelTable[12] = 15;
        levelTable[13] = 19;
        levelTable[14] = 23;
        levelTable[15] = 28;
        levelTable[16] = 32;
        levelTable[17] = 37;
        // Key 17 gets the empty range 37 to 37, key 18 only the space at 37, and entry 19 is 38,
        // the table length.
        levelTable[18] = 37;
        levelTable[19] = 38;
    }

    /**
     * Boot stage 1 calls this before reading the saves. It preloads the layout nodes, creates the
     * data, rival and table units and the music menu, and seeds the root timer value from the
     * system clock.
     */
    private void initScreens() {
        deserializer.loadNode(1, false);
        deserializer.loadNode(16, false);
        deserializer.loadNode(20, false);
        deserializer.loadNode(17, false);
        deserializer.loadNode(21, false);
        deserializer.loadNode(18, false);
        deserializer.loadNode(22, false);
        deserializer.loadNode(19, false);
        deserializer.loadNode(23, false);
        deserializer.loadNode(24, false);
        dataUnit = new Unit(15);
        rivalUnit = new Unit(19);
        tableUnit = new Unit(12);
        tableUnit.reset();
        music = new MenuScreen(12);
        Unit.root.timerValue = (int) System.currentTimeMillis();
        Unit unit = Unit.getMain();
        if (!unit.ready) {
            unit.ready = true;
        }
    }

    public final void updateCursor() {
        Text text = new Text(inputText);
        mainSlot.setText(text);
        if (!mainSlot.wrapped) {
            mainSlot.setActive(false);
            // Room for text is the field width minus the caret width; a field 100 wide with a
            // caret 4 wide gives 96.
            short limit = (short) (width - controller.width);
            // When the first offset or the slot width passes that room, the slot is resized to the
            // larger of the room and the first offset and scrolled into view.
            if (mainSlot.offsets[0] >= limit || mainSlot.width > limit) {
                short first = mainSlot.offsets[0];
                short newWidth = limit;
                if (first > limit) {
                    newWidth = first;
                }
                mainSlot.resize(newWidth, mainSlot.height);
                ensureVisible(mainSlot, true);
                return;
            }
        } else {
            // A wrapping slot instead makes the field grow to the slot width plus the caret width.
            resize((short) (mainSlot.width + controller.width), mainSlot.height);
        }
    }

    /**
     * Called on the player screen to turn a screen id into a scene. Several ids only adjust
     * profile or session data and then call openScreen again with another id.
     */
    public final void openScreen(int id) {
        RaceScene scene = null;
        // Input goes back to this screen before any scene is built or popped.
        Unit.root.game.swapController(this);
        // A stored pending id wins over the argument. It is cleared first so that the nested
        // openScreen calls below use their own ids.
        if (pending != 0) {
            id = pending;
            pending = 0;
        }
        switch (id) {
            case 1:
                Unit.popScreen(id);
                break;
            case 27:
                scene = new RaceScene(false, 1);
                break;
            case 28:
                scene = new RaceScene(3);
                break;
            case 29:
                scene = new RaceScene(true, 1);
                break;
            case 30:
                scene = new RaceScene(14, 15, 25, 0, 24, 1, false, 0, 0, 0, 13);
                break;
            case 31:
                scene = new RaceScene(10, 11, 27, 5, 24, 1, true, 1, 25, 0, 13);
                break;
            case 33:
                scene = new RaceScene(22);
                break;
            case 34:
                {
                    // Id 34 closes the open dialog, stops music slot 0 and swaps node 3's clips
                    // for node 4's before building the scene.
                    releaseCurrent();
                    MenuScreen player = this.music;
                    for (int i = 0; i < 1; i++) {
                        player.stopSlot((byte) i);
                    }
                    Unit.root.game.deserializer.unloadNode(3);
                    // the game's clips (node 4, with node 2's) take the menu's place
                    this.music.loadClips(4);
                    this.music.paused = true;
                    scene = new RaceScene(46, 9);
                    break;
                }
            case 35:
                // Id 35 does what 34 does, with inMenu set first.
                inMenu = true;
                openScreen(34);
                break;
            case 36:
                scene = new RaceScene(17);
                break;
            case 39:
                scene = new ArrowKeyControl();
                break;
            case 40:
                releaseCurrent();
                scene = new RaceScene(6);
                break;
            case 42:
                scene = new RaceScene(21, 23, 27, 5, 24, 1, true, 1, 69, 0, 13);
                break;
            case 43:
                scene = new RaceScene(21, 22, 25, 0, 24, 1, false, 0, 0, 0, 13);
                break;
            case 44:
                locked = false;
                releaseCurrent();
                scene = new RaceScene(16);
                break;
            case 46:
                scene = new RaceScene(5);
                break;
            case 48:
                Unit.resetSession();
                scene = new RaceScene(18);
                break;
            case 49:
                scene = new RaceScene(14);
                break;
            case 50:
                profile.stepCount = 1;
                scene = new RaceScene(8);
                break;
            case 51:
                scene = new RaceScene((byte) 1, 23);
                break;
            case 52:
                scene = new RaceScene((byte) 3, 23);
                break;
            case 53:
                scene = new RaceScene((byte) 0, 23);
                break;
            case 54:
                scene = new RaceScene((byte) 2, 23);
                break;
            case 56:
                scene = new RaceScene(16, 17, 27, 5, 24, 1, true, 1, 6, 0, 13);
                break;
            case 58:
                openScreen(34);
                break;
            case 62:
            case 63:
                {
                    boolean first;
                    if (id == 62) {
                        first = true;
                    } else {
                        first = false;
                    }
                    // Ids 62 and 63 differ only in the first flag. Duels and practice use variant
                    // 2, and every other race uses 15.
                    if (!dataUnit.raceStats.isDuel() && !dataUnit.raceStats.isPractice()) {
                        scene = new RaceScene(first, 15);
                        break;
                    }
                    scene = new RaceScene(first, 2);
                    break;
                }
            case 64:
                {
                    int flag;
                    if (profile.soundOn != 0) {
                        flag = 1;
                    } else {
                        flag = 0;
                    }
                    scene = new RaceScene(25, 20, 27, 5, 26, 25, true, 101, 100, flag, 13);
                    break;
                }
            case 65:
                scene = new RaceScene(20);
                break;
            case 66:
                scene = new RaceScene(4);
                break;
            case 67:
                {
                    RaceStats stats = dataUnit.raceStats;
                    int flag;
                    // The flag is 1 for tournaments, duels and practice, and 0 for anything else.
                    if (!stats.isTournament() && !stats.isDuel() && !stats.isPractice()) {
                        flag = 0;
                    } else {
                        flag = 1;
                    }
                    scene = new RaceScene(flag, 19);
                    break;
                }
            case 75:
                // Routing chain: 85 leads to 29, 54 or 86; 86 leads to 75 or 87; 87 resets
                // progress and goes to 75; 75 goes to 67 or 58; and 58 goes on to 34.
                if (profile.paused) {
                    openScreen(67);
                    break;
                }
                openScreen(58);
                break;
            case 78:
                profile.stepCount = 0;
                profile.lastLevel = 0;
                scene = new RaceScene(21);
                break;
            case 79:
                profile.stepCount = 0;
                profile.lastLevel = 2;
                scene = new RaceScene(21);
                break;
            case 80:
                profile.stepCount = 0;
                profile.lastLevel = 1;
                scene = new RaceScene(21);
                break;
            case 82:
                Unit.resetSession();
                // Id 82 resets the session, sets the cap to 3 and the limit to 0, and clears
                // progress before continuing as 75.
                dataUnit.cap = 3;
                dataUnit.limit = 0;
                dataUnit.resetProgress();
                openScreen(75);
                break;
            case 83:
                Unit.resetSession();
                openScreen(1);
                break;
            case 84:
                if (Unit.hasProgress()) {
                    scene = new RaceScene(12, 13, 27, 5, 24, 1, true, 1, 72, 0, 13);
                    break;
                }
                openScreen(40);
                break;
            case 85:
                if (profile.name.equalsText(Unit.toText(""))) {
                    profile.setSlot(0);
                    openScreen(29);
                    break;
                }
                if (profile.paused) {
                    openScreen(54);
                    break;
                }
                openScreen(86);
                break;
            case 86:
                if (Unit.hasProgress()) {
                    openScreen(75);
                    break;
                }
                openScreen(87);
                break;
            case 87:
                dataUnit.resetProgress();
                openScreen(75);
                break;
            default:
                break;
        }
        // Only cases that built a scene reach here. The scene is attached to this screen and
        // pushed as screen 2.
        if (scene != null) {
            scene.attach(this);
            Unit.pushScreen((byte) 2, scene, -2);
        }
    }

    /**
     * Unlike loadEntry, this does not register a listener, so the entry's completion is not
     * reported to handleSelection.
     */
    public final void resetEntry(byte entry) {
        MenuScreen menu = menuScreens[entry];
        menu.rewind();
        menu.showAll();
    }

    /**
     * Events go to the player screen's current controller, and only while this screen is active.
     * saveProgress clears active during a save so nothing is posted then.
     */
    public final void postEvent(int cmd, int value) {
        if (active) {
            Controller target = Unit.root.game.controller;
            target.sendEvent(target, cmd, value);
        }
    }

    /**
     * In menu form keys give digits: '0' plus (pending - 7), so key 7 gives '0' and key 16 gives
     * '9'. Otherwise the table character at index is used, and in upper case a lowercase letter is
     * raised, for example 'b' (98) to 'B' (66).
     */
    private byte currentChar() {
        if (inMenu) {
            return (byte) (48 + (pending - 7));
        }
        byte ch = charTable.value[index];
        byte result = ch;
        if (upperCase) {
            int letter = ch - 97;
            if (letter >= 0 && letter <= 26) {
                result = (byte) (65 + letter);
            }
        }
        return result;
    }

    /**
     * Moves forward only, to a level above track.current and no higher than track.limit. Waypoint
     * 0 feeds the ball and waypoints 1 to 10 feed the pins. The same startPos and endPos objects
     * are filled again for each unit in turn.
     */
    public final void moveToLevel(int level) {
        Unit track = Unit.root.game.dataUnit.career.track;
        if (level > track.current && level <= track.limit) {
            Vec3 start = this.startPos;
            Vec3 end = this.endPos;
            track.getWaypoints((byte) 0, level, start, end);
            ballUnit.setStart(start);
            ballUnit.setEnd(end);
            for (int i = 0; i < 10; i++) {
                track.getWaypoints((byte) (i + 1), level, start, end);
                Unit unit = pinUnits[i];
                unit.setStart(start);
                unit.setEnd(end);
            }
        }
    }

    /**
     * Also clears any held key, because the player modes keep the held key in timer.
     */
    private void setKeyMapping(int key, int target) {
        timer = 0;
        keyMap[key] = (short) target;
    }

    public final void openMenu() {
        openScreen(64);
    }

    /**
     * Builds a message from layout page 46 and writes it to one slot. Texts 164 and 167 fill the
     * template with the current player's cursorX; 166 uses the leader's value when the current
     * player is the active one, and the active one's otherwise. Texts 169, 172 and 174 add a
     * player name before or after the template, and every other id uses the template alone.
     */
    public final void applyResult(int target, int textId) {
        GameScreen game = Unit.root.game;
        ObjectDeserializer page = game.deserializer.loadNode(46, true);
        Unit activeUnit = game.dataUnit.getActive();
        Unit current = Unit.getCurrent();
        RaceStats stats = game.dataUnit.raceStats;
        Text message = new Text(Unit.toText(""));
        Text template = (Text) page.getElement(textId);
        switch (textId) {
            case 164:
            case 167:
                Unit.copy(message, template, new Text(current.raceStats.cursorX));
                break;
            case 166:
                {
                    Unit named;
                    if (current == activeUnit) {
                        named = stats.getLeader();
                    } else {
                        named = activeUnit;
                    }
                    Unit.copy(message, template, new Text(named.raceStats.cursorX));
                    break;
                }
            case 169:
                {
                    message.append(stats.players[1].getNameText());
                    message.append(template);
                    break;
                }
            case 172:
                {
                    message.append(current.getNameText());
                    message.append(template);
                    break;
                }
            case 174:
                {
                    message.append(template);
                    message.append(stats.players[1].getNameText());
                    message.append((Text) page.getElement(175));
                    break;
                }
            default:
                {
                    message.append(template);
                    break;
                }
        }
        Slot slot = null;
        // Targets 0, 1, 2, 4, 5 and 6 name the header, sub header, main, left, middle and right
        // slots.
        switch (target) {
            case 0:
                slot = headerSlot;
                break;
            case 1:
                slot = subHeaderSlot;
                break;
            case 2:
                slot = mainSlot;
                break;
            case 4:
                slot = leftSlot;
                break;
            case 5:
                slot = middleSlot;
                break;
            case 6:
                slot = rightSlot;
                break;
            default:
                break;
        }
        slot.setText(new Text(message));
    }

    /**
     * The delta is -1 after a delete, 0 to reposition and 1 to commit a character. The caret blink
     * restarts, then the cursor is turned into a column and line, measured in the slot's font and
     * placed over the text.
     */
    public final void advance(int delta) {
        cursor += delta;
        if (controller != null) {
            timer = 800;
            controller.setEnabled(active);
        }
        Slot slot = mainSlot;
        int pos = cursor;
        short[] cell;
        if (!slot.wrapped) {
            cell = Unit.pack((short) pos, (short) 0);
        } else {
            short line;
            // Stops at the first line whose start is not below pos and steps back one line when
            // that start is past pos, so pos lies in the line; if there is none, the last line is
            // used.
            for (line = 0; line < slot.lineCount && pos > slot.lineStarts[line]; line++) {}
            if (line == slot.lineCount || pos < slot.lineStarts[line]) {
                line--;
            }
            cell = Unit.pack((short) (pos - slot.lineStarts[line]), line);
        }
        short[] coords = Unit.unpack(cell);
        Slot field = mainSlot;
        short row = coords[1];
        Text lineText;
        if (!field.wrapped) {
            lineText = field.text;
        } else {
            // Only the caret's line is measured. It runs from its start to the next line's start,
            // so lineStarts needs an entry after the last line used.
            lineText = new Text(field.text, field.lineStarts[row], field.lineStarts[row + 1] - field.lineStarts[row]);
        }
        Text copy = new Text(lineText);
        short lineWidth = (short) mainSlot.font.measure(copy, 0, Unit.getSize(copy.value), false);
        int caretX = mainSlot.font.measure(copy, 0, coords[0], false);
        // The alignment shift makes the caret follow centred or right-aligned text, not only
        // left-aligned text.
        short shift = Unit.align(mainSlot.alignment, mainSlot.width, lineWidth);
        Controller caret = controller;
        int x = caretX + shift;
        int maxX;
        // The caret x is capped at the slot width, so it never goes past the right edge.
        if (x < (maxX = mainSlot.width)) {
            maxX = x;
        }
        caret.moveTo((short) maxX, (short) (coords[1] * mainSlot.font.getLineHeight()));
        ensureVisible(controller, true);
    }

    /**
     * Layout node 0 counts as ready only when it has exactly 6 values; element 0 is attached under
     * this screen and element 1 is switched. Showing attaches only once, and hiding detaches and
     * disables. The result is true only when showing and ready, which is what boot stage 0 waits
     * for.
     */
    private boolean syncFocus(boolean show, boolean enable) {
        ObjectDeserializer page = deserializer.loadNode(0, true);
        boolean found = page.valueCount == 6;
        if (found) {
            Controller holder = (SceneNode) page.getElement(0);
            Controller toggle = (Slot) page.getElement(1);
            if (show) {
                if (holder.parent != this) {
                    holder.attach(this);
                    toggle.setEnabled(enable);
                }
            } else {
                holder.attach((SceneNode) null);
                toggle.setEnabled(false);
            }
        }
        if (show && found) {
            return true;
        }
        return false;
    }

    /**
     * Acts only when upperCase changes. Turning it on releases any held key (timer) through
     * handleKey. Turning it off matters only in mode 6 when the dialog is at stage 9 and menuState
     * is 0; the dialog then opens screen 44.
     */
    public final void setActive(boolean shown) {
        if (upperCase != shown) {
            upperCase = shown;
            if (shown) {
                if (timer != 0) {
                    handleKey(timer, true);
                }
                return;
            }
            if (mode != 6) {
                return;
            }
            RaceScene scene = this.dialog;
            if (scene != null) {
                if (scene.stage != 9) {
                    return;
                }
                if (Unit.root.game.menuState == 0) {
                    scene.openScreen(44);
                }
            }
        }
    }

    /**
     * Registers this screen as listener under the entry number, so the menu's finish arrives in
     * handleSelection as command 14 with that value.
     */
    public final void loadEntry(byte entry) {
        menuScreens[entry].setListener(this, entry);
        menuScreens[entry].rewind();
        menuScreens[entry].showAll();
    }

    /**
     * While active, popup item 0 is selected and input moves to the popup. Otherwise input comes
     * back to this screen.
     */
    public final void confirm() {
        if (active) {
            popupNode.select(0);
            Unit.root.game.swapController((Controller) popupNode);
            return;
        }
        Unit.root.game.swapController(this);
    }

    /**
     * Accepts languages 3, 4, 5, 7 and 8, keeps the language in stateB and sets the layout's
     * nodeIndex: 7 gives -1, 3 gives 0, 4 gives 1, 5 gives 2 and 8 gives 3. Any other value
     * returns false and changes nothing.
     */
    public final boolean selectLanguage(byte language) {
        switch (language) {
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
                {
                    ObjectDeserializer layout = deserializer;
                    layout.nodeIndex = -2;
                    layout.nodeIndex++;
                    if (language != 7) {
                        layout.nodeIndex++;
                        if (language != 3) {
                            layout.nodeIndex++;
                            if (language != 4) {
                                layout.nodeIndex++;
                                if (language != 5) {
                                    layout.nodeIndex++;
                                }
                            }
                        }
                    }
                    stateB = language;
                    return true;
                }
            default:
                return false;
        }
    }

    /**
     * kind picks the role. 2 and 6 are player screens that register themselves as Unit.root.game;
     * 8 is a text field; 12 is the lane view. 0 and 9 wrap an inner kind 4 screen, and 1 and 5
     * wrap an inner kind 10.
     */
    public GameScreen(int kind) {
        // Every kind is built through the same base constructor; only the fields and children
        // differ by kind.
        super(1);
        mode = (byte) kind;
        switch (kind) {
            case 0:
                stateB = 18;
                innerScreen = new GameScreen(4);
                return;
            case 1:
                innerScreen = new GameScreen(10);
                return;
            case 2:
                initPlayer();
                return;
            case 4:
            case 10:
                return;
            case 5:
                innerScreen = new GameScreen(10);
                return;
            case 6:
                initPlayer();
                transforms = new TransformNode[3];
                cursor = 0;
                locked = true;
                stateB = 0;
                pending = 0;
                // The player screen starts active so postEvent works from the first frame.
                active = true;
                for (int i = 0; i < 3; i++) {
                    transforms[i] = new TransformNode(3);
                    transforms[i].activate();
                }
                auxUnit = new Unit(37);
                saveUnit = new Unit(3);
                deserializer = new ObjectDeserializer(3);
                profile = new Unit(28);
                // Stage 0 of the boot sequence in update begins on the next frame.
                index = Unit.app.getTicks();
                activate();
                return;
            case 7:
                initFields();
                return;
            case 8:
                levelTable = new int[20];
                inputText = new Text();
                charTable = new Text();
                initCharTable();
                return;
            case 9:
                stateB = 18;
                innerScreen = new GameScreen(4);
                return;
            case 11:
                index = 4;
                // Kind 11 starts hidden. index 4 is not 3, so key 5 posts 22 with value 4 until
                // index changes.
                setEnabled(false);
                return;
            case 12:
                initFields();
                laneSlots = new Slot[1];
                laneBounds = Unit.newShortTable(1);
                clipAreas = new Controller[1];
                markerSlots = new Slot[1];
                markerBounds = Unit.newShortTable(1);
                pinSlots = new Slot[10];
                pinBounds = Unit.newShortTable(10);
                reversedPinSlots = new Slot[10];
                pinMarks = new Slot[10];
                levelTable = new int[55];
                index = 32768;
                keyMap = new short[2];
                for (int i = 0; i < 10; i++) {
                    // pinUnits was allocated by initFields just above.
                    pinUnits[i] = new Unit(46);
                }
                ballUnit = new Unit(2);
                return;
            default:
                return;
        }
    }

    /**
     * Both branches call setMode with active false.
     */
    public final void setState(byte state) {
        if (mode != 12) {
            setMode(state, false);
            return;
        }
        setMode(state, false);
    }

    /**
     * Mode 0 shows its panel and, unless its state is one of those listed, puts the lane view in
     * state 9 and moves it to the level the track gives for 9383. Mode 9 only shows the panel,
     * mode 13 only attaches the inner view, and other modes also activate the inner view.
     */
    public final void open() {
        byte kind = this.mode;
        if (kind != 0) {
            if (kind != 13) {
                if (kind != 9) {
                    attachInner();
                    innerScreen.activateView();
                    return;
                }
                showPanel();
                return;
            }
            attachInner();
            return;
        }
        showPanel();
        if (4 != stateB && 10 != stateB && 11 != stateB && 9 != stateB && 12 != stateB && 13 != stateB && 14 != stateB && 15 != stateB && 16 != stateB && 5 != stateB) {
            GameScreen view = Unit.root.game.getSubView();
            view.setMode((byte) 9, true);
            view.inMenu = false;
            view.moveToLevel(Unit.root.game.dataUnit.career.track.levelAt(9383));
        }
    }

    /**
     * Inner kind 10, used by panels 1 and 5, shows the pins down; inner kind 4, used by panels 0
     * and 9, shows the career's completed mask. Other kinds only become active.
     */
    private void activateView() {
        byte kind = this.mode;
        if (kind != 4) {
            if (kind != 10) {
                active = true;
                return;
            }
            active = true;
            subView.updatePins(Unit.root.game.dataUnit.getPinsDown());
            return;
        }
        active = true;
        subView.updatePins(Unit.root.game.dataUnit.career.getCompletedMask());
    }

    /**
     * In mode 12 the value is scaled from 0 to 255 into a 16.16 curve value (16711680 is 255 <<
     * 16): 255 gives 65536 and 127 gives 32639.
     */
    public final void applyPosition(int value, boolean force) {
        if (mode != 12) {
            resetState(force);
            return;
        }
        resetState(force);
        int scaled = (int) (((long) (value << 16) << 16) / 16711680);
        resetLayout();
        index = scaled;
        // The frame is moved sideways from its saved origin by the curve at its bottom row, so it
        // follows the bent lane.
        short[] cell = Unit.pack((short) (keyMap[0] + computeOffset(keyMap[1] + frameNode.height)), keyMap[1]);
        short[] point = new short[2];
        Unit.unpackInto(cell, point);
        frameNode.setOrigin(point);
    }

    /**
     * Decides which of the three menus and badge transforms a panel uses, and whether it keeps a
     * task menu. Mode 0 counts states 4 and 5; other modes count 0 to 4.
     */
    private boolean isMenuState() {
        if (mode != 0) {
            if (stateB >= 0 && stateB <= 4) {
                return true;
            }
            return false;
        }
        if (4 != stateB && 5 != stateB) {
            return false;
        }
        return true;
    }

    /**
     * Runs only in mode 6. A ready session always marks the save dirty first, and the flag is
     * cleared afterwards only while the session is still ready.
     */
    public final void saveProgress() {
        if (mode != 6) {
            return;
        }
        active = false;
        if (Unit.isReady()) {
            this.saveUnit.dirtyFlag = true;
        }
        if (this.saveUnit.dirtyFlag) {
            this.saveUnit.save();
            if (Unit.isReady()) {
                this.saveUnit.dirtyFlag = false;
            }
        }
        active = true;
    }

    /**
     * In mode 12, state 12 is stored as 8, and the lane layout is refreshed after each change.
     */
    public final void setMode(byte state, boolean active) {
        if (mode != 12) {
            this.active = active;
            stateB = state;
            return;
        }
        byte adjusted = state;
        if (12 == state) {
            adjusted = 8;
        }
        this.active = active;
        stateB = adjusted;
        refreshVisibility();
    }

    /**
     * Called each frame with the elapsed time in delta; the work depends on mode.
     */
    public final void update(int id, int delta) {
        switch (mode) {
            case 0:
                // While in state 4 and active, index accumulates elapsed time and the sub view
                // follows the throw's recorded level for that time, while career.running holds.
                if (4 == stateB && active) {
                    GameScreen game = Unit.root.game;
                    Unit data = game.dataUnit;
                    data.stopAll();
                    if (data.career.running) {
                        index += delta;
                        game.getSubView().moveToLevel(data.career.track.levelAt(index));
                    }
                }
                return;
            case 2:
                return;
            case 6:
                // Boot stages: 0 waits for layout node 0, then goes to 1 if locked or 2 if not.
                // Stage 1 loads saves and language, stage 2 wipes them, and both end in stage 3,
                // where nothing more happens.
                switch (cursor) {
                    case 0:
                        if (syncFocus(true, true)) {
                            if (this.locked) {
                                cursor = 1;
                                return;
                            }
                            cursor = 2;
                            return;
                        }
                        break;
                    case 1:
                        {
                            initScreens();
                            Unit save = this.saveUnit;
                            boolean allPresent = true;
                            // A flag set to true means that save part is missing or unreadable;
                            // every flag starts false.
                            for (int slot = 0; slot < save.flags.length; slot++) {
                                for (int part = 0; part < save.flags[slot].length; part++) {
                                    save.flags[slot][part] = false;
                                }
                            }
                            // mark every missing record store
                            for (int slot = 0; slot < 1; slot++) {
                                for (int part = 0; part < 2; part++) {
                                    Text path = Unit.getPath(part, (byte) slot);
                                    boolean exists;
                                    try {
                                        // With create set to false this throws when the store does
                                        // not exist, and that marks the part missing.
                                        RecordStore.openRecordStore(Unit.toName(path), false).closeRecordStore();
                                        exists = true;
                                    } catch (RecordStoreException e) {
                                        exists = false;
                                    }
                                    if (!exists) {
                                        allPresent = false;
                                        save.flags[slot][part] = true;
                                    }
                                }
                            }
                            // When both stores exist they are opened to check them. Part 0 must
                            // begin with the fixed tag and magic values, and a record that cannot
                            // be read is marked missing.
                            if (allPresent) {
                                Unit checked = this.saveUnit;
                                boolean valid = true;
                                for (int slot = 0; slot < 1; slot++) {
                                    for (int part = 0; part < 2; part++) {
                                        if (!checked.flags[slot][part]) {
                                            Unit record = new Unit(Unit.getPath(part, (byte) slot), (byte) 0, 48);
                                            if (record.ready) {
                                                if (part == 0) {
                                                    short tag = record.readShort();
                                                    int magic = record.readInt();
                                                    if (78 != tag || 982869 != magic) {
                                                        valid = false;
                                                    }
                                                }
                                            } else {
                                                checked.flags[slot][part] = true;
                                            }
                                            record.closeRecord();
                                        }
                                    }
                                }
                                boolean missing = false;
                                for (int slot = 0; slot < 1; slot++) {
                                    for (int part = 0; part < 2; part++) {
                                        if (checked.flags[slot][part]) {
                                            missing = true;
                                        }
                                    }
                                }
                                // A bad header clears everything. A missing part, or a store that
                                // does not exist, clears only the saved bytes.
                                if (!valid) {
                                    checked.clearAll();
                                } else if (missing) {
                                    checked.clearBytes();
                                }
                            } else {
                                this.saveUnit.clearBytes();
                            }
                            GameScreen game = Unit.root.game;
                            // Settings come from part 1 at the slot kept in saveUnit.data[1]. The
                            // reads below follow the record's field order, so a change on either
                            // side must be made on both.
                            Unit record = new Unit(Unit.getPath(1, this.saveUnit.data[1]), (byte) 0, 48);
                            record.seek(0);
                            Unit settings = game.profile;
                            Unit data = Unit.root.game.dataUnit;
                            settings.soundOn = record.readShort();
                            boolean paused;
                            if (record.readByte() == 1) {
                                paused = true;
                            } else {
                                paused = false;
                            }
                            settings.paused = paused;
                            boolean dirty;
                            if (record.readByte() == 1) {
                                dirty = true;
                            } else {
                                dirty = false;
                            }
                            settings.dirtyFlag = dirty;
                            settings.stepCount = record.readByte();
                            settings.lastLevel = record.readByte();
                            settings.bias = record.readByte();
                            settings.offset = record.readByte();
                            settings.wins = record.readByte();
                            settings.totals = record.readByte();
                            for (int i = 0; i < 2; i++) {
                                settings.tables[i] = record.readByte();
                                settings.values[i] = record.readByte();
                            }
                            settings.stage = record.readByte();
                            settings.cap = record.readByte();
                            for (int i = 0; i < 2; i++) {
                                settings.accum[i] = record.readByte();
                                settings.volume[i] = record.readByte();
                            }
                            settings.limit = (short) record.readByte();
                            // The data unit takes its working cap, limit, tables and last level
                            // from the settings just read.
                            data.cap = settings.stage;
                            data.limit = settings.cap;
                            for (int i = 0; i < 2; i++) {
                                data.tables[i] = settings.accum[i];
                                data.values[i] = settings.volume[i];
                            }
                            data.lastLevel = settings.limit;
                            settings.current = record.readByte();
                            settings.pool.readFrom(record);
                            boolean ready;
                            if (record.readByte() == 1) {
                                ready = true;
                            } else {
                                ready = false;
                            }
                            settings.ready = ready;
                            // With cap 0 the first table takes the current value, and its flag is
                            // 1 when the settings are not ready.
                            if (settings.cap == 0) {
                                data.tables[0] = settings.current;
                                int flag;
                                if (settings.ready) {
                                    flag = 0;
                                } else {
                                    flag = 1;
                                }
                                data.values[0] = flag;
                            }
                            Text name = settings.name;
                            // The name is stored as its length, a byte count and the bytes. The
                            // bytes get a 0 terminator and are then cut to the stored length.
                            int nameLength = record.readInt();
                            short size = record.readShort();
                            byte[] bytes = new byte[size + 1];
                            if (size != 0) {
                                System.arraycopy(record.data, record.offset, bytes, 0, size);
                                record.offset += size;
                            }
                            bytes[size] = 0;
                            name.set(new Text(new Text(bytes)).substring(0, nameLength));
                            record.closeRecord();
                            Unit progress = new Unit(Unit.getPath(0, this.saveUnit.data[0]), (byte) 0, 48);
                            // Skips 6 bytes, which are the short tag and int magic checked above,
                            // before the data and rival units read their parts.
                            progress.seek(6);
                            GameScreen owner = Unit.root.game;
                            owner.dataUnit.loadFrom(progress);
                            owner.rivalUnit.loadFrom(progress);
                            progress.closeRecord();
                            // The language source is read once. A missing property or "auto"
                            // becomes detect (1), and "menu" becomes 2.
                            if (appLanguage == 0) {
                                String setting = ((MIDlet) Unit.app).getAppProperty("Flight-Language");
                                if (setting == null || setting.equals("auto")) {
                                    setting = "detect";
                                }
                                String value = new String(setting);
                                byte lang;
                                if (value.equals("detect")) {
                                    lang = 1;
                                } else if (value.equals("menu")) {
                                    lang = 2;
                                } else {
                                    lang = Unit.parseLang(value);
                                }
                                appLanguage = lang;
                            }
                            byte language;
                            if ((language = appLanguage) == 1) {
                                // detect the language from the device locale
                                if (this.localeCode == 0) {
                                    String locale = System.getProperty("microedition.locale");
                                    String code;
                                    if (locale == null) {
                                        code = "fail";
                                    } else {
                                        code = locale.substring(0, 2);
                                    }
                                    String copy = new String(code);
                                    byte lang;
                                    if (copy.equals("fail")) {
                                        lang = 1;
                                    } else {
                                        lang = Unit.parseLang(copy);
                                    }
                                    this.localeCode = lang;
                                }
                                language = this.localeCode;
                            }
                            // Only 3, 4, 5, 7 and 8 are accepted, and they lead to screen 64. Any
                            // other value, including 1 and 2, opens screen 39.
                            if (selectLanguage(language)) {
                                openMenu();
                            } else {
                                openScreen(39);
                            }
                            deactivate();
                            cursor = 3;
                            break;
                        }
                    case 2:
                        {
                            // Stage 2 wipes all save data, stops music slot 0 and opens screen 64
                            // directly.
                            this.saveUnit.clearAll();
                            MenuScreen player = this.music;
                            for (int i = 0; i < 1; i++) {
                                player.stopSlot((byte) i);
                            }
                            deactivate();
                            cursor = 3;
                            openScreen(64);
                            return;
                        }
                    default:
                        break;
                }
                return;
            case 7:
                toggleState();
                return;
            case 8:
                if (active) {
                    // The caret flips visibility every 800 ms, and the timer restarts each time.
                    timer -= delta;
                    if (timer <= 0) {
                        boolean blink;
                        if (!controller.visible) {
                            blink = true;
                        } else {
                            blink = false;
                        }
                        if (controller != null) {
                            timer = 800;
                            controller.setEnabled(blink);
                        }
                    }
                    // When the cycle window runs out, the pending character is committed by moving
                    // the cursor past it.
                    if (repeatTimer > 0) {
                        repeatTimer -= delta;
                        if (repeatTimer <= 0) {
                            advance(1);
                        }
                    }
                }
                return;
            case 12:
                toggleState();
                return;
            default:
                super.update(id, delta);
                return;
        }
    }

    /**
     * Modes 3, 4 and 10 take the player screen's lane view as subView. Every other mode passes the
     * call to its inner screen, so it needs one.
     */
    public final void prepareView() {
        byte kind = this.mode;
        if (kind != 3 && kind != 4 && kind != 10) {
            innerScreen.prepareView();
            return;
        }
        subView = Unit.root.game.getSubView();
    }

    /**
     * Only the lane view acts. The panel shows in state 9 and the frame in every other state, and
     * every pin and the ball are laid out again.
     */
    private void refreshVisibility() {
        if (mode != 12) {
            return;
        }
        panelNode.setEnabled(9 == getState());
        frameNode.setEnabled(9 != getState());
        for (int i = 0; i < 10; i++) {
            pinUnits[i].updateLayout();
        }
        this.ballUnit.updateLayout();
    }

    /**
     * Passes the event to the handler for the screen's mode, and the result reports whether it was
     * handled.
     */
    public final boolean handleEvent(Controller source, int cmd, int value) {
        switch (mode) {
            case 0:
                {
                    boolean handled = false;
                    GameScreen view = Unit.root.game.getSubView();
                    // Command 11 activates the panel and shows the lane overlay. Command 14 with
                    // value 0 hides it again and still goes on to handleCancel.
                    if (11 == cmd) {
                        active = true;
                        view.overlayNode.setEnabled(true);
                        handled = true;
                    } else if (14 == cmd && value == 0) {
                        active = false;
                        view.overlayNode.setEnabled(false);
                    }
                    if (!handled && !handleCancel(source, cmd, value)) {
                        return false;
                    }
                    return true;
                }
            case 1:
            case 5:
                return delegateEvent(source, cmd, value);
            case 6:
                return handleRefresh(source, cmd, value);
            case 7:
            case 12:
                return handleSelection(source, cmd, value);
            case 9:
                return handleCancel(source, cmd, value);
            case 11:
                switch (cmd) {
                    case -125:
                        if (value == 0) {
                            // A release from a node of kind 22 posts 22 with 5, and one of kind 23
                            // posts 22 with 6.
                            byte kind = ((SceneNode) source).kind;
                            if (22 == kind) {
                                Unit.root.game.postEvent(22, 5);
                                break;
                            }
                            if (23 == kind) {
                                Unit.root.game.postEvent(22, 6);
                            }
                        }
                        break;
                    case -121:
                        // Key 5 posts the stored index, unless index is 3.
                        if (value == 5 && 3 != index) {
                            Unit.root.game.postEvent(22, index);
                            return true;
                        }
                        return false;
                    default:
                        break;
                }
                return false;
            default:
                return super.handleEvent(source, cmd, value);
        }
    }

    /**
     * Only the text field replaces the base event handling.
     */
    public final boolean onEvent(Controller source, int cmd, int value) {
        if (mode != 8) {
            return super.onEvent(source, cmd, value);
        }
        return handleAction(source, cmd, value);
    }

    /**
     * Mode 11 hides itself and resets index to 4. Mode 0 also returns the lane view to state 8.
     * Other modes deactivate the inner screen and hide.
     */
    public final void close() {
        byte kind = this.mode;
        if (kind != 0) {
            if (kind != 11) {
                innerScreen.active = false;
                setEnabled(false);
                return;
            }
            setEnabled(false);
            index = 4;
            return;
        }
        Unit.root.game.getSubView().setState((byte) 8);
        innerScreen.active = false;
        setEnabled(false);
    }

    /**
     * Both branches call applyPosition without forcing.
     */
    public final void setStateValue(int value) {
        if (mode != 12) {
            applyPosition(value, false);
            return;
        }
        applyPosition(value, false);
    }

    public final void setBounds(short left, short top, short width, short height) {
        applyBounds(left, top, width, height);
    }

    /**
     * The first call builds the mode 12 view; later calls return the same one. Building it does
     * not change Unit.root.game.
     */
    public final GameScreen getSubView() {
        if (subView == null) {
            subView = new GameScreen(12);
        }
        return subView;
    }

    public final void removeLayer(TransformNode node) {
        for (int i = 0; i < 3; i++) {
            transforms[i].removeChild(node);
        }
    }

    public final void addLayer(TransformNode node) {
        addLayer(node, 1);
    }

    public final void addLayer(TransformNode node, int layer) {
        transforms[layer].addChild(node);
    }

    public final boolean setFocus(boolean enabled) {
        return syncFocus(enabled, false);
    }

    /**
     * Releases what each mode holds: lane-view nodes, menus and units in mode 12; the message
     * slots in mode 11; menus and the layer in panels 0 and 9; and the panel and inner screen in
     * the other modes.
     */
    public final void dispose() {
        byte kind = this.mode;
        if (kind != 12) {
            if (kind != 11) {
                if (kind != 9 && kind != 0) {
                    clearSelection();
                    return;
                }
                if (firstMenu != null) {
                    firstMenu.releaseAll();
                    firstMenu = null;
                }
                if (secondMenu != null) {
                    secondMenu.releaseAll();
                    secondMenu = null;
                }
                if (thirdMenu != null) {
                    thirdMenu.releaseAll();
                    thirdMenu = null;
                }
                if (taskMenu != null) {
                    taskMenu.releaseAll();
                    taskMenu = null;
                }
                Unit.root.game.removeLayer(this);
                clearSelection();
                return;
            }
            headerSlot = null;
            subHeaderSlot = null;
            mainSlot = null;
            overlayNode = null;
            panelNode = null;
            leftSlot = null;
            middleSlot = null;
            rightSlot = null;
            popupNode = null;
            index = 4;
            frameNode.attach((SceneNode) null);
            frameNode = null;
            return;
        }
        if (pageNode != null) {
            for (int i = 0; i < 2; i++) {
                menuScreens[i].releaseAll();
                menuScreens[i] = null;
            }
            overlayNode.attach((SceneNode) null);
            overlayNode = null;
            panelNode = null;
            // Puts the frame back at the origin that loadViews saved in keyMap.
            frameNode.setOrigin(keyMap);
            frameNode = null;
            for (int i = 0; i < laneSlots.length; i++) {
                laneSlots[i] = null;
            }
            for (int i = 0; i < clipAreas.length; i++) {
                clipAreas[i] = null;
            }
            for (int i = 0; i < markerSlots.length; i++) {
                markerSlots[i] = null;
            }
            for (int i = 0; i < pinSlots.length; i++) {
                pinSlots[i] = null;
            }
            for (int i = 0; i < reversedPinSlots.length; i++) {
                reversedPinSlots[i] = null;
            }
            for (int i = 0; i < pinMarks.length; i++) {
                pinMarks[i] = null;
            }
            for (int i = 0; i < levelTable.length; i++) {
                levelTable[i] = 0;
            }
            pageNode.attach((SceneNode) null);
            pageNode = null;
        }
        for (int i = 0; i < 10; i++) {
            pinUnits[i].dispose();
            pinUnits[i] = null;
        }
        ballUnit.dispose();
        ballUnit = null;
    }

    /**
     * The lane view draws its own bent rows through drawFrame; other modes use the base drawing.
     */
    public final void draw(Drawable painter) {
        if (mode != 12) {
            super.draw(painter);
            return;
        }
        drawFrame(painter);
    }

    /**
     * Lane view and mode 7 go into layer 2 of the player screen. Other modes attach their panel
     * here, take its bounds and fit the inner screen to the frame.
     */
    public final void enterView() {
        byte kind = this.mode;
        if (kind != 12) {
            if (kind != 7) {
                panelNode.attach(this);
                applyBounds(panelNode.left, panelNode.top, panelNode.width, panelNode.height);
                innerScreen.attach(frameNode);
                innerScreen.needsLayout = true;
                innerScreen.applyBounds((short) 0, (short) 0, frameNode.width, frameNode.height);
                return;
            }
            Unit.root.game.addLayer(this, 2);
            return;
        }
        Unit.root.game.addLayer(this, 2);
        overlayNode.attach(this);
    }

    /**
     * Looks up this mode's nodes on layout page 46, so it must run before enterView or open use
     * them.
     */
    public final void loadViews() {
        byte kind = this.mode;
        if (kind != 12) {
            if (kind != 5 && kind != 1) {
                if (kind != 11) {
                    ObjectDeserializer page = Unit.root.game.deserializer.loadNode(46, true);
                    panelNode = (SceneNode) page.getElement(4);
                    frameNode = (SceneNode) page.getElement(14);
                    overlayNode = (SceneNode) page.getElement(15);
                    return;
                }
                ObjectDeserializer page = Unit.root.game.deserializer.loadNode(46, true);
                frameNode = (SceneNode) page.getElement(136);
                headerSlot = (Slot) page.getElement(137);
                subHeaderSlot = (Slot) page.getElement(138);
                SceneNode container = (SceneNode) page.getElement(139);
                overlayNode = (SceneNode) container.getChild(0);
                mainSlot = (Slot) overlayNode.getChild(0);
                panelNode = (SceneNode) container.getChild(1);
                leftSlot = (Slot) panelNode.getChild(1);
                middleSlot = (Slot) panelNode.getChild(2);
                rightSlot = (Slot) panelNode.getChild(3);
                popupNode = (SceneNode) page.getElement(140);
                frameNode.attach(this);
                return;
            }
            ObjectDeserializer page = Unit.root.game.deserializer.loadNode(46, true);
            panelNode = (SceneNode) page.getElement(18);
            frameNode = (SceneNode) page.getElement(19);
            return;
        }
        ObjectDeserializer page = Unit.root.game.deserializer.loadNode(46, true);
        pageNode = (SceneNode) page.getElement(81);
        pageNode.attach(this);
        overlayNode = (SceneNode) page.getElement(83);
        overlayNode.setEnabled(false);
        frameNode = (SceneNode) page.getElement(80);
        short[] origin = keyMap;
        Controller frame = frameNode;
        // Saves the frame's original left and top into keyMap for applyPosition and dispose.
        Unit.unpackInto(Unit.pack(frame.left, frame.top), origin);
        for (int i = 0; i < 1; i++) {
            laneSlots[i] = (Slot) page.getElement(86 + i);
            clipAreas[i] = (Controller) page.getElement(121 + i);
            short[] bounds = laneBounds[i];
            Controller slot = laneSlots[i];
            Unit.unpackRect(Unit.packRect(slot.left, slot.top, slot.width, slot.height), bounds);
        }
        for (int i = 0; i < 1; i++) {
            markerSlots[i] = (Slot) page.getElement(97 + i);
            short[] bounds = markerBounds[i];
            Controller slot = markerSlots[i];
            Unit.unpackRect(Unit.packRect(slot.left, slot.top, slot.width, slot.height), bounds);
        }
        for (int i = 0; i < 10; i++) {
            pinSlots[i] = (Slot) page.getElement(98 + i);
            short[] bounds = pinBounds[i];
            Controller slot = pinSlots[i];
            Unit.unpackRect(Unit.packRect(slot.left, slot.top, slot.width, slot.height), bounds);
        }
        for (int i = 0; i < 10; i++) {
            // reversedPinSlots holds the same pin slots in reverse order, so index 9 is item 98.
            reversedPinSlots[9 - i] = (Slot) page.getElement(98 + i);
            pinMarks[i] = (Slot) page.getElement(108 + i);
        }
        panelNode = (SceneNode) page.getElement(85);
        TransformNode firstTransform = (TransformNode) page.getElement(118);
        // Lane-view menus: entry 0 with duration 1000 and entry 1 with duration 0, both finished
        // through handleSelection.
        menuScreens[0] = new MenuScreen(firstTransform, 1000, 5);
        TransformNode secondTransform = (TransformNode) page.getElement(119);
        menuScreens[1] = new MenuScreen(secondTransform, 0, 5);
        Unit table = (Unit) page.getElement(120);
        // All 55 table values are copied, so computePositions can use up to eleven rows of five.
        for (int i = 0; i < 55; i++) {
            levelTable[i] = table.tables[i];
        }
        for (int i = 0; i < 10; i++) {
            // Labels run backwards from element 96: pin 0 uses 96 and pin 9 uses 87.
            pinUnits[i].label = (Slot) Unit.root.game.deserializer.loadNode(46, true).getElement(96 - i);
        }
        ballUnit.reset();
    }

    /**
     * Only the text field reads extra values from the layout.
     */
    public final void load(ObjectDeserializer layout) {
        if (mode != 8) {
            super.load(layout);
            return;
        }
        loadInput(layout);
    }

    private void loadInput(ObjectDeserializer layout) {
        // The base fields are read first, then the caret, the slot, maxLength and three flags in
        // that order, matching the layout data.
        super.load(layout);
        controller = (Controller) layout.readValue((short) -56, true, false);
        mainSlot = (Slot) layout.readValue((short) 20, true, false);
        inputText.set(mainSlot.text);
        mainSlot.attach(this);
        maxLength = layout.readShort();
        upperCase = layout.readBoolean();
        locked = layout.readBoolean();
        inMenu = layout.readBoolean();
        // The caret read from the layout is taken off the parent it was loaded under and attached
        // under this field instead.
        Controller caret = controller;
        if (controller != null) {
            controller.attach((SceneNode) null);
            controller = null;
        }
        controller = caret;
        if (controller != null) {
            controller.attach(this);
            controller.setEnabled(active);
            advance(0);
        }
        // Marks the field for layout again after it has been rebuilt.
        needsLayout = true;
    }

    /**
     * Outside state 9 the lane strip is drawn one row at a time over 73 rows. Rows outside the
     * clip area's vertical range are skipped, and each row is shifted by the curve at its y.
     */
    private void drawFrame(Drawable painter) {
        if (9 != getState()) {
            for (int lane = 0; lane < 1; lane++) {
                for (int row = 0; row < 73; row++) {
                    int y = laneBounds[lane][1] + row;
                    short top = clipAreas[lane].top;
                    if (top <= y && y <= top + clipAreas[lane].height) {
                        drawLine(laneSlots[lane].sprite, row, painter, y, y, laneBounds[lane][0]);
                    }
                }
            }
            for (int i = 0; i < 1; i++) {
                Slot marker = this.markerSlots[i];
                if (marker.visible) {
                    Drawable image = marker.image;
                    short top = markerBounds[i][1];
                    drawItem(image, painter, top + markerBounds[i][3], markerBounds[i][0], top);
                }
            }
            for (int i = 0; i < 10; i++) {
                Slot row = pinSlots[i];
                if (row.visible) {
                    Drawable image = row.image;
                    short top = pinBounds[i][1];
                    drawItem(image, painter, top + pinBounds[i][3], pinBounds[i][0], top);
                }
            }
        }
        super.draw(painter);
    }

    /**
     * The curve is sampled at the item's bottom edge (depth), not its top, so an item moves with
     * the row it stands on.
     */
    private void drawItem(Drawable image, Drawable target, int depth, int x, int y) {
        target.resetClip();
        target.drawSprite(image, (short) (computeOffset(depth) + x), y);
    }

    private void drawLine(Drawable sprite, int row, Drawable target, int depth, int y, int x) {
        sprite.drawAt(row, target, (short) (computeOffset(depth) + x), (short) y);
    }

    /**
     * Switches to menu form and leaves the player screen's layers. An existing task menu is shown
     * again; without one, 18 is posted.
     */
    public final void startGame() {
        inMenu = true;
        Unit.root.game.removeLayer(this);
        if (taskMenu != null) {
            MenuScreen menu = taskMenu;
            menu.rewind();
            menu.showAll();
            return;
        }
        Unit.root.game.postEvent(18, 0);
    }

    /**
     * Shared by modes 7 and 12: two menu slots, ten pin units, state 7 and menu state 8.
     */
    private void initFields() {
        menuScreens = new MenuScreen[2];
        pinUnits = new Unit[10];
        stateB = 7;
        menuState = 8;
        startPos = new Vec3();
        endPos = new Vec3();
    }

    /**
     * Makes this screen the global game and its own first controller, fits it to the screen bounds
     * and maps keys 20 and 25 to 5, and 26 and 27 to 6.
     */
    private void initPlayer() {
        keyMap = new short[28];
        appLanguage = 0;
        localeCode = 0;
        timer = 0;
        autoRepeat = true;
        menuState = 0;
        rootTransform = new TransformNode(3);
        Unit.root.game = this;
        controller = this;
        short[] bounds = Unit.asset.screenBounds;
        applyBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
        setKeyMapping(20, 5);
        setKeyMapping(25, 5);
        setKeyMapping(27, 6);
        setKeyMapping(26, 6);
    }

    /**
     * Ignored once the text is at maxLength. An open cycle is committed first, then the key's
     * first character is inserted at the cursor.
     */
    private void typeKey(int key) {
        if (Unit.getSize(inputText.value) < maxLength) {
            if (repeatTimer > 0) {
                repeatTimer = -1;
                advance(1);
            }
            pending = key;
            index = levelTable[pending];
            // A key with no characters, such as 17, inserts nothing.
            if (index == levelTable[pending + 1]) {
                return;
            }
            byte ch = currentChar();
            inputText.insert(cursor, ch);
            updateCursor();
            boolean repeat;
            if (inMenu) {
                repeat = false;
            } else if (levelTable[pending] != levelTable[pending + 1] - 1) {
                repeat = true;
            } else {
                repeat = false;
            }
            // keys with several characters wait for a repeated press
            if (repeat) {
                repeatTimer = 800;
                advance(0);
            } else {
                advance(1);
            }
            // Value 1 marks this change as an insertion.
            sendEvent(this, -112, 1);
        }
    }

    /**
     * Detaches the panel and the inner screen, deactivating the inner one first.
     */
    private void clearSelection() {
        panelNode.attach((SceneNode) null);
        panelNode = null;
        frameNode = null;
        if (innerScreen.active) {
            innerScreen.active = false;
        }
        innerScreen.attach((SceneNode) null);
    }

    /**
     * The loop ends only once Unit.popScreen(7) has cleared dialog; until then this never
     * returns.
     */
    private void releaseCurrent() {
        deserializer.frameCount = -1;
        while (dialog != null) {
            Unit.popScreen(7);
        }
        System.gc();
    }

    /**
     * Any earlier task is closed first, which also plays its clip. Every state shows item 16 for
     * 4250 except state 4, which uses item 17, and state 5, which uses 2000.
     */
    private void openTask() {
        closeTask();
        GameScreen game = Unit.root.game;
        ObjectDeserializer page = game.deserializer.loadNode(46, true);
        int item = -1;
        int duration = 0;
        switch (stateB) {
            case 0:
                item = 16;
                duration = 4250;
                break;
            case 1:
                item = 16;
                duration = 4250;
                break;
            case 2:
                item = 16;
                duration = 4250;
                break;
            case 3:
                item = 16;
                duration = 4250;
                break;
            case 4:
                {
                    // State 4 hides all pins and puts the lane view in state 9 before its task
                    // runs.
                    GameScreen view = game.getSubView();
                    view.updatePins((short) 1023);
                    view.setMode((byte) 9, true);
                    view.inMenu = false;
                    item = 17;
                    duration = 4250;
                    break;
                }
            case 5:
                item = 16;
                duration = 2000;
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                item = 16;
                duration = 4250;
                break;
            default:
                break;
        }
        taskMenu = new MenuScreen((TransformNode) page.getElement(item), duration, 5);
        // Listener id 1 means its finish reaches handleCancel with value 1.
        taskMenu.setListener(this, 1);
        taskMenu.showAll();
    }

    /**
     * Unless the race is muted, one clip is played, chosen by state: 3, 4 or 5 for the states
     * listed, 2 for the others and 8 for unlisted ones. Then the layer is removed and the inner
     * view activated.
     */
    private void closeTask() {
        if (!Unit.root.game.dataUnit.raceStats.isMuted()) {
            int track = 8;
            switch (stateB) {
                case 0:
                case 5:
                case 9:
                case 10:
                case 12:
                case 14:
                case 15:
                    track = 3;
                    break;
                case 1:
                case 16:
                    track = 4;
                    break;
                case 2:
                    track = 4;
                    break;
                case 3:
                    track = 5;
                    break;
                case 4:
                case 6:
                case 7:
                case 8:
                case 11:
                case 13:
                    track = 2;
                    break;
                default:
                    break;
            }
            Unit.root.game.music.playClip((byte) track);
        }
        Unit.root.game.removeLayer(this);
        innerScreen.activateView();
    }

    /**
     * The inner screen is put inside the lane view, both are sized to the frame, and input returns
     * to the player screen.
     */
    private void attachInner() {
        GameScreen view = Unit.root.game.getSubView();
        view.attach(innerScreen);
        short width = frameNode.width;
        short height = frameNode.height;
        innerScreen.applyBounds((short) 0, (short) 0, width, height);
        view.setBounds((short) 0, (short) 0, width, height);
        Unit.root.game.swapController(this);
        setEnabled(true);
    }

    /**
     * Picks a state from the data stage or the active sprite, then sets the badge, the message
     * text and the visible menu. Finally it either starts a task menu or closes the panel at once.
     */
    private void showPanel() {
        attachInner();
        GameScreen game = Unit.root.game;
        Unit data = game.dataUnit;
        if (12 == data.stage) {
            pending = 0;
            stateB = 5;
        } else if (15 == data.stage) {
            pending = 0;
            RaceStats raceStats = data.raceStats;
            int first = raceStats.players[0].raceStats.cursorX;
            int second = raceStats.players[1].raceStats.cursorX;
            stateB = 9;
            // Each override requires stateB to still be 9, so the first matching rule wins: a
            // single game first, then a finished series, then the rival's result.
            if (raceStats.raceCount == 1 && 9 == stateB) {
                if (first < second) {
                    stateB = 15;
                } else if (first == second) {
                    stateB = 16;
                } else {
                    stateB = 14;
                }
            }
            if (raceStats.isDone() && 9 == stateB) {
                if (first < second) {
                    stateB = 13;
                    pending = 1;
                } else if (first == second) {
                    stateB = 16;
                } else {
                    stateB = 12;
                }
            }
            if (game.rivalUnit.result.ready && 9 == stateB) {
                stateB = 10;
            } else if (game.rivalUnit.result.paused && 9 == stateB) {
                stateB = 11;
            }
        } else {
            // Sprites map to states: 1 to 4, 2 to 6, 3 to 0, 4 to 3, 5 to 9 to 1, 10 to 8 and 11
            // to 7. pending picks the badge.
            switch (data.getActive().raceStats.activeSprite) {
                case 1:
                    stateB = 4;
                    pending = 1;
                    break;
                case 2:
                    stateB = 6;
                    pending = 1;
                    break;
                case 3:
                    stateB = 0;
                    pending = 0;
                    break;
                case 4:
                    stateB = 3;
                    pending = 2;
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                    stateB = 1;
                    pending = 0;
                    break;
                case 9:
                    stateB = 1;
                    pending = 0;
                    break;
                case 10:
                    stateB = 8;
                    pending = 1;
                    break;
                case 11:
                    stateB = 7;
                    pending = 1;
                    break;
                default:
                    break;
            }
        }
        ObjectDeserializer page = Unit.root.game.deserializer.loadNode(46, true);
        firstMenu = new MenuScreen((TransformNode) page.getElement(5), 5000, 5);
        secondMenu = new MenuScreen((TransformNode) page.getElement(6), 5000, 5);
        thirdMenu = new MenuScreen((TransformNode) page.getElement(7), 5000, 5);
        Slot badge;
        // Badge 10 shows when pending is 1; otherwise badge 9 shows and 10 is hidden.
        if (pending == 1) {
            ((Slot) page.getElement(9)).setEnabled(false);
            badge = (Slot) page.getElement(10);
        } else {
            ((Slot) page.getElement(10)).setEnabled(false);
            badge = (Slot) page.getElement(9);
        }
        if (5 == stateB) {
            TransformNode transform = (TransformNode) page.getElement(13);
            transform.attachTo(badge, transform.offsetX);
        } else if (isMenuState()) {
            TransformNode transform = (TransformNode) page.getElement(12);
            transform.attachTo(badge, transform.offsetX);
        } else {
            TransformNode transform = (TransformNode) page.getElement(11);
            transform.attachTo(badge, transform.offsetX);
        }
        // The message follows the state, for example state 9 gives text 150. Practice and duels
        // replace it in states 0 and 1.
        int textId = 141 + stateB;
        RaceStats stats = Unit.root.game.dataUnit.raceStats;
        if (stateB == 0 && stats.isPractice()) {
            textId = Unit.pickIndex((short) 158, (short) 159);
        } else if (1 == stateB) {
            if (stats.isPractice()) {
                textId = 160;
            } else if (stats.isDuel()) {
                textId = 158 + stats.players[stats.activeSprite].raceStats.variant;
            }
        }
        ((Slot) page.getElement(8)).setText((Text) page.getElement(textId));
        if (5 == stateB) {
            thirdMenu.showAll();
        } else if (isMenuState()) {
            secondMenu.showAll();
        } else {
            firstMenu.showAll();
        }
        // Menu states stay open with a task menu. In mode 0, state 4 starts the throw playback that
        // update then advances, and state 5 simply waits 3000. Other states close or open the task
        // right away.
        if (isMenuState()) {
            if (mode != 0) {
                Unit.root.game.addLayer(this);
                Unit.root.game.getSubView();
                return;
            }
            Unit.root.game.addLayer(this);
            Unit.root.game.getSubView();
            GameScreen owner = Unit.root.game;
            Unit progress = owner.dataUnit;
            Career career = progress.career;
            ObjectDeserializer layout = owner.deserializer.loadNode(46, true);
            int item = -1;
            int duration = -1;
            if (4 == stateB) {
                index = 0;
                active = false;
                career.configure(progress.getAim(), progress.getPinsDown());
                career.prepare(progress.getAim(), progress.getSpin(), progress.getSpeed(), Unit.asSkill(progress.getSkill()));
                owner.getSubView().loadEntry((byte) 0);
                item = 16;
                duration = 1938;
            } else if (5 == stateB) {
                item = 16;
                duration = 3000;
            }
            taskMenu = new MenuScreen((TransformNode) layout.getElement(item), duration, 5);
            // Listener id 0 means its finish reaches handleCancel with value 0.
            taskMenu.setListener(this, 0);
            taskMenu.showAll();
            return;
        }
        if (mode != 0) {
            closeTask();
            return;
        }
        openTask();
    }

    /**
     * The old controller must not be null, because its chain is walked; initPlayer sets it to
     * this. Both depths count the node itself, so a node with two ancestors has depth 3.
     */
    public final void swapController(Controller node) {
        Controller next = node.getNext();
        Controller previous = controller;
        controller = next;
        // depth of the new controller
        Controller walker = next;
        int depth = 0;
        do {
            depth++;
            walker = walker.parent;
        } while (walker != null);
        // depth of the old controller
        Controller back = previous;
        int previousDepth = 0;
        do {
            previousDepth++;
            back = back.parent;
        } while (back != null);
        // The depth difference goes to Unit.swapIndex; a new controller at depth 3 replacing one
        // at depth 2 passes 1.
        Unit.swapIndex(previous, next, depth - previousDepth);
    }

    /**
     * Unless forced, this does nothing while the state is already 7. Otherwise it leaves menu
     * form, sets state 7 and checks the 8 and 9 switch.
     */
    private void resetState(boolean force) {
        if (force || stateB != 7) {
            inMenu = false;
            setState((byte) 7);
            toggleState();
        }
    }

    /**
     * Removes the first match of ch from the table and moves every later offset back by one.
     * Removing '@' at 1 leaves key 8 starting at 1 with only "1", and key 9 starts at 2.
     */
    public final void removeChar(byte ch) {
        Text table = charTable;
        int length = Unit.getSize(table.value);
        int found = 0;
        while (true) {
            if (found >= length) {
                found = -1;
                break;
            }
            if (table.value[found] == ch) {
                break;
            }
            found++;
        }
        if (found >= 0) {
            charTable.removeAt(found);
            for (int i = 0; i < 20; i++) {
                if (levelTable[i] > found) {
                    levelTable[i]--;
                }
            }
        }
    }

    /**
     * Projects a lane position to screen x and y. Outside state 9 it interpolates rows of
     * levelTable; in state 9 it uses a flat linear map.
     */
    public final short[] computePositions(Vec3 vec) {
        short[] result = new short[2];
        short y;
        short x;
        if (getState() != 9) {
            short[] nearLeft = new short[2];
            short[] nearRight = new short[2];
            short[] farLeft = new short[2];
            short[] farRight = new short[2];
            int distance = vec.vx;
            if (distance < 0) {
                distance = -distance;
            }
            // band is the whole part of |vx| / 2.0, and base is its first table row. Example: vx
            // -3.0 gives band 1 and base 5.
            int band = (int) (((long) distance << 16) / 131072) >> 16 << 16 >> 16;
            int base = band * 5;
            int blend;
            // vy picks the pair of columns and the blend between them: below 0 uses columns 1 and
            // 2, above 69075 columns 3 and 4, and between them columns 2 and 3.
            if (vec.vy < 0) {
                Unit.unpackInto(Unit.pack((short) levelTable[base + 1], (short) levelTable[base]), nearLeft);
                Unit.unpackInto(Unit.pack((short) levelTable[base + 2], (short) levelTable[base]), nearRight);
                Unit.unpackInto(Unit.pack((short) levelTable[base + 5 + 1], (short) levelTable[base + 5]), farLeft);
                Unit.unpackInto(Unit.pack((short) levelTable[base + 5 + 2], (short) levelTable[base + 5]), farRight);
                blend = (int) (((long) (14811 + vec.vy) << 16) / 14811);
            } else if (vec.vy > 69075) {
                Unit.unpackInto(Unit.pack((short) levelTable[base + 3], (short) levelTable[base]), nearLeft);
                Unit.unpackInto(Unit.pack((short) levelTable[base + 4], (short) levelTable[base]), nearRight);
                Unit.unpackInto(Unit.pack((short) levelTable[base + 5 + 3], (short) levelTable[base + 5]), farLeft);
                Unit.unpackInto(Unit.pack((short) levelTable[base + 5 + 4], (short) levelTable[base + 5]), farRight);
                blend = (int) (((long) (vec.vy - 69075) << 16) / 14811);
            } else {
                Unit.unpackInto(Unit.pack((short) levelTable[base + 2], (short) levelTable[base]), nearLeft);
                Unit.unpackInto(Unit.pack((short) levelTable[base + 3], (short) levelTable[base]), nearRight);
                Unit.unpackInto(Unit.pack((short) levelTable[base + 5 + 2], (short) levelTable[base + 5]), farLeft);
                Unit.unpackInto(Unit.pack((short) levelTable[base + 5 + 3], (short) levelTable[base + 5]), farRight);
                blend = (int) (((long) vec.vy << 16) / 69075);
            }
            int bandStart = 2 * band;
            int depth = vec.vx;
            if (depth < 0) {
                depth = -depth;
            }
            // fraction is the position inside the band. For vx -3.0 it is (3.0 - 2.0) / 2.0 = 0.5,
            // so 32768.
            int fraction = (int) (((long) (depth - (bandStart << 16)) << 16) / 131072);
            int rightX = nearRight[0] - (fraction * (nearRight[0] - farRight[0]) >> 16);
            y = (short) (fraction * (farLeft[1] - nearLeft[1]) + (nearLeft[1] + 66 << 16) >> 16);
            int leftX = nearLeft[0] - (fraction * (nearLeft[0] - farLeft[0]) >> 16);
            // x blends the left and right edges by vy's blend, adds the curve at row y and
            // subtracts 58.
            x = (short) (blend * (rightX - leftX) + (leftX + computeOffset(y) - 58 << 16) >> 16);
        } else {
            // State 9 skips the table and the curve, using linear maps of vy for x and of -vx for
            // y.
            int depth = -vec.vx - 1167112;
            x = (short) (21 + ((int) (((long) (vec.vy * 109) << 16) / 83886) >> 16));
            y = (short) (139 - ((int) (((long) (depth * 114) << 16) / 87902) >> 16));
        }
        Unit.unpackInto(Unit.pack(x, y), result);
        return result;
    }

    /**
     * Only modes 3, 7, 8, 9 and 10 act. Shown shows the overlay for 3, the panel for 7 and the
     * popup for 9, and hides the other two; modes 8 and 10, or shown false, hide all three.
     */
    public final void setVisibleFlags(int mode, boolean shown) {
        switch (mode) {
            case 3:
            case 7:
            case 8:
            case 9:
            case 10:
                {
                    Controller overlay = this.overlayNode;
                    boolean overlayShown;
                    if (shown && 3 == mode) {
                        overlayShown = true;
                    } else {
                        overlayShown = false;
                    }
                    overlay.setEnabled(overlayShown);
                    Controller panel = panelNode;
                    boolean panelShown;
                    if (shown && 7 == mode) {
                        panelShown = true;
                    } else {
                        panelShown = false;
                    }
                    panel.setEnabled(panelShown);
                    Controller popup = this.popupNode;
                    boolean popupShown;
                    if (shown && 9 == mode) {
                        popupShown = true;
                    } else {
                        popupShown = false;
                    }
                    popup.setEnabled(popupShown);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Tracks one held key in timer. A press with none held sends -121, then -120 if the controller
     * did not change. Releasing that key sends -122. Pressing while another is held releases it
     * first, and with autoRepeat on the new press is dropped.
     */
    public final void handleKey(int key, boolean released) {
        int mapped = key;
        if (keyMap[key] != 0) {
            mapped = keyMap[key];
        }
        int held = timer;
        Controller target = controller;
        if (released) {
            if (held == key) {
                timer = 0;
                target.sendEvent(target, -122, mapped);
                return;
            }
            // Releasing a different key while one is held releases the held key instead, when
            // autoRepeat is on.
            if (held != 0 && autoRepeat) {
                handleKey(held, true);
                return;
            }
        } else if (held != 0) {
            handleKey(held, true);
            if (!autoRepeat) {
                handleKey(key, false);
                return;
            }
        } else {
            timer = key;
            repeatTimer = Integer.MAX_VALUE;
            target.sendEvent(target, -121, mapped);
            if (controller == target) {
                target.sendEvent(target, -120, mapped);
            }
        }
    }
}
