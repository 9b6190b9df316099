/*
 * Checks the rules behind each screen by reaching into the running game screen: fields are set
 * with Phone.set and private methods run with Phone.call, and results are read from fields or the
 * record stores. Each test starts with Phone.start, which empties the stores, so scores, settings
 * and wallpapers come only from the test itself; the settings test alone restarts, to see what is
 * read back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.game.Sprite;

import org.junit.Test;

/**
 * The rules the jobs rest on, in the running MIDlet.
 */
public class RulesTest {

    static void saveHighScore(String name, int score) throws Exception {
        // Pads with six spaces and keeps six characters, so CAT becomes "CAT   ", the form
        // nameBuffer holds, before the game's own save runs on the score field.
        Phone.set("nameBuffer", (name + "      ").substring(0, 6).toCharArray());
        Phone.set("score", score);
        Phone.call("saveHighScore");
    }

    static String[] wrap(String text, int width) throws Exception {
        // wrapText returns the line count and fills wrappedLines, which can be longer, so only
        // that many lines are kept.
        int lines = (Integer) Phone.call("wrapText", text, width, 0);
        return Arrays.copyOf((String[]) Phone.get("wrappedLines"), lines);
    }

    @Test
    public void theHighScoreTableKeepsTheBestFiveBestFirst() throws Exception {
        Phone.start();
        saveHighScore("CAT", 300);
        saveHighScore("ANT", 500);
        saveHighScore("BEE", 400);
        saveHighScore("DOG", 200);
        saveHighScore("EEL", 100);
        saveHighScore("FLY", 50);
        // Seven entries for five slots: FLY 50 and GNU 0 drop out, and the rest are kept high to
        // low.
        saveHighScore("GNU", 0);
        int[] scores = new int[5];
        // Fills the given array with scores and returns names in the same order.
        String[] names = (String[]) Phone.call("loadHighScores", scores);
        assertArrayEquals(new String[] {"ANT   ", "BEE   ", "CAT   ", "DOG   ", "EEL   "}, names);
        assertArrayEquals(new int[] {500, 400, 300, 200, 100}, scores);

        saveHighScore("HEN", 70000);
        byte[] best = Phone.record(Phone.SCORES, 1);
        assertEquals("HEN   ", new String(best, 0, 6));
        // 70000 is 0x011170, stored low byte first as 0x70, 0x11, 0x01.
        assertArrayEquals(new byte[] {0x70, 0x11, 0x01}, Arrays.copyOfRange(best, 6, 9));
        names = (String[]) Phone.call("loadHighScores", scores);
        assertArrayEquals(new String[] {"HEN   ", "ANT   ", "BEE   ", "CAT   ", "DOG   "}, names);
        assertArrayEquals(new int[] {70000, 500, 400, 300, 200}, scores);
    }

    @Test
    public void settingsArePackedInFiveBytesAndReadBackAtTheNextStart() throws Exception {
        Phone.start();
        Phone.set("volume", 100);
        Phone.set("vibrationOn", false);
        Phone.set("level", 3);
        Phone.set("score", 70000);
        Phone.call("saveSettings");
        // The first byte's low two bits are the volume index, 3 for 100; the second is level 3;
        // the last three are 70000 low byte first.
        assertArrayEquals(new byte[] {3, 3, 0x70, 0x11, 0x01}, Phone.record(Phone.SETTINGS, 1));

        Phone.restart();
        // Index 3 reads back as 99, not the 100 set: 33 per step, as LOW gives 33.
        assertEquals(99, Phone.get("volume"));
        assertFalse((Boolean) Phone.get("vibrationOn"));
        assertEquals(3, Phone.get("level"));
        assertEquals("CONTINUE", ((String[]) Phone.get("continueMenuEn"))[0]);
    }

    @Test
    public void theGalleryWrapsItsSelectionAndKeepsLockedPicturesClosed() throws Exception {
        Phone.start();
        // true only when the call unlocks the picture; a second call for index 2 gives false, and
        // the record still has one 1.
        assertTrue((Boolean) Phone.call("unlockWallpaper", 2));
        assertFalse((Boolean) Phone.call("unlockWallpaper", 2));
        assertArrayEquals(new byte[] {0, 0, 1, 0}, Phone.record(Phone.GALLERY, 1));
        Phone.choose("GALLERY");
        final Object gallery = Phone.get("gallery");
        // From picture 1, LEFT wraps to 4, and RIGHT from 4 wraps to 1.
        Phone.galleryKey(Phone.LEFT, 4);
        Phone.galleryKey(Phone.RIGHT, 1);

        // toggleView is public, so it is called directly to enter the grid.
        gallery.getClass().getMethod("toggleView").invoke(gallery);
        assertTrue((Boolean) Phone.get(gallery, "thumbnailMode"));
        Phone.galleryKey(Phone.RIGHT, 2);
        Phone.galleryKey(Phone.RIGHT, 3);
        // FIRE on picture 3, the unlocked one, leaves the grid to show it.
        Phone.key(Phone.FIRE);
        Phone.waitFor("the third wallpaper", () -> !(Boolean) Phone.get(gallery, "thumbnailMode"));
    }

    @Test
    public void wrapTextBreaksAtTildesAndBreakPointsCutsLongWordsAndKeepsTheLastLine() throws Exception {
        Phone.start();
        Phone.call("setFontMetrics", 0);
        // After setFontMetrics(0), widths can be given in characters.
        int fiveChars = 5 * (Integer) Phone.get("fontCharWidth");
        // A tilde forces a break and is dropped.
        assertArrayEquals(new String[] {"AB", "CD"}, wrap("AB~CD", 300));
        // With room for five characters, each word breaks after its space, which stays on the
        // line, since "AB CD " would be six.
        assertArrayEquals(new String[] {"AB ", "CD ", "EF"}, wrap("AB CD EF", fiveChars));
        // A word too long for the line is cut four characters at a time here, and the short last
        // line IJ is kept.
        assertArrayEquals(new String[] {"ABCD", "EFGH", "IJ"}, wrap("ABCDEFGHIJ", fiveChars));
    }

    @Test
    public void theMenuHighlightWrapsAroundSkipsStarredRowsAndStepsOnceAKey() throws Exception {
        Phone.start();
        // a key still down when the menu polls moves the highlight once
        Phone.menuReady();
        // Holding UP from row 0 wraps to row 6; the next poll then leaves it there, as the key was
        // not pressed again.
        Phone.hold(Phone.UP, "the highlight to wrap", () -> (Integer) Phone.get("menuCursor") == 6);
        final long poll = (Long) Phone.get("nextKeyTime");
        Phone.waitFor("the next poll", () -> (Long) Phone.get("nextKeyTime") > poll);
        assertEquals(6, Phone.get("menuCursor"));
        Phone.menuKey(Phone.DOWN);
        assertEquals(0, Phone.get("menuCursor"));

        // Rows starting with a star are skipped: UP from NEW GAME passes *CONTINUE and wraps to
        // BACK, and DOWN from BACK wraps past it to NEW GAME.
        Phone.set("menuItems", new String[] {"*CONTINUE", "NEW GAME", "BACK"});
        Phone.set("menuPage", 6);
        Phone.set("menuCursor", 1);
        Phone.menuKey(Phone.UP);
        assertEquals(2, Phone.get("menuCursor"));
        Phone.menuKey(Phone.DOWN);
        assertEquals(1, Phone.get("menuCursor"));
    }

    @Test
    public void nameEntryCyclesARepeatedKeyDeletesAndRefusesAnEmptyName() throws Exception {
        Phone.start();
        Phone.play();
        Phone.hold(Phone.RIGHT, "the first obstacle", () -> Phone.state() == 5);
        Phone.key(Phone.FIRE);
        Phone.key(-8);
        Phone.type('A');
        assertTrue((Boolean) Phone.get("enteringName"));
        assertEquals(1, Phone.get("nameLength"));
        // A repeat before keyDeadline works on the current letter instead of adding one, so the
        // length stays 1.
        Phone.type('A');
        assertEquals(1, Phone.get("nameLength"));
        assertEquals("A     ", new String((char[]) Phone.get("nameBuffer")));

        Phone.waitFor("the key deadline", () -> (Long) Phone.get("keyDeadline") < System.currentTimeMillis());
        // After the deadline the same key adds a second letter.
        Phone.type('A');
        assertEquals("AA    ", new String((char[]) Phone.get("nameBuffer")));
        Phone.type('8');
        Phone.type('8');
        // Two quick presses of 8 leave U as the third letter.
        assertEquals("AAU   ", new String((char[]) Phone.get("nameBuffer")));
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("the delete", () -> (Integer) Phone.get("nameLength") == 2);
        // The right soft key deleted U; the left one confirms and saves AA.
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor("the table", () -> Phone.state() == 2);
        assertEquals("AA    ", new String(Phone.record(Phone.SCORES, 1), 0, 6));
    }

    @Test
    public void fallingIntoAGapEndsTheRun() throws Exception {
        Phone.start();
        Phone.play();
        final Sprite girl = (Sprite) Phone.get("player");
        // Puts the girl at x 2560; walking right she falls into the gap, and the run ends with her
        // below y 190, between x 2620 and 2880.
        girl.setPosition(2560, girl.getY());
        Phone.hold(Phone.RIGHT, "the gap", () -> Phone.state() == 5);
        assertTrue(girl.getY() > 190);
        assertTrue(girl.getX() > 2736 - 116 && girl.getX() < 2880);

        Phone.start();
        Phone.play();
        final Sprite diver = (Sprite) Phone.get("player");
        diver.setPosition(2560, diver.getY());
        // Sprite state 4 is the fall; FIRE during it gives state 6, the dive, and that run ends
        // the same way.
        Phone.hold(Phone.RIGHT, "a fall into the gap", () -> (Integer) Phone.get(diver, "state") == 4);
        Phone.hold(Phone.FIRE, "a dive", () -> (Integer) Phone.get(diver, "state") == 6);
        Phone.waitFor("the dive to end the run", () -> Phone.state() == 5);
        assertTrue(diver.getY() > 190);
    }
}
