/*
 * Drives the MIDlet's menu screens as one state machine. Most show methods build an LCDUI Form,
 * List or TextBox, register this object as its CommandListener, record a screen-state byte and
 * make the screen current. commandAction then switches on that byte to decide what a command
 * means. The pending field carries data from a screen to the handler of its commands: the board or
 * game name, the inbox array, the opened message, the recipient or the SMS number. The static
 * games reference must be assigned before getInstance first runs, because the constructor passes
 * it to Display.getDisplay.
 */
package com.calnomex.games.midp;

import java.io.IOException;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import unnamed.ChatMessage;
import unnamed.SetupMenu;

/**
 * Singleton reached through getInstance; the private constructor means every screen shares one
 * Display, one Alert and one pair of OK/Cancel commands.
 */
final class ScreenController implements CommandListener {
	
	// Constants for current screen state
	private final static byte S_SHOW_MAIN_MENU = 0;
	/**
	 * Values are arbitrary distinct bytes; only equality in commandAction's switch matters, so a
	 * new screen needs an unused value and a matching case, and the compiler rejects two case
	 * labels that share a value.
	 */
	private final static byte S_SHOW_STATS = 2;
	private final static byte S_SHOW_REGISTER = 4;
	private final static byte S_SHOW_LOGIN = 5; 	
	private final static byte S_SHOW_EDIT_PDETAILS = 3;
	private final static byte S_SHOW_GAME_INFO = 7;
	private final static byte S_SHOW_HELP = 23;
	private final static byte S_SHOW_HELP_MENU = 22;
	private final static byte S_SHOW_WALL = 29;
	private final static byte S_SHOW_NEW_MESSAGE = 30;
	
	// Popup with OK button
	private final static byte S_SHOW_MINI_POPUP = 16;		
	
	/**
	 * Set by showDialog so the S_SHOW_MINI_POPUP case can call clear on it and drop the reference
	 * when OK arrives.
	 */
	private SplashScreen popup;
	
	// The list with login options
	private final static byte S_SHOW_LOGIN_MENU = 9;
	/**
	 * The invite flow takes two steps: a phone-number form, then a text box for the SMS body.
	 */
	private final static byte S_SHOW_INVITE = 32;
	private final static byte S_SHOW_NEW_SMS = 33;
	
	// The exit screen
	private final static byte S_SHOW_EXIT = 12;	
	
	// The 'Preferences' screen
	private final static byte S_SHOW_PREFERENCES = 15;
	
	// The logout confirmation screen 
	private final static byte S_SHOW_LOGOUT = 17;
	
	private final static byte S_SHOW_INFO = 11;	
	
	private final static byte S_SHOW_ALL_ABOUT = 19;
	
	private final static byte S_SHOW_INBOX = 24;
	private final static byte S_SHOW_MESSAGE = 27;
	private final static byte S_SHOW_SEND_MESSAGE = 25;
	private static final byte S_SHOW_MESSAGE_TEXT = 26;
	private static final byte S_SHOW_BOARDS = 28;
	private static final byte S_SHOW_STOP_SRCHING_QUESTION = 31;	
	
	// This field holds a list with different options 
	private List menuList;
	
	/**
	 * Replaced by most show methods; handlers read the fields and items of whichever form the
	 * latest show call built, so moveTimeGauge, nameField and the others must belong to that form.
	 */
	private Form form;
	private ChoiceGroup movePeriodChoice;
	private Gauge moveTimeGauge;
	/**
	 * One alert is reused by every screen that shows a message; each caller resets its title and
	 * text before passing it to setCurrent together with the screen that follows.
	 */
	private Alert alert;
	
	private TextField nameField;
	private TextField passwordField;
	private TextField emailField;
	private TextField phoneField;
	private TextField greetingField;
	
	/**
	 * commandAction matches these by identity (cmd == okCommand), so screens must add these exact
	 * instances; screens that create their own Command objects are matched by label instead.
	 */
	private Command okCommand; 
	private Command cancelCommand;
	
	private Image registerIcon;
	private Image loginIcon;
	private Image helpIcon;
	private Image startIcon;
	private Image statsIcon;
	private Image inboxIcon;
	private Image personalIcon;
	private Image messageIcon;
	private Image prefIcon;
	private Image aboutIcon;
	private Image logoutIcon;
	private Image exitIcon;
	
	private Image unreadIcon;
	private Image readIcon;
	private Image wallIcon;
	
	// Current screen state
	private byte state;
	/**
	 * Untyped hand-off slot whose type depends on state: a String title, board name, recipient or
	 * phone number; a ChatMessage[] in S_SHOW_INBOX; a ChatMessage in S_SHOW_MESSAGE. The casts in
	 * commandAction rely on this pairing.
	 */
	private Object pending;
	static Games games;
	private Display display;
	private static ScreenController instance;
	
	/**
	 * Passed as the third argument to games.sendMessage for board posts; nothing in this class
	 * assigns it, so it keeps its value between posts.
	 */
	byte messageMode;
		
	/**
	 * display is assigned first because loadImages asks it whether the screen is in colour.
	 */
	private ScreenController(){
		display = Display.getDisplay(games);
		loadImages();
		
		nameField = new TextField("Enter name:", "", 16, TextField.EMAILADDR);
		passwordField = new TextField("Enter password:", "", 16,  TextField.PASSWORD);
		emailField = new TextField("Enter your email:", "", 32, TextField.ANY);
		phoneField = new TextField("Enter your phone:", "", 32, TextField.PHONENUMBER);
		greetingField = new TextField("Enter your greeting:", "", 64, TextField.ANY);
		
		alert = new Alert("Connecting..");
		// With a FOREVER timeout the alert stays until the user dismisses it, after which Display
		// shows the next displayable given to setCurrent(alert, next).
		alert.setTimeout(Alert.FOREVER);
		
		okCommand = new Command("OK", Command.OK, 1);
		cancelCommand = new Command("Cancel", Command.CANCEL, 1);
		
		menuList = new List("", List.IMPLICIT);
		menuList.setCommandListener(this);
		
		form = new Form("");
		form.setCommandListener(this);
		form.addCommand(okCommand);
		form.addCommand(cancelCommand);
		// state starts at the main menu value, but no screen is shown here; a caller must call a
		// show method before any command can arrive.
		state = S_SHOW_MAIN_MENU;
	}

	/**
	 * Lazy and unsynchronized; the first call builds the controller, loads icons and binds it to
	 * the Display of games.
	 */
	static ScreenController getInstance() {
		if (instance == null) {
			return instance = new ScreenController();
		} else
			return instance;
	}
	
	/**
	 * Requires an existing instance, since it dereferences instance without a check; a later
	 * getInstance builds a fresh controller and reloads the icons.
	 */
	static void releaseInstance() {
		instance.clearImages();	
		instance.clearInstanceFields();
		instance = null;
		System.gc();
	}
	
	/**
	 * Handles command events. 
	 * Method uses current screen state while handling command.
	 */
	public final void commandAction(final Command cmd, final Displayable d) {
		int menuIndex = 0;
		// The meaning of a command comes from state, not from d, so the show methods that install
		// this listener set state before calling setCurrent.
		switch (state) {
		// The main menu with options
		case S_SHOW_MAIN_MENU:
			// Indices follow the append order in showMainMenu: 0 Play Game through 10 EXIT; for
			// example, selecting "Preferences", the seventh item, gives 6. Reordering the menu
			// means renumbering these branches.
			menuIndex = menuList.getSelectedIndex();			
			if (menuIndex == 0) {
				// The session is filled from the current user settings and handed to the setup
				// menu; state is not changed here, so the screens the setup shows must handle
				// their own commands.
				GameSession gameSession = new GameSession();
				gameSession.type = games.gameType;
				gameSession.playerName = games.getUserName(); 
				gameSession.moveTimeLimit = games.getMoveTimeLimit();
				games.setGameSession(gameSession); 
				SetupMenu setup = games.getSetupMenu();
				setup.startSetup(gameSession);
			} else if (menuIndex == 1) {
				// Display stats
				pending = games.gameName;
				// pending keeps the game name so showStats can put it in the title when the stats
				// reply arrives.
				games.requestStats(games.gameType);
			} else if (menuIndex == 2) {
				showInbox(null);
			} else if (menuIndex == 3) {
				// The two rows line up with the boards and boardIds arrays in the S_SHOW_BOARDS
				// case; adding a board means extending all three.
				state = S_SHOW_BOARDS;
				String title = "Message Board";
				String[] items = new String[2];
				items[0] = "Main chat";
				items[1] = games.gameName;
				// Replacing menuList is needed because the S_SHOW_BOARDS case reads
				// getSelectedIndex from menuList.
				menuList = new List(title, List.IMPLICIT, items, null);
				menuList.setCommandListener(this);
				menuList.addCommand(new Command("Back", Command.BACK, 1));
				showWithAlert(menuList, null);
			} else if (menuIndex == 4) {
				state = S_SHOW_INVITE;
				form = new Form("Invite a Friend");
				// A fresh phoneField replaces the personal-details one; the S_SHOW_INVITE handler
				// sets its label back to the personal-details wording.
				phoneField = new TextField("Phone#:", "", 32, TextField.PHONENUMBER);
				phoneField.setString("");				
				form.append(phoneField);				
				form.addCommand(okCommand);
				form.addCommand(cancelCommand);
				form.setCommandListener(this);		
				display.setCurrent(form);
			} else if (menuIndex == 5) {
				games.requestPersonalDetails();
			} else if (menuIndex == 6) {
				// Display preferences
				state = S_SHOW_PREFERENCES;
				form = null;
				form = new Form("");
				form.addCommand(okCommand);
				form.addCommand(cancelCommand);
				form.setCommandListener(this);
				// Both stay 0 if reading the settings throws, so the gauge starts at 0 and the
				// choice falls to Slow.
				int maxMoveTimeout = 0;
				int minPollFreq = 0;
				try {
					maxMoveTimeout = games.getMaxMoveTime();
					minPollFreq = games.getPollFrequency();
				} catch (Exception e) {
				}
				
				moveTimeGauge = new Gauge("Max move time", true, 60, maxMoveTimeout);
				
				movePeriodChoice = new ChoiceGroup("Move check period", ChoiceGroup.EXCLUSIVE, new String[] {"Fast ", "Slow "}, null);				
				// Only a poll frequency of 4 selects Fast; any other value, including the 0
				// default, selects Slow, matching the 4 or 8 that the preferences handler writes.
				if (minPollFreq == 4)
					movePeriodChoice.setSelectedIndex(0, true);
				else
					movePeriodChoice.setSelectedIndex(1, true);
				
				form.setTitle("Preferences"); 
				form.append(moveTimeGauge);
				form.append(movePeriodChoice);			
				showWithAlert(form, null);				
			} else if (menuIndex == 7) { //  Help
				showHelp(games.helpText);
			} else if (menuIndex == 8) { // About
				// Display information about the game				
				state = S_SHOW_ALL_ABOUT;
				form = null;
				form = new Form("");
				form.addCommand(okCommand);
				form.setCommandListener(this);
				form.setTitle("About");
				StringItem strItem1 = new StringItem("Game name: ", games.gameName);
				StringItem strItem2 = new StringItem("Version: ", Integer.toString(5));
				StringItem strItem3 = new StringItem("Released: ", "Oct 2007");
				StringItem strItem4 = new StringItem("More: ", "Check out http://m.playverse.example from your mobile phone for more free games, high scores and more. Don't forget to visit http://www.playverse.example for latest news.");
				form.append(strItem1);
				form.append(strItem2);
				form.append(strItem3);
				form.append(strItem4);				
				display.setCurrent(form);
			} else if (menuIndex == 9) { // Logout
				state = S_SHOW_LOGOUT;
				form = null;
				form = new Form("");
				form.addCommand(okCommand);
				form.addCommand(cancelCommand);
				form.setCommandListener(this);
				
				form.setTitle("Logout");
				String msg = "Erase your login information? (only if you need to change login name)";
				StringItem strItem1 = new StringItem("INFO: ", msg);
				form.append(strItem1);
				display.setCurrent(form);
			} else if (menuIndex == 10) {
				// Close current instance of application
				games.exitApp();
			}
			break;
		
		case S_SHOW_PREFERENCES:
			// On OK the gauge and choice become settings; for example, a gauge at 30 with Slow
			// selected stores MIN_MOVE_TIMEOUT 30 and MIN_POLL_FREQUENCY 8, and FIND_OPP is reset
			// to "false" on every save. Settings are opened, written, saved and closed before
			// applySettings runs.
			if (cmd == okCommand) {				
				int moveTimeout = moveTimeGauge.getValue();
				int moveCheckPeriod = movePeriodChoice.getSelectedIndex() == 0 ?
						4 : 8; 
				 
				try {					
					games.openSettings();
					games.setIntSetting("MIN_MOVE_TIMEOUT", moveTimeout);
					games.setIntSetting("MIN_POLL_FREQUENCY", moveCheckPeriod);
					games.setStringSetting("FIND_OPP", "false");
					games.saveSettings();					
					games.closeSettings();
					games.applySettings();
				} catch (Exception e) {
					showMainMenu("Application error!");
				}
			} 
			// The gauge and choice are dropped whichever command arrived, since the next
			// preferences visit builds new ones.
			moveTimeGauge = null;
			movePeriodChoice = null;			
			showMainMenu(null);				
			break;		
			
		// Logout yes/no
		case S_SHOW_LOGOUT:
			if (cmd == okCommand) {
				try {
					// The stored login name and login are erased before the login menu appears; if
					// either call throws, the confirmation form stays current with state still
					// S_SHOW_LOGOUT.
					games.setLoginName("");
					games.clearLogin();
					showLoginMenu("You must create a new account or login to" +
							" an existing account on the Playverse server.");
				} catch (Exception e) {
				}
			} else {			
				showMainMenu(null);						
			}
			break;	
					
		case S_SHOW_HELP_MENU:
			menuIndex = menuList.getSelectedIndex();
			// Matched by label: "Back" returns to the main menu, and any other command reopens the
			// help text.
			String label = cmd.getLabel();
			if (label.equals("Back"))
				showMainMenu(null);
			else 
				showHelp(games.helpText);
			break;				
		case S_SHOW_HELP:
		case S_SHOW_ALL_ABOUT:
			showMainMenu(null);
			break;	
		case S_SHOW_MINI_POPUP:
			// Matched by label because showDialog creates its own OK command. The popup is cleared
			// and dropped, and a server status request follows.
			if (cmd.getLabel().equals("OK")) {
				// Release the popup
				popup.clear();
				popup = null;
				System.gc();
				games.getServerStatus();
			}
			break;
			
		// 'Login to existing account' screen
		case S_SHOW_LOGIN:
			// Both fields are checked before anything is sent, so an empty name and an empty
			// password produce both lines in one alert; showLogin rebuilds the fields empty, so
			// the typed text is not kept.
			StringBuffer buf = new StringBuffer(0);
			if (cmd == okCommand) {
				if (nameField.getString().equals(""))
					buf.append("Please enter your name.\n");
				if (passwordField.getString().equals(""))
					buf.append("Please enter password.\n");
				if (buf.toString().length() != 0) {
					showLogin(buf.toString());
				} else {
					// The next screen is chosen by games once the login attempt finishes; this
					// handler does not change state.
					games.login(nameField.getString(), passwordField.getString());
				}			
			} else if (cmd == cancelCommand) {
				showLoginMenu("You must create a new account or login to" +
						" an existing account on the Playverse server.");
			}
			break;	
			
		// 'Create new account' screen with fields
		case S_SHOW_REGISTER:
			// Same two checks as the login screen, using the fields that showRegister placed on
			// the form.
			StringBuffer errorMsg = new StringBuffer(0);
			if (cmd == okCommand) {
				if (nameField.getString().equals(""))
					errorMsg.append("Please enter your name.\n");
				if (passwordField.getString().equals(""))
					errorMsg.append("Please enter password.\n");
				if (errorMsg.toString().length() != 0) {
					showRegister(errorMsg.toString());
				} else {
					games.register(nameField.getString(), passwordField.getString());
				}
			} else if (cmd == cancelCommand) {				
				showLoginMenu("You must create a new account or login to" +
						" an existing account on the Playverse server.");
			}
			break;
			
		// 'Personal Details' screen
		case S_SHOW_EDIT_PDETAILS:
			// On OK the details go to games and the screen stays as it is; any other command
			// returns to the main menu.
			if (cmd == okCommand) {
				games.savePersonalDetails(emailField.getString(), phoneField.getString(),
						greetingField.getString());
			} else {
				showMainMenu(null);
			}
			break;
			
		// The phone number of the invited friend
		case S_SHOW_INVITE:
			phoneField.setLabel("Enter your phone:");
			if (cmd != cancelCommand) {
				// Any command except Cancel moves on; pending keeps the number for the
				// S_SHOW_NEW_SMS handler.
				pending = phoneField.getString();
				state = S_SHOW_NEW_SMS;
				// The SMS body is limited to 100 characters and starts with a prefilled line the
				// user can edit.
				TextBox smsText = new TextBox("Message:", null, 100, TextField.ANY);
				smsText.setString("Visit: http://m.playverse.example\n");
				smsText.addCommand(okCommand);
				smsText.addCommand(cancelCommand);
				smsText.setCommandListener(this);
				display.setCurrent(smsText);
			} else {
				showMainMenu(null);
			}
			break;
			
		case S_SHOW_NEW_SMS:
			// d is the SMS TextBox, the only screen that runs in this state. Sending runs on its
			// own thread so the UI event thread is not blocked, and the main menu is shown at once
			// whatever the outcome.
			TextBox smsBox = (TextBox) d;
			if (cmd == okCommand) {
				String number = (String) pending;
				new Thread(new SmsSender(number, smsBox)).start();				
			}
			showMainMenu(null);
			break;
		
		// Display player's stats
		case S_SHOW_STATS:
			showMainMenu(null);
			break;

		case S_SHOW_MESSAGE:
			// pending holds the message opened from the inbox. Delete passes the text returned by
			// Games.deleteMessage to showInbox, which shows it as an alert over the refreshed
			// list.
			ChatMessage message = (ChatMessage) pending;
			if (cmd.getLabel().equals("Reply")) {
				showSendMessage(null, message.sender);
			} else if (cmd.getLabel().equals("Delete")) {
				showInbox(Games.deleteMessage(message.id));				
			} else if (cmd.getLabel().equals("Back")) {
				showInbox(null);
			}
			break;
			
			
		case S_SHOW_INBOX:
			// The selected index points into pending, which showInbox filled from the same
			// getMessages call that built the rows, so row 2 opens the third message.
			List inboxList = (List) d;
			menuIndex = inboxList.getSelectedIndex();
			if (cmd == List.SELECT_COMMAND) {
				message = ((ChatMessage[]) pending)[menuIndex];				
				state = S_SHOW_MESSAGE;
				Form readForm = new Form("Read message");
				DateField dt = new DateField("Date written:", DateField.DATE_TIME);
				dt.setDate(message.date);
				readForm.append(new StringItem(new StringBuffer().
					append("[").append(message.sender).append("] : ").toString(), message.text));
				readForm.append(dt);
				readForm.addCommand(new Command("Back", Command.BACK, 1));
				readForm.addCommand(new Command("Reply", Command.SCREEN, 1));
				readForm.addCommand(new Command("Delete", Command.SCREEN, 1));
				pending = message;
				readForm.setCommandListener(this);
				// The text returned by markAsRead appears as an alert before the form; null or
				// empty shows the form directly.
				showWithAlert(readForm, Games.markAsRead(message));
			} else {
				String cmdLabel = cmd.getLabel();
				if (cmdLabel.equals("Back")) {
					showMainMenu(null);
					// The inbox array is released once the user leaves the inbox.
					pending = null;
				} else if (cmdLabel.equals("Send message")) {					
					showSendMessage((String) null, null);
				} else if (cmdLabel.equals("Check messages")) {
					// The inbox refresh passes true, while the board fetch in S_SHOW_BOARDS passes
					// false together with a board id.
					games.fetchMessages(true, (byte) 0);					
				} else if (cmdLabel.equals("Delete all")) {
					// "Delete all" passes false and "Delete old" passes true; the returned text
					// becomes the alert over the rebuilt inbox.
					showInbox(Games.deleteMessages(false));
				} else if (cmdLabel.equals("Delete old")) {
					showInbox(Games.deleteMessages(true));
				}
			}
			break;
			
		case S_SHOW_SEND_MESSAGE:
			if (cmd == cancelCommand) {
				showInbox(null);
			} else {				
				// An empty recipient re-prompts and returns at once; otherwise pending carries the
				// recipient into the text step.
				if (nameField.getString() == null || nameField.getString().equals("")) {
					showSendMessage("Please enter the message recipient.", null);					
					return;
				} else {
					pending = nameField.getString();
					showNewMessage(null);
				}
			}
			break;
		
		case S_SHOW_MESSAGE_TEXT:
			if (cmd == cancelCommand) {
				pending = null;
				showInbox(null);
			} else {
				TextBox t = (TextBox) d;
				// Empty text re-prompts with a new empty box while pending still holds the
				// recipient. Otherwise the message gets the recipient, the text, the current time
				// and the user as sender, and pending is cleared after sending.
				if (t.getString() == null || t.getString().equals("")) {
					showNewMessage("Please enter the message text.");
				} else {
					ChatMessage mess = new ChatMessage();
					mess.recipient = (String) pending;
					mess.text = t.getString();
					mess.date = new Date();
					mess.sender = games.getUserName();
					games.sendMessage(mess, true, (byte) 0);
					pending = null;
				}
			}
			break;
			
		// The message board selection list
		case S_SHOW_BOARDS:
			// Parallel arrays map the selected row to a board: index 0 is "Main chat" with id -1,
			// index 1 is the game name with games.gameType. The name goes into pending so
			// showMessageBoard can build its title from it.
			menuIndex = menuList.getSelectedIndex();
			if (!cmd.getLabel().equals("Back")) {
				String[] boards = new String[2];
				boards[0] = "Main chat";
				boards[1] = games.gameName;
				pending = boards[menuIndex];
				byte[] boardIds = new byte[2];
				boardIds[0] = -1;
				boardIds[1] = games.gameType;
				games.fetchMessages(false, boardIds[menuIndex]);
			} else {
				showMainMenu(null);
			}
			break;
			
		// The message board contents
		case S_SHOW_WALL:
			// "Send" opens a 500-character text box for a new post; any other command returns to
			// the main menu.
			if (cmd.getLabel().equals("Send")) {
				state = S_SHOW_NEW_MESSAGE;
				TextBox wallText = new TextBox("New message", "", 500, TextField.ANY);
				wallText.addCommand(new Command("Send", Command.OK, 1));
				wallText.addCommand(cancelCommand);
				wallText.setCommandListener(this);
				showWithAlert(wallText, null);
			} else {
				showMainMenu(null);
			}
			break;
			
		// A new message for the message board
		case S_SHOW_NEW_MESSAGE:
			if (cmd.getLabel().equals("Send")) {
				TextBox postText = (TextBox) d;
				// Board posts have an empty recipient; the message mode set from outside decides
				// the third sendMessage argument.
				ChatMessage post = new ChatMessage(games.getUserName(), "", postText.getString(), new Date());
				games.sendMessage(post, false, messageMode);
			} else {
				showMainMenu(null);
			}
			break;
			
		// The player has selected one of the login options in the list
		case S_SHOW_LOGIN_MENU:
			// Indices follow showLoginMenu's append order: 0 create account, 1 login, 2 help,
			// which re-shows the menu with an explanatory alert.
			menuIndex = menuList.getSelectedIndex();
			if (menuIndex == 0) {
				showRegister(null);
			} else if (menuIndex == 1) {
				// Entering 'Login in existing account' menu option
				showLogin(null);
			} else if (menuIndex == 2) {
				showLoginMenu("Choose 'Register new' if you are a new player. Choose 'Login existing' if you have a login name and password already.");
			}
			break;
			
		// The new game info screen
		case S_SHOW_GAME_INFO:
			// On OK the game is accepted and the next screen is left to games; Cancel also returns
			// to the main menu.
			if (cmd == okCommand) {
				games.acceptGame();
			} else if (cmd == cancelCommand) {
				games.cancelGame();
				showMainMenu(null);
			} 
			break;
		
		case S_SHOW_STOP_SRCHING_QUESTION:
				// The user has chosen whether to continue the search
			if (cmd == okCommand) {
				games.continueSearch();
			} else {
				showMainMenu(null);
			}				
			break;
		// Any command on the info form hands control back to games.
		case S_SHOW_INFO:
			games.onInfoClosed();
			break;				
		// The exit form's only command closes the application.
		case S_SHOW_EXIT:
			games.exitApp();
			break;	
		default:
			break;
		}
	}
	
	/**
	 * Displays a popup window with message
	 * @param msg The message in the popup
	 */
	final void showPopup(String msg, byte[] bts) {
		// No listener is passed and state is not changed, so commands still go through the
		// previous screen's case.
		SplashScreen sp = new SplashScreen(null, bts, msg, null);
		display.setCurrent(sp);
	}			
		
	/**
	 * Displays a popup with title and message
	 * @param title
	 * @param message
	 * @param ok
	 * @return The array with popup width and height
	 */
	final int[] showDialog(String title, String message, Command ok) {
		// Returns the popup's width and height in a two-element array, read after it is made
		// current.
		state = S_SHOW_MINI_POPUP;
		ok = new Command("OK", Command.OK, 1);		
		// Display the popup window with OK button
		popup = new SplashScreen(this, title, message, ok);
		display.setCurrent(popup);
		int[] dim = new int[2];
		dim[0] = popup.getWidth();
		dim[1] = popup.getHeight();
		return dim;		
	}

	/**
	 * Show information message
	 * @param infoMsg - info message
	 * @param imageBytes - image to display; null if no image
	 */
	final void showInfo(String infoMsg, byte[] imageBytes) {
		state = S_SHOW_INFO;
		form = null;
		form = new Form("");
		form.addCommand(okCommand);
		form.setCommandListener(this);
		form.setTitle("");
		StringItem strItem = new StringItem("INFO: ", infoMsg);
		form.append(strItem);
		
		// With image bytes, an Alert showing the image comes first and the info form follows once
		// it is dismissed; bytes that don't decode make Image.createImage throw.
		if (imageBytes == null) {
			display.setCurrent(form);
		} else {			
			Alert img = new Alert("", "",
				Image.createImage(imageBytes, 0, imageBytes.length),
					AlertType.INFO);
			display.setCurrent(img, form);			
		}
	}

	/**
	 * Show list with login options
	 * @param msg alert message
	 */
	final void showLoginMenu(String msg) {
		// The list is rebuilt on each call; the icons are null on displays that are not in colour,
		// because loadImages skips them there, and the rows then show text only.
		state = S_SHOW_LOGIN_MENU;
		menuList = new List("Choose option:", List.IMPLICIT);
		menuList.setCommandListener(this);
		menuList.append("Create new account", registerIcon);
		menuList.append("Login to existing account", loginIcon);
		menuList.append("Help", helpIcon);
		if (msg == null) {
			display.setCurrent(menuList);
		} else {
			alert.setTitle("");
			alert.setString(msg);
			display.setCurrent(alert, menuList);
		}
	}

	/**
	 * Show register screen with fields
	 * @param msg error message; null if no msg
	 */
	final void showRegister(String msg) {
		state = S_SHOW_REGISTER;
		// New fields ensure no earlier input carries over, and the register handler reads exactly
		// these fields from nameField and passwordField.
		nameField = null;
		passwordField = null;
		nameField = new TextField("Enter name:", "", 16,  TextField.EMAILADDR);
		passwordField = new TextField("Enter password:", "", 16,  TextField.PASSWORD);
		form = null;
		form = new Form("");
		form.addCommand(okCommand);
		form.addCommand(cancelCommand);
		form.setCommandListener(this);		
		form.setTitle("Create new account");
		form.append(nameField);
		form.append(passwordField);
		if (msg == null) {
			display.setCurrent(form);
		} else {
			alert.setTitle("");
			alert.setString(msg);
			display.setCurrent(alert, form);
		}	
	}


	/**
	 * Shows login screen
	 */
	final void showLogin(String errMsg) {		
		// Same rebuild as showRegister, so a failed login attempt returns with empty fields and
		// the error alert.
		state = S_SHOW_LOGIN;		
		nameField = null;
		passwordField = null;
		nameField = new TextField("Enter name:", "", 16,  TextField.EMAILADDR);
		passwordField = new TextField("Enter password:", "", 16, TextField.PASSWORD);
		form = null;
		form = new Form("");
		form.addCommand(okCommand);
		form.addCommand(cancelCommand);
		form.setCommandListener(this);		
		form.setTitle("Login to existing account");
		form.append(nameField);
		form.append(passwordField);
		if (errMsg == null) {
			display.setCurrent(form);
		} else {
			alert.setTitle("");
			alert.setString(errMsg);
			display.setCurrent(alert, form);
		}			
	}

	/**
	 * Shows the main menu of the application
	 * @param msg Alert message; null if none
	 */
	final void showMainMenu(String msg) {		
		// Item order is what commandAction's index branches depend on. The inbox label shows
		// unread over total, so 2 unread of 5 stored reads "Inbox (2/5)".
		state = S_SHOW_MAIN_MENU;
		menuList = new List("Choose option:", List.IMPLICIT);
		menuList.setCommandListener(this);		
		menuList.setTitle("Welcome " + games.getUserName());	
		menuList.append("Play Game", startIcon);
		menuList.append("See Stats", statsIcon);
		menuList.append("Inbox (" + games.unread + "/" + games.nMessages + ")", inboxIcon);		
		menuList.append("Message Board", wallIcon);
		menuList.append("Invite a Friend", messageIcon);
		menuList.append("Personal Details", personalIcon);
		menuList.append("Preferences", prefIcon);		
		menuList.append("Help", helpIcon);
		menuList.append("About", aboutIcon);
		menuList.append("Logout", logoutIcon);						
		menuList.append("EXIT",exitIcon);
		
		if (msg == null) {
			display.setCurrent(menuList);
		} else {
			alert.setTitle("");
			alert.setString(msg);
			display.setCurrent(alert, menuList);
		}
	}
	
	/**
	 * A null or empty message shows d directly; otherwise the shared alert is shown first and d
	 * follows once it is dismissed.
	 */
	private void showWithAlert(Displayable d, String msg) {
		if (msg == null || msg.equals("")) {
			display.setCurrent(d);
		} else {
			alert.setTitle("");
			alert.setString(msg);
			display.setCurrent(alert, d);	
		}
	}
	
	/**
	 * pending gets the same array the rows are built from, so row i and pending[i] are one
	 * message. The delete commands are added only when there is at least one message.
	 */
	final void showInbox(String msg) {
		state = S_SHOW_INBOX;
		ChatMessage[] messages = games.getMessages();
		pending = messages;
		Image image;
		List list = new List("Inbox", List.IMPLICIT);
		for (int i = 0; i < messages.length; i ++) {
			image = messages[i].read ? readIcon: unreadIcon;
			list.append(messages[i].sender, image);
		}
		list.setCommandListener(this);
		list.addCommand(new Command("Back", Command.BACK, 1));
		list.addCommand(new Command("Send message", Command.SCREEN, 1));
		list.addCommand(new Command("Check messages", Command.SCREEN, 1));
		if(messages.length > 0) {
			list.addCommand(new Command("Delete old", Command.SCREEN, 1));
			list.addCommand(new Command("Delete all", Command.SCREEN, 1));
		}
		showWithAlert(list, msg);
	}

	/**
	 * Shows the form for entering the message recipient
	 * @param msg alert message; null if none
	 * @param recipient prefilled recipient; null if none
	 */
	final void showSendMessage(String msg, String recipient) {
		// A reply passes the original sender as recipient, so the field is prefilled; a new
		// message starts empty.
		state = S_SHOW_SEND_MESSAGE;
		nameField = null;
		form = null;
		form = new Form("");
		form.addCommand(okCommand);
		form.addCommand(cancelCommand);
		form.setCommandListener(this);		
		form.setTitle("Send message");		
		nameField = new TextField("To:",
			recipient == null ? "" : recipient, 
				16,  TextField.EMAILADDR);
		form.append(nameField);
		showWithAlert(form, msg);
	}

	private void showNewMessage(String msg) {
		// pending must already hold the recipient, which the S_SHOW_MESSAGE_TEXT handler reads
		// when sending.
		state = S_SHOW_MESSAGE_TEXT;
		TextBox text = new TextBox("New message", "", 500, TextField.ANY);
		text.addCommand(new Command("Send", Command.OK, 1));
		text.addCommand(cancelCommand);
		text.setCommandListener(this);
		showWithAlert(text, msg);
	}
	
	/**Show game information
	 * @param g - the game session with the opponent
	 * @param imageBytes - the opponent avatar (can be empty)
	 * @param opponentGreetings - opponent's greetings
	 */
	final void showGameInfo(GameSession g, byte[] imageBytes, String opponentGreetings) {
		// Vibrate for 1 sec
		display.vibrate(1000); 
		
		// The opponent picture comes from the bundled r.png when the name is "robot", else from
		// the supplied bytes, else from the placeholder n.png; a failed resource load leaves the
		// picture out.
		state = S_SHOW_GAME_INFO;
		form = null;
		form = new Form("");
		form.addCommand(okCommand);
		form.addCommand(cancelCommand);
		form.setCommandListener(this);		
		form.setTitle("New game info");		
		StringItem opponentName = new StringItem("Opponent's name: ", g.getOpponentName());
		form.append(opponentName);
		// Display the opponent's image
		if (g.getOpponentName().equals("robot")) {
			try {
				ImageItem imi = new ImageItem("", Image.createImage("/res/r.png"), ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, null);
				form.append(imi);
			} catch (IOException e) {					
			}
		} else if (imageBytes != null) {
			ImageItem imi = new ImageItem("", 
						Image.createImage(imageBytes, 0, imageBytes.length),
						 ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, null);
			form.append(imi);
		} else {			
			try {
				ImageItem imi = new ImageItem("", Image.createImage("/res/n.png"), ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, null);			
				form.append(imi);
			} catch (IOException e) {					
			}
		}		
		
		// Show opponent's greetings
		StringItem greetingsItem = new StringItem("Opponent says: ", opponentGreetings);
		form.append(greetingsItem);
		
		// Show opponent's rating
		StringItem opponentRating = new StringItem("Opponent's rating: ", Integer.toString(g.opponentRating));
		form.append(opponentRating);
		
		// Display first move and move time limit
		if (games.showMoveDetails) {
			StringItem firstMoveStr = new StringItem("First move: ",
				g.firstMove == 127 ? "You " : "Opponent ");
			form.append(firstMoveStr);
			// Display game move interval time
			StringItem moveTime = new StringItem("Time limit for move: ",
					Integer.toString(g.moveTimeLimit) + " sec");
			form.append(moveTime);
		}
		display.setCurrent(form);
	}
	
	final void startTask(String msg, RequestHandler task, boolean blocked) {
		// The canvas runs on its own thread and becomes current; state is not changed, so commands
		// still go through the previous screen's case.
		BouncingCanvas canvas = new BouncingCanvas(games, msg, task, blocked);
		new Thread(canvas).start();
		display.setCurrent(canvas);
	}

	/**
	 * Ask the user whether he wants to continue searching
	 * @param msg The message shown before the question
	 */
	final void showContinueSearch(String msg) {
		// OK continues the search through games; any other command returns to the main menu.
		state = S_SHOW_STOP_SRCHING_QUESTION;
		form = null;
		form = new Form("");
		form.addCommand(okCommand);
		form.addCommand(cancelCommand);
		form.setCommandListener(this);
		form.append(msg + " " + "Continue searching?");		
		display.setCurrent(form);
	}
	
	final void showExit(String text) {	
		// Builds its own OK command, and the S_SHOW_EXIT case exits on any command.
		state = S_SHOW_EXIT;
		Form exitForm = new Form("EXIT");
		exitForm.append(new StringItem("EXIT", text));
		exitForm.addCommand(new Command("OK", Command.OK, 1));
		exitForm.setCommandListener(this);
		display.setCurrent(exitForm);
	}	
	
	/**
	 * Display the personal details screen
	 * @param email
	 */
	final void showPersonalDetails(String email, String phone, String greeting, byte[] img) {		
		// New fields are built on each call so the S_SHOW_EDIT_PDETAILS handler reads the ones on
		// this form; setString throws IllegalArgumentException for text longer than the 32 or 64
		// character limits.
		state = S_SHOW_EDIT_PDETAILS;
		emailField = new TextField("Enter your email:", "", 32, TextField.ANY);
		phoneField = new TextField("Enter your phone:", "", 32, TextField.PHONENUMBER);
		greetingField = new TextField("Enter your greeting:", "", 64, TextField.ANY);		
		form = null;
		form = new Form("");
		form.addCommand(okCommand);
		form.addCommand(cancelCommand);
		form.setCommandListener(this);		
		emailField.setString(email);
		phoneField.setString(phone);
		greetingField.setString(greeting);
		form.setTitle("Personal Details");		
		form.append(emailField);
		form.append(phoneField);
		form.append(greetingField);		
		// A picture shows when image bytes are given; otherwise the placeholder and an upload hint
		// appear, both skipped if the placeholder can't be loaded.
		if (img != null) {			
			ImageItem imi = new ImageItem("Your image: ", 
					Image.createImage(img, 0, img.length),
					 ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, null);
			form.append(imi);
		} else {			
			try {
				ImageItem imi = new ImageItem("No image: ", Image.createImage("/res/n.png"), ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, null);
				form.append(imi);
				form.append("Upload your image at http://www.playverse.example, it is displayed to your opponent before every game.");
			} catch (IOException e) {					
			}
		}	
		showWithAlert(form, null);
	}
	
	/**
	 * Show the pinboard with messages
	 * @param messages
	 */
	final void showMessageBoard(ChatMessage[] messages) {
		// The title comes from the board name that the S_SHOW_BOARDS handler put in pending; each
		// message adds a sender line and a DateField with its date.
		state = S_SHOW_WALL;	
		Form board = new Form((String) pending + " " + "Message Board");
		board.setCommandListener(this);
		StringItem st = null;
		DateField date = null;
		for (int i = 0; i < messages.length; i ++) {
			st = new StringItem("[" + messages[i].sender + "]: ", messages[i].text + "\n");
			board.append(st);
			date = new DateField("Date written:", DateField.DATE_TIME);
			date.setDate(messages[i].date);
			board.append(date);
		}
		
		board.addCommand(new Command("Back", Command.BACK, 1));
		board.addCommand(new Command("Send", Command.SCREEN, 1));
		showWithAlert(board, null);
	}
	
	/**
	 * Display the help screen
	 * @param msg help info
	 */
	private void showHelp(String msg) {
		// One OK command; the S_SHOW_HELP case returns to the main menu.
		state = S_SHOW_HELP;
		form = null;
		form = new Form("");
		form.addCommand(okCommand);
		form.setCommandListener(this);
		form.setTitle("Help");
		StringItem strItem = new StringItem("", msg);
		form.append(strItem);
		display.setCurrent(form);
	}
	
	/**
	 * Display the player's statistics
	 * @param msg alert message; null if none
	 * @param points the player's points
	 */
	final void showStats(String msg, int points) {
		// The title uses the game name that main-menu index 1 left in pending before requesting
		// stats.
		state = S_SHOW_STATS;
		form = null;
		form = new Form("");
		form.addCommand(okCommand);
		form.setCommandListener(this);
		form.setTitle((String) pending + " " + "Statistics");
		form.append(new StringItem("Points: ", Integer.toString(points)));
		form.append(new StringItem("More: ", "For more stats use your phone to visit http://m.playverse.example"));
		showWithAlert(form, msg);
	}
		
	/**
	 * Loads the menu icons on color displays  
	 */
	private void loadImages() {
		// Icons load only on colour displays; an IOException stops the loading, leaving the
		// remaining icons null, which List.append accepts.
		if (display.isColor()) {
			try {
				registerIcon = Image.createImage("/res/i/reg.png");
				loginIcon = Image.createImage("/res/i/login.png");			
				helpIcon = Image.createImage("/res/i/help.png");					
				startIcon = Image.createImage("/res/i/start.png");
				statsIcon = Image.createImage("/res/i/stats.png");
				inboxIcon = Image.createImage("/res/i/inbox.png");
				personalIcon = Image.createImage("/res/i/info.png");
				messageIcon = Image.createImage("/res/i/sms.png");
				prefIcon = Image.createImage("/res/i/pref.png");				
				aboutIcon = Image.createImage("/res/i/about.png");
				logoutIcon = Image.createImage("/res/i/logout.png");
				exitIcon = Image.createImage("/res/i/exit.png");
				unreadIcon = Image.createImage("/res/i/unread.png");
				readIcon = Image.createImage("/res/i/read.png");
				wallIcon = Image.createImage("/res/i/wall.png");
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * Releases the icons and runs the GC
	 */
	private void clearImages() {		
		// Icons are dropped so the garbage collector can reclaim them; screens built afterwards
		// show no icons until a new instance loads them.
		registerIcon = null;
		loginIcon = null;
		helpIcon = null;
		startIcon = null;
		statsIcon = null;
		inboxIcon = null;
		personalIcon = null;
		messageIcon = null;
		prefIcon = null;
		aboutIcon = null;
		logoutIcon = null;
		exitIcon = null;
		unreadIcon = null;
		readIcon = null;
		wallIcon = null;
		System.gc();
	}
	
	/**
	 * free some fields for GC
	 */
	private void clearInstanceFields() {
		// Drops the fields, commands and screens the controller holds; after this the instance
		// can't build screens, which is why releaseInstance discards it.
		clearImages();
		nameField = null;
		passwordField = null;
		emailField = null;
		phoneField = null;
		greetingField = null;
		alert = null;
		okCommand = null;
		cancelCommand = null;
		menuList = null;
		form = null;	
		System.gc();
	}
}
