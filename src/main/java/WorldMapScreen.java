/*
 * A zoomed-out map screen that draws a title above a grid of 10-pixel cells. Each cell holds a
 * terrain thumbnail cut from MapScreen.tileImages and an optional marker for item stacks, home,
 * towns, mines, portals and the select chain. start takes the centre from MapScreen's cursor,
 * refreshGrid builds the cell arrays from CwMidlet game state around that centre, and paint only
 * reads them. Key presses and the repeat driven by update either move a cell cursor or scroll the
 * centre and rebuild the grid. FIRE returns to state 2 with MapScreen's cursor on the chosen map
 * cell. Nearly all state is static and shared by instances, and initResources reallocates it on
 * every construction and start.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

	public final class WorldMapScreen implements Screen
	{
	private static Font               smallFont;
	private static Font               font;
	private static Image[]            bitmaps;
	/**
	 * Cells across the screen; the +1 covers a partly visible last column. The cell arrays carry
	 * two spare columns and rows beyond these counts.
	 */
	private static int                columns     = 0;
	private static int[][][]          cellData;
	private static boolean[][]        revealed;
	private static int[][][]          nextCellData;
	private static boolean[][]        nextRevealed;
	/**
	 * The pixel y of the first grid row, just below the title band.
	 */
	private static int                gridTop     = 0;
	private static int                titleHeight = 0;
	private static String             titleText   = null;
	/**
	 * False while refreshGrid is waiting for tiles; update retries until it turns true, and paint
	 * keeps showing the previous arrays meanwhile.
	 */
	private static boolean            gridReady = false;
	/**
	 * Counts update ticks in steps of speed; every multiple of 5 fires one repeat move.
	 */
	private        int                frameCount;
	/**
	 * The direction replayed by update; set only when a key press moves the cursor, and cleared by
	 * onAction.
	 */
	private        int                repeatX;
	private        int                repeatY;
	/**
	 * The cursor cell within the grid, in column and row units.
	 */
	private        int                regionCursorX;
	private        int                regionCursorY;
	/**
	 * The map coordinate shown at the grid centre.
	 */
	private static int                mapCenterX  = 0;
	private static int                mapCenterY  = 0;
	/**
	 * Adding these to a map coordinate gives its grid cell; subtracting them goes back.
	 */
	private static int                offsetX     = 0;
	private static int                offsetY     = 0;
	private static int                rows        = 0;
	/**
	 * Added to frameCount on each tick; it grows from 1 to at most 4 while a repeat runs.
	 */
	private static int                speed       = 1;
	
	
	public WorldMapScreen()
	    {
	        this.frameCount      = 0;
	        this.repeatX         = 0;
	        this.repeatY         = 0;
	        this.regionCursorX   = 0;
	        this.regionCursorY   = 0;
	        initResources ();
	    }

	    private static void initResources()
	    {
	        // Small plain here, medium bold below for the title.
	        smallFont  = Font.getFont ( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );
	        font       = Font.getFont ( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
	        // Worked sizes: a 240 by 320 screen with a 16-pixel title font gives titleHeight 20,
	        // gridTop 22, 25 columns and 30 rows.
	        titleHeight = font.getHeight () + 4;
	        gridTop    = 2 + titleHeight;
	        columns    = (GameEngine.width / 10) + 1;
	        rows       = ((GameEngine.height - gridTop) / 10) + 1;
	        cellData        = new int[(columns + 2)][(rows + 2)] [3];
	        
	        revealed         = new boolean[(columns + 2)][(rows + 2)];
	        nextCellData        = new int[(columns + 2)][(rows + 2)][3];
	        nextRevealed    = new boolean[(columns + 2)][(rows + 2)];
	        speed          = 1;
	        bitmaps          = new Image[MapScreen.tileImages.length];
	        for ( int i = 0; i < bitmaps.length; i++ )
	        {
	            // Cuts a 10 by 10 thumbnail from each tile. offset is 5 rows above the vertical
	            // middle, and x is offset pixels in from a point 32 pixels left of the right edge;
	            // e.g. a 64 by 32 tile gives offset 11 and x 43. Tiles too small for that region
	            // make createImage throw.
	            int offset = (MapScreen.tileImages[i].getHeight () / 2) - 5;
	            int x = (MapScreen.tileImages[i].getWidth () - 32) + offset;
		        bitmaps[i] = Image.createImage ( MapScreen.tileImages[i], x, offset, 10, 10, Sprite.TRANS_NONE );
	        }
	    }

	    private static  boolean refreshGrid()
	    {
	        // If requestMissingTiles holds for the visible span widened by 3 cells each side, nothing is
	        // rebuilt and false is returned; update() then retries every frame.
	        if ( CwMidlet.requestMissingTiles (
	                (short) ((mapCenterX - (columns / 2)) - 3), 
	                (short) ((mapCenterY - (rows / 2)) - 3), 
	                (short) ((mapCenterX + (columns / 2)) + 3),
	                (short) ((mapCenterY + (rows / 2)) + 3)) )
	        {
	            return false;
	        }
	        else 
	        {
		        // Chosen so that mapCenterX lands in column columns/2; e.g. centre 100 with 25
		        // columns gives offsetX -88, and map x 100 maps to column 12.
		        offsetX = (-mapCenterX) + (columns / 2);
		        offsetY = (-mapCenterY) + (rows / 2);
		        // Built in fresh arrays and swapped in only at the end, so cellData and revealed
		        // are always replaced together by a complete grid.
		        nextCellData         = new int[columns + 2][rows + 2][3];
		        nextRevealed     = new boolean[columns + 2][rows + 2];
		        short mapX ;
		        short mapY;
		        // per cell: [0] terrain, [1] marker shape, [2] marker color
		        for ( int x = 0; x < columns; x++ )
		        {
		            for ( int y = 0; y < rows; y++ )
		            {
		            	mapX = (short) (x - offsetX);
		            	mapY = (short) (y - offsetY);
		            	// Unrevealed cells are still filled in, but paint draws them black.
		            	nextRevealed[x][y] = CwMidlet.isNearOwnUnit ( mapX, mapY );
		            	int terrain = CwMidlet.getTileValue ( mapX, mapY );
			            if ( terrain < bitmaps.length )
			            {
			                // An out-of-range terrain value leaves 0 in the fresh array, so tile 0
			                // is drawn for that cell.
			                nextCellData[x][y][0] = CwMidlet.getTileValue ( mapX, mapY );
			            }
			            else 
			            {	                                               
			            	// terrain value out of range
			                System.out.println ( new StringBuffer( "wrong terrain at : " ).append ( mapX ).append ( ':' ).append ( mapY ).toString () );
			            }
			            Long pos = CwMidlet.packPoint ( mapX, mapY );
			            if ( CwMidlet.gameState.mapData.stacks.containsKey ( pos ) )
			            {
			                // The stack marker is red when the stack has a nonzero ownerId and
			                // grey otherwise.
			                nextCellData[x][y][1] = 2;
			                ItemSlot itemSlot = (ItemSlot) CwMidlet.gameState.mapData.stacks.get ( pos );
			                nextCellData[x][y][2]  = (itemSlot.ownerId != 0) ? 0xFF2222 : 0xAAAAAA;
			            }
			              
			            // Later tests overwrite earlier marks. The else-if chain hangs off the
			            // portal test, so a town, mine or portal replaces the home mark
			            // but not the own portal mark.
			            if ( CwMidlet.gameState.homeX == mapX && CwMidlet.gameState.homeY == mapY )
			            {
			                nextCellData[x][y][1] = 1;
			                nextCellData[x][y][2]  = 170;
			            }
			            if ( CwMidlet.gameState.portal != null && CwMidlet.gameState.portal.mapX == mapX && CwMidlet.gameState.portal.mapY == mapY )
			            {
			                nextCellData[x][y][1] = 4;
			                nextCellData[x][y][2]  = 170;
			            }
			            else if ( CwMidlet.gameState.mapData.towns.containsKey ( pos ) )
			            {
			                DataBlock dataBlock = (DataBlock) CwMidlet.gameState.mapData.towns.get ( pos );
			                nextCellData[x][y][1] = 1;
			                nextCellData[x][y][2]  = (dataBlock.id != 0) ? 0xFF2222 : 0xAAAAAA;
			            }
			            else if ( CwMidlet.gameState.mapData.mines.containsKey ( pos ) )
			            {
			                // Markers and towers keep a colour set earlier on this cell, such as
			                // an item's or the home's; otherwise grey.
			                if ( nextCellData[x][y][1] == 0 )
			                {
			                    nextCellData[x][y][2]  = 0xAAAAAA;
			                }
			                nextCellData[x][y][1] = 3;
			            }
			            else if ( CwMidlet.gameState.mapData.portals.containsKey ( pos ) )
			            {
			                if ( nextCellData[x][y][1] == 0 )
			                {
			                    nextCellData[x][y][2]  = 0xAAAAAA;
			                }
			                nextCellData[x][y][1] = 4;
			            }
		            }
		        }
		        // Each select chain record inside the grid gets colour 170; it keeps any marker
		        // shape already there and otherwise takes shape 2.
		        for ( int i = 0; i < CwMidlet.selectChain.length; i++ )
		        {
		        	ExtendedRecord record = CwMidlet.selectChain[i];
	                int mx = record.mapX + offsetX;
	                int my = record.mapY + offsetY;
	                // Bounds use cellData's size, columns+2 by rows+2, which is the same as
	                // nextCellData's.
	                if ( mx >= 0 && mx < cellData.length && my >= 0 && my < cellData[0].length )
	                {
	                    if ( nextCellData[mx][my][1] == 0 )
	                    {
	                        nextCellData[mx][my][1] = 2;
	                    }
	                    nextCellData[mx][my][2] = 170;
	                }
		        }
		        revealed = nextRevealed;
		        cellData = nextCellData;
		        return true;
	        }
	        
	    }

	     public final void start()
	    {
	        initResources ();
	        CwMidlet.hintCounter.add ( 499, 1 );
	        titleText = CwMidlet.getString ( 57 );
	        MainScreen.setState ( 39 );
	        mapCenterX = MapScreen.cursorX;
	        mapCenterY = MapScreen.cursorY;
	        // The cursor starts on the centre cell, which shows mapCenterX, mapCenterY.
	        this.regionCursorX = columns / 2;
	        this.regionCursorY = rows / 2;
	        // If tiles are still missing, gridReady stays false and update keeps retrying.
	        gridReady = refreshGrid ();
	    }

	     public final boolean update()
	    {
	        if ( !gridReady )
	        {
	            gridReady = refreshGrid ();
	        }
	        this.frameCount += speed;
	        // frameCount advances by speed, so some multiples of 10 are skipped. From 0, speed 1
	        // reaches 10 and becomes 2; steps 12..20 make it 3; steps 23..50 make it 4, and at 4
	        // it stops growing.
	        if ( this.frameCount % 10 == 0 && speed <= 3 )
	        {
	            speed++;
	        }
	        if ( this.frameCount % 5 == 0 )
	        {
	            // Passes keyPress false so frameCount keeps growing; with both repeat values at 0
	            // the call changes nothing.
	            move ( this.repeatX, this.repeatY, false );
	        }
	        return true;
	    }

	     public final void paint()
	    {
	        Graphics graphics = GameCanvasView.graphics;
	        graphics.setColor ( 0 );
	        graphics.setFont ( smallFont );
	        graphics.fillRect ( 0, 0, GameEngine.width, GameEngine.height );
	        graphics.setColor ( 16743680 );
	        graphics.setFont ( font );
	        graphics.drawString ( titleText, GameEngine.centerX, 2, Graphics.TOP | Graphics.HCENTER );
	        graphics.setColor ( 921102 );
	        graphics.setFont ( smallFont );
	        // The grid background; cells then draw over it, and unrevealed ones are painted black.
	        graphics.fillRect ( 0, gridTop, GameEngine.width, GameEngine.height - gridTop ); 
	        
	        for ( int col = 0; col < columns; col++ )
	        {
	            for ( int row = 0; row < rows; row++ )
	            {
		            // Cells with revealed false are painted black, hiding terrain and marks.
		            if ( revealed[col][row] )
		            {
		                if ( cellData[col][row][0] < bitmaps.length )
		                {
		                    graphics.drawImage ( bitmaps[cellData[col][row][0]], col * 10, gridTop + (row * 10), Graphics.TOP | Graphics.LEFT );
		                }
		                if ( cellData[col][row][1] != 0 )
		                {
		                    graphics.setColor ( cellData[col][row][2] );
		                    // Shape 1 is three 2-pixel squares over a 6 by 5 block, 2 is a 5-pixel
		                    // disc, and 3 and 4 are the same triangle, told apart only by colour.
		                    if ( cellData[col][row][1] == 1 )
		                    {
		                        graphics.fillRect ( (col * 10) + 1, gridTop + (row * 10) + 2, 2, 2 );
		                        graphics.fillRect ( (col * 10) + 4, gridTop + (row * 10) + 2, 2, 2 );
		                        graphics.fillRect ( (col * 10) + 7, gridTop + (row * 10) + 2, 2, 2 );
		                        graphics.fillRect ( (col * 10) + 2, gridTop + (row * 10) + 4, 6, 5 );
		                    }
		                    else if (cellData[col][row][1] == 2)
		                    {
		                        graphics.fillArc ( (col * 10) + 2, gridTop + (row * 10) + 2, 5, 5, 0, 360 );
		                    }
		                    else if (cellData[col][row][1] == 3)
		                    {
		                        graphics.fillTriangle ( col * 10, (gridTop + (row * 10) + 10) - 2, (col * 10) + 10, (gridTop + (row * 10) + 10) - 2, (col * 10) + 5, (gridTop + (row * 10) + 5) - 2 );
		                    }
		                    else if (cellData[col][row][1] == 4)
		                    {
		                        graphics.fillTriangle ( col * 10, (gridTop + (row * 10) + 10) - 2, (col * 10) + 10, (gridTop + (row * 10) + 10) - 2, (col * 10) + 5, (gridTop + (row * 10) + 5) - 2 );
		                    }
		                }
		            }
		            else 
		            {
		                graphics.setColor ( 0 );
		                graphics.fillRect ( col * 10, gridTop + (row * 10), 10, 10 );
		            }
	            }
	        } 
	        
	        graphics.setColor ( 65280 );
	        // A 12-pixel square outline just around the cursor cell.
	        graphics.drawRect ( (this.regionCursorX * 10) - 1, (gridTop + (this.regionCursorY * 10)) - 1, 11, 11 );
	    }

	     public final void onAction( int keyCode )
	    {
	        this.repeatX = 0;
	        this.repeatY = 0;
	        // Stops the repeat and resets speed, so the next held key starts slow again.
	        speed = 1;
	    }

	     public final void handleKey( int keyCode, int gameAction, byte dx, byte dy )
	    {
	        if ( gameAction == Canvas.FIRE )
	        {
	            // FIRE does the same as command 1001.
	            onResult ( 1001, null );
	        }
	        else 
	        {
	            move ( dx, dy, true );
	        }
	    }

	    /**
	     * The cursor moves only while its new position stays within 1..columns-1 (rows likewise);
	     * otherwise the delta scrolls the map centre and rebuilds the grid. Only a key press (keyPress)
	     * records the repeat direction and restarts frameCount.
	     */
	    private void move( int deltaX, int deltaY, boolean keyPress )
	    {
	        int dx = deltaX;
	        int dy = deltaY;
	        int scrollX = 0;
	        int scrollY = 0;
	        // With 25 columns the cursor can sit in columns 1 to 24; from 24, dx +1 reaches 25, so
	        // the map scrolls one cell instead.
	        if (dx == 0 || this.regionCursorX + dx <= 0 || this.regionCursorX + dx >= columns)
	        {
	        	scrollX = dx;
	        }
	        else
	        {
	            this.regionCursorX += dx;
	            // Scroll steps never record a repeat direction, so repeatX keeps its earlier value
	            // while the map scrolls.
	            if ( keyPress )
	            {
	                this.repeatX    = deltaX;
	                this.frameCount = 0;
	            }
	        }
	        
	        if (dy == 0 || this.regionCursorY + dy <= 0 || this.regionCursorY + dy >= rows)
	        {
	        	scrollY = dy;
	        }
	        else
	        {
	            this.regionCursorY += dy;
	            if ( keyPress )
	            {
	                this.repeatY    = deltaY;
	                this.frameCount = 0;
	            }
	        }
	        
	        if (scrollX != 0 || scrollY != 0)
	        {
	            mapCenterX += scrollX;
	            mapCenterY += scrollY;
	            // Each scroll step rebuilds the whole grid; if tiles are missing, the arrays and
	            // offsets stay from the last build until update succeeds.
	            gridReady = refreshGrid ();
	        }
	    }

	     public final void onResult(int command, Component source)
	    {
	        if ( command == 1001 )
	        {
	            MainScreen.setState ( 2 );
	            MapScreen.moveCursorTo (
	                    (short) (this.regionCursorX - offsetX), 
	                    (short) (this.regionCursorY - offsetY), false );
	        }
	        else if (command == 1002 )
	        {
	            MainScreen.setState ( 2 );
	        }
	    }

	     public final void reset()
	    {
	        // The right corner gets (0, 1002) and the left (5, 1001); 1001 and 1002 are the two
	        // commands onResult handles.
	        GameEngine.setBottomRightImage ( 0, 1002 );
	        GameEngine.setBottomLeftImage ( 5, 1001 );
	    }
	}
