/*
 * Non-selectable text label sized exactly to its string in the given font. paint draws at a
 * translated origin and undoes the translation afterwards.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextLabel extends Component {
    private String text;
    private int color;
    private Font font;

    TextLabel(String text, int color, Font font) {
        super(false);
        this.text = text;
        this.color = color;
        this.font = font;
        this.itemHeight = this.font.getHeight();
        this.itemWidth = this.font.stringWidth(this.text);
    }

    public final void paint(Graphics graphics, int x, int y) {
        graphics.translate(x, y);
        if (visible) {
            graphics.setFont(font);
            // When active, a shadow copy in palette color 8 is drawn one pixel up and left, then
            // the main text is drawn over it.
            if (active) {
                graphics.setColor(CwmlTextLayout.palette[8]);
                graphics.drawString(text, -1, -1, Graphics.LEFT | Graphics.TOP);
            }
            graphics.setColor(color);
            graphics.drawString(text, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
        graphics.translate(-x, -y);
    }

    /**
     * A label never consumes a key, so every key is left to the caller.
     */
    public final boolean handleKey(int keyCode, int action) {
        return false;
    }
}
