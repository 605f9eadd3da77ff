/*
 * Runs one menu or overlay per instance; the mode byte fixed at construction decides what most
 * methods do. Mode 5 instances are tickers that advance their layers until the first passes
 * maxValue (or reaches 0 in reverse), then hide, optionally restart, and send event 14 with
 * selectedIndex to their listener. Modes 0, 1, 7 and 10 fill result panels from a RaceStats
 * record, 2, 3, 6 and 8 step title, prompt and active layers through phases, 9 scrolls a label,
 * and 12 plays clips. loadScreenData precedes enterScreen and applyState, and destroyScreen or
 * releaseAll drop its results. Nested instances report back through handleEvent, which turns their
 * completions into game events.
 */
package unnamed;

import javax.microedition.lcdui.Display;

/**
 * Extends Controller so instances can listen to one another. A mode that a method does not handle
 * itself falls through to the Controller version via super (update, showAll, hideAll, setLevel,
 * rewind, handleEvent).
 */
public final class MenuScreen extends Controller
{
        /**
         * Mode-5 ticker of length 250, created in mode 0 (element 46) and mode 10 (element 34).
         * applyCellState plays it over the current row's marker. Other modes leave it null, which
         * is why disposeAll and the cell methods test it first.
         */
        public MenuScreen pageScreen;
        /**
         * Length-250 ticker that refreshScore plays when the displayed total rises. Only modes 0
         * (element 48), 1 (element 49) and 10 (element 37) create it.
         */
        public MenuScreen scoreScreen;
        /**
         * Set to a new ObjectDeserializer(0, 0) only in mode 8. updateCursorPositionFinal adds its
         * frameCount to the computed offset and reuses its nodeIndex.
         */
        public ObjectDeserializer viewport;
        public Slot pageLabel;
        public Slot nameLabel;
        /**
         * Ticker of length 3250 from loadPanels. applyState state 15 starts it with id 15 so that
         * its completion reaches handleDefaultEvent. resetBar and state 16 put it back at time 0,
         * hidden.
         */
        public MenuScreen counterScreen;
        /**
         * Intro stage for modes 2, 3, 6 and 8: 0 idle (resetFields, hideLayers), 1 title playing,
         * 2 prompt playing, 3 active layer playing. checkCompletion moves it forward as layer
         * times pass their end values, and refresh and releaseSubviews step straight through it.
         */
        public byte phase;
        /**
         * The layer phase 3 plays, started at scrollOffset. loadScreenData picks it per intro
         * mode, and mode 6 points it at overlayLayer.
         */
        public TransformNode activeLayer;
        public TransformNode promptLayer;
        public TransformNode titleLayer;
        /**
         * In mode 9, the node that moves scrollLabel along the textData keyframes. In the panel
         * modes it is element 45 from loadPanels, which applyState state 9 attaches to scrollLabel
         * before the 5000 run.
         */
        public TransformNode cacheLayer;
        /**
         * Layer that applyCellState attaches to a row marker before pageScreen plays (modes 0 and
         * 10). Mode 6 loads element 133 here and also uses it as activeLayer.
         */
        public TransformNode overlayLayer;
        public short[] xOffsets;
        public Slot statusLabel;
        /**
         * Mode-9 scroller over element 22 that moves titleLabel. applyState state 13 runs it for
         * 4000, and its end arrives back as event 19, which clears paused.
         */
        public MenuScreen bonusScreen;
        public Slot levelLabel;
        public Slot messageLabel;
        public ObjectDeserializer resourceLoader;
        public SceneNode timerGroup;
        public SceneNode secondaryGroup;
        /**
         * In mode 9, the keyframe array shared with cacheLayer.keyframes and rebuilt by every
         * updateCursorPosition call. In mode 6, a table read from element 78 that destroyScreen
         * drops again.
         */
        public short[] textData;
        /**
         * In the panel modes, two per-player Units picked in initSlots from each player's cap.
         * applyState state 16 indexes them with activeSprite. In mode 12 it holds the single sound
         * channel taken from the shared unit's channels.
         */
        public Unit[] slots;
        public Slot softKeyLeft;
        /**
         * Ticker of length 250 from loadPanels. resetBar and applyState state 16 hide it, change
         * its level and show it again.
         */
        public MenuScreen optionsScreen;
        public Slot scrollLabel;
        public SceneNode scoreGroup;
        public SceneNode rootGroup;
        public SceneNode headerGroup;
        public short[] widthTable;
        public SceneNode cursorPanel;
        public short[] heightTable;
        public Slot menuBar;
        public MenuScreen extraScreen;
        public SceneNode starGroup;
        public Slot titleLabel;
        /**
         * Length-250 ticker that resetAnimation and applyState state 7 hide, relevel and show
         * again. Both rely on loadPanels having created it.
         */
        public MenuScreen highScoreScreen;
        /**
         * Receiver of this instance's completion: notifyListener sends it event 14, and
         * handleCursorEvent sends it event 19, both carrying selectedIndex. In modes 2, 3, 6 and 8
         * it is a resource element whose width getProgress reads and setCount writes (mode 3
         * excepted).
         */
        public Controller listener;
        /**
         * Nodes a mode-5 ticker drives. initState makes a one-element array with count as its
         * length, and only layers[0] decides when a run ends.
         */
        public TransformNode[] layers;
        /**
         * Nested ticker whose role depends on mode. In the panel modes it is an endless (-1)
         * ticker from loadPanels that applyState state 9 runs for 5000. In a mode-9 scroller it is
         * the mover. In mode 6 it is a 250 ticker. In mode 12 it is the vibration timer.
         */
        public MenuScreen fadeScreen;
        /**
         * In a mode-5 ticker, this stays true until refreshCursor clears it for a looping ticker,
         * and update restarts the ticker only while it is false. In the panel modes, true makes
         * getActiveRecord read pickWinner's record instead of the current unit's; applyState state
         * 8 sets it, and the end of applyState clears it.
         */
        public boolean busy;
        /**
         * Assigned only in the constructors, so each instance keeps one behaviour for its
         * lifetime. The switches below key on it.
         */
        public byte mode;
        /**
         * Time the title layer must pass before checkCompletion moves on: 250 or 500 from
         * loadScreenData, or -1 after resetFields.
         */
        public int titleEnd;
        /**
         * For each channel, the slot id of the clip attached to it, or 8 for none. setSlotState
         * and stopSlot keep it in step with slots.
         */
        public byte[] slotStates;
        /**
         * Reused by mode. It is the number of layers in a ticker (1), the progress value in mode 3
         * (starting at 128), the base scroll duration in mode 9 (2000), and the offset scale in
         * mode 8 (starting at 0). In the result panels it is the last total refreshScore animated
         * to.
         */
        public int count;
        /**
         * Eight clip Units indexed by slot id, filled by loadClips. Only mode 12 allocates the
         * array.
         */
        public Unit[] clips;
        /**
         * Value reported with events 14 and 19, so one receiver can tell several tickers apart
         * (ids 0, 9, 12, 13 and 15 are used here). It is -1 when no receiver is set. In modes 2,
         * 3, 6 and 8 it holds the end time of the prompt phase instead.
         */
        public int selectedIndex;
        public SceneNode counterGroup;
        /**
         * End time of a ticker run; -1 means update never ends it. In the intro modes it scales
         * the active layer's start offset in updateScrollOffset (2000, 2500, or 500 in mode 3).
         */
        public int maxValue;
        /**
         * In a ticker, whether it loops (from initState). In the panel modes, hideLabels does
         * nothing and applyState skips its text states while this is true. States 9 and 13 set it
         * false, as do event 19 and completion id 9.
         */
        public boolean paused;
        /**
         * Start time for the active layer, derived from getProgress in updateScrollOffset. It is
         * -1 after resetFields.
         */
        public int scrollOffset;
        /**
         * Ticker with no end time of its own, created in initSlots. applyState state 12 gives it
         * 3000 and id 12, and releaseAll releases it in modes other than 5, 9 and 11.
         */
        public MenuScreen helpScreen;
        public TransformNode infoLayer;
        public SceneNode primaryGroup;
        public SceneNode auxiliaryGroup;

        /**
         * Creates helpScreen and fills both player slots with a Unit chosen from that player's cap
         * in raceStats.players, so players needs at least two entries.
         */
        private void initSlots () {
                int index = 0;
                this.slots = new Unit[2];

                for (this.helpScreen = new MenuScreen(new TransformNode(3), 5); index < this.slots.length; ++index) {
                        // Caps 0 to 7 each map to their own Unit id, and any other cap gets the
                        // same id as cap 0.
                        switch (Unit.root.game.dataUnit.raceStats.players[index].cap) {
                                case 0:
                                        this.slots[index] = new Unit(29);
                                        break;
                                case 1:
                                        this.slots[index] = new Unit(23);
                                        break;
                                case 2:
                                        this.slots[index] = new Unit(39);
                                        break;
                                case 3:
                                        this.slots[index] = new Unit(20);
                                        break;
                                case 4:
                                        this.slots[index] = new Unit(8);
                                        break;
                                case 5:
                                        this.slots[index] = new Unit(45);
                                        break;
                                case 6:
                                        this.slots[index] = new Unit(33);
                                        break;
                                case 7:
                                        this.slots[index] = new Unit(27);
                                        break;
                                default:
                                        this.slots[index] = new Unit(29);
                        }
                }

        }

        /**
         * Shared setup for the ticker constructors: one layer, the given end time and loop flag,
         * and no receiver. busy starts true, so a finished run is not restarted unless
         * refreshCursor sees the loop flag.
         */
        private void initState (TransformNode node, int duration, boolean loop) {
                this.selectedIndex = -1;
                this.layers = null;
                this.count = 1;
                this.maxValue = duration;
                this.paused = loop;
                this.busy = true;
                this.layers = new TransformNode[count];
                this.layers[0] = node;
        }

        /**
         * Ticker with no end time (duration -1) and the given mode. loadPanels and initSlots use
         * this form.
         */
        private MenuScreen (TransformNode node, int value) {
                this.mode = (byte) value;
                this.initState(node, -1, false);
        }

        /**
         * Ticker with end time value and mode arg. Most nested tickers (250, 3250) are built this
         * way.
         */
        public MenuScreen (TransformNode node, int value, int arg) {
                this.mode = (byte) arg;
                this.initState(node, value, false);
        }

        /**
         * Same as the form above, plus the loop flag. setupCells uses it to build a scroller's
         * mover with end time 0.
         */
        private MenuScreen (TransformNode node, int value, boolean loop, int arg) {
                this.mode = (byte) arg;
                this.initState(node, value, loop);
        }

        /**
         * Tears down the intro layers. A title or prompt still loaded goes through the same play,
         * update and release steps as in refresh. hideLayers then removes the active layer, and
         * every reference is dropped.
         */
        private void releaseSubviews () {
                if (titleLayer != null) {
                        // The title is played from 0, updated with titleEnd for both arguments and
                        // removed. phase is 1 during these steps, as checkCompletion expects for a
                        // title.
                        Unit.playNode(titleLayer, 0);
                        this.phase = 1;
                        this.titleLayer.update(this.titleEnd, this.titleEnd);
                        this.releaseTitle();
                }

                if (promptLayer != null) {
                        this.startPrompt();
                        this.promptLayer.update(this.selectedIndex, this.selectedIndex);
                        this.releasePrompt();
                }

                // Runs while activeLayer, infoLayer and rootGroup are still set, because
                // hideLayers uses all three in mode 6.
                this.hideLayers();
                infoLayer = null;
                this.activeLayer = null;
                this.promptLayer = null;
                this.titleLayer = null;
                this.listener = null;
                this.rootGroup = null;
        }

        /**
         * Releases what loadScreenData and loadPanels created for the panel modes. Nested tickers
         * are released before their fields are nulled. resetBar and resetAnimation run before the
         * tickers they use are released, and labels are blanked before they are dropped.
         */
        private void disposeAll () {
                int index;
                // release all resources
                if (pageScreen != null) {
                        pageScreen.releaseAll();
                        pageScreen = null;

                        overlayLayer = null;
                }

                if (scoreScreen != null) {
                        scoreScreen.releaseAll();
                        scoreScreen = null;
                }

                fadeScreen.releaseAll();
                fadeScreen = null;

                cacheLayer = null;
                bonusScreen.releaseAll();
                bonusScreen = null;

                cursorPanel = null;
                // Must run at this point, because resetBar uses optionsScreen and counterScreen,
                // and both are released only below.
                this.resetBar();

                optionsScreen.releaseAll();
                optionsScreen = null;

                // Both player slots from initSlots are cleared, with the bound fixed at 2.
                for (index = 0; index < 2; ++index) {
                        this.slots[index].clearAll();
                }

                counterScreen.releaseAll();
                counterScreen = null;
                primaryGroup = null;

                auxiliaryGroup = null;

                timerGroup = null;
                secondaryGroup = null;
                messageLabel = null;

                // Same ordering reason as resetBar: resetAnimation needs highScoreScreen before it
                // is released.
                this.resetAnimation();
                highScoreScreen.releaseAll();
                highScoreScreen = null;
                pageLabel.setText(Unit.createText(""));
                pageLabel = null;
                nameLabel.setText(Unit.createText(""));
                nameLabel = null;
                // Hides statusLabel and counterGroup while their references still exist. Both are
                // nulled below.
                this.setFlags((byte) 6, false);
                headerGroup = null;
                scrollLabel = null;
                levelLabel = null;
                softKeyLeft = null;
                titleLabel = null;
                counterGroup = null;
                rootGroup = null;
                scoreGroup = null;
                menuBar = null;
                statusLabel = null;
        }

        /**
         * busy selects whose RaceStats the panels show: the unit at the index pickWinner returns,
         * or else the current unit.
         */
        private RaceStats getActiveRecord () {
                return (this.busy ? Unit.root.game.dataUnit.unitAt(Unit.pickWinner()).raceStats : Unit.root.game.dataUnit.currentUnit().raceStats);
        }

        public final void hideLabels (byte slot) {
                // paused suppresses the hiding so a running ticker keeps its labels.
                if (!paused)
                        setFlags(slot, false);
        }

        /**
         * Intro modes take infoLayer (element 122) and rootGroup (element 64) from resource node
         * 46. In mode 3, setVisibleFlag enables rootGroup and plays infoLayer.
         */
        private void loadMenuItems () {
                ObjectDeserializer resources = Unit.root.game.deserializer.loadNode(46, true);
                infoLayer = (TransformNode) resources.getElement(122);
                rootGroup = (SceneNode) resources.getElement(64);
        }

        /**
         * Shared panel setup for modes 0, 1, 7, 10 and the default case. It reads the labels and
         * groups from node 46 and builds the nested tickers. Because it calls resetCounters on
         * both slots, initSlots must have run first, which the constructors for these modes do.
         */
        private void loadPanels () {
                int index = 0;
                // Load all panel elements
                ObjectDeserializer resources = Unit.root.game.deserializer.loadNode(46, true);

                headerGroup = (SceneNode) resources.getElement(21);
                scrollLabel = (Slot) resources.getElement(32);
                levelLabel = (Slot) resources.getElement(23);
                softKeyLeft = (Slot) resources.getElement(24);
                titleLabel = (Slot) resources.getElement(25);
                statusLabel = (Slot) resources.getElement(33);
                TransformNode fadeNode = (TransformNode) resources.getElement(44);
                cacheLayer = (TransformNode) resources.getElement(45);
                // No end time here; applyState state 9 sets 5000 before each run.
                fadeScreen = new MenuScreen(fadeNode, 5);
                // Reads titleLabel, so it must come after titleLabel is assigned above.
                bonusScreen = new MenuScreen((SceneNode) resources.getElement(22), this.titleLabel, 9);
                cursorPanel = (SceneNode) resources.getElement(57);

                for (optionsScreen = new MenuScreen((TransformNode) resources.getElement(58), 250, 5); index < 2; ++index) {
                        this.slots[index].resetCounters();
                }

                pageLabel = (Slot) resources.getElement(60);
                nameLabel = (Slot) resources.getElement(61);
                highScoreScreen = new MenuScreen((TransformNode) resources.getElement(62), 250, 5);
                messageLabel = (Slot) resources.getElement(51);
                // 3250 is the run length before completion id 15 rewrites messageLabel in
                // handleDefaultEvent.
                counterScreen = new MenuScreen((TransformNode) resources.getElement(52), 3250, 5);
                primaryGroup = (SceneNode) resources.getElement(55);
                auxiliaryGroup = (SceneNode) resources.getElement(56);
                timerGroup = (SceneNode) resources.getElement(53);
                secondaryGroup = (SceneNode) resources.getElement(54);
        }

        /**
         * Both paths jump the intro to its active layer through refresh. Mode 3 also enables
         * rootGroup and plays infoLayer from time 0.
         */
        public final void setVisibleFlag (boolean flag) {
                if (this.mode != 3) {
                        this.refresh(flag);
                } else {
                        this.refresh(flag);
                        this.rootGroup.setEnabled(true);
                        Unit.playNode(this.infoLayer, 0);
                }
        }

        // update scroll offset based on progress and flag
        public final void updateScrollOffset (boolean flag) {
                // Stays 0 when flag is false, so the active layer then starts at its beginning.
                this.scrollOffset = 0;

                if (flag) {
                        // Progress is divided by 510, so a progress of 255 gives half of maxValue:
                        // with maxValue 2000 that is 255 * 2000 / 510 = 1000. Mode 3 starts with
                        // count 128 and maxValue 500, which gives 64000 / 510 = 125.
                        this.scrollOffset = this.getProgress() * this.maxValue / 510;
                }

        }

        /**
         * Mode 5 snaps its layers to their end and unregisters them. Mode 9 first detaches its
         * mover's receiver, so a later notifyListener on the mover reaches nobody, and then hides
         * it.
         */
        public final void hideAll () {
                switch (mode) {
                        case 5:
                                this.commitSelection(-1);
                                break;
                        case 9:
                                fadeScreen.listener = null;
                                fadeScreen.selectedIndex = -1;
                                this.fadeScreen.hideAll();
                                break;
                        default:
                                super.hideAll();
                }
        }

        /**
         * Mode 5 starts the ticker through refreshCursor. Mode 9 rebuilds its scroll keyframes and
         * starts its mover through updateCursorPosition. Other modes use Controller.showAll. Both
         * ticker paths pass -1 to get the default start or duration.
         */
        public final void showAll () {
                byte screenMode = mode;
                if (screenMode != 9) {
                        if (screenMode != 5) {
                                super.showAll();
                                return;
                        }
                        refreshCursor(-1);
                        return;
                }
                if (mode != 9) {
                        refreshCursor(-1);
                        return;
                }
                updateCursorPosition(-1);
        }

        /**
         * Ticker step. Every layer is advanced with end, and then layers[0] alone decides whether
         * the run is over. With maxValue -1 this step never ends the run.
         */
        public final void update (int start, int end) {
                if (mode != 5) {
                        super.update(start, end);
                        return;
                }
                for (int index = 0; index < count; ++index) {
                        layers[index].update(0, end);
                }
                if (-1 != maxValue) {
                        // The run ends when layers[0] runs forward (rate not negative) and its
                        // time has reached maxValue, or runs in reverse and its time is 0 or less.
                        // With maxValue 250, a forward time of 260 ends it, a forward time of 200
                        // returns, and a reverse time of 40 returns.
                        if (layers[0].getRate() >= 0 || layers[0].time > 0) {
                                boolean reversed = layers[0].getRate() < 0;
                                if (reversed || layers[0].time < maxValue) {
                                        return;
                                }
                        }
                        // hideAll snaps the layers to the end and unregisters the ticker. A ticker
                        // whose busy is false (a looping one) is shown again at once, and the
                        // receiver is told about every completed run.
                        this.hideAll();
                        if (!busy) {
                                this.showAll();
                        }
                        this.notifyListener();
                }
        }

        /**
         * Starts a ticker. It registers with the game through addLayer (commitSelection removes it
         * again), then shows each layer and calls update(0, 0) on it.
         */
        private void refreshCursor (int duration) {
                int index = 0;
                Unit.root.game.addLayer(this);
                // With -1, the start time is 0 for a forward run and maxValue for a reverse one.
                // These are the opposite ends from the ones commitSelection picks.
                if (-1 == duration) {
                        duration = (layers[0].getRate() >= 0 ? 0 : maxValue);
                }
                while (index < count) {
                        // Only layers at time 0 take the start time; a layer with a nonzero time
                        // keeps it.
                        if (layers[index].time == 0) {
                                layers[index].time = duration;
                        }
                        layers[index].showAll();
                        layers[index].update(0, 0);
                        ++index;
                }
                // Looping tickers clear busy, so update shows them again after each run.
                if (paused) {
                        busy = false;
                }
        }

        /**
         * Ends a ticker at time, or with -1 at the end of its direction (maxValue forward, 0 in
         * reverse). Each layer is set to that time, updated, hidden and removed from the game's
         * layers. No event is sent here; update calls notifyListener itself after hideAll.
         */
        public final void commitSelection (int time) {
                if (-1 == time) {
                        time = (layers[0].getRate() < 0 ? 0 : maxValue);
                }
                for (int index = 0; index < count; ++index) {
                        layers[index].time = time;
                        layers[index].update(0, 0);
                        layers[index].hideAll();
                        Unit.root.game.removeLayer(this);
                }
        }

        /**
         * Receivers identify the sender through the value, which is the index given to
         * setListener.
         */
        public final void notifyListener () {
                if (listener != null) {
                        listener.handleEvent(this, 14, selectedIndex);
                }
        }

        /**
         * Mode 3 keeps its progress in count. Other modes read it from the listener's width, which
         * setCount sets through setBounds.
         */
        public final int getProgress () {
                return (mode != 3 ? listener.width : count);
        }

        /**
         * A ticker passes the level to every layer it drives; other modes use Controller.setLevel.
         */
        public final void setLevel (int level) {
                if (mode != 5) {
                        super.setLevel(level);
                } else {
                        for (int index = 0; index < count; ++index) {
                                layers[index].setLevel(level);
                        }
                }
        }

        /**
         * Hides optionsScreen, sets its level to 0xffff0000 (-65536 as an int, the negation of the
         * 65536 that applyState state 16 uses) and shows it again. It then puts counterScreen at
         * time 0 and hides it.
         */
        private void resetBar () {
                optionsScreen.hideAll();
                optionsScreen.setLevel(0xffff0000);
                optionsScreen.showAll();
                counterScreen.commitSelection(0);
        }

        /**
         * In stage 1, the name label shows text 190 plus the current unit's pos (pos 2 gives text
         * 192). Any other stage shows a name through case 228 of updateOption. Slot 3 routes
         * either one to nameLabel without changing the label flags.
         */
        private void showPrompt () {
                if (Unit.root.game.dataUnit.raceStats.stage == 1) {
                        updateOption((byte) 3, (190 + (byte) Unit.root.game.dataUnit.currentUnit().pos));
                        return;
                }
                updateOption((byte) 3, 228);
        }

        /**
         * Children 2 and 4 of rootGroup end up in opposite states. Mode 10 uses child 4 as its
         * third row when cursorY is 9.
         */
        private void setToggle (boolean on) {
                ((SceneNode) rootGroup.getChild(2)).setEnabled(!on);
                ((SceneNode) rootGroup.getChild(4)).setEnabled(on);
        }

        /**
         * Maps a panel id to its label and sets a copy of the text: 0 name, 2 scroll, 3 level, 4
         * soft key, 5 title, 8 status. An id outside that set leaves target null, and the setText
         * call then throws NullPointerException.
         */
        private void sendToPanel (byte panel, Text text) {
                Slot target = null;
                switch (panel) {
                        case 0:
                                target = nameLabel;
                                break;
                        case 2:
                                target = scrollLabel;
                                break;
                        case 3:
                                target = levelLabel;
                                break;
                        case 4:
                                target = softKeyLeft;
                                break;
                        case 5:
                                target = titleLabel;
                                break;
                        case 8:
                                target = statusLabel;
                }
                // Wrapping the text in new Text gives each label its own instance.
                target.setText(new Text(text));
        }

        /**
         * Does nothing when no title layer is loaded; mode 3 never loads one.
         */
        private void releaseTitle () {
                if (titleLayer != null) {
                        Unit.root.game.removeLayer(titleLayer);
                        titleLayer.hideAll();
                }
        }

        /**
         * The same hide, relevel and show sequence as resetBar, applied to highScoreScreen only.
         */
        private void resetAnimation () {
                highScoreScreen.hideAll();
                highScoreScreen.setLevel(0xffff0000);
                highScoreScreen.showAll();
        }

        /**
         * Does nothing when no prompt is loaded.
         */
        private void releasePrompt () {
                if (promptLayer != null) {
                        Unit.root.game.removeLayer(promptLayer);
                        promptLayer.hideAll();
                }
        }

        /**
         * Puts an intro mode in phase 0 with -1 in every time field before loadScreenData sets the
         * real values.
         */
        private void resetFields () {
                phase = (byte) 0;
                maxValue = -1;
                selectedIndex = -1;
                titleEnd = -1;
                scrollOffset = -1;
        }

        /**
         * Plays the clip for slot once (looping off) through setSlotState.
         */
        public final void playClip (byte slot) {
                this.setSlotState(slot, false);
        }

        /**
         * Only mode 12 allocates clips, so this is meaningful only there.
         */
        public final void loadClips (int node) {
                ObjectDeserializer page = Unit.root.game.deserializer.loadNode(2, true);
                // Node 2 fills clips 1, 3, 4 and 5, node 3 adds 0, and node 4 adds 2, 6 and 7.
                // Entries left null are skipped by setSlotState.
                clips[3] = (Unit) page.getElement(1);
                clips[4] = (Unit) page.getElement(0);
                clips[5] = (Unit) page.getElement(2);
                clips[1] = (Unit) page.getElement(3);
                // Any node other than 3 or 4 is still loaded but contributes no clip.
                ObjectDeserializer extraPage = Unit.root.game.deserializer.loadNode(node, false);
                if (node == 3) {
                        clips[0] = (Unit) extraPage.getElement(0);
                } else if (node == 4) {
                        clips[2] = (Unit) extraPage.getElement(2);
                        clips[7] = (Unit) extraPage.getElement(1);
                        clips[6] = (Unit) extraPage.getElement(0);
                }
        }

        /**
         * Skips the intro. It computes scrollOffset, updates a title still present with titleEnd
         * and a prompt with selectedIndex, removes each of them, and then plays the active layer
         * from scrollOffset in phase 3.
         */
        private void refresh (boolean flag) {
                this.updateScrollOffset(flag);
                if (this.titleLayer != null) {
                        Unit.playNode(titleLayer, 0);
                        this.phase = 1;
                        this.titleLayer.update(this.titleEnd, this.titleEnd);
                        this.releaseTitle();
                }

                if (promptLayer != null) {
                        this.startPrompt();
                        this.promptLayer.update(this.selectedIndex, this.selectedIndex);
                        this.releasePrompt();
                }

                // Runs last, so the active layer is the only intro layer left playing.
                Unit.playNode(activeLayer, this.scrollOffset);
                this.phase = 3;
        }

        /**
         * Sets the active layer's time to scrollOffset and runs one update on it while shown, then
         * hides it again. After that it plays the prompt from 0 and enters phase 2.
         */
        public final void startPrompt () {
                this.activeLayer.time = this.scrollOffset;
                this.activeLayer.showAll();
                this.activeLayer.update(0, 0);
                this.activeLayer.hideAll();
                Unit.playNode(promptLayer, 0);
                phase = (byte) 2;
        }

        /**
         * Mode 6 teardown of fadeScreen. The receiver is cleared first, showAll followed by
         * hideAll starts the ticker and snaps it to its end, and the final notifyListener has
         * nobody to reach.
         */
        public final void resetCursor () {
                fadeScreen.listener = null;
                fadeScreen.selectedIndex = -1;
                fadeScreen.showAll();
                fadeScreen.hideAll();
                fadeScreen.notifyListener();
        }

        /**
         * Resets a panel before applyState fills it. Mode 0 clears its rows and mode 10 resets its
         * toggle and rows. Modes 0, 1 and 10 pick menuBar frames 2, 3 and 4; other modes leave
         * menuBar untouched.
         */
        public final void enterScreen () {
                headerGroup.setEnabled(true);
                byte screenMode = mode;
                if (screenMode != 0) {
                        if (screenMode != 10) {
                                if (screenMode == 1) {
                                        menuBar.setFrame(3);
                                }
                        } else {
                                setToggle(false);
                                resetSlots();
                                menuBar.setFrame(4);
                        }
                } else {
                        clearSlots();
                        menuBar.setFrame(2);
                }
                // Flag 1 hides the scroll, level, soft-key and title labels, and flag 6 hides the
                // status label and the counter group.
                setFlags((byte) 1, false);
                setFlags((byte) 6, false);
                // Baseline for refreshScore: the score screen plays only for totals above this
                // value.
                count = getActiveRecord().cursorX;
                // These four groups stay hidden until applyState state 15 picks a set.
                primaryGroup.setEnabled(false);
                auxiliaryGroup.setEnabled(false);
                timerGroup.setEnabled(false);
                secondaryGroup.setEnabled(false);
        }

        /**
         * Loads the mode's elements from resource node 46. Intro modes also set their end times:
         * maxValue for the active layer, selectedIndex for the prompt and titleEnd for the title.
         * Panel modes load their groups and nested tickers, then call loadPanels.
         */
        public final void loadScreenData () {
                ObjectDeserializer resources;
                switch (mode) {
                        case 0:
                                resources = Unit.root.game.deserializer.loadNode(46, true);
                                counterGroup = (SceneNode) resources.getElement(38);
                                rootGroup = (SceneNode) resources.getElement(31);
                                scoreGroup = (SceneNode) resources.getElement(41);
                                menuBar = (Slot) resources.getElement(43);
                                TransformNode pageNode = (TransformNode) resources.getElement(46);
                                overlayLayer = (TransformNode) resources.getElement(47);
                                pageScreen = new MenuScreen(pageNode, 250, 5);
                                scoreScreen = new MenuScreen((TransformNode) resources.getElement(48), 250, 5);
                                loadPanels();
                                break;
                        case 1:
                                resources = Unit.root.game.deserializer.loadNode(46, true);
                                counterGroup = (SceneNode) resources.getElement(39);
                                rootGroup = (SceneNode) resources.getElement(30);
                                scoreGroup = (SceneNode) resources.getElement(40);
                                menuBar = (Slot) resources.getElement(42);
                                starGroup = (SceneNode) resources.getElement(63);
                                scoreScreen = new MenuScreen((TransformNode) resources.getElement(49), 250, 5);
                                loadPanels();
                                break;
                        // Mode 2 has an active layer 2000 long, and both its prompt and its title
                        // end at 250.
                        case 2:
                                loadMenuItems();
                                resources = Unit.root.game.deserializer.loadNode(46, true);
                                activeLayer = (TransformNode) resources.getElement(127);
                                maxValue = 2000;
                                promptLayer = (TransformNode) resources.getElement(128);
                                selectedIndex = 250;
                                titleLayer = (TransformNode) resources.getElement(125);
                                titleEnd = 250;
                                listener = (Controller) resources.getElement(66);
                                break;
                        // Mode 3 loads no title layer, so the title steps in refresh,
                        // releaseSubviews and releaseTitle are skipped. Its prompt ends at 1.
                        case 3:
                                loadMenuItems();
                                resources = Unit.root.game.deserializer.loadNode(46, true);
                                activeLayer = (TransformNode) resources.getElement(123);
                                maxValue = 500;
                                promptLayer = (TransformNode) resources.getElement(124);
                                selectedIndex = 1;
                                listener = (Controller) resources.getElement(65);
                                break;
                        case 4:
                                loadMenuItems();
                                break;
                        // Any other mode, including 5, 9, 11 and 12, gets only the shared panels.
                        default:
                                loadPanels();
                                break;
                        case 6:
                                loadMenuItems();
                                resources = Unit.root.game.deserializer.loadNode(46, true);
                                cacheLayer = (TransformNode) resources.getElement(126);
                                overlayLayer = (TransformNode) resources.getElement(133);
                                // Mode 6 uses the overlay node as its active layer. It also loads
                                // the label, offset and size tables that destroyScreen drops.
                                activeLayer = this.overlayLayer;
                                this.maxValue = 2000;
                                this.promptLayer = (TransformNode) resources.getElement(134);
                                this.selectedIndex = 250;
                                this.titleLayer = (TransformNode) resources.getElement(132);
                                this.titleEnd = 250;
                                this.listener = (Controller) resources.getElement(68);
                                this.scrollLabel = (Slot) resources.getElement(71);
                                this.messageLabel = (Slot) resources.getElement(72);
                                this.softKeyLeft = (Slot) resources.getElement(73);
                                this.pageLabel = (Slot) resources.getElement(74);
                                this.xOffsets = (short[]) resources.getElement(75);
                                this.widthTable = (short[]) resources.getElement(76);
                                this.heightTable = (short[]) resources.getElement(77);
                                this.textData = (short[]) resources.getElement(78);
                                this.fadeScreen = new MenuScreen((TransformNode) resources.getElement(135), 250, 5);
                                break;
                        // Mode 7 reads element 50 for all three groups, so they are the same node.
                        // It loads no menuBar, and enterScreen sets no frame for mode 7.
                        case 7:
                                resources = Unit.root.game.deserializer.loadNode(46, true);
                                counterGroup = (SceneNode) resources.getElement(50);
                                rootGroup = (SceneNode) resources.getElement(50);
                                scoreGroup = (SceneNode) resources.getElement(50);
                                loadPanels();
                                break;
                        case 8:
                                loadMenuItems();
                                resources = Unit.root.game.deserializer.loadNode(46, true);
                                activeLayer = (TransformNode) resources.getElement(130);
                                maxValue = 2500;
                                promptLayer = (TransformNode) resources.getElement(131);
                                selectedIndex = 250;
                                titleLayer = (TransformNode) resources.getElement(129);
                                titleEnd = 500;
                                listener = (Controller) resources.getElement(67);
                                pageLabel = (Slot) resources.getElement(69);
                                scrollLabel = (Slot) resources.getElement(70);
                                break;
                        case 10:
                                resources = Unit.root.game.deserializer.loadNode(46, true);
                                counterGroup = (SceneNode) resources.getElement(26);
                                rootGroup = (SceneNode) resources.getElement(29);
                                scoreGroup = (SceneNode) resources.getElement(27);
                                menuBar = (Slot) resources.getElement(28);
                                TransformNode extraPageNode = (TransformNode) resources.getElement(34);
                                overlayLayer = (TransformNode) resources.getElement(35);
                                pageScreen = new MenuScreen(extraPageNode, 250, 5);
                                scoreScreen = new MenuScreen((TransformNode) resources.getElement(37), 250, 5);
                                extraScreen = new MenuScreen((TransformNode) resources.getElement(36), 250, 5);
                                loadPanels();
                }

        }

        /**
         * Modes 2, 3, 4 and 8 only release their layers. Mode 6 also drops its tables and the fade
         * ticker, mode 1 also hides the star group, and mode 10 first releases its extra screen.
         */
        public final void destroyScreen () {
                switch (mode) {
                        case 1:
                                disposeAll();
                                starGroup.setEnabled(false);
                                break;
                        case 2:
                        case 3:
                        case 4:
                        case 8:
                                releaseSubviews();
                                break;
                        default:
                                disposeAll();
                                break;
                        case 6:
                                releaseSubviews();
                                scrollLabel = null;
                                messageLabel = null;
                                xOffsets = null;
                                widthTable = null;
                                heightTable = null;
                                textData = null;
                                softKeyLeft = null;
                                pageLabel = null;
                                cacheLayer = null;
                                overlayLayer = null;
                                // resetCursor uses fadeScreen, so it runs before fadeScreen is
                                // released.
                                this.resetCursor();
                                fadeScreen.releaseAll();
                                fadeScreen = null;
                                break;
                        case 10:
                                // extraScreen exists only in mode 10 and is released before
                                // disposeAll clears the rest.
                                extraScreen.releaseAll();
                                extraScreen = null;
                                disposeAll();
                }

        }

        // position the labels along the progress (16.16 fixed point)
        public final void updateCursorPositionFinal () {
                // Advances the intro phases before positioning the labels.
                checkCompletion();
                // Computes progress * count / 255. (progress << 32) / (255 << 16) gives progress /
                // 255 in 16.16, and multiplying by count and shifting right 16 scales it. A
                // progress of 255 gives a fraction of 65536, so offset equals count. A progress of
                // 51 gives 13107, about a fifth of count. progress << 16 is evaluated as an int
                // before the widening.
                int offset = (int) ((long) (int) (((long) (getProgress() << 16) << 16) / 16711680) * count >> 16);
                ObjectDeserializer position = new ObjectDeserializer(offset + viewport.frameCount, viewport.nodeIndex);
                // Both labels keep pageLabel's projected vertical coordinate (element 1 of
                // projectPosition's result); only their horizontal position changes.
                short top = Unit.projectPosition(pageLabel.left, pageLabel.top)[1];
                // position.frameCount holds 16.16 units, as do viewport.frameCount and the offset. The
                // shift turns the sum into pixels, and both labels are then centred on it using
                // pageLabel's half width.
                int left = position.frameCount >> 16;
                short halfWidth = (short) (pageLabel.width / 2);
                pageLabel.setPosition((short) (left - halfWidth), top);
                scrollLabel.setPosition((short) ((position.frameCount >> 16) - halfWidth), top);

        }

        /**
         * With value -1, state 15 changes no groups (none of 0 to 3 match) but still starts
         * counterScreen.
         */
        public final void showState (byte state) {
                applyState(state, -1);
        }

        public final boolean tryVibrate (int duration) {
                // Acts only while the profile has vibration on. All playing
                // channels are stopped before the vibration starts.
                if (Unit.root.game.profile.vibration) {
                        this.stopSlot((byte) 1);
                        // The ticker length equals the vibration duration, so handleVibrateEvent
                        // (game event 25) follows after that same time.
                        this.fadeScreen.maxValue = duration;
                        this.fadeScreen.showAll();
                        // true is still returned when the vibrate call is skipped because the
                        // shared owner is not alive.
                        if (Unit.sharedOwner().alive) {
                                Display.getDisplay(Unit.app).vibrate(duration);
                        }

                        return true;
                } else {
                        return false;
                }
        }

        public final void checkCompletion () {
                // Phase 1 plays the title until its time passes titleEnd, then the prompt (or
                // the active layer when there is none). Phase 2 plays the prompt until its time
                // passes selectedIndex. Phase 3 is the active layer. In modes 2, 6 and 8 those two
                // fields hold the end times set in loadScreenData.
                if (1 == phase && titleEnd < titleLayer.time) {
                        releaseTitle();
                        if (promptLayer != null) {
                                startPrompt();
                                return;
                        }
                        Unit.playNode(activeLayer, scrollOffset);
                        phase = 3;
                        return;
                }
                // Both checks use strict less-than, so a layer must pass its end value, not just
                // reach it: with titleEnd 250, a time of 250 stays in phase 1 and 251 moves on.
                if (2 == phase && selectedIndex < promptLayer.time) {
                        releasePrompt();
                        Unit.playNode(activeLayer, scrollOffset);
                        phase = 3;
                }

        }

        /**
         * Mode 3 stores the progress directly. Other modes store it as the listener's width, where
         * getProgress reads it back. For example, setCount(300) in mode 2 makes getProgress return
         * 300, and with maxValue 2000, updateScrollOffset(true) then gives 600000 / 510 = 1176.
         */
        public final void setCount (int value) {
                if (mode != 3) {
                        listener.setBounds((short) 0, (short) 0, (short) value, (short) 0);
                } else {
                        this.count = value;
                }

        }

        /**
         * A ticker rewinds each layer it drives; other modes use Controller.rewind.
         */
        public final void rewind () {
                if (mode != 5) {
                        super.rewind();
                } else {
                        for (int index = 0; index < count; ++index) {
                                layers[index].rewind();
                        }
                }

        }

        /**
         * The index comes back as the value of event 14 (and of event 19 from a mode-9 scroller).
         * handleDefaultEvent uses it to tell ids 9, 12 and 15 apart.
         */
        public final void setListener (Controller listener, int index) {
                if (mode != 5) {
                        this.listener = listener;
                        selectedIndex = index;
                } else {
                        this.listener = listener;
                        this.selectedIndex = index;
                }

        }

        /**
         * Builds a message from text element textId of node 46 and sends it to a label. Slots 3
         * and 0 both go to the name label without any flag change. Any other slot also shows its
         * labels and hides the rest of its flag group.
         */
        private void updateOption (byte slot, int textId) {
                GameScreen game = Unit.root.game;
                Unit dataUnit = game.dataUnit;
                ObjectDeserializer resources = game.deserializer.loadNode(46, true);
                Text message = new Text(Unit.createText(""));

                Text text = (Text) resources.getElement(textId);
                // Most ids append their own text, but 200, 204 and 228 are built differently
                // below.
                switch (textId) {
                        case 189:
                                message.append(text);
                                break;
                        case 200:
                                RaceStats record = dataUnit.raceStats;
                                // The record's getLastPins value selects a replacement text, and
                                // values without a mapping keep text 200 itself.
                                short area = record.getLastPins();
                                ObjectDeserializer areaTexts = Unit.root.game.deserializer.loadNode(46, true);
                                Text areaText;
                                // links areas to texts
                                switch (area) {
                                        case 383:
                                        case 703:
                                                areaText = (Text) areaTexts.getElement(216);
                                                break;
                                        case 443:
                                        case 445:
                                                areaText = (Text) areaTexts.getElement(215);
                                                break;
                                        case 447:
                                                areaText = (Text) areaTexts.getElement(217);
                                                break;
                                        case 474:
                                        case 948:
                                                areaText = (Text) areaTexts.getElement(211);
                                                break;
                                        case 475:
                                                areaText = (Text) areaTexts.getElement(210);
                                                break;
                                        case 479:
                                        case 951:
                                                areaText = (Text) areaTexts.getElement(207);
                                                break;
                                        case 495:
                                                areaText = (Text) areaTexts.getElement(214);
                                                break;
                                        case 500:
                                        case 922:
                                                areaText = (Text) areaTexts.getElement(213);
                                                break;
                                        case 507:
                                        case 957:
                                                areaText = (Text) areaTexts.getElement(212);
                                                break;
                                        case 715:
                                        case 869:
                                        case 1000:
                                                areaText = (Text) areaTexts.getElement(209);
                                                break;
                                        case 959:
                                                areaText = (Text) areaTexts.getElement(205);
                                                break;
                                        case 971:
                                        case 997:
                                                areaText = (Text) areaTexts.getElement(208);
                                                break;
                                        case 1006:
                                                areaText = (Text) areaTexts.getElement(206);
                                                break;
                                        default:
                                                areaText = null;
                                }

                                if (areaText == null) {
                                        message.append(text);
                                } else {
                                        message.append(areaText);
                                }
                                break;
                        case 204:
                                // Appends the stage after the current unit's stage as a number, so
                                // stage 1 gives the text followed by 2.
                                int nextStage = dataUnit.currentUnit().raceStats.stage + 1;
                                message.append(text);
                                message.append(new Text(nextStage));
                                break;
                        case 228:
                                if (3 == slot) {
                                        Text name;
                                        // With slot 3 the message is only a name. When
                                        // activeSprite is nonzero and either busy is false or
                                        // pickWinner is not 0, it is the name of unit 1 (while
                                        // busy) or of the current unit; otherwise it is the
                                        // profile name. Other slots add nothing for 228.
                                        if (dataUnit.raceStats.activeSprite != 0 && (!this.busy || Unit.pickWinner() != 0)) {
                                                name = (this.busy ? dataUnit.unitAt(1) : dataUnit.currentUnit()).getNameText();
                                        } else {
                                                name = game.profile.name;
                                        }
                                        message.append(name);
                                }
                                break;
                        default:
                                message.append(text);
                }

                // Slot 3 is routed to panel 0, which is nameLabel.
                if (3 == slot) {
                        sendToPanel((byte) 0, message);
                } else {
                        sendToPanel(slot, message);
                        // Slot 0 is the name label, which setFlags does not manage.
                        if (slot != 0) {
                                setFlags(slot, true);
                        }
                }

        }

        /**
         * Central state switch for the panel modes. States 6, 7 and 8 redraw the panel body at the
         * end, and states 15, 16 and 17 drive the counter, cursor and bar. The remaining states
         * show texts and are skipped while paused. value is read only by states 12 and 15.
         */
        public final void applyState (byte state, int value) {
                if (6 != state && 7 != state && 8 != state) {
                        // Shows messageLabel only in a tournament, then picks a group set by
                        // value: 0 primary, 1 primary and auxiliary, 2 timer, 3 timer and
                        // secondary. Other values keep the groups as they were.
                        if (15 == state) {
                                messageLabel.setEnabled(false);
                                // The position text is shown only in a tournament (games played so far).
                                if (Unit.root.game.dataUnit.raceStats.isTournament()) {
                                        Text positionText = Unit.createText("");
                                        positionText.append(new Text(Unit.root.game.dataUnit.raceStats.raceCount));
                                        messageLabel.setText(positionText);
                                        messageLabel.setEnabled(true);
                                }
                                if (1 == value) {
                                        primaryGroup.setEnabled(true);
                                        auxiliaryGroup.setEnabled(true);
                                        timerGroup.setEnabled(false);
                                        secondaryGroup.setEnabled(false);
                                } else if (value == 0) {
                                        primaryGroup.setEnabled(true);
                                        auxiliaryGroup.setEnabled(false);
                                        timerGroup.setEnabled(false);
                                        secondaryGroup.setEnabled(false);
                                } else if (3 == value) {
                                        primaryGroup.setEnabled(false);
                                        auxiliaryGroup.setEnabled(false);
                                        timerGroup.setEnabled(true);
                                        secondaryGroup.setEnabled(true);
                                } else if (2 == value) {
                                        primaryGroup.setEnabled(false);
                                        auxiliaryGroup.setEnabled(false);
                                        timerGroup.setEnabled(true);
                                        secondaryGroup.setEnabled(false);
                                }
                                // Every value except 4 starts counterScreen with id 15, whose
                                // completion rewrites messageLabel; 4 hides it.
                                if (4 != value) {
                                        counterScreen.setListener(this, 15);
                                        counterScreen.showAll();
                                        return;
                                }
                                counterScreen.hideAll();
                                return;
                        }
                        // Moves the cursor panel and the highlight to the three cells of the
                        // player at activeSprite, and empties the other player's cells.
                        if (16 == state) {
                                int current = Unit.root.game.dataUnit.raceStats.activeSprite;
                                counterScreen.commitSelection(0);
                                for (int index = 0; index < 3; index++) {
                                        // activeSprite indexes the two slots, so it must be 0 or 1
                                        // here.
                                        slots[current == 0 ? 1 : 0].cells[(byte) index].attach((SceneNode) null);
                                        Controller cell = slots[current].cells[(byte) index];
                                        cell.attach(cursorPanel);
                                        cell.attach(slots[current].highlight);
                                }
                                // Stage 0 with player 0 shows the idle state; any other case
                                // passes a new Unit(40) to showAnimation.
                                if (Unit.root.game.dataUnit.raceStats.stage == 0 && current == 0) {
                                        slots[current].showIdle();
                                } else {
                                        slots[current].showAnimation(new Unit(40));
                                }
                                optionsScreen.hideAll();
                                optionsScreen.setLevel(65536);
                                optionsScreen.showAll();
                                hideLabels((byte) 1);
                                return;
                        }
                        if (17 == state) {
                                resetBar();
                                // A noAnimation of 1 never animates, so the animation screen is
                                // only reset. In both cases state 17 ends at the return below.
                                boolean canAnimate = 1 != Unit.root.game.dataUnit.currentUnit().noAnimation;
                                if (!canAnimate) {
                                        resetAnimation();
                                        return;
                                }
                        } else if (!paused) {
                                fadeScreen.hideAll();
                                fadeScreen.listener = null;
                                fadeScreen.selectedIndex = -1;
                                bonusScreen.listener = null;
                                bonusScreen.selectedIndex = -1;
                                bonusScreen.hideAll();
                                // States 1 to 5 put the prompt in the name label and a text in the
                                // soft-key label. State 5 also shows the counter group and hides
                                // the status label.
                                switch (state) {
                                        case 0:
                                                return;
                                        case 1:
                                                showPrompt();
                                                updateOption((byte) 4, 181);
                                                return;
                                        case 2:
                                                showPrompt();
                                                updateOption((byte) 4, 182);
                                                // State 2 ends at the return below either way; a
                                                // locked record also resets the animation screen
                                                // first.
                                                if (!Unit.root.game.dataUnit.raceStats.isUnlocked()) {
                                                        resetAnimation();
                                                        return;
                                                }
                                                break;
                                        case 3:
                                                showPrompt();
                                                updateOption((byte) 4, 183);
                                                return;
                                        case 4:
                                                showPrompt();
                                                updateOption((byte) 4, 184);
                                                return;
                                        case 5:
                                                showPrompt();
                                                updateOption((byte) 4, 228);
                                                setFlags((byte) 7, true);
                                                return;
                                        case 9:
                                                updateOption((byte) 2, 198);
                                                paused = false;
                                                cacheLayer.attachTo(scrollLabel, cacheLayer.offsetX);
                                                // Scrolls the label for 5000. Completion with
                                                // id 9 clears paused again.
                                                fadeScreen.maxValue = 5000;
                                                fadeScreen.setListener(this, 9);
                                                fadeScreen.showAll();
                                                return;
                                        case 10:
                                                updateOption((byte) 8, 199);
                                                return;
                                        case 11:
                                                updateOption((byte) 2, 200);
                                                return;
                                        case 12:
                                                // Shows text 201 + value (value 2 selects text 203)
                                                // in the status label while helpScreen runs for 3000
                                                // with id 12.
                                                updateOption((byte) 8, 201 + value);
                                                helpScreen.maxValue = 3000;
                                                helpScreen.setListener(this, 12);
                                                helpScreen.showAll();
                                                return;
                                        case 13:
                                                updateOption((byte) 5, 189);
                                                paused = false;
                                                // bonusScreen is the mode-9 scroller from
                                                // loadPanels, so updateCursorPosition builds a
                                                // 4000-long scroll. Its end arrives here as event
                                                // 19.
                                                if (bonusScreen.mode != 9) {
                                                        bonusScreen.refreshCursor(4000);
                                                } else {
                                                        bonusScreen.updateCursorPosition(4000);
                                                }
                                                bonusScreen.setListener(this, 13);
                                                return;
                                        case 14:
                                                // Puts unit 1's name in the name label and ends at
                                                // the return below.
                                                sendToPanel((byte) 0, Unit.root.game.dataUnit.unitAt(1).getNameText());
                                                break;
                                        default:
                                                break;
                                }
                        }
                        return;
                }
                // State 8 sets busy, so getActiveRecord reads pickWinner's record. In stage 1 the
                // name label gets a text chosen by pickWinner; otherwise updateOption runs with
                // slot 0 and 228, which adds no name.
                if (8 == state) {
                        this.busy = true;
                        if (Unit.root.game.dataUnit.raceStats.stage == 1) {
                                updateOption((byte) 3, 190 + (byte) Unit.pickWinner());
                        } else {
                                updateOption((byte) 0, 228);
                        }
                } else if (7 == state) {
                        // State 7 runs highScoreScreen again with level 65536.
                        highScoreScreen.hideAll();
                        highScoreScreen.setLevel(65536);
                        highScoreScreen.showAll();
                }
                // Only state 7 requests the animations below; states 6 and 8 redraw without them.
                boolean animate = 7 == state;
                byte screenMode = mode;
                // Mode 0 takes the last branch, and mode 10 takes the row branch with its level-9
                // layout. Mode 7 draws no rows. Any other mode fills the stage panel and stars.
                if (screenMode != 0) {
                        if (screenMode != 10) {
                                if (screenMode != 7) {
                                        // The stage panel and stars are rewritten only for state 7
                                        // or while busy is set (as after state 8). In this branch
                                        // refreshScore runs either way.
                                        if (animate || this.busy) {
                                                SceneNode root = rootGroup;
                                                ObjectDeserializer resources = Unit.root.game.deserializer.loadNode(46, true);
                                                RaceStats record = getActiveRecord();
                                                int level = getActiveRecord().cursorY;
                                                int stage = record.stage;
                                                SceneNode panel = (SceneNode) root.getChild(0);
                                                Text stageText = new Text(Unit.createText(""));
                                                // Text 205 + level is appended only below stage 3,
                                                // so level 2 appends text 207. From stage 3 on,
                                                // nothing is appended.
                                                if (stage < 3) {
                                                        stageText.append((Text) resources.getElement(205 + level));
                                                }
                                                ((Slot) panel.getChild(1)).setText(new Text(stageText));
                                                Slot targetLabel = (Slot) panel.getChild(2);
                                                Text targetText = new Text(Unit.createText(""));
                                                int nextStage = stage + 1;
                                                // The target for the next stage is shown up to stage
                                                // 3, followed by a separator and text 188; at stage
                                                // 3 nothing is appended.
                                                if (nextStage <= 3) {
                                                        targetText.append(new Text(record.targetFor(level, nextStage)));
                                                        Text suffix = (Text) resources.getElement(188);
                                                        targetText.append(new Text(Unit.createText(" ")));
                                                        targetText.append(suffix);
                                                }
                                                targetLabel.setText(new Text(targetText));
                                                int currentStage = getActiveRecord().stage;
                                                SceneNode stars = starGroup;
                                                Slot thirdStar = (Slot) stars.getChild(2);
                                                Slot secondStar = (Slot) stars.getChild(1);
                                                Slot firstStar = (Slot) stars.getChild(0);
                                                // The number of stars shown falls as the stage
                                                // rises: stage 0 shows three, stage 1 shows children
                                                // 0 and 1, stage 2 shows child 0 only, and stage 3
                                                // shows none. Any other stage leaves them unchanged.
                                                switch (currentStage) {
                                                        case 0:
                                                                thirdStar.setFrame(5);
                                                                thirdStar.setEnabled(true);
                                                                secondStar.setFrame(5);
                                                                secondStar.setEnabled(true);
                                                                firstStar.setFrame(5);
                                                                firstStar.setEnabled(true);
                                                                break;
                                                        case 1:
                                                                thirdStar.setEnabled(false);
                                                                secondStar.setFrame(5);
                                                                secondStar.setEnabled(true);
                                                                firstStar.setFrame(5);
                                                                firstStar.setEnabled(true);
                                                                break;
                                                        case 2:
                                                                thirdStar.setEnabled(false);
                                                                secondStar.setEnabled(false);
                                                                firstStar.setFrame(5);
                                                                firstStar.setEnabled(true);
                                                                break;
                                                        case 3:
                                                                thirdStar.setEnabled(false);
                                                                secondStar.setEnabled(false);
                                                                firstStar.setEnabled(false);
                                                                break;
                                                        default:
                                                                break;
                                                }
                                        }
                                        refreshScore();
                                }
                        } else {
                                // Mode 10 rows. Below level 3 the rows are levels 0 to 2 directly.
                                // From level 3 on they are the last three levels, and when the
                                // level is 9 the third row is child 4 instead of child 2.
                                for (int index = 0; index < 3; index++) {
                                        SceneNode row;
                                        if (getActiveRecord().cursorY == 9 && index == 2) {
                                                row = (SceneNode) rootGroup.getChild(4);
                                        } else {
                                                row = (SceneNode) rootGroup.getChild(index);
                                        }
                                        SceneNode cells = (SceneNode) row.getChild(1);
                                        int level = getActiveRecord().cursorY;
                                        // Rows up to the current level are filled, with the
                                        // current row in state 1 and earlier rows in state 2.
                                        // Later rows get state 0 and stay unfilled.
                                        if (level < 3) {
                                                if (index <= level) {
                                                        applyCellState(row, (byte) (level == index ? 1 : 2), animate);
                                                        fillCell(cells, index);
                                                } else {
                                                        applyCellState(row, (byte) 0, false);
                                                }
                                                if (mode != 0) {
                                                        advanceCounterBy();
                                                } else {
                                                        advanceCounter();
                                                }
                                        } else {
                                                int currentLevel = getActiveRecord().cursorY;
                                                // rowLevel = level - 2 + index, so level 5 shows
                                                // levels 3, 4 and 5, and the current level is always
                                                // in the third row.
                                                int rowLevel = currentLevel - (3 - (index + 1));
                                                if (mode != 0) {
                                                        advanceCounterBy();
                                                } else {
                                                        advanceCounter();
                                                }
                                                // Level 9 is laid out differently. setToggle(true)
                                                // switches to child 4, and the marker gets frame 3
                                                // unless state 7 can play extraScreen for a rating
                                                // of 0. The cells then take three columns plus a
                                                // total.
                                                if (currentLevel == 9 && index == 2) {
                                                        setToggle(true);
                                                        Slot marker = (Slot) row.getChild(0);
                                                        int rating = getActiveRecord().cursorIndex;
                                                        if (animate) {
                                                                boolean canAnimate = 1 != Unit.root.game.dataUnit.currentUnit().noAnimation;
                                                                if (canAnimate && rating == 0) {
                                                                        extraScreen.showAll();
                                                                } else {
                                                                        marker.setFrame(3);
                                                                }
                                                        } else {
                                                                marker.setFrame(3);
                                                        }
                                                        // Columns 0, 1 and 2 of level 9 go to children 0, 1
                                                        // and 3. Child 2 is kept for the total below.
                                                        for (int column = 0; column < 3; column++) {
                                                                int child;
                                                                if (column == 0) {
                                                                        child = 0;
                                                                } else if (column == 1) {
                                                                        child = 1;
                                                                } else {
                                                                        child = 3;
                                                                }
                                                                ((Slot) cells.getChild(child)).setText(Unit.numberText(getActiveRecord().getCell(9, column)));
                                                        }
                                                        Slot totalLabel = (Slot) cells.getChild(2);
                                                        RaceStats record = getActiveRecord();
                                                        // The level-9 total comes from cells at indexOf(9),
                                                        // the same lookup fillCell uses.
                                                        int total = record.cells[record.indexOf(9)];
                                                        // A total of -1 is rendered through numberText,
                                                        // not as a plain number.
                                                        if (total == -1) {
                                                                totalLabel.setText(Unit.numberText(total));
                                                        } else {
                                                                totalLabel.setText(new Text(total));
                                                        }
                                                } else {
                                                        // Every other row uses the normal layout under the
                                                        // normal child, with state 1 for the third row and
                                                        // state 2 for the others.
                                                        setToggle(false);
                                                        applyCellState(row, (byte) (index == 2 ? 1 : 2), animate);
                                                        fillCell(cells, rowLevel);
                                                }
                                        }
                                }
                                refreshScore();
                        }
                } else {
                        // Mode 0 rows. Below level 3 the current row is the one whose index
                        // matches the level; from level 2 on it is row 2. The current row is drawn
                        // in state 1, and its marker (child 1) is hidden.
                        for (int index = 0; index < 3; index++) {
                                SceneNode row = (SceneNode) rootGroup.getChild(index);
                                int level = getActiveRecord().cursorY;
                                Slot marker = (Slot) row.getChild(1);
                                if (level % 3 == index && level < 3 || level >= 2 && index == 2) {
                                        applyCellStateAlt(row, (byte) 1, animate);
                                        if (mode != 0) {
                                                advanceCounterBy();
                                        } else {
                                                advanceCounter();
                                        }
                                        marker.setEnabled(false);
                                } else {
                                        int rowLevel;
                                        // From level 3 on, the other rows show the two previous
                                        // levels (level 5 gives 3 and 4); below that they show
                                        // their own index.
                                        if (level > 2) {
                                                rowLevel = level - (2 - index);
                                        } else {
                                                rowLevel = index;
                                        }
                                        // Rows before the level are drawn in state 2, and rows
                                        // after it in state 0 without animation.
                                        if (index < level) {
                                                applyCellStateAlt(row, (byte) 2, animate);
                                        } else {
                                                applyCellStateAlt(row, (byte) 0, false);
                                        }
                                        if (mode != 0) {
                                                advanceCounterBy();
                                        } else {
                                                advanceCounter();
                                        }
                                        RaceStats record = getActiveRecord();
                                        int firstValue = record.getCell(rowLevel, 0);
                                        int secondValue = record.getCell(rowLevel, 1);
                                        // Combines the row's two values into kind. A first value
                                        // of 10 wins, then a second value of 11. Otherwise kind is
                                        // the sum, unless one value is 12, in which case it is the
                                        // other value. For example, 4 and 6 give 10, 3 and 12 give
                                        // 3, and 12 and 5 give 5.
                                        int kind = firstValue;
                                        if (firstValue != 10) {
                                                kind = secondValue;
                                                if (secondValue != 11) {
                                                        if (firstValue != 12 && secondValue != 12) {
                                                                kind = record.getCell(rowLevel, 0) + record.getCell(rowLevel, 1);
                                                        } else if (firstValue != 12) {
                                                                kind = firstValue;
                                                        } else {
                                                                kind = secondValue;
                                                        }
                                                }
                                        }
                                        // kind 10 selects frame 6 and kind 11 frame 4; any other
                                        // kind keeps the marker's frame. The marker is shown only
                                        // for rows before the level.
                                        if (kind == 10) {
                                                marker.setFrame(6);
                                        } else if (kind == 11) {
                                                marker.setFrame(4);
                                        }
                                        marker.setEnabled(level > index);
                                }
                        }
                        refreshScore();
                }
                // Clears busy, so the next call reads the current unit again, and shows the
                // counter group with the status label hidden.
                this.busy = false;
                setFlags((byte) 7, true);
        }

        /**
         * Mode 6: the end of a run (event 14) clears busy, detaches fadeScreen and posts game
         * event 8. Other events go to Controller.
         */
        private boolean handleResultEvent (Controller source, int event, int value) {
                if (14 == event) {
                        busy = false;
                        fadeScreen.listener = null;
                        fadeScreen.selectedIndex = -1;
                        Unit.root.game.postEvent(8, 0);
                        return true;
                }
                return super.handleEvent(source, event, value);
        }

        /**
         * Mode 9: when its mover finishes (event 14, id 0), the scroller reports event 19 with its
         * own selectedIndex to its receiver.
         */
        private boolean handleCursorEvent (Controller source, int event, int value) {
                if (14 == event) {
                        if (this.listener != null) {
                                this.listener.handleEvent(this, 19, this.selectedIndex);
                        }

                        return true;
                }
                return super.handleEvent(source, event, value);
        }

        /**
         * Panel modes identify event 14 from a nested ticker by its id. Id 12 detaches helpScreen,
         * 9 clears paused, and 15 detaches counterScreen and rewrites messageLabel with raceCount.
         * Every event 14 is then posted to the game as event 13 with the same id.
         */
        private boolean handleDefaultEvent (Controller source, int event, int value) {
                if (14 == event) {
                        if (12 == value) {
                                helpScreen.listener = null;
                                helpScreen.selectedIndex = -1;
                        }
                        if (9 == value) {
                                paused = false;
                        }
                        if (15 == value) {
                                counterScreen.listener = null;
                                counterScreen.selectedIndex = -1;
                                Text positionText = Unit.createText("");
                                positionText.append(new Text(Unit.root.game.dataUnit.raceStats.raceCount));
                                messageLabel.setText(positionText);
                        }
                        Unit.root.game.postEvent(13, value);
                        return true;
                }
                // Event 19 comes from the mode-9 bonusScreen when its scroll ends. It clears
                // paused and is still passed on to Controller.
                if (19 == event) {
                        paused = false;
                }
                return super.handleEvent(source, event, value);
        }

        /**
         * Mode 12: the end of the vibration timer (event 14) hides fadeScreen and posts game event
         * 25.
         */
        private boolean handleVibrateEvent (Controller source, int event, int value) {
                if (14 == event) {
                        fadeScreen.hideAll();
                        Unit.root.game.postEvent(25, 0);
                        return true;
                }
                return super.handleEvent(source, event, value);
        }

        /**
         * Dispatches by mode. Modes without their own handler use Controller.handleEvent, and
         * every mode not listed, including 0, 1, 7 and 10, uses handleDefaultEvent.
         */
        public final boolean handleEvent (Controller source, int event, int value) {
                switch (mode) {
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 8:
                        case 11:
                                return super.handleEvent(source, event, value);
                        case 6:
                                return handleResultEvent(source, event, value);
                        case 9:
                                return handleCursorEvent(source, event, value);
                        case 12:
                                return handleVibrateEvent(source, event, value);
                        default:
                                return handleDefaultEvent(source, event, value);
                }
        }

        /**
         * Mode 0 reset: each of the three rows gets state 0, and its child-1 marker is hidden.
         */
        private void clearSlots () {
                for (int i = 0; i < 3; ++i) {
                        SceneNode cell = (SceneNode) rootGroup.getChild(i);
                        applyCellStateAlt(cell, (byte) 0, false);
                        ((Slot) cell.getChild(1)).setEnabled(false);
                }
        }

        /**
         * Mode 10 reset: the three cell labels of each row are blanked, each with its own copy of
         * one text, and the row is set to state 0.
         */
        private void resetSlots () {
                for (int i = 0; i < 3; ++i) {
                        SceneNode cell = (SceneNode) rootGroup.getChild(i);
                        Text text = new Text(Unit.createText(""));
                        SceneNode sub = (SceneNode) cell.getChild(1);
                        ((Slot) sub.getChild(0)).setText(new Text(text));
                        ((Slot) sub.getChild(1)).setText(new Text(text));
                        ((Slot) sub.getChild(2)).setText(new Text(text));
                        applyCellState(cell, (byte) 0, false);
                }
        }

        /**
         * Writes text 187 and the level number into pageLabel, showing cursorY + 1 capped at 99.
         * cursorY 5 shows 6, 98 shows 99, and anything from 99 up shows 99.
         */
        private void advanceCounter () {
                int val = getActiveRecord().cursorY;
                Slot counter = pageLabel;
                ObjectDeserializer res = Unit.root.game.deserializer.loadNode(46, true);
                Text space = new Text(Unit.createText(" "));
                Text msg = new Text((Text) res.getElement(187));
                msg.append(space);
                int displayVal = val < 99 ? val + 1 : 99;
                msg.append(new Text(displayVal));
                counter.setText(new Text(msg));
        }

        /**
         * Same as advanceCounter but without the cap, so cursorY 150 shows 151.
         */
        private void advanceCounterBy () {
                int val = getActiveRecord().cursorY;
                Slot counter = pageLabel;
                ObjectDeserializer res = Unit.root.game.deserializer.loadNode(46, true);
                Text space = new Text(Unit.createText(" "));
                Text msg = new Text((Text) res.getElement(187));
                msg.append(space);
                msg.append(new Text(val + 1));
                counter.setText(new Text(msg));
        }

        /**
         * Mode 9 scroll setup. The label is widened to fit its text, and the keyframes are rebuilt
         * from scratch and handed to cacheLayer. fadeScreen then runs for the same duration with
         * id 0, so handleCursorEvent hears when the scroll ends.
         */
        private void updateCursorPosition (int duration) {
                // cacheLayer's keyframes are detached before the array is replaced, and attached
                // again only after both keyframes are written.
                cacheLayer.keyframes = null;
                textData = null;
                textData = Unit.newShortArray((short) 2, (byte) 2, (byte) 0, (byte) 2);
                textData[4] = 1;
                textData[5] = 0;
                int indicatorWidth = scrollLabel.font.stringWidth(scrollLabel.text);
                if (scrollLabel.width < indicatorWidth) {
                        scrollLabel.resize((short) indicatorWidth, scrollLabel.height);
                }
                if (-1 == duration) {
                        // With -1, the duration grows with the text: count (2000 from setupCells)
                        // plus count * measureLength / 23. A length of 46 gives 2000 + 4000 =
                        // 6000.
                        duration = count + count * Unit.measureLength(scrollLabel.text.value) / 23;
                }
                int[] offsetsA = new int[2];
                offsetsA[0] = rootGroup.width;
                offsetsA[1] = 0;
                int[] offsetsB = new int[2];
                offsetsB[0] = -indicatorWidth;
                offsetsB[1] = 0;
                // Keyframe 0 at time 0 takes the group's width, and keyframe 1 at the end takes
                // minus the text width, so the label travels from the right edge until it is fully
                // past the left.
                Unit.applyOffsets(0, (short) 0, offsetsA, textData);
                Unit.applyOffsets(1, (short) duration, offsetsB, textData);
                cacheLayer.keyframes = textData;
                // The mover ends after exactly the scroll duration.
                fadeScreen.maxValue = duration;
                fadeScreen.setListener(this, 0);
                fadeScreen.showAll();
        }

        public final void setEventSource (Drawable src) {
        }

        /**
         * Shows the active record's cursorX in the score display, which is child 0 of child 1 of
         * scoreGroup.
         */
        private void refreshScore () {
                Slot scoreDisplay = (Slot) ((SceneNode) scoreGroup.getChild(1)).getChild(0);
                int value = getActiveRecord().cursorX;
                // count is the last score shown (enterScreen sets it). The score screen plays only
                // when the score rose and noAnimation is not 1. The number itself is always
                // updated.
                if (count < value) {
                        boolean canAnimate = 1 != Unit.root.game.dataUnit.currentUnit().noAnimation;
                        if (canAnimate) {
                                scoreScreen.showAll();
                                // When noAnimation is 1, count is not advanced, so every later
                                // call compares against the older value.
                                count = value;
                        }
                }
                scoreDisplay.setText(new Text(value));
        }

        /**
         * Fills a row's cell group from row frame of the active record: child 0 gets the first
         * value, child 1 the second, and child 2 the value at cells[indexOf(frame)].
         */
        private void fillCell (SceneNode cell, int frame) {
                Slot label = (Slot) cell.getChild(0);
                int firstBall;
                int secondBall;
                int total;
                RaceStats records = getActiveRecord();
                firstBall = records.getCell(frame, 0);
                secondBall = firstBall;
                // A first value of 10 puts numberText(-1) in child 0 and repeats 10 in child 1
                // without reading the second value. Otherwise both values are shown as read.
                if (firstBall == 10) {
                        label.setText(Unit.numberText(-1));
                        label = (Slot) cell.getChild(1);
                } else {
                        label.setText(Unit.numberText(firstBall));
                        label = (Slot) cell.getChild(1);
                        secondBall = records.getCell(frame, 1);
                }
                label.setText(Unit.numberText(secondBall));
                label = (Slot) cell.getChild(2);
                total = records.cells[records.indexOf(frame)];
                // A value of -1 goes through numberText like the cell values; any other value is
                // shown as a plain number.
                if (total == -1) {
                        label.setText(Unit.numberText(total));
                } else {
                        label.setText(new Text(total));
                }
        }

        /**
         * Sets a row marker (child 0). States 0 and 2 both give frame 0, and state 1 gives frame 1
         * unless the animation branch below takes over. Other states change nothing.
         */
        private void applyCellState (SceneNode cell, byte state, boolean animate) {
                Slot marker = (Slot) cell.getChild(0);
                if (state == 0) {
                        marker.setFrame(0);
                        return;
                }
                if (state == 1) {
                        int rating = getActiveRecord().cursorIndex;
                        if (animate) {
                                boolean canAnimate = 1 != Unit.root.game.dataUnit.currentUnit().noAnimation;
                                // The animated highlight plays only for the current row, with
                                // animation on, noAnimation other than 1 and a rating of 0. It
                                // needs pageScreen, which modes 0 and 10 create. In that case the
                                // marker frame is left unchanged.
                                if (canAnimate && rating == 0) {
                                        if (pageScreen != null) {
                                                overlayLayer.attachTo(marker, overlayLayer.offsetX);
                                                pageScreen.showAll();
                                        }
                                        return;
                                }
                        }
                        marker.setFrame(1);
                        return;
                }
                if (state == 2) {
                        marker.setFrame(0);
                }
        }

        /**
         * Same steps as applyCellState; the mode 0 rows and clearSlots use this one.
         */
        private void applyCellStateAlt (SceneNode cell, byte state, boolean animate) {
                Slot marker = (Slot) cell.getChild(0);
                if (state == 0) {
                        marker.setFrame(0);
                        return;
                }
                if (state == 1) {
                        int rating = getActiveRecord().cursorIndex;
                        if (animate) {
                                boolean canAnimate = 1 != Unit.root.game.dataUnit.currentUnit().noAnimation;
                                if (canAnimate && rating == 0) {
                                        if (pageScreen != null) {
                                                overlayLayer.attachTo(marker, overlayLayer.offsetX);
                                                pageScreen.showAll();
                                        }
                                        return;
                                }
                        }
                        marker.setFrame(1);
                        return;
                }
                if (state == 2) {
                        marker.setFrame(0);
                }
        }

        /**
         * Same effect as playClip: plays the clip for key once.
         */
        public final void handleKey_ (byte key) {
                setSlotState(key, false);
        }

        /**
         * Every intro mode removes and hides its active layer and returns to phase 0. Mode 6 also
         * disables rootGroup and removes infoLayer.
         */
        private void hideLayers () {
                byte screenMode = mode;
                if (screenMode != 2) {
                        if (screenMode != 6) {
                                Unit.root.game.removeLayer(activeLayer);
                                activeLayer.hideAll();
                                phase = 0;
                                return;
                        }
                        Unit.root.game.removeLayer(activeLayer);
                        activeLayer.hideAll();
                        phase = 0;
                        rootGroup.setEnabled(false);
                        Unit.root.game.removeLayer(infoLayer);
                        infoLayer.hideAll();
                        return;
                }
                Unit.root.game.removeLayer(activeLayer);
                activeLayer.hideAll();
                phase = 0;
        }

        public final void setSlotState (byte slot, boolean enabled) {
                Unit profile = Unit.root.game.profile;
                // Does nothing until a clip was loaded for this slot (see loadClips), nor
                // while the profile has the sound off (soundOn 0).
                if (clips[slot] != null && profile.soundOn != 0) {
                        int slotGroup;
                        // Groups the slots: 0 alone, 2 to 5, 6 and 7, and every other slot,
                        // including 1.
                        switch (slot) {
                                case 0:
                                        slotGroup = 0;
                                        break;
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                        slotGroup = 2;
                                        break;
                                case 6:
                                case 7:
                                        slotGroup = 1;
                                        break;
                                default:
                                        slotGroup = 3;
                                        break;
                        }
                        int channel;
                        // Each group resolves to channel 0, the only channel mode 12 creates.
                        switch (slotGroup) {
                                case 0:
                                        channel = 0;
                                        break;
                                case 1:
                                        channel = 0;
                                        break;
                                case 2:
                                        channel = 0;
                                        break;
                                case 3:
                                        channel = 0;
                                        break;
                                default:
                                        channel = 1;
                                        break;
                        }
                        // 8 marks a channel with nothing attached. Any other value means a clip is
                        // already there, so restartMusic runs on the channel before the new clip
                        // replaces it.
                        if (8 != slotStates[channel]) {
                                slots[channel].restartMusic();
                        }
                        slotStates[channel] = slot;
                        slots[channel].setLooping(enabled);
                        slots[channel].attachUnit(clips[slot]);
                        Unit targetUnit = slots[channel];
                        // A player in state 200 is opened if needed, prefetched, and its owner
                        // recorded in one of the shared unit's four children entries before it can
                        // start.
                        if (targetUnit.owner.getPlayerState() == 200) {
                                Unit owner = targetUnit.owner;
                                if (owner.player == null) {
                                        owner.openPlayer();
                                }
                                Unit manager = Unit.sharedUnit();
                                boolean mayUseEmpty = true;
                                boolean done = false;
                                // Repeats until a pass ends without prefetching, because the
                                // player already reports 300 or no entry could be chosen. A pass
                                // that prefetches loops once more to check the state, and a pass
                                // that throws stops empty entries from being used on the next try.
                                while (!done) {
                                        Unit.lockSound();
                                        prefetched: {
                                                try {
                                                        if (owner.player.getState() != 300) {
                                                                String mime = owner.mimeType();
                                                                boolean useEmpty = mayUseEmpty;
                                                                int bestScore = Integer.MAX_VALUE;
                                                                int bestIndex = -1;
                                                                Unit[] children = manager.children;
                                                                Unit.lockSound();
                                                                int i = 0;
                                                                // pick a free cache slot, else the oldest one (preferring the same content type)
                                                                while (true) {
                                                                        int chosen;
                                                                        selected: {
                                                                                if (i < 4) {
                                                                                        if (children[i] != null) {
                                                                                                // The lowest score wins. The score is the entry's
                                                                                                // stamp from manager.timer, plus 1879048192 when its
                                                                                                // content type differs. An entry of the same type
                                                                                                // with stamp 5 scores 5 and beats one of a different
                                                                                                // type with stamp 2, which scores 1879048194.
                                                                                                int score = manager.stats[i] + (children[i].mimeType() == mime ? 0 : 1879048192);
                                                                                                if (score < bestScore) {
                                                                                                        bestScore = score;
                                                                                                        bestIndex = i;
                                                                                                }
                                                                                                i++;
                                                                                                continue;
                                                                                        }
                                                                                        // An empty entry is taken at once while empty
                                                                                        // entries are allowed; otherwise it is skipped.
                                                                                        if (!useEmpty) {
                                                                                                i++;
                                                                                                continue;
                                                                                        }
                                                                                        Unit.unlockSound();
                                                                                        chosen = i;
                                                                                } else if (bestIndex != -1) {
                                                                                        Unit victim = children[bestIndex];
                                                                                        for (int j = 0; j < 1; j++) {
                                                                                                if (manager.channels[j].owner == victim) {
                                                                                                        Unit.lockSound();
                                                                                                        try {
                                                                                                                Unit.sharedUnit().evict(victim);
                                                                                                                victim.player.deallocate();
                                                                                                        } catch (Throwable t) {
                                                                                                        }
                                                                                                        Unit.unlockSound();
                                                                                                        Unit.unlockSound();
                                                                                                        chosen = bestIndex;
                                                                                                        break selected;
                                                                                                }
                                                                                        }
                                                                                        victim.release();
                                                                                        Unit.unlockSound();
                                                                                        chosen = bestIndex;
                                                                                } else {
                                                                                        Unit.unlockSound();
                                                                                        chosen = bestIndex;
                                                                                }
                                                                        }
                                                                        // When there is no entry at all to use, the pass
                                                                        // ends without prefetching.
                                                                        if (chosen == -1) {
                                                                                break;
                                                                        }
                                                                        owner.player.prefetch();
                                                                        Unit.lockSound();
                                                                        manager.children[chosen] = owner;
                                                                        // Stamps the entry with the next timer value, so
                                                                        // among entries of its type it is the last to be
                                                                        // picked.
                                                                        manager.stats[chosen] = manager.timer++;
                                                                        Unit.unlockSound();
                                                                        break prefetched;
                                                                }
                                                        }
                                                        done = true;
                                                } catch (Throwable t) {
                                                        // After a failed attempt, the next pass uses only
                                                        // occupied entries.
                                                        mayUseEmpty = false;
                                                }
                                        }
                                        Unit.unlockSound();
                                }
                        }
                        Unit.lockSound();
                        try {
                                // Starts the player only when it reports 300 and neither the
                                // channel unit nor the shared unit is alive. Exceptions from start
                                // are ignored.
                                if (targetUnit.owner.getPlayerState() == 300 && !targetUnit.alive && !Unit.sharedUnit().alive) {
                                        targetUnit.owner.player.start();
                                }
                        } catch (Throwable t) {
                        }
                        Unit.unlockSound();
                }
        }

        /**
         * Slot 2 does nothing, and 1 stops every channel that holds a clip. Any other value is
         * used directly as the channel index, and with one channel only 0 is in range.
         */
        public final void stopSlot (byte slot) {
                if (2 == slot) {
                        return;
                }
                if (1 == slot) {
                        for (int i = 0; i < 1; i++) {
                                // A channel holding a clip (state below 8) is restarted and
                                // detached, then marked empty with 8.
                                if (slotStates[i] < 8) {
                                        slots[i].restartMusic();
                                        slots[i].attachUnit(null);
                                        slotStates[i] = 8;
                                }
                        }
                } else {
                        slots[slot].attachUnit(null);
                        slotStates[slot] = 8;
                }
        }

        private void setFlags (byte slot, boolean enabled) {
                // 1–5 show at most one label set (2: scroll, 3 or 4: level and soft key, 5: title),
                // and 1 hides them all. 6–8 do the same for status (8) and the counter group (7).
                // Other values do nothing.
                switch (slot) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                                scrollLabel.setEnabled(enabled && 2 == slot);
                                levelLabel.setEnabled(enabled && (3 == slot || 4 == slot));
                                softKeyLeft.setEnabled(enabled && (3 == slot || 4 == slot));
                                titleLabel.setEnabled(enabled && 5 == slot);
                                return;
                        case 6:
                        case 7:
                        case 8:
                                statusLabel.setEnabled(enabled && 8 == slot);
                                counterGroup.setEnabled(enabled && 7 == slot);
                                break;
                        default:
                                break;
                }
        }

        /**
         * Mode 9 drops its scroller parts and releases its mover, and mode 11 only drops its
         * receiver. Mode 5 drops its receiver, snaps its layers to the end through hideAll and
         * drops them. Other modes release helpScreen and clear both slots.
         */
        public final void releaseAll () {
                byte screenMode = mode;
                if (screenMode != 9) {
                        if (screenMode != 11) {
                                if (screenMode != 5) {
                                        helpScreen.releaseAll();
                                        helpScreen = null;
                                        for (int i = 0; i < 2; i++) {
                                                slots[i] = null;
                                        }
                                        return;
                                }
                                listener = null;
                                selectedIndex = -1;
                                hideAll();
                                for (int i = 0; i < count; i++) {
                                        layers[i] = null;
                                }
                                layers = null;
                                return;
                        }
                        listener = null;
                        selectedIndex = -1;
                        return;
                }
                listener = null;
                selectedIndex = -1;
                hideAll();
                rootGroup = null;
                scrollLabel = null;
                fadeScreen.releaseAll();
                fadeScreen = null;
                cacheLayer = null;
                textData = null;
        }

        /**
         * Prepares the fields each mode needs before loadScreenData. Panel modes and unlisted
         * modes build their slots, intro modes reset their times, and tickers and scrollers only
         * clear selectedIndex.
         */
        public MenuScreen (int screenId) {
                this.mode = (byte) screenId;
                switch (screenId) {
                        case 0:
                        case 1:
                        case 7:
                        case 10:
                                initSlots();
                                return;
                        case 2:
                                this.resetFields();
                                return;
                        case 3:
                                this.resetFields();
                                // Mode 3 starts with a progress of 128 in count, which getProgress
                                // returns.
                                this.count = 128;
                                return;
                        case 5:
                        case 9:
                        case 11:
                                this.selectedIndex = -1;
                                return;
                        case 6:
                                this.resetFields();
                                return;
                        case 8:
                                this.resetFields();
                                this.count = 0;
                                // With count at 0, updateCursorPositionFinal computes an offset of
                                // 0 from it.
                                this.viewport = new ObjectDeserializer(0, 0);
                                this.resourceLoader = new ObjectDeserializer(0, 0);
                                return;
                        case 12:
                                this.slots = new Unit[1];
                                // Mode 12 has one channel. slotStates starts at 8 (nothing
                                // attached), and its eight clip entries are filled by
                                // loadClips.
                                this.slotStates = new byte[1];
                                this.clips = new Unit[8];

                                int index;
                                for (index = 0; index < 1; ++index) {
                                        this.slotStates[index] = 8;
                                }

                                Unit.root.game.deserializer.loadNode(3, true);
                                Unit.root.game.deserializer.loadNode(2, true);

                                for (index = 0; index < 1; ++index) {
                                        this.slots[index] = Unit.sharedUnit().channels[index];
                                }

                                // Ticker for tryVibrate. Its length of 1 is replaced by the
                                // vibration duration before each run, and completion reaches
                                // handleVibrateEvent with id 0.
                                this.fadeScreen = new MenuScreen(new TransformNode(3), 1, 5);
                                this.fadeScreen.setListener(this, 0);
                                return;
                        default:
                                this.initSlots();
                }

        }

        /**
         * Builds a non-looping mode-9 scroller; loadPanels uses this form for bonusScreen.
         */
        private MenuScreen (SceneNode rootNode, Slot cursorLayer, int screenId) {
                this.mode = (byte) screenId;
                this.setupCells(rootNode, cursorLayer, false);
        }

        /**
         * Same as the form above, with the loop flag passed on to the mover.
         */
        public MenuScreen (SceneNode rootNode, Slot cursorLayer, boolean loop, int screenId) {
                this.mode = (byte) screenId;
                this.setupCells(rootNode, cursorLayer, loop);
        }

        /**
         * Scroller setup: rootNode is the area crossed and cursorLayer the label moved. cacheLayer
         * is attached to the label and holds the keyframe array. A new TransformNode(3) anchor
         * holds cacheLayer, and the mover is a mode-5 ticker over the anchor with end time 0 until
         * updateCursorPosition sets the real duration.
         */
        private void setupCells (SceneNode rootNode, Slot cursorLayer, boolean loop) {
                this.selectedIndex = -1;
                this.rootGroup = rootNode;
                this.scrollLabel = cursorLayer;
                // Base duration for updateCursorPosition, to which the text length adds.
                this.count = 2000;
                this.textData = Unit.newShortArray((short) 2, (byte) 2, (byte) 0, (byte) 2);
                this.cacheLayer = new TransformNode(0);
                this.cacheLayer.attachTo(this.scrollLabel, this.cacheLayer.offsetX);
                this.cacheLayer.keyframes = this.textData;
                this.cacheLayer.attachTo(this.cacheLayer.parent, 1);
                TransformNode anchor = new TransformNode(3);
                anchor.addChild(this.cacheLayer);
                this.fadeScreen = new MenuScreen(anchor, 0, loop, 5);
        }
}
