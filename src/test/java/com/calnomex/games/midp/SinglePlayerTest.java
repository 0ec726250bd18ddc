/*
 * Drives a Battle Blocks single-player game through the Phone helpers and checks the result in the
 * game's shared static state and board. Each test starts the app, registers a fresh player and
 * uses play to pick a level. It then presses keys or writes cells straight into the board's
 * savedCells, which is indexed [column][row] with 10 columns and 16 rows. tearDown calls exit and
 * wipe after every test, so each test begins again from start().
 */
package com.calnomex.games.midp;

import static com.calnomex.games.midp.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

import unnamed.BlockBoard;
import unnamed.TetrisCanvas;

public class SinglePlayerTest {

    @After
    public void tearDown() throws Exception {
        exit();
        wipe();
    }

    /**
     * Selects "Play Game" on the Welcome screen, then the level on the game-type list, and returns
     * the canvas once awaitScreen yields it.
     */
    private static TetrisCanvas play(String level) throws Exception {
        choose("Welcome", "Play Game");
        choose("Select game type:", level);
        return (TetrisCanvas) awaitScreen(TetrisCanvas.class);
    }

    private static BlockBoard board() {
        // Works only while a game is running, since it goes through the current game's controller.
        return ScreenController.games.getCurrentGame().controller.getBoard();
    }

    /** Drops the falling piece with DOWN until the next one starts. */
    private static void drop(TetrisCanvas view) throws Exception {
        // This parses as (i < 40 && pieceY >= 0) || i < 2, so DOWN is pressed at least twice and
        // at most 40 times. For example, if pieceY turns negative after the fifth press, the loop
        // stops at i = 5.
        for (int i = 0; i < 40 && TetrisCanvas.pieceY >= 0 || i < 2; i++) {
            key(view, Canvas.DOWN);
            Thread.sleep(30);
        }
        // Waits with no time limit until pieceY is -2, the value the test treats as the next piece
        // having started.
        while (TetrisCanvas.pieceY != -2) {
            Thread.sleep(50);
        }
    }

    private static boolean full(byte[][] cells, int row) {
        for (int c = 0; c < 10; c++) {
            if (cells[c][row] == 0) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void keysMoveRotateAndSwapThePiece() throws Exception {
        start();
        register("pia", "pw");
        TetrisCanvas view = play("Single Easy");
        Thread.sleep(300);
        // Forces shape 3 and makes sure the next shape differs from it, so the swap that UP
        // triggers can be seen.
        BlockBoard.setCurrentShape((byte) 3);
        if (BlockBoard.nextShapeId == 3) {
            BlockBoard.nextShapeId = 5;
        }
        byte next = BlockBoard.nextShapeId;
        // LEFT giving 4 means the piece starts at x 5; two RIGHT presses then bring it to 6.
        key(view, Canvas.LEFT);
        assertEquals(4, TetrisCanvas.pieceX);
        key(view, Canvas.RIGHT);
        key(view, Canvas.RIGHT);
        assertEquals(6, TetrisCanvas.pieceX);
        // Takes a snapshot of the rows, so a change made in place to currentShape cannot alter it.
        boolean[][] before = copy(BlockBoard.currentShape);
        key(view, Canvas.FIRE);
        assertFalse(java.util.Arrays.deepEquals(before, BlockBoard.currentShape));
        // GAME_A must undo FIRE's rotation, bringing the shape back to the snapshot.
        key(view, Canvas.GAME_A);
        assertTrue(java.util.Arrays.deepEquals(before, BlockBoard.currentShape));
        int y = TetrisCanvas.pieceY;
        key(view, Canvas.DOWN);
        key(view, Canvas.DOWN);
        key(view, Canvas.DOWN);
        // Uses >= because gravity may also move the piece down between the key presses.
        assertTrue(TetrisCanvas.pieceY >= y + 3);
        // UP swaps current and next: the old next becomes current, 3 becomes next, and x goes back
        // to 5. A second UP leaves current unchanged.
        key(view, Canvas.UP);
        assertEquals(next, BlockBoard.currentShapeId);
        assertEquals(3, BlockBoard.nextShapeId);
        assertEquals(5, TetrisCanvas.pieceX);
        key(view, Canvas.UP);
        assertEquals(next, BlockBoard.currentShapeId);
    }

    private static boolean[][] copy(boolean[][] shape) {
        boolean[][] copy = new boolean[4][];
        for (int i = 0; i < 4; i++) {
            copy[i] = shape[i].clone();
        }
        return copy;
    }

    @Test
    public void fullRowsClearAndCount() throws Exception {
        start();
        register("quin", "pw");
        TetrisCanvas view = play("Single Easy");
        Thread.sleep(300);
        // Row 15 is full; row 14 is full except column 0. Dropping a piece clears row 15, and row
        // 14 shifts down into it. That leaves a hole at column 0, puts 8 at column 1 and adds 1 to
        // score.
        for (int c = 0; c < 10; c++) {
            board().savedCells[c][15] = 8;
            board().savedCells[c][14] = (byte) (c == 0 ? 0 : 8);
        }
        drop(view);
        byte[][] cells = board().savedCells;
        assertFalse(full(cells, 15));
        assertEquals(8, cells[1][15]);
        java.lang.reflect.Field score = TetrisCanvas.class.getDeclaredField("score");
        score.setAccessible(true);
        assertEquals(1, score.getInt(view));
    }

    @Test
    public void hardPushesGarbageRowsAndTheMenuQuits() throws Exception {
        start();
        register("rae", "pw");
        TetrisCanvas view = play("Single Hard");
        // Polls for up to 30 s. On Hard, the assertion then requires the first garbage to arrive
        // no sooner than 22 s after the game starts.
        long started = System.currentTimeMillis();
        while (TetrisCanvas.pendingGarbage.isEmpty() && System.currentTimeMillis() - started < 30000) {
            Thread.sleep(200);
        }
        assertTrue(System.currentTimeMillis() - started >= 22000);
        drop(view);
        byte[][] cells = board().savedCells;
        int holes = 0;
        // Counts cells in the bottom row that are not 8: a garbage row is expected to have exactly
        // one hole.
        for (int c = 0; c < 10; c++) {
            holes += cells[c][15] == 8 ? 0 : 1;
        }
        assertEquals(1, holes);
        // GAME_C and GAME_D both open the "Choose option:" menu. Back returns to the canvas, and
        // Quit game returns to the player's Welcome screen.
        key(view, Canvas.GAME_C);
        choose("Choose option:", "Back");
        Thread.sleep(200);
        assertTrue(current() instanceof TetrisCanvas);
        key(view, Canvas.GAME_D);
        choose("Choose option:", "Quit game");
        await("Welcome rae");
    }

    @Test
    public void aToppedOutBoardEndsTheGameAndANewOneStartsClean() throws Exception {
        start();
        register("sam", "pw");
        play("Single Medium");
        // Columns 1 to 9 are filled in every row, while column 0 stays empty so no row can clear,
        // and the game ends.
        for (int c = 1; c < 10; c++) {
            for (int r = 0; r < 16; r++) {
                board().savedCells[c][r] = 8;
            }
        }
        await("Welcome sam");
        play("Single Easy");
        byte[][] cells = board().savedCells;
        // The new game's board must be all zeros: ten columns of 16 empty cells.
        for (int c = 0; c < 10; c++) {
            assertArrayEquals(new byte[16], cells[c]);
        }
    }
}
