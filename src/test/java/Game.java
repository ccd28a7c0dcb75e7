import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the real MIDlet in MicroEmulator's headless mode (once per JVM) and plays it
 * through the canvas's own key handlers, as a player's key presses reach it.
 */
final class Game {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    static GameScreen canvas;

    interface Check {
        boolean holds() throws Exception;
    }

    static GameScreen start(String rms) throws Exception {
        // The MIDlet loads through the system class loader, so static state the tests read, such
        // as Progress, is the game's own.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", rms, "PenguinFeverMidlet",
                "--propertiesjad", "PenguinFever.jad"});
        // startApp has run once the display shows a current screen.
        await("startApp", () -> Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null);
        canvas = (GameScreen) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        return canvas;
    }

    /** From a first start: intro bar, language list, logo, main menu. */
    static void toMainMenu() throws Exception {
        await("the language list", () -> canvas.startScreen != null && state(canvas.startScreen) == 3);
        keys('5');
        await("the logo screen", () -> canvas.startScreen != null && state(canvas.startScreen) == 2);
        keys('5');
        await("the main menu", () -> canvas.menuScreen != null && state(canvas.menuScreen) == 0);
    }

    /** From the main menu on a first game: PLAY loads world 1 stage 1. */
    static LevelScreen playFirstLevel() throws Exception {
        keys('5');
        await("world 1 stage 1 in play", () -> canvas.levelScreen != null && level() == 1);
        return canvas.levelScreen;
    }

    /**
     * Presses and releases each key once the game takes input again, then waits until the game
     * thread has consumed what the key set.
     */
    static void keys(int... codes) throws Exception {
        for (int code : codes) {
            // Waits until every flag that makes the game drop or hold back a key is clear, since a
            // key sent earlier could be lost.
            waitQuietly(() -> !flag("inputBlocked") && !flag("transitioning") && !flag("suspended")
                    && !flag("keyHandled") && !flag("selectPressed") && !flag("cancelPressed"));
            canvas.keyPressed(code);
            Thread.sleep(40);
            canvas.keyReleased(code);
            // selectPressed and cancelPressed clear once the game thread has acted on the key.
            waitQuietly(() -> !flag("selectPressed") && !flag("cancelPressed"));
            // Gives the state change the key set off time to settle before the next key.
            Thread.sleep(150);
        }
    }

    static void await(String what, Check check) throws Exception {
        // 20 s limit. A check that never holds fails the test, naming what was awaited.
        long end = System.currentTimeMillis() + 20000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    private static void waitQuietly(Check check) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // Gives up silently after 5 s, so a stuck flag slows keys down but never fails a test.
        while (!check.holds() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    private static boolean flag(String name) throws Exception {
        return ((Boolean) field(canvas, name)).booleanValue();
    }

    /** Reads a private field of one of the game's objects. */
    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared on the object's own class, not inherited
        // ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Reads a private numeric field (a byte or an int) of one of the game's objects. */
    static int number(Object owner, String name) throws Exception {
        // Number covers both byte and int fields.
        return ((Number) field(owner, name)).intValue();
    }

    static int state(Object screen) throws Exception {
        return number(screen, "state");
    }

    /** The level screen's own state: 0 loading, 1 play, 3 result, 4 menu, 5 confirm, 7 rules. */
    static int level() throws Exception {
        return number(canvas.levelScreen, "screenState");
    }

    /** Waits until the level's result banner has dropped and takes keys; true for YOU WIN. */
    static boolean result() throws Exception {
        // won is read only once introDone shows the banner has dropped.
        await("the result", () -> level() == 3 && ((Boolean) field(canvas.levelScreen, "introDone")).booleanValue());
        return ((Boolean) field(canvas.levelScreen, "won")).booleanValue();
    }

    static byte[] cells() throws Exception {
        return (byte[]) field(canvas.levelScreen, "cellStates");
    }

    static Object walker() throws Exception {
        return field(canvas.levelScreen, "cursor");
    }

    /** Presses a key in a level and waits until the penguin stands idle at the given cell. */
    static void walk(int key, int col, int row) throws Exception {
        keys(key);
        await("the penguin at " + col + "," + row, () -> number(walker(), "col") == col
                && number(walker(), "row") == row
                && number(walker(), "state") == 1);
    }

    static byte[] record(String store, int id) throws Exception {
        // false: the store must already exist, otherwise openRecordStore throws.
        RecordStore recordStore = RecordStore.openRecordStore(store, false);
        try {
            return recordStore.getRecord(id);
        } finally {
            // Closes the store even when getRecord throws.
            recordStore.closeRecordStore();
        }
    }

    /** Paints the current frame and returns its 128x128 pixels as 0xRRGGBB. */
    static int[] frame() {
        Image image = Image.createImage(128, 128);
        // paint is called directly on an offscreen image, outside the display's own repaints.
        canvas.paint(image.getGraphics());
        int[] pixels = new int[128 * 128];
        image.getRGB(pixels, 0, 128, 0, 0, 128, 128);
        for (int i = 0; i < pixels.length; i++) {
            // Drops alpha so pixels compare with plain 0xRRGGBB values.
            pixels[i] &= 0xFFFFFF;
        }
        return pixels;
    }

    /** White pixels on one row of the current frame: the text drawn across it. */
    static int whiteOnRow(int y) {
        int[] pixels = frame();
        int n = 0;
        for (int x = 0; x < 128; x++) {
            if (pixels[y * 128 + x] == 0xFFFFFF) {
                n++;
            }
        }
        return n;
    }

    static int count(int[] pixels, int rgb) {
        int n = 0;
        for (int i = 0; i < pixels.length; i++) {
            if (pixels[i] == rgb) {
                n++;
            }
        }
        return n;
    }
}
