/*
 * Runs a single-player or versus falling-block game on a J2ME canvas. paint draws the 10-by-16
 * board from the controller's BlockBoard, along with the preview box, the score and a status icon,
 * and it starts the game thread on the first paint. The game thread in run() drops the falling
 * piece one row per tick, locks it into savedCells, clears and collapses full rows, pushes queued
 * garbage rows up from the bottom and spawns the next piece. Meanwhile keyPressed, on the event
 * thread, moves, rotates or swaps the piece. Both threads share the static piece position, the
 * BlockBoard shape arrays and the inputBusy flag. Key moves and tick advances call placeShape
 * after changing the position, so the board's displayed cells follow the piece.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Serves as its own Runnable, so the same object is the game thread's body; controller, display,
 * resources, activeCommand and the base message queue used below come from BaseGameCanvas.
 */
public final class TetrisCanvas extends BaseGameCanvas implements Runnable {

    /**
     * Chat message held back until the player presses GAME_C or GAME_D in versus mode;
     * queueMessage appends any later messages to its text.
     */
    private ChatMessage pendingMessage;
    /**
     * True in versus play, where it enables attacks after multi-row clears, the message key, the
     * lost-game status and ten-row garbage hole runs.
     */
    private boolean      versusMode;

    /**
     * Period of the timer in paint that calls addPendingMove on the board; the value 40000 turns
     * that timer off.
     */
    private int  garbageIntervalMillis;
    /**
     * Time of the last timed garbage move, or of construction before the first one.
     */
    private long lastGarbageMillis;

    /**
     * Stored in activeCommand when the in-game list is shown, so commandAction can tell that
     * list's selection apart from other commands.
     */
    private byte menuCommandId = 120;

    /**
     * Fill colour of the board area, and the preview outline colour while no swap has been made.
     */
    private int borderColor = 0xFFFFFF;

    /**
     * Board row of the shape grid's origin, so cell (c, r) of the shape sits at row pieceY + r;
     * new pieces start at -2, above the visible rows.
     */
    public  static byte  pieceY;
    /**
     * Board column of the shape grid's origin; each new or swapped piece starts at 5.
     */
    public  static byte  pieceX;
    /**
     * Set by the swap key and cleared whenever a piece locks, allowing one swap per piece; while
     * it is set, paint outlines the preview in red.
     */
    public  static boolean pieceSwapped = false;
    /**
     * Flag that keyPressed and each game-thread tick set around piece changes; a key arriving
     * while it is set is dropped, and a tick skips all of its work.
     */
    private static boolean inputBusy = false;

    private int  screenHeight;
    private int  screenWidth;
    /**
     * Cell size in pixels; the constructor makes both values equal.
     */
    private byte cellHeight;
    private byte cellWidth;
    /**
     * Pixel edges of the board and the left edge of the preview column, all fixed at construction.
     */
    private int  boardLeft;
    private int  boardRight;
    private int  boardTop;
    private int  boardBottom;
    private int  previewLeft;
    /**
     * Total rows cleared; it also sets the fall delay in run.
     */
    private int  score;
    /**
     * Pixel position of the piece during the swap animation; animX 0 means no animation, and both
     * paint and run test for it.
     */
    private int  animX;
    private int  animY;

    /**
     * Queue of Byte row counts; after each lock run pushes the first entry's rows and removes it,
     * and paint shows an icon while the queue holds any entry.
     */
    public static Vector pendingGarbage;

    /**
     * Garbage rows pushed so far, counted across calls; it decides when a new hole column is
     * picked.
     */
    private int  garbageRowCount;
    /**
     * Column left empty in each garbage row, always between 1 and 9.
     */
    private byte garbageHole;

    private Thread  gameThread;
    private boolean threadStarted = false;
    /**
     * Off-screen image, created only when the device does not double-buffer; paint draws into it
     * and then copies it to the screen.
     */
    private Image   backBuffer;

    public TetrisCanvas(Display display, boolean versus, int garbageIntervalMillis) {
        super(display, false);
        if (!isDoubleBuffered()) {
            backBuffer = Image.createImage(getWidth(), getHeight());
        }

        score   = 0;
        pieceY  = -2;
        pieceX  = 5;

        screenHeight    = getHeight();
        screenWidth     = getWidth();
        // Fits 16 rows into the height, and 14 columns plus 6 pixels into the width: 10 board
        // columns, 4 preview columns and margins. A 240x320 screen gives 20 and 16.
        cellHeight      = (byte)(screenHeight / 16);
        cellWidth       = (byte)((screenWidth - 6) / 14);

        // Takes the smaller size for both so cells are square; 240x320 ends with 16 for each.
        if (cellHeight < cellWidth) {
            cellWidth = cellHeight;
        } else {
            cellHeight = cellWidth;
        }

        // Centres the 14-column block horizontally and the 16 rows vertically. With 16-pixel cells
        // on 240x320, boardLeft is 120 - 115 = 5, boardTop is 32, boardRight is 165 and
        // boardBottom is 288.
        boardLeft   = (screenWidth  / 2) - ((14 * cellWidth  + 6) / 2);
        boardTop    = (screenHeight - (16 * cellHeight)) / 2;
        boardRight  = boardLeft + (10 * cellWidth);
        boardBottom = boardTop  + (16 * cellHeight);
        // The preview starts three pixels past the board's 10 columns, at 168 in that example.
        previewLeft = boardLeft + (10 * cellWidth + 1) + 2;

        garbageRowCount = 0;
        Random rng = new Random();
        // nextInt() % 9 lies in -8..8, so negating negatives and adding 1 gives a column from 1 to
        // 9.
        garbageHole = (byte)(rng.nextInt() % 9);
        if (garbageHole < 0) {
            garbageHole = (byte)(-garbageHole);
        }
        garbageHole = (byte)(garbageHole + 1);

        pendingGarbage    = new Vector(4);
        versusMode        = versus;
        this.garbageIntervalMillis = garbageIntervalMillis;
        lastGarbageMillis = System.currentTimeMillis();
    }

    public final void paint(Graphics screen) {
        // When backBuffer exists, everything is drawn into it and copied to the screen at the end,
        // so the screen never shows a half-drawn frame.
        Graphics g = backBuffer != null ? backBuffer.getGraphics() : screen;

        g.setColor(0x0000AA);
        g.fillRect(0, 0, getScreenWidth(), getScreenHeight());

        g.setColor(borderColor);
        // Height is 16 rows plus one pixel.
        g.fillRect(boardLeft, boardTop, cellWidth * 10, (cellHeight << 4) + 1);

        g.setColor(0xDDDDDD);
        // y advances before each draw, so the first horizontal line lies one cell below boardTop.
        int y = boardTop;
        for (int r = 0; r <= 16; r++) {
            y += cellHeight;
            g.drawLine(boardLeft, y, boardRight, y);
        }
        int x = boardLeft;
        for (int c = 0; c <= 10; c++) {
            g.drawLine(x, boardTop, x, boardBottom);
            x += cellWidth;
        }

        if (!pieceSwapped) {
            g.setColor(borderColor);
        } else {
            g.setColor(0xFF0000);
        }
        // The box is 4 cells plus 5 pixels square and starts at y 5, so its bottom edge is at 4 *
        // cellHeight + 10; the score text below is placed from that.
        g.drawRect(previewLeft, 5, (cellWidth << 2) + 5, (cellHeight << 2) + 5);

        drawBoard(g);
        drawNextPiece(g);

        // Pads to at least three digits: score 7 draws "007", while 1234 stays as it is.
        String scoreStr = "" + score;
        while (scoreStr.length() < 3) {
            scoreStr = "0" + scoreStr;
        }
        Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.setFont(smallFont);
        g.setColor(0xFFFFFF);
        g.drawString("SCORE:", previewLeft, 4 * cellHeight + 13, Graphics.TOP | Graphics.LEFT);
        g.drawString(scoreStr, previewLeft, 4 * cellHeight + 13 + smallFont.getHeight(), Graphics.TOP | Graphics.LEFT);

        // Only while the swap animation in keyPressed is moving the piece.
        if (animX != 0) {
            drawActivePiece(g);
        }

        // The garbage icon (image 126) takes precedence over the message icon (image 125); both
        // use the same spot under the score.
        if (!pendingGarbage.isEmpty()) {
            drawStatusIcon(g, ((BoardSize)resources).getImage(126));
        } else if (pendingMessage != null) {
            drawStatusIcon(g, ((BoardSize)resources).getImage(125));
        }

        if (g != screen) {
            screen.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        // The first paint starts the game thread exactly once; run returns when gameState leaves
        // 3.
        if (!threadStarted) {
            gameThread = new Thread(this);
            gameThread.start();
            threadStarted = true;
        }

        // 40000 (easy, and multiplayer) adds no garbage rows on a timer
        if (garbageIntervalMillis != 40000) {
            long now = System.currentTimeMillis();
            // Checked only when paint runs, so a timed move can lag by up to the time between
            // repaints. If addPendingMove throws, lastGarbageMillis keeps its old value and the
            // next paint tries again.
            if (now - lastGarbageMillis > garbageIntervalMillis) {
                try {
                    controller.getBoard().addPendingMove((byte)1, (byte)1);
                    lastGarbageMillis = now;
                } catch (GameException e) {
                }
            }
        }
    }

    /**
     * Draws the current shape at the animation's pixel position, not snapped to the board grid,
     * using the image indexed by the shape id; a cell that throws is skipped.
     */
    private void drawActivePiece(Graphics g) {
        for (byte c = 0; c < BlockBoard.currentShape.length; c++) {
            for (byte r = 0; r < BlockBoard.currentShape[0].length; r++) {
                try {
                    if (BlockBoard.currentShape[c][r]) {
                        g.drawImage(
                            (Image)getImages().getImage(BlockBoard.currentShapeId),
                            c  * cellWidth  + animX,
                            r  * cellHeight + animY,
                            Graphics.TOP | Graphics.LEFT
                        );
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Places the icon below the two score lines: 10 pixels under the preview box, plus two font
     * heights with 2-pixel gaps.
     */
    private void drawStatusIcon(Graphics g, Image icon) {
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.drawImage(
            icon,
            previewLeft + 2,
            4 * cellHeight + 10 + ((f.getHeight() + 2) << 1),
            Graphics.TOP | Graphics.LEFT
        );
    }

    /**
     * Draws the next shape inside the preview box, two pixels in from its left and top edges (the
     * box starts at y 5, the cells at 7).
     */
    private void drawNextPiece(Graphics g) {
        for (byte c = 0; c < BlockBoard.nextShape.length; c++) {
            for (byte r = 0; r < BlockBoard.nextShape[0].length; r++) {
                try {
                    if (BlockBoard.nextShape[c][r]) {
                        g.drawImage(
                            (Image)getImages().getImage(BlockBoard.nextShapeId),
                            c * cellWidth  + previewLeft + 2,
                            r * cellHeight + 7,
                            Graphics.TOP | Graphics.LEFT
                        );
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Draws board.cells, indexed [column][row]. A value of 0 is empty; any other value is used as
     * the image index, so garbage cells, which hold 8, use image 8.
     */
    private void drawBoard(Graphics g) {
        BlockBoard board = controller.getBoard();
        for (byte c = 0; c < 10; c++) {
            for (byte r = 0; r < 16; r++) {
                try {
                    byte cellType;
                    if ((cellType = board.cells[c][r]) != 0) {
                        g.drawImage(
                            (Image)getImages().getImage(cellType),
                            c  * cellWidth  + boardLeft,
                            r  * cellHeight + boardTop,
                            Graphics.TOP | Graphics.LEFT
                        );
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Acts only while gameState is 3. Every press in that state ends with a collection and a
     * repaint, even when input was busy and the key was dropped.
     */
    public final void keyPressed(int key) {
        if (BlockBoard.gameState == 3) {
            if (!inputBusy) {
                inputBusy = true;
                int action = getGameAction(key);
                switch (action) {
                    // GAME_A turns with direction 1, and FIRE or GAME_B with direction 2.
                    // rotatePiece leaves the shape unchanged when the turn would leave the board
                    // or overlap, and placeShape redraws in either case.
                    case GAME_A:
                        rotatePiece((byte)1);
                        controller.getBoard().placeShape(pieceX, pieceY, BlockBoard.currentShapeId);
                        break;
                    case FIRE:
                    case GAME_B:
                        rotatePiece((byte)2);
                        controller.getBoard().placeShape(pieceX, pieceY, BlockBoard.currentShapeId);
                        break;
                    // Moves one row down only; locking waits for run's next tick.
                    case DOWN:
                        movePiece((byte)3);
                        controller.getBoard().placeShape(pieceX, pieceY, BlockBoard.currentShapeId);
                        break;
                    case UP:
                        // swap the falling piece with the preview piece, once per drop
                        if (!pieceSwapped) {
                            BlockBoard board = controller.getBoard();
                            board.restoreCells();

                            // The animation moves from the piece's pixel position toward the
                            // preview in thirds of the distance, repainting every 50 ms, and stops
                            // when the next step would reach the preview's left edge. From x 85
                            // toward 168 the step is 27, giving frames at 112, 139 and 166.
                            // keyPressed does not return until this ends.
                            animX = pieceX * cellWidth  + boardLeft;
                            animY = pieceY * cellHeight + boardTop;
                            int nextX = previewLeft + 2;
                            int nextY = cellHeight  + 7;
                            while (animX + (nextX - (pieceX * cellWidth + boardLeft)) / 3 < nextX) {
                                animX += (nextX - (pieceX * cellWidth  + boardLeft)) / 3;
                                animY += (nextY - (pieceY * cellHeight + boardTop))  / 3;
                                repaint();
                                serviceRepaints();
                                try {
                                    Thread.sleep(50L);
                                } catch (InterruptedException ie) {
                                }
                            }

                            // Zeroing animX stops drawActivePiece and lets run resume its ticks.
                            animX = 0;
                            animY = 0;
                            // Swaps the ids and copies the 4x4 shapes cell by cell through tmp, so
                            // currentShape and nextShape keep their own arrays; run holds a
                            // reference to currentShape and sees the new contents.
                            boolean[][] tmp = new boolean[4][4];
                            pieceSwapped = true;
                            byte prevId = BlockBoard.currentShapeId;

                            for (byte c = 0; c < BlockBoard.currentShape.length; c++) {
                                for (byte r = 0; r < BlockBoard.currentShape[c].length; r++) {
                                    tmp[c][r] = BlockBoard.currentShape[c][r];
                                }
                            }
                            BlockBoard.currentShapeId = BlockBoard.nextShapeId;
                            for (byte c = 0; c < BlockBoard.currentShape.length; c++) {
                                for (byte r = 0; r < BlockBoard.currentShape[c].length; r++) {
                                    BlockBoard.currentShape[c][r] = BlockBoard.nextShape[c][r];
                                }
                            }
                            BlockBoard.nextShapeId = prevId;
                            for (byte c = 0; c < BlockBoard.nextShape.length; c++) {
                                for (byte r = 0; r < BlockBoard.nextShape[c].length; r++) {
                                    BlockBoard.nextShape[c][r] = tmp[c][r];
                                }
                            }

                            // The swapped-in piece restarts from the spawn position.
                            pieceY = -2;
                            pieceX = 5;
                            controller.getBoard().placeShape(pieceX, pieceY, BlockBoard.currentShapeId);
                        }
                        break;
                    case GAME_C:
                    case GAME_D:
                        // In versus play, the key hands any held message to the base queue and
                        // clears it; with none held, it opens showMenu.
                        if (versusMode) {
                            if (pendingMessage != null) {
                                super.queueMessage(pendingMessage);
                                pendingMessage = null;
                            } else {
                                showMenu();
                            }
                            break;
                        } else {
                            // Outside versus play, marks activeCommand so commandAction handles
                            // the list. The list appears only when getMenuItems returns at least
                            // one item, and its two entries are fixed.
                            activeCommand = menuCommandId;
                            String[] items = GameController.getMenuItems();
                            if (items.length != 0) {
                                List menu = new List("Choose option:", List.IMPLICIT, new String[]{"Back", "Quit game"}, null);
                                menu.setCommandListener(this);
                                display.setCurrent(menu);
                            }
                            break;
                        }
                    case RIGHT:
                        movePiece((byte)2);
                        controller.getBoard().placeShape(pieceX, pieceY, BlockBoard.currentShapeId);
                        break;
                    case LEFT:
                        movePiece((byte)1);
                        controller.getBoard().placeShape(pieceX, pieceY, BlockBoard.currentShapeId);
                }
                // Released after every handled key, so the game thread can tick again.
                inputBusy = false;
            }
            System.gc();
            repaint();
        }
    }

    public final void commandAction(Command cmd, Displayable source) {
        // For the in-game list, index 0 calls quitGame and any other index sets gameState to 4,
        // which ends run's loop; all other commands go to the base class.
        if (activeCommand == menuCommandId) {
            if (((List)source).getSelectedIndex() != 0) {
                BlockBoard.gameState = 4;
            } else {
                quitGame();
            }
        } else {
            super.commandAction(cmd, source);
        }
    }

    /**
     * Builds the turned shape in a fresh 4x4 grid and writes it into currentShape only if every
     * filled cell fits the board and misses locked cells; otherwise it returns with the shape
     * unchanged.
     */
    private void rotatePiece(byte direction) {
        boolean[][] rotated = new boolean[4][4];
        byte[][] occupied = controller.getBoard().savedCells;
        byte maxRow = 0;
        byte maxCol = 0;

        // Shape 7 never turns.
        if (BlockBoard.currentShapeId != 7) {
            // maxCol and maxRow are the extents of the filled cells; turning against them keeps
            // the result against the grid's top-left corner.
            for (byte c = 0; c < BlockBoard.currentShape.length; c++) {
                for (byte r = 0; r < BlockBoard.currentShape[c].length; r++) {
                    if (BlockBoard.currentShape[c][r]) {
                        if (c > maxCol) maxCol = c;
                        if (r > maxRow) maxRow = r;
                    }
                }
            }

            // Shape 6 is transposed across the full 4x4 grid, so the direction is ignored and a
            // second press restores it.
            if (BlockBoard.currentShapeId != 6) {
                if (direction == 2) {
                    // Other shapes read only columns and rows 0 to 2. Direction 2 sends cell (c,
                    // r) to (maxRow - r, c): with maxRow 1, (0,1) goes to (0,0) and (2,0) goes to
                    // (1,2).
                    for (byte c = 0; c < BlockBoard.currentShape.length - 1; c++) {
                        for (byte r = 0; r < BlockBoard.currentShape[c].length - 1; r++) {
                            if (BlockBoard.currentShape[c][r]) {
                                rotated[-(r - maxRow)][c] = BlockBoard.currentShape[c][r];
                            }
                        }
                    }
                } else if (direction == 1) {
                    // Direction 1 sends (c, r) to (r, maxCol - c): with maxCol 2, (0,0) goes to
                    // (0,2) and (2,1) goes to (1,0).
                    for (byte c = 0; c < BlockBoard.currentShape.length - 1; c++) {
                        for (byte r = 0; r < BlockBoard.currentShape[c].length - 1; r++) {
                            if (BlockBoard.currentShape[c][r]) {
                                rotated[r][-(c - maxCol)] = BlockBoard.currentShape[c][r];
                            }
                        }
                    }
                }
            } else {
                for (byte c = 0; c < BlockBoard.currentShape.length; c++) {
                    for (byte r = 0; r < BlockBoard.currentShape[c].length; r++) {
                        rotated[r][c] = BlockBoard.currentShape[c][r];
                    }
                }
            }

            // Rejects the turn if any cell leaves columns 0 to 9 or goes below row 15. Cells above
            // the board are allowed, and only cells whose row is greater than 0 are compared with
            // savedCells.
            for (byte c = 0; c < rotated.length; c++) {
                for (byte r = 0; r < rotated[c].length; r++) {
                    if (rotated[c][r]) {
                        if (pieceX + c < 0 || pieceX + c > 9 || pieceY + r > 15) {
                            return;
                        }
                        if (pieceY + r > 0 && occupied[pieceX + c][pieceY + r] != 0) {
                            return;
                        }
                    }
                }
            }

            // Overwrites every cell of currentShape, clearing cells that the turn left empty.
            for (byte c = 0; c < BlockBoard.currentShape.length; c++) {
                for (byte r = 0; r < BlockBoard.currentShape[c].length; r++) {
                    if (rotated[c][r]) {
                        BlockBoard.currentShape[c][r] = true;
                    } else {
                        BlockBoard.currentShape[c][r] = false;
                    }
                }
            }
        }
    }

    /**
     * Direction 1 is left, 2 is right and 3 is down. The new position is kept only if every filled
     * cell stays in columns 0 to 9 and rows up to 15, and any cell on the board lands on an empty
     * savedCells entry. Callers call placeShape afterwards.
     */
    private void movePiece(byte direction) {
        boolean[][] shape = BlockBoard.currentShape;
        boolean     canMove = true;
        byte        newX = pieceX;
        byte        newY = pieceY;

        switch (direction) {
            case 1: newX--; break;
            case 2: newX++; break;
            case 3: newY++; break;
        }

        for (byte c = 0; c < shape.length; c++) {
            for (byte r = 0; r < shape.length; r++) {
                if (shape[c][r]) {
                    if (newX + c < 0 || newX + c >= 10) {
                        canMove = false;
                    } else if (newY + r < 0) {
                        // cells above the board never collide
                    } else if (newY + r >= 16) {
                        canMove = false;
                    } else if (controller.getBoard().savedCells[c + newX][r + newY] != 0) {
                        canMove = false;
                    }
                }
            }
        }

        if (canMove) {
            pieceX = newX;
            pieceY = newY;
        }
    }

    public final int getCellWidth() {
        return cellWidth;
    }

    public final int getCellHeight() {
        return cellHeight;
    }

    /**
     * Game loop on its own thread: each pass runs one tick unless the swap animation or a key is
     * active, then sleeps a delay that depends on the score. It ends when gameState leaves 3, or
     * silently if anything throws.
     */
    public final void run() {
        // Holds up to four full rows, recording their indices and cell values for the blink and
        // the removal.
        byte[] clearedRows = new byte[4];
        byte[][] clearedData = new byte[10][4];
        int row  = 0;
        // Cached once; keyPressed and rotatePiece change this array's contents in place, so the
        // tick sees their changes.
        boolean[][] shape = BlockBoard.currentShape;

        try {
            while (BlockBoard.gameState == 3) {
                boolean canAdvance = true;
                byte    linesCleared = 0;

                // When the tick is skipped, the loop still sleeps the full delay before checking
                // again.
                if (animX == 0 && !inputBusy) {
                    inputBusy = true;
                    // Probes the piece one row lower, against savedCells only.
                    byte checkY = (byte)(pieceY + 1);
                    byte checkX = pieceX;

                    for (byte c = 0; c < shape.length; c++) {
                        for (byte r = 0; r < shape.length; r++) {
                            if (shape[c][r]) {
                                if (checkY + r >= 16) {
                                    canAdvance = false;
                                } else if (r + checkY < 0) {
                                    // cells above the board never collide
                                } else if (controller.getBoard().savedCells[checkX + c][r + checkY] != 0) {
                                    canAdvance = false;
                                }
                            }
                        }
                    }

                    if (canAdvance) {
                        pieceY++;
                        controller.getBoard().placeShape(pieceX, pieceY, BlockBoard.currentShapeId);
                    } else {
                        // Locks the piece by copying every displayed cell into savedCells.
                        for (byte c = 0; c < 10; c++) {
                            for (byte r = 0; r < 16; r++) {
                                controller.getBoard().savedCells[c][r] = controller.getBoard().cells[c][r];
                            }
                        }

                        // A piece that locks with its origin above the board ends the game, which
                        // skips clearing and spawning.
                        if (pieceY < 0) {
                            BlockBoard.gameState = 4;
                        }

                        if (BlockBoard.gameState == 3) {
                            for (byte c = 0; c < 10; c++) {
                                for (byte sc = 0; sc < 4; sc++) {
                                    clearedData[c][sc] = 0;
                                }
                            }
                            for (byte sc = 0; sc < 4; sc++) {
                                clearedRows[sc] = -1;
                            }

                            linesCleared = 0;
                            // Counts filled cells from the left and stops at the first empty one,
                            // so a count of 10 means a full row. Rows are scanned top to bottom,
                            // so clearedRows ends up in ascending order.
                            for (byte r = 0; r < 16; r++) {
                                byte filled = 0;
                                for (byte c = 0; c < 10 && controller.getBoard().savedCells[c][r] != 0; c++) {
                                    filled++;
                                }
                                if (filled == 10) {
                                    for (byte c = 0; c < 10; c++) {
                                        clearedData[c][linesCleared] = controller.getBoard().savedCells[c][r];
                                    }
                                    clearedRows[linesCleared] = r;
                                    linesCleared++;
                                }
                            }

                            // blink the completed rows twice
                            for (byte flash = 0; flash < 2; flash++) {
                                // Each blink empties the rows in savedCells and redraws, then
                                // writes the saved values back and redraws, pausing 100 ms after
                                // each step.
                                for (byte ri = 0; ri < linesCleared; ri++) {
                                    for (byte c = 0; c < 10; c++) {
                                        controller.getBoard().savedCells[c][clearedRows[ri]] = 0;
                                    }
                                }
                                controller.getBoard().restoreCells();
                                repaint();
                                try {
                                    Thread.sleep(100L);
                                } catch (InterruptedException ie) {
                                }
                                for (byte ri = 0; ri < linesCleared; ri++) {
                                    for (byte c = 0; c < 10; c++) {
                                        controller.getBoard().savedCells[c][clearedRows[ri]] = clearedData[c][ri];
                                    }
                                }
                                controller.getBoard().restoreCells();
                                repaint();
                                serviceRepaints();
                                try {
                                    Thread.sleep(100L);
                                } catch (InterruptedException ie) {
                                }
                            }

                            // Removes rows in ascending order, each time shifting every row above
                            // it down by one. A shift touches only rows above the cleared one, so
                            // a lower index recorded earlier still points at its full row. For
                            // rows 12 and 14, removing 12 moves rows 0 to 11 down, then removing
                            // 14 moves rows 0 to 13 down.
                            for (byte ri = 0; ri < linesCleared; ri++) {
                                row = clearedRows[ri];
                                for (byte r = (byte)row; r > 0; r--) {
                                    for (byte c = 0; c < 10; c++) {
                                        controller.getBoard().savedCells[c][r] = controller.getBoard().savedCells[c][r - 1];
                                    }
                                }
                            }

                            score += linesCleared;

                            // The shifts never write row 0, so it is emptied here.
                            for (byte c = 0; c < 10; c++) {
                                controller.getBoard().savedCells[c][0] = 0;
                            }
                            controller.getBoard().restoreCells();

                            // Takes one queued entry per lock; if the rows do not fit, the game
                            // ends, and the entry is removed either way.
                            if (!pendingGarbage.isEmpty()) {
                                if (!pushGarbageRows((Byte)pendingGarbage.elementAt(0))) {
                                    BlockBoard.gameState = 4;
                                }
                                pendingGarbage.removeElementAt(0);
                            }

                            Random rng = new Random();
                            // nextInt() % 7 lies in -6..6; negating negatives and adding 1 gives
                            // an id from 1 to 7.
                            int shapeType = rng.nextInt() % 7;
                            if (shapeType < 0) {
                                shapeType = -shapeType;
                            }
                            shapeType++;

                            BlockBoard.setCurrentShape((byte)shapeType);
                            pieceY = -2;
                            pieceX = 5;
                        }
                        // Renews the one swap allowed per piece after any lock.
                        pieceSwapped = false;
                    }

                    // linesCleared is reset every pass, so this sends only in the pass where a
                    // lock cleared two or more rows: 2 rows send 1, 3 rows send 2 and 4 rows send
                    // 4.
                    if (versusMode && BlockBoard.gameState == 3 && linesCleared > 1) {
                        try {
                            if (linesCleared != 4) {
                                linesCleared--;
                            }
                            ((BattleGame)controller).sendAttack((byte)1, linesCleared);
                        } catch (Exception e) {
                        }
                    }

                    repaint();
                    serviceRepaints();
                }

                inputBusy = false;

                // Subtracts 50 ms for every ten rows cleared, with integer division: score 25
                // gives 900 ms, score 119 gives 450 ms, and any score from 120 up reaches the 400
                // ms floor.
                int delay = 1000 - (score / 10 * 50);
                if (delay <= 400) {
                    delay = 400;
                }
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException ie) {
                }
            }
        } catch (Exception e) {
        }

        // After the loop, a lost game sends the status and shows a message in versus play, or
        // returns to the main menu and resets the controller in solo play. If the loop ended
        // through an exception while the state was still 3, nothing happens here.
        if (BlockBoard.gameState == 4) {
            if (versusMode) {
                try {
                    ((BattleGame)controller).sendStatus(false, "opponent_lost_game");
                    showMessage("You LOST!");
                } catch (Exception e) {
                }
            } else {
                controller.getGame().exitGameToMainMenu();
                controller.reset();
            }
        }
    }

    /**
     * Pushes count rows one at a time, with a redraw and a 100 ms pause after each. It returns
     * false, before shifting, as soon as the top row holds any cell, leaving the rows already
     * pushed in place; it returns true when all rows fit or count is 0.
     */
    private boolean pushGarbageRows(byte count) {
        for (byte i = 0; i < count; i++) {
            for (byte c = 0; c < 10; c++) {
                if (controller.getBoard().savedCells[c][0] != 0) {
                    return false;
                }
            }
            for (byte c = 0; c < 10; c++) {
                for (byte r = 1; r < 16; r++) {
                    controller.getBoard().savedCells[c][r - 1] = controller.getBoard().savedCells[c][r];
                }
            }

            // A new hole is picked when garbageRowCount is a multiple of 10 in versus play, or of
            // 2 otherwise. Solo garbage therefore comes in pairs sharing a hole, and versus
            // garbage in runs of ten, counted across calls.
            if (versusMode) {
                if (garbageRowCount % 10 == 0) {
                    Random rng = new Random();
                    garbageHole = (byte)(rng.nextInt() % 9);
                    if (garbageHole < 0) {
                        garbageHole = (byte)(-garbageHole);
                    }
                    garbageHole = (byte)(garbageHole + 1);
                }
            } else if (garbageRowCount % 2 == 0) {
                Random rng = new Random();
                garbageHole = (byte)(rng.nextInt() % 9);
                if (garbageHole < 0) {
                    garbageHole = (byte)(-garbageHole);
                }
                garbageHole = (byte)(garbageHole + 1);
            }

            // Fills the bottom row with value 8, except the hole column, which stays empty.
            for (byte c = 0; c < 10; c++) {
                if (c != garbageHole) {
                    controller.getBoard().savedCells[c][15] = 8;
                } else {
                    controller.getBoard().savedCells[c][15] = 0;
                }
            }

            garbageRowCount++;
            controller.getBoard().restoreCells();
            repaint();
            serviceRepaints();

            try {
                Thread.sleep(100L);
            } catch (InterruptedException ie) {
            }
        }
        return true;
    }

    public final void release() {
        // Clears the static queue and the thread reference before the base class release.
        pendingGarbage = null;
        gameThread     = null;
        super.release();
    }

    public final void handleEvent(GameEvent event) {
        super.handleEvent(event);
    }

    /**
     * A null message goes straight to the base queue. Otherwise the first message is held, and
     * later ones are appended to its text on new lines, so "hi" followed by "go" is held as one
     * message reading "hi\ngo".
     */
    public final void queueMessage(ChatMessage message) {
        if (message == null) {
            super.queueMessage(message);
            return;
        }
        if (pendingMessage == null) {
            pendingMessage = message;
        } else {
            StringBuffer sb = new StringBuffer();
            sb.append(pendingMessage.text).append("\n").append(message.text);
            pendingMessage.text = sb.toString();
        }
    }
}
