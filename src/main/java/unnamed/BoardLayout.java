/*
 * Draws one solid cell image for each color in COLORS, each with a 1-pixel black border, and
 * serves them as ids 1 to 8; any other id goes to ImageSet.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The cell images: one plain square for each of the 7 pieces and one for garbage rows (8). */
public final class BoardLayout extends ImageSet {
	private static final int[] COLORS = {0xFF0000, 0x00C000, 0x0000FF, 0xFFA000, 0xC000C0, 0x00C0C0, 0xFFFF00, 0x808080};
	private Image[] cells = new Image[8];

	public BoardLayout(int cellWidth, int cellHeight) {
		for (int i = 0; i < cells.length; i++) {
			cells[i] = Image.createImage(cellWidth, cellHeight);
			Graphics g = cells[i].getGraphics();
			g.setColor(COLORS[i]);
			g.fillRect(0, 0, cellWidth, cellHeight);
			g.setColor(0);
			// drawRect covers width + 1 pixels, so the -1 keeps the border inside: a 10 by 10 cell
			// gets its border on pixels 0 to 9.
			g.drawRect(0, 0, cellWidth - 1, cellHeight - 1);
		}
	}

	public Object getImage(int id) {
		if (id >= 1 && id <= cells.length) {
			return cells[id - 1];
		}
		return super.getImage(id);
	}

	public void releaseImages() {
		cells = null;
		super.releaseImages();
	}
}
