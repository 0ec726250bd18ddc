/*
 * Tests the inbox, the message boards and friend invites, with the phone on one side and a Player
 * talking to the server directly on the other. post and fetch build SEND and FETCH requests by
 * hand: a flag picking inbox or board, then a board number, and for SEND the message itself. fetch
 * flattens the answer into "sender: text;" pieces, so a whole exchange compares as one string.
 * tearDown always exits and wipes, so the phone starts each test with nothing stored.
 */
package com.calnomex.games.midp;

import static com.calnomex.games.midp.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.nio.file.Files;
import java.util.Date;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Test;

import unnamed.ChatMessage;

public class MessagesTest {

    @After
    public void tearDown() throws Exception {
        exit();
        wipe();
    }

    /**
     * Posts as the given player, with a body of the inbox flag, the board number, and then one
     * serialized message stamped with the current time.
     */
    private static void post(Player from, String to, boolean inbox, int board, String text) throws Exception {
        from.ask(Games.SEND, out -> {
            out.writeBoolean(inbox);
            out.writeByte(board);
            new ChatMessage(from.name, to, text, new Date()).writeTo(out);
        });
    }

    /** What the player's next check of messages brings (inbox) or what a board holds. */
    private static String fetch(Player who, boolean inbox, int board) throws Exception {
        DataInputStream in = who.ask(Games.FETCH, out -> {
            out.writeBoolean(inbox);
            out.writeByte(board);
        });
        // Skips the answer type byte that ask puts first and the boolean after it, then reads a
        // count and that many messages.
        in.readByte();
        in.readBoolean();
        StringBuilder texts = new StringBuilder();
        // Each message becomes "sender: text;", so two messages read as "a: x;b: y;" and no
        // messages give an empty string.
        for (int n = in.readInt(); n > 0; n--) {
            ChatMessage m = new ChatMessage();
            m.readFrom(in);
            texts.append(m.sender).append(": ").append(m.text).append(";");
        }
        return texts.toString();
    }

    @Test
    public void inboxChecksReadsRepliesAndDeletes() throws Exception {
        Player kim = new Player("kim", "pw");
        start();
        register("jo", "pw");
        post(kim, "jo", true, 0, "first");
        post(kim, "jo", true, 0, "second");
        // choose matches by prefix, and the menu label carries counts, so the item is picked by
        // its full start, counts included.
        choose("Welcome jo", "Inbox (0/0)");
        press("Inbox", "Check messages");
        // Checking downloads both posted messages, and dismissing the alert returns the inbox list
        // beneath it.
        List inbox = (List) dismiss("2 new messages.");
        assertEquals(2, inbox.size());
        choose("Inbox", "kim");
        Form read = (Form) await("Read message");
        assertEquals("first", ((StringItem) read.get(0)).getText());
        press("Read message", "Reply");
        press("Send message", "OK");
        press("New message", "Send", "hello kim");
        dismiss("Message sent.");
        // The reply is addressed to the sender of the message read, and that player's own inbox
        // fetch shows it.
        assertEquals("jo: hello kim;", fetch(kim, true, 0));
        press("Inbox", "Back");
        choose("Welcome jo", "Inbox (1/2)");
        // Delete old removes one of the two messages, which leaves one in the list.
        press("Inbox", "Delete old");
        assertEquals(1, ((List) dismiss("1 messages deleted.")).size());
        choose("Inbox", "kim");
        press("Read message", "Delete");
        assertEquals(0, ((List) dismiss("Message deleted.")).size());
        post(kim, "jo", true, 0, "third");
        press("Inbox", "Check messages");
        dismiss("1 new messages.");
        press("Inbox", "Delete all");
        assertEquals(0, ((List) dismiss("1 messages deleted.")).size());
    }

    @Test
    public void sendingChecksTheRecipientAndTheText() throws Exception {
        start();
        register("lu", "pw");
        choose("Welcome lu", "Inbox");
        press("Inbox", "Send message");
        // Each empty input is refused with an alert and the flow stays on the same screen, so the
        // next press finds that screen again.
        press("Send message", "OK", "");
        dismiss("Please enter the message recipient.");
        press("Send message", "OK", "zed");
        press("New message", "Send", "");
        dismiss("Please enter the message text.");
        press("New message", "Send", "anyone?");
        // The unknown recipient is only reported after sending, and dismissing that alert lands on
        // a List.
        assertTrue(dismiss("Unknown player zed.") instanceof List);
    }

    @Test
    public void boardsShowEveryPlayersPosts() throws Exception {
        Player mo = new Player("mo", "pw");
        // This post is made before the phone starts; board -1 is the one the phone shows as Main
        // chat, as the last fetch confirms.
        post(mo, "", false, -1, "hi all");
        start();
        register("nia", "pw");
        choose("Welcome nia", "Message Board");
        choose("Message Board", "Main chat");
        Form board = (Form) await("Main chat Message Board");
        assertEquals("[mo]: ", ((StringItem) board.get(0)).getLabel());
        press("Main chat Message Board", "Send");
        press("New message", "Send", "hello mo");
        board = (Form) await("Main chat Message Board");
        // Sending rebuilds the board, so the pause lets the new form replace the one just awaited
        // before current() is read.
        Thread.sleep(300);
        board = (Form) current();
        // With two posts the form holds four items, and the new post's text is at index 2.
        assertEquals(4, board.size());
        assertEquals("hello mo\n", ((StringItem) board.get(2)).getText());
        press("Main chat Message Board", "Back");
        choose("Welcome nia", "Message Board");
        choose("Message Board", "Battle Blocks");
        await("Battle Blocks Message Board");
        press("Battle Blocks Message Board", "Send");
        press("New message", "Send", "who plays?");
        Thread.sleep(500);
        // The phone's other board is board 9 on the server, and both boards list the posts of
        // every player in order.
        assertEquals("nia: who plays?;", fetch(mo, false, 9));
        assertEquals("mo: hi all;nia: hello mo;", fetch(mo, false, -1));
    }

    @Test
    public void inviteIsSentAsATextMessageToEachNumber() throws Exception {
        start();
        register("ola", "pw");
        // Each invite runs through the menu again, and the second dialog sends the message text as
        // it is offered.
        for (String number : new String[] {"5550101", "5550202"}) {
            choose("Welcome ola", "Invite a Friend");
            press("Invite a Friend", "OK", number);
            press("Message:", "OK");
        }
        choose("Welcome ola", "Invite a Friend");
        press("Invite a Friend", "Cancel");
        await("Welcome ola");
        // Sent messages are appended to the file named by the sms.outbox property, which
        // Phone.start sets, one line per number; the pause lets both writes land.
        Thread.sleep(500);
        assertEquals(java.util.Arrays.asList("5550101: Visit: http://m.playverse.example\\n", "5550202: Visit: http://m.playverse.example\\n"),
                Files.readAllLines(new java.io.File(System.getProperty("sms.outbox")).toPath()));
    }
}
