/*
 * Runs a side-scrolling game on a MIDP GameCanvas as a state machine. startGame reads settings,
 * the score table and the gallery flags from record stores, loads images and sounds, then
 * schedules a RepaintTask every 75 ms; tick performs one step of the current state (intro, menu
 * pages, high scores, name entry, text screens, level intro, play or gallery) on the canvas's
 * single off-screen Graphics. Key and pointer callbacks mostly leave flags such as selectPending,
 * pointerKey and galleryKey, or edit the name buffer, and tick acts on them at its next step.
 * During play the Graphics is translated to follow the player across a 9360 px level, so
 * screen-space drawing either resets that translation or adds it back. Menu labels come from
 * per-language arrays chosen by language, and a leading '*' marks a label the cursor skips.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

final class GameScreen extends GameCanvas {

    /**
     * Number of ticks the grid-tile screen lasts in the intro: state 0 shows it while
     * transitionTimer runs from -35 to -1, after the background reveal and before the splash.
     */
    private static final int INTRO_FRAMES = 35;
    /**
     * Right edge of the playable world in pixels; it stays 240 until resetRun sets 9360, and
     * setupLevel and the camera clamp in state 13 read it after that.
     */
    static int levelWidth = 240;
    /**
     * Logical canvas size that the layout arithmetic throughout the class is computed against.
     */
    static int screenWidth = 320;
    static int screenHeight = 240;
    /**
     * Computed once when the class loads from the initial 320 x 240 size, so they are 160 and 120
     * and do not follow later changes to screenWidth or screenHeight.
     */
    private static int centerX = screenWidth >> 1,  centerY = screenHeight >> 1;
    private static int language = 2; // 0 = tc | 1 = sc | 2 = en
    private static boolean hasLoaded = false;
    private static int score, level;
    /**
     * Selects the branch of tick: 0 intro, 1 menu, 2 high scores, 3 new game, 4 level setup, 5
     * name entry, 6 about, 7 help, 8 level intro, 13 play, 14 gallery.
     */
    private static int state;
    /**
     * State to return to on resume; the end of tick copies state into it only while not paused, so
     * after pauseGame it keeps the play state through menu and gallery visits.
     */
    private int previousState = -1;
    private static int volume = 66;           // 0, 33, 66 or 100 | 0 when off
    private boolean
            vibrationOn = true,
            paused = false;
    /**
     * menuPage picks which action table handleMenuInput applies on select: 0 main, 1 pause, 2
     * sound, 3 volume, 4 vibration, 5 yes/no, 6 continue; menuCursor is the highlighted row of
     * menuItems.
     */
    private int
            menuPage,
            menuCursor;
    /**
     * The label array currently drawn and navigated; its length bounds menuCursor, and
     * handleMenuInput swaps it whenever menuPage changes.
     */
    private String[]
            menuItems;
    /**
     * Labels per language, chosen by the language value; element 0 of each continue list is
     * rewritten at run time, where a leading '*' means there is no saved run to continue.
     */
    private String[]           // MENU ITEMS
            mainMenuTc = {
                "開始",
                "選擇",
                "分數",
                "幫助",
                "關於",
                "退出"},
            continueMenuTc = {"*繼續", "新遊戲", "回上頁"},
            soundMenuTc = {"聲音", "振動", "回上頁"},
            volumeMenuTc = {"關", "低", "中", "高", "回上頁"},
            vibrationMenuTc = {"開", "關", "回上頁"},
            yesNoTc = {"否", "是"},
            pauseMenuTc = {"重新開始", "聲音", "振動", "主目錄"},
            mainMenuSc,
            continueMenuSc,
            soundMenuSc,
            volumeMenuSc,
            vibrationMenuSc,
            yesNoSc,
            pauseMenuSc,
            mainMenuEn,
            continueMenuEn,
            soundMenuEn,
            volumeMenuEn,
            vibrationMenuEn,
            yesNoEn,
            pauseMenuEn;
    private AdventureGirl midlet;
    private static Graphics graphics;
    private Font normalFont, boldFont;
    private Timer timer;
    private PlayerSprite player;
    private PlayerSprite[] enemies;
    /**
     * Intro images; gridTile and splashImage are set to null once the menu is reached so they can
     * be collected, and menuBackground is replaced by ms.png at intro step 0.
     */
    private Image menuBackground = null,  gridTile = null,  splashImage = null;
    private String[] highScoreNames = null;
    private int[] highScores = new int[5];
    private Image distanceIcon;
    private Image[] staticObstacleImages;
    private Sprite[] staticObstacleSprites;
    private Sprite[] wallSprites;
    private Image coinImage;
    private Sprite coinSprite;
    /**
     * Set when the player reaches an end zone; cleared by level setup in state 4.
     */
    private boolean finishReached = false;
    /**
     * Extra downward shift of the ground line; with -12, sprites placed at screenHeight - 48 -
     * height - groundOffset have their bottom on y 204.
     */
    public static int groundOffset;
    private Image backgroundImage,  sunImage;
    /**
     * A '~' marks a forced line break for wrapText; the same holds for the about and
     * congratulations texts below.
     */
    private String helpText = "This Playboy model had it all planned when she set out on a dirt biking adventure of a lifetime. Fate had other plans in store for her however and now she must double back in time for a crucial Playboy shoot where she is the star attraction. Whatever will she do? For starters, she must battle the clock and get the better of assorted fauna, creepy crawlies, lumber and other peculiar phenomenon in her way. Help our lovely lass counter the elements at play and get back in time. Steer your adventure girl clear of all the ominous obstacles and you’ll be treated to some sizzling Playboy wallpaper.~~CONTROLS:~ ~JUMP = 2/UP key.~~LEFT = 4/LEFT key~~RIGHT = 6/RIGHT key~~PAUSE = RIGHT SOFT key.~";
    private String aboutText = " [ABOUT]~  PLAYBOY ADVENTURE 1.0 © 2013~ ~GAME DEVELOPED & PUBLISHED BY~ NORTHWIND STUDIOS~ ~[CREDITS]~ ~PRODUCER : ~Jane Doe~ ~PROGRAMMERS : ~John Smith~Mary Major~ ~ARTISTS : ~Richard Roe",
            congratsText = "CONGRATULATIONS!!!~You have finished playing Playboy Adventure.~Hope you enjoyed it.~:-)";
    private GalleryScreen gallery;
    private boolean[]
            unlockedImages = {false, false, false, false};
    /**
     * True while the unlock message shows on the HUD.
     */
    private boolean wallpaperUnlocked = false;
    /**
     * unlockMessageTimer counts drawHud calls while the unlock message shows and hides it at 25;
     * coinCount is the coins caught this run, checked against 5, 10, 15 and 20.
     */
    private int unlockMessageTimer,
            coinCount = 0;
    /**
     * Negative start that gives state 0 its timeline: it is incremented before use, so the reveal
     * runs from -68 to -36, the grid from -35 to -1, asset loading at 0 and the splash from 1 to
     * 32.
     */
    private int transitionTimer = -69;
    /**
     * transitionProgress is the growing clip size of the current wipe; transitionType, from
     * nextRandom(5), picks one of the wipe styles in states 0 and 8.
     */
    private int transitionProgress = 20, transitionType;
    private OscillatingSprite[] animatedObstacles;
    /**
     * Finish areas as four ints each, handed straight to player.overlaps, with a parallel flag
     * array so a zone can be switched off; setupLevel fills both.
     */
    private int[][] endZones;
    private boolean[] endZoneActive;
    /**
     * Time before which key states are not mapped to actions again; handleMenuInput and the text
     * screens push it forward after each read to throttle repeats.
     */
    private long nextKeyTime = -1;
    /**
     * confirmRestart and confirmQuit say which question the yes/no page is asking; pointerHeld
     * means pointerKey should be used in place of the key states.
     */
    private boolean
            confirmRestart,
            confirmQuit,
            pointerHeld = false;
    /**
     * Key value a touch stands for: -6 or -7 for the soft-key corners, -5 for a menu row, or
     * UP_PRESSED / DOWN_PRESSED for the scroll arrows.
     */
    private int pointerKey;
    /**
     * Menu row images, loaded at intro step 0; pointerPressed uses buttonImage's size as each
     * row's hit box.
     */
    private Image buttonImage, buttonHighlightImage;
    private static int maxNameLength = 6; // TOP SCORERS [player_name][score]
    private boolean enteringName;
    /**
     * Six fixed slots for the high-score name, blank-filled so saveHighScore can copy exactly six
     * bytes; nameLength is the cursor into it.
     */
    private char[] nameBuffer = {' ', ' ', ' ', ' ', ' ', ' '};
    /**
     * repeatCount counts taps of the same key within the multi-tap window; lastKey is the code of
     * the previous tap, -1 before any.
     */
    private int nameLength,
            repeatCount,
            lastKey = -1;
    /**
     * Shared deadline: in the menus, input is dropped until it passes; during name entry, a repeat
     * of the same key before it passes cycles the current letter instead of adding one.
     */
    private long keyDeadline;
    private static long unusedTime = 0;
    /**
     * Set by the left soft key or a touch on it; the screen's next tick treats it as select and
     * clears it.
     */
    private boolean selectPending;
    /**
     * One gallery command waiting for tick: -1 previous, 1 next, -5 toggle view, 0 none; tick
     * applies it and sets it back to 0.
     */
    private int galleryKey;
    /**
     * Index 0 is the looping background music, 1 and 2 the two effects; static, so created once by
     * updateSounds and shared by every instance.
     */
    private static Player[] sounds;
    private static RecordStore galleryStore = null;
    private RecordStore recordStore;
    /**
     * Settings record: byte 0 holds volume / 33 in bits 0-1 and the vibration flag in bit 2, byte
     * 1 the level, bytes 2-4 the score from low byte to high.
     */
    private byte[] settingsBytes = new byte[5];
    // FONT METRICS
    private int
            fontCharWidth, fontHeight, fontGap;

    /**
     * Per glyph frame, the blank columns to trim: [0] on the left (kept 2 px short) and [1] on the
     * right; null until the first drawBitmapText call builds it.
     */
    private int[][] glyphGaps;

    /**
     * Width and height in pixels of one square frame in font.png.
     */
    private int
            glyphSize = 12;
    private Image fontImage;
    private Sprite fontSprite;
    private Image fontHighlightImage;
    private Sprite fontHighlightSprite;

    /**
     * Result codes of classifyChar; drawBitmapText paints only the first three types and just
     * advances the pen for charOther.
     */
    private static int charLetter = 0, charDigit = 1, charColon = 2, charOther = 3;

    /**
     * Width of the string last measured by drawBitmapText; half of it is subtracted from x to
     * centre the text.
     */
    private int textCentreOffset = 0;

    private Sprite blockSprite;
    /**
     * Output of wrapText, up to 150 lines; slots after the last line stay null.
     */
    private String[] wrappedLines;
    /**
     * visibleLineCount is set by drawWrappedText from the available height, lineCount by the
     * caller from wrapText's result, and scrollLine is the first line shown; scrolling down stops
     * when scrollLine + visibleLineCount reaches lineCount.
     */
    private int visibleLineCount,
            lineCount,
            scrollLine;
    /**
     * Soft-key and arrow icons, by index: 0 use, 1 ok, 2 cancel, 3 pause, 4 up arrow, 5 down
     * arrow.
     */
    private Image[] buttonIcons;
    /**
     * State of nextRandom's generator, seeded from the clock in the constructor.
     */
    private static int randomSeed;

    /**
     * Builds the remaining label arrays, takes the canvas's Graphics once into the static field
     * every drawing method uses, clears it to black and draws the first wipe type; assets wait for
     * startGame.
     */
    GameScreen(final AdventureGirl midlet) {

        // false keeps keyPressed and keyReleased events coming, which the soft keys and name entry
        // rely on alongside getKeyStates.
        super(false);
        mainMenuSc = new String[]{
                    "\u5f00\u59cb",
                    "\u9009\u62e9",
                    "\u5206\u6570",
                    "\u5e2e\u52a9",
                    "\u5173\u4e8e",
                    "\u9000\u51fa"
                };
        continueMenuSc = new String[]{"*\u7ee7\u7eed", "\u65b0\u6e38\u620f", "\u56de"};
        soundMenuSc = new String[]{"\u58f0\u97f3", "\u632f\u52a8", "\u56de"};
        volumeMenuSc = new String[]{"\u5173", "\u4f4e", "\u4e2d", "\u9ad8", "\u56de"};
        vibrationMenuSc = new String[]{"\u5f00", "\u5173", "\u56de"};
        yesNoSc = new String[]{"\u5426", "\u662f"};
        pauseMenuSc = new String[]{
                    "\u91cd\u65b0\u5f00\u59cb",
                    "\u58f0\u97f3",
                    "\u632f\u52a8",
                    "\u4e3b\u76ee\u5f55"
                };

        mainMenuEn = new String[]{
                    "PLAY",
                    "GALLERY",
                    "SOUNDS",
                    "HIGHSCORES",
                    "HELP",
                    "ABOUT",
                    "EXIT"
                };
        continueMenuEn = new String[]{"CONTINUE", "NEW GAME", "BACK"};
        soundMenuEn = new String[]{"SOUNDS", "BACK"};
        volumeMenuEn = new String[]{"OFF", "LOW", "MEDIUM", "HIGH", "BACK"};
        vibrationMenuEn = new String[]{"ON", "OFF", "BACK"};
        yesNoEn = new String[]{"NO", "YES"};
        pauseMenuEn = new String[]{"RESUME", "GALLERY", "SOUNDS", "MAIN MENU"};

        final String[] languageNamesTc = {
                    "繁體中文",
                    "簡體中文",
                    "英文",
                    "回上頁"
                },
                languageNamesSc = {
                    "繁体中文",
                    "简体中文",
                    "英文",
                    "回"
                },
                languageNamesEn = {
                    "TRADITIONAL CHINESE",
                    "SIMPLIFIED CHINESE",
                    "ENGLISH",
                    "BACK"
                };

        setFullScreenMode(true);
        groundOffset = -12;
        // The cast keeps only the low 32 bits of the clock; nextRandom masks the seed to 24 bits
        // on its first call, so the sign of the start is lost.
        randomSeed = (int) System.currentTimeMillis();
        this.midlet = midlet;
        // A GameCanvas's getGraphics draws into its off-screen buffer; all drawing in this class
        // goes there through this static field.
        graphics = getGraphics();
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        transitionType = nextRandom(5);
    }

    /**
     * Opens storage and assets in the order tick depends on: settings, the score table, sounds,
     * the gallery flags, then images, and only then starts the 75 ms timer, so the first tick
     * already finds sounds[0], menuBackground and gridTile.
     */
    final void startGame() {
        normalFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // Labelled block so a failed open or read breaks out before decoding, leaving the defaults
        // (volume 66, vibration on, level 0) in place.
        loadSettings:
        {
            try {
                recordStore = RecordStore.openRecordStore("AdventureGirlDB", true);
                settingsBytes = recordStore.getRecord(1);    //update setting

                recordStore.closeRecordStore();
            } catch (Exception e) {
                System.out.println("cant open settings recordStore for reading" + e);
                break loadSettings;
            }
            // Two low bits times 33: a stored 2 becomes 66, the MEDIUM level.
            volume = ((settingsBytes[0] & 0x3) * 33);
            if ((settingsBytes[0] & 0x04) == 0) {
                vibrationOn = false;
            } else {
                vibrationOn = true;
            }
            // A level of 1 to 4 means a run was saved; the star on CONTINUE is removed then and
            // set otherwise, but only in the label list of the current language.
            level = settingsBytes[1];
            if (level <= 0 || level > 4){
                  if (language == 0) {
                      continueMenuTc[0] = "*繼續";
                  }
                  else if (language == 1) {
                      continueMenuSc[0] = "*继续";
                  }
                  else
                      continueMenuEn[0] = "*CONTINUE";
            }
            else{
                  if (language == 0) {
                      continueMenuTc[0] = "繼續";
                  }
                  else if (language == 1) {
                      continueMenuSc[0] = "继续";
                  }
                  else
                      continueMenuEn[0] = "CONTINUE";
            }
        }
        try {
            // The score table is five 14-byte records, ids 1 to 5: bytes 0-5 the name, 6-8 the
            // score low byte first. A new, empty store gets five zero records so loadHighScores
            // and saveHighScore can read ids 1 to 5 from the start.
            recordStore = RecordStore.openRecordStore("AdventureGirlScoresDB",   true);
            if (recordStore.getNumRecords() > 0) {
                recordStore.closeRecordStore();
            } else {
                byte[] emptyRecord = new byte[14];
                recordStore.addRecord(emptyRecord, 0, emptyRecord.length);
                recordStore.addRecord(emptyRecord, 0, emptyRecord.length);
                recordStore.addRecord(emptyRecord, 0, emptyRecord.length);
                recordStore.addRecord(emptyRecord, 0, emptyRecord.length);
                recordStore.addRecord(emptyRecord, 0, emptyRecord.length);

                recordStore.closeRecordStore();
            }
        } catch (Exception e) {
            System.out.println("cant write into rs : " + e);
        }
        // Creates the players before the intro, because state 0 starts sounds[0] when it reaches
        // the menu.
        updateSounds();
        // GALLERY PART
        try {
            // Opened without create so a missing store raises RecordStoreNotFoundException, which
            // creates it with four locked flags; the finally closes whichever store is open, and a
            // null store's close error is only printed.
            galleryStore = RecordStore.openRecordStore("AdventureGirl_GalleryImages", false);
        } catch (RecordStoreNotFoundException e) {
            createGalleryRecord();
        } catch (Exception e) {
            System.err.println("Caught in openRecStore : " + e.toString());
        } finally {
            try {
                galleryStore.closeRecordStore();
            } catch (Exception ex) {
                System.out.println(" caught" + ex);
            }
        }
        // Fills unlockedImages from record 1 before GalleryScreen is built with that array.
        loadGallery();
        gallery = new GalleryScreen(unlockedImages);
        state = 0;
        loadGameAssets();
        timer = new Timer();
        // First run at once, then every 75 ms; at that rate a 500 ms input guard spans about 7
        // ticks.
        timer.scheduleAtFixedRate(new RepaintTask(this), 0, 75);
    }

    /**
     * Loads the images play needs in one try, so a missing file stops loading of the ones after it
     * in that block; the three intro images sit in a second try so they still load then.
     */
    private void loadGameAssets() {
        // Fills highScores for the BEST value on the HUD; the names it returns are dropped here.
        loadHighScores(highScores);
        try {
            final Image playerImage = Image.createImage("/player.png");

            // Frames are cut as 116 x 97 pixels from player.png.
            player = new PlayerSprite(playerImage, 116, 97, 0);

            distanceIcon = Image.createImage("/ph.png");

            buttonIcons = new Image[6];
            buttonIcons[0] = Image.createImage("/use.png");
            buttonIcons[1] = Image.createImage("/ok.png");
            buttonIcons[2] = Image.createImage("/cancel.png");
            buttonIcons[3] = Image.createImage("/pause.png");
            buttonIcons[4] = Image.createImage("/up.png");
            buttonIcons[5] = Image.createImage("/down.png");

            // STATIC OBSTACLES
            staticObstacleImages = new Image[5];
            for (int q = 0; q < 5; q++) {
                staticObstacleImages[q] = Image.createImage("/staticObstacle" + q + ".png");
            }

            staticObstacleSprites = new Sprite[5];
            for (int q = 0; q < 5; q++) {
                // Each static obstacle is one frame the size of its whole image, so the
                // pixel-level collision test uses the full picture.
                staticObstacleSprites[q] = new Sprite(staticObstacleImages[q], staticObstacleImages[q].getWidth(), staticObstacleImages[q].getHeight());
            }

            wallSprites = new Sprite[2];
            // Two separate sprites on the same image so the two walls can sit at different
            // positions; frames are 167 x 51.
            wallSprites[0] = new Sprite(Image.createImage("/staticObstacle5.png"), 167, 51);
            wallSprites[1] = new Sprite(Image.createImage("/staticObstacle5.png"), 167, 51);

            backgroundImage = Image.createImage("/background.png");
            sunImage = Image.createImage("/bgSun.png");
            coinImage = Image.createImage("/bunnyCoin.png");
            coinSprite = new Sprite(coinImage, coinImage.getWidth(), coinImage.getHeight());
            // Starts the coin somewhere in the next screen to the right: x 320 to 639, y 100 to
            // 149.
            coinSprite.setPosition(screenWidth + nextRandom(screenWidth), 100 + nextRandom(50));

        } catch (IOException ex) {
            System.out.println("error while creating gameAssets");
            ex.printStackTrace();
        }

        try {
            menuBackground = Image.createImage("/lg.png");
            gridTile = Image.createImage("/b.png");
            splashImage = Image.createImage("/splash.png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs one step of the current state on the shared Graphics. States hand over by assigning
     * state; case 3 has no break and runs straight into case 4, so a new game also sets up its
     * level in the same step.
     */
    final void tick() {
        switch (state) {
            case 0:
                // Incremented before the checks, so the first step sees -68.
                transitionTimer++;
                // Wipe reveal of lg.png for 33 steps. Type 0 clips to a strip on the left, draws,
                // then clips to an equal strip on the right for the draw after the switch, both
                // growing 32 px per step; type 2 opens a horizontal band about the centre, 8 px
                // more each side per step.
                if (transitionTimer < -INTRO_FRAMES) {
                    switch (transitionType) {
                        case 0:
                            graphics.setClip(0, 0, transitionProgress, screenHeight);
                            graphics.drawImage(menuBackground, (centerX), (centerY), Graphics.VCENTER | Graphics.HCENTER);
                            graphics.setClip(screenWidth - transitionProgress, 0, transitionProgress, screenHeight);
                            transitionProgress += (screenWidth / 10);
                            break;
                        case 2:
                            graphics.setClip(0, (centerY) - transitionProgress, screenWidth, (transitionProgress << 1));
                            transitionProgress += (screenHeight / 30);
                            break;
                        // Type 3 has no break: its band clip is replaced by the default's centred
                        // square, which then grows by 32 + 8 = 40 px per step; types 1 and 4 grow
                        // the square by 8 px per step from 20 px each side.
                        case 3:
                            graphics.setClip((centerX) - transitionProgress, 0, (transitionProgress << 1), screenHeight);
                            transitionProgress += (screenWidth / 10);
                        default:
                            graphics.setClip((centerX) - transitionProgress, (centerY) - transitionProgress, (transitionProgress << 1), (transitionProgress << 1));
                            transitionProgress += (screenHeight / 30);
                            break;
                    }
                    graphics.drawImage(menuBackground, (centerX), (centerY), Graphics.VCENTER | Graphics.HCENTER);
                } else if (transitionTimer >= -INTRO_FRAMES && transitionTimer < 0) {
                    // Full clip again for 35 steps of b.png stacked at 20 px intervals; 16 tiles
                    // reach y 320, past the 240 px screen.
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    for (int i = 0; i < 16; i++) {
                        graphics.drawImage(gridTile, screenWidth / 2, i * 20, Graphics.TOP | Graphics.HCENTER);
                    }
                } else if (transitionTimer == 0) {

                    // Swaps the menu background and loads the button images once, in a step that
                    // draws nothing.
                    try {
                        menuBackground = Image.createImage("/ms.png");
                        buttonImage = Image.createImage("/button.png");
                        buttonHighlightImage = Image.createImage("/buttonH.png");
                    } catch (Exception ex) {
                        System.out.println("cant find menuscreen");
                        ex.printStackTrace();
                    }
                } else if (transitionTimer > 0 && transitionTimer < 33) {
                    // Splash for steps 1 to 32.
                    graphics.drawImage(splashImage, 0, 0, 0);
                } else {
                    // Step 33: frees the grid tile, resets the timers and enters the main menu
                    // with a 500 ms input guard so a key held through the intro does not select.
                    gridTile = null;
                    score = 0;
                    transitionTimer = 0;
                    transitionProgress = 0;
                    if (language == 0) {
                        menuItems = mainMenuTc;
                    } else if (language == 1) {
                        menuItems = mainMenuSc;
                    } else {
                        menuItems = mainMenuEn;
                    }
                    menuPage = 0;
                    keyDeadline = System.currentTimeMillis() + 500;
                    state = 1;
                    // Music starts only if sound is on and the player is not already playing.
                    if (volume > 0 && sounds[0].getState() != Player.STARTED) {
                        try {
                            sounds[0].start();

                        } catch (MediaException ex) {
                            ex.printStackTrace();
                        }
                    }

                }
                break;

            case 1:
                // Releases the splash once the menu is up.
                splashImage = null;
                // Resets translation to zero, since play leaves the Graphics translated to the
                // camera.
                graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                graphics.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                // Page 5 is the yes/no question: a lost-progress warning when confirmRestart is
                // set, else a short prompt for languages 0 and 1.
                if (menuPage == 5) {
                    if (confirmRestart) {
                        if (language == 0) {
                            graphics.drawString("你將會失去現在的進度", screenWidth / 2, 76, Graphics.TOP | Graphics.HCENTER);
                            graphics.drawString("確定", screenWidth / 2, 76, Graphics.TOP | Graphics.HCENTER);
                        } else if (language == 1) {
                            graphics.drawString("你将会失去现在的进度", (centerX), 76, Graphics.TOP | Graphics.HCENTER);
                            graphics.drawString("在的进度", screenWidth / 2, 92, Graphics.TOP | Graphics.HCENTER);
                        } else {
                            graphics.drawString("YOU WILL LOSE YOUR", (centerX), 16, Graphics.TOP | Graphics.HCENTER);
                            graphics.drawString("CURRENT PROGRESS!", (centerX), 32, Graphics.TOP | Graphics.HCENTER);
                        }
                    } else {
                        if (language == 0) {
                            graphics.drawString("確定?", screenWidth / 2, 82,  Graphics.TOP | Graphics.HCENTER);
                        } else if (language == 1) {
                            graphics.drawString("确定?", screenWidth / 2, 82, Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                } else if (paused) {
                    if (language == 0) {
                        graphics.drawString("遊戲暫停", screenWidth / 2, 82, Graphics.TOP | Graphics.HCENTER);
                    } else if (language == 1) {
                        graphics.drawString("游戏暂停", screenWidth / 2, 82, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                // Reads input, applies it and draws the rows; it comes after the background so the
                // buttons are on top.
                handleMenuInput();
                drawSoftKeys(buttonIcons[1], null);
                break;

            case 2: {

                graphics.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                drawFrame(graphics, 40, 75, 11, 7);
                // Names are read once per visit and reset to null on leaving, so the next visit
                // rereads the store; the call also refills highScores, which the HUD's BEST reads.
                if (highScoreNames == null) {
                    highScoreNames = loadHighScores(highScores);
                }
                drawBitmapText(graphics, "HIGHSCORES", screenWidth / 2, 80, true, 0);
                graphics.setFont(normalFont);
                graphics.setColor(0xFEFEB6);
                // Rows 16 px apart from y 116, showing only entries with a positive score; a zero
                // record is an empty slot.
                for (int i = 0; i < 5; i++) {
                    if (highScores[i] > 0) {
                        graphics.drawString(highScoreNames[i], 100, 100 + ((i) << 4) + 16, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString(highScores[i] + " M", 230, 100 + ((i) << 4) + 16, Graphics.TOP | Graphics.RIGHT);
                    }
                }
                drawSoftKeys(buttonIcons[1], null);
                // The first getKeyStates clears the latched presses; when the 50 ms throttle
                // allows, a second read maps UP to -1, DOWN to 1 and FIRE to -5. Otherwise the raw
                // bit mask stays in key, which is never negative and so never matches -5.
                int key = getKeyStates();
                if (nextKeyTime < System.currentTimeMillis()) {
                    nextKeyTime = System.currentTimeMillis() + 50;
                    if (((key = getKeyStates()) & GameCanvas.UP_PRESSED) != 0) {
                        key = -1;
                    } else if ((key & GameCanvas.DOWN_PRESSED) != 0) {
                        key = 1;
                    } else if ((key & GameCanvas.FIRE_PRESSED) != 0) {
                        key = -5;
                    }
                }
                // FIRE or a pending soft-key select returns to the main menu, with a 500 ms guard
                // so the same press does not also select a row.
                if (key == -5 || selectPending) { // MAIN MENU
                    menuCursor = 0;
                    paused = false;
                    if (language == 0) {
                        menuItems = mainMenuTc;
                    } else if (language == 1) {
                        menuItems = mainMenuSc;
                    } else {
                        menuItems = mainMenuEn;
                    }
                    menuPage = 0;
                    keyDeadline = System.currentTimeMillis() + 500;
                    state = 1;
                    highScoreNames = null;
                    selectPending = false;
                }
                break;
            }
            case 3:
                // New game: level 1 and a fresh coin count, then ten enemies alternating dog (46 x
                // 69 frames) and cow (52 x 65 frames).
                System.gc();
                level = 1;
                coinCount = 0;
                wallpaperUnlocked = false;
                unlockMessageTimer = 0;
                enemies = new PlayerSprite[10];
                try {
                    final Image dogImage = Image.createImage("/obstacles_dog.png"),
                            cowImage = Image.createImage("/obstacles_cow.png");
                    enemies[0] = new PlayerSprite(dogImage, 46, 69, 3);
                    enemies[1] = new PlayerSprite(cowImage, 52, 65, 3);
                    enemies[2] = new PlayerSprite(dogImage, 46, 69, 3);
                    enemies[3] = new PlayerSprite(cowImage, 52, 65, 3);
                    enemies[4] = new PlayerSprite(dogImage, 46, 69, 3);
                    enemies[5] = new PlayerSprite(cowImage, 52, 65, 3);
                    enemies[6] = new PlayerSprite(dogImage, 46, 69, 3);
                    enemies[7] = new PlayerSprite(cowImage, 52, 65, 3);
                    enemies[8] = new PlayerSprite(dogImage, 46, 69, 3);
                    enemies[9] = new PlayerSprite(cowImage, 52, 65, 3);

                } catch (IOException ex) {
                    ex.printStackTrace();

                }

                System.gc();
                // Each of the four frames appears twice in a row, so every frame lasts two steps
                // of the sequence.
                int[] sequence = {0, 0, 1, 1, 2, 2, 3, 3};
                animatedObstacles = new OscillatingSprite[4];
                // The second argument works out to 240 - 95 + 12 = 157 for the girl images and 240
                // - 130 + 12 = 122 for the man images.
                try {
                    // INITIALIZE DYNAMIC OBSTACLES
                    animatedObstacles[0] = new OscillatingSprite(false, (screenHeight - (45 + 50)) - groundOffset, 3360, 400, 3, Image.createImage("/obstacles_girl.png"), 45, 45);
                    animatedObstacles[1] = new OscillatingSprite(false, (screenHeight - (41 + 89)) - groundOffset, 6160, 288, 2, Image.createImage("/obstacles_man.png"), 48, 41);
                    animatedObstacles[2] = new OscillatingSprite(false, (screenHeight - (45 + 50)) - groundOffset, 6640, 400, 3, Image.createImage("/obstacles_girl.png"), 45, 45);
                    animatedObstacles[3] = new OscillatingSprite(false, (screenHeight - (41 + 89)) - groundOffset, 8000, 288, 2, Image.createImage("/obstacles_man.png"), 48, 41);
                    
                    animatedObstacles[0].setFrameSequence(sequence);
                    animatedObstacles[1].setFrameSequence(sequence);
                    animatedObstacles[2].setFrameSequence(sequence);
                    animatedObstacles[3].setFrameSequence(sequence);
                } catch (IOException ex) {
                    System.out.println("Exception in createDynamicSprite " + ex.getMessage());
                    ex.printStackTrace();
                }    
                
                score = 0;
                scrollLine = 0;
                graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                // resetRun must come before case 4, because setupLevel places the end zone at
                // levelWidth, which resetRun sets to 9360.
                resetRun();
                state = 4;
                
            // Also reached from the Continue item, which sets level and score first. finishReached
            // is cleared so the new level does not end at once in state 13; getKeyStates drops
            // keys latched during setup.
            case 4:
                finishReached = false;
                setupLevel();
                state = 8;
                transitionType = nextRandom(5);
                transitionProgress = 0;
                transitionTimer = 0;
                getKeyStates();
                break;
            case 5:
                graphics.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                drawFrame(graphics, 40, 40, 11, 8);
                graphics.setColor(0xD0FCFA);

                graphics.setFont(normalFont);
                // Draws the hint or congratulations text that was wrapped just before this state
                // was entered.
                drawWrappedText((screenWidth / 2), 80, Graphics.TOP | Graphics.HCENTER, 2, 0xFFFFFF, screenHeight - 100);
                if (nameLength < maxNameLength - 1) { // ADVANCE THE CURSOR ONCE THE MULTI-TAP TIMEOUT HAS PASSED
                    // Steps past a filled slot once the deadline is over and restarts tap
                    // counting; the bound of maxNameLength - 1 keeps the index inside the six
                    // slots.
                    if (nameBuffer[nameLength] != ' ' && keyDeadline < System.currentTimeMillis()) {
                        nameLength++;
                        repeatCount = 0;
                    }
                }
                // Name box 80 x 20 at (120, 150); the name starts 5 px inside it.
                graphics.drawRect(centerX - 40, centerY + 30, 80, 20);
                graphics.setFont(boldFont);
                final String nameString = new String(nameBuffer);
                graphics.drawString(nameString, (centerX - 35), (centerY + 30 + 3), Graphics.TOP | Graphics.LEFT);
                if (nameLength > 0) {
                    drawSoftKeys(buttonIcons[1], buttonIcons[2]);
                    // The underscore cursor sits after the width, in the bold font, of the
                    // characters already entered.
                    graphics.drawString("_", (centerX - 35) + boldFont.charsWidth(nameBuffer, 0, nameLength), (centerY + 30), Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawString("_", (centerX - 35), (centerY + 30), Graphics.TOP | Graphics.LEFT);
                }
                // keyReleased clears enteringName on confirm; this step then saves the score,
                // prepares the high-score screen and shows it.
                if (!enteringName) {
                    saveHighScore();
                    enteringName = false;
                    highScoreNames = null;
                    if (language == 0) {
                        lineCount = wrapText("分數", screenWidth - 20, 0);
                    } else if (language == 1) {
                        lineCount = wrapText("分数", screenWidth - 20, 0);
                    } else {
                        lineCount = wrapText("HIGH SCORES", screenWidth - 20, 0);
                    }
                    scrollLine = 0;
                    selectPending = false;
                    state = 2;
                    // After a run, CONTINUE loses its star in the current language's list.
                    if (language == 0) {
                        continueMenuTc[0] = "繼續";
                    } else if (language == 1) {
                        continueMenuSc[0] = "继续";
                    } else {
                        continueMenuEn[0] = "CONTINUE";
                    }
                }
                break;
            case 6: // ABOUT
            case 7: // HELP
                // About and help share one scroller over wrappedLines, which wrapText filled when
                // the menu item was chosen.
                graphics.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                graphics.setFont(normalFont);

                drawFrame(graphics, 40, 75, 11, 7);
                drawWrappedText((screenWidth / 2), 90, Graphics.TOP | Graphics.HCENTER, 2, 0xFFFFFF, screenHeight - 100);
                drawSoftKeys(buttonIcons[1], null);
                showHelp:
                {
                    int key;
                    // A held touch stands in for the key states; its pointerKey is an UP_PRESSED
                    // or DOWN_PRESSED bit, so the same mapping below turns it into -1 or 1.
                    if (pointerHeld) {
                        key = pointerKey;
                    } else {
                        key = getKeyStates();
                    }
                    if (nextKeyTime < System.currentTimeMillis()) {
                        nextKeyTime = System.currentTimeMillis() + 50;
                        if (pointerHeld) {
                            key = pointerKey;
                        } else {
                            key = getKeyStates();
                        }
                        if ((key & GameCanvas.UP_PRESSED) != 0) {
                            key = -1;
                        } else if ((key & GameCanvas.DOWN_PRESSED) != 0) {
                            key = 1;
                        } else if ((key & GameCanvas.FIRE_PRESSED) != 0) {
                            key = -5;
                        }
                    }
                    // The down arrow shows at y 230 only while lines remain below, and a 1 scrolls
                    // one line; the up arrow at y 75 shows once scrolled, and a -1 scrolls back.
                    if ((scrollLine + visibleLineCount) < lineCount) {
                        graphics.drawImage(buttonIcons[5], centerX, centerY + 35 + 75, Graphics.VCENTER | Graphics.HCENTER);
                        if (key == 1) {
                            scrollLine++;
                        }
                    }
                    if (scrollLine > 0) {
                        graphics.drawImage(buttonIcons[4], centerX, centerY + 65 - 110, Graphics.VCENTER | Graphics.HCENTER);
                        if (key == -1) {
                            scrollLine--;
                        }
                    }
                    // Leaves for the menu with a 500 ms guard so the closing press does not select
                    // a row.
                    if ((key == -5 || selectPending)) { // MAIN MENU
                        keyDeadline = System.currentTimeMillis() + 500;
                        menuItems = mainMenuEn;
                        state = 1;
                        selectPending = false;
                    }
                }
                break;
            case 8:
                // Level intro of 30 steps. Types 0 and 1 set a clip growing 10 px per step from
                // the left or top and draw inside it; the others only grow transitionProgress.
                // Every type then draws the background and player again, and drawBackground sets
                // its own full-view clip.
                transitionTimer++;
                if (transitionTimer < 30) {
                    switch (transitionType) {
                        case 0:
                            graphics.setClip(0, 0, transitionProgress, screenHeight);
                            drawBackground();
                            player.paint(graphics);
                            transitionProgress += (screenWidth / 30);
                            break;
                        case 1:
                            graphics.setClip(0, 0, screenWidth, transitionProgress);
                            drawBackground();
                            player.paint(graphics);
                            transitionProgress += (screenWidth / 30);
                            break;
                        case 2:
                            transitionProgress += (screenHeight / 30);
                            break;
                        case 3:
                            transitionProgress += (screenWidth / 30);
                        default:
                            transitionProgress += (screenHeight / 30);
                            break;
                    }
                    drawBackground();
                    player.paint(graphics);
                } else {
                    // Clears keys pressed during the intro before play reads them.
                    getKeyStates();
                    state = 13;
                }
                break;
            case 13:
                try {
                    int key;
                    // In play the raw key state goes to player.update; any key cancels a pending
                    // soft-key select.
                    if (pointerHeld) {
                        key = pointerKey;
                    } else {
                        key = getKeyStates();
                    }
                    if (key != 0) {
                        selectPending = false;
                    }
                    // A true result from update sends the game to name entry with one of four
                    // hints, picked by nextRandom(20): 1-3, 4-6 and 7-9 each have 3 chances in 20,
                    // the last hint 11 (0 and 10 to 19).
                    if (player.update(key)) {
                        switch (nextRandom(20)) {
                            case 1:
                            case 2:
                            case 3:
                                if (language == 0) {
                                    lineCount = wrapText("蒐集垃圾增加你的戰鬥力!.~ 輸入你的名字:",
                                            screenWidth + 20, 0);
                                } else if (language == 1) {
                                    lineCount = wrapText("搜集垃圾增加你的战斗力!.~ 输入你的名字:",
                                            screenWidth + 20, 0);
                                } else {
                                    lineCount = wrapText("Don’t die easy! Jump Higher~ Enter Your name:",
                                            screenWidth + 20, 0);
                                }
                                break;
                            case 4:
                            case 5:
                            case 6:
                                if (language == 0) {
                                    lineCount = wrapText("用鼻涕攻擊每個前來制伏你的敵人!.~ 輸入你的名字:",
                                            screenWidth + 20, 0);
                                } else if (language == 1) {
                                    lineCount = wrapText("用鼻涕攻击每个前来制伏你的敌人!.~ 输入你的名字:",
                                            screenWidth + 20, 0);

                                } else {
                                    lineCount = wrapText("Time your jump accurately.~ Enter Your name:",
                                            screenWidth + 20, 0);
                                }
                                break;
                            case 7:
                            case 8:
                            case 9:
                                if (language == 0) {
                                    lineCount = wrapText("利用跳躍以避開強勁敵人.~ 輸入你的名字:",
                                            screenWidth + 20, 0);
                                } else if (language == 1) {
                                    lineCount = wrapText("利用跳跃以避开强劲敌人.~ 输入你的名字:",
                                            screenWidth + 20, 0);
                                } else {
                                    lineCount = wrapText("Jump and control bike~ to avoid clash.~ Enter Your name:",
                                            screenWidth + 20, 0);
                                }
                                break;
                            default:
                                if (language == 0) {
                                    lineCount = wrapText("超強病毒永遠殺不死用力噴鼻涕吧!.~ 輸入你的名字:",
                                            screenWidth + 20, 0);
                                } else if (language == 1) {
                                    lineCount = wrapText("强病毒永远杀不死用力喷鼻涕吧!.~ 输入你的名字:",
                                            screenWidth + 20, 0);
                                } else {
                                    lineCount = wrapText("Calculate the distance carefully before jumping.~ Enter Your name:",
                                            screenWidth + 20, 0);
                                }
                        }
                        scrollLine = 0;
                        // Back to screen coordinates before the name screen draws.
                        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                        state = 5;
                        getKeyStates();
                        selectPending = false;
                        enteringName = true;
                    } else {    // PLAYER ALIVE
                        if (!finishReached) {
                            int x = 0;
                            // Camera: the point 30 px ahead of the player's middle is held at the
                            // screen centre once it passes x 160, so the view starts at 0 and then
                            // scrolls.
                            int playerX = player.getX() + (player.width >> 1) + 30;
                            if (playerX >= (centerX)) {
                                x = (centerX) - playerX;
                            }
                            // translate is relative, so subtracting the current translation sets
                            // it to exactly (x, 0).
                            graphics.translate(x - graphics.getTranslateX(), 0 - graphics.getTranslateY());
                            x = -graphics.getTranslateX();
                            // Clamps at the level end: with levelWidth 9360 and the target point
                            // at 9300, x is -9140 and the view would show 9140 to 9460, so it is
                            // shifted 100 px back to show 9040 to 9360.
                            if ((x + screenWidth) > levelWidth) {
                                graphics.translate(x + screenWidth - levelWidth, 0);
                            }
                            drawBackground();
                            updateGame();
                        } else {    // FINISH REACHED
                            // Finish already reached: hands over to name entry.
                            triggerGameOver();
                        }
                    }
                } catch (Exception e) {
                    // Caught here so an exception in one play step does not leave tick.
                    System.out.println("problem");
                    e.printStackTrace();
                }
                break;
            case 14: // GALLERY
                // GalleryScreen draws itself; in thumbnail mode the icon sits on the right, over
                // the -7 key that leaves the gallery from there.
                gallery.paint(graphics);
                if (gallery.isThumbnailMode()) {
                    drawSoftKeys(null, buttonIcons[1]);
                } else {
                    drawSoftKeys(buttonIcons[1], null);
                }
                // Applies the one command keyPressed stored and clears it, so each press acts once
                // even though tick runs every 75 ms.
                if (galleryKey == -1) {
                    gallery.moveSelection(false);
                } else if (galleryKey == 1) {
                    gallery.moveSelection(true);
                } else if (galleryKey == -5) {
                    gallery.toggleView();
                }
                galleryKey = 0;
        }

        if (paused == false) {
            previousState = state;
        }
    }

    /**
     * Runs one frame of play for levels 1-4: the end-zone test, coins, enemies, static obstacles,
     * walls and moving obstacles, then the player and HUD. Every collision test is skipped while
     * player.state is PlayerSprite.DIE.
     */
    private void updateGame() {
        switch (level) {
            case 1:
            case 2:
            case 3:
            case 4:
                // World x of the screen's left edge, the negative of the camera translation.
                int bgX = -graphics.getTranslateX();
                // Zones are checked from last to first; the first hit ends the level and stops the
                // scan.
                int zone = endZones.length - 1;
                while (zone >= 0) {
                    if (endZoneActive[zone] && player.overlaps(endZones[zone][0], endZones[zone][1], endZones[zone][2], endZones[zone][3])) {
                        finishReached = true;
                        triggerGameOver();
                        break;
                    }
                    zone--;
                }

                // A coin left behind the view is respawned 0 to 259 px past its right edge, at y
                // 60 to 109.
                if (coinSprite.getX() < bgX) {
                    coinSprite.setPosition(bgX + screenWidth + nextRandom(100 + (screenWidth / 2)), 60 + nextRandom(50));
                }
                // Pixel-level test; each catch moves the coin ahead again, and counts 5, 10, 15
                // and 20 unlock wallpapers 0 to 3, each only the first time, since unlockWallpaper
                // returns false for one already unlocked.
                if (player.collidesWith(coinSprite, true)) {
                    coinCount++;
                    coinSprite.setPosition(bgX + screenWidth + nextRandom(100 + (screenWidth / 2)), 60 + nextRandom(50));
                    if (coinCount == 5 && unlockWallpaper(0)) {
                        gallery.unlock(0);
                        wallpaperUnlocked = true;
                        unlockMessageTimer = 0;
                    }
                    if (coinCount == 10 && unlockWallpaper(1)) {
                        gallery.unlock(1);
                        wallpaperUnlocked = true;
                        unlockMessageTimer = 0;
                    }
                    if (coinCount == 15 && unlockWallpaper(2)) {
                        gallery.unlock(2);
                        wallpaperUnlocked = true;
                        unlockMessageTimer = 0;
                    }
                    if (coinCount == 20 && unlockWallpaper(3)) {
                        gallery.unlock(3);
                        wallpaperUnlocked = true;
                        unlockMessageTimer = 0;
                    }
                }
                coinSprite.paint(graphics);
                int horizontalScroll = -graphics.getTranslateX();
                int verticalScroll = -graphics.getTranslateY();
                // ENEMIES
                for (int q = 0; q < 10; q++) {
                    // Enemies are tested only while the player is not already dying; a hit ends
                    // the loop, which also skips painting the later enemies this step.
                    if (player.state != PlayerSprite.DIE && player.collidesWith(enemies[q], true)) {
                        player.die();
                        break;
                    }
                    // Only enemies within the view plus 20 px on either side are painted and
                    // animated.
                    if (enemies[q].overlaps(horizontalScroll - 20, verticalScroll, horizontalScroll + screenWidth + 20, verticalScroll + screenHeight)) {
                        enemies[q].paint(graphics);
                        enemies[q].nextFrame();
                    }
                }
                // The HUD is drawn here and again after the player, so the second pass lies above
                // every sprite.
                drawHud();
                // STATIC
                for (int q = 0; q < 5; q++) {
                    // Each obstacle is painted before its test, and a hit stops the loop, leaving
                    // later obstacles unpainted for this step.
                    staticObstacleSprites[q].paint(graphics);
                    if (player.state != PlayerSprite.DIE && player.collidesWith(staticObstacleSprites[q], true)) {
                        player.die();
                        break;
                    }
                }
                wallSprites[0].paint(graphics);
                wallSprites[1].paint(graphics);
                // DYNAMIC
                animatedObstacles[0].updateAndPaint(graphics);
                animatedObstacles[1].updateAndPaint(graphics);
                animatedObstacles[2].updateAndPaint(graphics);
                animatedObstacles[3].updateAndPaint(graphics);
                
                // Moving obstacles were updated and painted just above, so this test uses their
                // positions from this step.
                for (int q = animatedObstacles.length - 1; q >= 0; q--) {
                    if (player.state != PlayerSprite.DIE && player.collidesWith(animatedObstacles[q], true)) {
                        player.die();
                        break;
                    }
                }
                // The player is painted after all obstacles so it appears in front of them.
                player.paint(graphics);
                drawHud();
                drawSoftKeys(null, buttonIcons[3]);
        }

    }

    /**
     * Draws distance, best score and coin count in screen space by adding the view's world origin
     * (x, y) to each position; it also sets score from the player's x, the distance reached,
     * clamped at 0.
     */
    private void drawHud() {
        graphics.setColor(0x11AA11);
        int x = -graphics.getTranslateX();
        int y = -graphics.getTranslateY();
        if (player.getX() < 0) {
            score = 0;
        } else {
            score = player.getX();
        }
        String displayScore = score + " M";
        graphics.setFont(normalFont);
        int fontH = normalFont.getHeight();
        int sWidth = normalFont.charsWidth(displayScore.toCharArray(), 0, displayScore.length());
        graphics.setColor(0x691302);
        // Backing box 15 px wider than the text, with the text 10 px in from its left side.
        graphics.fillRect(x + 40, y + 3, sWidth + 15, fontH + 3);
        graphics.setColor(0xFEFEB6);
        graphics.drawString(displayScore, x + 50, y + 3, 0);
        graphics.drawImage(distanceIcon, x + 3, y + 3, 0);
        // The message names wallpaper coinCount / 5, so at 10 coins it reads 2. updateGame calls
        // drawHud twice a step, so the 25-call limit hides it after about 13 steps.
        if (wallpaperUnlocked) {
            graphics.drawString("WALLPAPER " + (coinCount / 5) + " UNLOCKED!", x + (screenWidth / 2), 35, Graphics.TOP | Graphics.HCENTER);
            if (++unlockMessageTimer == 25) {
                unlockMessageTimer = 0;
                wallpaperUnlocked = false;
            }
        }
        graphics.setColor(0x691302);
        graphics.fillRect(x + screenWidth - 32, y + 25, 41, fontH + 3);
        graphics.setColor(0xFEFEB6);
        graphics.drawString(Integer.toString(coinCount), x + screenWidth - 9, y + 28, Graphics.TOP | Graphics.RIGHT);
        graphics.setColor(0x691302);
        graphics.drawImage(coinImage, x + screenWidth - 27, y + 24, Graphics.TOP | Graphics.RIGHT);
        graphics.fillRect(x + screenWidth - 80, y + 3, 82, fontH + 3);
        graphics.setColor(0xFEFEB6);
        // BEST shows highScores[0], which changes only when loadHighScores refills the array (at
        // start-up and on the high-score screen).
        graphics.drawString("BEST: " + highScores[0], x + screenWidth - 5, y + 3, Graphics.TOP | Graphics.RIGHT);

    }

    /**
     * Ends a run that reached the finish: wraps the congratulations text 340 px wide, resets
     * translation, clears latched keys and opens name entry.
     */
    private void triggerGameOver() {
        lineCount = wrapText(congratsText, screenWidth + 20, 0);
        scrollLine = 0;
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        getKeyStates();
        state = 5;
        enteringName = true;
    }

    /**
     * Places everything for levels 1 to 4 in world coordinates. It reads levelWidth, so resetRun
     * must have run first, and enemy positions are derived from the obstacle x values and the
     * player's final y.
     */
    private void setupLevel() {
        final int horizontalOffset = 320;
        switch (level) {
            case 1:
            case 2:
            case 3:
            case 4:
                // LEVEL END ZONE
                endZones = new int[][]{{(levelWidth - 24), 176, (levelWidth + 48), 267},
                };
                // With levelWidth 9360 the single zone spans x 9336 to 9408 and y 176 to 267.
                endZoneActive = new boolean[endZones.length];
                for (int i = endZoneActive.length - 1; i >= 0; i--) {
                    endZoneActive[i] = true;
                }
                // INITIALIZE STATIC OBSTACLES
                int[][] staticObstaclePositions = {{400, ((screenHeight - 48) - staticObstacleImages[0].getHeight()) - groundOffset},
                    {1120, ((screenHeight - 48) - staticObstacleImages[1].getHeight()) - groundOffset},
                    {1920, ((screenHeight - 48) - staticObstacleImages[2].getHeight()) - groundOffset},
                    {4240, ((screenHeight - 48) - staticObstacleImages[3].getHeight()) - groundOffset},
                    {5200, ((screenHeight - 48) - staticObstacleImages[4].getHeight()) - groundOffset},};
                // Obstacles stand on the ground line, bottom at 240 - 48 + 12 = 204, at x 400,
                // 1120, 1920, 4240 and 5200; the y in the table is recomputed here from each
                // sprite's height, which equals its image height.
                for (int q = 0; q < 5; q++) {
                    staticObstacleSprites[q].setPosition(staticObstaclePositions[q][0], ((screenHeight - 48) - staticObstacleSprites[q].getHeight()) - groundOffset);
                }
                // Walls at x 2720 and 6160 with their top at y 199, 5 px above the ground line.
                wallSprites[0].setPosition(2720, ((screenHeight - 48) - 5) - groundOffset);
                wallSprites[1].setPosition(6160, ((screenHeight - 48) - 5) - groundOffset);

                // PLAYER
                player.reset();
                // The coin restarts in the screen to the right of the start.
                coinSprite.setPosition(screenWidth + nextRandom(screenWidth), 100 + nextRandom(50));
                // Player at x 0 with its bottom on y 204.
                player.setPosition(0, (screenHeight - (48 + player.getHeight())) - groundOffset);

                //ENEMIES
                for (int q = 0; q < 5; q++) {
                    // Enemies 0 to 4 stand 320 px past obstacles 0 to 4 with bottoms level with
                    // the player's (y + height equals the player's y + height); even-numbered ones
                    // are lifted 3 px.
                    if (q % 2 == 0) {
                        enemies[q].setPosition(staticObstaclePositions[q][0] + horizontalOffset, player.getY() - (enemies[q].height - player.height) - 3);
                    } else {
                        enemies[q].setPosition(staticObstaclePositions[q][0] + horizontalOffset, player.getY() - (enemies[q].height - player.height));
                    }
                }
                // Further enemies: 5 just before obstacle 1 (x 1120 less enemy 6's width), 6 at
                // 5220, 7 at 5720, 8 at 7200 and 9 at 7280.
                enemies[5].setPosition(staticObstaclePositions[1][0] - enemies[6].getWidth(), player.getY() - (enemies[5].height - player.height));

                enemies[6].setPosition(staticObstaclePositions[4][0] + 20, player.getY() - (enemies[6].height - player.height) - 3);
                enemies[7].setPosition(staticObstaclePositions[4][0] + 520, player.getY() - (enemies[7].height - player.height));

                enemies[8].setPosition(7200, player.getY() - (enemies[8].height - player.height) - 3);
                enemies[9].setPosition(7280, player.getY() - (enemies[8].height - player.height));

        }

    }

    // SYSTEM NOTIFICATIONS
    protected final void hideNotify() {
        // The platform calls hideNotify when the canvas leaves the screen: the music stops, and in
        // play or the gallery (states 13 and 14) the game pauses into the pause menu.
        try {
            sounds[0].stop();
        } catch (MediaException ex) {
            ex.printStackTrace();
        }
        if (state >= 13) {
            pauseGame();
        }

    }

    /**
     * Reads one menu command, applies it for the current menuPage, then moves the cursor and draws
     * the rows. Keys map to -1 up, 1 down and -5 select; a held touch or a pending soft-key select
     * can also give -5, and a key state that maps to none stays a positive bit mask that matches
     * no action.
     */
    private void handleMenuInput() {
        int key = 0;
        if (keyDeadline > System.currentTimeMillis()) {
            // Until keyDeadline, the guard set when a menu opens, key states are read and dropped,
            // so the key that closed the last screen, which the host may still report, does not act.
            getKeyStates();
        } else if (nextKeyTime < System.currentTimeMillis()) {
            // At most one read every 500 ms, so a held key steps the cursor about once every 7
            // ticks.
            nextKeyTime = System.currentTimeMillis() + 500;
            if ((key = getKeyStates()) != 0) {
                // The host reports a key that is down at this read again at the next one, so a
                // short guard drops that repeat.
                keyDeadline = System.currentTimeMillis() + 300;
                // Music stopped by pausing or hiding starts again on the next key press when sound
                // is on.
                if (volume > 0 && sounds[0].getState() != Player.STARTED) {
                    try {
                        sounds[0].start();
                    } catch (MediaException ex) {
                        ex.printStackTrace();
                    }
                }
                if ((key & GameCanvas.UP_PRESSED) != 0) {
                    key = -1;
                } else if ((key & GameCanvas.DOWN_PRESSED) != 0) {
                    key = 1;
                } else if ((key & GameCanvas.FIRE_PRESSED) != 0) {
                    key = -5;
                }
            } else if (pointerHeld) {
                // A touch is used only when the read was due and no key is down; clearing
                // pointerHeld consumes it.
                key = pointerKey;
                pointerHeld = false;
            }
        }
        // The soft-key select overrides whatever was read.
        if (selectPending) {
            key = -5;
        }
        selectPending = false;
        if (key == -5) { // SELECT
            switch (menuPage) {
                case 0: // MAIN MENU                            
                    // Row 0 starts a new game, 1 the gallery, 2 the volume page, 3 high scores, 4
                    // help, 5 about; any higher row asks to exit.
                    switch (menuCursor) {
                        case 0: // PLAY
                            state = 3;
                            break;
                        case 1: // GALLERY
                            state = 14;
                            break;
                        case 2: // SOUNDS
                            // The cursor opens on the current level: 66 / 33 = 2, MEDIUM.
                            menuCursor = volume / 33;
                            if (language == 0) {
                                menuItems = volumeMenuTc;
                            } else if (language == 1) {
                                menuItems = volumeMenuSc;
                            } else {
                                menuItems = volumeMenuEn;
                            }
                            menuPage = 3;
                            break;
                        case 3: // HIGH SCORES
                            if (language == 0) {
                                lineCount = wrapText("分數", screenWidth - 20, 0);
                            } else if (language == 1) {
                                lineCount = wrapText("分数", screenWidth - 20, 0);
                            } else {
                                lineCount = wrapText("HIGH SCORES", screenWidth - 20, 0);
                            }
                            scrollLine = 0;
                            state = 2;
                            break;
                        case 4: // HELP
                            // wrapText must run before the text screen opens: it fills
                            // wrappedLines and, through setFontMetrics, the fontHeight that
                            // drawWrappedText spaces lines by.
                            lineCount = wrapText(helpText, screenWidth - 20, 0);
                            scrollLine = 0;
                            state = 7;
                            break;
                        case 5: // ABOUT
                            lineCount = wrapText(aboutText, screenWidth - 20, 0);
                            scrollLine = 0;
                            state = 6;
                            break;
                        default: // EXIT
                            menuCursor = 0;
                            if (language == 0) {
                                menuItems = yesNoTc;
                            } else if (language == 1) {
                                menuItems = yesNoSc;
                            } else {
                                menuItems = yesNoEn;
                            }
                            menuPage = 5;
                            confirmQuit = true;
                            break;
                    }
                    break;
                case 1: // PAUSE MENU
                    // Pause page: resume, gallery, volume page, or back to the main menu without
                    // resuming.
                    switch (menuCursor) {
                        case 0: // RESUME
                            resumeGame();
                            break;
                        case 1: // GALLERY
                            state = 14;
                            break;
                        case 2: // SOUNDS
                            menuCursor = volume / 33;
                            if (language == 0) {
                                menuItems = volumeMenuTc;
                            } else if (language == 1) {
                                menuItems = volumeMenuSc;
                            } else {
                                menuItems = volumeMenuEn;
                            }
                            menuPage = 3;
                            break;
                        case 3: // MAIN MENU
                            menuCursor = 0;
                            if (language == 0) {
                                menuItems = mainMenuTc;
                            } else if (language == 1) {
                                menuItems = mainMenuSc;
                            } else {
                                menuItems = mainMenuEn;
                            }
                            // Leaving a paused run for the main menu clears the pause, relabels
                            // the continue entry and holds input for 500 ms.
                            confirmRestart = false;
                            paused = false;
                            menuPage = 0;
                            getKeyStates();
                            if (language == 0) {
                                continueMenuTc[0] = "重新開始";
                            } else if (language == 1) {
                                continueMenuSc[0] = "重新开始";
                            } else {
                                continueMenuEn[0] = "RESUME";
                            }
                            nextKeyTime = System.currentTimeMillis() + 500;
                            break;
                    }
                    break;
                case 2: // SOUND
                    // Sound page: volume, vibration, or back to the pause or main list, whichever
                    // paused selects.
                    switch (menuCursor) {
                        case 0: // VOLUME
                            menuCursor = volume / 33;
                            if (language == 0) {
                                menuItems = volumeMenuTc;
                            } else if (language == 1) {
                                menuItems = volumeMenuSc;
                            } else {
                                menuItems = volumeMenuEn;
                            }
                            menuPage = 3;
                            break;
                        case 1: // VIBRATION
                            // The vibration page opens with the cursor on the current setting: 0
                            // for on, 1 for off.
                            if (vibrationOn) {
                                menuCursor = 0;
                            } else {
                                menuCursor = 1;
                            }
                            if (language == 0) {
                                menuItems = vibrationMenuTc;
                            } else if (language == 1) {
                                menuItems = vibrationMenuSc;
                            } else {
                                menuItems = vibrationMenuEn;
                            }
                            menuPage = 4;
                            break;
                        default: // BACK
                            if (paused) {
                                if (language == 0) {
                                    menuItems = pauseMenuTc;
                                } else if (language == 1) {
                                    menuItems = pauseMenuSc;
                                } else {
                                    menuItems = pauseMenuEn;
                                }
                                menuPage = 1;
                            } else {
                                if (language == 0) {
                                    menuItems = mainMenuTc;
                                } else if (language == 1) {
                                    menuItems = mainMenuSc;
                                } else {
                                    menuItems = mainMenuEn;
                                }
                                menuPage = 0;
                            }
                            break;
                        }
                    break;
                case 3: // VOLUME (select)
                    // Rows 0 to 3 set 0, 33, 66 or 100, then save and apply it; row 4 (back)
                    // changes nothing. Either way the pause or main list returns.
                    switch (menuCursor) {
                        case 0:     // OFF
                            volume = 0;
                            saveSettings();
                            updateSounds();
                            break;
                        case 1:     // LOW
                            volume = 33;
                            saveSettings();
                            updateSounds();
                            break;
                        case 2:     // MEDIUM
                            volume = 66;
                            saveSettings();
                            updateSounds();
                            break;
                        case 3:     // HIGH
                            volume = 100;
                            saveSettings();
                            updateSounds();
                            break;
                        default:
                    }
                    if (paused) {
                        if (language == 0) {
                            menuItems = pauseMenuTc;
                        } else if (language == 1) {
                            menuItems = pauseMenuSc;
                        } else {
                            menuItems = pauseMenuEn;
                        }
                        menuPage = 1;
                    } else {
                        if (language == 0) {
                            menuItems = mainMenuTc;
                        } else if (language == 1) {
                            menuItems = mainMenuSc;
                        } else {
                            menuItems = mainMenuEn;
                        }
                        menuPage = 0;
                    }
                    break;
                case 4: // VIBRATION (select)
                    switch (menuCursor) {
                        case 0:     // ON
                            vibrationOn = true;
                            // A 1 s vibration as feedback when switched on.
                            midlet.vibrate(1000);
                            saveSettings();
                            break;
                        case 1:     // OFF
                            vibrationOn = false;
                            saveSettings();
                            break;
                        default:
                    }
                    if (paused) {
                        if (language == 0) {
                            menuItems = pauseMenuTc;
                        } else if (language == 1) {
                            menuItems = pauseMenuSc;
                        } else {
                            menuItems = pauseMenuEn;
                        }
                        menuPage = 1;
                    } else {
                        if (language == 0) {
                            menuItems = soundMenuTc;
                        } else if (language == 1) {
                            menuItems = soundMenuSc;
                        } else {
                            menuItems = soundMenuEn;
                        }
                        menuPage = 2;
                    }
                    break;
                case 5:
                    // Yes/no page; confirmQuit or confirmRestart says what is being confirmed, and
                    // with neither set NO returns to the main menu.
                    switch (menuCursor) {
                        case 0: // NO
                            if (confirmQuit) {
                                confirmQuit = false;
                                menuCursor = 0;
                                if (language == 0) {
                                    menuItems = mainMenuTc;
                                } else if (language == 1) {
                                    menuItems = mainMenuSc;
                                } else {
                                    menuItems = mainMenuEn;
                                }
                                menuPage = 0;
                            } else if (confirmRestart) {
                                menuCursor = 0;
                                if (language == 0) {
                                    menuItems = continueMenuTc;
                                } else if (language == 1) {
                                    menuItems = continueMenuSc;
                                } else {
                                    menuItems = continueMenuEn;
                                }
                                menuPage = 6;
                            } else {
                                menuCursor = 0;
                                if (language == 0) {
                                    menuItems = mainMenuTc;
                                } else if (language == 1) {
                                    menuItems = mainMenuSc;
                                } else {
                                    menuItems = mainMenuEn;
                                }
                                menuPage = 0;
                            }
                            break;
                        case 1: // YES
                            if (confirmQuit) {

                                // Quit: stops the players, cancels the timer and ends the MIDlet;
                                // returning skips drawing rows for a screen being destroyed.
                                try {
                                    for (int i = sounds.length - 1; i >= 0; i--) {
                                        sounds[i].stop();
                                    }
                                } catch (MediaException ex) {
                                    ex.printStackTrace();
                                }
                                timer.cancel();
                                timer = null;
                                midlet.destroyApp(true);
                                midlet.notifyDestroyed();
                                return;
                            }
                            // Yes to restart: unpause and start a new game.
                            if (confirmRestart) {
                                paused = false;
                                state = 3;
                            }
                    }
                    break;
                case 6: // CONTINUE
                    switch (menuCursor) {
                        case 0: // CONTINUE
                            // Continue: a paused run resumes; otherwise the saved level is
                            // reloaded, and a level outside 1 to 4 starts a new game instead.
                            if (paused) {
                                confirmRestart = false;
                                paused = false;
                                resumeGame();
                            } else {
                                level = settingsBytes[1];
                                if (level <= 0 || level > 4) {
                                    state = 3;
                                } else {
                                    // Score rebuilt from bytes 2-4, low to high; the masks stop
                                    // bytes above 127, which Java holds as negative, from
                                    // spreading sign bits. Bytes 0x70, 0x11, 0x01 give 0x011170 =
                                    // 70000.
                                    score = ((settingsBytes[4] << 16) & 0xff0000) | ((settingsBytes[3] << 8) & 0xff00) | (settingsBytes[2] & 0xff);
                                    scrollLine = 0;
                                    graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                                    resetRun();
                                    state = 4;
                                }
                            }
                            break;
                        case 1: // NEW GAME                   
                            // New game asks for confirmation only when CONTINUE has no leading
                            // '*', that is, when a saved run exists.
                            if (language == 0) {
                                if (continueMenuTc[0].charAt(0) == '*') { // NO SAVED GAME
                                    state = 3;
                                } else {   // CONFIRM
                                    confirmRestart = true;
                                    menuCursor = 0;
                                    menuItems = yesNoTc;
                                    menuPage = 5;
                                }
                            } else if (language == 1) {
                                if (continueMenuSc[0].charAt(0) == '*') { // NO SAVED GAME
                                    state = 3;
                                } else {   // CONFIRM
                                    confirmRestart = true;
                                    menuCursor = 0;
                                    menuItems = yesNoSc;
                                    menuPage = 5;
                                }
                            } else {
                                if (continueMenuEn[0].charAt(0) == '*') { // NO SAVED GAME
                                    state = 3;
                                } else {   // CONFIRM
                                    confirmRestart = true;
                                    menuCursor = 0;
                                    menuItems = yesNoEn;
                                    menuPage = 5;
                                }
                            }
                            break;
                        default: // BACK
                            if (language == 0) {
                                menuItems = mainMenuTc;
                            } else if (language == 1) {
                                menuItems = mainMenuSc;
                            } else {
                                menuItems = mainMenuEn;
                            }
                            menuPage = 0;
                            break;
                        }
                    break;
                default:
                }
            // Pages 3 and 4 keep the cursor that was set on the current setting; other pages start
            // at row 0.
            if (menuPage != 3 && menuPage != 4) {
                menuCursor = 0;
            }
        }
        // Up and down wrap at both ends and skip labels starting with '*'; at least one row must
        // lack the star for this loop to end.
        if (key == 1 || key == -1) { // UP / DOWN
            do {
                menuCursor += key;
                if (menuCursor == -1) {
                    menuCursor = menuItems.length - 1;
                } else if (menuCursor == menuItems.length) {
                    menuCursor = 0;
                }
            } while (menuItems[menuCursor].charAt(0) == '*');
        }
        // Rows are 22 px apart from y 80 (i * 16 + i * 6), text 5 px lower; row 3, for example, is
        // at y 146. The highlighted button image marks the cursor row.
        for (int i = 0; i < menuItems.length; ++i) {
            if (i == menuCursor) {
                graphics.setFont(boldFont);
                graphics.setColor(0xFFFFFF);
            } else {
                graphics.setFont(boldFont);
                graphics.setColor(0xAE3804);
            }
            if (i == menuCursor) {
                graphics.setColor(0xAE3804);
                graphics.setColor(0xFFFFFF);
                graphics.drawImage(buttonHighlightImage, (screenWidth / 2), (i << 4) + (i * 6) + 80, Graphics.TOP | Graphics.HCENTER);
                drawBitmapText(graphics, menuItems[i], (screenWidth / 2), (i << 4) + (i * 6) + 85, false, 0);
            } else {
                graphics.drawImage(buttonImage, (screenWidth / 2), (i << 4) + (i * 6) + 80, Graphics.TOP | Graphics.HCENTER);
                drawBitmapText(graphics, menuItems[i], (screenWidth / 2), (i << 4) + (i * 6) + 85, false, 0);
            }
            graphics.setColor(0xAE3804);
        }
    }

    /**
     * -7 (right soft key) pauses play or leaves the gallery; -6 (left soft key) requests select,
     * and in the gallery acts as FIRE. In the gallery, only the pressed key's bit of the key state
     * is read: the host's latched states may still hold the key pressed before.
     */
    public final void keyPressed(int key) {
        if (key == -7) {
            if (state == 13) {
                pauseGame();
            }
            if (state == 14) { // UNLOCKABLES
                // In the gallery the right soft key returns from full view to thumbnails first,
                // and leaves for the menu only from thumbnails.
                if (gallery.isThumbnailMode()) {
                    keyDeadline = System.currentTimeMillis() + 500;
                    state = 1;
                } else {
                    gallery.toggleView();
                }
            }
        } else if (key == -6) {
            if (state == 14) {
                galleryKey = -5;
            } else {
                selectPending = true;
            }
        }
        if (state == 14) {
            // getGameAction gives the key's game action and 1 << action is that action's
            // GameCanvas bit: LEFT (2) gives 4, which is LEFT_PRESSED.
            if ((key = getKeyStates() & (1 << getGameAction(key))) != 0) {
                if ((key & GameCanvas.LEFT_PRESSED) != 0) {
                    galleryKey = -1;
                } else if ((key & GameCanvas.RIGHT_PRESSED) != 0) {
                    galleryKey = 1;
                } else if ((key & GameCanvas.FIRE_PRESSED) != 0) {
                    galleryKey = -5;
                }
            }
        }
    }

    /**
     * Turns a touch into the signals keys give: 80 x 40 soft-key corners at the bottom of the
     * screen, menu rows, and the two scroll arrows on the text screens. In name entry keyReleased
     * handles input, so the corner touches are passed there instead.
     */
    public final void pointerPressed(int x, int y) {
        pointerHeld = true;
        if (x > 0 && x < 80 && y > screenHeight - 40 && y < screenHeight) {
            pointerKey = -6;
            if (state == 5) {
                keyReleased(-6);
            } else {
                keyPressed(-6);
            }
        } else if (x > screenWidth - 80 && x < screenWidth && y > screenHeight - 40 && y < screenHeight) {
            pointerKey = -7;
            if (state == 5) {
                keyReleased(-7);
            } else {
                keyPressed(-7);
            }
        }
        // Menu touches clear the held flag first and set it again only on a row hit, so a touch
        // outside the rows gives no command.
        if (state == 1) { // MENU SCREEN
            pointerHeld = false;
            for (int i = 0; i < menuItems.length; ++i) {
                // Hit boxes are the rows as handleMenuInput draws them on every page: button.png
                // centred at screenWidth / 2, from y 80, 22 px apart.
                final int rowY = (i << 4) + (i * 6) + 80;
                if (x >= (screenWidth / 2) - (buttonImage.getWidth() / 2) && x < (screenWidth / 2) + (buttonImage.getWidth() / 2)) {
                    if (y >= rowY && y < rowY + buttonImage.getHeight()) {
                        pointerHeld = true;
                        // keyPressed(-5) has no branch for -5; the row is selected because
                        // handleMenuInput reads pointerKey -5 while pointerHeld is set and no key
                        // is down.
                        keyPressed(-5);
                        menuCursor = i;
                        pointerKey = -5;
                        break;
                    }
                }
            }
        } else if (state == 7 || state == 6) { // HELP|ABOUT
            // Hit boxes extend 30 px sideways and 50 px up and down beyond the arrow images,
            // centred on the arrows at (160, 230) and (160, 75).
            if (x > (centerX) - (buttonIcons[5].getWidth() / 2) - 30 && x < (centerX) + (buttonIcons[5].getWidth() / 2) + 30) {
                if (y > (centerY + 35 + 75) - (buttonIcons[5].getHeight() / 2) - 50 && y < (centerY + 35 + 75) + (buttonIcons[5].getHeight() / 2) + 50) {
                    pointerHeld = true;
                    pointerKey = GameCanvas.DOWN_PRESSED;
                    // Returns so a touch inside both boxes counts as down only.
                    return;
                }
            }
            if (x > (centerX) - (buttonIcons[4].getWidth() / 2) - 30 && x < (centerX) + (buttonIcons[4].getWidth() / 2) + 30) {
                if (y > (centerY + 65 - 110) - (buttonIcons[4].getHeight() / 2) - 50 && y < (centerY + 65 - 110) + (buttonIcons[4].getHeight() / 2) + 50) {
                    pointerHeld = true;
                    pointerKey = GameCanvas.UP_PRESSED;
                }
            }
        }
    }

    // releases the held touch on the game, help and about screens
    protected final void pointerReleased(int x, int y) {
        // In the menu, handleMenuInput clears pointerHeld itself when it uses the touch.
        if (state == 13 || state == 9 || state == 7 || state == 6) {
            pointerHeld = false;
        }
    }

    /**
     * Switches from play to the pause page; the paused check makes a second call (soft key plus
     * hideNotify) do nothing. Translation is reset for the menu, previousState records the play
     * state, and a 200 ms guard with a cleared key state keeps the pausing press from selecting a
     * row.
     */
    private void pauseGame() {
        if (paused) {
            return;
        }
        try {
            sounds[0].stop();
        } catch (MediaException ex) {
            ex.printStackTrace();
        }
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        if (language == 0) {
            menuItems = pauseMenuTc;
        } else if (language == 1) {
            menuItems = pauseMenuSc;
        } else {
            menuItems = pauseMenuEn;
        }
        menuPage = 1;
        menuCursor = 0;
        previousState = state;
        keyDeadline = System.currentTimeMillis() + 200;
        getKeyStates();
        state = 1;
        paused = true;
    }

    /**
     * Returns to the state pauseGame recorded, restarting music only when sound is on.
     */
    private void resumeGame() {
        paused = false;
        try {
            if (volume > 0) {
                sounds[0].start();
            }
        } catch (MediaException ex) {
            ex.printStackTrace();
        }
        state = previousState;
    }

    /**
     * Handles name entry only: letter and digit keys write into nameBuffer in multi-tap style,
     * delete keys erase, -4 ends the current tap run, and -5 or -6 confirm a non-empty name. A tap
     * of the same key before keyDeadline (1 s after the last) rewrites the last character instead
     * of adding one.
     */
    public final void keyReleased(int key) {
        if (enteringName) {
            // Accepts the digit keys and ASCII letters from a full keyboard.
            if ((key >= KEY_NUM0 && key <= KEY_NUM9) || (key >= 65 && key <= 90) || (key >= 97 && key <= 122)) { // DIGITS AND LETTERS
                // Same key inside the window: step back onto the last character and write the next
                // one in its cycle.
                if (lastKey == key && keyDeadline > System.currentTimeMillis() && nameLength > 0) {
                    nameLength--;
                    repeatCount++;
                    keyDeadline = System.currentTimeMillis() + 1000;
                    lastKey = key;
                    switch (key) {
                        case KEY_NUM7:	// PQRS
                            if (repeatCount < 4) {
                                nameBuffer[nameLength] = (char) key;
                                nameLength++;
                                break;
                            } else if (repeatCount == 4) {
                                nameBuffer[nameLength] = (char) key;
                                nameLength++;
                                break;
                            }
                            repeatCount = 0;
                            nameBuffer[nameLength] = (char) key;
                            nameLength++;
                            break;
                        // Key 8 cycles T, U, V, then '8' on the fourth tap (repeatCount 3), then
                        // back to T with the count reset.
                        case KEY_NUM8:	// TUV
                            if (repeatCount < 3) {
                                nameBuffer[nameLength] = (char) ('T' + repeatCount);
                                nameLength++;
                                break;
                            } else if (repeatCount == 3) {
                                nameBuffer[nameLength] = (char) key;
                                nameLength++;
                                break;
                            }
                            repeatCount = 0;
                            nameBuffer[nameLength] = 'T';
                            nameLength++;
                            break;
                        // Key 9 cycles W, X, Y, Z, then '9' on the fifth tap, then back to W.
                        case KEY_NUM9:	// WXYZ
                            if (repeatCount < 4) {
                                nameBuffer[nameLength] = (char) ('W' + repeatCount);
                                nameLength++;
                                break;
                            } else if (repeatCount == 4) {
                                nameBuffer[nameLength] = (char) key;
                                nameLength++;
                                break;
                            }
                            repeatCount = 0;
                            nameBuffer[nameLength] = 'W';
                            nameLength++;
                            break;
                        default: // ABC|DEF|GHI|JKL|MNO
                            if (repeatCount < 3) {
                                nameBuffer[nameLength] = (char) key;
                                nameLength++;
                            } else if (repeatCount == 3) {
                                nameBuffer[nameLength] = (char) key;
                                nameLength++;
                            } else {
                                repeatCount = 0;
                                nameBuffer[nameLength] = (char) key;
                                nameLength++;
                            }
                    }
                } else {
                    // A new character needs a free slot, so at most six are entered.
                    if (nameLength < maxNameLength) {
                        repeatCount = 0;
                        keyDeadline = System.currentTimeMillis() + 1000;
                        lastKey = key;
                        // First tap of 8 and 9 gives 'T' and 'W', 1 gives '-', and any other
                        // accepted key its own character, so '2' writes '2' and 'a' writes 'a'.
                        switch (key) {
                            case KEY_NUM8:
                                nameBuffer[nameLength] = 'T';
                                nameLength++;
                                break;
                            case KEY_NUM9:
                                nameBuffer[nameLength] = 'W';
                                nameLength++;
                                break;
                            case KEY_NUM1:
                                nameBuffer[nameLength] = '-';
                                nameLength++;
                                break;
                            default:
                                nameBuffer[nameLength] = (char) key;
                                nameLength++;
                        }
                    }
                }
            } else if (key == -8 || key == -7 || key == -23) { // DELETE
                // Expiring the deadline makes the next tap start a new character.
                if (nameLength > 0) {
                    nameLength--;
                    nameBuffer[nameLength] = ' ';
                    keyDeadline = System.currentTimeMillis();
                }
            } else if (key == -4) { // END MULTI-TAP
                keyDeadline = System.currentTimeMillis();
            } else if (key == -5 || key == -6) { // CONFIRM
                if (nameLength > 0) {
                    enteringName = false;
                }
            }
        }
    }

    /**
     * Creates the three players on first use, then applies volume: a level above 0 is set on each
     * player's VolumeControl (0 to 100 scale), while 0 stops all three. It does not start
     * playback; callers start sounds[0] when needed.
     */
    private void updateSounds() {
        if (sounds == null) {
            final String[] location = {"/bg.mid", "/attack.wav", "/die.wav"};

            sounds = new Player[3];
            for (int i = 0; i < sounds.length; i++) {
                try {
                    InputStream input = this.getClass().getResourceAsStream(location[i]);
                    // MIDI for the background track, WAV for the effects.
                    if (location[i].endsWith("mid")) {
                        sounds[i] = Manager.createPlayer(input, "audio/midi");
                    } else {
                        sounds[i] = Manager.createPlayer(input, "audio/x-wav");
                    }
                    // Realized up front so getControl can be used on them below.
                    sounds[i].realize();
                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println(" " + e.getMessage());
                }
            }
            // A loop count of -1 repeats the music without end.
            sounds[0].setLoopCount(-1);
        }
        if (volume > 0) {
            ((VolumeControl) sounds[0].getControl("VolumeControl")).setLevel(volume);
            ((VolumeControl) sounds[1].getControl("VolumeControl")).setLevel(volume);
            ((VolumeControl) sounds[2].getControl("VolumeControl")).setLevel(volume);
        } else {
            try {
                sounds[0].stop();
                sounds[1].stop();
                sounds[2].stop();
            } catch (MediaException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Creates the gallery store with one record of four false booleans (4 bytes), one per
     * wallpaper, and leaves the store open for startGame's finally to close. It also sets score to
     * 0.
     */
    private static void createGalleryRecord() {
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(stream);
        try {
            galleryStore = RecordStore.openRecordStore("AdventureGirl_GalleryImages", true);
            score = 0;
            out.writeBoolean(false);
            out.writeBoolean(false);
            out.writeBoolean(false);
            out.writeBoolean(false);
        } catch (Exception e) {
            System.out.println("caught in create new record store" + e);
        }
        final byte[] b = stream.toByteArray();
        try {
            galleryStore.addRecord(b, 0, b.length);
            out.close();
        } catch (RecordStoreException ex) {
            System.out.println("caught in adding the record to record store " + ex);
        } catch (IOException ex) {
            System.out.println(" caught here" + ex);
        }
    }

    /**
     * Marks wallpaper index as unlocked and rewrites record 1 with all four flags. Returns false
     * without writing when the flag was already set, so callers act once per wallpaper; after the
     * flag is set, only a serialising error returns false, and a store error is printed while true
     * is still returned.
     */
    private boolean unlockWallpaper(int index) {
        if (unlockedImages[index]) {
            return false;
        }
        unlockedImages[index] = true;

        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(stream);
        try {

            RecordStore.openRecordStore("AdventureGirl_GalleryImages", true);

        } catch (Exception e) {
            System.out.println(" caught in save" + e);
        }

        try {
            // Flags are written in index order, one byte each, the order loadGallery reads them
            // back in.
            for (int i = 0; i < unlockedImages.length; i++) {
                out.writeBoolean(unlockedImages[i]);
            }
        } catch (Exception ex) {
            System.out.println(" caught in save " + ex);
            return false;
        }
        final byte[] b = stream.toByteArray();
        try {
            galleryStore = RecordStore.openRecordStore("AdventureGirl_GalleryImages", true);
            galleryStore.setRecord(1, b, 0, b.length);
        } catch (Exception ex) {
            System.out.println("caught in adding the record to record store in save " + ex);
        }
        try {
            galleryStore.closeRecordStore();
            out.close();
        } catch (Exception ex) {
            System.out.println(" caught in save 0" + ex);
        }
        return true;
    }

    /**
     * Reads the four flags from record 1 into unlockedImages; on any error the flags keep their
     * earlier values, false at start-up.
     */
    private void loadGallery() {
        try {
            galleryStore = RecordStore.openRecordStore("AdventureGirl_GalleryImages", true);
        } catch (Exception ex) {
            System.out.println(" caught in load " + ex);
        }
        try {
            final ByteArrayInputStream byteIn = new ByteArrayInputStream(galleryStore.getRecord(1));
            final DataInputStream in = new DataInputStream(byteIn);
            for (int i = 0; i < unlockedImages.length; i++) {
                unlockedImages[i] = in.readBoolean();
            }
            galleryStore.closeRecordStore();
            in.close();
        } catch (RecordStoreException ex) {
            System.out.println(" caught in load 1" + ex);
        } catch (Exception ex) {
            System.out.println(" caught in load 2 " + ex);
        }
    }

    /**
     * Packs volume, vibration, level and score into the five-byte settings record and writes it as
     * record 1, adding it when the store is empty. Example: volume 66 with vibration on gives byte
     * 0 = 2 | 4 = 6, and score 1000 gives bytes 0xE8, 0x03, 0x00.
     */
    private void saveSettings() {
        // volume / 33 gives 0, 1, 2 or 3 (100 / 33 = 3), which fits the two low bits.
        settingsBytes[0] = (byte) (volume / 33);
        if (vibrationOn) {
            settingsBytes[0] = (byte) (settingsBytes[0] | 4);
        }
        settingsBytes[1] = (byte) level;
        settingsBytes[2] = (byte) (score);
        settingsBytes[3] = (byte) (score >>> 8);
        settingsBytes[4] = (byte) (score >>> 16);
        try {
            recordStore = RecordStore.openRecordStore("AdventureGirlDB", true);
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, settingsBytes, 0, 5);
            } else {
                recordStore.addRecord(settingsBytes, 0, 5);
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println("cant write into rs : " + e);
        }
    }

    /**
     * Reads records 1 to 5 into a new names array and the caller's scores array, filled in place.
     * Names are the first six bytes in the default encoding; scores are three bytes, low first, so
     * 0x10, 0x27, 0x00 gives 10000. If a read fails, entries read so far are kept, later names
     * stay null, and the array is still returned.
     */
    private String[] loadHighScores(int[] scores) {

        final String[] highScoreNames = new String[5];
        byte[] temp;
        try {
            recordStore = RecordStore.openRecordStore("AdventureGirlScoresDB", true);
            temp = recordStore.getRecord(1);
            highScoreNames[0] = new String(temp, 0, 6);
            scores[0] = (temp[6] & 0xff) | ((temp[7] << 8) & 0xff00) | ((temp[8] << 16) & 0xff0000);

            temp = recordStore.getRecord(2);
            highScoreNames[1] = new String(temp, 0, 6);
            scores[1] = (temp[6] & 0xff) | ((temp[7] << 8) & 0xff00) | ((temp[8] << 16) & 0xff0000);

            temp = recordStore.getRecord(3);
            highScoreNames[2] = new String(temp, 0, 6);
            scores[2] = (temp[6] & 0xff) | ((temp[7] << 8) & 0xff00) | ((temp[8] << 16) & 0xff0000);

            temp = recordStore.getRecord(4);
            highScoreNames[3] = new String(temp, 0, 6);
            scores[3] = (temp[6] & 0xff) | ((temp[7] << 8) & 0xff00) | ((temp[8] << 16) & 0xff0000);

            temp = recordStore.getRecord(5);
            highScoreNames[4] = new String(temp, 0, 6);
            scores[4] = (temp[6] & 0xff) | ((temp[7] << 8) & 0xff00) | ((temp[8] << 16) & 0xff0000);

            recordStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println("cant open scores recordStore " + e);
        }
        return highScoreNames;
    }

    /**
     * Inserts score, with the name in nameBuffer, into the five-entry table kept highest first.
     * Scores of 0 or less are not stored, and a score equal to an entry goes below it.
     */
    private void saveHighScore() {
        if (score <= 0) {
            return;
        }
        int i;
        int index = -1;
        int scores[] = new int[5];
        byte[][] temp = new byte[14][5];
        try {
            recordStore = RecordStore.openRecordStore("AdventureGirlScoresDB", true);
            temp[0] = recordStore.getRecord(1);
            scores[0] = (temp[0][6] & 0xff) | ((temp[0][7] << 8) & 0xff00) | ((temp[0][8] << 16) & 0xff0000);
            temp[1] = recordStore.getRecord(2);
            scores[1] = (temp[1][6] & 0xff) | ((temp[1][7] << 8) & 0xff00) | ((temp[1][8] << 16) & 0xff0000);
            temp[2] = recordStore.getRecord(3);
            scores[2] = (temp[2][6] & 0xff) | ((temp[2][7] << 8) & 0xff00) | ((temp[2][8] << 16) & 0xff0000);
            temp[3] = recordStore.getRecord(4);
            scores[3] = (temp[3][6] & 0xff) | ((temp[3][7] << 8) & 0xff00) | ((temp[3][8] << 16) & 0xff0000);
            temp[4] = recordStore.getRecord(5);
            scores[4] = (temp[4][6] & 0xff) | ((temp[4][7] << 8) & 0xff00) | ((temp[4][8] << 16) & 0xff0000);
            i = 4;
            // Scanning from the bottom up leaves index at the highest rank beaten: with scores
            // 900, 700, 500, 300, 100 and a new 600, index ends at 2.
            while (i >= 0) {
                if (score > scores[i]) {
                    index = i;
                }
                i--;
            }
            if (index != -1) {
                i = 4;
                // Moves entries down one place from the bottom to index, dropping the last; in the
                // example 500 and 300 move to places 3 and 4. The i == 0 break stops before
                // temp[-1] when index is 0.
                while (i > index - 1) {
                    System.arraycopy(temp[i - 1], 0, temp[i], 0, 14);
                    i--;
                    if (i == 0) {
                        break;
                    }
                }
                // The new entry: six name bytes, then the score low byte first.
                temp[index][0] = (byte) nameBuffer[0];
                temp[index][1] = (byte) nameBuffer[1];
                temp[index][2] = (byte) nameBuffer[2];
                temp[index][3] = (byte) nameBuffer[3];
                temp[index][4] = (byte) nameBuffer[4];
                temp[index][5] = (byte) nameBuffer[5];
                temp[index][6] = (byte) (score);
                temp[index][7] = (byte) (score >>> 8);
                temp[index][8] = (byte) (score >>> 16);

                // Only places from index down changed, so only records index + 1 to 5 are written
                // back.
                i = index;
                while (i < 5) {
                    recordStore.setRecord(i + 1, temp[i], 0, 14);
                    i++;
                }
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println("cant open scores recordStore for updation" + e);
        }
    }

    /**
     * Type 0 sets the height, the width of 'B' and a 6 px gap for wrapping.
     */
    private void setFontMetrics(int fontType) {
        if (fontType == 0) {
            fontHeight = normalFont.getHeight();
            fontCharWidth = normalFont.charWidth('B');
            fontGap = 6;
        }
    }

    /**
     * Maps a character to its frame in font.png and returns its type: 'A' to 'Z' use frames 0 to
     * 25, '0' to '9' frames 26 to 35, ':' frame 41, and anything else, spaces and lower case
     * included, frame 38 as charOther. The frame comes back through frameMapping[0].
     */
    private static int classifyChar(int ch, int[] frameMapping) {
        int charType = charOther;
        int frameNumber = 38; // FALLBACK FRAME
        if (ch >= 65 && ch <= 92) { // A-Z
            frameNumber = ch - 65;
            charType = charLetter;
        } else if (ch >= 48 && ch <= 57) { // 0-9
            frameNumber = ch - 22;
            charType = charDigit;
        } else if (ch == 58) { // ':'
            frameNumber = 41;
            charType = charColon;
        }
        frameMapping[0] = frameNumber;
        return charType;
    }

    /**
     * Sums each character's trimmed width, glyphSize less both gaps: a glyph with gaps 1 and 4
     * adds 7 px. It needs glyphGaps, so it runs only after drawBitmapText has built the table.
     */
    private int measureText(String text) {
        int textWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            final int[] frame = new int[1];
            classifyChar(ch, frame);
            int frameNumber = frame[0];
            textWidth += glyphSize - (glyphGaps[frameNumber][0] + glyphGaps[frameNumber][1]);
        }
        return textWidth;
    }

    /**
     * Draws text with the bitmap font, one 12 x 12 sprite frame per character, packing glyphs by
     * their trimmed widths. The first call loads both font images and measures every glyph's blank
     * columns from font.png's alpha; highlight picks the sprite cut from fontH.png.
     */
    private void drawBitmapText(Graphics g, String text, int x, int y, boolean highlight, int highlighted) {
        boolean debug = false;

        if (glyphGaps == null) {
            try {
                fontImage = Image.createImage("/font.png");
                fontSprite = new Sprite(fontImage, glyphSize, glyphSize);
                fontHighlightImage = Image.createImage("/fontH.png");
                fontHighlightSprite = new Sprite(fontHighlightImage, glyphSize, glyphSize);
                glyphGaps = new int[42][2];
                final int[] rgbArray = new int[glyphSize * glyphSize];
                // Frames run left to right in rows of imageWidth / 12: with a 120 px wide image,
                // frame 13 sits at (36, 12).
                final int rowMax = fontImage.getWidth() / glyphSize;
                for (int i = 0; i < 42; i++) {
                    int left = (i * glyphSize) % fontImage.getWidth();
                    int top = (i / rowMax) * glyphSize;
                    fontImage.getRGB(rgbArray, 0, glyphSize, left, top, glyphSize, glyphSize);
                    System.out.println("initFSAdjustments: frame(" + i + ") (top, left): (" + left + ", " + top + ")");
                    int leftGap = glyphSize;
                    int rightGap = 0;
                    int index = 0;
                    // Finds the leftmost and rightmost columns with any non-transparent pixel.
                    for (int row = 0; row < glyphSize; row++) {
                        for (int col = 0; col < glyphSize; col++) {
                            int colour = rgbArray[ row * glyphSize + col];
                            int alpha = colour >>> 24;
                            if (alpha > 0) {
                                if (col < leftGap) {
                                    leftGap = col;
                                }
                                if (col > rightGap) {
                                    rightGap = col;
                                }
                            }
                            if (i == 0) {
                                rgbArray[ index++] = colour;
                            }
                        }
                    }
                    // A fully transparent frame gets gaps 0 and 0, the full 12 px advance.
                    if (leftGap == glyphSize) {
                        leftGap = 2;
                        rightGap = glyphSize;
                    }
                    // The left gap keeps 2 px of margin: opaque columns 3 to 8 give gaps 1 and 4.
                    glyphGaps[i][0] = leftGap - 2;
                    glyphGaps[i][1] = glyphSize - rightGap;
                    // DEBUG
                    int charType = charOther;
                    int ch = 0;
                    int base = 0;
                    // Builds a label only for the log line below; nothing here affects drawing.
                    if (i < 26) {
                        charType = charLetter;
                    } else if (i < 36) {
                        charType = charDigit;
                    } else if (i == 41) {
                        charType = charColon;
                    }
                    if (charType == charLetter) {
                        ch = i;
                        base = 'A';
                    } else if (charType == charDigit) {
                        ch = i;
                        base = 22;
                    } else if (charType == charColon) {
                        ch = 0;
                        base = ':';
                    } else {
                        ch = 0;
                        base = ' ';
                    }
                    System.out.println("initFSAdjustments: frame(" + i + ") char(" + (char) (base + ch) + ") leftGap(" + (leftGap) + ") , rightGap(" + (glyphSize - rightGap) + ") visibleWidth(" + (rightGap - leftGap) + ")");
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                System.out.println("Exception in Bitmap font :" + ex.getMessage());
            }
            debug = true;
        } else {
            // When the tables exist, the string is measured first so each glyph is shifted left by
            // half the total width, centring the text on x.
            textCentreOffset = measureText(text);
        }
        Sprite font = (highlight) ? fontHighlightSprite : fontSprite;
        if (debug) {
            System.out.println("displayString(" + text + ")");
        }
        int textWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            final int[] frame = new int[1];
            final int charType = classifyChar(ch, frame);
            int frameNumber = frame[0];
            // Pen advance: back up by the left gap, draw, then move on by 12 less the right gap;
            // from 0, gaps 1 and 4 put the glyph at -1 and the pen at 7, matching measureText.
            int homeX = textWidth - glyphGaps[frameNumber][0];
            font.setPosition(x + homeX - textCentreOffset / 2, y);
            //letterwidth
            int letterWidth = glyphSize - (glyphGaps[frameNumber][1]);
            //strWidth for the whole string
            textWidth = homeX + letterWidth;
            if (debug) {
                System.out.println("displayString: ch(" + (int) ch + ") frame(" + frameNumber + ") charType(" + charType + ") letterWidth(" + letterWidth + ") strWidth(" + textWidth
                        + ") leftGap(" + glyphGaps[frameNumber][0] + "), rightGap(" + glyphGaps[frameNumber][1] + ")");
            }
            // Only letters, digits and the colon are painted; other characters only move the pen.
            if (charType == charLetter) {
                font.setFrame(frameNumber);
                font.paint(g);
            } else if (charType == charDigit) { // 0-9
                font.setFrame(frameNumber);
                font.paint(g);
            }
            if (charType == charColon) { // :
                font.setFrame(frameNumber);
                font.paint(g);
            }
        }
    }

    /**
     * Tiles a panel from block.png's nine 20 x 20 frames: corners 0, 2, 6, 8, edges 1, 3, 5, 7,
     * centre 4. Columns are fixed from x 40 to 260 (twelve tiles, 240 px); rows run from y to y +
     * 20 * height, so height 7 from y 75 puts the bottom row at y 215.
     */
    private void drawFrame(Graphics g, int x, int y, int width, int height) {
        // The sprite is created on first use.
        if (blockSprite == null) {
            try {
                blockSprite = new Sprite(Image.createImage("/block.png"), 20, 20);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        /* TOP-LEFT */  blockSprite.setFrame(0);
        blockSprite.setPosition(40, y);
        blockSprite.paint(g);
        /* TOP-RIGHT */ blockSprite.setFrame(2);
        blockSprite.setPosition(260, y);
        blockSprite.paint(g);
        /* LEFT-BOTTOM */blockSprite.setFrame(6);
        blockSprite.setPosition(40, y + 20 * height);
        blockSprite.paint(g);
        /* RIGHT-BOTOM */ blockSprite.setFrame(8);
        blockSprite.setPosition(260, y + 20 * height);
        blockSprite.paint(g);
        int i, j;
        for (i = 10; i > 0; --i) {
            /* TOP */   blockSprite.setFrame(1);
            blockSprite.setPosition(40 + i * 20, y);
            blockSprite.paint(g);
            /* BOTTOM */  blockSprite.setFrame(7);
            blockSprite.setPosition(40 + i * 20, y + 20 * height);
            blockSprite.paint(g);
        }
        for (j = height - 1; j > 0; --j) {
            /* LEFT */ blockSprite.setFrame(3);
            blockSprite.setPosition(40, y + j * 20);
            blockSprite.paint(g);
            /* RIGHT */blockSprite.setFrame(5);
            blockSprite.setPosition(260, y + j * 20);
            blockSprite.paint(g);
        }
        /* CENTER */ blockSprite.setFrame(4);
        for (i = 10; i > 0; --i) {
            for (j = height - 1; j > 0; --j) {
                blockSprite.setPosition(40 + i * 20, y + j * 20);
                blockSprite.paint(g);
            }
        }
    }

    /**
     * Splits str into wrappedLines and returns the line count. Width is estimated as characters
     * times the width of 'B' from setFontMetrics; a '~' forces a break and is dropped, and a line
     * reaching maxWidth is cut after its last space or . ! ? , - = mark, or before its last
     * character if it has none. With 'B' 8 px wide and maxWidth 300, a line is cut at 38
     * characters, as 38 * 8 = 304.
     */
    private int wrapText(String str, int maxWidth, int horizontalGap) {
        int maxLines = 150;
        String line = "";
        setFontMetrics(0);
        wrappedLines = new String[maxLines];
        int lineNumber = 0;
        int lastSpaceIndex = 0;
        int lastSpaceLineIndex = 0;
        char ch;
        int lineWidth;
        int charsInLine = 0;
        for (int i = 0; i < str.length(); i++) {
            ch = str.charAt(i);
            charsInLine++;
            line = line + str.charAt(i);
            lineWidth = line.length() * fontCharWidth;
            if (ch == ' ' || ch == '.' || ch == '!' || ch == '?' || ch == ',' || ch == '-' || ch == '=') {
                lastSpaceIndex = i;
                lastSpaceLineIndex = charsInLine;
            }
            // A '~' stores the text before it as a line, but one at the start of a line adds
            // nothing, so '~~' breaks once and '~ ~' is needed for a blank line.
            if (ch == '~') {
                if (charsInLine != 1) {
                    if (line.length() > 0) {
                        wrappedLines[lineNumber] = line.substring(0, line.length() - 1);
                    } else {
                        wrappedLines[lineNumber] = "";
                    }
                    lineNumber++;
                }
                line = "";
                charsInLine = 0;
                lastSpaceLineIndex = 0;
            }
            // The end of the string also enters here: whatever is left is stored as the last line
            // and counted.
            if (lineWidth >= maxWidth || i >= str.length() - 1) {
                if (lastSpaceLineIndex <= 0) {
                    if (lineWidth < maxWidth) {
                        wrappedLines[lineNumber] = line.substring(0, line.length());
                        return ++lineNumber;
                    } else {
                        if (line.length() > 0) {
                            wrappedLines[lineNumber] = line.substring(0, line.length() - 1);
                        } else {
                            wrappedLines[lineNumber] = "";
                        }
                        // Hard break: stepping i back puts the last character back, so it starts
                        // the next line.
                        i--;
                        lineNumber++;
                        line = "";
                        charsInLine = 0;
                        lastSpaceLineIndex = 0;
                    }
                } else {
                    if (lineWidth < maxWidth) {
                        wrappedLines[lineNumber] = line.substring(0, line.length());
                        return ++lineNumber;
                    } else {
                        wrappedLines[lineNumber] = line.substring(0, (lastSpaceLineIndex));
                        // Soft break: the line keeps text up to and including the break character,
                        // and i moves to that character so scanning resumes right after it.
                        i = lastSpaceIndex;
                        lineNumber++;
                        line = "";
                        charsInLine = 0;
                        lastSpaceLineIndex = 0;
                    }
                }
            }
        }
        return lineNumber;
    }

    /**
     * Draws visibleLineCount lines from scrollLine, centred on xCenter and spaced fontHeight + 10
     * apart; visibleLineCount is maxHeight over that spacing, e.g. 140 / 24 = 5 for a 14 px font.
     * fontHeight comes from wrapText's setFontMetrics call, so wrapText must run first; null slots
     * are skipped.
     */
    private void drawWrappedText(int xCenter, int y, int anchor, int horizontalPadding, int textColour, int maxHeight) {
        graphics.setColor(0xFEFEB6);
        int lineHeight = fontHeight + 10;
        visibleLineCount = maxHeight / lineHeight;
        for (int i = scrollLine; i < scrollLine + visibleLineCount; ++i) {
            if (wrappedLines[i] != null) {
                graphics.setColor(0xFEFEB6);
                graphics.drawString(wrappedLines[i], xCenter, y + (i - scrollLine) * lineHeight, Graphics.TOP | Graphics.HCENTER);

            }
        }
    }

    /**
     * Draws icons in the bottom corners, 2 px in, adding the view's world origin so they stay put
     * while the camera scrolls; a null image leaves its corner empty.
     */
    private static void drawSoftKeys(Image leftKey, Image rightKey) {
        int dx = -graphics.getTranslateX();
        int dy = -graphics.getTranslateY();

        if (leftKey != null) {
            graphics.drawImage(leftKey, dx + 2, dy + screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
        }
        if (rightKey != null) {
            graphics.drawImage(rightKey, dx + screenWidth - 2, dy + screenHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    /**
     * Sets the level length to 9360, which setupLevel and the camera read, and passes the level to
     * the player.
     */
    private void resetRun() {
        levelWidth = 9360;
        player.setStage(level);
    }

    /**
     * Draws the sun and the scrolling landscape. The clip is set to the current view in world
     * coordinates; the sun is drawn at the view's left edge so it stays still on screen, while 13
     * copies of background.png, 720 px apart, cover 13 * 720 = 9360 px, the whole level.
     */
    private void drawBackground() {
        int dx = -graphics.getTranslateX();
        int dy = -graphics.getTranslateY();
        graphics.setClip(dx, dy, screenWidth, screenHeight);
        graphics.drawImage(sunImage, dx, 0, Graphics.LEFT | Graphics.TOP);
        for (int i = 0; i < 13; i++) {
            graphics.drawImage(backgroundImage, 720 * i, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
        }
    }

    /**
     * Linear congruential step kept to 24 bits, returning its upper 16 bits modulo i: results lie
     * in 0 to i - 1 for i > 0, so nextRandom(5) gives 0 to 4, and an i of 0 throws
     * ArithmeticException.
     */
    private static int nextRandom(int i) {
        randomSeed = (randomSeed * 0xDEECE66D + 11) & 0xffffff;
        return (randomSeed >>> 8) % i;
    }
}
