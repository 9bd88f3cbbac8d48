/*
 * A single-line text entry component. It paints a filled box holding the text, or one asterisk per
 * character in password mode, plus a blinking caret while highlighted. Actual editing is handed to
 * CwMidlet.inputForm.showTextPrompt when an activating key arrives. setText replaces the text,
 * moves the caret to its end and asks the owning CwmlTextLayout to refresh. paint drives the blink
 * from the system clock alone, so the caret changes only when paint is called. getMarkup,
 * getMarkupStart and getMarkupEnd write the field's settings back out as layout markup.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class InputField extends Component
{
    String label;
	/**
	 * Never null after construction, which maps null to an empty string; setText has no such
	 * guard, so setText(null) throws at length().
	 */
	private        String                text = new String();
	private        Font                  font = null;
	private        int                   lineHeight = 0;
	private        CwmlTextLayout                 owner;

	private int inputMode;
	private int maxChars;
	/**
	 * Always set to the end of the text; updateCaretX turns it into the pixel offset caretX.
	 */
	private int caretPos;
	/**
	 * Gates caret drawing together with caretVisible and highlighted; paint only ever sets it back
	 * to true.
	 */
	private boolean caretEnabled;
	private long lastBlinkTime;
	private boolean caretVisible;
	private long idleTimeout;
	private long lastKeyTime;
	private int caretX;
	
	/**
	 * Minimum milliseconds between caret toggles; with 500, a caret last toggled at time 1000
	 * flips on the first paint after 1500.
	 */
	private long blinkInterval;
        

  public InputField( String label, String text, int maxChars, int heightCap, Font font, int inputMode, CwmlTextLayout owner )
	    {
	        super ( true );
	        new StringBuffer ();
	        this.lineHeight = 0;
	        this.lastKeyTime = 0;
	        this.idleTimeout = 500;
	        this.caretPos = 0;
	        this.caretX = 0;
	        this.caretVisible = true;
	        this.blinkInterval = 500;
	        this.lastBlinkTime = 0;
	        this.caretEnabled = true;
	        this.maxChars = maxChars;
	        this.owner = owner;
	        this.font = font;
	        this.inputMode = inputMode;
	        this.text = text != null ? text : "";
	        new StringBuffer ( this.text );
	        this.label = label;
	        // font must be non-null; its height sets both the caret length and the box height.
	        this.lineHeight  = this.font.getHeight ();
	        this.itemHeight        = this.font.getHeight ();
	        // The box fits maxChars wide letters plus 3 pixels; e.g. a 'W' of 7 pixels and
	        // maxChars 10 give 73.
	        this.itemWidth        = (this.font.charWidth ( 'W' ) * this.maxChars) + 3;
	        this.caretPos = this.text.length ();
	        updateCaretX ( this.text );
	    }

  public final String getFieldLabel ()
  {
     return label;
  }
	     public final void setText( String str )
	    {
	        this.text = str;
	        new StringBuffer ( this.text );
	        this.caretPos = this.text.length ();
	        updateCaretX ( this.text );
	        this.owner.refresh ();
	    }

	     public final String getText()
	    {
	        return this.text;
	    }

	    private void updateCaretX( String str )
	    {
	        // Measures the prefix up to caretPos, so str must be at least caretPos long; the
	        // password string has the text's length, so either form fits.
	        this.caretX = this.font.stringWidth ( str.substring ( 0, this.caretPos ) );
	    }

	     public final void paint( Graphics graphics, int x, int y )
	    {
	        // Drawing uses local coordinates; the translation is undone at the end even when the
	        // field is hidden.
	        graphics.translate ( x, y );
	        if ( this.visible )
	        {
	            if ( this.highlighted )
	            {
	                long currentTimeMillis = System.currentTimeMillis ();
		            if ( (this.lastBlinkTime + this.blinkInterval) < currentTimeMillis )
	                {
	                    this.caretVisible = !this.caretVisible;
	                    this.lastBlinkTime = currentTimeMillis;
	                }
	                // caretEnabled comes back once idleTimeout has passed since lastKeyTime.
	                if ( !this.caretEnabled && (this.lastKeyTime + this.idleTimeout) < currentTimeMillis )
	                {
	                    this.caretEnabled = true;
	                }
	                // palette[12] fills a highlighted box and palette[3] a normal one; the text is
	                // then drawn in black at x 2.
	                graphics.setColor ( CwmlTextLayout.palette[12] );
	            }
	            else 
	            {
	            	graphics.setColor ( CwmlTextLayout.palette[3] );
	            }
	            
	            graphics.fillRect ( 0, 0, this.itemWidth, this.itemHeight );
	            graphics.setFont ( this.font );
	            graphics.setColor ( 0 );
	            // A password shows one '*' per character, and the caret is measured on that.
	            if ( this.inputMode == TextField.PASSWORD )
	            {
	                StringBuffer stringBuffer = new StringBuffer ();
	                for ( int i = 0; i < this.text.length (); i++ )
	                {
	                    stringBuffer.append ( '*' );
	                }
	                graphics.drawString ( stringBuffer.toString (), 2, 0, Graphics.TOP | Graphics.LEFT );
	                updateCaretX ( stringBuffer.toString () );
	            }
	            else 
	            {
	            	graphics.drawString ( this.text, 2, 0, Graphics.TOP | Graphics.LEFT );
	                updateCaretX ( this.text );
	            }
	            
	            if ( this.caretVisible && this.caretEnabled && this.highlighted )
	            {
	                // A vertical caret line from y 2 down to the font height, at caretX.
	                graphics.drawLine ( this.caretX, 2, this.caretX, this.lineHeight );
	            }
	           
	        }
	         graphics.translate ( -x, -y );
	    }

	     public final boolean handleKey( int keyCode, int action )
	    {
	        // Digits other than 2 and 8, '#', '*' or FIRE open the input editor; keys 2 and 8
	        // return false and stay with the caller.
	        if (   (keyCode >= '0' && keyCode <= '9' && keyCode != '8' && keyCode != '2' ) || 
	               keyCode == '#' || 
	               keyCode == '*' || 
	               action == Canvas.FIRE )
	        {
	            // Passes the current text, this field, maxChars and inputMode, so the prompt
	            // starts from the shown value with the same limits.
	            CwMidlet.inputForm.showTextPrompt ( this.text, this, this.maxChars, this.inputMode );
	            return true;
	        }
	        else
	        {
	        	 return false;
	        }
	    }

	     public final String getMarkup()
	    {
	        StringBuffer buffer = new StringBuffer ();
	        // The whole field is formatted by CwmlTextLayout.appendInput, not assembled from
	        // getMarkupStart and getMarkupEnd.
	        CwmlTextLayout.appendInput ( buffer, this.label, this.text, this.maxChars, this.inputMode );
	        return buffer.toString ();
	    }

	     public final String getMarkupEnd()
	    {
	        return new String ( "|" );
	    }

	     public final String getMarkupStart()
	    {
	        StringBuffer sb = new StringBuffer ();
	        // Writes ~Y, then the label, maxChars and inputMode, each closed by '|'; e.g. label
	        // name, 12 and mode 0 give ~Yname|12|0|, and getMarkupEnd supplies one more '|'.
	        sb.append( '~' ).append( 'Y' );
	        sb.append ( this.label ).append ( '|' );
	        sb.append ( String.valueOf ( this.maxChars ) ).append ( '|' );
	        sb.append ( String.valueOf ( this.inputMode ) ).append ( '|' );
	        return sb.toString ();
	    }

	     static
	    {
	        char[] keys1 = { '1', '.', '?', '!' };
	        char[] keys2 = { '2', 'a', 'b', 'c' };
	        char[] keys3 = { '3', 'd', 'e', 'f' };
	        char[] keys4 = { '4', 'g', 'h', 'i' };
	        char[] keys5 = { '5', 'j', 'k', 'l' };
	        char[] keys6 = { '6', 'm', 'n', 'o' };
	        char[] keys7 = { '7', 'p', 'q', 'r', 's' };
	        char[] keys8 = { '8', 't', 'u', 'v' };
	        char[] keys9 = { '9', 'w', 'x', 'y', 'z' };
	        char[] keys0 = new char[1];
	        keys0[0] = '0';
	        char[] keysDash = { '-', ' ' };
	    }

	}
