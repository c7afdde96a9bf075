/*
 * Describes one menu element and measures and paints it through GMIDlet's text, image and tile
 * helpers. The kind code decides how content is read: a string or string array, a nested widget or
 * widget array, an Image, byte descriptors for an image or tile, a label and value pair,
 * multi-line text, or a horizontal row of cells. When content is null, indices point into
 * GameScreen.texts instead. An optional title from GameScreen.texts sits above the body, and
 * paint, getHeight and getWidth all account for it the same way.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Widget
{
	
	/**
	 * Position passed to every draw call; paint adds it to the current Graphics translation rather
	 * than replacing it.
	 */
	public int y = 3, x = 0;
	public final int kind;
	/**
	 * Picks the current entry of a String[], Widget[] or indices array for kind 0; the label and
	 * value constructor uses it instead as the value's right-edge offset from x.
	 */
	public int index;
	public Object content;
	public int [] indices;
	public int titleIndex;
	public int count;
	public boolean visible;
	public MenuList owner;
	/**
	 * selectFont sets font to 0 for kind 0 and 2 for every other kind; hintIndex stays -1 unless
	 * the three-int constructor supplies one.
	 */
	public int font, hintIndex = -1;
	
	public Widget(int kind, int index)
	{ this(kind, index, -1); }
	
	public Widget(int kind, int index, int hintIndex)
	{
		this.kind = kind;
		this.hintIndex = hintIndex;
		
		// A negative index leaves indices null, so nothing is drawn or measured from the text
		// table.
		if(index >= 0)
		{
			indices = new int[1];
			indices[0] = index;
		}
		content = null;
		titleIndex = -1;
		
		selectFont(kind);
	}
	
	public Widget(int kind, int index, Object content)
	{
		this.kind = kind;
		if(index >= 0)
		{
			indices = new int[1];
			indices[0] = index;
		}
		this.content = content;
		titleIndex = -1;
		
		selectFont(kind);
	}
	
	/**
	 * For a width of 100, index becomes 99, so paint right-aligns the value at x + 99. selectFont
	 * is not called here, so font keeps its default of 0.
	 */
	public Widget(int kind, String label, String value, int width)
	{
		this.kind = kind;
		content = new String[] { label, value };
		indices = null;
		index = width - 1;
		titleIndex = -1;
	}
	
	public Widget(int kind, int [] indices, Object content)
	{
		this.kind = kind;
		this.indices = indices;
		this.content = content;
		titleIndex = -1;
		
		selectFont(kind);
	}
	
	private final void selectFont(int kind)
	{
		switch(kind)
		{
			case 0:
				font = 0;
				break;
				
			default:
				font = 2;
		}
	}
	
	/**
	 * Draws the title first, then the body one title step lower by translating g. It translates
	 * back before returning, so the caller's origin is unchanged.
	 */
	public final void paint(Graphics g, int anchor)
	{
		int yy = 0;
		if(titleIndex != -1)
		{
			// The title step is font 2's height plus one pixel, and getHeight adds the same
			// amount; a 10-pixel font moves the body down 11.
			yy = GMIDlet.getFontHeight(2) + 1;
			GMIDlet.drawText(2, GameScreen.texts[titleIndex], x, y, anchor);
			g.translate(0, yy);
		}
		if(content != null)
		{
			switch(kind)
			{
				case 0:
					if(content instanceof String)
						GMIDlet.drawText(font, (String)content, x, y, anchor);
					else if(content instanceof String[])
						GMIDlet.drawText(font, ((String[])content)[index], x, y, anchor);
					else if(content instanceof Widget)
						((Widget)content).paint(g, anchor);
					else if(content instanceof Image)
						GMIDlet.drawImage((Image)content, 0, y, anchor);
					else ((Widget[])content)[index].paint(g, anchor);
					break;
					
				case 1:
					GMIDlet.drawText(font, (String)content, x, y, anchor);
					break;
					
				case 4:
				if(content instanceof byte [])
				{
					if(((byte [])content).length == 2)
						GMIDlet.drawImageAt(((byte [])content)[0], x, y, ((byte [])content)[1]);
					else GMIDlet.drawTile(((byte [])content)[0], x, y - 4, ((byte [])content)[1], ((byte [])content)[2], ((byte [])content)[3], ((byte [])content)[4]);
				}
				break;
					
				case 7:
					String [] buffer = (String [])content;
					// Anchor 20 is TOP|LEFT for the label and 24 is TOP|RIGHT for the value, so
					// the value ends at x + index.
					GMIDlet.drawText(font, buffer[0], x, y, 20);
					GMIDlet.drawText(font, buffer[1], x + index, y, 24);
					break;
					
				case 8:
					int lineY = y, MARGIN = GMIDlet.getFontHeight(font) + 1;
					for(int i = 0; i < ((String[])content).length; i++, lineY += MARGIN)
						GMIDlet.drawText(font, ((String[])content)[i], x, lineY, anchor);
					break;
					
				case 9:
					Widget [] cells = (Widget [])content;
					// Each cell paints at its own x and y, then g shifts right by that cell's
					// width so the next cell follows it; the saved translation is restored
					// afterwards.
					int tx = g.getTranslateX();
					for(int i = 0; i < cells.length; i++)
					{
						Widget w = cells[i];
						w.paint(g, anchor);
						g.translate(w.getWidth(), 0);
					}
					g.translate(tx - g.getTranslateX(), 0);
					break;
			}
			// Nested widgets have already drawn everything, so the indices text is skipped. This
			// early return still has to undo the title shift, because it bypasses the final
			// translate.
			if(kind == 0 && (content instanceof Widget || content instanceof Widget[]))
			{
				g.translate(0, -yy);
				return;
			}
		}
		if(indices != null)
			switch(kind)
			{
				case 0:
					// Falls back to the first entry when there is only one index or index is out
					// of range.
					if(indices.length > 1 && index < indices.length)
						GMIDlet.drawText(font, GameScreen.texts[indices[index]], x, y, anchor);
					else GMIDlet.drawText(font, GameScreen.texts[indices[0]], x, y, anchor);
					break;
					
				case 1:
					GMIDlet.drawText(font, GameScreen.texts[indices[0]], x, y, anchor);
					break;
					
				case 8:
					int lineY = 0, MARGIN = GMIDlet.getFontHeight(font) + 1;
					for(int i = 0; i < indices.length; i++, lineY += MARGIN)
						GMIDlet.drawText(font, GameScreen.texts[indices[i]], x, y + lineY, anchor);
					break;
			}
		g.translate(0, -yy);
	}
	
	/**
	 * Kinds 3, 0 and 8 return true; every other kind returns false.
	 */
	public final boolean isInteractive()
	{ return kind == 3 || kind == 0 || kind == 8; }
	
	public final int getHeight()
	{
		int yy = 0;
		if(titleIndex != -1)
			yy = GMIDlet.getFontHeight(2) + 1;
		
		if(content != null)
			switch(kind)
			{
				case 7:
					// A label and value row is two pixels shorter than one line of its font; its
					// String[] content reaches the font-height return below.
					yy -= 2;
					// falls through to the content measurement below
				case 0:
				case 1:
					if(content instanceof Widget)
						return yy + ((Widget)content).getHeight();
					if(content instanceof Widget[])
						return yy + ((Widget[])content)[index].getHeight();
					if(content instanceof Image)
						return yy + ((Image)content).getHeight();
					return yy + GMIDlet.getFontHeight(font);
					
				case 4:
				if(content instanceof byte [])
				{
					if(((byte [])content).length == 2)
						return yy + GMIDlet.getImageHeight(((byte [])content)[0]);
					// A tile's height is the image height divided by its third byte; a 48-pixel
					// image with 3 gives 16.
					return yy + GMIDlet.getImageHeight(((byte [])content)[0]) / ((byte [])content)[2];
				}
				if(content instanceof Object[] && !(content instanceof Widget[]))
				{
					// a label beside an image: the taller of the two
					byte [] image = (byte [])((Object[])content)[1];
					int h = GMIDlet.getImageHeight(image[0]) / (image.length == 2 ? 1 : image[2]);
					return yy + Math.max(GMIDlet.getFontHeight(font), h);
				}
				// widget rows fall through to the row measurement
					
				case 9:
					// Row height is the tallest cell's height; an empty row gives only the title
					// step.
					int max = 0;
					Widget [] buffer = (Widget [])content;
					for(int i = 0; i < buffer.length; i++)
					{
						int h = buffer[i].getHeight();
						if(h > max)
							max = h;
					}
					return yy + max;
					
				case 8:
					// Each line takes the font height plus one; three lines at height 8 give 27.
					return yy + ((String[])content).length * (GMIDlet.getFontHeight(font) + 1);
			}
		
		if(indices != null)
			switch(kind)
			{
				case 0:
				case 1:
					return yy + GMIDlet.getFontHeight(font);
					
				case 8:
					return yy + indices.length * (GMIDlet.getFontHeight(font) + 1);
			}
		
		return yy;
	}
	
	public final int getWidth()
	{
		int w = 0;
		switch(kind)
		{
			// Content is checked first, in the same order paint uses, and indices only when
			// content is null. An Image returns its width at once, so a title cannot widen it.
			case 0:
			case 1:
				if(content != null)
				{
					if(content instanceof String)
						w = GMIDlet.getTextWidth(font, (String)content);
					else if(content instanceof String[])
						w = GMIDlet.getTextWidth(font, ((String[])content)[index]);
					else if(content instanceof Widget)
						w = ((Widget)content).getWidth();
					else if(content instanceof Image)
						return ((Image)content).getWidth();
					else if(content instanceof Widget[])
						w = ((Widget[])content)[index].getWidth();
				}
				else if(indices != null)
					if(indices.length > 1 && index < indices.length)
						w = GMIDlet.getTextWidth(font, GameScreen.texts[indices[index]]);
					else w = GMIDlet.getTextWidth(font, GameScreen.texts[indices[0]]);
				break;
						
			case 4:
				if(content != null)
				{
					byte [] buffer = null;
					int extra = 0;
					if(content instanceof byte [])
						buffer = (byte [])content;
					else
					{
						// For a label beside an image, the label's width is added to the image's
						// width.
						extra = GMIDlet.getTextWidth(font, (String)((Object[])content)[0]);
						buffer = (byte [])((Object[])content)[1];
					}
					w = extra;
					// A two-byte descriptor uses the full image width; a longer one divides it by
					// its second byte.
					if(buffer.length == 2)
						w += GMIDlet.getImageWidth(buffer[0]);
					else w += GMIDlet.getImageWidth(buffer[0]) / buffer[1];
				}
				break;
					
			case 8:
				if(content != null)
				{
					String [] lines = (String[])content;
					for(int i = 0; i < lines.length; i++)
						w = Math.max(w, GMIDlet.getTextWidth(font, lines[i]));
				}
				break;
				
			case 9:
				// Row width is the sum of its cells' widths, the same steps paint translates by.
				Widget [] cells = (Widget [])content;
				for(int i = 0; i < cells.length; i++)
					w += cells[i].getWidth();
				break;
		}
		// A title wider than the body sets the width.
		if(titleIndex != -1)
			w = Math.max(w, GMIDlet.getTextWidth(2, GameScreen.texts[titleIndex]));
		return w;
	}
}
