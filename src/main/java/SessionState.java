import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class SessionState {
	/**
	 * slot starts at -1; every object field stays null until set, so readers must test for null.
	 */
	public int         slot                  = -1;
	public Integer     challenge;
	public Integer     cooldown;
	public Long        price;
	public Long        rewardPending;
	public MapObject   cellCursor;
	public Long        bombRecoveryEndMs;
	public MapObject   currentMessage;
	public Long        bombRecoveryStartMs;
	public Image[]     units;
	public int         scrollX;
	public int         currentScroll;
	public Vector      messageCounts         = null;
	public StringBuffer cellFlagsNew;
	public StringBuffer cellFlagsText;

}
