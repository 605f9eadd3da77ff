package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A practice game started by keys with the sound on: hidden, it pauses; its panels choose the
 * clips. The pause comes first, before a ball is thrown.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseSoundTest {
    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("microedition.locale", "en");
        StartTest.start(null);
        RaceScene prompt = StartTest.waitForScene(13);
        if (((SceneNode) prompt.scene).selectedIndex == 0) {
            StartTest.press(Canvas.RIGHT);
        }
        StartTest.press(Canvas.FIRE);
        StartTest.waitForScene(6);
        // the start-up's pages (the clips of nodes 2 and 3 among them) are loaded before a key
        // reaches the game
        waitFor(() -> Unit.root.listeners.isEmpty());
    }

    /**
     * Polls the condition under the screen lock every 50 ms, for at most 10 s.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            synchronized (Unit.screenLock) {
                if (condition.getAsBoolean()) {
                    return;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /**
     * From the main menu: Practice, then Start.
     */
    static void toGame() throws Exception {
        if (Unit.root.game.dialog.stage != 9) {
            while (Unit.root.scenes.size() > 1) {
                StartTest.press(ScreensTest.BACK);
            }
            StartTest.press(Canvas.DOWN);
            StartTest.press(Canvas.FIRE);
            StartTest.waitForScene(21);
            StartTest.press(Canvas.FIRE);
            StartTest.waitForScene(9);
        }
    }

    @Test
    public void hiddenTheGamePausesThenResumesOrQuits() throws Exception {
        toGame();
        RaceStats match = Unit.root.game.dataUnit.raceStats;
        Unit.app.canvas.hideNotify();
        StartTest.waitForScene(16);
        // while hidden the clocks stand still
        int time = Unit.root.game.rootTransform.time;
        Thread.sleep(200);
        assertEquals(time, Unit.root.game.rootTransform.time);
        Unit.app.canvas.showNotify();
        StartTest.press(Canvas.FIRE);
        StartTest.waitForScene(9);
        assertSame(match, Unit.root.game.dataUnit.raceStats);
        // Quit game, then yes to the question
        Unit.app.pauseApp();
        Unit.app.startApp();
        StartTest.waitForScene(16);
        StartTest.press(Canvas.DOWN);
        StartTest.press(Canvas.FIRE);
        StartTest.waitForScene(13);
        StartTest.press(Canvas.RIGHT);
        StartTest.press(Canvas.FIRE);
        // the match is given up and the main menu is below the notice
        synchronized (Unit.screenLock) {
            assertNull(Unit.root.game.dataUnit.raceStats);
            assertEquals(6, ((RaceScene) Unit.root.scenes.elementAt(0)).stage);
        }
    }

    /**
     * Throws a ball with the input (select for aim, spin and power) once the scene waits for the
     * aim; the replay, the playback panel, follows.
     */
    static GameScreen throwBall(RaceScene game) throws Exception {
        waitFor(() -> game.phase == 1 && game.panel == null);
        for (int i = 0; i < 3; i++) {
            StartTest.press(Canvas.FIRE);
        }
        assertEquals(0, game.panel.mode);
        return game.panel;
    }

    /**
     * The sound of a replay as a user meets it: with the sound off no Player is made; with the
     * sound on the Player of the track that closeTask chooses after a replay (track 2, node 4's
     * third clip) is started and kept in the cache.
     */
    @Test
    public void thePanelStateChoosesTheTrackWhileSoundIsOn() throws Exception {
        toGame();
        RaceScene game = Unit.root.game.dialog;
        Unit clip = (Unit) Unit.root.game.deserializer.loadNode(4, false).getElement(2);
        Unit.root.game.profile.soundOn = 0;
        GameScreen replay = throwBall(game);
        waitFor(() -> game.panel != replay);
        synchronized (Unit.screenLock) {
            assertNull(clip.player);
            assertNotSame(clip, Unit.sharedUnit().channels[0].owner);
        }
        // the next ball with the sound on, set while the scene waits for the aim
        waitFor(() -> game.phase == 1 && game.panel == null);
        Unit.root.game.profile.soundOn = 1;
        throwBall(game);
        waitFor(() -> Unit.sharedUnit().channels[0].owner == clip);
        synchronized (Unit.screenLock) {
            assertTrue(Arrays.asList(Unit.sharedUnit().children).contains(clip));
            // started: still playing, or closed by the emulator at the clip's end
            int state = clip.player.getState();
            assertTrue(state == Player.STARTED || state == Player.CLOSED);
            // the answer that turned the sound on turned vibration on
            assertTrue(Unit.root.game.music.tryVibrate(100));
        }
    }
}
