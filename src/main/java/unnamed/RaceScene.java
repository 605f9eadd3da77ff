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
     * Dialog only: the right soft key's command and the targets of choices 0 and 1.
     */
    public int[] commands;
    /**
     * Game scene (kind 9): the lane view, the scorecard, the panel shown after a throw (mode 0
     * plays it back, mode 9 announces the ball), the input phase (1 aim, 2 spin, 3 power, 4 the
     * ball is on its way), the swinging meter and its direction, and the time a panel has shown.
     */
    public GameScreen view;
    public SceneNode lane;
    public MenuScreen hud;
    public GameScreen panel;
    public GameScreen popup;
    public int phase;
    public int meter;
    public int swing;
    public int shown;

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
        if (kind == 9) {
            openGame(layout);
            return;
        }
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
        // the left soft key selects a choice, as the list's own select does
        commands = new int[] {rightCommand, first, second};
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
        if (panel != null) {
            // a game left during a panel: its tickers stop with it
            panel.dispose();
            panel = null;
        }
        if (view != null) {
            // the lane view is built again from the page the next game reads
            Unit.root.game.removeLayer(view);
            view.dispose();
            Unit.root.game.subView = null;
        }
        Unit.root.game.deserializer.unloadNode(page);
        Unit.root.game.deserializer.unloadNode(15);
    }

    public void syncDirection() {
        if (scene instanceof SceneNode && scene.visible) {
            ((SceneNode) scene).select(commands == null ? 0 : variant, true);
        }
    }

    public Controller getNext() {
        if (field != null) {
            return field;
        }
        if (popup != null) {
            // the result popup answers while it shows, also on a scene that opens with it
            return popup.popupNode.getNext();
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
        if (stage == 9) {
            return handleGame(cmd, value);
        }
        if (cmd == -125 && value == 0) {
            if (commands != null) {
                return onKeyPressed(commands[1 + ((SceneNode) scene).selectedIndex]);
            }
            return onKeyPressed(((SceneNode) source).kind);
        }
        if (cmd != -121) {
            return false;
        }
        if (value == 5) {
            if (field != null && Unit.getSize(field.inputText.value) > 0) {
                Unit.root.game.profile.name.set(field.inputText);
                // the name is a setting: saved at once, as the sound setting is
                Unit.root.game.postEvent(-111, 0);
                return onKeyPressed(variant == 1 ? 86 : 1);
            }
            return false;
        }
        if (value == 6) {
            int back = commands != null ? commands[0] : root.kind;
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
                // erase data: everything back to a first start, the sound prompt (over the menu)
                game.saveUnit.clearAll();
                game.openScreen(40);
                game.openScreen(64);
                break;
            case 25:
                Unit.app.destroyApp(true);
                Unit.app.notifyDestroyed();
                break;
            case 69:
                // abandon the game in progress (as 83 leaves it); 43, titled as 42, says so over the menu
                openScreen(83);
                game.openScreen(43);
                break;
            case 85:
                // Play is the career, as the set-up of 50 is; the quick games set 0
                game.profile.stepCount = 1;
                game.openScreen(85);
                break;
            case 82:
            case 83:
                // starting over or leaving the game drops it from the saved progress at once;
                // leaving it ends on the menu, whatever lay under the screen that left it
                game.openScreen(id);
                game.postEvent(-111, 0);
                if (id == 83) {
                    game.openScreen(40);
                }
                break;
            case 72:
                // the progress is given up, as 82 starts over, so 84 finds none to lose
                game.dataUnit.cap = 3;
                game.dataUnit.limit = 0;
                game.dataUnit.resetProgress();
                game.openScreen(40);
                break;
            case 100:
            case 101:
                // sound on or off; asked at start (then the menu follows) and after an erase (over it)
                game.profile.soundOn = id == 100 ? 1 : 0;
                // vibration (MenuScreen.tryVibrate) follows the same answer: the code asks no other
                game.profile.vibration = id == 100;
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

    /**
     * Kind 9: a match is set up when none is under way (quick games 3 practice, 4 tournament,
     * 5 duel from profile.lastLevel; 6 the career), then the lane view and the scorecard are put
     * on the screen and the first ball begins.
     */
    private void openGame(ObjectDeserializer layout) {
        GameScreen game = Unit.root.game;
        Unit data = game.dataUnit;
        // 35 resumes the game under way; 58 starts a new one
        if (data.raceStats == null || !game.inMenu) {
            int mode = game.profile.stepCount == 0 ? 3 + game.profile.lastLevel : 6;
            data.raceStats = new RaceStats(mode == 4 ? 3 : 1, mode == 3 ? 1 : 2, null, null, null, mode);
            data.stage = 0;
        }
        game.inMenu = false;
        // the loading screen is not needed behind the game
        game.setFocus(false);
        root = new SceneNode(0);
        root.applyBounds((short) 0, (short) 0, (short) 240, (short) 320);
        root.parent = this;
        applyBounds((short) 0, (short) 0, (short) 240, (short) 320);
        // the game draws on black, not on the screens below it
        Slot background = new Slot(3);
        background.applyBounds((short) 0, (short) 0, (short) 240, (short) 320);
        background.attach(root);
        // the lane view comes back here after each panel, under the scorecard
        lane = new SceneNode(0);
        lane.applyBounds((short) 0, (short) 0, (short) 240, (short) 320);
        lane.attach(root);
        view = game.getSubView();
        view.loadViews();
        view.enterView();
        boolean career = data.raceStats.mode == 6;
        hud = new MenuScreen(career ? 1 : 10);
        hud.loadScreenData();
        int[] items = career ? new int[] {21, 30, 40, 39, 63, 51, 60, 61} : new int[] {21, 29, 27, 26, 51, 60, 61};
        for (int i = 0; i < items.length; i++) {
            ((Controller) layout.getElement(items[i])).attach(root);
        }
        hud.enterScreen();
        hud.applyState((byte) 6, -1);
        // the overlay's ball is the one that rolls: the view's fixed marker is not needed
        view.ballUnit.label = (Slot) view.overlayNode.getChild(0);
        view.markerSlots[0].setEnabled(false);
        view.attach(lane);
        view.applyBounds((short) 0, (short) 0, (short) 240, (short) 320);
        // a game left during its last announcement ends, and one left before its turn passed passes it
        if (data.stage == 15) {
            view.setMode((byte) 7, false);
            showResult();
        } else if (data.stage == 9) {
            passTurn();
        } else {
            nextBall();
        }
    }

    /**
     * The ball of the active player: a person aims and sets spin and power; the computer throws
     * at once.
     */
    private void nextBall() {
        GameScreen game = Unit.root.game;
        Unit data = game.dataUnit;
        view.setMode((byte) 7, false);
        view.updatePins(data.getPinsDown());
        view.overlayNode.setEnabled(true);
        data.values[2] = 128;
        data.values[3] = 0;
        view.setStateValue(data.values[2]);
        moveBall();
        // the card and header are the bowler's
        hud.applyState((byte) 7, -1);
        game.swapController(this);
        if (data.getActive().type == 18) {
            hud.applyState((byte) 14, -1);
            // the computer aims near the pocket; its level is the career stage
            data.values[2] = Unit.pickIndex((short) 130, (short) 169);
            data.values[3] = Unit.pickIndex((short) -60, (short) -21);
            data.values[4] = Unit.pickIndex((short) 170, (short) 229);
            data.values[5] = data.limit;
            throwBall();
            return;
        }
        phase = 1;
        hud.applyState((byte) 1, -1);
    }

    /**
     * The ball sits at the foul line at the aimed board.
     */
    private void moveBall() {
        Unit ball = view.ballUnit;
        ball.position.vx = 0;
        ball.position.vy = (int) (69075L * Unit.root.game.dataUnit.values[2] / 255);
        ball.updateLayout();
    }

    /**
     * The throw is recorded by Career and played back by a mode 0 panel; its end comes back as 18.
     */
    private void throwBall() {
        phase = 4;
        hud.applyState((byte) 4, -1);
        // kind 1 makes the panel play the throw back
        Unit.root.game.dataUnit.getActive().raceStats.activeSprite = 1;
        showPanel(0);
    }

    private void showPanel(int mode) {
        panel = new GameScreen(mode);
        panel.loadViews();
        panel.enterView();
        panel.prepareView();
        panel.attach(root);
        panel.open();
        shown = 0;
    }

    /**
     * The ball is scored and announced: the next player's turn.
     */
    private void passTurn() {
        Unit data = Unit.root.game.dataUnit;
        data.stage = 0;
        data.raceStats.selectNextPlayer();
        nextBall();
    }

    private void closePanel() {
        panel.close();
        panel.dispose();
        panel.attach((SceneNode) null);
        panel = null;
        view.attach(lane);
        view.applyBounds((short) 0, (short) 0, (short) 240, (short) 320);
        Unit.root.game.swapController(this);
    }

    /**
     * Scores the ball just played from the pins it knocked down, then announces it, changes turns
     * or ends the game.
     */
    private void scoreBall() {
        Unit data = Unit.root.game.dataUnit;
        RaceStats match = data.raceStats;
        Unit player = data.getActive();
        RaceStats card = player.raceStats;
        int before = player.pinMask & 1023;
        int after = data.career.getCompletedMask() & 1023;
        int pins = 0;
        for (int i = 0; i < 10; i++) {
            if (Unit.isBitSet((short) (after & ~before), i)) {
                pins++;
            }
        }
        int frame = card.cursorY;
        boolean split = Unit.isSplit((short) after);
        card.activeSprite = 0;
        if (card.cursorIndex == 0) {
            card.placeValue(pins, false, split);
        } else if (frame == 9 && card.cursorIndex == 2) {
            card.placeSimple((short) before, pins, false);
        } else {
            card.placeWithCarry((short) before, pins, false, split);
        }
        // the pins are set again after a frame, and in the tenth after a strike or a spare
        int last = card.getCell(9, card.cursorIndex - 1 < 0 ? 0 : card.cursorIndex - 1);
        if (card.pending || card.cursorY != frame || frame == 9 && (last == 10 || last == 11)) {
            player.pinMask = 0;
        } else {
            player.pinMask = (short) after;
        }
        player.lastPins = (short) after;
        hud.applyState((byte) 7, -1);
        // until the turn has passed, stage 9 has a resumed game pass it; 15 ends the game
        data.stage = 9;
        if (match.allPlayersDone()) {
            match.raceCount++;
            data.stage = 15;
        }
        // the game so far is saved after every ball, to be resumed if the application is left
        Unit.root.game.profile.paused = true;
        Unit.root.game.postEvent(-111, 0);
        if (card.activeSprite == 3 || card.activeSprite == 4) {
            // a strike is felt as well as seen (when vibration is on); 25 reports its end
            Unit.root.game.music.tryVibrate(400);
        }
        // the announcement is the thrower's, so the turn passes after it
        if (card.activeSprite != 0 || data.stage == 15) {
            showPanel(9);
            return;
        }
        passTurn();
    }

    /**
     * The popup at the end of a game: who won (or the end of a practice game), the person's score
     * and the button that goes on.
     */
    private void showResult() {
        RaceStats match = Unit.root.game.dataUnit.raceStats;
        int first = match.players[0].raceStats.cursorX;
        int second = match.cursorX > 1 ? match.players[1].raceStats.cursorX : -1;
        popup = new GameScreen(11);
        popup.loadViews();
        popup.attach(root);
        popup.applyResult(0, match.isPractice() ? 150 : first > second ? 155 : first == second ? 157 : 169);
        popup.applyResult(1, 164);
        popup.setVisibleFlags(9, true);
        popup.setEnabled(true);
        popup.active = true;
        popup.confirm();
    }

    /**
     * After the last panel of a game: the results, or the next game of a series.
     */
    private void endGame() {
        GameScreen game = Unit.root.game;
        Unit data = game.dataUnit;
        RaceStats match = data.raceStats;
        int first = match.players[0].raceStats.cursorX;
        int second = match.cursorX > 1 ? match.players[1].raceStats.cursorX : -1;
        data.stage = 0;
        if (match.isTournament() && !match.isDone()) {
            for (int i = 0; i < match.cursorX; i++) {
                RaceStats card = new RaceStats(0);
                // the series is scored as a whole: each game's card goes on from the total so far
                card.cursorX = match.players[i].raceStats.cursorX;
                match.players[i].raceStats = card;
                match.players[i].pinMask = 0;
            }
            match.activeSprite = 0;
            game.openScreen(67);
            return;
        }
        if (match.mode == 6 && first > second) {
            // a career win opens the next stage
            data.limit++;
        }
        game.openScreen(first >= second ? 62 : 63);
        // the game is over: nothing to continue
        Unit.resetSession();
        game.postEvent(-111, 0);
    }

    /**
     * The game scene's own time: the meter swings while spin or power is set, and an
     * announcement gives way after three seconds.
     */
    public void update(int time, int step) {
        if (stage != 9) {
            return;
        }
        if (phase == 2 || phase == 3) {
            if (swing == 0) {
                swing = 8;
            }
            meter += swing;
            if (meter >= 255 || meter <= 0) {
                meter = meter < 0 ? 0 : meter > 255 ? 255 : meter;
                swing = -swing;
            }
            Controller bar = view.overlayNode.getChild(2);
            bar.resize((short) (meter * 60 / 255), bar.height);
        }
        if (panel != null && panel.mode == 9) {
            shown += step;
            if (shown > 3000) {
                shown = Integer.MIN_VALUE;
                panel.startGame();
            }
        }
    }

    /**
     * Game keys: left and right aim, select fixes aim, spin and power in turn (and skips a
     * panel), back opens the pause screen. 18 is a panel's end.
     */
    private boolean handleGame(int cmd, int value) {
        Unit data = Unit.root.game.dataUnit;
        if (cmd == 18 && panel != null) {
            if (panel.mode == 0) {
                closePanel();
                scoreBall();
            } else {
                closePanel();
                if (data.stage == 15) {
                    showResult();
                } else {
                    passTurn();
                }
            }
            return true;
        }
        if (cmd == 22 && popup != null) {
            // the result popup is answered: on to the results
            popup.dispose();
            popup.attach((SceneNode) null);
            popup = null;
            endGame();
            return true;
        }
        if (cmd != -121 && cmd != -120) {
            return cmd == 8 || cmd == 13 || cmd == 25 || cmd == 11 || cmd == 16;
        }
        if (value == 6 && cmd == -121) {
            openScreen(44);
            return true;
        }
        // a press gives -121 then -120, and a held key more -120: the aim moves on -120
        if (phase == 1 && (value == 3 || value == 4)) {
            if (cmd != -120) {
                return true;
            }
            int aim = data.values[2] + (value == 3 ? -8 : 8);
            data.values[2] = aim < 0 ? 0 : aim > 255 ? 255 : aim;
            view.setStateValue(data.values[2]);
            moveBall();
            return true;
        }
        if (value != 5 || cmd != -121) {
            return false;
        }
        if (phase == 1 || phase == 2) {
            if (phase == 2) {
                data.values[3] = meter - 128;
            }
            phase++;
            meter = 0;
            hud.applyState((byte) phase, -1);
            hud.applyState((byte) 12, phase - 1);
        } else if (phase == 3) {
            data.values[4] = meter;
            data.values[5] = 3;
            throwBall();
        } else if (panel != null) {
            panel.startGame();
        }
        return true;
    }
}
