package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.StartTest.press;

import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The screens of GameScreen.openScreen on one running game: a dialog, a menu and plain pages by
 * keys, then the rules that choose between screens. The first test needs the first prompt and the
 * last one ends the application, hence the order by name.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreensTest {
    static final int BACK = -9997;

    @BeforeClass
    public static void startAtTheFirstPrompt() throws Exception {
        System.setProperty("microedition.locale", "en");
        StartTest.start(null);
        StartTest.waitForScene(13);
    }

    static RaceScene top() {
        synchronized (Unit.screenLock) {
            return Unit.root.game.dialog;
        }
    }

    /**
     * Opens a screen as an entry of the top scene does.
     */
    static RaceScene open(int id) {
        synchronized (Unit.screenLock) {
            top().openScreen(id);
            return top();
        }
    }

    /**
     * Item 1 (title) or 2 (body) of a scene's page.
     */
    static String text(RaceScene scene, int item) {
        return ((Slot) Unit.root.game.deserializer.loadNode(scene.page, false).getElement(item)).text.toString();
    }

    static int selected(RaceScene scene) {
        return ((SceneNode) scene.scene).selectedIndex;
    }

    @Test
    public void aTheFirstPromptSetsTheSoundThenTheMenuOpens() {
        RaceScene prompt = top();
        assertEquals("Enable sound?", text(prompt, 2));
        // the other choice than the saved setting: "No" (101) turns the sound off, "Yes" (100) on
        int first = selected(prompt);
        press(first == 0 ? Canvas.RIGHT : Canvas.LEFT);
        press(Canvas.FIRE);
        assertEquals(6, top().stage);
        assertEquals(1, Unit.root.scenes.size());
        assertEquals(1 - first, Unit.root.game.profile.soundOn);
    }

    @Test
    public void bEachMainMenuEntryOpensItsScreenAndBackReturns() {
        RaceScene menu = open(40);
        // Play (no name yet: the name entry), Practice, Duel, Tournament, Options, Help, About, Quit
        int[] kinds = {1, 21, 21, 21, 22, 17, 5, 13};
        for (int i = 0; i < kinds.length; i++) {
            assertEquals(i, selected(menu));
            press(Canvas.FIRE);
            assertEquals(kinds[i], top().stage);
            press(BACK);
            assertSame(menu, top());
            press(Canvas.DOWN);
        }
    }

    @Test
    public void cHelpPagesShowTheirTitleAndTextAndBackReturns() {
        open(40);
        for (int i = 0; i < 5; i++) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE);
        RaceScene help = top();
        // Rules, Controls, Scoring, Saving and Info: plain pages and an info box
        for (int i = 0; i < 5; i++) {
            String label = ((Slot) ((SceneNode) ((SceneNode) help.scene).getChild(i)).getChild(0)).text.toString();
            press(Canvas.FIRE);
            assertEquals(label, text(top(), 1));
            assertTrue(text(top(), 2).length() > 0);
            press(BACK);
            assertSame(help, top());
            press(Canvas.DOWN);
        }
    }

    @Test
    public void dPlayLeadsToTheNameTheSavedGameOrTheNextGame() {
        synchronized (Unit.screenLock) {
            GameScreen game = Unit.root.game;
            open(40);
            game.profile.name.set(Unit.toText(""));
            RaceScene name = open(85);
            assertEquals(1, name.stage);
            assertEquals(1, name.variant);
            game.profile.name.set(Unit.toText("Ann"));
            game.profile.paused = true;
            assertEquals(23, open(85).stage);
            assertEquals(2, top().variant);
            // an interrupted tournament: 86 -> 75 -> 67, the match's variant
            game.dataUnit.raceStats = new RaceStats(3, 2, null, null, null, 4);
            assertEquals(19, open(86).stage);
            assertEquals(1, top().variant);
            game.dataUnit.raceStats = new RaceStats(1, 2, null, null, null, 6);
            assertEquals(0, open(75).variant);
            // results: the career's own screen, a duel's or a practice's the other
            assertEquals(15, open(62).stage);
            assertEquals(1, top().variant);
            game.dataUnit.raceStats = new RaceStats(1, 2, null, null, null, 5);
            assertEquals(2, open(63).stage);
            assertEquals(0, top().variant);
        }
    }

    @Test
    public void eTargetsOutsideTheMapSetSoundAbandonLeaveAndErase() {
        synchronized (Unit.screenLock) {
            GameScreen game = Unit.root.game;
            open(40);
            RaceScene options = open(33);
            // the sound prompt over another screen returns there
            open(64);
            open(100);
            assertEquals(1, game.profile.soundOn);
            assertSame(options, top());
            // abandoning drops the game and tells so over the menu
            game.dataUnit.raceStats = new RaceStats(1, 2, null, null, null, 6);
            open(42);
            assertEquals("The game was abandoned.", text(open(69), 2));
            assertNull(game.dataUnit.raceStats);
            assertEquals(2, Unit.root.scenes.size());
            assertEquals(6, ((RaceScene) Unit.root.scenes.elementAt(0)).stage);
            // 83 leaves: the session is dropped and the menu opens
            game.dataUnit.raceStats = new RaceStats(1, 2, null, null, null, 6);
            assertEquals(6, open(83).stage);
            assertNull(game.dataUnit.raceStats);
            // 84 asks only when there is progress to lose; yes (72) loses it
            assertEquals(6, open(84).stage);
            game.dataUnit.limit = 1;
            assertEquals(13, open(84).stage);
            assertEquals(6, open(72).stage);
            assertFalse(Unit.hasProgress());
            // a new session drops the game in progress
            game.dataUnit.raceStats = new RaceStats(1, 2, null, null, null, 6);
            assertEquals(18, open(48).stage);
            assertNull(game.dataUnit.raceStats);
            // erasing starts from a new profile at the sound prompt over the menu
            Unit profile = game.profile;
            open(56);
            assertEquals(13, open(6).stage);
            assertNotSame(profile, game.profile);
            assertEquals(2, Unit.root.scenes.size());
        }
    }

    @Test
    public void zQuitAsksAndOnlyYesEndsTheApplication() {
        RaceScene menu = open(40);
        press(BACK);
        assertEquals(13, top().stage);
        press(Canvas.FIRE);
        assertSame(menu, top());
        assertTrue(Unit.app.running);
        press(BACK);
        press(Canvas.RIGHT);
        press(Canvas.FIRE);
        assertFalse(Unit.app.running);
    }
}
