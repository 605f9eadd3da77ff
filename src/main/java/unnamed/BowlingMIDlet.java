package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The application. startApp builds the root objects once and starts the game thread; later calls
 * (GameCanvas.showNotify calls it again) only resume. Key codes from GameCanvas.getGameAction are
 * mapped to the 1..27 codes of GameScreen.handleKey.
 */
public final class BowlingMIDlet extends MIDlet implements Runnable {
    public GameCanvas canvas;
    public boolean running;
    /**
     * Between pauseApp and startApp: frames stop, so the game's clocks stand still.
     */
    public boolean hidden;

    public final void startApp() {
        if (canvas != null) {
            synchronized (Unit.screenLock) {
                hidden = false;
                Unit.root.alive = true;
                Unit.sharedUnit().alive = false;
                // the clocks go on from now, not from the moment the game was hidden
                canvas.lastTimeMillis = System.currentTimeMillis();
                Unit.root.game.setActive(true);
            }
            return;
        }
        Unit.app = this;
        Unit.root = new Unit(1);
        Unit.root.listeners = new Vector();
        Unit.asset = new Unit(4);
        Unit.viewSprite = new Drawable(1);
        canvas = new GameCanvas();
        synchronized (Unit.screenLock) {
            new GameScreen(6);
        }
        Display.getDisplay(this).setCurrent(canvas);
        running = true;
        canvas.lastTimeMillis = System.currentTimeMillis();
        new Thread(this).start();
    }

    public final void pauseApp() {
        if (canvas != null) {
            synchronized (Unit.screenLock) {
                // hidden: no vibration, the playing clip stops and no other starts
                hidden = true;
                Unit.root.alive = false;
                Unit.sharedUnit().alive = true;
                if (Unit.root.game.music != null) {
                    Unit.root.game.music.stopSlot((byte) 1);
                }
                Unit.root.game.setActive(false);
            }
        }
    }

    public final void destroyApp(boolean unconditional) {
        running = false;
    }

    /**
     * One frame: deferred nodes are resolved first, in the order they were queued (a composite
     * queues its children before itself), then time advances and the screen is repainted; while
     * hidden, nothing.
     */
    public final void run() {
        while (running) {
            long start = System.currentTimeMillis();
            synchronized (Unit.screenLock) {
                Vector queue = Unit.root.listeners;
                for (int i = 0; !hidden && i < queue.size(); ) {
                    ObjectDeserializer node = (ObjectDeserializer) queue.elementAt(i);
                    node.resolveSelf();
                    if (node.nodeState == 6) {
                        queue.removeElementAt(i);
                    } else {
                        i++;
                    }
                }
                if (!hidden) {
                    canvas.advanceTime(System.currentTimeMillis());
                }
            }
            if (Unit.needsRepaint && !hidden) {
                canvas.repaint();
                canvas.serviceRepaints();
            }
            long rest = 40 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 5 ? rest : 5);
            } catch (InterruptedException e) {
                running = false;
            }
        }
    }

    /**
     * released is 1 for a key release. Codes that map to nothing are dropped.
     */
    public final void dispatchKey(int code, int released) {
        int key = 0;
        if (code >= '0' && code <= '9') {
            key = 7 + code - '0';
        } else {
            switch (code) {
                case Canvas.UP:
                    key = 1;
                    break;
                case Canvas.DOWN:
                    key = 2;
                    break;
                case Canvas.LEFT:
                    key = 3;
                    break;
                case Canvas.RIGHT:
                    key = 4;
                    break;
                case Canvas.FIRE:
                    key = 5;
                    break;
                case '*':
                    key = 17;
                    break;
                case '#':
                    key = 18;
                    break;
                case -9996:
                    key = 20;
                    break;
                case -9997:
                    key = 26;
                    break;
                default:
                    break;
            }
        }
        if (key != 0 && canvas != null) {
            synchronized (Unit.screenLock) {
                Unit.root.game.handleKey(key, released == 1);
            }
        }
    }

    /**
     * After a save the whole screen is drawn again.
     */
    public final void refresh() {
        Unit.pendingRedraw = true;
    }

    public final int getTicks() {
        return (int) System.currentTimeMillis();
    }
}
