package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/**
 * Saving and reading back: the headless host keeps the record stores in memory for the whole
 * JVM, so a second GameScreen(6) start-up reads what the first one wrote.
 */
public class SaveTest {
    /**
     * Starts the MIDlet once, later a new start-up of the game screen; both end at the sound
     * prompt.
     */
    static void restart() throws Exception {
        if (Unit.app == null) {
            System.setProperty("microedition.locale", "en");
            StartTest.start(null);
        } else {
            synchronized (Unit.screenLock) {
                Unit.root.scenes.removeAllElements();
                new GameScreen(6);
            }
        }
        StartTest.waitForScene(13);
        // as a person would, wait until the resources queued at start-up are read
        while (!Unit.root.listeners.isEmpty()) {
            Thread.sleep(20);
        }
    }

    static byte[] record(int part) {
        Unit r = new Unit(Unit.getPath(part, (byte) 0), (byte) 0, 48);
        r.closeRecord();
        return r.data;
    }

    /**
     * Saves a career match whose human player has bowled the given balls, with a name and an
     * interrupted game, through the save event.
     */
    static RaceStats saveMatch(String name, int[] balls) {
        synchronized (Unit.screenLock) {
            GameScreen game = Unit.root.game;
            game.profile.name.set(Unit.toText(name));
            game.profile.paused = true;
            RaceStats match = new RaceStats(1, 2, null, null, null, 6);
            game.dataUnit.raceStats = match;
            for (int i = 0; i < balls.length; i++) {
                // a ball of 8 is a split
                match.players[0].raceStats.placeValue(balls[i], false, balls[i] == 8);
            }
            game.postEvent(-111, 0);
            return match;
        }
    }

    @Test
    public void aSavedMatchAndTheSettingsComeBackAtStart() throws Exception {
        restart();
        synchronized (Unit.screenLock) {
            Unit.root.game.profile.wins = 3;
            Unit.root.game.dataUnit.limit = 2;
            Unit.root.game.rivalUnit.result.ready = true;
        }
        // nine strikes, then a split in the tenth frame (bit 18 of the split mask)
        RaceStats saved = saveMatch("Ann", new int[] {10, 10, 10, 10, 10, 10, 10, 10, 10, 8});
        synchronized (Unit.screenLock) {
            saved.activeSprite = 1;
            saved.players[0].pinMask = 0x2ff;
            Unit.root.game.postEvent(-111, 0);
        }
        byte[] settings = record(1);
        byte[] progress = record(0);
        restart();
        synchronized (Unit.screenLock) {
            GameScreen game = Unit.root.game;
            assertTrue(Unit.toText("Ann").equalsText(game.profile.name));
            RaceStats match = game.dataUnit.raceStats;
            assertEquals(18, match.players[1].type);
            RaceStats card = match.players[0].raceStats;
            assertTrue(card.isFlagged(9, 0));
            assertEquals(238, card.cursorX);
            // all the rest that was written was read (wins, limit, the rival's result, the ball,
            // the pins standing): writing again gives the same records
            game.postEvent(-111, 0);
        }
        assertArrayEquals(settings, record(1));
        assertArrayEquals(progress, record(0));
    }

    @Test
    public void aBadHeaderOrAMissingStoreGivesAFreshStart() throws Exception {
        for (int broken = 0; broken < 2; broken++) {
            restart();
            saveMatch("Bob", new int[] {7});
            if (broken == 0) {
                Unit w = new Unit(Unit.getPath(0, (byte) 0), (byte) 1, 48);
                w.writeShort((short) 77);
                w.writeInt(982869);
                w.closeRecord();
            } else {
                RecordStore.deleteRecordStore(Unit.toName(Unit.getPath(1, (byte) 0)));
            }
            restart();
            synchronized (Unit.screenLock) {
                assertEquals(0, Unit.getSize(Unit.root.game.profile.name.value));
                assertNull(Unit.root.game.dataUnit.raceStats);
            }
            // both stores are written again, the progress with its header
            Unit progress = new Unit(Unit.getPath(0, (byte) 0), (byte) 0, 48);
            assertEquals(78, progress.readShort());
            assertEquals(982869, progress.readInt());
            progress.closeRecord();
            assertTrue(record(1).length > 0);
        }
    }

    /**
     * On the top scene's list: moves to the entry whose command is given and selects it.
     */
    static void choose(int command) {
        SceneNode list = (SceneNode) Unit.root.game.dialog.scene;
        int i = 0;
        while (((SceneNode) list.getChild(i)).kind != command) {
            i++;
        }
        while (list.selectedIndex != i) {
            StartTest.press(Canvas.DOWN);
        }
        StartTest.press(Canvas.FIRE);
    }

    /**
     * Saves an interrupted game, starts again and chooses Play (85), which finds it (54).
     */
    static RaceStats playWithASavedGame() throws Exception {
        restart();
        RaceStats saved = saveMatch("Ann", new int[] {7});
        restart();
        StartTest.press(Canvas.FIRE);
        StartTest.waitForScene(6);
        choose(85);
        StartTest.waitForScene(23);
        return saved;
    }

    /**
     * Continue (75) offers the interrupted game (67), and its continue (35) opens it with the
     * saved card; its Main menu (83) opens the menu and drops the game from the saved progress.
     */
    @Test
    public void playContinuesTheSavedGame() throws Exception {
        playWithASavedGame();
        choose(75);
        StartTest.waitForScene(19);
        choose(35);
        StartTest.waitForScene(9);
        synchronized (Unit.screenLock) {
            RaceStats card = Unit.root.game.dataUnit.raceStats.players[0].raceStats;
            assertEquals(7, card.getCell(0, 0));
            assertEquals(1, card.cursorIndex);
        }
        playWithASavedGame();
        choose(75);
        StartTest.waitForScene(19);
        choose(83);
        StartTest.waitForScene(6);
        restart();
        synchronized (Unit.screenLock) {
            assertNull(Unit.root.game.dataUnit.raceStats);
        }
    }

    /**
     * Start over (82) from the saved game screen, and erase data (56, then 6) from the options.
     */
    @Test
    public void startingOverAndErasingDataLeaveAFreshStart() throws Exception {
        RaceStats saved = playWithASavedGame();
        choose(82);
        StartTest.waitForScene(9);
        synchronized (Unit.screenLock) {
            GameScreen game = Unit.root.game;
            assertTrue(!game.profile.paused);
            assertEquals(3, game.dataUnit.cap);
            assertEquals(0, game.dataUnit.limit);
            assertNotSame(saved, game.dataUnit.raceStats);
            assertEquals(-1, game.dataUnit.raceStats.players[0].raceStats.getCell(0, 0));
        }

        restart();
        saveMatch("Ann", new int[] {7});
        StartTest.press(Canvas.FIRE);
        StartTest.waitForScene(6);
        choose(33);
        StartTest.waitForScene(22);
        choose(56);
        StartTest.waitForScene(13);
        StartTest.press(Canvas.RIGHT);
        StartTest.press(Canvas.FIRE);
        // the sound prompt, as at a first start: its right soft key exits, its choices set the sound
        assertArrayEquals(new int[] {25, 101, 100}, Unit.root.game.dialog.commands);
        restart();
        synchronized (Unit.screenLock) {
            assertEquals(0, Unit.getSize(Unit.root.game.profile.name.value));
            assertNull(Unit.root.game.dataUnit.raceStats);
            assertTrue(!Unit.root.game.profile.paused);
        }
    }
}
