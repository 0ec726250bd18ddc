/*
 * Drives the MIDlet's account screens against a live test GameServer through the Phone helpers:
 * registering, logging in, the help text, the stored login with the server's status answer, logout
 * and a connection failure. Each test ends with exit and wipe. The last test also runs
 * RequestHandler on its own, with queues it builds itself.
 */
package com.calnomex.games.midp;

import static com.calnomex.games.midp.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;

import server.GameServer;

public class AccountsTest {

    @After
    public void tearDown() throws Exception {
        exit();
        wipe();
    }

    @Test
    public void createAccountStoresTheLoginAndRefusesATakenName() throws Exception {
        // ann is registered on the server first, so the later attempt with that name is refused.
        new Player("ann", "pw");
        start();
        choose("Choose option:", "Create new account");
        assertEquals(TextField.PASSWORD, ((TextField) ((Form) await("Create new account")).get(1)).getConstraints());
        press("Create new account", "OK", "", "");
        // Both missing fields are reported in one dialog, which returns to the form.
        assertTrue(dismiss("Please enter your name.\nPlease enter password.") instanceof Form);
        press("Create new account", "OK", "ann", "secret");
        dismiss("The name ann is taken.");
        press("Create new account", "OK", "bob", "secret");
        await("Welcome bob");
        exit();
        // After the restart the welcome menu comes straight up, which shows that the login was
        // stored.
        start();
        await("Welcome bob");
    }

    @Test
    public void loginRefusesAWrongPasswordOrNameThenLogsIn() throws Exception {
        new Player("cid", "right");
        start();
        choose("Choose option:", "Login to existing account");
        assertEquals(TextField.PASSWORD, ((TextField) ((Form) await("Login to existing")).get(1)).getConstraints());
        press("Login to existing account", "OK", "cid", "wrong");
        dismiss("Wrong password for cid.");
        press("Login to existing account", "OK", "nobody", "right");
        dismiss("Unknown player nobody.");
        press("Login to existing account", "OK", "cid", "right");
        await("Welcome cid");
    }

    @Test
    public void helpExplainsTheLoginChoices() throws Exception {
        start();
        choose("Choose option:", "Help");
        assertTrue(((Alert) await("Choose 'Register new'")).getString().startsWith("Choose 'Register new' if you are a new player."));
    }

    @Test
    public void storedLoginShowsTheServersInfoOrItsRefusal() throws Exception {
        start();
        register("dan", "pw");
        // Another player's inbox message to dan makes the status text after the restart mention
        // one new message.
        new Player("eve", "pw").ask(Games.SEND, out -> {
            out.writeBoolean(true);
            out.writeByte(0);
            new unnamed.ChatMessage("eve", "dan", "hi", new java.util.Date()).writeTo(out);
        });
        exit();
        start();
        Form info = (Form) await("");
        assertEquals("You have 1 new messages. Check your inbox.", ((StringItem) info.get(0)).getText());
        press("", "OK");
        await("Welcome dan");
        exit();
        GameServer newer = new GameServer(0, 3, 6);
        // A server started with other settings refuses this client, and handleResponse shows that
        // on the exit screen.
        start(newer.url());
        Form away = (Form) await("EXIT");
        assertTrue(((StringItem) away.get(0)).getText().contains("no longer served"));
        newer.stop();
    }

    @Test
    public void logoutErasesTheStoredLoginAndCancelKeepsIt() throws Exception {
        start();
        register("fay", "pw");
        choose("Welcome fay", "Logout");
        // Cancel keeps the login; only OK erases it, after which a restart lands on the login menu
        // with no name.
        press("Logout", "Cancel");
        choose("Welcome fay", "Logout");
        press("Logout", "OK");
        dismiss("You must create a new account");
        exit();
        start();
        await("Choose option:");
        assertEquals("", ScreenController.games.getUserName());
    }

    @Test
    public void connectionFailureIsShownAndTheMenuGoesOn() throws Exception {
        // The server is started and stopped at once, so nothing listens at its address.
        GameServer gone = new GameServer(0, 3, 5);
        String url = gone.url();
        gone.stop();
        start(url);
        choose("Choose option:", "Login to existing account");
        press("Login to existing account", "OK", "gil", "pw");
        assertTrue(dismiss("Internet connection failure.") instanceof javax.microedition.lcdui.List);
        choose("Choose option:", "Create new account");
        await("Create new account");

        // a failed request's marker ends its own handler, not another one that waits
        java.util.Vector work = new java.util.Vector(), answers = new java.util.Vector();
        Message failed = Message.create(Games.LOGIN), other = Message.create(Games.LOGIN);
        // One answer waits in the queue, tagged with the id of failed.
        answers.addElement(new Response[] {Response.create(failed.getId(), new byte[0], (byte) 100)});
        RequestHandler waiting = new RequestHandler(null, other, 0, 0, 0, work, answers);
        waiting.setDaemon(true);
        waiting.start();
        waiting.join(500);
        // The handler for other does not take that answer, so it is still waiting after 500 ms.
        assertTrue(waiting.isAlive());
        RequestHandler owner = new RequestHandler(null, failed, 0, 0, 0, work, answers);
        owner.start();
        owner.join(5000);
        // The owner takes its answer and ends, which leaves the queue empty.
        assertFalse(owner.isAlive());
        assertTrue(answers.isEmpty());
    }
}
