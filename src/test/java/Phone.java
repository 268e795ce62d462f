/*
 * Starts the game inside MicroEmulator's headless device once per run and gives tests blocking
 * helpers. Key presses and soft-key commands go through DisplayAccess. screen() reads the current
 * form's message or records the strings a canvas paints. waitFor polls a condition every 40 ms for
 * up to 8 seconds and fails with the current screen. Because the game keeps running between tests,
 * records() resets the two record stores they depend on.
 */
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;

/**
 * Starts the game once in MicroEmulator's headless phone, with an in-memory record store, and
 * drives it with the key codes and soft keys of the phone.
 */
final class Phone {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static byte[] firstSave;
    static byte[] firstRank;

    /**
     * The emulator starts only while GameMIDlet.instance is null, so later calls just wait for the
     * game screen to come back.
     */
    static synchronized void start() {
        if (GameMIDlet.instance == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
            waitFor("the game screen", () -> current() instanceof GameContext);
            // The game loop's first tick loads GameStatusForm, which creates the records.
            waitFor("the first records", () -> (firstRank = GameStatusForm.readRecord("QQ_RANK")) != null);
            // Both first records are kept before any test rewrites them, for the layout test.
            firstSave = GameStatusForm.readRecord("dream2_qq");
        }
        waitFor("the game screen", () -> current() instanceof GameContext);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    static GameContext game() {
        return (GameContext) current();
    }

    static void key(int keyCode) {
        display().keyPressed(keyCode);
        // The wait lets the game loop take the key before the next press, since pendingKey keeps
        // only the last one.
        pause(300);
    }

    static void keys(String digits) {
        for (int i = 0; i < digits.length(); i++) {
            // Characters double as key codes: '5' is 53, the value of Canvas.KEY_NUM5.
            key(digits.charAt(i));
        }
    }

    /** Presses the soft key that holds the command of this label. */
    static void command(String label) {
        Displayable shown = current();
        // Asserting first makes a missing label fail instead of silently doing nothing.
        assertTrue("soft key " + label, commands().contains(label));
        for (Object button : DeviceFactory.getDevice().getSoftButtons()) {
            Command command = ((SoftButton) button).getCommand();
            if (command != null && command.getLabel().equals(label)) {
                // The displayable taken before the loop is passed, so a screen change caused by
                // the command does not redirect it.
                display().commandAction(command, shown);
            }
        }
    }

    static List<String> commands() {
        List<String> labels = new ArrayList<>();
        for (Object button : DeviceFactory.getDevice().getSoftButtons()) {
            Command command = ((SoftButton) button).getCommand();
            if (command != null) {
                labels.add(command.getLabel());
            }
        }
        return labels;
    }

    /** Moves the game screen's selection to the entry and opens it with key 5. */
    static void open(String entry) {
        start();
        // at is taken once, so this relies on the whole list being painted without scrolling. The
        // marker sits two characters before the selected entry.
        int at = screen().indexOf(entry);
        int marked;
        while ((marked = screen().indexOf("> ")) != at - 2) {
            int from = marked;
            key(marked < at ? '8' : '2');
            // Keys are handled on a later tick, so each step waits for the marker to leave its
            // place.
            waitFor("the selection to move", () -> screen().indexOf("> ") != from);
        }
        key('5');
        waitFor(entry, () -> !(current() instanceof GameContext));
    }

    /** The text on screen: a form's message, or the strings a canvas paints, one a line. */
    static String screen() {
        Displayable shown = current();
        if (shown instanceof Form) {
            // A form whose first item is not a StringItem throws here, which waitFor treats as not
            // yet.
            return ((StringItem) ((Form) shown).get(0)).getText();
        }
        final StringBuilder text = new StringBuilder();
        Graphics g = new Graphics() {
            public void drawString(String s, int x, int y, int anchor) {
                text.append(s).append('\n');
            }

            public void setClip(int x, int y, int width, int height) {
            }

            public void setColor(int rgb) {
            }

            public void setFont(Font font) {
            }

            public void fillRect(int x, int y, int width, int height) {
            }

            public void drawRegion(Image src, int x, int y, int w, int h, int t, int dx, int dy, int a) {
            }
        };
        if (shown instanceof ScoreCanvas) {
            ((ScoreCanvas) shown).paint(g);
        } else {
            ((GameContext) shown).paint(g);
        }
        return text.toString();
    }

    static void waitForText(String text) {
        // Newlines are dropped, so text wrapped over several lines still matches.
        waitFor(text, () -> screen().replace("\n", "").contains(text));
    }

    static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 8000;
        while (true) {
            try {
                if (condition.call()) {
                    return;
                }
            } catch (Exception notYet) {
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "; screen: " + screenOrNothing());
            }
            pause(40);
        }
    }

    private static String screenOrNothing() {
        try {
            return screen();
        } catch (Exception error) {
            return String.valueOf(current());
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException error) {
            throw new RuntimeException(error);
        }
    }

    static void records(int rank, int... chapters) {
        byte[] scores = new byte[10];
        for (int i = 0; i < chapters.length; i++) {
            // The cast keeps the low 8 bits, and more than ten chapters throw
            // ArrayIndexOutOfBoundsException.
            scores[i] = (byte) chapters[i];
        }
        GameStatusForm.writeRecord("QQ_RANK", scores);
        // The rank goes big-endian into bytes 0 and 1, so 600 gives 2 and 88; bytes 2 to 7 are
        // reset to 0.
        GameStatusForm.writeRecord("dream2_qq", new byte[]{(byte) (rank >> 8), (byte) rank, 0, 0, 0, 0, 0, 0});
    }
}
