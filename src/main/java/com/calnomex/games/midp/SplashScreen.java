/*
 * A full-screen splash canvas that draws an image centred above an optional one-line caption at
 * the bottom. Pressing any key forwards the stored command to the listener, so the owner can
 * dismiss the screen. The image comes from a resource path or a byte array, and clear releases
 * both the image and the caption.
 */
package com.calnomex.games.midp;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class SplashScreen extends GameCanvas {

    private Image image;
    private String text;
    private int screenHeight, screenWidth;
    private CommandListener listener;
    private Command command;

    public SplashScreen(final CommandListener cl, final String resource, final String text, final Command exitCmd) {
        super(false);
        setFullScreenMode(true);
        listener = cl;
        this.text = text;
        // The size is read after switching to full-screen mode, so it covers the whole display.
        screenHeight = this.getHeight();
        screenWidth = this.getWidth();
        try {
            this.image = Image.createImage(resource);
        } catch (Exception e) {
        }
        command = exitCmd;
    }

    public SplashScreen(final CommandListener cl, final byte[] data, final String text, final Command exitCmd) {
        // Decodes the bytes into an image before the shared private constructor runs; data that
        // cannot be decoded throws from createImage.
        this(cl, Image.createImage(data, 0, data.length), text, exitCmd);
    }

    private SplashScreen(final CommandListener cl, final Image image, final String text, final Command exitCmd) {
        super(false);
        setFullScreenMode(true);
        listener = cl;
        screenHeight = this.getHeight();
        screenWidth = this.getWidth();
        this.image = image;
        this.text = text;
        command = exitCmd;
    }

    public final void paint(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        int hText = 0;
        if (text != null && !text.equals("")) {
            g.setColor(5, 5, 5);
            Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            hText = f.getHeight();
            g.setFont(f);
            g.drawString(text, screenWidth / 2, screenHeight - 1, Graphics.HCENTER | Graphics.BOTTOM);
        }
        // The image is centred in the area above the caption. At 208 pixels high with a 16-pixel
        // font, that area has 192 rows, so a 100-pixel image starts at row 46.
        int imageAreaHeight = screenHeight - hText;
        int imageWidth = this.image.getWidth();
        int imageHeight = this.image.getHeight();
        g.drawImage(this.image, (screenWidth - imageWidth) / 2, (imageAreaHeight - imageHeight) / 2, Graphics.LEFT | Graphics.TOP);
    }

    public final void clear() {
        image = null;
        text = null;
    }

    public final void keyPressed(int code) {
        if (listener != null) {
            // Every key sends the same command, whichever key was pressed.
            listener.commandAction(command, this);
        }
    }
}
