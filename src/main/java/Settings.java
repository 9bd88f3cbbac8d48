/**
 * Plain holder. startTime is -1 until set, and limit defaults to 1000. data and coords are
 * package-visible and have no accessor.
 */
public final class Settings {
    private int mode;
    private String name;
    byte[] data;
    long[] coords;
    private int limit = 1000;
    private long startTime = -1;
    private long elapsed;
    private boolean enabled = false;

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final String getName() {
        return this.name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final int getLimit() {
        return this.limit;
    }

    public final void setLimit(int limit) {
        this.limit = limit;
    }

    public final long getStartTime() {
        return this.startTime;
    }

    public final void setStartTime(long time) {
        this.startTime = time;
    }

    public final long getElapsed() {
        return this.elapsed;
    }

    public final void setElapsed(long elapsed) {
        this.elapsed = elapsed;
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    public final int getMode() {
        return this.mode;
    }
}
