package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.StartTest.press;
import static unnamed.StartTest.waitForScene;

import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Each game mode played to its end on one running game, from the main menu by keys. The first
 * nine frames of every card are filled with strikes through RaceStats, as balls already played,
 * so that the test throws only the tenth frame with the throw input. The names' first letters
 * keep the order: the career game, last, wins a stage and stays on its result.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    @BeforeClass
    public static void startAtTheMenu() throws Exception {
        System.setProperty("microedition.locale", "en");
        StartTest.start(null);
        waitForScene(13);
        press(Canvas.FIRE);
        waitForScene(6);
    }

    /**
     * From the main menu, the entry with the given command, then Start on the quick game screen.
     */
    static RaceScene openGame(int command) throws Exception {
        RaceScene menu = waitForScene(6);
        SceneNode entries = (SceneNode) menu.scene;
        while (((SceneNode) entries.getChild(entries.selectedIndex)).kind != command) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE);
        if (command != 85) {
            waitForScene(21);
            press(Canvas.FIRE);
        } else {
            // a new player types a name ("A") and confirms it
            waitForScene(1);
            press('2');
            press(Canvas.FIRE);
        }
        return waitForScene(9);
    }

    static void fillNineFrames(int players) {
        synchronized (Unit.screenLock) {
            RaceStats match = Unit.root.game.dataUnit.raceStats;
            for (int i = 0; i < players; i++) {
                for (int frame = 0; frame < 9; frame++) {
                    match.players[i].raceStats.placeValue(10, false, false);
                }
            }
        }
    }

    /**
     * Throws with the input (select for aim, spin and power) and skips the panels until the game
     * scene is left.
     */
    static void playToTheEnd(RaceScene game) throws Exception {
        for (int i = 0; i < 900 && Unit.root.game.dialog == game; i++) {
            if (game.panel != null || game.popup != null || game.phase >= 1 && game.phase <= 3) {
                press(Canvas.FIRE);
            }
            Thread.sleep(100);
        }
    }

    @Test
    public void aPracticeGameEndsWithItsResult() throws Exception {
        RaceScene game = openGame(78);
        assertTrue(Unit.root.game.dataUnit.raceStats.isPractice());
        fillNineFrames(1);
        RaceStats card = Unit.root.game.dataUnit.raceStats.players[0].raceStats;
        playToTheEnd(game);
        // the tenth frame settled the strikes: 9 strikes and the two balls after them
        assertTrue(card.pending);
        assertEquals(card.cursorX, card.cells[card.indexOf(9)]);
        assertTrue(card.cursorX >= 240);
        RaceScene result = Unit.root.game.dialog;
        assertEquals(2, result.stage);
        assertFalse(Unit.hasProgress());
        press(Canvas.FIRE);
        waitForScene(6);
    }

    @Test
    public void bADuelAlternatesWithTheComputerAndNamesTheWinner() throws Exception {
        RaceScene game = openGame(79);
        RaceStats match = Unit.root.game.dataUnit.raceStats;
        assertTrue(match.isDuel());
        fillNineFrames(2);
        playToTheEnd(game);
        // after the person's tenth frame the computer threw its own through the same simulation
        RaceStats computer = match.players[1].raceStats;
        assertTrue(match.players[0].raceStats.pending);
        assertTrue(computer.pending);
        assertTrue(computer.getCell(9, 0) >= 0 && computer.getCell(9, 1) >= 0);
        int first = match.players[0].raceStats.cursorX;
        int second = match.players[1].raceStats.cursorX;
        assertEquals(2, Unit.root.game.dialog.stage);
        assertEquals(first >= second, Unit.root.game.dialog.variant == 1);
        press(Canvas.FIRE);
        waitForScene(6);
    }

    @Test
    public void cATournamentGoesOnToItsNextGameUntilTheSeriesIsOver() throws Exception {
        RaceScene game = openGame(80);
        RaceStats match = Unit.root.game.dataUnit.raceStats;
        assertTrue(match.isTournament());
        fillNineFrames(2);
        RaceStats first = match.players[0].raceStats;
        playToTheEnd(game);
        // one game of three: the next one waits, with fresh cards that go on from the series total
        assertEquals(19, Unit.root.game.dialog.stage);
        assertEquals(1, match.raceCount);
        assertEquals(-1, match.players[0].raceStats.cells[0]);
        assertEquals(first.cursorX, match.players[0].raceStats.cursorX);
        match.raceCount = 2;
        press(Canvas.FIRE);
        game = waitForScene(9);
        fillNineFrames(2);
        playToTheEnd(game);
        assertTrue(match.isDone());
        assertTrue(match.players[0].raceStats.cursorX >= first.cursorX + 240);
        assertEquals(15, Unit.root.game.dialog.stage);
        press(Canvas.FIRE);
        waitForScene(6);
    }

    @Test
    public void dAGamePausedDuringItsLastAnnouncementEndsWithItsResult() throws Exception {
        RaceScene game = openGame(79);
        Unit data = Unit.root.game.dataUnit;
        fillNineFrames(2);
        // the computer has finished with nothing, so the person's tenth frame ends a won game
        data.raceStats.players[1].raceStats.pending = true;
        boolean last = false;
        for (int i = 0; i < 900 && !last; i++) {
            synchronized (Unit.screenLock) {
                last = data.stage == 15 && game.panel != null;
                if (!last && (game.panel != null || game.phase >= 1 && game.phase <= 3)) {
                    press(Canvas.FIRE);
                }
            }
            Thread.sleep(100);
        }
        Unit.app.canvas.hideNotify();
        waitForScene(16);
        Unit.app.canvas.showNotify();
        press(Canvas.FIRE);
        // resumed, the game goes on as the announcement would have: to its result
        assertTrue(waitForScene(9).popup != null);
        press(Canvas.FIRE);
        assertEquals(1, waitForScene(2).variant);
        press(Canvas.FIRE);
        waitForScene(6);
    }

    @Test
    public void eACareerWinOpensTheNextStage() throws Exception {
        RaceScene game = openGame(85);
        Unit data = Unit.root.game.dataUnit;
        assertEquals(6, data.raceStats.mode);
        int stage = data.limit;
        fillNineFrames(1);
        // the computer has finished with nothing, so the person wins
        data.raceStats.players[1].raceStats.pending = true;
        RaceStats card = data.raceStats.players[0].raceStats;
        playToTheEnd(game);
        assertTrue(card.stage > 0);
        assertEquals(stage + 1, data.limit);
    }
}
