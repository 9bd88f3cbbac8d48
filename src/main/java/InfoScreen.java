/*
 * Builds and shows the game's read-only information panels for status, towns, mines and portal
 * tiles, plus the portal-building form. Each show method fills the shared static text buffer with
 * CWML markup, picks a title and icon, lays the text out into the shared dialog and switches
 * MainScreen to its state (15, 16, 30, 44 or 42). paint then draws the title bar, icon, a
 * coordinate line chosen by that state, the dialog and the resource bar, and handleKey, onResult
 * and reset dispatch on the same state numbers. init must run before any show or paint call, since
 * it sets the fonts and layout metrics they use.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class InfoScreen implements Screen
{
	// Variables
	private static Font	smallFont;
	private static Font	boldFont;

	/**
	 * Markup for the current panel; each show method replaces it with a new buffer before
	 * appending.
	 */
	private static StringBuffer	text     = new StringBuffer();
	/**
	 * Layout built from text by the latest show call; update, paint, handleKey and onResult all
	 * use it, so a show method must run before any of them.
	 */
	private static CwmlTextLayout	 dialog;
	private static String				title    = null;



	/**
	 * Icon drawn under the title; in states 30 and 42 paint draws only a 32 by 32 region of it.
	 */
	private static Image				icon     = null;

	private static int				marginX;
	private static int				marginY;
	private static int				titleY;

	private static int				lineHeight  = 0;
	private static int				contentLeft = 0;
	private static int				contentTop  = 0;

	/**
	 * Town block given to showTownInfo; onResult reads it for state 16 and for command 129.
	 */
	private static DataBlock					details;

/**
 * Sets fonts and layout metrics; must run before paint and before any show method, since they size
 * the dialog from contentLeft.
 */
public static final void init( )
{
	smallFont  = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );
	boldFont   = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM );

	text       = new StringBuffer();
	icon       = null;

	marginX = 5;
	marginY = 5;

	titleY = 2;
	// Title bar height is the bold font height plus two pixels above and below. Example: a 16
	// pixel font gives 20, and contentTop becomes 2 + 20 + 32 + 5 = 59, leaving room for the 32
	// pixel icon row under the title.
	lineHeight = boldFont.getHeight() + (2 * 2);
	contentLeft = marginX;
	contentTop = titleY + lineHeight + 32 + 5;
}

// Returns the timer text for the given slot (empty if the timer is not running there), followed by a line break
public static final String getUpgradeTimeLine( int slot )
{
	// Example: upgradeHours 3 with upgradeBuilding 2 gives, for slot 2, string 254, then 3 and
	// string 255, then ~n; with upgradeHours 0 string 256 replaces the count; a negative
	// upgradeHours or another slot gives just ~n.
	return new StringBuffer( CwMidlet.gameState.upgradeHours >= 0 && CwMidlet.gameState.upgradeBuilding == slot ? new StringBuffer().append( CwMidlet.getString( 254 ) ).append( CwMidlet.gameState.upgradeHours > 0 ? new StringBuffer().append( CwMidlet.gameState.upgradeHours ).append( CwMidlet.getString( 255 ) ).toString() : CwMidlet.getString( 256 ) ).toString() : "" ).append( '~' ).append( 'n' ).toString();
}

/**
 * Not static because it passes this to setHost; the X and Y inputs built here are read back in
 * onResult on command 366.
 */
public final void showPortalForm( )
{
	title = CwMidlet.getString( 362 );

	text = new StringBuffer(  );

	// Description
	text.append( CwMidlet.getString( 363 ) );

	// Costs
	CwmlTextLayout.appendNewline( text );
	// The costs shown here are 200 with image 17, 3 with image 14 and 10 with image 58. onResult
	// checks the same amounts against money, gold and actionPoints for command 366, so change both
	// together.
	text.append( CwMidlet.getString( 364 ) ).append( ' ' );
	CwmlTextLayout.appendImageTag( text, 17, (String)null, false );
	text.append( ' ' ).append( 200 );
	text.append( ' ' );
	CwmlTextLayout.appendImageTag( text, 14, (String)null, false );
	text.append( ' ' ).append( 3 );
	text.append( ' ' );
	CwmlTextLayout.appendImageTag( text, 58, (String)null, false );
	text.append( ' ' ).append( 10 );

	CwmlTextLayout.appendNewline( text );
	text.append( CwMidlet.getString( 371 ) );

	// Parameters
	CwmlTextLayout.appendNewline( text );
	text.append( "   X: " );
	// The input name xcoord is the key onResult passes to findInput; the field starts with the
	// stored destination X.
	CwmlTextLayout.appendInput( text, "xcoord", String.valueOf(CwMidlet.gameState.destination.mapX), 8, 5 );
	CwmlTextLayout.appendNewline( text );
	text.append( "   Y: " );
	// Shows destination Y as stored, not negated, unlike the portal coordinates in showStatus;
	// onResult negates it only when sending the request.
	CwmlTextLayout.appendInput( text, "ycoord", String.valueOf(CwMidlet.gameState.destination.mapY), 8, 5 );

	// Create a dialog
	icon = CwMidlet.getCachedImage( 48 );
	dialog = new CwmlTextLayout( text.toString() );
	dialog.layout( GameEngine.width - contentLeft, 12, true );

	dialog.setHost( this );
	// State 42 makes paint draw only the first 32 by 32 cell of image 48 with no coordinate line,
	// and makes FIRE open option menu 23.
	MainScreen.setState( 42 );
}

public static final void showStatus( )
{
	// Through HintCounter, hint 490 appears on the first status view and hint 491 on the third,
	// counting only views made while no overlay is set.
	CwMidlet.hintCounter.add( 490, 1 );
	CwMidlet.hintCounter.add( 491, 3 );

	// Runs before any text is built; getMineIncome is read further down for the mines row.
	CwMidlet.recomputeMineIncome();

	title = CwMidlet.getString( 81 );

	// Construct a text
	text = new StringBuffer(  );

	// Rows follow in a fixed order: walls, treasury, barracks, mage tower, temple, mines, then
	// target and total cost; the building rows pass slots 1 to 5 in that order to
	// getUpgradeTimeLine.
	text.append( CwMidlet.getString( 152 ) ).append( ": " );
	// Each row must end in a line break, either from getUpgradeTimeLine or from an
	// explicit ~n, or the next label runs onto the same line. A zero level shows string 159 in
	// place of the numbers.
	if( CwMidlet.gameState.wallsLevel == 0 )
		text.append( new StringBuffer( String.valueOf(CwMidlet.getString( 159 )) ).append( getUpgradeTimeLine( 1 ) ).toString() );
	else
	{
		text.append( Integer.toString( CwMidlet.gameState.wallsLevel ) ).append( " " );
		CwmlTextLayout.appendImageTag( text, 15, (String)null, false );
		// A nonzero walls row shows the level, image 15, playerMode over scaleBy20 of the level,
		// image 13, then timesTen of the level.
		text.append( " " ).append( Integer.toString( CwMidlet.gameState.playerMode ) ).append( '/' ).append( Integer.toString( CwMidlet.scaleBy20( CwMidlet.gameState.wallsLevel ) ) ).append( ' ' );
		CwmlTextLayout.appendImageTag( text, 13, (String)null, false );
		text.append( " " ).append( CwMidlet.timesTen( CwMidlet.gameState.wallsLevel ) ).append( ' ' ).append( getUpgradeTimeLine( 1 ) );
	}

	text.append( new StringBuffer(  ).append( CwMidlet.getString( 153 ) ).append( ": " ).toString() );
	if( CwMidlet.gameState.treasuryLevel == 0 )
	{
		// Unlike the walls row, the zero case here adds no timer text, only the break.
		text.append( new StringBuffer( String.valueOf(CwMidlet.getString( 159 )) ).append( '~' ).append( 'n' ).toString() );
	}
	else
	{
		text.append( new String(Integer.toString( CwMidlet.gameState.treasuryLevel ) + ' ') );
		CwmlTextLayout.appendImageTag( text, 17, (String)null, false );
		// Shows getBonus() and appends (+100) only when getAverageStat() returns exactly 10.
		text.append( new StringBuffer( "  " ).append( CwMidlet.getBonus() ).append( ' ' ).append( CwMidlet.getAverageStat() == 10 ? "(+100)" : "" ).append( getUpgradeTimeLine( 2 ) ).toString() );
	}

	// A zero barracks level shows string 159 in place of the level, yet the hero count and timer
	// still follow.
	text.append( new StringBuffer(  ).append( CwMidlet.getString( 154 ) ).append( ": " ).append( CwMidlet.gameState.barracksLevel == 0 ? CwMidlet.getString( 159 ) : Integer.toString( CwMidlet.gameState.barracksLevel ) ).append( ' ' ).toString() );
	CwmlTextLayout.appendImageTag( text, 57, (String)null, false );
	// Hero count is the length of gameState.owned over getMaxHeroes for the barracks level; e.g. 4
	// owned at a cap of 6 shows 4/6.
	text.append( ' ' ).append( CwMidlet.gameState.owned.length ).append( '/' ).append( CwMidlet.getMaxHeroes( CwMidlet.gameState.barracksLevel ) ).append( new StringBuffer( String.valueOf(' ') ).append( getUpgradeTimeLine( 3 ) ).toString() );

	text.append( new StringBuffer(  ).append( CwMidlet.getString( 155 ) ).append( ": " ).toString() );
	if( CwMidlet.gameState.mageTowerLevel == 0 )
		text.append( new StringBuffer(  ).append( CwMidlet.getString( 159 ) ).append( ' ' ).append( getUpgradeTimeLine( 4 ) ).toString() );
	else
	{
		text.append( new String( Integer.toString( CwMidlet.gameState.mageTowerLevel ) + ' ' ) );
		CwmlTextLayout.appendImageTag( text, 58, (String)null, false );
		text.append( new StringBuffer( String.valueOf(' ') ).append( String.valueOf( CwMidlet.getCapacity() ) ).append( ' ' ).append( getUpgradeTimeLine( 4 ) ).toString() );
	}

	text.append( new StringBuffer(  ).append( CwMidlet.getString( 156 ) ).append( ": " ).append( CwMidlet.gameState.templeLevel == 0 ? CwMidlet.getString( 159 ) : Integer.toString( CwMidlet.gameState.templeLevel ) ).append( ' ' ).toString() );
	// Count the unlocked regions plus the extra entries
	int i, unlockedCount;
	// Counts selectChain entries with insured set, then adds every fallen hero. Example: two
	// insured entries and one fallen hero give 3, shown against doubleValue of the temple level.
	for( i = 0, unlockedCount = 0; i < CwMidlet.selectChain.length; i++ )
		if( CwMidlet.selectChain[i].insured )
			unlockedCount++;
	unlockedCount += CwMidlet.gameState.fallenHeroes.length;
	CwmlTextLayout.appendImageTag( text, 56, (String)null, false );
	text.append( ' ' ).append( unlockedCount ).append( '/' ).append( CwMidlet.doubleValue( CwMidlet.gameState.templeLevel ) ).append( new StringBuffer( String.valueOf(' ') ).append( getUpgradeTimeLine( 5 ) ).toString() );

	int count = CwMidlet.getMineCount();
	// A mine count of zero prints string 313 and skips the income; the mines row has no break of
	// its own, so appendNewline below ends it.
	text.append( new StringBuffer(  ).append( CwMidlet.getString( 290 ) ).append( ' ' ).append( count > 0 ? String.valueOf( count ) : CwMidlet.getString( 313 ) ).append( ' ' ).toString() );

	if( count > 0 )
	{
		CwmlTextLayout.appendImageTag( text, 17, (String)null, false );
		text.append( new StringBuffer( "  " ).append( CwMidlet.getMineIncome() ).toString() );
	}

	// Target
	CwmlTextLayout.appendNewline( text );
	text.append( new StringBuffer(  ).append( CwMidlet.getString( 355 ) ).append( " : " ).toString() );
	// A null portal shows string 356 and no coordinates or time.
	if( CwMidlet.gameState.portal == null )
		text.append( CwMidlet.getString( 356 ) );
	else
	{
		// Coordinates show Y negated, matching the position line drawn by paint; seconds 0 appends
		// string 357 instead of the remaining time.
		if( CwMidlet.gameState.portal.seconds == 0 )
			text.append( new StringBuffer(  ).append( CwMidlet.gameState.portal.mapX ).append( ";" ).append( -CwMidlet.gameState.portal.mapY ).append( ' ' ).append( CwMidlet.getString( 357 ) ).toString() );
		else
		{
			text.append( new StringBuffer(  ).append( CwMidlet.gameState.portal.mapX ).append( ";" ).append( -CwMidlet.gameState.portal.mapY ).append( ' ' ).toString() );
			text.append( new StringBuffer( String.valueOf(CwMidlet.getString( 254 )) ).append( CwMidlet.gameState.portal.getHours() > 0 ? new StringBuffer(  ).append( CwMidlet.gameState.portal.getHours() ).append( CwMidlet.getString( 255 ) ).toString() : CwMidlet.getString( 256 ) ).append( '~' ).append( 'n' ).toString() );
		}
	}

	CwmlTextLayout.appendNewline( text );
	text.append( new StringBuffer( String.valueOf(CwMidlet.getString( 253 )) ).append( " " ).toString() );
	CwmlTextLayout.appendImageTag( text, 17, (String)null, false );
	text.append( ' ' );
	// The last line has no trailing break: image 17 followed by getTotalCost().
	text.append( CwMidlet.getTotalCost() );

	// Create a dialog
	icon = CwMidlet.getCachedImage( 7 + ( CwMidlet.getAverageStat() / 3 > 2 ? 2 : CwMidlet.getAverageStat() / 3 ) );
	// The icon set just above is image 7, 8 or 9: getAverageStat() / 3 capped at 2, added to 7.
	// Example: an average of 5 gives 1 and image 8; any average from 6 up gives image 9.
	dialog = new CwmlTextLayout( text.toString() );
	dialog.layout( GameEngine.width - contentLeft, 12, true );

	// State 15 makes paint add the home coordinates line, with Y negated, beside the icon.
	MainScreen.setState( 15 );
}

public static final void showTownInfo( DataBlock block )
{
	// Kept for onResult, which reads the name for this id again on the left soft key and on
	// command 129.
	details = block;

	// Title
	title = CwMidlet.getString( 82 );

	text = new StringBuffer(  );

	// Name
	String s;
	// Precondition: details.id has an entry in mapData.names, since the result is compared without
	// a null check.
	s = (String)CwMidlet.gameState.mapData.names.get( new Integer( details.id ) );
	CwmlTextLayout.appendColor( text, 12 );
	// A name equal to string 0 is shown as strings 310 and 269 rather than string 270 and the
	// name; onResult applies the same test to choose menu 22 instead of 10.
	if( s.equals( CwMidlet.getString( 0 ) ) )
		text.append( new StringBuffer( String.valueOf(CwMidlet.getString( 310 )) ).append( CwMidlet.getString( 269 ) ).append( '~' ).append( 'n' ).toString() );
	else
		text.append( new StringBuffer(  ).append( CwMidlet.getString( 270 ) ).append( s ).append( '~' ).append( 'n' ).toString() );
	CwmlTextLayout.appendEndColor( text );

	// Description
	if( CwMidlet.gameState.mapData.descriptions.containsKey( new Integer( details.id ) ) )
	{
		text.append( CwMidlet.getString( 419 ) );
		text.append( (String)CwMidlet.gameState.mapData.descriptions.get( new Integer( details.id ) ) );
		CwmlTextLayout.appendNewline( text );
	}

	// Garrison size, image 13, then timesTen of the town's walls level, the same defence figure
	// the walls row in showStatus prints after image 13.
	text.append( new StringBuffer( String.valueOf(CwMidlet.getString( 265 )) ).append( details.garrison ).append( " " ).toString() );
	CwmlTextLayout.appendImageTag( text, 13, (String)null, false );
	text.append( " " ).append( CwMidlet.timesTen( details.wallsLevel ) );

	CwmlTextLayout.appendNewline( text );
	text.append( new StringBuffer( String.valueOf(CwMidlet.getString( 264 )) ).append( details.level ).append( '~' ).append( 'n' ).toString() );

	// Town id 0 uses image 47; others use 36 plus level / 3 capped at 2, so levels 0 to 2 give 36,
	// 3 to 5 give 37 and 6 and up give 38.
	icon = CwMidlet.getCachedImage( block.id == 0 ? 47 : 36 + ( block.level / 3 > 2 ? 2 : block.level / 3 ) );

	// Any garrison adds string 306 in color 11 under the level line.
	if( details.garrison > 0 )
	{
		CwmlTextLayout.appendColor( text, 11 );
		text.append( new String( CwMidlet.getString( 306 ) + '~' + 'n' ) );
		CwmlTextLayout.appendEndColor( text );
	}

	// Create a dialog
	dialog = new CwmlTextLayout( text.toString() );
	dialog.layout( GameEngine.width - contentLeft, 12, true );

	// State 16 makes paint show the cursor coordinates and makes FIRE open option menu 10 or 22.
	MainScreen.setState( 16 );
}

public static final void showMineInfo( ItemInfo item )
{
	// Title
	title = CwMidlet.getString( 289 );

	// Text
	text = new StringBuffer(  );

	// Icon
	icon = CwMidlet.getCachedImage( 62 );

	String s;
	ItemSlot interaction;
	// The same isOwned check at the map cursor also picks, in paint, which 32 pixel half of image
	// 62 is drawn, so text and icon match.
	if( MapScreen.mapState.isOwned( MapScreen.cursorX, MapScreen.cursorY ) )
		text.append( CwMidlet.getString( 291 ) );
	else
	{
		text.append( CwMidlet.getString( 270 ) );
		s = "";
		// Looks up the stack at the packed cursor point; with none, s stays empty and no owner
		// name is fetched.
		if( ( interaction = (ItemSlot)CwMidlet.gameState.mapData.stacks.get( CwMidlet.packPoint( MapScreen.cursorX, MapScreen.cursorY ) ) ) != null )
			s = (String)CwMidlet.gameState.mapData.names.get( new Integer( interaction.ownerId ) );
		text.append( s.equals( CwMidlet.getString( 0 ) ) ? CwMidlet.getString( 313 ) : s );
	}

	CwmlTextLayout.appendNewline( text );
	text.append( CwMidlet.getString( 292 ) );
	text.append( item.code );
	CwmlTextLayout.appendNewline( text );
	CwmlTextLayout.appendColor( text, 11 );
	text.append( CwMidlet.getString( 293 ) );
	// Income here comes from this item's code and map position, not from the totals getMineIncome
	// returns in showStatus.
	text.append( CwMidlet.computeMineIncome( item.code, item.mapX, item.mapY ) );
	text.append( CwMidlet.getString( 294 ) );
	CwmlTextLayout.appendNewline( text );
	CwmlTextLayout.appendEndColor( text );

	// Create a dialog
	dialog = new CwmlTextLayout( text.toString() );
	dialog.layout( GameEngine.width - contentLeft, 12, true );
	// State 30 makes FIRE open menu 9, the left soft key show help topic 62, and paint pick the
	// icon half.
	MainScreen.setState( 30 );
}

public static final void showPortalInfo( ItemInfo item )
{
	String s = null;
	// Column offset into image 48 for the icon; see the cases below.
	int iconOffset = 0;
	
	title = CwMidlet.getString( 355 );

	text = new StringBuffer(  );

	// gameState.portal must be set here; it is read without a null check.
	if( CwMidlet.gameState.portal.mapX == item.mapX && CwMidlet.gameState.portal.mapY == item.mapY )
	{
		// A tile at gameState.portal's position shows string 379 and keeps offset 0.
		text.append( CwMidlet.getString( 379 ) );
		iconOffset = 0;
	}
	else
	{
		text.append( CwMidlet.getString( 270 ) );
		s = (String)CwMidlet.gameState.mapData.names.get( new Integer( item.nameId ) );
		text.append( s.equals( CwMidlet.getString( 0 ) ) ? CwMidlet.getString( 313 ) : s );

		CwmlTextLayout.appendNewline( text );
		if( CwMidlet.gameState.mapData.descriptions.containsKey( new Integer( item.nameId ) ) )
		{
			text.append( CwMidlet.getString( 419 ) );
			text.append( (String)CwMidlet.gameState.mapData.descriptions.get( new Integer( item.nameId ) ) );
			CwmlTextLayout.appendNewline( text );
		}
		// Any other portal tile shows its owner name and description, and uses offset 64.
		iconOffset = 64;
	}

	if( item.count == 0 ) 
		iconOffset += 32;

	// The icon is one 32 by 32 cell of image 48 at x offset iconOffset: 0 for the current target, 64
	// otherwise, plus 32 when count is 0. Another tile with count 0 therefore uses offset 96.
	icon = Image.createImage(CwMidlet.getCachedImage( 48 ), iconOffset, 0, 32, 32, Sprite.TRANS_NONE );

	CwmlTextLayout.appendNewline( text );
	text.append( CwMidlet.getString( 370 ) );
	text.append( item.code );
	CwmlTextLayout.appendNewline( text );

	// The count line appears only for a positive count; a zero count is shown by the icon offset
	// instead.
	if( item.count > 0 )
	{
		text.append( CwMidlet.getString( 162 ) );
		text.append( item.count );
		CwmlTextLayout.appendNewline( text );
	}

	CwmlTextLayout.appendColor( text, 11 );
	text.append( CwMidlet.getString( 380 ) );
	CwmlTextLayout.appendNewline( text );
	CwmlTextLayout.appendEndColor( text );

	// Create a dialog
	dialog = new CwmlTextLayout( text.toString() );
	dialog.layout( GameEngine.width - contentLeft, 12, true );
	// State 44 makes the left soft key show help topic 51 and FIRE open menu 9.
	MainScreen.setState( 44 );
}

/**
 * Draws money, gold and action points along the bottom edge after images 17, 14 and 58, the same
 * icon to value pairing the portal form uses for its costs of 200, 3 and 10.
 */
public static void drawResourceBar(  )
{
	Graphics g;

	g = GameCanvasView.graphics;

	g.setColor( 13279744 );

	// Retrieve images to display
	Image starImage = CwMidlet.getCachedImage( 17 );
	Image boltImage = CwMidlet.getCachedImage( 14 );
	Image manaImage = CwMidlet.getCachedImage( 58 );

	// Retrieve numbers to draw
	String scoreStr = Integer.toString( CwMidlet.gameState.money );
	String boltStr = Integer.toString( CwMidlet.gameState.gold );
	String manaStr = Integer.toString( CwMidlet.gameState.actionPoints );

	// Compute position of bar elements
	Font f   = ItemListCanvas.labelFont;
	int h = f.getHeight();
	int spacing = 5;

	// Sum of the three value widths, the three icon widths and three spacings, used only to center
	// the bar. Example: screen width 176 and total_width 120 give x = 28.
	int total_width = f.stringWidth( scoreStr ) + spacing + starImage.getWidth() + spacing + manaImage.getWidth() + f.stringWidth( manaStr ) + spacing + boltImage.getWidth() + f.stringWidth( boltStr );

	int x = ( GameEngine.width - total_width ) / 2;
	// Text is bottom-anchored on the last pixel row; icons are vertically centered half a font
	// height above it, so each icon sits level with its number.
	int y = GameEngine.height - 1;

	// Draw bar: icons
	g.setFont( f );
	g.drawImage( starImage, x, y - h / 2, Graphics.LEFT | Graphics.VCENTER );
	// Each number starts 2 pixels after its icon, and the next icon starts spacing pixels after
	// the number.
	x += 2 + starImage.getWidth();
	g.drawString( scoreStr, x, y, Graphics.LEFT | Graphics.BOTTOM );

	x += spacing + f.stringWidth( scoreStr );
	g.drawImage( boltImage, x, y - h / 2, Graphics.LEFT | Graphics.VCENTER );
	x += 2 + boltImage.getWidth();
	g.drawString( boltStr, x, y, Graphics.LEFT | Graphics.BOTTOM );

	x += spacing + f.stringWidth( boltStr );
	g.drawImage( manaImage, x, y - h / 2, Graphics.LEFT | Graphics.VCENTER );
	x += 2 + manaImage.getWidth();
	g.drawString( manaStr, x, y, Graphics.LEFT | Graphics.BOTTOM );
}

public final boolean update( )
{
	// Delegates keys to the dialog and always returns true.
	dialog.handleKeys();
	return true;
}

public final void paint( )
{
	Graphics g;

	g = GameCanvasView.graphics;

	// Clear background
	g.setColor( 0 );
	// Each step paints over the previous one, and drawResourceBar runs last so the bottom bar sits
	// above the dialog.
	g.fillRect( 0, 0, GameEngine.width, GameEngine.height );

	// Title background
	g.setColor( 2498048 );
	g.fillRect( 0, 0, GameEngine.width, lineHeight );

	// Draw frame
	g.setColor( 7363342 );
	// The frame stops 18 pixels above the bottom edge, leaving that strip for drawResourceBar.
	g.drawRect( 0, 0, GameEngine.width - 1, GameEngine.height - 18 );
	// Divider at the same height as the bottom of the filled title background.
	g.drawLine( 0, lineHeight, GameEngine.width, lineHeight );

	// Draw title
	g.setColor( 0xFF7D00 );
	g.setFont( boldFont );
	g.drawString( title, GameEngine.centerX, titleY, Graphics.TOP | Graphics.HCENTER );

	// Draw icon
	g.setColor( 0xCAA200 );
	g.setFont( smallFont );
	// The icon's top is one pixel below the title bar.
	int iconY = (titleY + lineHeight) + 1;
	// Icon and coordinate text share iconY; the text starts after the 32 pixel icon plus a 5 pixel
	// gap.
	int textX = marginX;
	// State 30 picks the left or right 32 pixel half of the icon by the same cell check as
	// showMineInfo; state 42 draws its first cell; other states draw the whole icon.
	if( MainScreen.getState() == 30 )
		g.drawRegion( icon, MapScreen.mapState.isOwned( MapScreen.cursorX, MapScreen.cursorY ) ? 0 : 32, 0, 32, 32, Sprite.TRANS_NONE, textX, iconY, Graphics.LEFT | Graphics.TOP );
	else if( MainScreen.getState() == 42 )
		g.drawRegion( icon, 0, 0, 32, 32, Sprite.TRANS_NONE, textX, iconY, Graphics.LEFT | Graphics.TOP );
	else
		g.drawImage( icon, textX, iconY, Graphics.LEFT | Graphics.TOP );
	textX += 32 + 5;
	if( MainScreen.getState() == 15 )
		g.drawString( new StringBuffer( String.valueOf(CwMidlet.getString( 268 )) ).append( CwMidlet.gameState.homeX ).append( "; " ).append( -CwMidlet.gameState.homeY ).toString(), textX, iconY + 24 - smallFont.getHeight() / 2, Graphics.LEFT | Graphics.TOP );
	else if( MainScreen.getState() == 16 )
		g.drawString( new StringBuffer( String.valueOf(CwMidlet.getString( 268 )) ).append( MapScreen.cursorX ).append( "; " ).append( -MapScreen.cursorY ).toString(), textX, iconY + 24 - smallFont.getHeight() / 2, Graphics.LEFT | Graphics.TOP );
	else if( MainScreen.getState() != 42 )
		g.drawString( new StringBuffer( String.valueOf(CwMidlet.getString( 268 )) ).append( MapScreen.cursorX ).append( "; " ).append( -MapScreen.cursorY ).toString(), textX, iconY + 16 - smallFont.getHeight() / 2, Graphics.LEFT | Graphics.TOP );

	// Draw the dialog
	dialog.paint( g, contentLeft, contentTop, GameEngine.width - contentLeft - marginY, GameEngine.height - contentTop - 20 );

	drawResourceBar(  );
}

public final void onAction( int cmd )
{
}

public final void handleKey( int keyCode, int gameAction, byte dx, byte dy )
{
	// navigate gets the key first; only keys it does not use reach the FIRE check, which acts like
	// the left soft key.
	if( !dialog.navigate(keyCode, gameAction, dx, dy) )
	{
		if( gameAction == Canvas.FIRE )
		{
			onResult( 1001, null );
			return;
		}
		// Ignore diagonal input.
		if( dx * dy != 0 )
			return;
	}
}

public final void onResult( int cmd, Component cmdSrc )
{
	// 1001 also arrives from FIRE through handleKey, so both open the menu chosen by state below.
	if( cmd == 1001 )
	{
		// Left soft key
		if( MainScreen.getState() == 16 )
		{
			// Get the name
			String s = (String)CwMidlet.gameState.mapData.names.get( new Integer( details.id ) );
			// Valid?
			if( !s.equals( CwMidlet.getString( 0 ) ) )
				MainScreen.showOptionMenu( 10, MainScreen.getMenuKind() );
			else
				MainScreen.showOptionMenu( 22, MainScreen.getMenuKind() );
		}
		else if( MainScreen.getState() == 42 )
			MainScreen.showOptionMenu( 23, MainScreen.getMenuKind() );
		else
			MainScreen.showOptionMenu( 9, MainScreen.getMenuKind() );
	}
	else if( cmd == 1002 )
	{
		// Right soft key
		MainScreen.setState( 2 );
	}
	else if( cmd == 129 )
	{
		// details is set only by showTownInfo.
		String s = (String)CwMidlet.gameState.mapData.names.get( new Integer( details.id ) );
		// Opens the compose form with the town name only when the id has a name.
		if( s != null)
			CwMidlet.inputForm.openCompose( s, 0 );
	}
	else if( cmd == 1012 )
	{
		// Help topic by state: 62 for the mine panel, 51 for the portal tile panel, 8 otherwise.
		if( MainScreen.getState() == 30 )
			CwMidlet.textView.showTopic( 62 );
		else if( MainScreen.getState() == 44 )
			CwMidlet.textView.showTopic( 51 );
		else
			CwMidlet.textView.showTopic( 8 );
	}
	// Checked on its own after the chain above; 366 matches none of those commands, so only this
	// block runs for it.
	if( cmd == 366 ) 
	{
		// Read the entered coordinates
		InputField field;
		// Both fields are stored into the destination before any check, so a rejected move keeps
		// the entered values. A field that is empty or not a decimal integer shows message 375.
		try
		{
			// Example: entering 12 and -7 stores mapX 12 and mapY -7, and if the checks below pass
			// the request is sent with Y 7.
			if( ( field = dialog.findInput( "xcoord" ) ) != null )
				CwMidlet.gameState.destination.mapX = Integer.valueOf( field.getText() ).intValue();
			if( ( field = dialog.findInput( "ycoord" ) ) != null )
				CwMidlet.gameState.destination.mapY = Integer.valueOf( field.getText() ).intValue();
		}
		catch( NumberFormatException e )
		{
			MainScreen.showErrorId( 375 );
			return;
		}

		// Enough resources?
		if( CwMidlet.gameState.actionPoints < 10 || CwMidlet.gameState.money < 200 || CwMidlet.gameState.gold < 3 )
			MainScreen.offerGemPurchase();
		else
		// Destination valid?
		if( CwMidlet.gameState.homeX < CwMidlet.gameState.destination.mapX )
			MainScreen.showErrorId( 381 );
		else
		{
			// Reached only when actionPoints, money and gold meet the shown costs and the destination X
			// is not beyond homeX; Y is sent negated.
			CwMidlet.requestWorker.queueBuildPortal( CwMidlet.sessionId, CwMidlet.gameState.destination.mapX, -CwMidlet.gameState.destination.mapY  );
		}
	}
}

public final void reset( )
{
	//Set the commands for this menu
	GameEngine.setBottomRightImage( 0, 1002 );
	// Only states 15, 16, 42, 30 and 44 change the left soft key; any other state keeps its
	// previous image and command. 15, 16 and 42 map it to 1001, which onResult turns into an
	// option menu; 30 and 44 map it to 1012, the help topic.
	switch( MainScreen.getState() )
	{
		case 15:
			GameEngine.setBottomLeftImage( 1, 1001 );
			break;
		case 16:
		case 42:
			GameEngine.setBottomLeftImage( 1, 1001 );
			break;
		case 30:
		case 44:
			GameEngine.setBottomLeftImage( 3, 1012 );
			break;
	}
}
}
