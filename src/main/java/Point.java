/*
 * Pair of integer coordinates that can be read from a stream as two big-endian ints, x first.
 */
import java.io.DataInput;
import java.io.IOException;

public final class Point {
    public int x;
    public int y;

    public Point() {
    }

    public Point(DataInput dataInput) throws IOException {
        this.x = dataInput.readInt();
        this.y = dataInput.readInt();
    }
}
