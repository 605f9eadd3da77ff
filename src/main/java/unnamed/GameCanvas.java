package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
    public Drawable renderer;
    public boolean layoutReady;
    public int[] softKeyCodes = new int[2];
    public long lastTimeMillis;
    public short viewWidth;
    public short viewX;
    public short viewHeight;
    public short viewY;

    public GameCanvas() {
        setFullScreenMode(true);
        // left and right soft key codes
        softKeyCodes[0] = -6;
        softKeyCodes[1] = -7;
        this.renderer = Unit.viewSprite;
    }

    public final void hideNotify() {
        Unit.app.pauseApp();
    }
    public final void showNotify() {
        Unit.app.startApp();
        Unit.root.game.invalidate();
    }

    public final int getWidth() {
        return 240;
    }

    public final int getHeight() {
        return 320;
    }

        public final int getGameAction(int i)
        {
            if ((i >= '0' && i <= '9') || i == '#' || i == '*' 
               || i == 1 || i == 6 || i == 5 || i == 2 || i == 0x1869f
               || i == 0x18697 || i == 0x1869f)
                return i;
            if (i == softKeyCodes[0])
            {
                return -9996;
            }
            else if (i == softKeyCodes[1])
            {
                return -9997;
            }
            else {
                int k = Integer.MAX_VALUE;
                try {
                    k = super.getGameAction(i);
                } catch (Exception _ex) { }
                return k;
            }
        }

    public final void keyPressed (int key) {
            Unit.app.dispatchKey(getGameAction(key), 0);
    }

    public final void keyReleased (int key) {
            Unit.app.dispatchKey(getGameAction(key), 1);
    }

    public final void paint(Graphics g) {
        synchronized (Unit.screenLock) {
            if (!this.layoutReady) {
                short[] rect = Unit.viewSprite.initialBounds;
                this.viewX = rect[0];
                this.viewY = rect[1];
                this.viewWidth = rect[2];
                this.viewHeight = rect[3];
                this.layoutReady = true;
            }
            this.renderer.setBounds(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
            this.renderer.graphics = g;
            Drawable v = Unit.viewSprite;
            if (!v.dirty) {
                v.count = 0;
                v.addDirtyRect((short) 0, (short) 0, (short) v.screenSize[0], (short) v.screenSize[1]);
            }

            // merge dirty rectangles whose union wastes little area
            int[] areas = v.areas;
                for (int i = 0; i < v.count - 1; i++) {
                    short x0 = v.rectX[i];
                    short y0 = v.rectY[i];
                    short w0 = v.rectW[i];
                    short h0 = v.rectH[i];
                    for (int j = i + 1; j < v.count; j++) {
                        short x1 = v.rectX[j];
                        short y1 = v.rectY[j];
                        short w1 = v.rectW[j];
                        short h1 = v.rectH[j];
                        short x = x1 < x0 ? x1 : x0;
                        short y = y1 < y0 ? y1 : y0;
                        short right0 = (short) (x0 + w0);
                        short right = (short) (x1 + w1);
                        if (right0 > right) right = right0;
                        short w = (short) (right - x);
                        short bottom0 = (short) (y0 + h0);
                        short bottom = (short) (y1 + h1);
                        if (bottom0 > bottom) bottom = bottom0;
                        short h = (short) (bottom - y);
                        int merged = w * h;
                        if (merged - (areas[i] + areas[j]) <= v.mergeLimit) {
                            v.rectX[i] = x;
                            v.rectY[i] = y;
                            v.rectW[i] = w;
                            v.rectH[i] = h;
                            areas[i] = merged;
                            for (int k = j + 1; k < v.count; k++) {
                                v.rectX[k - 1] = v.rectX[k];
                                v.rectY[k - 1] = v.rectY[k];
                                v.rectW[k - 1] = v.rectW[k];
                                v.rectH[k - 1] = v.rectH[k];
                                areas[k - 1] = areas[k];
                            }

                            x0 = v.rectX[i];
                            y0 = v.rectY[i];
                            w0 = v.rectW[i];
                            h0 = v.rectH[i];
                            v.count--;
                            j--;
                        }
                    }
                }
            
            // paint each dirty rectangle clipped to the saved region
            v.scanIndex = 0;
            int px = v.regionX, py = v.regionY, pw = v.regionW, ph = v.regionH;
            while (true) {
                boolean hasNext = false;
                if (v.scanIndex < v.count) {
                    int i = v.scanIndex;
                    short rx = v.rectX[i];
                    short ry = v.rectY[i];
                    int rx2 = rx + v.rectW[i];
                    int rrx2 = v.regionX + v.regionW;
                    int ry2 = ry + v.rectH[i];
                    int rry2 = v.regionY + v.regionH;
                    if (rx > v.regionX) v.regionX = rx;
                    if (ry > v.regionY) v.regionY = ry;
                    if (rx2 < rrx2) rrx2 = rx2;
                    if (ry2 < rry2) rry2 = ry2;
                    v.regionW = (short) (rrx2 - v.regionX);
                    v.regionH = (short) (rry2 - v.regionY);
                    v.scanIndex++;
                    hasNext = true;
                }
                if (!hasNext) {
                    v.scanIndex = -1;
                    v.count = 0;
                    break;
                }
                int sqx = v.regionX;
                int sqy = v.regionY;
                int sqx2 = sqx + v.regionW;
                int sqy2 = sqy + v.regionH;

                int cx2 = px + pw;
                int cy2 = py + ph;

                int ix = sqx > px ? sqx : px;
                int iy = sqy > py ? sqy : py;
                int ix2 = sqx2 < cx2 ? sqx2 : cx2;
                int iy2 = sqy2 < cy2 ? sqy2 : cy2;

                v.setClip((short) ix, (short) iy, (short) (ix2 - ix), (short) (iy2 - iy));
                Unit.root.game.draw(v);
                v.setClip((short) px, (short) py, (short) pw, (short) ph); 
            }
        }
        Unit.needsRepaint = false;
        if (Unit.pendingRedraw) {
            Unit.needsRepaint = true;
            Unit.root.game.invalidate();
            Unit.pendingRedraw = false;
        }
    }

        public final void advanceTime(long now) {
            GameScreen game = Unit.root.game;
            int delta = (int) (now - lastTimeMillis);
            int key = game.timer;
            int elapsed = game.repeatTimer;
            if (key != 0)
                if (elapsed == 0x7fffffff) {
                    elapsed = -350;
                } else {
                    elapsed += delta;
                    if (elapsed > 150) {
                        game.controller.sendEvent(game.controller, -120, game.keyMap[key] != 0 ? game.keyMap[key] : key);
                        elapsed = 0;
                    }
                }
            game.repeatTimer = elapsed;
            game.rootTransform.update((int) now, delta);
            lastTimeMillis = now;
            Unit.needsRepaint = true;
        }
}
