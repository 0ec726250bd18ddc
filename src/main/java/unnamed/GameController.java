/*
 * Links a BlockBoard, a canvas view and the platform Games object. processPacket routes chat and
 * event packets to the view and replays each move in a MoveBatch into the board, pausing between
 * moves. The menu handlers map list indexes to view or platform actions. reset nulls the board
 * arrays, the static piece masks, the board and the view, so the controller must not be used after
 * it.
 */
package unnamed;

import com.calnomex.games.midp.GameSession;
import com.calnomex.games.midp.Games;

import java.util.Date;
import java.util.Vector;

public abstract class GameController {
	private BlockBoard board;
	protected BaseGameCanvas view;
	protected Games game;
	
	public final Games getGame() {
		return game;
	}
	
    public GameController(Games game, BlockBoard board) {
        this.game=game;
        this.board=board;
    }
    
    public final void startPolling() {
    	game.startPollingServer(false);
    }
    
    /**
     * Returns 6 for chat, events, other packet types and empty batches; otherwise it returns the
     * last addPendingMove result, which is 1.
     */
    public final byte processPacket(Packet p) {
    	if(p instanceof ChatMessage) {
    		view.showChat((ChatMessage) p);
    		return 6;
    	}
    	if(p instanceof GameEvent) {
    		view.handleEvent((GameEvent) p);
    		return 6;
    	}
    	if(!(p instanceof MoveBatch)) return 6;
        MoveBatch batch = (MoveBatch) p;
        Vector moves=batch.getMoves();
        byte result=6;
        try {
            int l=moves.size();
            for (int i = 0; i < l; i++) {
                // Each move's byte 0 is its type and byte 1 its row count. The view is told about
                // each one, with a 1.5-second pause between moves but none after the last.
                byte m[] = (byte[]) moves.elementAt(i);
                result=board.addPendingMove(m[0],m[1]);
                view.handleAction((byte) 1,true);
                if (i < l-1)
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException ie) {
                        // do nothing
                    }
            }
            // After the incoming moves are replayed, the board's own queued outgoing batch is
            // emptied.
            if (board.getPendingMoves() != null)
                ((MoveBatch) board.getPendingMoves()).clearMoves();
        } catch (GameException e) {
            // do nothing
        }
        if(batch.errorMessage!=null) {
        	showError(batch.errorMessage);
        }
        return result;
    }
    
    /**
     * Stops the session and blocks the calling thread for five seconds before the view shows the
     * message.
     */
    public void showError(String message) {
    	game.getCurrentGame().stop();
    	// wait 5 secs
        try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			// do nothing
		}    	
        view.showErrorMessage(message);
    }

    public final BlockBoard getBoard() {
        return board;
    }
    
    public final ChatMessage sendChat(String msg) {
        GameSession currentGame = this.game.getCurrentGame();
        if (currentGame == null)
            return null; 
        // Returns null and sends nothing when there is no current session.
        ChatMessage chatMessage = new ChatMessage(currentGame.getPlayerName(), currentGame.getOpponentName(), msg, new Date());
        this.game.sendTransferableToOponent(chatMessage);
        return chatMessage;
    	
    }

    public final void reset() {
    	// release the view and board resources
		view.releaseResources();
		board.cells=null;
		board.savedCells=null;
		BlockBoard.currentShape=null;
		BlockBoard.nextShape=null;
		
		board=null;
		view=null;
		System.gc();
    }
    
    public static String[] getMenuItems() {
    	return new String[]{"Back","Show chat","Send message","Give up"};
    }
    
    /**
     * The indexes follow the order of getMenuItems; the method returns 3 for every index.
     */
    public final int handleMenuItem(int selectedItemIndex) {
    	switch(selectedItemIndex) {
    	case 0:
    		// remove menu
    		view.hideMenu();
    		break;
    	case 1:
    		// show chat
    		view.showChat((ChatMessage) null);
    		break;
    	case 2:
    		// write chat
    		view.writeChat();
    		break;
    	case 3:
    		// surrender
    		game.giveUpGame();
    		view.surrender();
    		break;
    	}
    	return 3;
    }
    
    /**
     * Each choice calls reset first, then exits (0), replays the same opponent (1) or messages
     * them (2). The method returns 2 for every index, and a failure to replay is ignored.
     */
    public final int handleEndMenu(int selectedItemIndex) {
    	switch(selectedItemIndex) {
    	case 0:
    		// exit the game
    		reset();
    		game.exitGameToMainMenu();
    		break;
    	case 1:
    		// play again
    		reset();
    		// launch the original game
    		try {
				game.playSameOpponentAgain();
			} catch(Exception e) {
				// do nothing
			}
    		break;
    	case 2:
    		// send a message to the other player
    		reset();
    		game.inboxMsgToOponent();
    		break;
    	}
        return 2;
    	
    }
    
    public final void setView(BaseGameCanvas view) {
    	this.view=view;
    }

}
