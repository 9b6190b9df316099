/*
 * Drives the game through Phone, which launches the MIDlet in MicroEmulator's headless host, sends
 * it keys and taps, and reads the game screen's fields by reflection and its pixels from the
 * off-screen buffer. Each test but the first begins with Phone.start, which empties the record
 * stores and waits for the main menu; Phone.restart relaunches with the stores kept, to check what
 * a run or a menu choice saved. The game reacts on its own timer thread, so each effect is checked
 * only after Phone.waitFor, or a Phone.hold that keeps a key down until the condition holds, has
 * seen it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One test for each job the game offers, through the running MIDlet.
 */
public class JobsTest {

    /**
     * Compared with Phone.pixel, which masks off alpha, so these are plain 0xRRGGBB values;
     * BUTTON_LIT is the highlighted row and BUTTON an unlit one, as the first test checks on rows
     * 0 and 6.
     */
    static final int GRID = 0x505050, SPLASH = 0xFAC828, BUTTON = 0xB46E3C, BUTTON_LIT = 0xFAAA3C,
            WALLPAPER_1 = 0xFF7878, ARROW = 0xFFFFFF;
    /**
     * The main menu's labels in order; Phone.waitForMenu also takes a seven-item menuItems as the
     * sign that this menu is up.
     */
    static final String[] MAIN_MENU = {"PLAY", "GALLERY", "SOUNDS", "HIGHSCORES", "HELP", "ABOUT", "EXIT"};

    /**
     * Read through Phone.game on each call, and launch replaces that field, so after a restart
     * this gives the new MIDlet's sprite.
     */
    static Sprite player() throws Exception {
        return (Sprite) Phone.get("player");
    }

    /**
     * Index 0 is the music whose state the tests compare with Player.STARTED; 1 and 2 are the
     * players whose level the LOW choice sets.
     */
    static Player sound(int i) throws Exception {
        return ((Player[]) Phone.get("sounds"))[i];
    }

    static int volumeLevel(int i) throws Exception {
        // The Manager stub matches the control name on its ending, so the short name finds a wave
        // player's level.
        return ((VolumeControl) sound(i).getControl("VolumeControl")).getLevel();
    }

    /** The y of the middle of menu row i, as the menu draws it. */
    static int row(int i) {
        // Rows start at y 80, one every 22 pixels, and 10 more reaches the middle: row 0 is at 90,
        // row 6 at 222; row(0) + 11 = 101 is what the tap test uses as a point between rows.
        return 80 + 22 * i + 10;
    }

    @Test
    public void startPlaysTheIntroThenOpensTheMenuWithMusic() throws Exception {
        // launch instead of start, so the intro grid and then the splash at 160,110 are seen, in
        // that order, before the menu.
        Phone.launch(true);
        Phone.waitFor("the intro grid", () -> Phone.pixel(160, 110) == GRID);
        Phone.waitFor("the splash", () -> Phone.pixel(160, 110) == SPLASH);
        Phone.waitForMenu();
        assertArrayEquals(MAIN_MENU, (Object[]) Phone.get("menuItems"));
        // Row 0 is lit because the cursor opens at 0; row 6 is the last of seven and unlit.
        Phone.waitFor("the rows drawn", () -> Phone.pixel(100, row(0)) == BUTTON_LIT && Phone.pixel(100, row(6)) == BUTTON);
        assertEquals(Player.STARTED, sound(0).getState());
    }

    @Test
    public void menuKeysMoveTheHighlightAndTheLeftSoftKeySelects() throws Exception {
        Phone.start();
        // menuKey waits out the menu guard and then for the cursor to move, so the assert reads a
        // settled value.
        Phone.menuKey(Phone.DOWN);
        assertEquals(1, Phone.get("menuCursor"));
        Phone.menuKey(Phone.DOWN);
        // Down then up brings the cursor back to 1, so each key moves exactly one row.
        Phone.menuKey(Phone.UP);
        assertEquals(1, Phone.get("menuCursor"));
        // The left soft key selects as FIRE does; row 1 is GALLERY, and 14 is the state the other
        // tests wait for as the gallery.
        Phone.menuKey(Phone.SOFT_LEFT);
        assertEquals(14, Phone.state());
    }

    @Test
    public void aRunWalksJumpsFollowsWithTheCameraAndEndsAtAnObstacle() throws Exception {
        Phone.start();
        Phone.play();
        final Sprite girl = player();
        final int ground = girl.getY();
        // The run starts at x 0, so a step left gives a negative x, and the sprite is drawn
        // mirrored to face left.
        Phone.hold(Phone.LEFT, "a first step left", () -> girl.getX() < 0);
        // Sprite state 0 is what every test here waits for before reading a position, the girl
        // standing.
        Phone.waitFor("the step to stop", () -> (Integer) Phone.get(girl, "state") == 0);
        assertEquals(ground, girl.getY());
        assertEquals(13, Phone.state());
        assertEquals(Sprite.TRANS_MIRROR, Phone.get(girl, "transform"));
        Phone.hold(Phone.RIGHT, "a walk to the right", () -> girl.getX() > 120);
        Phone.waitFor("the walk to stop", () -> (Integer) Phone.get(girl, "state") == 0);
        assertEquals(Sprite.TRANS_NONE, Phone.get(girl, "transform"));
        // After the step left and the walk right, the score equals the girl's current x.
        assertEquals(girl.getX(), Phone.get("score"));
        final Graphics screen = (Graphics) Phone.get("graphics");
        // The camera translation puts the girl off centre: at x 130 it is 160 - (130 + 58 + 30) =
        // -58, so she is drawn at screen x 72.
        assertEquals(160 - (girl.getX() + 58 + 30), screen.getTranslateX());

        final int x = girl.getX();
        // LEFT goes down before UP and is let go only once hopping has begun, so the hop starts
        // with LEFT held and forwardWalk ends false.
        Phone.press(Phone.LEFT);
        Phone.hold(Phone.UP, "a hop up and left", () -> (Boolean) Phone.get(girl, "hopping"));
        Phone.release(Phone.LEFT);
        assertFalse((Boolean) Phone.get(girl, "forwardWalk"));
        Phone.waitFor("the hop to land", () -> (Integer) Phone.get(girl, "state") == 0);
        Phone.hold(Phone.LEFT, "a step back", () -> girl.getX() < x);
        // UP is held until the girl is more than 40 pixels above the ground y read at the start.
        Phone.hold(Phone.UP, "a jump", () -> girl.getY() < ground - 40);
        Phone.waitFor("the landing", () -> (Integer) Phone.get(girl, "state") == 0);

        // Sprite state 5 is the collision the test calls the first obstacle; the game state 5 that
        // follows is the name prompt.
        Phone.hold(Phone.RIGHT, "the first obstacle", () -> (Integer) Phone.get(girl, "state") == 5);
        Phone.waitFor("the name prompt", () -> Phone.state() == 5);
        // The stop must lie between x 284 and 400.
        assertTrue(girl.getX() > 400 - 116 && girl.getX() < 400);
        String[] lines = (String[]) Phone.get("wrappedLines");
        // The prompt is the last wrapped line, found through lineCount, since wrappedLines is read
        // only up to that count, as RulesTest.wrap also does.
        assertEquals(" Enter Your name:", lines[(Integer) Phone.get("lineCount") - 1]);
        assertTrue((Boolean) Phone.get("enteringName"));
    }

    @Test
    public void theFifthCoinUnlocksTheFirstWallpaperForGood() throws Exception {
        Phone.start();
        Phone.play();
        final Sprite coin = (Sprite) Phone.get("coinSprite");
        for (int n = 1; n <= 5; n++) {
            // Each coin is put 40 right and 20 down from the girl so the next tick picks it up;
            // waiting for coinCount to reach n before moving it again gives one pickup per coin.
            coin.setPosition(player().getX() + 40, player().getY() + 20);
            final int count = n;
            Phone.waitFor("coin " + n, () -> (Integer) Phone.get("coinCount") == count);
        }
        assertTrue((Boolean) Phone.get("wallpaperUnlocked"));
        // Gallery record 1 holds one byte per wallpaper, 1 when unlocked; after five coins only
        // the first is set.
        assertArrayEquals(new byte[] {1, 0, 0, 0}, Phone.record(Phone.GALLERY, 1));

        // restart keeps the stores, so unlockedImages is what the game reads back from that
        // record.
        Phone.restart();
        assertArrayEquals(new boolean[] {true, false, false, false}, (boolean[]) Phone.get("unlockedImages"));
    }

    @Test
    public void reachingTheEndZoneFinishesTheLevel() throws Exception {
        Phone.start();
        Phone.play();
        // Puts the girl near the far end at x 8600 rather than walking the whole level.
        player().setPosition(8600, player().getY());
        Phone.hold(Phone.RIGHT, "the end of the level", () -> Phone.state() == 5);
        assertTrue((Boolean) Phone.get("finishReached"));
        assertEquals("CONGRATULATIONS!!!", ((String[]) Phone.get("wrappedLines"))[0]);
        assertTrue((Boolean) Phone.get("enteringName"));
    }

    @Test
    public void aNameEnteredAfterARunIsStoredInTheHighScoreTable() throws Exception {
        Phone.start();
        Phone.play();
        final Sprite girl = player();
        Phone.hold(Phone.RIGHT, "the first obstacle", () -> (Integer) Phone.get(girl, "state") == 5);
        Phone.waitFor("the name prompt", () -> Phone.state() == 5);
        // type waits for each letter to land, so the name is ANA, padded to six with spaces.
        Phone.type('A');
        Phone.type('N');
        Phone.type('A');
        Phone.key(Phone.FIRE);
        Phone.waitFor("the high-score table", () -> Phone.state() == 2);

        int score = (Integer) Phone.get("score");
        byte[] best = Phone.record(Phone.SCORES, 1);
        assertEquals("ANA   ", new String(best, 0, 6));
        // A score record is six name bytes, then the score in three bytes, low byte first: 300 is
        // stored as 0x2C, 0x01, 0x00.
        assertEquals(score, (best[6] & 0xff) | (best[7] & 0xff) << 8 | (best[8] & 0xff) << 16);
        // The table fields are filled after state 2 is reached, so they are waited for rather than
        // read at once.
        Phone.waitFor("the table", () -> Phone.get("highScoreNames") != null);
        assertEquals(score, ((int[]) Phone.get("highScores"))[0]);
        // FIRE stays down until state 1, so a press the screen does not take at first is not lost.
        Phone.hold(Phone.FIRE, "the menu", () -> Phone.state() == 1);
        Phone.choose("HIGHSCORES");
        Phone.waitFor("the table", () -> Phone.get("highScoreNames") != null);
        // Empty slots read 0; this run is the only one stored since the stores were emptied.
        assertArrayEquals(new int[] {score, 0, 0, 0, 0}, (int[]) Phone.get("highScores"));
    }

    @Test
    public void theHighScoresItemShowsTheStoredTable() throws Exception {
        Phone.start();
        // Written straight into the store: 0x2C, 0x01 low byte first is 300, and 100 is 100;
        // writeRecord adds empty records until the id exists.
        Phone.writeRecord(Phone.SCORES, 1, new byte[] {'B', 'O', 'B', ' ', ' ', ' ', 0x2c, 0x01, 0, 0, 0, 0, 0, 0});
        Phone.writeRecord(Phone.SCORES, 2, new byte[] {'E', 'V', 'E', ' ', ' ', ' ', 100, 0, 0, 0, 0, 0, 0, 0});
        Phone.choose("HIGHSCORES");
        Phone.waitFor("the table", () -> Phone.get("highScoreNames") != null);
        assertEquals("BOB   ", ((String[]) Phone.get("highScoreNames"))[0]);
        assertEquals("EVE   ", ((String[]) Phone.get("highScoreNames"))[1]);
        // Only two records exist, so the last three scores read 0.
        assertArrayEquals(new int[] {300, 100, 0, 0, 0}, (int[]) Phone.get("highScores"));
        Phone.hold(Phone.FIRE, "the menu", () -> Phone.state() == 1);
        // menuPage 0 is the main page; elsewhere 1 is pause, 3 the sound page and 5 the exit
        // question.
        assertEquals(0, Phone.get("menuPage"));
    }

    @Test
    public void theGalleryOpensAnUnlockedWallpaperAndReturnsToTheMenu() throws Exception {
        Phone.start();
        // Unlocks wallpaper index 0 with the game's own method so the gallery has a picture that
        // opens.
        Phone.call("unlockWallpaper", 0);
        Phone.choose("GALLERY");
        final Object gallery = Phone.get("gallery");
        // galleryKey counts pictures from 1: RIGHT goes from 1 to 2, LEFT back to 1, the unlocked
        // one.
        Phone.galleryKey(Phone.RIGHT, 2);
        Phone.galleryKey(Phone.LEFT, 1);

        Phone.key(Phone.FIRE);
        // FIRE opens the selected wallpaper full screen, so the centre pixel turns to its colour.
        Phone.waitFor("the wallpaper", () -> Phone.pixel(160, 120) == WALLPAPER_1);
        // In the gallery the right soft key goes back one level, wallpaper to grid and grid to
        // menu, while the left soft key reopens the picture.
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("the grid", () -> (Boolean) Phone.get(gallery, "thumbnailMode"));
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor("the wallpaper", () -> !(Boolean) Phone.get(gallery, "thumbnailMode"));
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("the grid", () -> (Boolean) Phone.get(gallery, "thumbnailMode"));
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("the menu", () -> Phone.state() == 1);
        assertEquals(0, Phone.get("menuPage"));
        assertFalse((Boolean) Phone.get("selectPending"));
    }

    @Test
    public void aSoundLevelIsSetOnThePlayersSavedAndReadBack() throws Exception {
        Phone.start();
        Phone.choose("SOUNDS");
        // The cursor opens on the current level, 2 (MEDIUM) with empty stores.
        assertArrayEquals(new Object[] {"OFF", "LOW", "MEDIUM", "HIGH", "BACK"}, (Object[]) Phone.get("menuItems"));
        assertEquals(2, Phone.get("menuCursor"));
        Phone.choose("OFF");
        assertEquals(0, Phone.get("menuPage"));
        assertFalse(sound(0).getState() == Player.STARTED);
        // The low two bits of the first settings byte hold the level index; OFF is 0.
        assertEquals(0, Phone.record(Phone.SETTINGS, 1)[0] & 3);

        Phone.choose("SOUNDS");
        // The sound page reopens on the saved level, now OFF.
        assertEquals(0, Phone.get("menuCursor"));
        Phone.choose("LOW");
        // LOW sets 33 on both players 1 and 2.
        assertEquals(33, volumeLevel(1));
        assertEquals(33, volumeLevel(2));

        Phone.restart();
        // After a restart the volume field reads 33 from the stored index, and the cursor opens on
        // LOW.
        assertEquals(33, Phone.get("volume"));
        Phone.choose("SOUNDS");
        assertEquals(1, Phone.get("menuCursor"));
    }

    @Test
    public void pauseResumesTheRunWhereItWasAndLeadsToTheOtherMenus() throws Exception {
        Phone.start();
        Phone.play();
        final Sprite girl = player();
        // Walks past x 60 and waits for the girl to stand, so x is fixed before the pause.
        Phone.hold(Phone.RIGHT, "a walk", () -> girl.getX() > 60);
        Phone.waitFor("the walk to stop", () -> (Integer) Phone.get(girl, "state") == 0);
        int x = girl.getX();
        // The right soft key in play opens menuPage 1, the pause menu, in state 1.
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("the pause menu", () -> Phone.state() == 1 && (Integer) Phone.get("menuPage") == 1);
        assertArrayEquals(new Object[] {"RESUME", "GALLERY", "SOUNDS", "MAIN MENU"}, (Object[]) Phone.get("menuItems"));
        Phone.choose("RESUME");
        assertEquals(13, Phone.state());
        // RESUME returns to play with the girl where she stood and the music running again.
        assertEquals(x, girl.getX());
        assertEquals(Player.STARTED, sound(0).getState());

        // the host hides the game
        MIDletBridge.getMIDletAccess().getDisplayAccess().setCurrent(new Form("call"));
        // Showing another screen makes the game pause itself; once it is shown again, the pause
        // menu answers keys.
        Phone.waitFor("the pause menu", () -> (Boolean) Phone.get("paused"));
        MIDletBridge.getMIDletAccess().getDisplayAccess().setCurrent(Phone.game);
        Phone.choose("GALLERY");
        // GALLERY from the pause menu opens state 14, and its right soft key returns to the pause
        // menu, not the main one.
        assertEquals(14, Phone.state());
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("the pause menu", () -> Phone.state() == 1 && (Integer) Phone.get("menuPage") == 1);
        Phone.choose("SOUNDS");
        Phone.choose("BACK");
        // BACK on the sound page returns to the page it came from, here pause.
        assertEquals(1, Phone.get("menuPage"));
        Phone.choose("MAIN MENU");
        assertArrayEquals(MAIN_MENU, (Object[]) Phone.get("menuItems"));
        // MAIN MENU also clears the paused flag.
        assertFalse((Boolean) Phone.get("paused"));
    }

    @Test
    public void helpScrollsItsTextAndAboutShowsCredits() throws Exception {
        Phone.start();
        Phone.choose("HELP");
        // State 7 is help; state 6, below, is about.
        assertEquals(7, Phone.state());
        // The white down arrow at 160,230 shows while more lines follow than fit; the up arrow at
        // 160,75 only after a scroll.
        Phone.waitFor("the down arrow", () -> Phone.pixel(160, 230) == ARROW);
        assertTrue((Integer) Phone.get("lineCount") > (Integer) Phone.get("visibleLineCount"));
        Phone.hold(Phone.DOWN, "a scroll down", () -> (Integer) Phone.get("scrollLine") > 0);
        Phone.waitFor("the up arrow", () -> Phone.pixel(160, 75) == ARROW);
        Phone.hold(Phone.UP, "a scroll up", () -> (Integer) Phone.get("scrollLine") == 0);
        Phone.hold(Phone.FIRE, "the menu", () -> Phone.state() == 1);

        Phone.choose("ABOUT");
        assertEquals(6, Phone.state());
        assertEquals(" [ABOUT]", ((String[]) Phone.get("wrappedLines"))[0]);
        Phone.hold(Phone.FIRE, "the menu", () -> Phone.state() == 1);
    }

    @Test
    public void exitAsksAndYesDestroysTheMidlet() throws Exception {
        Phone.start();
        Phone.choose("EXIT");
        // The question lists NO first, so the cursor opens on it.
        assertArrayEquals(new Object[] {"NO", "YES"}, (Object[]) Phone.get("menuItems"));
        Phone.choose("NO");
        assertArrayEquals(MAIN_MENU, (Object[]) Phone.get("menuItems"));

        Phone.choose("EXIT");
        Phone.menuKey(Phone.DOWN);
        // menuKey only waited for the cursor to move to YES; menuReady waits out the guard that
        // move set, since key sends FIRE without waiting.
        Phone.menuReady();
        Phone.key(Phone.FIRE);
        // The host drops the MIDlet once it is destroyed; the game's timer field is cleared and
        // the music stopped.
        Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
        assertNull(Phone.get("timer"));
        assertFalse(sound(0).getState() == Player.STARTED);
    }

    @Test
    public void tapsWorkAsSoftKeysMenuRowsAndScrollArrows() throws Exception {
        Phone.start();
        // a tap on each drawn row, right of centre, opens that row's screen
        Phone.tap(230, row(1));
        Phone.waitFor("the gallery", () -> Phone.state() == 14);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("the menu", () -> Phone.state() == 1);
        Phone.tap(230, row(2));
        Phone.waitFor("the volume menu", () -> (Integer) Phone.get("menuPage") == 3);
        // On the sound page row 4 is BACK, which returns to main page 0.
        Phone.tap(160, row(4));
        Phone.waitFor("the main menu", () -> (Integer) Phone.get("menuPage") == 0);
        Phone.tap(230, row(3));
        Phone.waitFor("the high scores", () -> Phone.state() == 2);
        // A tap at 20,230, bottom left, works as the left soft key and leaves the table.
        Phone.tap(20, 230);
        Phone.waitFor("the menu", () -> Phone.state() == 1);
        Phone.tap(100, row(5));
        Phone.waitFor("about", () -> Phone.state() == 6);
        Phone.tap(20, 230);
        Phone.waitFor("the menu", () -> Phone.state() == 1);
        Phone.tap(100, row(6));
        Phone.waitFor("the exit question", () -> (Integer) Phone.get("menuPage") == 5);
        // Row 0 of the exit question is NO.
        Phone.tap(160, row(0));
        Phone.waitFor("the main menu", () -> (Integer) Phone.get("menuPage") == 0);

        // a tap between rows or beside them selects nothing
        for (int[] miss : new int[][] {{160, row(0) + 11}, {60, row(1)}, {250, row(2)}}) {
            // nextKeyTime is when the menu next polls; waiting until it is more than 1000 past its
            // old value gives the tap time to be handled, so state 1 and page 0 then mean it was
            // ignored.
            final long poll = (Long) Phone.get("nextKeyTime");
            Phone.tap(miss[0], miss[1]);
            Phone.waitFor("two menu polls", () -> (Long) Phone.get("nextKeyTime") > poll + 1000);
            assertEquals(1, Phone.state());
            assertEquals(0, Phone.get("menuPage"));
        }

        // holding a tap on the help arrows scrolls
        Phone.tap(100, row(4));
        Phone.waitFor("help", () -> Phone.state() == 7);
        Phone.touch(160, 230);
        Phone.waitFor("a scroll down", () -> (Integer) Phone.get("scrollLine") >= 2);
        Phone.lift(160, 230);
        Phone.touch(160, 75);
        Phone.waitFor("a scroll up", () -> (Integer) Phone.get("scrollLine") == 0);
        Phone.lift(160, 75);
        Phone.tap(20, 230);
        Phone.waitFor("the menu", () -> Phone.state() == 1);

        // the corners in play and name entry, a tap on the pause menu's RESUME
        Phone.tap(160, row(0));
        Phone.waitFor("play", () -> Phone.state() == 13);
        // Bottom right in play acts as the right soft key and opens the pause menu.
        Phone.tap(300, 230);
        Phone.waitFor("the pause menu", () -> (Integer) Phone.get("menuPage") == 1);
        Phone.tap(160, row(0));
        Phone.waitFor("the run", () -> Phone.state() == 13);
        Phone.hold(Phone.RIGHT, "the first obstacle", () -> Phone.state() == 5);
        Phone.type('Z');
        // In name entry bottom right deletes the last letter, and bottom left confirms the name.
        Phone.tap(300, 230);
        Phone.waitFor("the letter deleted", () -> (Integer) Phone.get("nameLength") == 0);
        Phone.type('Y');
        Phone.tap(20, 230);
        Phone.waitFor("the name confirmed", () -> Phone.state() == 2);
        assertEquals("Y     ", new String(Phone.record(Phone.SCORES, 1), 0, 6));
    }
}
