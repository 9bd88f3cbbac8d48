/*
 * A text menu entry that paints itself, marks highlight with an underline and active with a
 * shadow, and on FIRE reports its index to the inherited listener. It can own child items.
 * highlight, unhighlight and setVisible first update this item through Component, then repeat the
 * same call down the child tree recursively.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MenuItem extends Component
{
	     public String                 text;
	     public int                    index;

	  /**
	   * Created by the first addChild, so null means no children; elements are cast to MenuItem
	   * when calls cascade.
	   */
	  private Vector                   children;
		 
	    private int                    color;

	    private Font                   font;


	MenuItem( String text, int index, int color, Font font, String str )
	    {
	        super( true );
	        this.text  = text;
	        this.index = index;
	        this.color    = color;
	        this.font     = font;
	        this.itemHeight        = this.font.getHeight ();
	        // Size comes from the font: one line high and as wide as the text, so text must be
	        // non-null.
	        this.itemWidth        = this.font.stringWidth ( this.text );
	    }

	 public final void addChild( MenuItem child )
	    {
	        if ( this.children == null )
	        {
	            this.children = new Vector ();
	        }
	        this.children.addElement ( child );
	    }

	 public final void paint( Graphics graphics, int left, int top )
	    {
	        graphics.translate ( left, top );
	        if ( this.visible )
	        {
	            graphics.setFont ( this.font );
	            
	            if ( this.highlighted )
	            {
	                graphics.setColor ( this.color );
	                int height = this.font.getHeight ();
	                // An underline at the font height, spanning the text width.
	                graphics.drawLine ( 0, height + 0, 0 + this.itemWidth, height + 0 );
	            }
	            if ( this.active )
	            {
	                graphics.setColor ( CwmlTextLayout.palette[8] );
	                // Drawn one pixel up and left in palette[8] before the main text, so it shows
	                // as an offset shadow behind it.
	                graphics.drawString ( this.text, 0 - 1, 0 - 1, Graphics.TOP | Graphics.LEFT );
	            }
	            graphics.setColor ( this.color );
	            graphics.drawString ( this.text, 0, 0, Graphics.TOP | Graphics.LEFT );
	        }
	        graphics.translate ( -left, -top );
	    }

	 public final boolean handleKey( int keyCode, int action )
	    {
	        if ( !this.visible )
	        {
	            return false;
	        }
	        else 
	        { 
	        	// Only FIRE with a listener set consumes the key; hidden items and other keys
	        	// return false for the caller to handle.
	        	if ( action == Canvas.FIRE )
		        {
		            if ( listener != null )
		            {
		                listener.onResult ( this.index, this );
		                return true;
		            }
		        }
		        return false;
	        }
	    }

	 public final void unhighlight()
	    {
		 
	        super.unhighlight ();
	        if ( this.children == null )
	        {
	            return;
	        }
	        else 
	        {
	        	// The child loop recurses, so a child tree that contains this item again would
	        	// never end.
	        	int size = this.children.size ();
		        for ( int i = 0; i < size; i++ )
		        {
		            ((MenuItem) this.children.elementAt ( i )).unhighlight ();
		        }	
	        }
	        
	    }

	 public final void highlight()
	    {
	        super.highlight ();
	        if ( this.children == null )
	        {
	            return;
	        }
	        else 
	        { 
	        	int size = this.children.size ();
		        for ( int i = 0; i < size; i++ )
		        {
		            ((MenuItem) this.children.elementAt ( i )).highlight ();
		        }
		        return;
	        }
	        
	    }

	 public final void setVisible( boolean visible )
	    {
	        super.setVisible ( visible );
	        if ( this.children == null )
	        {
	            return;
	        }
	        else 
	        { 
		        int size = this.children.size ();
		        for ( int i = 0; i < size; i++ )
		        {
		            ((MenuItem) this.children.elementAt ( i )).setVisible ( visible );
		        }
		        return;
	        }
	        
	    }
	}
