/*
 * Runs the game MIDlet inside a headless MicroEmulator and acts as the player, waiting for screens
 * by their text, choosing list items, filling fields and firing commands straight through the
 * listeners. It holds one shared game server, made on first use, and a temporary home directory
 * for the record stores and the text message outbox. Player acts as a second phone by writing the
 * request framing over HTTP itself. The usual order is start, then register or a login through
 * choose and press, with exit and wipe in tearDown.
 */
package com.calnomex.games.midp;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import server.GameServer;

/** Runs Battle Blocks headless in MicroEmulator against the server stand-in and does what a player does. */
public final class Phone {
    /**
     * Made once and kept in this static field, so every later test, Player and phone start uses
     * the same server and its URL.
     */
    static GameServer server;
    /**
     * Set on the first start and kept after that, so a restart finds the record stores written
     * before it.
     */
    static File home;

    /** Starts the server stand-in (unless running) and the MIDlet pointed at the given address. */
    static void start(String serverUrl) throws Exception {
        if (home == null) {
            // user.home points at the temp directory so that the record store files land under it
            // for wipe to find; sms.outbox names the file the invite test reads.
            home = Files.createTempDirectory("phone").toFile();
            System.setProperty("user.home", home.getPath());
            System.setProperty("sms.outbox", new File(home, "outbox.txt").getPath());
        }
        // The descriptor is rewritten on every start, and the MIDlet reads the server address from
        // its Game-Server-URL property.
        File jad = new File(home, "BattleBlocks.jad");
        try (FileWriter out = new FileWriter(jad)) {
            out.write("MIDlet-Name: Battle Blocks\nMIDlet-Vendor: Calnomex\nMIDlet-Version: 5.0\n"
                    + "MIDlet-1: Battle Blocks, , unnamed.BattleBlocks\nGame-Server-URL: " + serverUrl + "\n");
        }
        // The options ask for file-backed record stores, the SmsService implementation, and the
        // system class loader, which lets the tests read the MIDlet's static fields such as
        // ScreenController.games.
        org.microemu.app.Headless.main(new String[] {"--rms", "file", "--usesystemclassloader", "--impl", "sms.SmsService",
                "unnamed.BattleBlocks", "--propertiesjad", jad.getPath()});
    }

    static void start() throws Exception {
        start(server().url());
    }

    /** The server stand-in, searching for an opponent for 3 s. */
    static GameServer server() throws IOException {
        if (server == null) {
            server = new GameServer(0, 3, 5);
        }
        return server;
    }

    /** Ends the MIDlet as EXIT does, so that a later start begins afresh with what it stored. */
    static void exit() throws Exception {
        // The pause gives the emulator time to take the MIDlet down before a new start or a wipe.
        ScreenController.games.exitApp();
        Thread.sleep(300);
    }

    /** Forgets every record store, as on a new phone. */
    static void wipe() throws IOException {
        // Only files ending in .rs are deleted; the descriptor and the outbox stay.
        for (File f : Files.walk(home.toPath()).map(java.nio.file.Path::toFile).toArray(File[]::new)) {
            if (f.getName().endsWith(".rs")) {
                f.delete();
            }
        }
    }

    static Displayable current() {
        return Display.getDisplay(ScreenController.games).getCurrent();
    }

    /** Waits until the screen shows something whose title or alert text contains the text. */
    static Displayable await(String text) throws Exception {
        // Polls every 50 ms up to 900 times, about 45 seconds. An alert matches on its title plus
        // its text, and a form whose first item is a StringItem also matches on that item's label
        // and text, so a form can be found by its content.
        for (int i = 0; i < 900; i++) {
            Displayable d = current();
            String shown = d == null ? null : d instanceof Alert ? d.getTitle() + " " + ((Alert) d).getString() : d.getTitle();
            if (d instanceof Form && ((Form) d).size() > 0 && ((Form) d).get(0) instanceof StringItem) {
                shown += " " + ((StringItem) ((Form) d).get(0)).getLabel() + ((StringItem) ((Form) d).get(0)).getText();
            }
            if (shown != null && shown.contains(text)) {
                return d;
            }
            Thread.sleep(50);
        }
        // fail throws, so the return below is never reached.
        fail("never shown: " + text + "; shown: " + (current() == null ? null : current().getTitle()));
        return null;
    }

    static Displayable awaitScreen(Class<?> type) throws Exception {
        // Uses the same 50 ms by 900 wait as await, but matches on the screen's class instead of
        // its text.
        for (int i = 0; i < 900 && !type.isInstance(current()); i++) {
            Thread.sleep(50);
        }
        assertTrue(type.getName() + " not shown", type.isInstance(current()));
        return current();
    }

    /** Lets an alert go, returning what stands beneath it. */
    static Displayable dismiss(String alertText) throws Exception {
        Alert alert = (Alert) await(alertText);
        // The dismiss command goes to the alert's listener directly, then the loop waits up to
        // about two seconds for the alert to leave the screen.
        listener(alert).commandAction(Alert.DISMISS_COMMAND, alert);
        for (int i = 0; i < 100 && current() == alert; i++) {
            Thread.sleep(20);
        }
        return current();
    }

    static void choose(String title, String item) throws Exception {
        List list = (List) await(title);
        for (int i = 0; i < list.size(); i++) {
            // Matches by prefix, so a label carrying counts can be chosen by its start, and the
            // first match wins.
            if (list.getString(i).startsWith(item)) {
                list.setSelectedIndex(i, true);
                listener(list).commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        fail("no item " + item + " in " + title);
    }

    /** Fills the screen's text fields in order, then gives its command with that label. */
    static void press(String title, String label, String... texts) throws Exception {
        Displayable d = await(title);
        // A TextBox takes only the first text and keeps its own when none is given; in a Form the
        // texts fill the text fields in order, extra texts are ignored, and fields left over keep
        // their text.
        if (d instanceof TextBox) {
            ((TextBox) d).setString(texts.length > 0 ? texts[0] : ((TextBox) d).getString());
        } else if (d instanceof Form) {
            Form form = (Form) d;
            for (int i = 0, t = 0; i < form.size() && t < texts.length; i++) {
                if (form.get(i) instanceof TextField) {
                    ((TextField) form.get(i)).setString(texts[t++]);
                }
            }
        }
        invoke(d, label);
    }

    static void invoke(Displayable d, String label) throws Exception {
        // The command list and listener are not public in Displayable, so both are reached by
        // reflection, and the first command with an equal label is fired.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector) commands.invoke(d)) {
            if (((Command) c).getLabel().equals(label)) {
                listener(d).commandAction((Command) c, d);
                return;
            }
        }
        fail("no command " + label + " on " + d.getTitle());
    }

    static CommandListener listener(Displayable d) throws Exception {
        Method get = Displayable.class.getDeclaredMethod("getCommandListener");
        get.setAccessible(true);
        CommandListener l = (CommandListener) get.invoke(d);
        // An alert with no listener of its own falls back to the default listener held in a static
        // field of Alert.
        if (l == null && d instanceof Alert) {
            java.lang.reflect.Field f = Alert.class.getDeclaredField("defaultListener");
            f.setAccessible(true);
            l = (CommandListener) f.get(null);
        }
        return l;
    }

    /** Presses a key once the game's own step has let go of the input. */
    static void key(unnamed.TetrisCanvas view, int action) throws Exception {
        // The static inputBusy flag is checked every 5 ms, and the key code comes from the
        // canvas's own mapping of the game action.
        java.lang.reflect.Field busy = unnamed.TetrisCanvas.class.getDeclaredField("inputBusy");
        busy.setAccessible(true);
        while (busy.getBoolean(null)) {
            Thread.sleep(5);
        }
        view.keyPressed(view.getKeyCode(action));
    }

    /** Registers a new player and leaves the phone on its main menu. */
    static void register(String name, String password) throws Exception {
        choose("Choose option:", "Create new account");
        press("Create new account", "OK", name, password);
        await("Welcome " + name);
    }

    /** Lets two other players find each other and start a game. */
    static void pair(Player a, Player b) throws IOException {
        // The first player searches both before and after the second player's search, and then
        // both accept.
        a.search("");
        b.search("");
        a.search("");
        a.ask(Games.ACCEPT, out -> { });
        b.ask(Games.ACCEPT, out -> { });
    }

    /** Another player's phone, talking to the server as RequestWorker does. */
    static final class Player {
        final String name;
        /**
         * Request ids start at 1000 and go up by one with each request this player sends.
         */
        private long nextId = 1000;

        Player(String name, String password) throws IOException {
            this.name = name;
            // A null password skips request type 1, which carries the name and password, so the
            // object can act for an account that already exists.
            if (password != null) {
                ask((byte) 1, out -> {
                    out.writeUTF(name);
                    out.writeUTF(password);
                });
            }
        }

        interface Body {
            void write(DataOutputStream out) throws IOException;
        }

        void packet(unnamed.Packet packet) throws IOException {
            ask(Games.PACKET, out -> {
                out.writeByte(packet.getPacketType());
                packet.writeTo(out);
            });
        }

        DataInputStream search(String wanted) throws IOException {
            return ask(Games.SEARCH, out -> {
                out.writeByte(9);
                out.writeInt(30);
                out.writeUTF(wanted);
            });
        }

        /** Sends one request and returns its answer's payload, led by the answer type. */
        DataInputStream ask(byte type, Body body) throws IOException {
            // The body is written to memory first so that its length can go ahead of it.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            body.write(new DataOutputStream(bytes));
            HttpURLConnection con = (HttpURLConnection) new URL(server().url()).openConnection();
            con.setDoOutput(true);
            DataOutputStream out = new DataOutputStream(con.getOutputStream());
            // The header holds the player name, three fixed values, the running id, the request
            // type and the body length, in this order.
            out.writeUTF(name);
            out.writeByte(1);
            out.writeInt(5);
            out.writeByte(1);
            out.writeLong(nextId++);
            out.writeByte(type);
            out.writeInt(bytes.size());
            bytes.writeTo(out);
            out.close();
            DataInputStream in = new DataInputStream(con.getInputStream());
            // The answer's leading int and long are skipped, and the type byte is put back in
            // front of the payload so callers read the type first, as poll and fetch do.
            in.readInt();
            in.readLong();
            byte answer = in.readByte();
            byte[] payload = new byte[in.readInt()];
            in.readFully(payload);
            ByteArrayOutputStream led = new ByteArrayOutputStream();
            led.write(answer);
            led.write(payload);
            return new DataInputStream(new ByteArrayInputStream(led.toByteArray()));
        }
    }
}
