/*
 * Drives one piece of game UI whose behaviour is picked by the `state` byte fixed at construction;
 * nearly every public method switches on it. Screen boards (states 0, 9, 10) pull layers, actors
 * and groups out of resource section 38, own child boards (`hud`, `dialog`, `overlay`, `subMenu`)
 * and fill notice slots and a scoreboard. State-7 boards run the timelines of their `rows`, and
 * state-1 boards scroll a title across a group. State 3 plays sound slots through a shared pool.
 * Children report back by calling `onEvent` on their `listener` with type 14 and the stored
 * message, which the owner routes to per-state handlers. Callers construct a board, load it
 * (`loadHeader`), drive it with `activate`/`update`/`onEvent`, and tear it down with
 * `refreshVisibility` or `release`.
 */
package unnamed;

import javax.microedition.lcdui.Display;

public final class Board extends Node {
    /**
     * Serves two roles: the message code sent with `notifyListener` (-1 when detached), and, after
     * `loadHeader`, the multiplier `setProgress` uses.
     */
    public int timer;
    public short[] tileMapA;
    public Group iconBox;
    /**
     * State-7 boards end a forward run once `rows[0].elapsed` reaches this, and -1 turns the check
     * off; `checkTimers` also uses it as the popup panel's duration.
     */
    public int timeLimit;
    public Layer footerPanel;
    public Board subMenu;
    public int zoom;
    public Group infoBar;
    public Actor menuList;
    public Actor bonusList;
    public Actor listRow;
    public Session[] sessions;
    /**
     * Number of rows a state-7 board drives (set to 1 by `init`); other boards use it as the
     * footer duration in `checkTimers` and as the base scroll time in `beginMove`.
     */
    public int count;
    public Layer popupPanel;
    /**
     * Behaviour selector read by almost every method; it is set once by a constructor and never
     * changed.
     */
    public byte state;
    public Group frameBox;
    /**
     * Transition stage: 0 after `unloadPanels`, 1 while the popup shows, 2 while the footer shows,
     * 3 once the main panel is placed.
     */
    public byte phase;
    public short[] tileMapB;
    /**
     * Elapsed position the main panel is placed at, computed by `setProgress`.
     */
    public int progress;
    public Layer backPanel;
    public Actor titleList;
    /**
     * Scroll origin created only by the default constructor branch.
     */
    public DataReader scrollPos;
    public Layer mainPanel;
    public Actor helpBar;
    public Group captionBox;
    public Group footerBar;
    public Group titleBar;
    public Node listener;
    public short[] tileMapC;
    public short[] tileMapD;
    public Layer[] rows;
    /**
     * Base position in 16.16 fixed point; `updatePosition` adds the zoom-scaled shift to its x.
     */
    public DataReader offset;
    public Group scoreBox;
    /**
     * For state 7, `update` restarts a finished run only when this is false. Screen boards use it
     * in `getCurrentRound` and `showNotice` to choose between the session at `Session.getTime()`
     * and the current round.
     */
    public boolean busy;
    /**
     * On screen boards, true blocks `release(byte)` and the notice branch of `handleKeyPlay`; on
     * state-7 boards, true lets `beginDrop` clear `busy` so the run loops.
     */
    public boolean locked;
    public Layer headerPanel;
    public Layer bodyPanel;
    public Board hud;
    public Board dialog;
    public Actor statusList;
    public Group sideBox;
    /**
     * Per sound channel, the slot type now loaded there; 16 marks the channel empty.
     */
    public byte[] slotTypes;
    public Group groupBox;
    /**
     * Sixteen sound entries indexed by slot type, filled by `loadIcons`, played by `setSlot`.
     */
    public Session[] tiles;
    public Board overlay;

    /**
     * Opens resource section 38 and pulls the entries the current state needs. States 0, 9 and 10
     * end in `loadBody`, and most other states first load the shared back panel through
     * `loadHeader1`. The numbers stored in `timer`, `count` and `timeLimit` become the progress
     * multiplier, the footer duration and the popup duration read later by `setProgress` and
     * `checkTimers`.
     */
    public final void loadHeader() {
        switch (state) {
            case 0:
                loadBody();
                return;
            case 2: {
                loadHeader1();
                DataReader r = ((GameScreen) Session.context.screen)
                    .resources.openSection(38, true);
                mainPanel = (Layer) r.getEntry(104);
                // Example: with `timeLimit` 250, `checkTimers` leaves the popup once
                // `popupPanel.elapsed` exceeds 250, then leaves the footer once
                // `footerPanel.elapsed` exceeds `count` 250.
                timer = 2000;
                footerPanel = (Layer) r.getEntry(105);
                count = 250;
                popupPanel = (Layer) r.getEntry(102);
                timeLimit = 250;
                listener = (Node) r.getEntry(43);
                return;
            }
            case 4: {
                loadHeader1();
                DataReader r = ((GameScreen) Session.context.screen)
                    .resources.openSection(38, true);
                headerPanel = (Layer) r.getEntry(103);
                bodyPanel = (Layer) r.getEntry(110);
                // Aliasing the body as `mainPanel` lets `commitLayout`, `reload` and
                // `unloadPanels` act on it without a state check.
                mainPanel = bodyPanel;
                timer = 2000;
                footerPanel = (Layer) r.getEntry(111);
                count = 250;
                popupPanel = (Layer) r.getEntry(109);
                timeLimit = 250;
                listener = (Node) r.getEntry(45);
                titleList = (Actor) r.getEntry(48);
                listRow = (Actor) r.getEntry(49);
                bonusList = (Actor) r.getEntry(50);
                menuList = (Actor) r.getEntry(51);
                tileMapC = (short[]) r.getEntry(52);
                tileMapB = (short[]) r.getEntry(53);
                tileMapA = (short[]) r.getEntry(54);
                tileMapD = (short[]) r.getEntry(55);
                // The HUD here is a state-7 board over one layer whose run lasts 250.
                hud = new Board((Layer) r.getEntry(112), 250, 7);
                return;
            }
            case 5: {
                // This branch sets no popup panel, so `reload` and `unload` skip the popup step
                // and go straight to the footer.
                loadHeader1();
                DataReader r = ((GameScreen) Session.context.screen)
                    .resources.openSection(38, true);
                mainPanel = (Layer) r.getEntry(100);
                timer = 500;
                footerPanel = (Layer) r.getEntry(101);
                count = 1;
                listener = (Node) r.getEntry(42);
                return;
            }
            case 6:
                loadHeader1();
                return;
            // All three groups get the same entry 32 in this state.
            case 9: {
                DataReader r = ((GameScreen) Session.context.screen)
                    .resources.openSection(38, true);
                iconBox = (Group) r.getEntry(32);
                groupBox = (Group) r.getEntry(32);
                scoreBox = (Group) r.getEntry(32);
                loadBody();
                return;
            }
            case 10: {
                DataReader r = ((GameScreen) Session.context.screen)
                    .resources.openSection(38, true);
                iconBox = (Group) r.getEntry(26);
                groupBox = (Group) r.getEntry(29);
                scoreBox = (Group) r.getEntry(27);
                loadBody();
                return;
            }
            default: {
                loadHeader1();
                DataReader r = ((GameScreen) Session.context.screen)
                    .resources.openSection(38, true);
                mainPanel = (Layer) r.getEntry(107);
                timer = 2500;
                footerPanel = (Layer) r.getEntry(108);
                count = 250;
                popupPanel = (Layer) r.getEntry(106);
                timeLimit = 500;
                listener = (Node) r.getEntry(44);
                menuList = (Actor) r.getEntry(46);
                titleList = (Actor) r.getEntry(47);
                return;
            }
        }
    }

    /**
     * Loads the slot without repeat; see the two-argument overload.
     */
    public final void setSlot(byte byKey) {
        setSlot(byKey, false);
    }

    public final void handleEvent(BaseSprite event) {}

    /**
     * For state 7, every row is advanced by `delta`, then the end of the run is detected from
     * `rows[0]`. A forward run (speed >= 0) ends when elapsed reaches `timeLimit`, and a reversed
     * run ends when elapsed falls to 0 or below. Example: `timeLimit` 250, forward, elapsed 260
     * means the run ends. On the end the rows snap into place, restart if `busy` is false, and the
     * listener is told.
     */
    public final void update(int value, int delta) {
        if (state != 7) {
            super.update(value, delta);
            return;
        }
        for (int i = 0; i < count; i++) {
            rows[i].update(0, delta);
        }
        if (-1 != timeLimit) {
            if (rows[0].getSpeed() >= 0 || rows[0].elapsed > 0) {
                int reversed;
                if (rows[0].getSpeed() < 0) {
                    reversed = 1;
                } else {
                    reversed = 0;
                }
                // Reaching this test means either a forward run (continue until `timeLimit`) or a
                // reversed run still above 0 (continue).
                if (reversed != 0 || rows[0].elapsed < timeLimit) {
                    return;
                }
            }
            deactivate();
            if (!busy) {
                activate();
            }
            notifyListener();
        }
    }

    /**
     * State 1 starts the title scroll, state 7 starts its row timelines from the default point,
     * and every other state defers to the base class.
     */
    public final void activate() {
        byte mode = this.state;
        if (mode != 1) {
            if (mode != 7) {
                super.activate();
                return;
            }
            beginDrop(-1);
            return;
        }
        if (this.state != 1) {
            beginDrop(-1);
            return;
        }
        beginMove(-1);
    }

    /**
     * State 7 snaps its rows to the end of their current direction. State 1 first clears the HUD's
     * listener and message, so the stopped HUD reports nothing back.
     */
    public final void deactivate() {
        byte mode = this.state;
        if (mode != 1) {
            if (mode != 7) {
                super.deactivate();
                return;
            }
            applySpeed(-1);
            return;
        }
        Board hudBoard = hud;
        hudBoard.listener = null;
        hudBoard.timer = -1;
        hud.deactivate();
    }

    /**
     * State 7 forwards suspension to each row; other states use the base behaviour.
     */
    public final void suspendRows() {
        if (state != 7) {
            super.suspendRows();
            return;
        }
        for (int i = 0; i < count; i++) {
            rows[i].suspendRows();
        }
    }

    public final void resumeRows() {
        if (state != 7) {
            super.resumeRows();
            return;
        }
        for (int i = 0; i < count; i++) {
            rows[i].resumeRows();
        }
    }

    /**
     * Routes events by state: screen boards (0, 9, 10), the scrolling dialog (1), the sound player
     * (3) and state 4 each have a handler, and everything else goes to the base class.
     */
    public final boolean onEvent(Node source, int type, int data) {
        switch (state) {
            case 0:
            case 9:
            case 10:
                return handleMenuEvent(source, type, data);
            case 1:
                return handleMoveEvent(source, type, data);
            case 3:
                return handleSlotEvent(source, type, data);
            case 4:
                return handleDropEvent(source, type, data);
            default:
                return super.onEvent(source, type, data);
        }
    }

    /**
     * Teardown differs by state. State 1 detaches, stops and releases its HUD. State 8 only
     * detaches. State 7 detaches, snaps and drops its rows. Any other state expects `subMenu` and
     * a two-entry `sessions`, which only `initCells` builds.
     */
    public final void release() {
        byte mode = this.state;
        if (mode != 1) {
            if (mode != 8) {
                if (mode != 7) {
                    subMenu.release();
                    subMenu = null;
                    for (int i = 0; i < 2; i++) {
                        sessions[i] = null;
                    }
                    return;
                }
                listener = null;
                timer = -1;
                deactivate();
                for (int i = 0; i < count; i++) {
                    rows[i] = null;
                }
                rows = null;
                return;
            }
            listener = null;
            timer = -1;
            return;
        }
        listener = null;
        timer = -1;
        deactivate();
        groupBox = null;
        titleList = null;
        hud.release();
        hud = null;
        mainPanel = null;
        tileMapD = null;
    }

    /**
     * Single-layer board with no time limit and not locked.
     */
    private Board(Layer panel, int bState) {
        state = (byte) bState;
        init(panel, -1, false);
    }

    /**
     * State 7 applies the colour to each row instead of itself.
     */
    public final void setColor(int color) {
        if (state != 7) {
            super.setColor(color);
            return;
        }
        for (int i = 0; i < count; i++) {
            rows[i].setColor(color);
        }
    }

    /**
     * Builds the sub-menu timer board and one `Session` per player, sized by that player's
     * `maxPosition`. Example: `maxPosition` 3 gives `new Session(30)`, and any value outside 0–3
     * gets the same 14 as 0. `loadBody` later calls `load()` on both, so this must run first.
     */
    private void initCells() {
        sessions = new Session[2];
        subMenu = new Board(new Layer(2), 7);
        for (int i = 0; i < 2; i++) {
            Session game = ((GameScreen) Session.context.screen).session.round.players[i];
            Session defaultStats;
            switch (game.maxPosition) {
                case 0:
                    defaultStats = new Session(14);
                    break;
                case 1:
                    defaultStats = new Session(20);
                    break;
                case 2:
                    defaultStats = new Session(10);
                    break;
                case 3:
                    defaultStats = new Session(30);
                    break;
                default:
                    defaultStats = new Session(14);
                    break;
            }
            sessions[i] = defaultStats;
        }
    }

    /**
     * Wraps one panel as the only row. `busy` starts true, so a state-7 run does not loop until
     * `beginDrop` clears it for a locked board; `timer` -1 means no message is sent yet.
     */
    private void init(Layer panel, int timeLimit, boolean lockedFlag) {
        timer = -1;
        rows = null;
        count = 1;
        this.timeLimit = timeLimit;
        locked = lockedFlag;
        busy = true;
        rows = new Layer[count];
        rows[0] = panel;
    }

    /**
     * Plays the popup and footer straight to their end frames and detaches them before
     * `unloadPanels` hides the main panel. `phase` therefore passes 1, 2 and finally 0. After that
     * every panel reference is dropped.
     */
    private void unload() {
        if (popupPanel != null) {
            Session.placeLayer(popupPanel, 0);
            phase = 1;
            popupPanel.update(timeLimit, timeLimit);
            releaseTarget();
        }
        if (footerPanel != null) {
            commitLayout();
            footerPanel.update(count, count);
            releaseFooter();
        }
        unloadPanels();
        backPanel = null;
        mainPanel = null;
        footerPanel = null;
        popupPanel = null;
        listener = null;
        groupBox = null;
    }

    /**
     * `resetGauge` must run before `hud` is released, since it drives both `hud` and `overlay`.
     * `setButtons(5, false)` also has to come before `statusList` and `iconBox` are nulled.
     */
    private void unloadAll() {
        dialog.release();
        dialog = null;
        captionBox = null;
        resetGauge();
        hud.release();
        hud = null;
        for (int i = 0; i < 2; i++) {
            sessions[i].release();
        }
        overlay.release();
        overlay = null;
        titleBar = null;
        footerBar = null;
        infoBar = null;
        sideBox = null;
        menuList = null;
        setButtons((byte) 5, false);
        frameBox = null;
        titleList = null;
        helpBar = null;
        listRow = null;
        bonusList = null;
        iconBox = null;
        groupBox = null;
        scoreBox = null;
        statusList = null;
    }

    /**
     * While `busy`, the round comes from the session matching `Session.getTime()`; otherwise from
     * the current round.
     */
    private GameState getCurrentRound() {
        GameState game;
        if (busy) {
            game = ((GameScreen) Session.context.screen).session.sessionAt(Session.getTime()).round;
        } else {
            game = ((GameScreen) Session.context.screen).session.currentRound().round;
        }
        return game;
    }

    /**
     * Clears sound channel 0 before dropping resource section `p`.
     */
    public final void clearPage(int p) {
        for (int i = 0; i < 1; i++) {
            clearSlot((byte) i);
        }
        ((GameScreen) Session.context.screen).resources.clearSection(p);
    }

    /**
     * Hides button group `k` unless the board is locked.
     */
    public final void release(byte k) {
        if (!locked) {
            setButtons(k, false);
        }
    }

    private void loadHeader1() {
        DataReader r = ((GameScreen) Session.context.screen)
            .resources.openSection(38, true);
        backPanel = (Layer) r.getEntry(99);
        groupBox = (Group) r.getEntry(41);
    }

    /**
     * Loads the screen widgets from section 38 and builds three child boards: `dialog` (state 1),
     * which scrolls `bonusList` across group 22, and two state-7 timers, `hud` (250) and `overlay`
     * (3250). Both player sessions are loaded here, which requires `initCells` to have run.
     */
    private void loadBody() {
        DataReader r = ((GameScreen) Session.context.screen)
            .resources.openSection(38, true);
        frameBox = (Group) r.getEntry(21);
        titleList = (Actor) r.getEntry(30);
        helpBar = (Actor) r.getEntry(23);
        listRow = (Actor) r.getEntry(24);
        bonusList = (Actor) r.getEntry(25);
        statusList = (Actor) r.getEntry(31);
        dialog = new Board((Group) r.getEntry(22), bonusList, 1);
        captionBox = (Group) r.getEntry(39);
        hud = new Board((Layer) r.getEntry(40), 250, 7);
        for (int i = 0; i < 2; i++) {
            sessions[i].load();
        }
        menuList = (Actor) r.getEntry(33);
        overlay = new Board((Layer) r.getEntry(34), 3250, 7);
        titleBar = (Group) r.getEntry(37);
        footerBar = (Group) r.getEntry(38);
        infoBar = (Group) r.getEntry(35);
        sideBox = (Group) r.getEntry(36);
    }

    /**
     * Example: scale 255 and `timer` 2000 give 255 * 2000 / 510 = 1000; with `data` false progress
     * stays 0.
     */
    public final void setProgress(boolean data) {
        progress = 0;
        if (data) {
            progress = getScale() * timer / 510;
        }
    }

    /**
     * Sends event type 14 with `timer` as data. Owners tell their children apart by that data,
     * e.g. 11 for `subMenu` and 14 for `overlay` in `handleMenuEvent`.
     */
    public final void notifyListener() {
        if (listener != null) {
            listener.onEvent(this, 14, timer);
        }
    }

    /**
     * Restarts the HUD in solid colour and snaps `overlay` back to elapsed 0.
     */
    private void resetGauge() {
        hud.deactivate();
        hud.setColor(0xFFFF0000);
        hud.activate();
        overlay.applySpeed(0);
    }

    /**
     * Leaf 4 and leaf 6 of `groupBox` are shown alternately.
     */
    public final void setHighlight(boolean data) {
        ((Group) groupBox.getLeaf(4)).setVisible(!data);
        ((Group) groupBox.getLeaf(6)).setVisible(data);
    }

    /**
     * Reattaches the popup to the screen before deactivating it.
     */
    private void releaseTarget() {
        if (popupPanel != null) {
            ((GameScreen) Session.context.screen).attachLayer(popupPanel);
            popupPanel.deactivate();
        }
    }

    /**
     * Slot ids match the actor groups of `setButtons`: 1 `titleList`, 2 `helpBar`, 3 `listRow`, 4
     * `bonusList`, 7 `statusList`.
     */
    private void selectSlotHelper(byte slot, ByteBuffer data) {
        // Select target list based on slot id
        Actor target = null;
        switch (slot) {
            case 1:
                target = titleList;
                break;
            case 2:
                target = helpBar;
                break;
            case 3:
                target = listRow;
                break;
            case 4:
                target = bonusList;
                break;
            case 7:
                target = statusList;
                break;
            default:
                break;
        }
        // Append constructed message ByteBuffer
        target.appendEntry(new ByteBuffer(data));
    }

    /**
     * With -1, the target is the end of the current direction: `timeLimit` when going forward, 0
     * when reversed. Each row is set to that elapsed value, redrawn with a zero-time update and
     * stopped. Example: a reversed row with `timeLimit` 250 ends at 0.
     */
    public final void applySpeed(int data) {
        if (-1 == data) {
            int reversed = rows[0].getSpeed() < 0 ? 1 : 0;
            data = reversed == 0 ? timeLimit : 0;
        }
        for (int i = 0; i < count; i++) {
            rows[i].elapsed = data;
            rows[i].update(0, 0);
            rows[i].deactivate();
            ((GameScreen) Session.context.screen).attachLayer((Layer) this);
        }
    }

    /**
     * Marks every timing field as unset (-1).
     */
    private void reset() {
        phase = 0;
        timer = -1;
        count = -1;
        timeLimit = -1;
        progress = -1;
    }

    /**
     * Slot types 1, 7, 8 and 9 always come from common section 2. Section `type` adds slot 0 when
     * `type` is 3, or slots 2–6 and 10–15 when it is 4; other types load nothing more.
     */
    public final void loadIcons(int type) {
        // Load common tile definitions section
        DataReader sec = ((GameScreen) Session.context.screen).resources.openSection(2, true);
        tiles[7] = (Session) sec.getEntry(1);
        tiles[8] = (Session) sec.getEntry(0);
        tiles[9] = (Session) sec.getEntry(2);
        tiles[1] = (Session) sec.getEntry(3);
        // Load section 'type' and assign tiles based on type
        DataReader sec2 = ((GameScreen) Session.context.screen).resources.openSection(type, true);
        switch (type) {
            case 3:
                tiles[0] = (Session) sec2.getEntry(0);
                break;
            case 4:
                tiles[4] = (Session) sec2.getEntry(2);
                tiles[5] = (Session) sec2.getEntry(3);
                tiles[3] = (Session) sec2.getEntry(1);
                tiles[2] = (Session) sec2.getEntry(0);
                tiles[12] = (Session) sec2.getEntry(7);
                tiles[13] = (Session) sec2.getEntry(8);
                tiles[14] = (Session) sec2.getEntry(9);
                tiles[15] = (Session) sec2.getEntry(10);
                tiles[6] = (Session) sec2.getEntry(6);
                tiles[11] = (Session) sec2.getEntry(5);
                tiles[10] = (Session) sec2.getEntry(4);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the main panel once at `progress` so it is ready, hides it again, then shows the
     * footer and enters phase 2.
     */
    public final void commitLayout() {
        mainPanel.elapsed = progress;
        mainPanel.activate();
        mainPanel.update(0, 0);
        mainPanel.deactivate();
        Session.placeLayer(footerPanel, 0);
        phase = 2;
    }

    /**
     * The listener is cleared first, so snapping the HUD through `activate`/`deactivate` and the
     * closing `notifyListener` send no event.
     */
    public final void stopHud() {
        Board hudBoard = hud;
        hudBoard.listener = null;
        hudBoard.timer = -1;
        hud.activate();
        Board current = hud;
        current.deactivate();
        current.notifyListener();
    }

    /**
     * Builds a two-key table that moves the title from the group's right edge at time 0 to fully
     * past the left edge (x = -text width) at time `data`. The title actor is widened to fit its
     * text. When the HUD run of length `data` ends, `handleMoveEvent` receives type 14.
     */
    private void beginMove(int data) {
        mainPanel.keyTable = null;
        tileMapD = null;
        tileMapD = Session.createTable((short) 2, (byte) 2, (byte) 0, (byte) 2);
        tileMapD[4] = 1;
        tileMapD[5] = 0;
        int textWidth = titleList.font.stringWidth(titleList.text);
        if (titleList.width < textWidth) {
            titleList.setSize((short) textWidth, titleList.height);
        }
        if (-1 == data) {
            // Default duration grows with the text: with `count` 2000 and a `computeShift` result
            // of 46, data = 2000 + 2000 * 46 / 23 = 6000.
            data = count + count * Session.computeShift(titleList.text.length) / 23;
        }
        int[] rightTop = new int[] { groupBox.width, 0 };
        int[] bottomLeft = new int[] { -textWidth, 0 };
        Session.initialize(0, (short) 0, rightTop, tileMapD);
        Session.initialize(1, (short) data, bottomLeft, tileMapD);
        mainPanel.keyTable = tileMapD;
        hud.timeLimit = data;
        hud.setListener(this, 0);
        hud.activate();
    }

    /**
     * A forward run starts at 0 by default and a reversed one at `timeLimit`. Only rows sitting at
     * elapsed 0 take that start value, so a row stopped midway resumes where it was.
     */
    private void beginDrop(int data) {
        ((GameScreen) Session.context.screen).attachOverlay((Layer) this);
        if (-1 == data) {
            data = (rows[0].getSpeed() >= 0) ? 0 : timeLimit;
        }
        for (int i = 0; i < count; i++) {
            if (rows[i].elapsed == 0) {
                rows[i].elapsed = data;
            }
            rows[i].activate();
            rows[i].update(0, 0);
        }
        // Clearing `busy` on locked boards makes `update` restart the run each time it ends.
        if (locked) {
            busy = false;
        }
    }

    /**
     * Loads sound slot type `bySlotType` into its channel and starts it. Nothing happens unless
     * the board's volume is non-zero and `tiles` holds an entry for that type. An occupied channel
     * (type not 16) is stopped first. The exception: if both the old and new type are in category
     * 4 and the new type is not higher, the current sound is kept.
     */
    public final void setSlot(byte bySlotType, boolean bReset) {
        Session declare = ((GameScreen) Session.context.screen).board;
        if (tiles[bySlotType] != null && declare.volume != 0) {
            byte k = Session.clampScore(Session.clampIndex(bySlotType));
            if (16 != slotTypes[k]) {
                if (4 == Session.clampIndex(bySlotType) && 4 == Session.clampIndex(slotTypes[k])
                        && bySlotType <= slotTypes[k]) {
                    return;
                }
                sessions[k].stopMedia();
            }
            slotTypes[k] = bySlotType;
            sessions[k].setRepeat(bReset);
            sessions[k].writeBoard(tiles[bySlotType]);
            Session channel = sessions[k];
            // A media state of 200 triggers a prefetch pass that takes a slot in the shared pool
            // cache before the player is prefetched.
            if (channel.sound.getMediaState() == 200) {
                Session sound = channel.sound;
                if (sound.player == null) {
                    sound.createPlayer();
                }
                Session pool = Session.getPool();
                // Starts at 1 so the first attempt may use an empty cache slot. After a throw it
                // becomes 0 and the next pass evicts an entry instead; with no entries,
                // `slotIndex` stays -1 and the loop ends.
                int canReuseFree = 1;
                int done = 0;
                while (done == 0) {
                    Session.lock();
                    prefetch: {
                        try {
                            if (sound.player.getState() != 300) {
                                String name = sound.getResourceName();
                                int useFree = canReuseFree;
                                int lowestWeight = Integer.MAX_VALUE;
                                int lowestIndex = -1;
                                Session[] cache = pool.cache;
                                Session.lock();
                                int index = 0;
                                // Find a free cache slot or the oldest entry to evict
                                while (true) {
                                    int slotIndex;
                                    found: {
                                        if (index < 1) {
                                            if (cache[index] != null) {
                                                int age = pool.cacheAge[index];
                                                int penalty;
                                                // Weight is cache age plus a penalty, zero only when
                                                // the cached resource name is the very same
                                                // reference. Same-name entries therefore win the
                                                // eviction search, and among equals the oldest wins.
                                                if (cache[index].getResourceName() == name) {
                                                    penalty = 0;
                                                } else {
                                                    penalty = 1879048192;
                                                }
                                                int weight = age + penalty;
                                                if (weight < lowestWeight) {
                                                    lowestWeight = weight;
                                                    lowestIndex = index;
                                                }
                                                index++;
                                                continue;
                                            }
                                            if (useFree == 0) {
                                                index++;
                                                continue;
                                            }
                                            Session.unlock();
                                            slotIndex = index;
                                        } else if (lowestIndex != -1) {
                                            // An entry that is playing in an active slot is
                                            // detached and deallocated; any other entry is closed.
                                            Session victim = cache[lowestIndex];
                                            for (int j = 0; j < 1; j++) {
                                                if (pool.activeSlots[j].sound == victim) {
                                                    Session.lock();
                                                    try {
                                                        Session.getPool().detach(victim);
                                                        victim.player.deallocate();
                                                    } catch (Throwable ignored) {}
                                                    Session.unlock();
                                                    Session.unlock();
                                                    slotIndex = lowestIndex;
                                                    break found;
                                                }
                                            }
                                            victim.closeMedia();
                                            Session.unlock();
                                            slotIndex = lowestIndex;
                                        } else {
                                            Session.unlock();
                                            slotIndex = lowestIndex;
                                        }
                                    }
                                    if (slotIndex == -1) {
                                        break;
                                    }
                                    sound.player.prefetch();
                                    Session.lock();
                                    pool.cache[slotIndex] = sound;
                                    // Stamps the slot with the next value of the pool counter so
                                    // later searches see it as the newest.
                                    pool.cacheAge[slotIndex] = pool.cacheCounter++;
                                    Session.unlock();
                                    break prefetch;
                                }
                            }
                            done = 1;
                        } catch (Throwable ignored) {
                            canReuseFree = 0;
                        }
                    }
                    Session.unlock();
                }
            }
            Session.lock();
            try {
                // Playback starts only when the state reads 300 and neither the channel nor the
                // pool is flagged ready. Failures are swallowed, so the slot stays assigned.
                if (channel.sound.getMediaState() == 300 && !channel.ready && !Session.getPool().ready) {
                    channel.sound.player.start();
                }
            } catch (Throwable ignored) {}
            Session.unlock();
        }
    }

    /**
     * Jumps the popup and footer to their end frames, then places the main panel at the freshly
     * computed `progress`, ending in phase 3.
     */
    private void reload(boolean bReset) {
        setProgress(bReset);
        if (popupPanel != null) {
            Session.placeLayer(popupPanel, 0);
            phase = 1;
            popupPanel.update(timeLimit, timeLimit);
            releaseTarget();
        }
        if (footerPanel != null) {
            commitLayout();
            footerPanel.update(this.count, this.count);
            releaseFooter();
        }
        Session.placeLayer(mainPanel, progress);
        phase = 3;
    }

    /**
     * Handles key/slot commands. Slots 6, 7 and 8 finish a turn display (8 also marks `busy` and
     * shows notice 181 in slot 2), refresh the state-10 scoreboard, and show group 6. Slots 14–16
     * control the overlay, icon ownership and gauge. The remaining slots show notices only while
     * the board is unlocked.
     */
    public final void handleKeyPlay(byte slot, int value) {
        if (6 != slot && 7 != slot && 8 != slot) {
            if (14 == slot) {
                menuList.setVisible(false);
                if (((GameScreen) Session.context.screen).settings.options[3]) {
                    ByteBuffer title = Session.createBuffer("");
                    title.append(new ByteBuffer(((GameScreen) Session.context.screen).tray.profile.playerName));
                    menuList.appendEntry(title);
                    menuList.setVisible(true);
                }
                // Value chooses the bars: 1 shows title and footer, 0 title only, 3 info and side,
                // 2 info only; 4 leaves them unchanged and stops the overlay instead.
                if (1 == value) {
                    titleBar.setVisible(true);
                    footerBar.setVisible(true);
                    infoBar.setVisible(false);
                    sideBox.setVisible(false);
                } else if (value == 0) {
                    titleBar.setVisible(true);
                    footerBar.setVisible(false);
                    infoBar.setVisible(false);
                    sideBox.setVisible(false);
                } else if (3 == value) {
                    titleBar.setVisible(false);
                    footerBar.setVisible(false);
                    infoBar.setVisible(true);
                    sideBox.setVisible(true);
                } else if (2 == value) {
                    titleBar.setVisible(false);
                    footerBar.setVisible(false);
                    infoBar.setVisible(true);
                    sideBox.setVisible(false);
                }
                if (4 != value) {
                    // The overlay's end comes back as message 14, which `handleMenuEvent` uses to
                    // detach it and refresh the name.
                    overlay.setListener(this, 14);
                    overlay.activate();
                    return;
                }
                overlay.deactivate();
                return;
            }
            if (15 == slot) {
                int j = ((GameScreen) Session.context.screen).session.round.currentPlayer;
                overlay.applySpeed(0);
                // Moves the three icons to the current player: the other player's icons lose their
                // owner, and each current icon is attached to `captionBox`, then to its own group.
                for (int i = 0; i < 3; i++) {
                    sessions[j == 0 ? 1 : 0].icons[(byte) i].setOwner((Group) null);
                    Node sprite = sessions[j].icons[(byte) i];
                    sprite.setOwner(captionBox);
                    sprite.setOwner(sessions[j].ownerGroup);
                }
                if (j == 0) {
                    sessions[j].deactivate();
                } else {
                    sessions[j].restart(new Session(1));
                }
                hud.deactivate();
                hud.setColor(0x10000);
                hud.activate();
                release((byte) 0);
                return;
            }
            if (16 == slot) {
                resetGauge();
                return;
            }
            if (!locked) {
                Board dialogBoard = dialog;
                dialogBoard.listener = null;
                dialogBoard.timer = -1;
                dialog.deactivate();
                // Slots 1–5 first put the default notice in slot 2, then a specific text from
                // section 38 in slot 3.
                switch (slot) {
                    case 0:
                        return;
                    case 1:
                        showDefaultNotice();
                        showNotice((byte) 3, 143);
                        return;
                    case 2:
                        showDefaultNotice();
                        showNotice((byte) 3, 144);
                        return;
                    case 3:
                        showDefaultNotice();
                        showNotice((byte) 3, 145);
                        return;
                    case 4:
                        showDefaultNotice();
                        showNotice((byte) 3, 146);
                        return;
                    case 5:
                        showDefaultNotice();
                        showNotice((byte) 3, 181);
                        setButtons((byte) 6, true);
                        return;
                    case 9:
                        showNotice((byte) 7, 156);
                        return;
                    case 10:
                        showNotice((byte) 1, 157);
                        return;
                    case 11:
                        showNotice((byte) 7, 158 + value);
                        // The sub-menu timer runs for 3000 and reports message 11, which
                        // `handleMenuEvent` uses to detach it.
                        subMenu.timeLimit = 3000;
                        subMenu.setListener(this, 11);
                        subMenu.activate();
                        return;
                    case 12: {
                        showNotice((byte) 4, 151);
                        // Unlocks and starts the dialog at 4000 in whichever mode its state uses.
                        // Its listener then gets message 12.
                        locked = false;
                        Board target = dialog;
                        if (target.state != 1) {
                            target.beginDrop(4000);
                        } else {
                            target.beginMove(4000);
                        }
                        dialog.setListener(this, 12);
                        return;
                    }
                    case 13:
                        selectSlotHelper((byte) 2,
                            ((GameScreen) Session.context.screen).session.sessionAt(1).getTitle());
                        setButtons((byte) 2, true);
                        break;
                    default:
                        break;
                }
            }
            return;
        }
        if (8 == slot) {
            busy = true;
            showNotice((byte) 2, 181);
        }
        if (state == 10) {
            for (int i = 0; i < 5; i++) {
                int leafIndex = i;
                Group rowNode;
                // At level 9 the last row is drawn from the dedicated group at leaf 6 instead of
                // leaf 4.
                if (getCurrentRound().level == 9 && i == 4) {
                    rowNode = (Group) groupBox.getLeaf(6);
                } else {
                    rowNode = (Group) groupBox.getLeaf(leafIndex);
                }
                Group frameNode = rowNode;
                Group cellsNode = (Group) rowNode.getLeaf(1);
                int level = getCurrentRound().level;
                // Below level 5, rows 0..level are filled, the current level gets frame 1 and
                // earlier ones frame 2, and later rows are blanked with frame 0.
                if (level < 5) {
                    if (i <= level) {
                        Session.setFrame(frameNode, (byte) ((level == i) ? 1 : 2));
                        fillRow(cellsNode, i);
                    } else {
                        Session.setFrame(rowNode, (byte) 0);
                    }
                    Session.setNumber(frameNode, i);
                } else {
                    Group lastNode = rowNode;
                    int position = i;
                    int currentLevel = getCurrentRound().level;
                    // From level 5 on, the five rows show the last five levels: row i shows level
                    // - 4 + i. Example: level 7 shows levels 3 to 7, and only the last row gets
                    // frame 1.
                    int shownRow = currentLevel - (5 - (i + 1));
                    Session.setNumber(rowNode, shownRow);
                    if (currentLevel == 9 && i == 4) {
                        setHighlight(true);
                        // The level-9 row has three value cells, at leaves 1, 2 and 4, and a total
                        // at leaf 3.
                        for (int cell = 0; cell < 3; cell++) {
                            int leaf;
                            if (cell == 0) {
                                leaf = 1;
                            } else if (cell == 1) {
                                leaf = 2;
                            } else {
                                leaf = 4;
                            }
                            ((Actor) cellsNode.getLeaf(leaf)).appendEntry(
                                Session.makeValue(getCurrentRound().getCell(9, cell)));
                        }
                        Actor totalNode = (Actor) cellsNode.getLeaf(3);
                        GameState round = getCurrentRound();
                        int result = round.results[round.indexOf(9)];
                        if (result == -1) {
                            totalNode.appendEntry(Session.makeValue(result));
                        } else {
                            totalNode.appendEntry(new ByteBuffer(result));
                        }
                    } else {
                        setHighlight(false);
                        Session.setFrame(lastNode, (byte) ((position == 4) ? 1 : 2));
                        fillRow(cellsNode, shownRow);
                    }
                }
            }
            Actor scoreNode = (Actor) ((Group) scoreBox.getLeaf(1)).getLeaf(0);
            int score = getCurrentRound().score;
            ByteBuffer buf = new ByteBuffer(Session.createBuffer(""));
            buf.append(new ByteBuffer(score));
            scoreNode.appendEntry(buf);
        }
        busy = false;
        setButtons((byte) 6, true);
    }

    /**
     * On type 14 (the HUD run ended), type 19 is forwarded to the listener with this board's
     * message. That is how a finished dialog scroll unlocks its owner in `handleMenuEvent`.
     */
    private boolean handleMoveEvent(Node source, int type, int data) {
        int handled = 0;
        if (14 == type) {
            if (listener != null) {
                listener.onEvent(this, 19, timer);
            }
            handled = 1;
        }
        if (handled == 0 && !super.onEvent(source, type, data)) {
            return false;
        }
        return true;
    }

    /**
     * Type 14 means a child timer ended. Data 11 or 14 identifies `subMenu` or `overlay`, which is
     * detached first. The data is then sent on as screen command 13.
     */
    private boolean handleMenuEvent(Node source, int type, int data) {
        if (14 == type) {
            if (11 == data) {
                Board menu = subMenu;
                menu.listener = null;
                menu.timer = -1;
            }
            if (14 == data) {
                Board top = this.overlay;
                top.listener = null;
                top.timer = -1;
                ByteBuffer title = Session.createBuffer("");
                title.append(new ByteBuffer(((GameScreen) Session.context.screen).tray.profile.playerName));
                menuList.appendEntry(title);
            }
            ((GameScreen) Session.context.screen).sendCommand(13, data);
            return true;
        }
        if (19 == type) {
            locked = false;
        }
        return super.onEvent(source, type, data);
    }

    /**
     * When the HUD ends, `busy` is cleared, the HUD is detached, and screen command 8 is sent.
     */
    private boolean handleDropEvent(Node source, int type, int data) {
        if (14 == type) {
            busy = false;
            Board hudBoard = hud;
            hudBoard.listener = null;
            hudBoard.timer = -1;
            ((GameScreen) Session.context.screen).sendCommand(8, 0);
            return true;
        }
        return super.onEvent(source, type, data);
    }

    /**
     * For the sound board, the end of a HUD run (as armed by `vibrate2`) stops the HUD and sends
     * screen command 25.
     */
    private boolean handleSlotEvent(Node source, int type, int data) {
        if (14 == type) {
            hud.deactivate();
            Session.getCurrent();
            ((GameScreen) Session.context.screen).sendCommand(25, 0);
            return true;
        }
        return super.onEvent(source, type, data);
    }

    private void releaseFooter() {
        if (footerPanel != null) {
            ((GameScreen) Session.context.screen).attachLayer(footerPanel);
            footerPanel.deactivate();
        }
    }

    /**
     * Only while the board is ready: clears every sound channel, then arms the HUD to run for
     * `var1`, so its end sends command 25 through `handleSlotEvent`. The device vibrates for
     * `var1` only when the current session is ready. Returns whether the HUD was started.
     */
    public final boolean vibrate2(int var1) {
        if (((GameScreen) Session.context.screen).board.ready) {
            clearSlot((byte) 0x01);
            hud.timeLimit = var1;
            hud.activate();
            if (Session.getCurrent().ready) {
                Display.getDisplay(Session.context.midlet).vibrate(var1);
                System.currentTimeMillis();
            }
            return true;
        }
        return false;
    }

    /**
     * Advances the transition. Once the popup has run past `timeLimit`, the footer (phase 2) is
     * shown, or the main panel (phase 3) when there is no footer. Once the footer has run past
     * `count`, the main panel is placed.
     */
    public final void checkTimers() {
        if (1 == phase && timeLimit < popupPanel.elapsed) {
            releaseTarget();
            if (footerPanel != null) {
                commitLayout();
                return;
            }
            Session.placeLayer(mainPanel, progress);
            phase = 3;
            return;
        }
        if (2 == phase && count < footerPanel.elapsed) {
            releaseFooter();
            Session.placeLayer(mainPanel, progress);
            phase = 3;
        }
    }

    public final void updatePosition() {
        checkTimers();
        // Fixed-point (16.16) horizontal shift scaled by zoom
        int shift = (int) ((long) (int) (((long) (getScale() << 16) << 16) / 16711680) * zoom >> 16);
        DataReader rel = new DataReader(shift + offset.x, offset.y);
        Node menu = menuList;
        short top = Session.toScreen(menu.left, menu.top)[1];
        Node target = menuList;
        // Both actors are centred on the shifted x, using `menuList`'s half width, and keep
        // `menuList`'s screen top.
        int centerX = rel.x >> 16;
        short halfWidth = (short) (menuList.width / 2);
        target.setPosition((short) (centerX - halfWidth), top);
        titleList.setPosition((short) ((rel.x >> 16) - halfWidth), top);
    }

    /**
     * Builds a message from section 38 entry `code`, puts it in the actor for `slot`, and makes
     * that slot's group visible. Some codes replace or extend the text, as in the cases below.
     */
    private void showNotice(byte slot, int code) {
        GameScreen view = (GameScreen) Session.context.screen;
        Session session = view.session;
        DataReader body = view.resources.openSection(38, true);
        // Message components: base text + optional dynamic suffix
        ByteBuffer msgBase = new ByteBuffer(Session.createBuffer(""));
        ByteBuffer msgBody = (ByteBuffer) body.getEntry(code);
        // Select message variant based on code / slot
        switch (code) {
            case 151:
                // With tray flag 3 set, the player's tag is placed between entries 175 and 176 in
                // place of the plain text.
                if (view.tray.flags[3]) {
                    // Append player name
                    msgBase.append((ByteBuffer) body.getEntry(175));
                    msgBase.append(view.board.playerTag);
                    msgBase.append((ByteBuffer) body.getEntry(176));
                    break;
                }
                msgBase.append(msgBody);
                break;
            case 157: {
                // Item-specific hint
                GameState activeRow = (GameState) session.round;
                short selItem = activeRow.players[activeRow.currentPlayer].itemId;
                DataReader itemRes = ((GameScreen) Session.context.screen).resources.openSection(38, true);
                ByteBuffer msgSuffix;
                // Item ids with no listed suffix fall back to the plain text.
                switch (selItem) {
                    case 383:
                    case 703:
                        msgSuffix = (ByteBuffer) itemRes.getEntry(173);
                        break;
                    case 443:
                    case 445:
                        msgSuffix = (ByteBuffer) itemRes.getEntry(172);
                        break;
                    case 447:
                        msgSuffix = (ByteBuffer) itemRes.getEntry(174);
                        break;
                    case 474:
                    case 948:
                        msgSuffix = (ByteBuffer) itemRes.getEntry(168);
                        break;
                    case 475:
                        msgSuffix = (ByteBuffer) itemRes.getEntry(167);
                        break;
                    case 479:
                    case 951:
                        msgSuffix = (ByteBuffer) itemRes.getEntry(164);
                        break;
                    case 495:
                        msgSuffix = (ByteBuffer) itemRes.getEntry(171);
                        break;
                    case 500:
                    case 922:
                        msgSuffix = (ByteBuffer) itemRes.getEntry(170);
                        break;
                    case 507:
                    case 957:
                        msgSuffix = (ByteBuffer) itemRes.getEntry(169);
                        break;
                    case 715:
                    case 869:
                    case 1000:
                        msgSuffix = (ByteBuffer) itemRes.getEntry(166);
                        break;
                    case 959:
                        msgSuffix = (ByteBuffer) itemRes.getEntry(162);
                        break;
                    case 971:
                    case 997:
                        msgSuffix = (ByteBuffer) itemRes.getEntry(165);
                        break;
                    case 1006:
                        msgSuffix = (ByteBuffer) itemRes.getEntry(163);
                        break;
                    default:
                        msgSuffix = null;
                        break;
                }
                if (msgSuffix == null) {
                    msgBase.append(msgBody);
                    break;
                }
                msgBase.append(msgSuffix);
                break;
            }
            case 181:
                // Code 181 appends only a name, and only for slot 2; other slots get an empty
                // message.
                if (2 == slot) {
                    // Append the name of the player whose turn it is
                    ByteBuffer t;
                    // The local player's tag is used when player 0 is to move, or when `busy` and
                    // the time is 0; otherwise the opponent's title is used.
                    if (session.round.currentPlayer != 0 && (!busy || Session.getTime() != 0)) {
                        if (busy) {
                            t = session.sessionAt(1).getTitle();
                        } else {
                            t = session.currentRound().getTitle();
                        }
                    } else {
                        t = view.board.playerTag;
                    }
                    msgBase.append(t);
                }
                break;
            default:
                msgBase.append(msgBody);
                break;
        }
        selectSlotHelper(slot, msgBase);
        setButtons(slot, true);
    }

    /**
     * Index 2 is ignored. Index 1 stops and empties every channel that holds a type. Any other
     * index empties that channel without stopping its media.
     */
    public final void clearSlot(byte index) {
        if (2 == index) {
            return;
        }
        if (1 == index) {
            for (int i = 0; i < 1; i++) {
                if (slotTypes[i] < 16) {
                    sessions[i].stopMedia();
                    sessions[i].writeBoard(null);
                    slotTypes[i] = 16;
                }
            }
        } else {
            sessions[index].writeBoard(null);
            slotTypes[index] = 16;
        }
    }

    /**
     * Groups 0–4 share four actors: 1 shows `titleList`, 2 and 3 show `helpBar` with `listRow`, 4
     * shows `bonusList`, and 0 hides all. Groups 5–7 share `statusList` (7) and `iconBox` (6).
     * With `enabled` false, every actor in the group is hidden.
     */
    public final void setButtons(byte buttons, boolean enabled) {
        switch (buttons) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                titleList.setVisible(enabled && buttons == 1);
                helpBar.setVisible(enabled && (buttons == 2 || buttons == 3));
                listRow.setVisible(enabled && (buttons == 2 || buttons == 3));
                bonusList.setVisible(enabled && buttons == 4);
                return;
            case 5:
            case 6:
            case 7:
                statusList.setVisible(enabled && buttons == 7);
                iconBox.setVisible(enabled && buttons == 6);
                break;
            default:
                break;
        }
    }

    private Board(Layer panel, int data, boolean flag, int bState) {
        state = (byte) bState;
        init(panel, data, flag);
    }

    /**
     * Public constructor for a single-layer, unlocked timer board, e.g. `new Board(layer, 250,
     * 7)`.
     */
    public Board(Layer panel, int timeLimit, int stateData) {
        state = (byte) stateData;
        init(panel, timeLimit, false);
    }

    /**
     * Stores the target and the message code that `notifyListener` will send back; both branches
     * store the same fields.
     */
    public final void setListener(Node target, int message) {
        if (state != 7) {
            listener = target;
            timer = message;
            return;
        }
        listener = target;
        timer = message;
    }

    /**
     * Teardown by state. Screen boards release children through `unloadAll`. Panel states run
     * `unload`. State 4 also drops its lists and tables, and stops its HUD before releasing it.
     */
    public final void refreshVisibility() {
        switch (state) {
            case 0:
            case 9:
                unloadAll();
                return;
            case 2:
            case 5:
            case 6:
                unload();
                return;
            case 4:
                unload();
                titleList = null;
                listRow = null;
                tileMapC = null;
                tileMapB = null;
                tileMapA = null;
                tileMapD = null;
                bonusList = null;
                menuList = null;
                headerPanel = null;
                bodyPanel = null;
                stopHud();
                hud.release();
                hud = null;
                return;
            case 10:
                unloadAll();
                return;
            default:
                unload();
                return;
        }
    }

    /**
     * Builds per-state resources; the panels themselves come later from `loadHeader`.
     */
    public Board(int state) {
        this.state = (byte) state;
        switch (state) {
            case 0x00:
                initCells();
                return;
            case 0x01:
            case 0x07:
            case 0x08:
                timer = -1;
                return;
            case 0x02:
                reset();
                return;
            // The sound board gets one channel taken from pool slot 0, marked empty (16), and a
            // 16-entry tile table. Sections 3 and 2 are opened ahead of `loadIcons`. Its HUD
            // (duration 1) reports message 0 to this board.
            case 0x03: {
                sessions = new Session[1];
                slotTypes = new byte[1];
                tiles = new Session[16];
                for (int i = 0; i < 1; i++) {
                    slotTypes[i] = 0x10;
                }
                ((GameScreen) Session.context.screen).resources.openSection(3, true);
                ((GameScreen) Session.context.screen).resources.openSection(2, true);
                for (int i = 0; i < 1; i++) {
                    sessions[i] = Session.getPool().activeSlots[i];
                }
                hud = new Board(new Layer(2), 1, 7);
                hud.setListener(this, 0);
                return;
            }
            case 0x04:
                reset();
                return;
            case 0x05:
                reset();
                zoom = 0x80;
                return;
            case 0x09:
            case 0x0A:
                initCells();
                return;
            default:
                reset();
                zoom = 0;
                offset = new DataReader(0, 0);
                scrollPos = new DataReader(0, 0);
                return;
        }
    }

    private void showDefaultNotice() {
        showNotice((byte) 2, 181);
    }

    public final void dropSlot(byte bySlotType) {
        handleKeyPlay(bySlotType, -1);
    }

    /**
     * Builds a state-1 scroller. `titleList` is placed under a fresh main panel that is animated
     * by `tileMapD`, and that panel is wrapped in a state-7 HUD whose duration `beginMove` later
     * overwrites. `count` 2000 becomes the base scroll time.
     */
    private void initWith(Group group, Actor scores, boolean lockedInit) {
        timer = -1;
        this.groupBox = group;
        titleList = scores;
        this.count = 2000;
        tileMapD = Session.createTable((short) 2, (byte) 2, (byte) 0, (byte) 2);
        this.mainPanel = new Layer(1);
        Layer panel = this.mainPanel;
        int depth = panel.depth;
        panel.addChild(titleList, depth);
        this.mainPanel.keyTable = tileMapD;
        Layer main = this.mainPanel;
        main.addChild(main.baseChild, 1);
        Layer layer = new Layer(2);
        layer.addLayer(this.mainPanel);
        hud = new Board(layer, 0, lockedInit, 7);
    }

    /**
     * If the first value is 10, the first cell shows the -1 rendering and the second cell repeats
     * the 10. Otherwise the second cell takes the row's second value. A result of -1 is rendered
     * through `makeValue`, and any other result as a plain number.
     */
    private void fillRow(Group row, int index) {
        Actor firstCell = (Actor) row.getLeaf(1);
        GameState round = getCurrentRound();
        int firstValue = round.getCell(index, 0);
        int secondValue = firstValue;
        Actor secondCell;
        if (firstValue == 10) {
            firstCell.appendEntry(Session.makeValue(-1));
            secondCell = (Actor) row.getLeaf(2);
        } else {
            firstCell.appendEntry(Session.makeValue(firstValue));
            secondCell = (Actor) row.getLeaf(2);
            secondValue = round.getCell(index, 1);
        }
        secondCell.appendEntry(Session.makeValue(secondValue));
        Actor totalCell = (Actor) row.getLeaf(3);
        int result = round.results[round.indexOf(index)];
        if (result == -1) {
            totalCell.appendEntry(Session.makeValue(result));
            return;
        }
        totalCell.appendEntry(new ByteBuffer(result));
    }

    private Board(Group group, Actor scores, int bState) {
        state = (byte) bState;
        initWith(group, scores, false);
    }

    public Board(Group group, Actor scores, boolean lockedInit, int bState) {
        state = (byte) bState;
        initWith(group, scores, lockedInit);
    }

    /**
     * Every state reloads. State 5 also shows `groupBox` and places the back panel at elapsed 0.
     */
    public final void startReload(boolean data) {
        if (state != 5) {
            reload(data);
            return;
        }
        reload(data);
        groupBox.setVisible(true);
        Session.placeLayer(backPanel, 0);
    }

    /**
     * State 5 keeps its scale in `zoom`; other states read the width of the node loaded into
     * `listener`.
     */
    public final int getScale() {
        if (state != 5) {
            return listener.width;
        }
        return zoom;
    }

    /**
     * For states other than 5, the value is written as the width of the `listener` node, which
     * `getScale` reads back.
     */
    public final void setZoom(int data) {
        if (state != 5) {
            listener.setBounds((short) 0, (short) 0, (short) data, (short) 0);
            return;
        }
        zoom = data;
    }

    /**
     * Hides the main panel and resets `phase` to 0; state 4 also hides `groupBox` and the back
     * panel.
     */
    public final void unloadPanels() {
        switch (state) {
            case 4:
                ((GameScreen) Session.context.screen).attachLayer(mainPanel);
                mainPanel.deactivate();
                phase = 0;
                groupBox.setVisible(false);
                ((GameScreen) Session.context.screen).attachLayer(backPanel);
                backPanel.deactivate();
                return;
            case 2:
            default:
                ((GameScreen) Session.context.screen).attachLayer(mainPanel);
                mainPanel.deactivate();
                phase = 0;
                return;
        }
    }
}
