/*
 * Checks that quitting keeps the typed client number and amount for the next start. Because
 * quitting ends the JVM, run launches this same class as a child JVM that shares one home folder.
 * It runs first in quit mode, which types the values and presses Quiter, then in print mode, which
 * prints one fields line with the restored title and both field values. The test compares that
 * line.
 */
package abbn.j2me.trsms;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Phone;

import org.junit.Test;

/** "Quiter" ends the JVM, so each start of the app runs in a child JVM of its own. */
public class QuitRestartTest {

    /** In the child: start, then either type and quit, or print the restored fields. */
    public static void main(String[] args) throws Exception {
        Phone.start(new File(args[0]));
        if (args[1].equals("quit")) {
            Phone.type("Numéro de Client", "0770123456");
            Phone.type("Crédit à Transferer", "150");
            Phone.press("Quiter");
        } else {
            System.out.println("fields " + Phone.current().getTitle() + " " + Phone.text("Numéro de Client") + " " + Phone.text("Crédit à Transferer"));
            System.exit(0);
        }
    }

    /**
     * The child uses the running JVM's java binary and class path. Output is merged so the loop
     * drains everything, keeping the last line that starts with fields, or null if there is none.
     */
    static String run(File home, String mode) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), QuitRestartTest.class.getName(), home.getPath(), mode);
        pb.redirectErrorStream(true);
        Process p = pb.start();
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
        String line, found = null;
        while ((line = r.readLine()) != null) {
            if (line.startsWith("fields ")) {
                found = line;
            }
        }
        // Both modes must end with exit code 0.
        assertEquals(0, p.waitFor());
        return found;
    }

    @Test
    public void quitSavesTheNumberAmountAndDistributorForTheNextStart() throws Exception {
        File home = Phone.tempHome();
        run(home, "quit");
        assertEquals("fields TransNET Djezzy 0770123456 150", run(home, "print"));
    }
}
