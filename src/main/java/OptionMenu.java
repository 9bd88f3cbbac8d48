/*
 * Shows a list of option ids as a scrolling menu and turns the chosen one into a pending command.
 * Every field is static, so all instances share them and each constructor resets selection and
 * scroll for the newest menu. handleKey only nudges selected, which can leave it out of range;
 * paint wraps it back into range and moves scrollTop so it is visible. Confirming posts command
 * 1001, and onResult on 1001 closes the menu and posts optionIds[selected], so a paint must follow
 * a key before the selection is confirmed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The <code>OptionMenu</code> implements a navigable menu.  The view scrolls
 * automatically to reach the currently selected item.
 */
public final class OptionMenu implements Screen
{
	// Variables
	private static int[]			optionIds  = null;
	private static String[]		labels = null;
	private static Font				font = null;

	/**
	 * The currently selected item
	 */
	private static int						selected = 0;
	/**
	 * The currently top-most item
	 */
	private static int						scrollTop  = 0;

	/**
	 * Creates a new options panel
	 */
	public OptionMenu(int[] _optionIds)
	{
		font = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );

		int i;
		optionIds = _optionIds;
		selected = 0;
		scrollTop  = 0;

		// labels[i] holds the text for optionIds[i]; the two arrays stay parallel.
		labels = new String[optionIds.length];
		for( i = 0; i < optionIds.length; ++i)
			labels[i] = CwMidlet.getString( optionIds[i] );
	}

	public final boolean update()
	{
		return true;
	}

	public final void paint( )
	{	
		int i, width, height, spacing, padding, x, y;
		int lines, lineCount, lineTop, cursorLine;

		String label;
		Image icon;

		lineCount = optionIds.length;

		lineTop = 5;
		// Horizontal inset of one fifteenth of the width; e.g. 176 pixels gives 11 on each side.
		width = GameEngine.width / 15;
		height = font.getHeight();
		spacing = GameEngine.height / 15;
		padding = 5;

		// If more rows fit than there are options, every option is shown and spacing is recomputed
		// to center the list vertically. Example: height 208, font height 15 and spacing 13 allow
		// (208 - 5 - 5 - 26) / 15 = 11 rows; four options then give spacing (208 - 10 - 60) / 2 =
		// 69.
		if( ( ( GameEngine.height - padding - lineTop - ( spacing * 2 ) ) / height ) > lineCount )
		{
			lines = lineCount;
			spacing = ( GameEngine.height - padding - lineTop - ( lines * height ) ) / 2;
		}
		else
		{
			lines = ( GameEngine.height - padding - lineTop - ( spacing * 2 ) ) / height;
		}

		x = width;
		y = spacing;

		// Example with five options: selected -1 becomes 5 + (-1 % 5) = 4, and 5 becomes 0.
		if( lineCount != 1 )
		{
			// Wrap the current cursor position around.
			selected = selected < 0
				? lineCount + (selected % lineCount)
				: selected % lineCount;
		}
		else
		{
			selected = 0;
		}

		// Draw the background
		GameCanvasView.graphics.setColor( 2498048 );
		GameCanvasView.graphics.fillRect( x, y, GameEngine.width - ( x * 2 ), GameEngine.height - ( y * 2 ) );
		GameCanvasView.graphics.setColor( 0xCAA200 );
		GameCanvasView.graphics.drawRect( x + 1, y + 1, GameEngine.width - ( x * 2 ) - 3, GameEngine.height - ( y * 2 ) - 3 );

		// Draw the text
		GameCanvasView.graphics.setColor( 0xFFFFFF );
		GameCanvasView.graphics.setFont( font );

		if( scrollTop + lines - 1 < selected )
			scrollTop = selected - lines + 1;
		else if( scrollTop >= selected )
			scrollTop = selected;

		i = scrollTop;
		cursorLine = selected - scrollTop;

		// Only the first lines rows are drawn, starting at label scrollTop.
		for( int line = 0; line < lineCount; ++line )
		{
			int ypos = y + padding + ( line * height );
			if( line < lines )
			{
				label = labels[(line + i)];

				GameCanvasView.graphics.setColor( 0xFFFFFF );
				GameCanvasView.graphics.drawString( label, x + 15, ypos, Graphics.LEFT | Graphics.TOP );
			}
		}

		// Display the cursor
		icon = CwMidlet.getCachedImage( 6 );
		// frameCount / 3 % 3 steps through 0, 1 and 2, each for three frames, moving the
		// right-anchored cursor up to 2 pixels left of its base point 3 pixels before the labels.
		i = ( GameEngine.frameCount / 3 ) % 3;
		GameCanvasView.graphics.drawImage( icon, ( x + 15 ) - 3 - i, y + padding + (cursorLine * height) + (height / 2 ) - 2, Graphics.TOP | Graphics.RIGHT );
	}

	public final void handleKey( int keyCode, int gameAction, byte dx, byte dy )
	{
		// Key 8 when it is not a navigation key, or key code 53, confirms the selection.
		if( ( gameAction == Canvas.FIRE && GameEngine.isSoftKey( keyCode, gameAction ) == false ) || keyCode == Canvas.KEY_NUM5 )
		{
			GameEngine.setPendingCommand( 1001 );
			return;
		}
		if( dx * dy != 0 ) return;
		if( dx != 0 )
		{
			// Right (dx 1) sets -1, which paint wraps to the last option; left sets 0, the first.
			// Up and down move by dy.
			selected = (dx == 1) ? -1 : 0;
		}
		else
		{
			selected += dy;
		}
	}

	public final void onAction( int cmd )
	{
	}

	public final void onResult( int cmd, Component cmdSrc )
	{
		if( cmd == 1001 )
		{
			GameEngine.closeMenu();
			// selected indexes optionIds directly, so it must already be in range from paint.
			GameEngine.setPendingCommand( optionIds[selected] );
		}
		else if( cmd == 1002 )
		{
			GameEngine.closeMenu();
		}
	}

	public final void reset( )
	{
		// The left soft key confirms with 1001 and the right one closes the menu with 1002.
		GameEngine.setBottomLeftImage( 5, 1001 );
		GameEngine.setBottomRightImage( 0, 1002 );
	}

}
