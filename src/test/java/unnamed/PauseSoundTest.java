package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.lcdui.Canvas;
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
    }

    /**
     * From the main menu: Practice, then Start.
     */
    static void toGame() throws Exception {
        if (Unit.root.game.dialog.stage != 9) {
            while (Unit.root.scenes.size() > 1) {
                StartTest.press(-9997);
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
     * The throw's playback panel (state 4) ends with track 2, node 4's third clip; it is
     * prefetched into the cache (with no audio device its start fails and the game goes on).
     * Sound off, a track is not taken.
     */
    @Test
    public void thePanelStateChoosesTheTrackWhileSoundIsOn() throws Exception {
        toGame();
        for (int i = 0; i < 3; i++) {
            StartTest.press(Canvas.FIRE);
        }
        MenuScreen music = Unit.root.game.music;
        for (int i = 0; i < 200 && music.slotStates[0] != 2; i++) {
            Thread.sleep(50);
        }
        synchronized (Unit.screenLock) {
            Unit clip = Unit.sharedUnit().channels[0].owner;
            assertSame(Unit.root.game.deserializer.loadNode(4, false).getElement(2), clip);
            assertTrue(Arrays.asList(Unit.sharedUnit().children).contains(clip));
            Unit.root.game.profile.lives = 0;
            music.setPhase((byte) 3);
            assertSame(clip, Unit.sharedUnit().channels[0].owner);
            Unit.root.game.profile.lives = 1;
            // the answer that turned the sound on turned vibration on
            assertTrue(music.tryVibrate(100));
        }
    }
}
