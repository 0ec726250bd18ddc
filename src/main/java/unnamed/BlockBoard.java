/*
 * Holds the falling-block grid as 10 columns of 16 colour bytes, together with the current and
 * next pieces as 4x4 boolean masks. The masks, their ids and gameState are static, so every
 * instance shares them, and each constructor call resets them. placeShape copies savedCells back
 * into cells before drawing the current piece, so savedCells must hold the board without the
 * moving piece. Rows sent by the opponent reach the canvas's garbage queue through addPendingMove.
 */
package unnamed;

import java.util.Random;

public final class BlockBoard {
	public static byte gameState;
	private MoveBatch pendingMoves=new MoveBatch();
	/**
	 * Indexed cells[x][y] with x 0..9 and y 0..15; 0 marks an empty cell.
	 */
	public byte[][] cells = new byte[10][]; // contains actual data
	public byte[][] savedCells = new byte[10][]; // store this for if we
														// move sth and then put
														// it back
	
	public static boolean[][] currentShape;
	public static boolean[][] nextShape;
	
	public static byte currentShapeId;
	public static byte nextShapeId;



	public BlockBoard() {
		// The static masks are allocated before clearBoard runs, because clearBoard also wipes
		// currentShape.
		currentShape=new boolean[4][4];
		nextShape=new boolean[4][4];
		for(byte i=0;i<10;i++) {
	        cells[i]=new byte[16];
	        savedCells[i]=new byte[16];
		}
        clearBoard();
		gameState=3;
		Random r=new Random();
		// nextInt()%7 ranges from -6 to 6, and negating a negative result gives 0..6, so the id is
		// 1..7; for example -13%7 is -6, which becomes 6 and then shape 7.
		int intRandomShapeID=r.nextInt()%7;
		if(intRandomShapeID<0) intRandomShapeID*=-1;
		setCurrentShape((byte) (intRandomShapeID+1));
		intRandomShapeID=r.nextInt()%7;
		if(intRandomShapeID<0) intRandomShapeID*=-1;
		setNextShape((byte) (intRandomShapeID+1));
		TetrisCanvas.pieceX=5;
		// The piece starts two rows above the grid; placeShape skips any mask cell whose y falls
		// outside 0..15.
		TetrisCanvas.pieceY=-2;
	}
	
	/**
	 * Clears the mask, then sets four cells for ids 1 to 7; any other id leaves the mask empty.
	 * The first index is added to x and the second to y, so id 6 is four cells in a row along x at
	 * y offset 1, and id 7 is a 2x2 square.
	 */
	public static void setCurrentShape(byte shape_id) {

        // clear it out
        currentShapeId=shape_id;
        for(byte i=0;i<currentShape.length;i++) {
        	for(byte j=0;j<currentShape[i].length;j++) {
        		currentShape[i][j]=false;
        	}
        }

		switch(shape_id) {
		case 1:
			currentShape[0][0]=true;
			currentShape[1][0]=true;
			currentShape[1][1]=true;
			currentShape[2][1]=true;
            break;
		case 2:
			currentShape[0][1]=true;
			currentShape[1][0]=true;
			currentShape[1][1]=true;
			currentShape[2][0]=true;
            break;
		case 3:
			currentShape[0][0]=true;
			currentShape[1][0]=true;
			currentShape[2][0]=true;
			currentShape[2][1]=true;
            break;
		case 4:
			currentShape[0][0]=true;
			currentShape[0][1]=true;
			currentShape[1][0]=true;
			currentShape[2][0]=true;
            break;
		case 5:
			currentShape[0][0]=true;
			currentShape[1][0]=true;
			currentShape[1][1]=true;
			currentShape[2][0]=true;
            break;
		case 6:
			currentShape[0][1]=true;
			currentShape[1][1]=true;
			currentShape[2][1]=true;
			currentShape[3][1]=true;
            break;
		case 7:
			currentShape[0][0]=true;
			currentShape[0][1]=true;
			currentShape[1][0]=true;
			currentShape[1][1]=true;
            break;
		}
	}

	/**
	 * Uses the same id-to-mask table as setCurrentShape, so a change to one table must also be
	 * made in the other.
	 */
	private static void setNextShape(byte shape_id) {

        // clear it out
        nextShapeId=shape_id;
        for(byte i=0;i<nextShape.length;i++) {
        	for(byte j=0;j<nextShape[i].length;j++) {
        		nextShape[i][j]=false;
        	}
        }

		switch(shape_id) {
		case 1:
			nextShape[0][0]=true;
			nextShape[1][0]=true;
			nextShape[1][1]=true;
			nextShape[2][1]=true;
            break;
		case 2:
			nextShape[0][1]=true;
			nextShape[1][0]=true;
			nextShape[1][1]=true;
			nextShape[2][0]=true;
            break;
		case 3:
			nextShape[0][0]=true;
			nextShape[1][0]=true;
			nextShape[2][0]=true;
			nextShape[2][1]=true;
            break;
		case 4:
			nextShape[0][0]=true;
			nextShape[0][1]=true;
			nextShape[1][0]=true;
			nextShape[2][0]=true;
            break;
		case 5:
			nextShape[0][0]=true;
			nextShape[1][0]=true;
			nextShape[1][1]=true;
			nextShape[2][0]=true;
            break;
		case 6:
			nextShape[0][1]=true;
			nextShape[1][1]=true;
			nextShape[2][1]=true;
			nextShape[3][1]=true;
            break;
		case 7:
			nextShape[0][0]=true;
			nextShape[0][1]=true;
			nextShape[1][0]=true;
			nextShape[1][1]=true;
            break;
		}
	}


	/**
	 * Only move type 1 queues its row count as garbage. Other types are dropped, and the method
	 * always returns 1 without throwing.
	 */
	public final byte addPendingMove(byte moveType,byte rows) throws GameException {
		if(moveType == 1)
			TetrisCanvas.pendingGarbage.addElement(new Byte(rows));//add garbage line sent from opponent
		return 1;
	}

	public final Packet getPendingMoves() {
		return pendingMoves;
	}

	/**
	 * Zeroes both grids and the current mask; nextShape is left as it was.
	 */
	private void clearBoard() {
		for(byte i=0;i<10;i++) {
			for(byte j=0;j<16;j++) {
				cells[i][j]=0;
				savedCells[i][j]=0;
			}
		}
		for(int i = 0; i < currentShape.length; i++) {
			for(int j = 0; j < currentShape[i].length; j++) {
				currentShape[i][j] = false;
			}
		}
	}
	
	public final void restoreCells() {
		for(byte i=0;i<10;i++) {
			for(byte j=0;j<16;j++) {
		        cells[i][j] = savedCells[i][j];
			}
		}
	}
	
	/**
	 * Draws the current mask at (x,y) in colour col on top of the saved board, so calling this
	 * repeatedly moves the piece without leaving trails. Cells outside the grid are clipped, so
	 * for the square at x=9 the column x=10 is simply not drawn.
	 */
	public final void placeShape(byte x, byte y, byte col) {
		restoreCells();

		for(byte i=0;i<currentShape.length;i++) {
			for(byte j=0;j<currentShape[i].length;j++) {
				if(x+i<10 && x+i>=0 && y+j<16 && y+j>=0 && currentShape[i][j])
					cells[x+i][y+j]=col;
			}
		}

	}

}
