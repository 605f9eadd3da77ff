package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/**
 * The language comes from the app property or the phone's locale, or is chosen on screen 39, and
 * the texts already read follow a new choice.
 */
public class LanguageTest {
    /**
     * The label of entry i of the top scene's list.
     */
    static String entry(int i) {
        synchronized (Unit.screenLock) {
            SceneNode list = (SceneNode) Unit.root.game.dialog.scene;
            return ((Slot) ((SceneNode) list.getChild(i)).getChild(0)).text.toString();
        }
    }

    static void press(int code, int times) {
        for (int i = 0; i < times; i++) {
            StartTest.press(code);
        }
    }

    @Test
    public void aLanguageChosenInTheOptionsReplacesTheLoadedTexts() throws Exception {
        // no property: the locale's language, without the list
        System.setProperty("microedition.locale", "fr-FR");
        StartTest.start(null);
        StartTest.waitForScene(13);
        assertEquals(1, Unit.root.scenes.size());
        assertEquals("Oui", entry(1));
        press(Canvas.FIRE, 1);
        StartTest.waitForScene(6);
        assertEquals("Jouer", entry(0));
        synchronized (Unit.screenLock) {
            // the game page read in French, as a game played before leaves it
            Text back = (Text) Unit.root.game.deserializer.loadNode(46, false).getElement(177);
            assertEquals("Retour", back.toString());
        }
        // Options, Language: the current language is highlighted; Italiano is chosen
        press(Canvas.DOWN, 4);
        press(Canvas.FIRE, 1);
        press(Canvas.FIRE, 1);
        RaceScene list = StartTest.waitForScene(7);
        assertEquals(3, ((SceneNode) list.scene).selectedIndex);
        press(Canvas.DOWN, 1);
        press(Canvas.FIRE, 1);
        StartTest.waitForScene(13);
        assertEquals("Si", entry(1));
        press(Canvas.FIRE, 1);
        StartTest.waitForScene(6);
        assertEquals("Gioca", entry(0));
        synchronized (Unit.screenLock) {
            Text back = (Text) Unit.root.game.deserializer.loadNode(46, false).getElement(177);
            assertEquals("Indietro", back.toString());
        }
    }

    @Test
    public void parseLangKnowsTheFiveLanguagesInEitherCase() {
        String[] codes = {"de", "it", "es", "en", "fr", "DE", "pt", ""};
        int[] languages = {3, 4, 5, 7, 8, 3, 0, 0};
        for (int i = 0; i < codes.length; i++) {
            assertEquals(codes[i], languages[i], Unit.parseLang(codes[i]));
        }
    }
}
