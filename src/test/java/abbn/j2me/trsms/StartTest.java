/*
 * Starts the app in a fresh home and checks that the first screen is the main form, with its
 * title, the client number, amount and balance fields, and three commands.
 */
package abbn.j2me.trsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Phone;

import org.junit.Test;

public class StartTest {

    @Test
    public void opensOnTheMainScreen() throws Exception {
        Phone.start(Phone.tempHome());
        Form main = (Form) Phone.current();
        assertEquals("TransNET Mobilis", main.getTitle());
        assertNotNull(Phone.item(main, "Numéro de Client"));
        assertNotNull(Phone.item(main, "Crédit à Transferer"));
        assertNotNull(Phone.item(main, "Solde dist"));
        assertTrue(Phone.hasCommand(main, "Transférer"));
        assertTrue(Phone.hasCommand(main, "Historique"));
        assertTrue(Phone.hasCommand(main, "Quiter"));
    }
}
