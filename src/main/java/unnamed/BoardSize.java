/*
 * Draws the two status icons once, each twice a cell's size, so 12 by 10 cells give 24 by 20
 * icons; any other id gives null.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The status icons beside the board, sized to its cells: 125 a message waiting, 126 garbage waiting. */
public final class BoardSize {
	private Image message;
	private Image garbage;

	public BoardSize(int cellWidth, int cellHeight) {
		int w = cellWidth * 2;
		int h = cellHeight * 2;
		message = Image.createImage(w, h);
		Graphics g = message.getGraphics();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, w, h);
		g.setColor(0);
		g.drawRect(0, 0, w - 1, h - 1);
		// Two lines from the top corners to the middle draw an envelope flap.
		g.drawLine(0, 0, w / 2, h / 2);
		g.drawLine(w - 1, 0, w / 2, h / 2);
		garbage = Image.createImage(w, h);
		g = garbage.getGraphics();
		g.setColor(0x808080);
		// Grey fills the lower h - h / 2 rows, so an odd height leaves no gap; a red triangle
		// fills the upper half.
		g.fillRect(0, h / 2, w, h - h / 2);
		g.setColor(0xFF0000);
		g.fillTriangle(w / 2, 0, 0, h / 2, w - 1, h / 2);
	}

	public final Image getImage(int id) {
		return id == 125 ? message : id == 126 ? garbage : null;
	}
}
