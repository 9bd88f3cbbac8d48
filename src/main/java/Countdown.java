public final class Countdown {
    public int total;
    public int seconds;
    public int index;
    public int lastTick;
    public int bonus;

    public Countdown() {
        lastTick = 0;
        bonus = 0;
    }

    /**
     * Returns truncated hours; as a side effect, seconds from 1 to 3599 become 1.
     */
    public final int getHours() {
        int hours = seconds / 3600;
        if ((seconds > 0) && (seconds < 3600)) {
            seconds = 1;
        }
        return hours;
    }
}
