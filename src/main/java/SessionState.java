/*
 * A plain holder of mutable public fields with no behaviour. slot starts at -1 and path at null,
 * and every other field takes Java's default value.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class SessionState {
	public int         slot                  = -1;
	public Integer     sourceId;
	public Integer     targetId;
	public Long        focus;
	public Long        destination;
	public MapObject   source;
	public Long        sourcePos;
	public MapObject   target;
	public Long        targetPos;
	public Image[]     icons;
	public int         frameCount;
	public int         mode;
	public Vector      path         = null;
	public StringBuffer sourceText;
	public StringBuffer targetText;

}
