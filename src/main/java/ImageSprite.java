import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageSprite extends Component {

	private int[] imageIds;
	public int imageId;
	private int offsetX;
	private int offsetY;
	public String name;

	
	/**
	 * ids must be decimal integers and must not be empty. Width and height are kept in x and y.
	 */
	ImageSprite(String[] ids, int offsetX, int offsetY, int width, int height, String name, boolean clickable) {
		super(clickable);
		
		imageIds = new int[ids.length];
	
		for (int i = 0; i < imageIds.length; i++) {
			imageIds[i] = Integer.valueOf(ids[i]).intValue();
		}
		imageId = imageIds[0];
		
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		itemWidth = width;
		itemHeight = height;
		this.name = name;
	}

	public final void paint(Graphics g, int offX, int offY) {
		g.translate(offX, offY);
		// Every id is drawn in order, each cropped at the offset to x by y, or to the part of the
		// image past the offset where that is smaller. An image smaller than the offset is skipped.
		if (imageIds != null && imageIds.length > 0 && visible) {
			if (highlighted) {
				g.setColor(CwmlTextLayout.palette[13]);
				g.drawRect(-1, -1, itemWidth+2, itemHeight+2);
			}
			Image img = null;
			for (int imageID : imageIds) {
				img = CwMidlet.getImage(imageID);
				if (offsetX < img.getWidth() && offsetY < img.getHeight())
					g.drawRegion(img, offsetX, offsetY, Math.min(itemWidth, img.getWidth() - offsetX), Math.min(itemHeight, img.getHeight() - offsetY), Sprite.TRANS_NONE, 0, 0, Graphics.TOP|Graphics.LEFT);
			}
		}
		g.translate(-offX, -offY);
	}

	public final boolean handleKey(int keyCode, int gameAction) {
		if (!visible) {
			return false;
		}
		if (gameAction == Canvas.FIRE && listener != null) {
			
			// Reports the first id, not the last one drawn.
			listener.onResult(imageId, this);
			
			return true;
		}
		return false;
	}
}
