/**
 * Countdown with strength, uses and map position. getHours returns whole hours from seconds and,
 * when less than an hour remains, also overwrites seconds with 1.
 */
public final class Countdown {
    public int strength;
    public int seconds;
    public int uses;
    public int mapX;
    public int mapY;

    public Countdown() {
        mapX = 0;
        mapY = 0;
    }

    public final int getHours() {
        int hours = seconds / 3600;
        if ((seconds > 0) && (seconds < 3600)) {
            seconds = 1;
        }
        return hours;
    }
}
