/**
 * Plain holder. period is -1 until set, and followUp defaults to 1000. body and path are
 * package-visible and have no accessor.
 */
public final class Settings {
    /**
     * mode reads 0 until setMode is called.
     */
    private int mode;
    private String name;
    byte[] body;
    long[] path;
    private int followUp = 1000;
    private long period = -1;
    /**
     * lastRun starts at 0, and nothing here updates it except setLastRun.
     */
    private long lastRun;
    private boolean repeating = false;

    public final boolean isRepeating() {
        return this.repeating;
    }

    /**
     * Stores the flag only; nothing in this class reacts to it.
     */
    public final void setRepeating(boolean enabled) {
        this.repeating = enabled;
    }

    public final String getName() {
        return this.name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final int getFollowUp() {
        return this.followUp;
    }

    /**
     * Any int is stored, negatives included; no range is checked.
     */
    public final void setFollowUp(int limit) {
        this.followUp = limit;
    }

    public final long getPeriod() {
        return this.period;
    }

    /**
     * Passing -1 returns period to its starting value.
     */
    public final void setPeriod(long time) {
        this.period = time;
    }

    public final long getLastRun() {
        return this.lastRun;
    }

    public final void setLastRun(long elapsed) {
        this.lastRun = elapsed;
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    public final int getMode() {
        return this.mode;
    }
}
