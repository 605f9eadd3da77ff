package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The name field of screens 29 and 27 (GameScreen kind 8): multi-tap typing on the keypad, and
 * the name kept in the profile.
 */
public class NameEntryTest {
    @BeforeClass
    public static void start() throws Exception {
        // started as SaveTest does, so the resources queued at start-up are read before a game
        SaveTest.restart();
    }

    /**
     * Presses the keys of a phone keypad: digits, '*' and '#'.
     */
    static void type(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            StartTest.press(keys.charAt(i));
        }
    }

    @Test
    public void aNewPlayerTypesANameThatIsStoredAndPlays() throws Exception {
        StartTest.press(Canvas.FIRE);
        StartTest.waitForScene(6);
        StartTest.press(Canvas.FIRE);
        StartTest.waitForScene(1);
        // OK on the empty field does nothing, back leaves it; Play asks again
        StartTest.press(Canvas.FIRE);
        assertEquals(1, Unit.root.game.dialog.stage);
        StartTest.press(ScreensTest.BACK);
        StartTest.waitForScene(6);
        StartTest.press(Canvas.FIRE);
        StartTest.waitForScene(1);
        // "A", small letters, "n" (m, n)
        type("2*66");
        Thread.sleep(1000);
        // "n", a space and a "d" that backspace takes away, then "2" (a, b, c, 2)
        type("66#3");
        StartTest.press(ScreensTest.BACK);
        type("2222");
        StartTest.press(Canvas.FIRE);
        StartTest.waitForScene(9);
        synchronized (Unit.screenLock) {
            assertEquals("Ann 2", Unit.root.game.profile.name.toString());
            // saved with the settings, which end with the name
            byte[] settings = RecordStore.openRecordStore("settings0", false).getRecord(1);
            assertTrue(new String(settings, "ISO-8859-1").endsWith("Ann 2"));
            Unit.root.game.openScreen(27);
            assertEquals("Ann 2", Unit.root.game.dialog.field.inputText.toString());
            Unit.root.game.openScreen(1);
        }
    }

    @Test
    public void sameKeyCyclesOtherKeyCommitsAndTheLengthIsLimited() {
        synchronized (Unit.screenLock) {
            ObjectDeserializer resources = Unit.root.game.deserializer;
            GameScreen field = (GameScreen) resources.loadNode(29, false).getElement(6);
            try {
                // the field starts in capitals; key 9 is a, b, c, 2
                field.sendEvent(field, -122, 9);
                field.sendEvent(field, -122, 9);
                assertEquals("B", field.inputText.toString());
                field.sendEvent(field, -122, 9);
                field.sendEvent(field, -122, 9);
                field.sendEvent(field, -122, 9);
                assertEquals("A", field.inputText.toString());
                field.sendEvent(field, -122, 10);
                assertEquals("AD", field.inputText.toString());
                for (int i = 0; i < 20; i++) {
                    field.sendEvent(field, -122, 18);
                }
                assertEquals(field.maxLength, Unit.getSize(field.inputText.value));
            } finally {
                resources.unloadNode(29);
            }
        }
    }
}
