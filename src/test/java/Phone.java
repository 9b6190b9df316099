import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.InputMethodImpl;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test helper: runs the AdventureGirl MIDlet in MicroEmulator's headless host at 320x240, sends
 * keys and taps the way the host does, and reads what the game produced.
 */
final class Phone {

    /**
     * Letters and digits are sent as their own char codes, as type shows.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final String SCORES = "AdventureGirlScoresDB", SETTINGS = "AdventureGirlDB",
            GALLERY = "AdventureGirl_GalleryImages";
    /**
     * waitFor gives up after 60 s.
     */
    private static final long TIMEOUT = 60000;
    private static boolean booted;

    static MIDlet midlet;
    static GameCanvas game;

    interface Condition {
        boolean holds() throws Exception;
    }

    private Phone() {
    }

    /** Starts the MIDlet with empty record stores and waits for its main menu. */
    static void start() throws Exception {
        launch(true);
        waitForMenu();
    }

    /** Starts the MIDlet again, keeping the record stores, and waits for its main menu. */
    static void restart() throws Exception {
        launch(false);
        waitForMenu();
    }

    /** Has the host create and start the MIDlet, as a phone does when its user opens it. */
    static void launch(boolean emptyStores) throws Exception {
        if (!booted) {
            // The host is booted once per JVM. Later launches reuse it, because booted is static.
            Headless.main(new String[] {"--resizableDevice", "320", "240", "AdventureGirl"});
            booted = true;
        } else {
            Common host = (Common) MIDletBridge.getMicroEmulator();
            if (emptyStores) {
                // A fresh in-memory manager empties the stores, and without it restart keeps them.
                host.setRecordStoreManager(new MemoryRecordStoreManager());
            }
            host.initMIDlet(true);
        }
        // Comparing with the previous instance stops the old MIDlet, still current, from ending
        // the wait early.
        final MIDlet last = midlet;
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != last
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("AdventureGirl"));
        midlet = MIDletBridge.getCurrentMIDlet();
        game = (GameCanvas) get(midlet, "gameView");
        // MicroEmulator's timer can miss the wake-up of a task scheduled as its thread starts and
        // then wait for ever, so it is woken until the game's first tick.
        final Object tasks = get(get("timer"), "tasks");
        // transitionTimer changes on every tick, so any change means the timer has run once.
        final int first = (Integer) get("transitionTimer");
        waitFor("the game's first tick", () -> {
            synchronized (tasks) {
                tasks.notifyAll();
            }
            return (Integer) get("transitionTimer") != first;
        });
    }

    static void waitForMenu() throws Exception {
        waitFor("the main menu", () -> state() == 1 && ((Object[]) get("menuItems")).length == 7);
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                // fail throws, so the loop ends here on timeout.
                fail("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    static void press(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    static void release(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    /** Presses and releases a key. */
    static void key(int key) {
        press(key);
        release(key);
    }

    /** Holds a key until the game shows the condition, then lets it go. */
    static void hold(int key, String what, Condition condition) throws Exception {
        press(key);
        try {
            waitFor(what, condition);
        } finally {
            // The key is released even when the wait fails, so no key stays down for the next step
            // or test.
            release(key);
        }
    }

    /**
     * Presses and releases a menu key once the guard of a newly opened menu is over, then waits
     * for the menu's poll to move the highlight or change the page or screen.
     */
    static void menuKey(int key) throws Exception {
        menuReady();
        // The values are taken before the key, so a change in any of them counts as the answer.
        final int cursor = (Integer) get("menuCursor"), page = (Integer) get("menuPage"), state = state();
        key(key);
        waitFor("the menu to answer key " + key,
                () -> (Integer) get("menuCursor") != cursor || (Integer) get("menuPage") != page || state() != state);
    }

    /** Waits for the guard the menu sets when it opens or acts on a key to end. */
    static void menuReady() throws Exception {
        waitFor("the menu guard to end", () -> (Long) get("keyDeadline") < System.currentTimeMillis());
    }

    /** Moves the highlight to the row with that label, the short way round, and selects it. */
    static void choose(String label) throws Exception {
        Object[] items = (Object[]) get("menuItems");
        int target = java.util.Arrays.asList(items).indexOf(label);
        while ((Integer) get("menuCursor") != target) {
            // This counts forward steps with wrap-around. For example, with 7 rows, cursor 0 and
            // target 6, steps is 6, which is more than 3, so it moves UP once.
            int steps = (target - (Integer) get("menuCursor") + items.length) % items.length;
            menuKey(steps <= items.length / 2 ? DOWN : UP);
        }
        menuKey(FIRE);
    }

    /** A key in the gallery's grid, then a wait for the selection to reach that picture (1-4). */
    static void galleryKey(int key, final int picture) throws Exception {
        final Object gallery = get("gallery");
        key(key);
        waitFor("picture " + picture, () -> (Integer) get(gallery, "selected") == picture);
    }

    /** A letter key as the host sends it in name entry. */
    static void type(char letter) throws Exception {
        final int length = (Integer) get("nameLength"), repeats = (Integer) get("repeatCount");
        key(letter);
        // A repeated key may replace the last letter without changing the length, so repeatCount
        // is watched too.
        waitFor("the letter " + letter, () -> (Integer) get("nameLength") != length || (Integer) get("repeatCount") != repeats);
    }

    static void touch(int x, int y) {
        ((InputMethodImpl) DeviceFactory.getDevice().getInputMethod()).pointerPressed(x, y);
    }

    static void lift(int x, int y) {
        ((InputMethodImpl) DeviceFactory.getDevice().getInputMethod()).pointerReleased(x, y);
    }

    static void tap(int x, int y) {
        touch(x, y);
        lift(x, y);
    }

    static int state() throws Exception {
        return (Integer) get("state");
    }

    /** Plays from the main menu until the run has begun. */
    static void play() throws Exception {
        choose("PLAY");
        waitFor("play", () -> state() == 13);
    }

    /** A field of the game screen, its own or static. */
    static Object get(String name) throws Exception {
        return get(game, name);
    }

    static Object get(Object owner, String name) throws Exception {
        return field(owner, name).get(owner);
    }

    static void set(String name, Object value) throws Exception {
        field(game, name).set(game, value);
    }

    /** Calls one of the game screen's own methods. */
    static Object call(String name, Object... args) throws Exception {
        for (Method method : game.getClass().getDeclaredMethods()) {
            // The first declared method with that name and parameter count is called, so overloads
            // with the same count are not told apart.
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                return method.invoke(game, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Object owner, String name) throws Exception {
        // Superclasses are searched too, so inherited fields are found.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The colour at a point of the screen the game draws, as 0xRRGGBB. */
    static int pixel(int x, int y) throws Exception {
        int[] rgb = new int[1];
        ((Image) get(game, "offscreenBuffer")).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    static byte[] record(String store, int id) throws Exception {
        // With false the store must already exist; MIDP throws RecordStoreNotFoundException
        // otherwise.
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getRecord(id);
        } finally {
            rs.closeRecordStore();
        }
    }

    static void writeRecord(String store, int id, byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        try {
            // Record IDs are handed out in order, so empty records are added until id exists,
            // which setRecord requires.
            while (rs.getNextRecordID() <= id) {
                rs.addRecord(new byte[0], 0, 0);
            }
            rs.setRecord(id, data, 0, data.length);
        } finally {
            rs.closeRecordStore();
        }
    }
}
