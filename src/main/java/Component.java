import javax.microedition.lcdui.Graphics;

/**
 * Abstract base for UI components placed in a text layout.
 */
public abstract class Component {
    /** Returns the display label, or {@code null} for unlabeled widgets. */
    public String getMarkupStart() { return null; }

    public String getMarkupEnd() { return null; }

    protected int itemWidth;
    protected int itemHeight;
    /**
     * New components start neither visible nor active until the layout calls setVisible or
     * setActive.
     */
    protected boolean visible = false;
    protected boolean active = false;
    protected boolean selectable;
    protected boolean highlighted;

    /** The screen that receives results when this widget is activated. */
    protected Screen listener;

    /**
     * selectable has no setter, so it stays fixed for the component's lifetime.
     */
    Component(boolean selectable) {
        this.selectable = selectable;
    }

    public final void setListener(Screen listener) {
        this.listener = listener;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final boolean isSelectable() {
        return this.selectable;
    }

    public final int getHeight() {
        return this.itemHeight;
    }

    public void highlight() {
        this.highlighted = true;
    }

    public void unhighlight() {
        this.highlighted = false;
    }

    public abstract void paint(Graphics g, int x, int y);

    public abstract boolean handleKey(int keyCode, int gameAction);

    /**
     * Defaults to null. Subclasses override it to supply text.
     */
    public String getMarkup() {
        return null;
    }
}
