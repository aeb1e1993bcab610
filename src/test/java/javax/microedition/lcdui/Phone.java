package javax.microedition.lcdui;

import java.io.File;
import java.util.Vector;

import abbn.j2me.trsms.MainMidlet;

/**
 * Test helper: starts the MIDlet in MicroEmulator headless in this JVM and uses it as a person
 * would, pressing commands by their label, typing into fields and answering dialogs. It lives in
 * javax.microedition.lcdui to reach the package-private command and item-state hooks.
 */
public final class Phone {

    public static File home;

    /** Starts the app with user.home (RMS, file system, outbox) under a folder of its own. */
    public static void start(File homeDir) throws Exception {
        home = homeDir;
        home.mkdirs();
        new File(home, ".microemulator/filesystem/e").mkdirs();
        System.setProperty("user.home", home.getAbsolutePath());
        System.setProperty("java.awt.headless", "true");
        System.setProperty("sms.outbox", new File(home, "outbox.txt").getAbsolutePath());
        org.microemu.app.Headless.main(new String[] {"--rms", "file", "--appclassloader", "system",
                "--impl", "org.microemu.cldc.file.FileSystem", "--quiet", "abbn.j2me.trsms.MidTransNET"});
        waitFor("TransNET");
    }

    /** Back to the main screen, as "Annuler" does. */
    public static void toMain() throws Exception {
        MainMidlet.getInstance().reset();
        waitFor("TransNET");
    }

    /** Types a number and an amount on the main screen and presses "Transférer". */
    public static void transfer(String number, String amount) throws Exception {
        toMain();
        type("Numéro de Client", number);
        type("Crédit à Transferer", amount);
        press("Transférer");
    }

    public static File tempHome() throws Exception {
        File f = File.createTempFile("transnet", "");
        f.delete();
        return f;
    }

    public static Displayable current() {
        return MainMidlet.display == null ? null : MainMidlet.display.getCurrent();
    }

    /** Waits until the current screen's title starts with the text; returns that screen. */
    public static Displayable waitFor(String title) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            Displayable d = current();
            if (d != null && d.getTitle() != null && d.getTitle().startsWith(title)) {
                return d;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no screen '" + title + "', current: " + describe(current()));
    }

    /** Waits until the current form shows an item with this label. */
    public static void waitForItem(String label) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!(current() instanceof Form && item((Form) current(), label) != null)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no item '" + label + "' on " + describe(current()));
            }
            Thread.sleep(50);
        }
    }

    /** Waits for a dialog whose title starts with the text and whose message contains the part. */
    public static Alert waitAlert(String title, String part) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Displayable d = current();
            if (d instanceof Alert && d.getTitle().startsWith(title) && ((Alert) d).getString().indexOf(part) >= 0) {
                return (Alert) d;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog '" + title + "' with '" + part + "', current: " + describe(current()));
    }

    /** Waits for the dialog and presses one of its buttons. */
    public static void answer(String title, String part, String button) throws Exception {
        Alert alert = waitAlert(title, part);
        Thread.sleep(300);
        press(alert, button);
        Thread.sleep(300);
    }

    public static String describe(Displayable d) {
        if (d instanceof Alert) {
            return "Alert " + d.getTitle() + ": " + ((Alert) d).getString();
        }
        return d == null ? "null" : d.getClass().getName() + " " + d.getTitle();
    }

    /** Presses the command with this label on the current screen. */
    public static void press(String label) throws Exception {
        press(current(), label);
    }

    public static void press(Displayable d, String label) {
        Vector commands = d.getCommands();
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                d.getCommandListener().commandAction(c, d);
                return;
            }
        }
        throw new AssertionError("no command '" + label + "' on " + describe(d));
    }

    public static boolean hasCommand(Displayable d, String label) {
        Vector commands = d.getCommands();
        for (int i = 0; i < commands.size(); i++) {
            if (((Command) commands.elementAt(i)).getLabel().equals(label)) {
                return true;
            }
        }
        return false;
    }

    /** The item whose label, or whose first choice's text, starts with the text. */
    public static Item item(Form form, String label) {
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            String l = item.getLabel();
            if (l != null && l.length() > 0 && l.startsWith(label)
                    || item instanceof ChoiceGroup && ((ChoiceGroup) item).size() > 0
                    && ((ChoiceGroup) item).getString(0).startsWith(label)) {
                return item;
            }
        }
        return null;
    }

    public static String text(String label) {
        return ((TextField) item((Form) current(), label)).getString();
    }

    /** Types the text into the field as the user would, telling the form's listener. */
    public static void type(String label, String text) {
        Form form = (Form) current();
        TextField field = (TextField) item(form, label);
        field.setString(text);
        form.fireItemStateListener(field);
    }

    /** Selects (or for a check box, sets) the choice, telling the form's listener. */
    public static void choose(String label, int index, boolean selected) {
        Form form = (Form) current();
        ChoiceGroup group = (ChoiceGroup) item(form, label);
        group.setSelectedIndex(index, selected);
        form.fireItemStateListener(group);
    }

    /** Presses a command of an item, such as a search result. */
    public static void pressItem(Item item, String label) {
        for (int i = 0; i < item.commands.size(); i++) {
            Command c = (Command) item.commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                item.getItemCommandListener().commandAction(c, item);
                return;
            }
        }
        throw new AssertionError("no item command '" + label + "'");
    }

    /** Waits until the current list has a row starting with the text, picks it and presses. */
    public static void pick(String row, String label) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            if (current() instanceof List) {
                List list = (List) current();
                for (int i = 0; i < list.size(); i++) {
                    if (list.getString(i).startsWith(row)) {
                        pick(i, label);
                        return;
                    }
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no row '" + row + "' on " + describe(current()));
    }

    /** Picks a row of the current list and presses the command. */
    public static void pick(int row, String label) throws Exception {
        List list = (List) current();
        list.setSelectedIndex(row, true);
        press(list, label);
    }
}
