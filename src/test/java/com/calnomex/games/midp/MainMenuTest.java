/*
 * Drives the game's main menu end to end through the Phone helpers, with screens found by title
 * and list items picked by their text. Each test starts the emulated MIDlet, then logs in or
 * registers. Stats, personal details and preferences are checked by reading the form items back.
 * Preferences are also checked after a restart, against the values stored on the phone. The
 * tearDown ends the MIDlet and deletes the record stores, so every test begins with no saved
 * account or settings.
 */
package com.calnomex.games.midp;

import static com.calnomex.games.midp.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;

public class MainMenuTest {

    @After
    public void tearDown() throws Exception {
        // A test that ends by choosing EXIT has already left the MIDlet, so exit is called only
        // while this MIDlet is still the current one.
        if (org.microemu.MIDletBridge.getCurrentMIDlet() == ScreenController.games) {
            exit();
        }
        wipe();
    }

    /**
     * Reads the first item's text on the statistics form and closes it with OK, so the caller is
     * back on the welcome menu for its next choose.
     */
    private static String points() throws Exception {
        Form stats = (Form) await("Battle Blocks Statistics");
        String text = ((StringItem) stats.get(0)).getText();
        press("Battle Blocks Statistics", "OK");
        return text;
    }

    @Test
    public void statsShowThePointsOfEachWin() throws Exception {
        // Both accounts exist on the server once the constructors return, so the phone can log in
        // as the first one.
        Player win = new Player("win", "pw"), lose = new Player("lose", "pw");
        start();
        choose("Choose option:", "Login to existing account");
        press("Login to existing account", "OK", "win", "pw");
        choose("Welcome win", "See Stats");
        assertEquals("0", points());
        for (int game = 1; game <= 2; game++) {
            // Each round pairs the two players through the server, then the loser reports its
            // loss, which should add one to the winner's points: 1 after the first round, 2 after
            // the second.
            pair(win, lose);
            lose.packet(new unnamed.GameEvent(false, "opponent_lost_game"));
            choose("Welcome win", "See Stats");
            assertEquals(Integer.toString(game), points());
        }
    }

    @Test
    public void personalDetailsAreSavedAndShownAgain() throws Exception {
        start();
        register("liz", "pw");
        choose("Welcome liz", "Personal Details");
        Form details = (Form) await("Personal Details");
        // A new account has empty details and no picture, which the image item shows through its
        // label.
        assertEquals("", ((TextField) details.get(0)).getString());
        assertEquals("No image: ", ((ImageItem) details.get(3)).getLabel());
        // The three texts go into the form's text fields in order, as press fills them.
        press("Personal Details", "OK", "liz@mail.example", "555 0100", "Good luck!");
        dismiss("Personal details saved.");
        choose("Welcome liz", "Personal Details");
        details = (Form) await("Personal Details");
        assertEquals("liz@mail.example", ((TextField) details.get(0)).getString());
        assertEquals("555 0100", ((TextField) details.get(1)).getString());
        assertEquals("Good luck!", ((TextField) details.get(2)).getString());
        press("Personal Details", "Cancel");
        await("Welcome liz");
    }

    @Test
    public void preferencesAreStoredAndKeptAcrossARestart() throws Exception {
        start();
        register("max", "pw");
        choose("Welcome max", "Preferences");
        Form prefs = (Form) await("Preferences");
        // These are the defaults on a fresh store: the gauge at 30 and the choice on its first
        // entry.
        assertEquals(30, ((Gauge) prefs.get(0)).getValue());
        assertEquals(0, ((ChoiceGroup) prefs.get(1)).getSelectedIndex());
        ((Gauge) prefs.get(0)).setValue(45);
        ((ChoiceGroup) prefs.get(1)).setSelectedIndex(1, true);
        press("Preferences", "OK");
        await("Welcome max");
        // After OK the running MIDlet holds the new values at once; choice index 1 is expected to
        // give a poll frequency of 8.
        assertEquals(45, ScreenController.games.getMaxMoveTime());
        assertEquals(8, ScreenController.games.getPollFrequency());
        choose("Welcome max", "Preferences");
        ((Gauge) ((Form) await("Preferences")).get(0)).setValue(10);
        // Cancel drops the gauge change to 10, so after the restart the form and the move time
        // limit still show 45.
        press("Preferences", "Cancel");
        // Exiting and starting again reloads the settings from the record stores, which tearDown
        // has not yet wiped.
        exit();
        start();
        choose("Welcome max", "Preferences");
        prefs = (Form) await("Preferences");
        assertEquals(45, ((Gauge) prefs.get(0)).getValue());
        assertEquals(1, ((ChoiceGroup) prefs.get(1)).getSelectedIndex());
        assertEquals(45, ScreenController.games.getMoveTimeLimit());
    }

    @Test
    public void helpAboutAndExit() throws Exception {
        start();
        register("ned", "pw");
        choose("Welcome ned", "Help");
        assertTrue(((StringItem) ((Form) await("Help")).get(0)).getText().startsWith("Line up the falling blocks"));
        press("Help", "OK");
        choose("Welcome ned", "About");
        assertEquals("Battle Blocks", ((StringItem) ((Form) await("About")).get(0)).getText());
        press("About", "OK");
        Command ok = new Command("OK", Command.OK, 1);
        Command[] given = new Command[1];
        byte[] png = getClass().getResourceAsStream("/res/n.png").readAllBytes();
        // The splash screen is built directly; a key press hands its command to the listener
        // given, and the lambda records it so the same object can be checked.
        new SplashScreen((c, d) -> given[0] = c, png, "", ok).keyPressed(0);
        assertSame(ok, given[0]);
        choose("Welcome ned", "EXIT");
        // Leaving after EXIT does not happen at once, so a short pause lets the emulator switch
        // away before the check.
        Thread.sleep(300);
        assertNotSame(ScreenController.games, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
