/*
 * Plays multiplayer games between the emulated phone and a Player that talks to the server
 * directly. startGame pairs the two: the Player searches, the phone opens MultiPlayer, the info
 * screen names the opponent, and the Player searches again and accepts. The game canvas then
 * appears. From there, tests feed packets in with Player.packet and read what the phone sent with
 * poll, which turns each packet into a short string. awaitCondition and waitForPacket retry with
 * sleeps, because the game runs on its own threads.
 */
package com.calnomex.games.midp;

import static com.calnomex.games.midp.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;

import unnamed.BlockBoard;
import unnamed.ChatMessage;
import unnamed.GameEvent;
import unnamed.MoveBatch;
import unnamed.Packet;
import unnamed.TetrisCanvas;

public class MultiPlayerTest {

    @After
    public void tearDown() throws Exception {
        exit();
        wipe();
    }

    /** The packets the other player's poll brings, as "type:detail". */
    private static String poll(Player who) throws Exception {
        // The answer type byte comes first, followed by a count and that many packets, each led by
        // its own type byte.
        DataInputStream in = who.ask(Games.POLL, out -> { });
        in.readByte();
        ArrayList<String> got = new ArrayList<>();
        for (int n = in.readInt(); n > 0; n--) {
            byte type = in.readByte();
            // Type -2 is read as a move batch, -1 as a chat message, and any other type as a game
            // event.
            Packet p = type == -2 ? new MoveBatch() : type == -1 ? new ChatMessage() : new GameEvent();
            p.readFrom(in);
            // A move batch is shown by the second byte of its first move, so a batch whose first
            // move is {1, 2, 3, 4} reads "rows 2".
            got.add(p instanceof MoveBatch ? "rows " + ((byte[]) ((MoveBatch) p).getMoves().elementAt(0))[1]
                    : p instanceof ChatMessage ? ((ChatMessage) p).text : ((GameEvent) p).reason);
        }
        return String.join(",", got);
    }

    private static String waitForPacket(Player who) throws Exception {
        // Tries up to 50 polls 200 ms apart, about ten seconds, and returns "" if nothing came.
        for (int i = 0; i < 50; i++) {
            String got = poll(who);
            if (!got.isEmpty()) {
                return got;
            }
            Thread.sleep(200);
        }
        return "";
    }

    /** The phone searches while the other player waits; both accept; the game starts. */
    private static TetrisCanvas startGame(Player other) throws Exception {
        // The Player must already be searching when the phone opens MultiPlayer, or the phone
        // finds nobody, as the first test shows.
        other.search("");
        choose("Welcome", "Play Game");
        choose("Select game type:", "MultiPlayer");
        Form info = (Form) await("New game info");
        assertEquals(other.name, ((StringItem) info.get(0)).getText());
        other.search("");
        press("New game info", "OK");
        other.ask(Games.ACCEPT, out -> { });
        return (TetrisCanvas) awaitScreen(TetrisCanvas.class);
    }

    @Test
    public void searchFindsNobodyThenContinuesOrStops() throws Exception {
        start();
        register("tom", "pw");
        choose("Welcome tom", "Play Game");
        choose("Select game type:", "MultiPlayer");
        // With nobody searching, the phone's search runs out on the waiting canvas and asks
        // whether to go on; OK searches again and Cancel returns to the menu.
        awaitScreen(BouncingCanvas.class);
        press("No opponent found. Continue searching?", "OK");
        awaitScreen(BouncingCanvas.class);
        press("No opponent found. Continue searching?", "Cancel");
        choose("Welcome tom", "Play Game");
        choose("Select game type:", "MultiPlayer");
        // Stop on the waiting canvas ends the search before it runs out.
        invoke(awaitScreen(BouncingCanvas.class), "Stop");
        await("Welcome tom");
        Player uma = new Player("uma", "pw");
        // Once the phone has stopped, a fresh search from another player gets 0 as its second
        // byte.
        DataInputStream answer = uma.search("");
        answer.readByte();
        assertEquals(0, answer.readByte());

        // hidden and shown again within a frame: one animation thread goes on, with its balls
        Thread.sleep(300);
        long running = animations();
        BouncingCanvas waiting = new BouncingCanvas(ScreenController.games, "Searching...", null, false);
        waiting.showNotify();
        waiting.hideNotify();
        waiting.showNotify();
        Thread.sleep(300);
        // Only one more thread than before may exist: the quick hide and re-show must not leave a
        // second one running.
        assertEquals(running + 1, animations());
        waiting.hideNotify();
    }

    /** The threads that run a waiting screen's balls. */
    private static long animations() {
        // Counts live threads that have any frame of the waiting canvas's class on their stack.
        return Thread.getAllStackTraces().values().stream().filter(stack -> java.util.Arrays.stream(stack)
                .anyMatch(f -> f.getClassName().equals(BouncingCanvas.class.getName()))).count();
    }

    @Test
    public void gameInfoShowsTheOpponentAndCancelTellsThem() throws Exception {
        Player vic = new Player("vic", "pw");
        // Details are sent in the order of the form's three fields; only the third is set, and the
        // game info shows it.
        vic.ask(Games.SAVE_DETAILS, out -> {
            out.writeUTF("");
            out.writeUTF("");
            out.writeUTF("Bring it on");
        });
        start();
        register("wes", "pw");
        vic.search("");
        choose("Welcome wes", "Play Game");
        choose("Select game type:", "MultiPlayer");
        Form info = (Form) await("New game info");
        assertEquals("vic", ((StringItem) info.get(0)).getText());
        assertEquals("Bring it on", ((StringItem) info.get(2)).getText());
        // The fourth item reads 0 for an opponent who has not won yet.
        assertEquals("0", ((StringItem) info.get(3)).getText());
        press("New game info", "Cancel");
        await("Welcome wes");
        Thread.sleep(300);
        // After the phone cancels, the Player's accept is answered with 2 as its second byte.
        DataInputStream answer = vic.ask(Games.ACCEPT, out -> { });
        answer.readByte();
        assertEquals(2, answer.readByte());
    }

    private static void awaitCondition(java.util.function.BooleanSupplier condition) throws Exception {
        // Checks up to 200 times 100 ms apart, about 20 seconds, then asserts once more so that a
        // timeout fails the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void twoPlayersAttackChatAndEndTheGame() throws Exception {
        Player xan = new Player("xan", "pw");
        start();
        register("yva", "pw");
        TetrisCanvas view = startGame(xan);
        MoveBatch attack = new MoveBatch();
        // The second byte of the first move, 2, is what the phone is expected to queue as pending
        // garbage.
        attack.addMove((byte) 1, (byte) 2, (byte) 3, (byte) 4);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, (byte[]) attack.getMoves().elementAt(0));
        xan.packet(attack);
        awaitCondition(() -> TetrisCanvas.pendingGarbage.size() == 1);
        assertEquals(Byte.valueOf((byte) 2), TetrisCanvas.pendingGarbage.elementAt(0));
        BlockBoard board = ScreenController.games.getCurrentGame().controller.getBoard();
        // Rows 14 and 15 are filled in all ten columns, and the piece is pushed down until the
        // queued garbage is taken, after which the phone's batch should read "rows 1".
        for (int c = 0; c < 10; c++) {
            board.savedCells[c][15] = 8;
            board.savedCells[c][14] = 8;
        }
        while (TetrisCanvas.pendingGarbage.size() == 1) {
            // key waits for the game step to free input before each press.
            key(view, Canvas.DOWN);
            Thread.sleep(50);
        }
        assertEquals("rows 1", waitForPacket(xan));

        xan.packet(new ChatMessage("xan", "yva", "gg", new Date()));
        Thread.sleep(5000);
        view.queueMessage(null);
        // GAME_C shows the received chat as an alert that has the message as its text and the
        // sender in brackets as its title.
        key(view, Canvas.GAME_C);
        Alert chat = (Alert) await("gg");
        assertEquals("[xan]", chat.getTitle());
        dismiss("gg");
        // GAME_D opens the options list, and the text sent through it reaches the Player as a chat
        // packet.
        key(view, Canvas.GAME_D);
        choose("Choose option:", "Send message");
        press("Send message", "Send", "hi xan");
        assertEquals("hi xan", waitForPacket(xan));
        key(view, Canvas.GAME_C);
        choose("Choose option:", "Show chat");
        Form log = (Form) await("Chat");
        // The chat log keeps both sides in order, one item each, written as "[sender]: text".
        assertEquals("[xan]: gg\n", ((StringItem) log.get(0)).getText());
        assertEquals("[yva]: hi xan\n", ((StringItem) log.get(1)).getText());
        press("Chat", "Back");

        // The opponent reporting its loss brings up the win screen; its Send message opens a form
        // already addressed to the opponent, and Cancel there leads to the inbox.
        xan.packet(new GameEvent(false, "opponent_lost_game"));
        choose("You WON!", "Send message");
        assertEquals("xan", ((TextField) ((Form) await("Send message")).get(0)).getString());
        press("Send message", "Cancel");
        press("Inbox", "Back");

        view = startGame(xan);
        key(view, Canvas.GAME_C);
        choose("Choose option:", "Give up");
        assertEquals("opponent_gave_up", waitForPacket(xan));
        // The given-up game's thread is read by reflection so that the next game's board is filled
        // only after that thread ends.
        java.lang.reflect.Field step = TetrisCanvas.class.getDeclaredField("gameThread");
        step.setAccessible(true);
        Thread givenUp = (Thread) step.get(view);
        choose("You LOST!", "Play again");
        xan.search("");
        Form info = (Form) await("New game info");
        assertEquals("xan", ((StringItem) info.get(0)).getText());
        xan.search("");
        press("New game info", "OK");
        xan.ask(Games.ACCEPT, out -> { });
        view = (TetrisCanvas) awaitScreen(TetrisCanvas.class);
        // the given-up game's step, asleep for up to a second, ends before this board is filled
        givenUp.join(5000);
        BlockBoard full = ScreenController.games.getCurrentGame().controller.getBoard();
        // Columns 1 to 9 of every row are filled, leaving column 0 open; the phone then reports
        // opponent_lost_game to the Player.
        for (int c = 1; c < 10; c++) {
            for (int r = 0; r < 16; r++) {
                full.savedCells[c][r] = 8;
            }
        }
        assertEquals("opponent_lost_game", waitForPacket(xan));
        choose("You LOST!", "Exit");
        await("Welcome yva");

        view = startGame(xan);
        // A Player built with a null password sends no login and asks CANCEL under the phone's own
        // name, after which the phone says its game is gone.
        new Player("yva", null).ask(Games.CANCEL, out -> { });
        choose("Your game is no longer on the server.", "Exit");
        await("Welcome yva");
    }
}
