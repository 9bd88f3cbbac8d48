/*
 * Draws a framed, selectable text button and passes a FIRE press to the component's listener along
 * with the button's command id and the button itself. Its size is fixed at construction from the
 * font. paint works at a translated origin and undoes the translation before returning.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ButtonItem extends Component {
    private String text;
    private int textColor;
    private int textWidth;
    public int commandId;
    private Font font;
    public String tag;

    ButtonItem(String text, int commandId, int textColor, Font font, String tag,
               int buttonWidth) {
        super(true);
        this.text = text;
        this.commandId = commandId;
        this.textColor = textColor;
        this.font = font;
        this.tag = tag;
        // Height is the font height plus 2 pixels. Width adds 4 pixels of padding to the measured
        // text, so text measuring 14 pixels gives a textWidth of 18.
        this.itemHeight = this.font.getHeight() + 2;
        this.textWidth = this.font.stringWidth(this.text) + 4;
        // A zero or negative buttonWidth makes the button exactly as wide as its padded text.
        if (buttonWidth > 0) {
            this.itemWidth = buttonWidth;
        } else {
            this.itemWidth = this.textWidth;
        }
    }

    public final void paint(Graphics graphics, int x, int y) {
        graphics.translate(x, y);
        if (visible) {
            graphics.setColor(textColor);
            int height = font.getHeight();
            graphics.drawRect(1, 1, this.itemWidth - 2, height - 1);
            if (highlighted) {
                graphics.setColor(CwmlTextLayout.palette[12]);
                // The highlight fill is drawn after the frame and covers it, so a highlighted
                // button shows no outline.
                graphics.fillRect(1, 1, this.itemWidth, height);
            }
            // Centers the padded text: a 60-pixel button with textWidth 18 gives textX = 21 + 1 =
            // 22, and the main string lands at 23.
            int textX = ((this.itemWidth - textWidth) / 2) + 1;
            graphics.setColor(textColor);
            if (active) {
                graphics.setColor(CwmlTextLayout.palette[8]);
                // When active, a shadow copy is drawn one pixel up and left of the main text.
                graphics.drawString(text, textX, -1, Graphics.TOP | Graphics.LEFT);
            }
            graphics.setColor(textColor);
            graphics.setFont(font);
            graphics.drawString(text, textX + 1, 0, Graphics.TOP | Graphics.LEFT);
        }
        graphics.translate(-x, -y);
    }

    public final boolean handleKey(int keyCode, int action) {
        if (!visible) {
            return false;
        }
        // Only FIRE with a listener present is consumed. Every other key, and FIRE with no
        // listener, returns false.
        if (action == Canvas.FIRE && listener != null) {
            listener.onResult(this.commandId, this);
            return true;
        }
        return false;
    }

    public final void unhighlight() {
        super.unhighlight();
    }

    public final void highlight() {
        super.highlight();
    }

    public final void setVisible(boolean visible) {
        super.setVisible(visible);
    }
}
