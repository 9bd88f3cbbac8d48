import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MessageDialog implements Screen {
    private static Vector lines = new Vector();
    private static Font font;
    private static int scrollOffset;
    private static int visibleLines;
    public int type;
    private int result;
    private int animTick;

    public MessageDialog(int dialogType, String text) {
        animTick = 0;
        font = CwmlTextView.styledFont(0);
        type = dialogType;
        scrollOffset = 0;
        visibleLines = 0;
        lines.removeAllElements();
        CwmlTextView.parseText(new StringBuffer().append("~N").append('\u0001').append(text).toString(),
                GameEngine.width / 6 * 5 - 8, 7, lines, true);
    }

    public final boolean update() {
        animTick += 2;
        return true;
    }

    public final void paint() {
        Graphics graphics = GameCanvasView.graphics;
        int height;
        int width;
        if (type == 3) {
            // progress bar
            width = GameEngine.width - 20;
            int progress = animTick % width;
            height = width / 10;
            int barY = GameEngine.height - height - 20;
            graphics.setColor(0x261E00);
            graphics.fillRect(10, barY, width, height);
            graphics.setColor(0xA20013);
            graphics.fillRect(10, barY, progress, height);
            graphics.setColor(0xCAA200);
            graphics.drawRect(10, barY, width, height);
            return;
        }
        Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        width = GameEngine.width / 6 * 5;
        height = type == 3 ? GameEngine.height / 5 * 3 : GameEngine.height - 48;
        int x = GameEngine.centerX - width / 2;
        int y = GameEngine.centerY - height / 2;
        int centerX = GameEngine.centerX;
        int top = y + height / 6;
        if (type == 4) {
            width = GameEngine.width - 10;
            height = GameEngine.height / 4;
            x = GameEngine.centerX - width / 2;
            y = GameEngine.height - height - 5;
            top = y;
        }
        graphics.setColor(0x261E00);
        graphics.fillRect(x - 1, y - 1, width + 2, height + 2);
        graphics.setColor(0xCAA200);
        graphics.drawRect(x, y, width - 1, height - 1);
        graphics.setFont(titleFont);
        graphics.setColor(0xFF7D00);
        int yStart = top + titleFont.getHeight() + 5;
        int bottom = y + height - 30;
        if (type == 1) {
            graphics.drawString(CwMidlet.getString(237), centerX, top, Graphics.TOP | Graphics.HCENTER);
        } else {
            yStart -= titleFont.getHeight();
        }
        int totalHeight = CwmlTextView.totalHeight(lines);
        int offset = 0;
        if (totalHeight < bottom - yStart) {
            // center the text vertically
            offset = (bottom - yStart - totalHeight) / 2;
        }
        graphics.setColor(0x804000);
        graphics.setFont(MessageDialog.font);
        visibleLines = CwmlTextView.drawLines(lines, x, yStart + offset, width - 1, height - (yStart - y) - 5,
                7, scrollOffset);
    }

    public final void onResult(int id, Component selected) {
        if (id == 1001) {
            result = 1001;
            GameEngine.closePopup();
        } else if (id == 1002) {
            if ((CwMidlet.requestWorker.requestType != 0) && (type == 3)) {
                GameEngine.closePopup();
                CwMidlet.instance.destroyApp(false);
                CwMidlet.instance.startApp();
                return;
            }
            result = 1002;
            GameEngine.closePopup();
        }
    }

    public final void handleKey(int keyCode, int gameAction, byte swipeX, byte swipeY) {
        if (gameAction == Canvas.FIRE) {
            GameEngine.sendLeftCommand();
        } else if (swipeY != 0 && scrollOffset + swipeY >= 0) {
            if ((visibleLines >= (lines.size() / 2) - 1) && (swipeY > 0)) {
                return;
            }
            scrollOffset += swipeY;
        } else if (swipeY == 0) {
            if ((type == 1) || (type == 4)) {
                GameEngine.closePopup();
            }
        }
    }

    public final void onAction(int action) {
    }

    public final void reset() {
        if (type == 3) {
            GameEngine.setBottomLeftImage(-1, 1000);
            GameEngine.setBottomRightImage(-1, 1000);
        } else if (type == 2) {
            GameEngine.setBottomLeftImage(5, 1001);
            GameEngine.setBottomRightImage(0, 1002);
        } else {
            GameEngine.setBottomLeftImage(5, 1002);
            GameEngine.setBottomRightImage(-1, 1002);
        }
    }

    public final int getResult() {
        return result;
    }
}
