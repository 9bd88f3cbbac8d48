/*
 * Shows accumulated error text as a full-screen overlay. logMessage appends to a capped buffer and
 * is silenced while any overlay is up; logError also wraps the buffer into lines and installs the
 * shared error logger as the overlay. paint clears to black, draws the red title and the wrapped
 * lines from the scroll offset. handleKey scrolls them or, on FIRE, closes the overlay through the
 * same id 1001 that reset binds to the bottom-left image.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class LogScreen implements Screen {
    private String title = "Error";
    private StringBuffer log = new StringBuffer();
    private Vector lines = null;
    private int scroll = 0;
    private int lineCount = 0;
    private int maxLength = 250;

    public final void logMessage(String s) {
        if (GameEngine.overlay != null) {
            return;
        }
        this.log.append(s);
        System.out.println("Log : " + s);
        // Reaching 250 characters drops the oldest 125; for example 240 plus a 20-character
        // message gives 260, trimmed to 135.
        if (this.log.length() >= this.maxLength) {
            this.log.delete(0, this.maxLength / 2);
        }
        CwmlTextView.appendNewLine(this.log);
    }

    public final void logError(String s, Throwable t) {
        t.printStackTrace();
        this.logMessage(s);
        // With sound enabled or an overlay already up, the error is only logged and printed.
        if (GameEngine.overlay == null && !CwMidlet.soundEnabled) {
            this.lines = new Vector();
            CwmlTextView.parseText(
                this.log.toString(),
                GameEngine.width * 3 / 4, 
                7, 
                this.lines, 
                true
            );
            MainScreen.setState(2);
            GameEngine.overlay = CwMidlet.errorLogger;
        }
    }

    public final void paint() {
        this.reset();
        // 4 px is added per row.
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        int fontHeight = font.getHeight() + 4;
        int startY = 0;
        // The text area stops above image 5, which reset shows at the bottom left, with 2 px to
        // spare.
        int endY = GameEngine.height - 
            CwMidlet.getCachedImage(5).getHeight() - 2;
        Graphics g = GameCanvasView.graphics;
        
        g.setColor(0);
        g.fillRect(0, 0, GameEngine.width, GameEngine.height);
        g.setColor(16711680);
        g.setFont(font);
        // 16711680 is 0xFF0000.
        g.drawString(this.title, GameEngine.centerX, startY, Graphics.TOP | Graphics.HCENTER);
        startY += fontHeight + 1;
        this.lineCount = CwmlTextView.drawLines(
            this.lines, 2, startY, 
            GameEngine.width - 5, 
            endY - startY, 7, this.scroll
        );
    }

    public final void handleKey(int keyCode, 
                              int gameAction, 
                              byte x, 
                              byte y) {
        // FIRE closes the overlay through onResult with the same id as the bottom-left image.
        if (gameAction == Canvas.FIRE) {
            this.onResult(1001, null);
            return;
        }
        // Moves with both x and y nonzero are ignored.
        if (x * y != 0) {
            return;
        }
        if (this.scroll + y < 0) {
            return;
        }
        // Upward or zero moves always apply; downward ones only while lineCount is below half the
        // line vector size minus one, so 20 elements give a limit of 9.
        if (this.lineCount < this.lines.size() / 2 - 1 || y <= 0) {
            this.scroll += y;
        }
    }

    public final void onAction(int action) {
    }

    public final void reset() {
        GameEngine.setBottomLeftImage(5, 1001);
        GameEngine.setBottomRightImage(-1, 1000);
    }

    public final void onResult(int id, Component result) {
        if (id == 1001) {
            // Clearing the overlay also lets logMessage record again.
            GameEngine.overlay = null;
        }
    }

    public final boolean update() {
        return false;
    }
}
