/*
 * Full-screen game canvas that records key state in static fields and turns touches into keypad
 * key codes. A pointer press is routed through keyPressed like a real key, and the release sends
 * keyReleased for the same mapped code. Polling code therefore reads touches and keys alike
 * through getLastKeyCode, getHeldKey and isKeyDown. The static graphics handle is the drawing
 * target that screens such as MessageDialog paint into.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameCanvasView extends GameCanvas {
    /**
     * Key code chosen by the last pointer press, kept so that the release reports the same key.
     */
    private static int lastPointerKey = 0;
    private static int lastKeyCode = 0;
    private boolean keyDown = false;
    private static int heldKey = 0;
    public static Graphics graphics = null;

    public GameCanvasView() {
        super(false);
        // The host makes a new off-screen buffer when the mode or size changes, so the mode is
        // set before the handle is taken, and sizeChanged takes it again.
        setFullScreenMode(true);
        graphics = super.getGraphics();
    }

    protected final void sizeChanged(int w, int h) {
        graphics = super.getGraphics();
    }

    public static int getLastKeyCode() {
        return lastKeyCode;
    }

    public final boolean isKeyDown() {
        return keyDown;
    }

    public static void clearLastKeyCode() {
        lastKeyCode = 0;
    }

    /**
     * Returns heldKey as it is; 0 means no key is held.
     */
    public static int getHeldKey() {
        int key = 0;
        if (heldKey != 0) {
            key = heldKey;
        }
        return key;
    }

    protected final void keyPressed(int keyCode) {
        // key presses are ignored while either of these screen flags is set
        if ((MapScreen.hasFlag(32)) || (MapScreen.hasFlag(1024))) {
            return;
        }

        keyDown = true;
        lastKeyCode = keyCode;
        heldKey = keyCode;
    }

    protected final void keyReleased(int keyCode) {
        keyDown = false;
        lastKeyCode = keyCode;
        // heldKey is cleared only when the released key is the one held. Pressing A, then B, then
        // releasing A leaves B held.
        if (heldKey == keyCode) {
            heldKey = 0;
        }
    }

    public final int getGameAction(int key) {
        int action = 0;
        // Platform getGameAction throws for an invalid key code, such as the 0 sent by an unmapped
        // touch; any exception yields action 0.
        try {
            action = super.getGameAction(key);
        } catch (Exception e) {
        }
        return action;
    }

    protected final void pointerReleased(int x, int y) {
        super.pointerReleased(x, y);
        // Releases whatever key the press mapped, then forgets it. A touch outside every zone
        // releases code 0.
        keyReleased(lastPointerKey);
        lastPointerKey = 0;
    }

    // Maps a touch to a keypad key by its position relative to the screen center.
    protected final void pointerPressed(int x, int y) {
        super.pointerPressed(x, y);
        lastPointerKey = 0;
        int dx = GameEngine.centerX - x;
        int dy = GameEngine.centerY - y;

        int dist;
        // A touch within 32 pixels of the screen center maps to the select key 5.
        if ((dist = (int) Math.sqrt((dx * dx) + (dy * dy))) <= 32) {
            lastPointerKey = KEY_NUM5;
        } else if (y >= (GameEngine.height - MapScreen.fontLineHeight)) {
            if (x <= 32) {
                // left soft key
                lastPointerKey = -6;
            } else if (x >= (GameEngine.width - 32)) {
                // right soft key
                lastPointerKey = -7;
            }
        } else {
            // Offsets are cut into 32-pixel steps, and a zero step on one axis means a straight
            // direction. A touch 70 pixels right and 10 above center gives dx=-70, dy=10, so the
            // steps are -2 and 0 and the key is 6.
            int stepX = dx / 32;
            int stepY = dy / 32;
            // When both steps are 0 but the touch is beyond 32 pixels, no key is mapped. For
            // example, 31 right and 31 down is 43 pixels away yet maps to 0.
            if ((Math.abs(stepX) != 0) && (Math.abs(stepY) != 0)) {
                if ((stepX < 0) && (stepY < 0)) {
                    lastPointerKey = KEY_NUM9;
                } else if ((stepX > 0) && (stepY < 0)) {
                    lastPointerKey = KEY_NUM7;
                } else if ((stepX > 0) && (stepY > 0)) {
                    lastPointerKey = KEY_NUM1;
                } else if ((stepX < 0) && (stepY > 0)) {
                    lastPointerKey = KEY_NUM3;
                }
            } else {
                if ((stepX == 0) && (stepY < 0)) {
                    lastPointerKey = KEY_NUM8;
                } else if ((stepX > 0) && (stepY == 0)) {
                    lastPointerKey = KEY_NUM4;
                } else if ((stepX == 0) && (stepY > 0)) {
                    lastPointerKey = KEY_NUM2;
                } else if ((stepX < 0) && (stepY == 0)) {
                    lastPointerKey = KEY_NUM6;
                }
            }
        }
        // Even an unmapped touch (code 0) goes through keyPressed, so it sets keyDown and
        // lastKeyCode.
        keyPressed(lastPointerKey);
    }

    protected final void pointerDragged(int x, int y) {
        super.pointerDragged(x, y);
    }
}
