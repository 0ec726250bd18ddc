/*
 * Runs the platform side of a networked game: startApp loads the settings and any stored login,
 * then shows the login menu or a splash, or asks the server for its status. Every server exchange
 * builds a Message and hands it to a RequestHandler that shares the work and responses queues with
 * one RequestWorker. The answer comes back through handleResponse, which switches on its type to
 * update state and pick the next screen. The login, the settings and the inbox are kept in three
 * record stores, each read and written as DataStream bytes. A game runs in a GameSession, whose
 * handler field holds the search, accept or poll request.
 */
package com.calnomex.games.midp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.ChatMessage;
import unnamed.GameController;
import unnamed.GameEvent;
import unnamed.MoveBatch;
import unnamed.Packet;
import unnamed.SetupMenu;

/**
 * The platform MIDlet: login, stats, inbox, message boards and the search for
 * an opponent, all through requests to the game server.
 */
public abstract class Games extends MIDlet {

    // request types, answered with the same type; ERROR answers carry the request type and a reason
    static final byte REGISTER = 1, LOGIN = 2, STATUS = 3, STATS = 4, DETAILS = 5, SAVE_DETAILS = 6,
            FETCH = 7, SEND = 8, SEARCH = 9, ACCEPT = 10, CANCEL = 11, POLL = 12, PACKET = 13, ERROR = 99;

    /** The JAD setting with the game server's address. */
    static final String SERVER_PROPERTY = "Game-Server-URL";

    /**
     * When a stored login exists, startApp shows a splash dialog instead of sending the status
     * request right away.
     */
    protected boolean splashEnabled = true;
    final String gameName;
    final byte gameType;
    final String helpText;
    boolean showMoveDetails;
    /**
     * Both are recomputed by each getMessages call: unread counts the records not marked read, and
     * nMessages counts all records read from the inbox store.
     */
    int unread, nMessages;
    /**
     * Empty means nobody is logged in; startApp and showError both test this to choose the login
     * menu over the main menu.
     */
    String userName = "";
    final byte clientType = 1;

    /**
     * pendingName and pendingPassword hold the credentials of the last account request until its
     * REGISTER or LOGIN answer copies them into userName and password; a second request sent
     * before that answer overwrites them.
     */
    private String password = "", pendingName, pendingPassword;
    private String serverUrl;
    private Display display;
    /**
     * started keeps startApp from repeating its setup, since MIDP calls startApp again on each
     * resume after pauseApp; searching is true while a SEARCH or ACCEPT request is waiting, so
     * confirmStop knows to cancel it.
     */
    private boolean started, searching;
    /**
     * Shared by the RequestWorker started in startApp and by every RequestHandler built in start,
     * so both sides work on the same two queues.
     */
    private final Vector work = new Vector(), responses = new Vector();
    private SetupMenu setupMenu;
    private GameSession currentGame;
    /**
     * Defaults used until applySettings finds stored values for them.
     */
    private int maxMoveTime = 30, pollFrequency = 4;
    private RecordStore settingsStore;
    private Hashtable settings;

    public Games(String gameName, byte gameType, String helpText) {
        this.gameName = gameName;
        this.gameType = gameType;
        this.helpText = helpText;
    }

    protected abstract void launchGame(GameSession currentGame);

    protected abstract SetupMenu createSetupMenu();

    public final Display getDisplay() {
        return display;
    }

    protected void startApp() {
        if (started) {
            return;
        }
        started = true;
        display = Display.getDisplay(this);
        ScreenController.games = this;
        // start passes this address to every Message; getAppProperty gives null when the JAD has
        // no such entry.
        serverUrl = getAppProperty(SERVER_PROPERTY);
        new RequestWorker(this, work, responses).start();
        try {
            applySettings();
            // The login record is the user name then the password as two UTF strings, as
            // handleResponse writes them; any failure here, including a bad settings record,
            // leaves the name empty and so leads to the login menu.
            RecordStore store = RecordStore.openRecordStore("login", true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                userName = in.readUTF();
                password = in.readUTF();
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        // Called only to count the unread and total inbox messages; the returned array is dropped.
        getMessages();
        ScreenController screens = ScreenController.getInstance();
        // Without a stored name the login menu comes first; with one, either the splash or a
        // STATUS request that checks the stored login.
        if (userName.equals("")) {
            screens.showLoginMenu(null);
        } else if (splashEnabled) {
            screens.showDialog("/res/240x240.png", gameName, null);
        } else {
            getServerStatus();
        }
    }

    protected void pauseApp() {
    }

    /**
     * Stops any running game session before ScreenController gives up its instance.
     */
    protected void destroyApp(boolean unconditional) {
        if (currentGame != null) {
            currentGame.stop();
        }
        ScreenController.releaseInstance();
    }

    final void exitApp() {
        // notifyDestroyed is how a MIDlet ends itself; destroyApp runs first so the session and
        // screens are released.
        destroyApp(true);
        notifyDestroyed();
    }

    final String getUserName() {
        return userName;
    }

    // ---- settings

    final void openSettings() throws RecordStoreException, IOException {
        // The settings record is an int count followed by that many name and value UTF pairs; with
        // no record the table starts empty. This must run before any set or save call, since they
        // use settings and settingsStore.
        settingsStore = RecordStore.openRecordStore("settings", true);
        settings = new Hashtable();
        if (settingsStore.getNumRecords() > 0) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(settingsStore.getRecord(1)));
            for (int i = in.readInt(); i > 0; i--) {
                settings.put(in.readUTF(), in.readUTF());
            }
        }
    }

    final void setIntSetting(String name, int value) {
        settings.put(name, Integer.toString(value));
    }

    final void setStringSetting(String name, String value) {
        settings.put(name, value);
    }

    /**
     * Writes the table in the same count-then-pairs layout openSettings reads; the store must be
     * open, so call this between openSettings and closeSettings.
     */
    final void saveSettings() throws RecordStoreException, IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(settings.size());
        for (Enumeration e = settings.keys(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            out.writeUTF(name);
            out.writeUTF((String) settings.get(name));
        }
        putRecord(settingsStore, bytes.toByteArray());
    }

    /** Writes the store's one record. */
    private static void putRecord(RecordStore store, byte[] data) throws RecordStoreException {
        // The first write adds the record, which takes id 1 in a fresh store; every later write
        // replaces id 1.
        if (store.getNumRecords() > 0) {
            store.setRecord(1, data, 0, data.length);
        } else {
            store.addRecord(data, 0, data.length);
        }
    }

    final void closeSettings() throws RecordStoreException {
        settingsStore.closeRecordStore();
        settingsStore = null;
    }

    /**
     * Loads the table and closes the store at once, so the table stays readable afterwards but
     * saving again needs openSettings. A stored value that is not a decimal integer makes parseInt
     * throw NumberFormatException out of here.
     */
    final void applySettings() throws RecordStoreException, IOException {
        openSettings();
        closeSettings();
        if (settings.containsKey("MIN_MOVE_TIMEOUT")) {
            maxMoveTime = Integer.parseInt((String) settings.get("MIN_MOVE_TIMEOUT"));
        }
        if (settings.containsKey("MIN_POLL_FREQUENCY")) {
            pollFrequency = Integer.parseInt((String) settings.get("MIN_POLL_FREQUENCY"));
        }
    }

    final int getMaxMoveTime() {
        return maxMoveTime;
    }

    final int getMoveTimeLimit() {
        return maxMoveTime;
    }

    final int getPollFrequency() {
        return pollFrequency;
    }

    // ---- accounts

    final void setLoginName(String name) {
        userName = name;
    }

    /**
     * Deletes the whole login store, so the next startApp finds no name; a missing store counts as
     * already cleared. userName is left as it is, so callers reset it with setLoginName.
     */
    final void clearLogin() throws RecordStoreException {
        password = "";
        try {
            RecordStore.deleteRecordStore("login");
        } catch (RecordStoreNotFoundException e) {
        }
    }

    final void register(String name, String pass) {
        sendAccount(REGISTER, name, pass);
    }

    final void login(String name, String pass) {
        sendAccount(LOGIN, name, pass);
    }

    final void getServerStatus() {
        // Sends the stored name and password so the server can check them and answer with its
        // status.
        sendAccount(STATUS, userName, password);
    }

    private void sendAccount(byte type, String name, String pass) {
        // Account requests carry the name then the password as two UTF strings.
        pendingName = name;
        pendingPassword = pass;
        Message msg = Message.create(type);
        try {
            msg.writeUTF(name);
            msg.writeUTF(pass);
        } catch (IOException e) {
        }
        send(msg, "Connecting...", false);
    }

    final void onInfoClosed() {
        ScreenController.getInstance().showMainMenu(null);
    }

    // ---- requests

    /** Sends a request once, behind the waiting screen when a text is given. */
    private RequestHandler send(Message msg, String waitText, boolean canStop) {
        return start(msg, 0, 0, 0, waitText, canStop);
    }

    private RequestHandler start(Message msg, long delay, long timeout, long retryDelay, String waitText, boolean canStop) {
        msg.setAddress(serverUrl);
        final RequestHandler handler = new RequestHandler(this, msg, delay, timeout, retryDelay, work, responses);
        // With no wait text the screen stays as it is and the handler starts at once; CANCEL,
        // PACKET and POLL requests go this way.
        if (waitText == null) {
            handler.start();
        } else {
            ScreenController.getInstance().startTask(waitText, handler, canStop);
            // the waiting screen is shown before the answer can replace it
            display.callSerially(new Runnable() {
                public void run() {
                    handler.start();
                }
            });
        }
        return handler;
    }

    /**
     * Always returns true; a running search or accept is cancelled first, so the server is told as
     * well.
     */
    final boolean confirmStop() {
        if (searching) {
            cancelGame();
        }
        return true;
    }

    /**
     * Clears searching, then goes back to the login menu when nobody is logged in, else to the
     * main menu, with the text shown there.
     */
    final void showError(String text) {
        searching = false;
        if (userName.equals("")) {
            ScreenController.getInstance().showLoginMenu(text);
        } else {
            ScreenController.getInstance().showMainMenu(text);
        }
    }

    final void requestStats(byte type) {
        // The type byte selects which stats the server returns; the answer is read in
        // handleResponse's STATS case.
        Message msg = Message.create(STATS);
        try {
            msg.writeByte(type);
        } catch (IOException e) {
        }
        send(msg, "Loading stats...", true);
    }

    final void requestPersonalDetails() {
        send(Message.create(DETAILS), "Loading details...", true);
    }

    final void savePersonalDetails(String email, String phone, String greeting) {
        // The three strings are written in the order email, phone, greeting; the answer only
        // confirms, and the main menu reports it.
        Message msg = Message.create(SAVE_DETAILS);
        try {
            msg.writeUTF(email);
            msg.writeUTF(phone);
            msg.writeUTF(greeting);
        } catch (IOException e) {
        }
        send(msg, "Saving details...", true);
    }

    // ---- inbox and message boards

    private static RecordStore openInbox() throws RecordStoreException {
        // Creates the store when it is missing; every caller closes it again after use.
        return RecordStore.openRecordStore("inbox", true);
    }

    private static void storeMessage(RecordStore inbox, ChatMessage message) throws RecordStoreException, IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        message.writeTo(new DataOutputStream(bytes));
        byte[] data = bytes.toByteArray();
        // A message with a positive id rewrites that record in place; one with id 0 is added and
        // takes the new record id. Messages read from a FETCH answer start at 0, so they are
        // appended.
        if (message.id > 0) {
            inbox.setRecord(message.id, data, 0, data.length);
        } else {
            message.id = inbox.addRecord(data, 0, data.length);
        }
    }

    final ChatMessage[] getMessages() {
        // Scans record ids from 1 up to getNextRecordID - 1; ids of deleted records throw
        // InvalidRecordIDException and are skipped. With records 1 and 3 left after 2 was deleted,
        // ids 1 to 3 are tried and two messages come back. Any other failure stops the scan with
        // the messages read so far.
        Vector list = new Vector();
        unread = 0;
        try {
            RecordStore inbox = openInbox();
            for (int id = 1; id < inbox.getNextRecordID(); id++) {
                try {
                    ChatMessage message = new ChatMessage();
                    message.readFrom(new DataInputStream(new ByteArrayInputStream(inbox.getRecord(id))));
                    // The id is not part of the stored bytes, so it is set from the record id;
                    // markAsRead and deleteMessage rely on it.
                    message.id = id;
                    if (!message.read) {
                        unread++;
                    }
                    list.addElement(message);
                } catch (InvalidRecordIDException e) {
                }
            }
            inbox.closeRecordStore();
        } catch (Exception e) {
        }
        nMessages = list.size();
        ChatMessage[] messages = new ChatMessage[list.size()];
        list.copyInto(messages);
        return messages;
    }

    /**
     * Returns the text to show to the user, on success and failure alike.
     */
    static String deleteMessage(int id) {
        try {
            RecordStore inbox = openInbox();
            inbox.deleteRecord(id);
            inbox.closeRecordStore();
            return "Message deleted.";
        } catch (Exception e) {
            return "Could not delete the message.";
        }
    }

    static String markAsRead(ChatMessage message) {
        // Returns null when there is nothing to show: the message was already read or the rewrite
        // worked. read is set first so the rewritten record carries it.
        if (message.read) {
            return null;
        }
        try {
            message.read = true;
            RecordStore inbox = openInbox();
            storeMessage(inbox, message);
            inbox.closeRecordStore();
            return null;
        } catch (Exception e) {
            return "Could not update the inbox.";
        }
    }

    static String deleteMessages(boolean onlyRead) {
        // Reloads the inbox through the running MIDlet and deletes every message, or only read
        // ones when onlyRead is set; the count includes each delete tried, whatever deleteMessage
        // reported.
        ChatMessage[] messages = ScreenController.games.getMessages();
        int deleted = 0;
        for (int i = 0; i < messages.length; i++) {
            if (!onlyRead || messages[i].read) {
                deleteMessage(messages[i].id);
                deleted++;
            }
        }
        return deleted + " messages deleted.";
    }

    final void fetchMessages(boolean inbox, byte board) {
        // For boards the board number is kept on ScreenController before sending; the FETCH answer
        // saves inbox messages to the store but only shows board messages.
        if (!inbox) {
            ScreenController.getInstance().messageMode = board;
        }
        Message msg = Message.create(FETCH);
        try {
            msg.writeBoolean(inbox);
            msg.writeByte(board);
        } catch (IOException e) {
        }
        send(msg, "Loading messages...", true);
    }

    final void sendMessage(ChatMessage message, boolean inbox, byte board) {
        Message msg = Message.create(SEND);
        try {
            // The body is the inbox flag, the board byte, then the message in ChatMessage's wire
            // layout.
            msg.writeBoolean(inbox);
            msg.writeByte(board);
            message.writeTo(msg);
        } catch (IOException e) {
        }
        send(msg, "Sending message...", true);
    }

    // ---- the game

    final void setGameSession(GameSession session) {
        currentGame = session;
    }

    public final GameSession getCurrentGame() {
        return currentGame;
    }

    final SetupMenu getSetupMenu() {
        if (setupMenu == null) {
            setupMenu = createSetupMenu();
        }
        return setupMenu;
    }

    public final void customGameSetupFinished() {
        // A session that reports enabled goes to the server search; otherwise launchGame starts it
        // with no server round trip. currentGame must be set.
        if (currentGame.getEnabled()) {
            search();
        } else {
            launchGame(currentGame);
        }
    }

    private void search() {
        // SEARCH carries the game type, the move time limit and the wanted opponent's name, empty
        // for anyone. The handler is stored on the session so currentGame.stop can end it, and
        // searching lets confirmStop cancel it.
        Message msg = Message.create(SEARCH);
        try {
            msg.writeByte(currentGame.type);
            msg.writeInt(currentGame.moveTimeLimit);
            msg.writeUTF(currentGame.getOpponentName() == null ? "" : currentGame.getOpponentName());
        } catch (IOException e) {
        }
        searching = true;
        currentGame.handler = start(msg, 0, -1, 2, "Searching for an opponent...", true);
    }

    final void continueSearch() {
        // Sends a fresh SEARCH for the same session after showContinueSearch has reported that no
        // opponent was found.
        search();
    }

    final void acceptGame() {
        // The ACCEPT answer's state byte decides: 1 launches the game, 2 reports that the opponent
        // cancelled, and any other value leaves the handler uncancelled.
        searching = true;
        currentGame.handler = start(Message.create(ACCEPT), 0, -1, 1, "Waiting for " + currentGame.getOpponentName() + "...", true);
    }

    final void cancelGame() {
        // Stops the session on this phone first, then tells the server without a waiting screen.
        searching = false;
        currentGame.stop();
        send(Message.create(CANCEL), null, false);
    }

    public final void startPollingServer(boolean immediately) {
        // The first poll waits pollFrequency unless immediately is set, and later polls are spaced
        // by pollFrequency; with the default 4 and immediately false, the first delay and each gap
        // are both 4.
        currentGame.handler = start(Message.create(POLL), immediately ? 0 : pollFrequency, -1, pollFrequency, null, false);
    }

    public final void sendTransferableToOponent(Packet packet) {
        Message msg = Message.create(PACKET);
        try {
            // The type byte goes first so the POLL case on the other phone can pick the class
            // before reading the body.
            msg.writeByte(packet.getPacketType());
            packet.writeTo(msg);
        } catch (IOException e) {
        }
        send(msg, null, false);
    }

    public final void giveUpGame() {
        // won is given from the sender's side; handleEvent on the other phone turns false into
        // "You WON!".
        sendTransferableToOponent(new GameEvent(false, "opponent_gave_up"));
    }

    public final void exitGameToMainMenu() {
        currentGame.stop();
        ScreenController.getInstance().showMainMenu(null);
    }

    public final void playSameOpponentAgain() {
        // The old session is stopped, then a fresh one keeps only the opponent and the data, takes
        // the current type, user and time limit, and goes through the setup menu again.
        GameSession last = currentGame;
        last.stop();
        currentGame = new GameSession();
        currentGame.type = gameType;
        currentGame.playerName = userName;
        currentGame.moveTimeLimit = getMoveTimeLimit();
        currentGame.setOpponentName(last.getOpponentName());
        currentGame.setData(last.getData());
        getSetupMenu().startSetup(currentGame);
    }

    public final void inboxMsgToOponent() {
        currentGame.stop();
        ScreenController.getInstance().showSendMessage(null, currentGame.getOpponentName());
    }

    // ---- answers

    final void handleResponse(Response response, RequestHandler handler) throws IOException {
        ScreenController screens = ScreenController.getInstance();
        // Each case reads the payload fields in the order the server writes them; reading past the
        // end throws an IOException out of this method.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(response.payload));
        switch (response.type) {
        case REGISTER:
        case LOGIN:
            // The account the server just accepted becomes the logged-in one and is saved to the
            // login store, so the next startApp skips the login menu.
            userName = pendingName;
            password = pendingPassword;
            try {
                RecordStore store = RecordStore.openRecordStore("login", true);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeUTF(userName);
                out.writeUTF(password);
                putRecord(store, bytes.toByteArray());
                store.closeRecordStore();
            } catch (RecordStoreException e) {
            }
            screens.showMainMenu(null);
            break;
        case STATUS:
            // Status 0 goes straight to the main menu, 1 shows the server's text first, and any
            // other value shows the text on the exit screen.
            byte status = in.readByte();
            String text = in.readUTF();
            if (status == 0) {
                screens.showMainMenu(null);
            } else if (status == 1) {
                screens.showInfo(text, null);
            } else {
                screens.showExit(text);
            }
            break;
        case STATS:
            screens.showStats(null, in.readInt());
            break;
        case DETAILS:
            String email = in.readUTF();
            String phone = in.readUTF();
            String greeting = in.readUTF();
            // After the three strings comes an optional image, read as readImage describes.
            screens.showPersonalDetails(email, phone, greeting, readImage(in));
            break;
        case SAVE_DETAILS:
            screens.showMainMenu("Personal details saved.");
            break;
        case FETCH:
            boolean inbox = in.readBoolean();
            // A count, then that many messages; inbox messages are appended to the store as they
            // are read, board messages are only shown.
            ChatMessage[] messages = new ChatMessage[in.readInt()];
            try {
                RecordStore store = inbox ? openInbox() : null;
                for (int i = 0; i < messages.length; i++) {
                    messages[i] = new ChatMessage();
                    messages[i].readFrom(in);
                    if (inbox) {
                        storeMessage(store, messages[i]);
                    }
                }
                if (inbox) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException e) {
            }
            if (inbox) {
                screens.showInbox(messages.length + " new messages.");
            } else {
                screens.showMessageBoard(messages);
            }
            break;
        case SEND:
            // The server repeats the inbox flag; for a board it also returns the board number,
            // which is fetched again so the new post shows.
            if (in.readBoolean()) {
                screens.showInbox("Message sent.");
            } else {
                fetchMessages(false, in.readByte());
            }
            break;
        case SEARCH:
            // 1 means an opponent was found, with name, greeting, rating and image following, and
            // 2 means none was; both cancel the search handler, while other values leave it as it
            // is.
            byte found = in.readByte();
            if (found == 1) {
                handler.cancel();
                searching = false;
                currentGame.setOpponentName(in.readUTF());
                String says = in.readUTF();
                currentGame.opponentRating = in.readInt();
                screens.showGameInfo(currentGame, readImage(in), says);
            } else if (found == 2) {
                handler.cancel();
                searching = false;
                screens.showContinueSearch("No opponent found.");
            }
            break;
        case ACCEPT:
            byte state = in.readByte();
            if (state == 1) {
                handler.cancel();
                searching = false;
                currentGame.setData(new Object[] {Boolean.TRUE, new Integer(40000)});
                launchGame(currentGame);
            } else if (state == 2) {
                handler.cancel();
                searching = false;
                screens.showMainMenu(currentGame.getOpponentName() + " cancelled the game.");
            }
            break;
        case POLL:
            GameController controller = currentGame.controller;
            // A count, then that many packets each led by its type byte: -2 is a MoveBatch, -1 a
            // ChatMessage, anything else a GameEvent. Without a controller the loop stops and the
            // remaining packets stay unread.
            for (int i = in.readInt(); i > 0 && controller != null; i--) {
                byte type = in.readByte();
                Packet packet = type == -2 ? (Packet) new MoveBatch() : type == -1 ? (Packet) new ChatMessage() : new GameEvent();
                packet.readFrom(in);
                controller.processPacket(packet);
            }
            break;
        case ERROR:
            // The answer names the failed request: a refused registration or login reopens its
            // form, a refused stored login is erased and leads to the login menu, a failed send
            // returns to the inbox, and anything else ends searching, cancels the handler and
            // returns to the main menu.
            byte request = in.readByte();
            String reason = in.readUTF();
            if (request == REGISTER) {
                screens.showRegister(reason);
            } else if (request == LOGIN) {
                screens.showLogin(reason);
            } else if (request == STATUS) {
                setLoginName("");
                try {
                    clearLogin();
                } catch (RecordStoreException e) {
                }
                screens.showLoginMenu(reason);
            } else if (request == SEND) {
                screens.showInbox(reason);
            } else {
                searching = false;
                handler.cancel();
                screens.showMainMenu(reason);
            }
            break;
        }
    }

    private static byte[] readImage(DataInputStream in) throws IOException {
        // An int length and then that many bytes; a length of 0 means no image and gives null.
        int length = in.readInt();
        if (length == 0) {
            return null;
        }
        byte[] image = new byte[length];
        in.readFully(image);
        return image;
    }
}
