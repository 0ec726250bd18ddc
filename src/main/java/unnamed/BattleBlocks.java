/*
 * Sets up and starts one round of the falling-block game. It reads the multiplayer flag and speed
 * from the session's data array, builds a BlockBoard, a BattleGame controller and a TetrisCanvas
 * view, wires them to each other and to the session, and then shows the view.
 */
package unnamed;

import com.calnomex.games.midp.GameSession;
import com.calnomex.games.midp.Games;

import javax.microedition.lcdui.Display;

public class BattleBlocks extends Games {
	public BattleBlocks() {
		super("Battle Blocks",(byte)9, "Line up the falling blocks to form uninterrupted rows. Use LEFT and RIGHT keys to position the dropping block on the screen. Use the FIRE key to rotate the dropping block. Use the UP key to switch the dropping block with the block in the bank. When you fill in 1 row completely you send 0 rows to your opponent, when 2 you send 1, when 3 you send 2, when 4 you send all 4. Use * for in game menu.");
		splashEnabled=false;

	}

	protected final void launchGame(GameSession currentGame) {
		// The data is expected to be an Object[] of {Boolean multiplayer, Integer speed}, as
		// stored by SetupMenu.commandAction; any other shape fails on these casts.
		Object[] gameData=(Object[]) currentGame.getData();
		boolean multiPlayer=((Boolean) gameData[0]).booleanValue();
		int speedSetting=((Integer) gameData[1]).intValue();

		// block board game board and controls
		BlockBoard board=new BlockBoard();
		BattleGame controls=new BattleGame(this,board);
		// block board view
		TetrisCanvas view=new TetrisCanvas(super.getDisplay(),multiPlayer,speedSetting);
		int w=view.getCellWidth();
		int h=view.getCellHeight();
		// The layout is sized from the canvas's own cell width and height, so it must be built
		// after the view exists.
		BoardLayout layout=new BoardLayout(w,h);
		controls.setView(view);
		view.setController(controls);
		currentGame.setController(controls);
		view.setBoardLayout(layout);

		// multiplayer games poll the server for opponent moves
		if (multiPlayer) controls.startPolling();
		Display.getDisplay(this).setCurrent(view);


	}

	protected final SetupMenu createSetupMenu() {
		// setup the game type
		return new SetupMenu(this);
	}

}
