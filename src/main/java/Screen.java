/**
 * Contract a screen implements: per-frame update and paint, key input, actions, reset and
 * component result callbacks.
 */
public interface Screen {
    boolean update();

    void paint();

    void handleKey(int keyCode, int gameAction, byte swipeX, byte swipeY);

    void onAction(int action);

    void reset();

    void onResult(int id, Component selected);
}
