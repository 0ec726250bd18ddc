/*
 * Loads a background sheet and an optional cursor image, then cuts five 9x4 tiles out of the
 * sheet. Callers fetch all of them by numeric id through getImage. If the sheet fails to load, the
 * constructor returns quietly and the images that were not loaded stay null.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ImageSet {
	private Image background;
	private Image cursor;
	private Image frame1;
	private Image frame4;
	private Image frame2;
	private Image frame3;
	private Image frame5;
	
	public ImageSet() {
		try {
			loadImages();
		} catch(IOException ex) {
			return;
		}
	}
	
    /**
     * Ids 900 and 901 give the background and cursor, and 1001 to 1005 give the tiles; any other
     * id returns null.
     */
    public Object getImage(int id) {
        switch(id) {
        case 900:
            return background; // bg

        // boxes
        case 901:
            return cursor;
        case 1001:
            return frame1;
        case 1002:
            return frame4;
        case 1003:
            return frame2;
        case 1004:
            return frame3;
        case 1005:
            return frame5;
        }
        return null;
    }

    public void releaseImages() {
		background=null;
        cursor=null;
        frame4=null;
        frame5=null;
        frame2=null;
        frame3=null;
        frame1=null;

    }

    protected void loadImages() throws IOException {
		Image sheet=Image.createImage("/res/240x240.png");
        background=sheet;


        // boxes
		Image cursorImage=null;
		// A missing cursor file leaves cursor null without stopping the tiles from being cut.
		try {
			cursorImage=Image.createImage("/res/240x240_curs.png");
		}
		catch(IOException ex) {
			// cursor image is optional
		}
		cursor=cursorImage;
				
		// Each tile is made by drawing the whole sheet at a negative offset, so sheet pixel
		// (84,72) lands at the tile's top-left. The tiles sit 9 pixels apart along the sheet, at x
		// 84, 93, 102, 111 and 120.
		frame1=Image.createImage(9,4);
		Graphics g1=frame1.getGraphics();
		g1.drawImage(sheet,-84,-72,Graphics.TOP | Graphics.LEFT);

		frame2=Image.createImage(9,4);
		Graphics g2=frame2.getGraphics();
		g2.drawImage(sheet,-93,-72,Graphics.TOP | Graphics.LEFT);

		frame3=Image.createImage(9,4);
		Graphics g3=frame3.getGraphics();
		g3.drawImage(sheet,-102,-72,Graphics.TOP | Graphics.LEFT);

		frame4=Image.createImage(9,4);
		Graphics g4=frame4.getGraphics();
		g4.drawImage(sheet,-111,-72,Graphics.TOP | Graphics.LEFT);
		
		frame5=Image.createImage(9,4);
		Graphics g5=frame5.getGraphics();
		g5.drawImage(sheet,-120,-72,Graphics.TOP | Graphics.LEFT);

		
    }
}
