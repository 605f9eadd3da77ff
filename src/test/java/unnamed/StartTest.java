package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import org.junit.Test;

/**
 * Starts the MIDlet as the emulator does, without a display, and follows the start-up to the
 * first screen.
 */
public class StartTest {
    /**
     * Runs the emulator's headless host with an application property file; each test class runs
     * in a JVM of its own, so the game's statics start empty.
     */
    static void start(String language) throws Exception {
        File jad = File.createTempFile("start", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-Name: Bowling\nMIDlet-Vendor: unnamed\nMIDlet-Version: 1.0\n"
                + "MIDlet-1: Bowling,,unnamed.BowlingMIDlet\n"
                + (language != null ? "Flight-Language: " + language + "\n" : ""));
        out.close();
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system",
                "unnamed.BowlingMIDlet", "--propertiesjad", jad.getPath()});
    }

    /**
     * Waits until the top scene is of the given kind.
     */
    static RaceScene waitForScene(int kind) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            synchronized (Unit.screenLock) {
                GameScreen game = Unit.root == null ? null : Unit.root.game;
                if (game != null && game.dialog != null && game.dialog.stage == kind) {
                    return game.dialog;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no scene of kind " + kind);
    }

    static void press(int code) {
        Unit.app.dispatchKey(code, 0);
        Unit.app.dispatchKey(code, 1);
    }

    @Test
    public void startsAtTheSoundPrompt() throws Exception {
        System.setProperty("microedition.locale", "en");
        start(null);
        RaceScene dialog = waitForScene(13);
        SceneNode choices = (SceneNode) dialog.scene;
        assertTrue(choices.visible);
        int first = choices.selectedIndex;
        press(first == 0 ? javax.microedition.lcdui.Canvas.RIGHT : javax.microedition.lcdui.Canvas.LEFT);
        assertEquals(1 - first, choices.selectedIndex);
        // the first screen is drawn: its title, body and soft-key labels hold texts
        ObjectDeserializer page = Unit.root.game.deserializer.loadNode(dialog.page, false);
        assertTrue(Unit.getSize(((Slot) page.getElement(2)).text.value) > 0);
        assertTrue(Unit.getSize(((Slot) page.getElement(5)).text.value) > 0);
    }

    @Test
    public void aFontIsReadWithAllItsWeightsAndTheNextValueAfterIt() {
        ObjectDeserializer reader = new ObjectDeserializer(0);
        reader.frameValues = new Object[2];
        // packed shorts are doubled: a font (tag 0, no levels, two weights 1 and 2), a text "A"
        reader.input = new Unit(new Text(new byte[] {0, 2, 0, 0, 0, 2, 2, 4, 0, 2, 65}), 32);
        Unit font = (Unit) reader.readValue((short) 15, false, false);
        assertEquals(2, font.weights[1]);
        assertEquals("A", reader.readValue((short) 16, false, false).toString());
    }
}
