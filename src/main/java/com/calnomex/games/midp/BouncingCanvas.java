/*
 * Animates a field of bouncing ball images with an optional centred message box, as a waiting
 * screen that can offer a Stop command. showNotify rebuilds the balls and starts a thread whose
 * run loop calls repaint about every frameDelay milliseconds. Each paint both moves the balls one
 * pixel and draws them, so the animation speed follows the repaint rate. hideNotify clears
 * running, the loop ends, and the thread releases the balls and images until the next showNotify.
 * Stop asks the game to confirm, then cancels the RequestHandler and returns to the main menu.
 */
package com.calnomex.games.midp;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BouncingCanvas extends Canvas implements Runnable, CommandListener {

    /**
     * One row per ball: [0] image index 0 or 1, [1] x, [2] y, [3] x step and [4] y step, each step
     * being -1 or 1.
     */
    private int[][] balls;
    // new x/y step per movement direction, indexed by the kind of wall hit
    private int[][] directions = {{1, -1, -1, 1, 1, 1}, {-1, -1, 1, 1, -1, 1}, null, {1, 1, -1, -1, 1, -1},
            {-1, 1, 1, -1, -1, -1}};
    private Image[] ballImages;
    private boolean running = true;
    private int top = 1;
    private int left = 1;
    private int margin = 14;
    private int right, bottom, maxX, maxY;
    private int frameDelay = 45;
    private Random random = new Random();
    private Image buffer;
    private RequestHandler requestHandler;
    private String text;
    private int ballCount;
    private Games game;
    private Thread thread;

    public BouncingCanvas(Games game, String message, RequestHandler handler, boolean canStop) {
        this.game = game;
        // One ball per 11 pixels of screen height, e.g. 18 balls at 208 pixels. right and bottom
        // sit margin+2 pixels in from the edges, so at 176x208 right is 160 and bottom 192, and
        // the bounce limits maxX and maxY are 161 and 193.
        ballCount = this.getHeight() / 11;
        right = getWidth() - (margin + 2);
        bottom = getHeight() - (margin + 2);
        maxX = left + right;
        maxY = top + bottom;
        initialize();
        this.requestHandler = handler;
        // Without platform double buffering, paint draws into this off-screen image and then
        // copies it to the screen in one step.
        if (!this.isDoubleBuffered()) {
            buffer = Image.createImage(this.getWidth(), this.getHeight());
        }
        if (canStop) {
            addCommand(new Command("Stop", Command.STOP, 1));
            // The listener reacts to any command, and Stop is the only one added here.
            setCommandListener(this);
        }
        text = message;
    }

    private void initialize() {
        ballImages = new Image[2];
        try {
            for (int i = 0; i < 2; i++) {
                ballImages[i] = Image.createImage("/res/i/b" + i + ".png");
            }
        } catch (IOException ex) {
        }

        balls = new int[ballCount][5];

        // x is drawn from 10 to right-11 and y from 10 to bottom-11, which needs right and bottom
        // above 20. The unsigned shift keeps the random value non-negative before the modulo.
        // Steps start at 0 or 1 and zeros become -1, so every ball moves diagonally.
        for (int i = 0; i < balls.length; i++) {
            balls[i][0] = Math.abs(random.nextInt() % 2);
            balls[i][1] = (random.nextInt() >>> 1) % (right - 20) + 10;
            balls[i][2] = (random.nextInt() >>> 1) % (bottom - 20) + 10;
            balls[i][3] = random.nextInt() & 1;
            balls[i][4] = random.nextInt() & 1;

            if (balls[i][3] == 0) {
                balls[i][3] = -1;
            }

            if (balls[i][4] == 0) {
                balls[i][4] = -1;
            }
        }
    }

    protected final void paint(final Graphics g) {
        Graphics in = this.buffer != null ? this.buffer.getGraphics() : g;
        in.setColor(0xFFFFFF);
        in.fillRect(0, 0, this.getWidth(), this.getHeight());
        for (int i = 0; i < balls.length; i++) {
            final int x = balls[i][1];
            final int y = balls[i][2];
            final int xVec = balls[i][3];
            final int yVec = balls[i][4];
            // Encodes the diagonal as a row of directions: (1,1) gives 2 and (-1,-1) gives -2. The
            // mixed cases sum to 0 and are remapped, (1,-1) to -1 and (-1,1) to 1. Adding 2 yields
            // rows 0, 1, 3 or 4, so the null row 2 is never read.
            int direction = xVec + yVec;
            if (direction == 0) {
                direction = xVec + (yVec << 1);
            }
            // The value is 1 when a side wall is reached, 2 at the top or bottom and 3 in a
            // corner, and index picks pair 0, 2 or 4 in the row. For a ball moving (1,1), a side
            // wall gives (-1,1), the bottom gives (1,-1) and a corner gives (-1,-1).
            int colided = 0;

            if (x <= left || x >= maxX) {
                colided++;
            }

            if (y <= top || y >= maxY) {
                colided += 2;
            }

            if (colided != 0) {
                int index = (colided - 1) << 1;
                balls[i][3] = directions[direction + 2][index];
                balls[i][4] = directions[direction + 2][index + 1];
            }
            // Each ball moves one pixel per paint, after its step has been turned at a wall.
            balls[i][1] += balls[i][3];
            balls[i][2] += balls[i][4];
        }
        // Balls are drawn only after all have moved, in array order, so later ones cover earlier
        // ones where they overlap.
        for (int i = 0; i < balls.length; i++) {
            final int type = balls[i][0];
            final int x = balls[i][1];
            final int y = balls[i][2];
            in.drawImage(ballImages[type], x, y, Graphics.LEFT | Graphics.TOP);
        }
        //draw text
        final String message = this.text;
        if (message != null && !message.equals("")) {
            final int backgroundColor = 0xFFFA00;
            final int gap = 2;
            final int borderWidth = 1;
            int containerX;
            int containerY;
            final Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            final int width = this.getWidth();
            int maxLineLength = width;
            final int screenHeight = this.getHeight();

            final Vector messageVector = new Vector(1, 1);
            int maxLength = 0;

            String trim = message;
            int textLength = f.stringWidth(trim);
            messageVector.addElement(trim);
            try {
                while (textLength > maxLineLength && trim.lastIndexOf(' ') != -1) {
                    int carret1 = trim.lastIndexOf(' ');
                    String part = trim.substring(carret1, trim.length());
                    trim = trim.substring(0, carret1);

                    if (messageVector.size() > 1 && f.stringWidth(((String) messageVector.elementAt(1)) + " " + part) < maxLineLength) {
                        part = part + " " + ((String) messageVector.elementAt(1));
                        messageVector.removeElementAt(1);
                    }
                    textLength = f.stringWidth(trim);
                    if (f.stringWidth(part) > textLength) {
                        textLength = f.stringWidth(part);
                    }
                    messageVector.setElementAt(trim.trim(), 0);
                    messageVector.insertElementAt(part.trim(), 1);
                }
            } catch (Exception e) {
            }
            maxLength = textLength;

            // The box is the text width plus a 2-pixel gap on each side, and the line heights plus
            // 3 plus one pixel per line. For example, two lines of a 16-pixel font give 2*16+3+2 =
            // 37 pixels. The box is then centred on the screen.
            int textHeight = f.getHeight() * messageVector.size();
            maxLength += gap * 2;
            textHeight += 3 + messageVector.size();
            containerX = (maxLineLength - maxLength) / 2;
            containerY = (screenHeight - textHeight) / 2;

            in.setColor(backgroundColor);
            in.setStrokeStyle(Graphics.SOLID);
            in.fillRect(containerX, containerY, maxLength, textHeight);
            in.setColor(0);
            // Draws borderWidth outlines, each one pixel further out, and then a frame just inside
            // the filled area.
            for (int lineCount = borderWidth; lineCount > 0; lineCount--) {
                in.drawRect(containerX - lineCount, containerY - lineCount, maxLength + lineCount, textHeight + lineCount);
            }
            in.drawRect(containerX, containerY, maxLength - 1, textHeight - 1);
            in.setColor(0);
            in.setFont(f);
            // Each line is placed one font height below the previous one, inset by gap from the
            // box's top-left corner.
            for (int i = 0; i < messageVector.size(); i++) {
                in.drawString((String) messageVector.elementAt(i), containerX + gap, containerY + f.getHeight() * i + gap, Graphics.LEFT | Graphics.TOP);
            }
        }

        if (in != g) {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void run() {
        // Checking the thread field makes an older loop stop once showNotify has started a new
        // thread.
        while (running && thread == Thread.currentThread()) {
            try {
                Thread.sleep(frameDelay);

            } catch (InterruptedException e) {
            }
            this.repaint();
            Thread.yield();
        }
        // Frees the balls and images only if the screen is still hidden. showNotify sets running
        // under the same lock, so a quick re-show is not undone by the exiting thread.
        synchronized (this) {
            if (!running) {
                this.balls = null;
                this.ballImages = null;
            }
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Only a confirmed stop cancels the pending request and leaves this screen.
        if (game.confirmStop()) {
            requestHandler.cancel();
            ScreenController.getInstance().showMainMenu(null);
        }
    }

    protected final void showNotify() {
        super.showNotify();
        // Rebuilds the balls and reloads the images each time the canvas is shown, since run may
        // have released them after the last hide.
        synchronized (this) {
            initialize();
            running = true;
        }
        (thread = new Thread(this)).start();
    }

    protected final void hideNotify() {
        super.hideNotify();
        // The run loop sees this after its current sleep and exits.
        running = false;
    }
}
