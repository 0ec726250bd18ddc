/*
 * Shows the game board and switches the display between it and its side screens: the in-game menu,
 * the chat writer and viewer, and the end-of-game menu. Every side screen uses this canvas as its
 * command listener, so activeCommand records which one is open and commandAction routes the choice
 * to the GameController. Chat messages from the opponent are kept in a list and shown in an alert
 * over the board.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/** The game view: the board canvas with its in-game menu, chat and end-of-game menu. */
public abstract class BaseGameCanvas extends Canvas implements CommandListener {
	/**
	 * Values of activeCommand; 0 means the board itself is showing.
	 */
	private static final byte MENU = 1, WRITE_CHAT = 2, SHOW_CHAT = 3, END_MENU = 4;

	protected GameController controller;
	protected Display display;
	protected byte activeCommand;
	/**
	 * Holds the BoardSize status icons once setBoardLayout has run.
	 */
	protected Object resources;
	private ImageSet images;
	private Vector chat = new Vector();

	public BaseGameCanvas(Display display, boolean fullScreen) {
		this.display = display;
		setFullScreenMode(fullScreen);
	}

	public final int getScreenWidth() {
		return getWidth();
	}

	public final int getScreenHeight() {
		return getHeight();
	}

	public final ImageSet getImages() {
		return images;
	}

	public final void setController(GameController controller) {
		this.controller = controller;
	}

	public final void setBoardLayout(BoardLayout layout) {
		images = layout;
		// The cell size comes from image 1, so the status icons match the board cells.
		Image cell = (Image) layout.getImage(1);
		resources = new BoardSize(cell.getWidth(), cell.getHeight());
	}

	public void showMenu() {
		activeCommand = MENU;
		List menu = new List("Choose option:", List.IMPLICIT, GameController.getMenuItems(), null);
		menu.setCommandListener(this);
		display.setCurrent(menu);
	}

	public void hideMenu() {
		activeCommand = 0;
		display.setCurrent(this);
	}

	/** Quits the in-game menu (its Back): the game goes on. */
	public void quitGame() {
		hideMenu();
	}

	/** Ends the game on this phone and shows the text over the end menu. */
	public void showMessage(String text) {
		// The game ends here before the end menu shows; the menu's three items reach
		// controller.handleEndMenu by their index.
		BlockBoard.gameState = 0;
		activeCommand = END_MENU;
		List menu = new List(text, List.IMPLICIT, new String[] {"Exit", "Play again", "Send message"}, null);
		menu.setCommandListener(this);
		display.setCurrent(menu);
	}

	public void showErrorMessage(String text) {
		showMessage(text);
	}

	/** Shows the game's chat when message is null, else takes a message from the opponent. */
	public void showChat(ChatMessage message) {
		if (message != null) {
			chat.addElement(message);
			queueMessage(message);
			repaint();
			return;
		}
		// With no message, lists every chat line so far on a form whose Back returns to the board.
		activeCommand = SHOW_CHAT;
		Form form = new Form("Chat");
		for (int i = 0; i < chat.size(); i++) {
			ChatMessage m = (ChatMessage) chat.elementAt(i);
			form.append("[" + m.sender + "]: " + m.text + "\n");
		}
		form.addCommand(new Command("Back", Command.BACK, 1));
		form.setCommandListener(this);
		display.setCurrent(form);
	}

	public void writeChat() {
		activeCommand = WRITE_CHAT;
		TextBox box = new TextBox("Send message", "", 100, TextField.ANY);
		box.addCommand(new Command("Send", Command.OK, 1));
		box.addCommand(new Command("Cancel", Command.CANCEL, 1));
		box.setCommandListener(this);
		display.setCurrent(box);
	}

	/** Shows a chat message over the board. */
	public void queueMessage(ChatMessage message) {
		if (message != null) {
			Alert alert = new Alert("[" + message.sender + "]", message.text, null, AlertType.INFO);
			// FOREVER keeps the alert until the user dismisses it, then the display goes back to
			// this canvas.
			alert.setTimeout(Alert.FOREVER);
			display.setCurrent(alert, this);
		}
	}

	public void handleAction(byte action, boolean repaint) {
		if (repaint) {
			repaint();
		}
	}

	public void handleEvent(GameEvent event) {
		// won is the sender's own result, so an opponent who won means this player lost.
		showMessage(event.won ? "You LOST!" : "You WON!");
	}

	public void surrender() {
		showMessage("You LOST!");
	}

	public void release() {
		if (images != null) {
			images.releaseImages();
		}
		images = null;
		resources = null;
		chat = null;
	}

	public final void releaseResources() {
		release();
	}

	public void commandAction(Command cmd, Displayable d) {
		// All side screens share this listener, so activeCommand, not the Command itself, tells
		// which screen answered.
		switch (activeCommand) {
		case MENU:
			controller.handleMenuItem(((List) d).getSelectedIndex());
			break;
		case WRITE_CHAT:
			// Send adds the message to the local chat only when sendChat returns one; Send and
			// Cancel both go back to the board.
			if (cmd.getCommandType() == Command.OK) {
				ChatMessage message = controller.sendChat(((TextBox) d).getString());
				if (message != null) {
					chat.addElement(message);
				}
			}
			hideMenu();
			break;
		case SHOW_CHAT:
			hideMenu();
			break;
		case END_MENU:
			controller.handleEndMenu(((List) d).getSelectedIndex());
			break;
		}
	}
}
