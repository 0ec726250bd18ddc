/*
 * Chooses the game type before a round starts. With no opponent name, it shows a list of
 * multiplayer and three single-player speeds; otherwise it enables the session and finishes at
 * once. The choice is stored as session data {Boolean multiplayer, Integer speed}, which
 * BattleBlocks.launchGame reads.
 */
package unnamed;

import com.calnomex.games.midp.GameSession;
import com.calnomex.games.midp.Games;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class SetupMenu implements CommandListener {
	private Games game;
	private List gameTypeList;
	private Display display;
	private GameSession currentGame;

	public SetupMenu(Games game) {
		this.game=game;
		this.display=game.getDisplay();
	}

	public final void startSetup(GameSession g) {
		this.currentGame=g;
		// A null or empty opponent name brings up the list; with a named opponent, the session
		// goes ahead with no data set here.
		if(this.currentGame.getOpponentName()==null || this.currentGame.getOpponentName().equals("")) {
			// create the list
			gameTypeList=new List("Select game type:",List.IMPLICIT,new String[]{"MultiPlayer","Single Easy","Single Medium","Single Hard"},null);
			gameTypeList.setCommandListener(this);
			display.setCurrent(gameTypeList);
		}
		else {
			g.setEnabled(true);
			game.customGameSetupFinished();
		}
	}

	public final void commandAction(Command cmd,Displayable d) {
		int selected=gameTypeList.getSelectedIndex();
		// Multiplayer enables the session and uses the 40000 speed value.
		if(selected==0) {
			currentGame.setEnabled(true);
			currentGame.setData(new Object[]{new Boolean(true),new Integer(40000)});
			game.customGameSetupFinished();
			return;
		}
		int speedSetting;
		// Easy, medium and hard give 40000, 30000 and 23000. The single-player session is disabled
		// before setup finishes.
		if(selected==1) speedSetting=40000;
		else if(selected==2) speedSetting=30000;
		else speedSetting=23000;
		currentGame.setEnabled(false);
		currentGame.setData(new Object[]{new Boolean(false),new Integer(speedSetting)});
		game.customGameSetupFinished();

	}

}
