/*
 * Runs a Java ME game on one full-screen canvas: it loads resources, builds the menus, plays
 * levels through a LevelScreen and keeps progress in a record store. run() moves through numbered
 * phases on its own thread: phase 1 starts that thread, phase 2 loads data, texts and saved
 * settings and builds the menus, phase 3 pumps menu keys and repaints, phase 4 loads a level and
 * phase 5 ticks it until it finishes or is paused. Key events arrive on the system thread;
 * keyPressed handles actor, level and page cycling itself and otherwise leaves the key in
 * pendingKey for the worker loop. Menu selections come back through handleCommand, which builds
 * screens and switches them with setCurrentScreen, whose static state value decides what paint
 * draws.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameScreen
        extends GameCanvas implements Runnable {

    /**
     * Set by the constructor so static code can reach the single canvas; a second instance would
     * replace it.
     */
    public static GameScreen instance = null;

    // Picture ids shown beside the entries of the instructions pages, in order.
    private static final byte[] sortOrder = {0, 2, 3, 1, 8, 11, 8, 11, 6, 9, 10, 4, 5, 7};

    /**
     * Holds the last total-score row that drawStats built while gameStarted was set.
     */
    private static Widget statItem;
    public static int screenWidth;
    /**
     * First of five string tables that loadTexts reads in a fixed order from the active language's
     * text file; texts, levelInfo, labels, extraTexts and tipTexts are all replaced together on
     * each language change.
     */
    public static String[] texts;
    public static GMIDlet midlet;
    public static LevelScreen gameSession;

    public final Display display;

    // --- Menu commands ---
    public Widget playMenuItem;
    public Widget backItem;
    public Widget newGameItem;
    public Widget randomItem;
    public Widget continueItem;
    public Widget selectItem;
    public Widget instructionsItem;
    public Widget cancelItem;
    public Widget creditsItem;
    public Widget aboutItem;
    public Widget highScoresItem;
    public Widget hintItem;
    public Widget menuCommand;
    public Widget returnItem;
    public Widget optionsItem;
    public Widget bonusItem;
    public Widget shopItem;
    public Widget vibrationItem;

    // --- Game state ---
    public static int savedLevel;
    /**
     * savedLevel, savedActor, savedFreeMode, savedGameStarted and savedStats hold the player's
     * choice when a level with a levelLocks entry first detours through the shopItem level;
     * handleCommand sets the first two back to -1 whenever a new run starts from a menu item.
     */
    public static int savedActor;
    /**
     * Index into tipTexts for each level, read from tag 10 of the main data file; it stays null
     * when that tag is absent, and buildMenu then shows no tip.
     */
    private static byte[] tipIndices;
    /**
     * Earliest time at which phase 4 may start the loaded level; buildMenu moves it five seconds
     * ahead whenever it shows a tip or the shop message, so the loading screen stays up at least
     * that long.
     */
    private long pauseUntil;

    public static boolean savedFreeMode;
    public static boolean savedGameStarted;
    public static byte[] savedStats;

    /**
     * Time after which the menu loop replays sound 0; updateTick sets it one second after the
     * canvas is shown again, and hideNotify and the loop itself put Long.MAX_VALUE back, which
     * switches it off.
     */
    public long idleDeadline = Long.MAX_VALUE;
    public Widget levelsItem;
    public Widget startGameItem;
    private Widget scoresItem;
    private Widget clearScoresItem;
    private Widget hintBackItem;
    private Widget soundItem;
    private Widget levelSortItem;
    private Widget languageItem;

    /**
     * Number of languages whose text file exists; after loading, langCodes[0] to
     * langCodes[langIndex - 1] hold those codes. It stays -1 until the language list is read.
     */
    public static int langIndex = -1;
    /**
     * Index into langCodes of the active language; -1 means no stored choice, which makes run pick
     * one from the device locale and show the language list first.
     */
    public static int langChoice = -1;
    public static String[] langCodes;
    /**
     * Suffix of the font resource that is loaded: empty for the default font or a
     * language-specific value set by chooseFontSuffix; null before any font is loaded.
     */
    public static String fontSuffix;
    public static Thread gameThread;

    /**
     * Key code passed from keyPressed on the event thread to the worker loop; the loop reads it
     * and sets it back to 0, so two presses between ticks are seen as one.
     */
    public int pendingKey;
    public long showStartTime;
    /**
     * Non-zero from hideNotify until updateTick notices it; showStartTime is 0 while hidden and is
     * set again by showNotify.
     */
    public long hideTime;
    /**
     * Used only as the monitor for the 100 ms timed waits in the worker loop and in updateTick.
     */
    private final Object lock;
    /**
     * LevelScreen state written after each won level of a run, restored when a new game starts and
     * saved by saveProgress as a length-prefixed block; null when there is none.
     */
    private byte[] savedState;
    public Widget helpItem;
    public Widget confirmItem;
    public MenuList mainMenu;
    public MenuList optionsMenu;
    public MenuList currentScreen;
    private MenuList languageMenu;
    /**
     * Screen mode read by paint: -1 before the menus exist, -3 while the splash bitmap shows, -2
     * while drawSplash draws, 1 while a level is playing and 2 for menus.
     */
    public static int state = -1;
    private MenuList previousScreen;
    private MenuList overlayScreen;
    public MenuList settingsScreen;
    public Widget resumeItem;
    public Widget exitItem;
    public static int currentLevel;
    private Image splashImage;
    /**
     * Current phase of run(); starts at 1 and -1 ends the loop and the MIDlet.
     */
    public int runPhase;
    public static String[] labels;
    public static String[] levelInfo;
    public static String[] extraTexts;
    public static String[] tipTexts;
    /**
     * Chooses where openLevelStream reads from: 1 means bundled resources, any other value the
     * "le" record store; run sets it to 1 at the start of loading.
     */
    public static int loadingMode;
    public static Random random;
    public static long baseTime;
    public static long playTime;
    public static short saveVersion;
    public static int viewOffsetX;
    /**
     * Starts at 1 and is replaced during loading by the count from the main data file minus the
     * trailing levels reached only through levelLocks, so afterwards it counts the levels the
     * player can choose.
     */
    public static int levelCount = 1;
    public static byte[][] segmentData;
    public static byte[][] extraData;
    private int[] levelScores;
    private int[] bonusScores;
    private long[] highScoreTimes;
    private String[] highScoreNames;
    private MenuList pendingScreen;
    public static int loadingProgress;
    public static int selectedActor = 0;
    public static int actorCount = 5;
    public MenuList levelSelectScreen;

    public static String[] actorNames;
    public static byte[] sceneData;
    private int frameTick;
    /**
     * When set, drawStat hides the matching value on every third frameTick; setCurrentScreen
     * clears both flags on return to the main menu.
     */
    public static boolean blinkTime;
    public static boolean blinkSpeed;
    /**
     * Number of runs in which every level was completed; finishLevel raises it and uses it to pick
     * the closing message, and it takes part in the actor lock check.
     */
    public static short streak;
    /**
     * One bit per level won in the current run, bit n for level n; as a short it can hold 16
     * levels. finishLevel checks it against levelCount to detect a full run and clears it
     * afterwards.
     */
    private short completedMask;
    /**
     * Highest level index the player may start; levels above it are drawn with a lock image and
     * get no left item on the level screen.
     */
    public int maxLevel;
    /**
     * Actors with an index above this value count as locked when gameStarted is set or streak is
     * not positive.
     */
    public static byte unlockedActors = 1;
    public MenuList levelMenu;
    private String savedHintText;
    public static boolean gameStarted;
    public static int selectedScore;
    public static boolean bonusMode;
    public static long totalScore;
    public boolean levelWon;
    /**
     * Per-level tables from the main data file: the background resource number, the value passed
     * with it to loadImageFrames, and the number put into bonus-mode titles.
     */
    public static byte[] backgroundIds;
    public static byte[] backgroundLengths;
    public static byte[] levelIcons;
    /**
     * One entry per playable level: -1 or an offset from levelCount that gives the extra level run
     * through shopItem; its largest value decides how many trailing levels are removed from
     * levelCount.
     */
    private static byte[] levelLocks;
    private static byte maxLevelIndex;

    /**
     * 0 until the first paint, which then caches the canvas size and its centre.
     */
    public static int canvasWidth = 0;
    public static int canvasHeight;
    public static int centerX;
    public static int centerY;
    /**
     * Collects the three keys typed after '#' while cheatActive is set.
     */
    private StringBuffer keyBuffer;
    private boolean cheatActive;
    private static boolean debugOn = false;
    /**
     * Pages of the credits screen built by showTextScreen with kind 5; itemListIndex is the page
     * shown. setCurrentScreen drops them when a paging screen is left.
     */
    private Vector[] itemLists;
    private int itemListIndex;
    /**
     * Set while screens or the selected actor are being swapped; paint returns without drawing
     * while it is true.
     */
    public boolean busy;
    public static String portalUrl = null;
    private Widget portalItem;
    private MenuList portalScreen;
    public static int demoTimer;
    /**
     * Four counters, one per stat type, advanced by drawStat; cleared when another actor is picked
     * or a new actor screen is built.
     */
    private byte[] statCounters;
    public static int langCode;
    public static boolean demoMode;
    public static String demoMessage;
    public Widget demoItem;
    public static String demoUrl;
    private String scoreText;

    /**
     * Parts of each vector object as loadVectorObjects decoded them; drawVectorObject also writes
     * the last screen point into type 6 parts.
     */
    public static short[][][] vectorObjects;
    /**
     * Type 6 parts that drawVectorObject met while they held the 32001 marker; flushPolys writes
     * the marker back into each of them and empties the queue.
     */
    public static short[][] pendingPolys;
    public static short pendingCount;
    /**
     * Colour that far-away vector objects fade towards in drawVectorObject; each channel is in
     * 0..255.
     */
    public static int fogRed = 10;
    public static int fogGreen = 10;
    public static int fogBlue = 10;
    public Image logoImage;
    public Image backgroundImage;

    /**
     * Passing false to GameCanvas keeps key events flowing to keyPressed and keyReleased. No
     * thread starts here; start() and run() do that.
     */
    public GameScreen(GMIDlet midlet) {
        super(false);
        new Object();
        this.lock = new Object();
        this.runPhase = 1;
        this.maxLevel = 1;
        this.keyBuffer = new StringBuffer(3);
        this.itemListIndex = 0;
        // Shared Graphics used by every drawing helper; paint fetches it again on each frame.
        GMIDlet.graphics = getGraphics();
        GameScreen.midlet = midlet;
        this.display = Display.getDisplay(midlet);
        // Seeded from the clock; used for the random level choice and for random tips.
        random = new Random(System.currentTimeMillis());
        instance = this;
    }

    /**
     * Turns a high-score value into text for the score list as a plain decimal number, so 1250
     * becomes "1250".
     */
    public static final String formatTime(long time) {
        String text = Long.toString(time);
        return text;
    }

    /**
     * Draws one frame into the off-screen buffer and pushes it with flushGraphics. It is called by
     * the worker thread and from key handling, and being synchronized the two cannot draw at once.
     * Exceptions are swallowed, so a drawing error only loses that frame.
     */
    public final synchronized void paint() {
        GMIDlet.graphics = getGraphics();
        // busy is set while setCurrentScreen or keyPressed swap screens or actors, so half-changed
        // state is never drawn.
        if (this.busy) {
            return;
        }

        try {
            // Canvas size and centre are measured once, on the first frame, and reused by every
            // screen builder.
            if (canvasWidth == 0) {
                canvasWidth = getWidth();
                canvasHeight = getHeight();
                centerX = canvasWidth >> 1;
                centerY = canvasHeight >> 1;
            }

            // Removes any translation left by a previous frame or by a screen's own paint, so
            // drawing starts from the top-left corner.
            GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(),
                    -GMIDlet.graphics.getTranslateY());
            GMIDlet.graphics.setClip(0, 0, canvasWidth, canvasHeight);

            // state picks the view: the drawn splash, the level itself, the splash bitmap on
            // white, or a menu screen.
            if (state == -2) {
                drawSplash();
            } else if (state == 1) {
                gameSession.paint();
            } else if (state == -3) {
                if (splashImage != null) {
                    GMIDlet.graphics.setColor(0xFFFFFF);
                    GMIDlet.graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                    GMIDlet.drawImage(splashImage, centerX, centerY, 3);
                }
            } else {
                // Before the menus exist (state -1), once the image table is set up, only a black
                // background is drawn.
                if (state == -1 && GMIDlet.images != null) {
                    GMIDlet.graphics.setColor(0);
                    GMIDlet.graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                } else if (this.currentScreen != null) {
                    GMIDlet.graphics.setColor(0);
                    GMIDlet.graphics.fillRect(0, 0, canvasWidth, canvasHeight);

                    int bottomY;
                    // Screens without bit 0x40, and every screen in bonus mode, get a 19-pixel
                    // header bar and a 16-pixel footer bar; bottomY marks where the usable area
                    // ends.
                    if ((this.currentScreen.flags & 0x40) == 0 || bonusMode) {
                        bottomY = canvasHeight - 16;
                        GMIDlet.graphics.setColor(0x072B4C);
                        GMIDlet.graphics.fillRect(0, 0, canvasWidth, 19);
                        GMIDlet.graphics.fillRect(0, bottomY, canvasWidth, canvasHeight - bottomY);
                    } else {
                        bottomY = canvasHeight;
                    }

                    if ((this.currentScreen.flags & 0x40) == 0 || bonusMode) {
                        GMIDlet.drawImageAt(0, centerX, 1, 17);
                    }

                    // Layout is computed once per screen: heightOverride stays negative until this
                    // block fills in offsetY and heightOverride from the flag bits. Example for
                    // the default branch on a 208-pixel canvas with a 12-pixel font: offsetY 20
                    // and heightOverride 208 - 20 + 12 - 16 = 184; with bit 0x400 it would be 208
                    // - 20 - 5 - 16 = 167.
                    if (this.currentScreen.heightOverride < 0) {
                        currentScreen.offsetY = (this.currentScreen.flags & 0x200) != 0 ? 28
                                : 20;

                        if ((this.currentScreen.flags & 0x400) != 0) {
                            this.currentScreen.heightOverride = canvasHeight
                                    - this.currentScreen.offsetY - 5 - 16;
                        } else if ((this.currentScreen.flags & 0x1000) != 0) {
                            // With bit 0x1000 the list starts below the level picture: 28 pixels,
                            // plus the height of image 51, plus 14.
                            this.currentScreen.offsetY = 28
                                    + GMIDlet.getImageHeight(51);
                            this.currentScreen.offsetY += 14;
                            this.currentScreen.heightOverride = bottomY
                                    - this.currentScreen.offsetY
                                    - 4;
                        } else if ((this.currentScreen.flags & 0x4000) != 0) {
                            // With bit 0x4000 the list starts two pixels lower and runs to
                            // bottomY, which skips the footer when one is drawn.
                            this.currentScreen.offsetY += 2;
                            this.currentScreen.heightOverride = bottomY
                                    - this.currentScreen.offsetY;
                        } else {
                            this.currentScreen.heightOverride = canvasHeight
                                    - this.currentScreen.offsetY
                                    + GMIDlet.getFontHeight(2) - 16;

                            // Bit 0x8000 gives 12 more pixels and bit 0x100 four fewer; only one
                            // of them applies.
                            if ((this.currentScreen.flags & 0x8000) != 0) {
                                this.currentScreen.heightOverride += 12;
                            } else if ((this.currentScreen.flags & 0x100) != 0) {
                                this.currentScreen.heightOverride -= 4;
                            }
                        }
                        // The selection is reset after the layout changes so it falls inside the
                        // new height.
                        this.currentScreen.selectFirst();
                    }

                    // Bit 8 marks the actor screen: the chosen actor is drawn in a panel 30 pixels
                    // wider than its sprite bounds, with its name above and four stat rows below.
                    if ((this.currentScreen.flags & 8) != 0) {
                        int spriteWidth = -Actor.actorTable[selectedActor].getMinX()
                                + Actor.actorTable[selectedActor].getMaxX();
                        int spriteHeight = -Actor.actorTable[selectedActor].getMinY()
                                + Actor.actorTable[selectedActor].getMaxY();

                        // Shift binds after subtraction, so this is (canvasWidth - spriteWidth -
                        // 30) / 2, which centres the panel.
                        int panelX = canvasWidth - (spriteWidth + 30) >> 1;
                        int rowY = this.currentScreen.offsetY - 4;
                        int panelW = spriteWidth + 30;
                        int panelH = spriteHeight;

                        int labelX = panelX;
                        labelX -= 8;
                        rowY -= 4;
                        GMIDlet.drawText(2, actorNames[selectedActor],
                                labelX, rowY + 2, 20);

                        rowY += 2;
                        // Positioning or advancing an actor may throw; the error is ignored so the
                        // rest of the screen still draws.
                        try {
                            Actor.actorTable[selectedActor].setPosition(panelX
                                    + (panelW >> 1), rowY + panelH);
                            Actor.actorTable[selectedActor].updateFrame();
                        } catch (Exception e) {
                        }

                        if (this.currentScreen == this.levelSelectScreen) {
                            // Arrows are drawn only when there is more than one actor and only
                            // while MenuList.frame is below 5.
                            if ((actorCount > 1) && (MenuList.frame < 5)) {
                                int arrowW = GMIDlet
                                        .getImageWidth(9);
                                GMIDlet.drawTile(9, panelX - arrowW
                                        + 3, rowY
                                        + (panelH >> 1), 4, 1, 2, 0);
                                GMIDlet.drawTile(9, panelX + panelW
                                        + (arrowW >> 1), rowY
                                        + (panelH >> 1), 4, 1, 3, 0);
                            }

                            GMIDlet.graphics.setClip(0, 0, canvasWidth,
                                    canvasHeight);

                            // Same lock rule as keyPressed: a locked actor gets the lock image at
                            // the panel's lower right.
                            if ((selectedActor > unlockedActors)
                                    && ((gameStarted) || (streak <= 0))) {
                                GMIDlet.drawImageAt(15, panelX
                                        + panelW, rowY + panelH, 40);
                            }

                        }

                        // (canvasWidth - 119) / 2 centres the block of stat rows.
                        int statX = canvasWidth - 119 >> 1;
                        int statY = rowY + (panelH + 12);

                        this.frameTick += 1;

                        // Each drawStat call returns the y of the next row. The speed and time
                        // values are hidden on every third frameTick while their blink flag is
                        // set; with the flag clear the condition is always true.
                        statY = drawStat(statX, statY, 24, 1, "km/h",
                                !blinkSpeed || blinkSpeed && this.frameTick % 3 != 0);
                        statY = drawStat(statX, statY, 25, 0, "s", true);
                        statY = drawStat(statX, statY, 26, 2, null, true);
                        statY = drawStat(statX, statY, 27, 3, null,
                                !blinkTime || blinkTime && this.frameTick % 3 != 0);
                    } else if (((this.currentScreen.flags & 0x1000) != 0)
                            && (GMIDlet.images[51] != null)) {
                        // Level screens (bit 0x1000) show the level number, the picture in image
                        // slot 51 on a dark band, a lock and hint for levels above maxLevel,
                        // arrows on the level menu and the best score at the bottom right.
                        int imageW = GMIDlet.getImageWidth(51);
                        int imageH = GMIDlet.getImageHeight(51);
                        int leftX = centerX - (imageW >> 1) + 2;
                        int rightX = this.currentScreen.width - 2;

                        GMIDlet.drawText(2, new StringBuffer()
                                .append(texts[36]).append(" ")
                                .append(currentLevel + 1).toString(),
                                11, 26, 20);

                        GMIDlet.graphics.setClip(0, 0, canvasWidth,
                                canvasHeight);
                        GMIDlet.graphics.setColor(0x09203B);
                        GMIDlet.graphics.fillRect(7, 36, rightX - 7, imageH);
                        GMIDlet.drawImageAt(51, leftX, 36, 20);

                        // Levels beyond maxLevel get the lock image centred over the picture.
                        if (currentLevel > maxLevel) {
                            GMIDlet.drawImageAt(15, centerX,
                                    36 + (imageH >> 1)
                                            - (GMIDlet.getImageHeight(15) >> 1), 17);

                            // texts[37] is emptied by handleCommand and keyPressed for open
                            // levels, so the hint only shows for locked ones; its lines are
                            // stacked upwards from 26 pixels above the screen height.
                            String[] hint = MenuList.wrapText(texts[37], rightX - 7, 2);
                            int lineH = GMIDlet.getFontHeight(2) + 1;
                            for (int i = 0; i < hint.length; i++) {
                                GMIDlet.drawText(2, hint[i], centerX, this.currentScreen.height
                                        - 26 - (hint.length - i) * lineH, 17);
                            }
                        }

                        // Browse arrows appear only on the level menu, not on a level screen
                        // reached through continue or new game, and flash with MenuList.frame like
                        // the actor arrows.
                        if ((this.currentScreen == this.levelMenu)
                                && (MenuList.frame < 5)) {
                            int arrowW = GMIDlet
                                    .getImageWidth(9);
                            int halfArrowW = arrowW >> 1;

                            GMIDlet.drawTile(9, leftX - arrowW,
                                    36 + (imageH >> 1) - 3, 4, 1,
                                    2, 0);
                            GMIDlet.drawTile(9, leftX + imageW + halfArrowW,
                                    36 + (imageH >> 1) - 3, 4, 1,
                                    3, 0);
                        }

                        // scoreText is rebuilt by buildLevelScreen and by level browsing in
                        // keyPressed.
                        GMIDlet.drawText(2,
                                scoreText,
                                screenWidth - 4,
                                this.currentScreen.height - 24, 24);
                    } else if ((this.currentScreen.flags & 0x40) != 0) {
                        GMIDlet.graphics.setClip(0, 0, canvasWidth,
                                canvasHeight);

                        // Width in 1/16-pixel fixed point: on a 176-pixel canvas with
                        // loadingProgress 50, 2816 / 100 = 28, 28 * 50 = 1400, and 1400 >> 4 = 87
                        // pixels.
                        int barW = (canvasWidth << 4) / 100
                                * loadingProgress >> 4;

                        GMIDlet.graphics.setColor(0xF89C32);

                        GMIDlet.graphics.fillRect(0, bottomY - 4, barW,
                                4);
                    }

                    // The screen paints with its origin one pixel in from the left edge.
                    GMIDlet.graphics.translate(1 - GMIDlet.graphics.getTranslateX(), 0);
                    this.currentScreen.paint(GMIDlet.graphics);
                }
            }

            GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(),
                    -GMIDlet.graphics.getTranslateY());
        } catch (Exception e) {
        }

        // Flushing sits in its own try so a failure while drawing still pushes whatever was drawn.
        try {
            flushGraphics();
        } catch (Exception e) {
        }
    }

    /**
     * Draws one stat row: labels[index] at x and, when show is true, the value at x + 97. The
     * value comes from LevelScreen.computeStat and is converted by type: type 1 gives limit +
     * limit/10*12/10, then times 5/2, so 50 gives 56 and then 140; type 0 gives 11 - limit/10, so
     * 30 gives 8; other types are shown unchanged. Returns the y of the next row.
     */
    private final int drawStat(int x, int y, int index, int type,
            String suffix, boolean show) {
        GMIDlet.graphics.setClip(0, 0, canvasWidth, canvasHeight);

        int limit = LevelScreen.computeStat(type, false);
        int displayValue = limit;

        if (type == 1) {
            displayValue = limit + limit / 10 * 12 / 10;
            displayValue = displayValue * 5 >> 1;
        } else if (type == 0) {
            displayValue = 11 - limit / 10;
        }

        // Counters rise towards the computed value in steps of 6 and stop once within 6 of it.
        if (this.statCounters[type] + 6 < limit) {
            this.statCounters[type] += 6;
        }

        GMIDlet.drawText(2, labels[index], x, y, 36);

        if (show) {
            String statText = suffix != null ? new StringBuffer()
                    .append(displayValue).append(" ").append(suffix)
                    .toString() : Integer.toString(displayValue);

            GMIDlet.drawText(2, statText, x + 76 + 21, y, 33);
        }

        return y + GMIDlet.getFontHeight(2) + 2;
    }

    /**
     * Runs on the caller's thread; run() in phase 1 makes this canvas current, starts the worker
     * thread and returns at once.
     */
    public final void start() {
        screenWidth = getWidth();
        getHeight();

        run();
    }

    /**
     * A non-zero showStartTime is what releases updateTick after a hide.
     */
    public final void showNotify() {
        this.showStartTime = System.currentTimeMillis();
    }

    /**
     * Marks the canvas hidden: the worker thread's updateTick sees hideTime and blocks until
     * showNotify, and a running level is paused at once.
     */
    public final void hideNotify() {
        this.hideTime = System.currentTimeMillis();
        this.showStartTime = 0L;
        this.idleDeadline = Long.MAX_VALUE;

        if (gameSession != null) {
            gameSession.pause();
        }
    }

    /**
     * Builds a scrolling text screen from the active language's text file, skipping the first kind
     * sections. Each section is a short count and that many length-prefixed strings, the same
     * layout readUTF reads, so skipping reads each length and skips that many bytes. Kind 9 adds
     * the MIDlet name and version; kind 5 splits the rest into four pages. back is the screen its
     * right item leads to. Any error leaves the current screen unchanged.
     */
    private final void showTextScreen(int kind, MenuList back) {
        try {
            // The credits pictures live in image slot 46, loaded from "/hi" only once;
            // setCurrentScreen frees the slot when a paging screen is left.
            if ((kind == 5) && (GMIDlet.images[46] == null)) {
                DataInputStream sprStream = new DataInputStream(
                        getClass().getResourceAsStream("/hi"));

                GMIDlet.loadImage(sprStream, 46);

                sprStream.close();
            }

            DataInputStream txtStream = new DataInputStream(getClass()
                    .getResourceAsStream(new StringBuffer().append("/text_")
                            .append("_").append(langCodes[langChoice]).append(".txt")
                            .toString()));

            MenuList text = new MenuList(getWidth() - 2, getHeight(),
                    -1, kind == 5 ? 7 : 8);
            text.flags = (8832);
            text.indent = 20;
            text.offsetX = 1;
            text.rightItem = new Widget(3, 14, back);

            // Example: kind 5 skips sections 0 to 4 and reads the sixth.
            for (int section = 0; section < kind; section++) {
                short sectionCount = txtStream.readShort();

                for (int j = 0; j < sectionCount; j++) {
                    short len = txtStream.readShort();

                    txtStream.skipBytes(len);
                }
            }

            int count = txtStream.readShort();

            // The about screen opens with the MIDlet-Name application property.
            if (kind == 9) {
                text.addEntry(2, midlet.getAppProperty("MIDlet-Name"));
            }

            while (count-- > 0) {
                text.addEntry(2, txtStream.readUTF());
            }

            if (kind == 5) {
                // 10880 adds bit 0x800, which makes keyPressed page through itemLists with left
                // and right; rightArrow signals that a next page exists.
                text.flags = 10880;
                text.rightArrow = true;

                // Four pages: the entries already read, then three sections from readSection. Each
                // call replaces text.items, so the vector is captured after each one, and the
                // sortOrder position carries on from where the previous section stopped.
                this.itemLists = new Vector[4];
                this.itemListIndex = 0;

                this.itemLists[0] = text.items;

                byte nextPos = readSection(txtStream, text, (byte) 0);

                this.itemLists[1] = text.items;

                byte nextPos2 = readSection(txtStream, text, nextPos);

                this.itemLists[2] = text.items;

                readSection(txtStream, text, nextPos2);

                this.itemLists[3] = text.items;

                // The screen opens on the first page.
                text.items = this.itemLists[0];
            }

            txtStream.close();

            if (kind == 9) {
                text.addEntry(2, new StringBuffer()
                        .append(texts[25]).append(": ")
                        .append(midlet.getAppProperty("MIDlet-Version")).toString());
            }

            text.selectFirst();
            setCurrentScreen(text);
        } catch (Exception e) {
        }
    }

    /**
     * Reads one instructions section into a new items vector: a heading, then pairs of strings,
     * the first shown as a caption beside a picture and the second as a paragraph followed by a
     * blank row. The picture for each pair is the next sortOrder value from startIndex on, and the
     * advanced index is returned. Example: a section of 5 strings gives the heading and two pairs,
     * so startIndex 0 returns 2.
     */
    private byte readSection(DataInputStream txtStream, MenuList text,
            byte startIndex)
            throws IOException {
        text.items = new Vector();

        int entryCount = txtStream.readShort();

        text.addEntry(1, txtStream.readUTF());

        entryCount--;

        while (entryCount > 0) {
            Widget[] comboItem = new Widget[2];
            // Image 46 and the next sortOrder value are packed with fixed bytes into the data of a
            // type 4 widget.
            byte[] comboData = {46, 1, 12, 0,
                sortOrder[(startIndex++)]};

            comboItem[0] = new Widget(4, -1, comboData);
            comboItem[1] = new Widget(1, -1, txtStream.readUTF());

            text.addEntry(9, comboItem);

            // Two strings are consumed per pair, so the count drops by two each pass.
            entryCount--;
            text.addEntry(2, txtStream.readUTF());
            text.addRow(1, -1, "");

            entryCount--;
        }

        return startIndex;
    }

    /**
     * Writes settings, progress, the five high scores and the per-level best scores into record 1
     * of the "op" store. Layout: byte sound flags, byte language, byte maxLevel, byte
     * unlockedActors, short streak, short completedMask, short length plus savedState bytes, five
     * pairs of long score and UTF name, then levelCount ints of normal and levelCount ints of
     * bonus scores. run reads the same layout in the same order, so both must change together.
     */
    public final void saveProgress() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(150);
            DataOutputStream out = new DataOutputStream(bytes);

            out.writeByte(GMIDlet.soundFlags);
            out.writeByte(langChoice);
            out.writeByte(this.maxLevel);
            out.writeByte(unlockedActors);
            out.writeShort(streak);
            out.writeShort(this.completedMask);

            // A missing state is written as length 0, which the reader in run treats as no saved
            // state.
            if (savedState != null) {
                out.writeShort(savedState.length);
                out.write(savedState);
            } else {
                out.writeShort(0);
            }

            for (int i = 0; i < 5; i++) {
                out.writeLong(highScoreTimes[i]);

                // Empty slots are written as "" because writeUTF cannot take null; reading them
                // back gives "" rather than null.
                if (highScoreNames[i] != null) {
                    out.writeUTF(highScoreNames[i]);
                } else {
                    out.writeUTF("");
                }

            }

            for (int i = 0; i < levelCount; i++) {
                out.writeInt(levelScores[i]);
            }

            for (int i = 0; i < levelCount; i++) {
                out.writeInt(bonusScores[i]);
            }

            bytes.close();
            out.close();

            byte[] data = bytes.toByteArray();
            RecordStore store = null;
            int removeOnFinally = 0;

            try {
                store = RecordStore.openRecordStore("op", true);

                // The first save adds the record, which becomes id 1 in a new store; later saves
                // overwrite record 1.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } catch (Exception e) {
                // Any failure deletes the whole store in the finally block after closing it, so
                // the next start finds no partial data and falls back to defaults.
                removeOnFinally = 1;
            } finally {
                try {
                    if (store != null) {
                        store.closeRecordStore();
                    }

                    if (removeOnFinally != 0) {
                        RecordStore.deleteRecordStore("op");
                    }
                } catch (RecordStoreException re) {
                }
            }
        } catch (IOException e) {
        }
    }

    /**
     * Called when a level ends; won says whether it was beaten, back is the result screen to show
     * and next the screen reached from it. It records progress within a run, may put an unlock or
     * rank screen in front of back, handles the end of a full run, updates the best score for the
     * level, saves when anything changed and finally shows back and plays the win or lose sound.
     * rankFirst, when not -1, and rankSecond are label indexes for the extra screen.
     */
    public final void finishLevel(MenuList back, MenuList next,
            boolean won, int rankFirst, int rankSecond) {
        GMIDlet.stopSound();

        this.levelWon = won;
        int recordSave = 0;
        int prevLevel = currentLevel;

        if ((gameStarted) && (won)) {
            // The bit for the level just won is set before currentLevel advances.
            this.completedMask = (short) (this.completedMask | 1 << currentLevel);
            currentLevel += 1;

            // More levels remain: the run's state is serialised into savedState so a later new
            // game can resume it, and next offers continue and the main menu.
            if (currentLevel < levelCount) {
                next.leftItem = continueItem;
                next.rightItem = null;

                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);

                try {
                    LevelScreen.writeState(out);

                    savedState = bytes.toByteArray();
                } catch (IOException e) {
                } finally {
                    try {
                        out.close();
                    } catch (IOException e) {
                    }
                }

                recordSave = 1;
                next.rightItem = menuCommand;
                next.listener = (this);
            } else {
                next.leftItem = menuCommand;

                // With a single level, finishing it offers cancel instead of the menu.
                if (levelCount == 1) {
                    next.leftItem = cancelItem;
                    next.listener = (this);
                }
            }

            MenuList scoreMenu = null;

            // A level beyond maxLevel was reached for the first time outside demo mode: maxLevel
            // rises and a screen announces the newly opened level with its picture, loaded into
            // slot 51 by loadBackground.
            if ((currentLevel > this.maxLevel) && (currentLevel < levelCount)
                    && (!demoMode)) {
                this.maxLevel = currentLevel;
                recordSave = 1;

                scoreMenu = new MenuList(
                        canvasWidth - 2, canvasHeight, -1, 41);
                scoreMenu.addText(texts[48], 1, canvasWidth - 6);
                scoreMenu.addText(new StringBuffer().append(texts[36])
                        .append(" ").append(currentLevel + 1).toString(),
                        2, canvasWidth - 6);

                loadBackground(backgroundIds[currentLevel]);

                scoreMenu.addItem(new Widget(4, null,
                        new byte[]{51, 17}));
            } else if (rankFirst > -1) {
                scoreMenu = new MenuList(
                        canvasWidth - 2, canvasHeight, -1, 43);
            }

            // The extra screen is put in front of back: it becomes the screen shown, and its left
            // item leads to the original back.
            if (scoreMenu != null) {
                scoreMenu.offsetX = (centerX - 2);
                scoreMenu.indent = 17;
                scoreMenu.flags = 57856;

                if (rankFirst > -1) {
                    scoreMenu.addEntry(2, " ");
                    scoreMenu.addText(labels[rankFirst], 1, canvasWidth - 6);
                    scoreMenu.addText(labels[rankSecond], 2, canvasWidth - 6);
                }

                scoreMenu.leftItem = new Widget(3, 0, back);
                scoreMenu.selectFirst();
                scoreMenu.listener = (this);
                back = scoreMenu;
            }
        } else {
            // Lost levels and single-level play offer cancel, which replays the level through
            // handleCommand, and the main menu.
            next.leftItem = cancelItem;
            next.rightItem = menuCommand;
            next.listener = (this);
        }

        // A full run is over when currentLevel has passed the last level, or in demo mode after
        // the first level; demo mode shows the demo screen and returns before the score update and
        // save below.
        if ((gameStarted) && (won)
                && ((currentLevel == levelCount) || ((demoMode) && (currentLevel == 1)))) {
            if (demoMode) {
                showDemoScreen();

                return;
            }
            MenuList headMenu = new MenuList(
                    getWidth() - 2, getHeight(), -1, -1);
            headMenu.flags = (8832);
            headMenu.indent = 17;
            headMenu.offsetX = (canvasWidth - 2 >> 1);

            // The run is perfect only if every bit from 0 to levelCount - 1 is set in
            // completedMask; only then does streak grow and totalScore go to the high-score table.
            boolean perfectRun = true;
            int rankIndex = 0;

            while (rankIndex < levelCount) {
                if ((this.completedMask & 1 << rankIndex) == 0) {
                    perfectRun = false;
                }

                rankIndex++;
            }

            rankIndex = -1;

            if (perfectRun) {
                streak = (short) (streak + 1);
                rankIndex = insertScore(totalScore);
            }

            // The run's state is cleared so the next new game starts at level 0 with one unlocked
            // actor and nothing to resume.
            unlockedActors = 1;
            this.completedMask = 0;
            this.savedState = null;

            totalScore = 0;

            for (int i = 0; i < LevelScreen.levelResults.length; i++) {
                LevelScreen.levelResults[i] = 0;
            }

            // Closing message by streak: 1 picks labels[47], 2 picks labels[48], any other value
            // labels[49]; a first perfect run leaves streak at 1 and so picks 47.
            int congratsIndex = streak == 2 ? 48 : streak == 1 ? 47 : 49;

            recordSave = 1;
            headMenu.addEntry(2, labels[11]);
            headMenu.addEntry(2, " ");
            headMenu.addEntry(2, labels[congratsIndex]);

            headMenu.leftItem = new Widget(3, 0, mainMenu);
            headMenu.selectFirst();
            headMenu.listener = (this);

            // Chain of screens: next, then the score list with the new rank in bold, then the
            // closing message, then the main menu.
            MenuList scoresMenu = buildScoreScreen(rankIndex, -1);
            scoresMenu.leftItem = new Widget(3, 6, headMenu);
            scoresMenu.rightItem = null;

            next.leftItem = new Widget(3, 6, scoresMenu);
            next.selectFirst();
        }

        // Level score is the sum of the bonuses and score minus damageCount, the same formula
        // drawStats uses. Example: score 300, time bonus 50, collect bonus 20, special 0 and
        // damage 40 give 330.
        int levelScore = LevelScreen.specialBonus + LevelScreen.score
                + LevelScreen.timeBonus + LevelScreen.collectAllBonus - LevelScreen.damageCount;

        // Best scores are kept separately for bonus and normal play and indexed by the level just
        // played, prevLevel, not by the advanced currentLevel.
        if (won) {
            if ((bonusMode) && (levelScore > bonusScores[prevLevel])) {
                bonusScores[prevLevel] = levelScore;
                recordSave = 1;
            } else if (!bonusMode && levelScore > levelScores[prevLevel]) {
                levelScores[prevLevel] = levelScore;
                recordSave = 1;
            }

        }

        if (recordSave != 0) {
            saveProgress();
        }

        setCurrentScreen(back);

        GMIDlet.playSound(won ? 2 : 3);
    }

    /**
     * Called over and over during loading: once more than 5000 ms have passed since since and the
     * splash bitmap is still up (state -3), it switches to drawSplash (state -2), draws at once
     * and drops the bitmap. Returns true only on that switch.
     */
    private boolean checkTimeout(long since) {
        long dt = System.currentTimeMillis() - since;

        if ((state == -3) && (dt > 5000L)) {
            state = -2;

            paint();

            flushGraphics();

            this.splashImage = null;

            return true;
        }

        return false;
    }

    public static final void flushPolys() {
        // Ends every queued polyline so the next drawVectorObject call only records a point for
        // it.
        for (int i = 0; i < pendingCount; i++) {
            short[] poly = pendingPolys[i];

            poly[5] = 32001;
        }

        pendingCount = 0;
    }

    // Colours are blended towards the tint colour the further away (larger scale) the object is.
    public static final void drawVectorObject(Graphics g, int objectIdx, int baseX,
            int baseY, int scale, int refX, int refY) {
        // Draws each part in order at (baseX, baseY), dividing stored coordinates by scale; refX
        // and refY are used only by the type 5 shading.
        short[][] parts = vectorObjects[objectIdx];
        int numParts = parts.length;

        // A scale of 0 is treated as 1 so the divisions below cannot fail.
        if (scale == 0) {
            scale = 1;
        }

        // lastKey caches the colour key so setColor runs only when consecutive parts differ in
        // colour.
        int lastKey = -1;
        int prevColor = 4210752;

        // Blend weights out of 160: frac = scale / 6 parts fog and rem = 160 - frac parts own
        // colour. Example: scale 60 gives frac 10 and rem 150, so a channel of 200 with fog 10
        // becomes (200 * 150 + 10 * 10) / 160 = 188; at scale 960 the colour is all fog.
        int frac = scale / 6;
        int rem = 160 - frac;

        for (int i = 0; i < numParts; i++) {
            short[] part = parts[i];

            // The colour key was split into two shorts when loaded: part[2] holds the high half
            // and part[1] the low half.
            int key = (part[2] << 16) + part[1];

            if (lastKey != key) {
                int blue = (key & 0xFF) * rem + fogBlue * frac;
                int green = ((key & 0xFF00) >> 8) * rem + fogGreen * frac;
                int red = ((key & 0xFF0000) >> 16) * rem + fogRed * frac;

                prevColor = (red /= 160) << 16 & 0xFF0000
                        | (green /= 160) << 8 & 0xFF00
                        | (blue /= 160) & 0xFF;

                g.setColor(prevColor);

                lastKey = key;
            }

            // part[0] is the part type; coordinates start at part[3].
            switch (part[0]) {
                // Type 3: a filled triangle from three scaled points.
                case 3:
                    g.fillTriangle(baseX + (part[3] / scale), baseY
                            + (part[4] / scale), baseX
                            + (part[5] / scale), baseY
                            + (part[6] / scale), baseX
                            + (part[7] / scale), baseY
                            + (part[8] / scale));

                    break;
                // Type 5: a filled rectangle x, y, w, h plus a shading triangle towards (refX,
                // refY), clipped to a strip t/4 wide on the rectangle's side that faces the
                // reference point; the caller's clip is saved and restored around it.
                case 5:
                    int x = part[3] / scale;
                    int y = part[4] / scale;
                    int w = part[5] / scale;
                    int h = part[6] / scale;
                    int t = part[7] / scale;

                    g.fillRect(baseX + x, baseY + y, w, h);
                    // The shading colour is the packed part colour minus the constant 657930.
                    g.setColor(prevColor - 657930);

                    int side = baseX + x + (w >> 1) - refX;
                    int clipX = g.getClipX();
                    int clipY = g.getClipY();
                    int clipW = g.getClipWidth();
                    int clipH = g.getClipHeight();

                    // side is the rectangle's centre relative to refX: negative puts the strip
                    // along the right edge, otherwise along the left edge.
                    if (side < 0) {
                        g.setClip(baseX + x + w, baseY + y,
                                t >> 2, h);
                        g.fillTriangle(baseX + x + w, baseY + y, baseX
                                + x + w, baseY + y + h, refX,

                                refY);
                    } else {
                        g.setClip(baseX + x - (t >> 2), baseY + y,
                                t >> 2, h);
                        g.fillTriangle(baseX + x, baseY + y, baseX + x, baseY
                                + y + h,
                                refX, refY);
                    }

                    g.setClip(clipX, clipY, clipW, clipH);
                    break;
                // Type 2: a single scaled line.
                case 2:
                    g.drawLine(baseX + (part[3] / scale), baseY
                            + (part[4] / scale), baseX
                            + (part[5] / scale), baseY
                            + (part[6] / scale));

                    break;
                // Types 1 and 4: a filled or outlined rectangle from (rx, ry) whose size is the
                // distance to the second point, at least 1. Example: part[3] 60, part[5] 120 and
                // scale 2 give rx 30 and rw 30 - 60 = -30, so 30 pixels wide; a second point left
                // of the first clamps rw to -1, giving 1 pixel.
                case 1:
                case 4:
                    int rx = part[3] / scale;
                    int ry = part[4] / scale;
                    int rw = rx - part[5] / scale;
                    int rh = ry - part[6] / scale;

                    if (rw > -1) {
                        rw = -1;
                    }

                    if (rh > -1) {
                        rh = -1;
                    }

                    if (part[0] == 1) {
                        g.fillRect(baseX + rx, baseY + ry, -rw,
                                -rh);
                    } else {
                        g.drawRect(baseX + rx, baseY + ry, -rw,
                                -rh);
                    }

                    break;
                // Type 6: one point of a polyline. part[5] and part[6] hold the previous screen
                // point; with no previous point the part is queued for flushPolys, otherwise a
                // line joins the previous point to this one. The new screen point is stored either
                // way, truncated to a short.
                case 6:
                    int px = part[3] / scale;
                    int py = part[4] / scale;
                    int prevX = part[5];

                    // 32001 marks a polyline with no previous point yet
                    if (prevX == 32001) {
                        pendingPolys[pendingCount++] = part;
                    } else {
                        g.drawLine(baseX + px, baseY + py, prevX,
                                part[6]);
                    }

                    part[5] = ((short) (baseX + px));
                    part[6] = ((short) (baseY + py));
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Reads every vector object from the "/vo" resource. Layout: short object count; per object a
     * short part count and a short scale factor; per part a byte type, an int colour key, signed
     * byte x and y offsets, a short length and that many coordinate bytes. Coordinates are offset
     * and multiplied by the factor, so drawVectorObject can divide by its own scale; byte 5 with
     * offset 3 and factor 4 is stored as 32. Errors are printed and stop the loading.
     */
    private void loadVectorObjects() {
        try {
            // The read buffer starts at 16 bytes, grows when a part is longer and is reused for
            // all parts.
            byte[] buffer = new byte[16];
            DataInputStream in = new DataInputStream(getClass()
                    .getResourceAsStream("/vo"));
            int numObjects = in.readShort();

            pendingPolys = new short[16][];
            vectorObjects = new short[numObjects][][];

            for (int objectIdx = 0; objectIdx < numObjects; objectIdx++) {
                short numParts = in.readShort();

                vectorObjects[objectIdx] = new short[numParts][];

                int scaleFactor = in.readShort();

                for (int partIdx = 0; partIdx < numParts; partIdx++) {
                    short type = in.readByte();

                    int key = in.readInt();
                    short offsetX = in.readByte();
                    short offsetY = in.readByte();

                    short len = in.readShort();

                    if (len > buffer.length) {
                        buffer = new byte[len];
                    }

                    in.readFully(buffer, 0, len);

                    int numBytes = 0;

                    // Polyline parts get two extra slots for the previous screen point, and the
                    // first of them starts with the 32001 marker.
                    if (type == 6) {
                        numBytes = 2;
                    }

                    short[] part = new short[len + 3 + numBytes];

                    part[0] = type;
                    part[1] = ((short) (key & 0xFFFF));
                    part[2] = ((short) (key >>> 16));

                    switch (type) {
                        // Types 5 and 6 hold one positioned point followed by plain scaled values,
                        // the width, height and depth for type 5, which get no offset.
                        case 5:
                        case 6:
                            for (int ptIdx = 0; ptIdx < 1; ptIdx++) {
                                part[(ptIdx * 2 + 3)] = ((short) ((buffer[(ptIdx * 2)] + offsetX)
                                        * scaleFactor));

                                part[(ptIdx * 2 + 3 + 1)] = ((short) ((buffer[(ptIdx * 2 + 1)] + offsetY)
                                        * scaleFactor));
                            }

                            for (int ptIdx = 2; ptIdx < len; ptIdx++) {
                                part[(ptIdx + 3)] = ((short) (buffer[ptIdx]
                                        * scaleFactor));
                            }

                            if (type == 6) {
                                part[(len + 3)] = 32001;
                            }

                            break;
                        default:
                            // Every other type is a list of x, y pairs, each offset and scaled; an
                            // odd final byte is left out.
                            int pointCount = len / 2;
                            for (int ptIdx = 0; ptIdx < pointCount; ptIdx++) {
                                part[(ptIdx * 2 + 3)] = ((short) ((buffer[(ptIdx * 2)] + offsetX)
                                        * scaleFactor));
                                part[(ptIdx * 2 + 3 + 1)] = ((short) ((buffer[(ptIdx * 2 + 1)] + offsetY)
                                        * scaleFactor));
                            }

                            break;
                    }

                    // For type 7 with more than four bytes, part[7] is replaced by the raw fifth
                    // byte, neither offset nor scaled.
                    if ((type == 7) && (len > 4)) {
                        part[7] = buffer[4];
                    }

                    vectorObjects[objectIdx][partIdx] = part;
                }
            }

            in.close();
        } catch (Exception err) {
            System.out.println(new StringBuffer().append("Error: read vector objects:")
                    .append(err).toString());
        }
    }

    /**
     * Worker loop driven by runPhase: 1 starts the worker thread and returns, 2 loads everything
     * and builds the menus, 3 runs the menus, 4 loads a level and 5 plays it; other values just
     * loop, and -1 ends the loop and destroys the MIDlet. Phases 3 and 5 are left when other code
     * changes runPhase, mostly handleCommand on this same thread.
     */
    public final void run() {
        long splashEnd = 0L;
        long frameStart = System.currentTimeMillis();

        while (this.runPhase != -1) {
            switch (this.runPhase) {
                case 1:
                    // The canvas is made current before anything is drawn on it.
                    if (display.getCurrent() != this) {
                        display.setCurrent(this);
                    }

                    this.runPhase = 2;

                    // This first call runs on the thread that called start(); the work goes on in
                    // a new thread running this same method from phase 2.
                    gameThread = new Thread(this);
                    gameThread.start();

                    return;
                case 2: {
                    loadingMode = 1;

                    try {
                        loadSplashImages();

                        // State -3 shows the "/br" bitmap on white; this first paint finds no
                        // bitmap yet and draws nothing, and later paints show it once loaded.
                        state = -3;

                        paint();
                        try {
                            DataInputStream bitmapIn = new DataInputStream(
                                    getClass().getResourceAsStream("/br"));

                            this.splashImage = GMIDlet.loadImage(bitmapIn,
                                    -1);

                            bitmapIn.close();
                        } catch (Exception e) {
                        }
                        // the menu is not shown before this moment
                        splashEnd = System.currentTimeMillis() + 9000L - 3000L;

                        MenuList.screen = this;

                        DataInputStream frIn = new DataInputStream(getClass()
                                .getResourceAsStream("/fr"));

                        GMIDlet.loadRecordBuffer(frIn);

                        frIn.close();

                        // checkTimeout is called between loading steps so the splash bitmap gives
                        // way to drawSplash after five seconds even while loading continues.
                        checkTimeout(frameStart);

                        DataInputStream metaIn = new DataInputStream(
                                getClass().getResourceAsStream("/lang"));

                        // Optional preferred language for the title image, from the second field
                        // of "/lang": "it" is mapped to "en" and anything other than fr, de or en
                        // is dropped to null.
                        String preferredLang = null;
                        try {
                            metaIn.readShort();
                            preferredLang = metaIn.readUTF();

                            metaIn.close();
                        } catch (Exception e) {
                        }
                        if (preferredLang != null) {
                            preferredLang = preferredLang.toLowerCase();

                            if (preferredLang.equals("it")) {
                                preferredLang = "en";
                            }

                            if ((!preferredLang.equals("fr"))
                                    && (!preferredLang.equals("de"))
                                    && (!preferredLang.equals("en"))) {
                                preferredLang = null;
                            }
                        }

                        DataInputStream mainIn = new DataInputStream(
                                getClass().getResourceAsStream("/l"));
                        mainIn.readShort();

                        // Fills the key code table that keyPressed and phase 5 compare keys
                        // against.
                        mainIn.readFully(GMIDlet.keyCodes);

                        byte extraImageCount = mainIn.readByte();
                        byte baseImageCount = mainIn.readByte();

                        GMIDlet.initImages(baseImageCount, extraImageCount);

                        checkTimeout(frameStart);
                        checkTimeout(frameStart);

                        int i = 0;

                        // Loads the base images one by one, raising loadingProgress towards 65 and
                        // repainting; with 10 images it goes 6, 13, 19 and so on to 65. After the
                        // second image, a title image from "/title__" plus the preferred code
                        // replaces image 0 when it loads.
                        while (i < GMIDlet.baseImageCount) {
                            GMIDlet.loadImageFrames(mainIn, i, -1, false);
                            i++;

                            if ((i == 2) && (preferredLang != null)) {
                                try {
                                    DataInputStream titleIn = new DataInputStream(
                                            getClass().getResourceAsStream(
                                                    new StringBuffer()
                                                            .append("/title_")
                                                            .append("_")
                                                            .append(preferredLang).toString()));

                                    Image img = GMIDlet.loadImage(titleIn,
                                            -1);

                                    if (img != null) {
                                        GMIDlet.images[0] = img;
                                    }

                                    titleIn.close();
                                } catch (Exception e) {
                                }
                            }

                            loadingProgress = (i * 65 / GMIDlet.baseImageCount);

                            checkTimeout(frameStart);

                            paint();
                        }

                        // levelCount is provisional here (lock-only levels are taken off below),
                        // and the actor count in the file is halved.
                        levelCount = mainIn.readByte();
                        actorCount = (mainIn.readByte() / 2);

                        mainIn.readByte();

                        // Sprite indexes stay -1 unless a tag below sets them.
                        byte playerSpriteId = -1;
                        byte flashSpriteId = -1;
                        byte timerSpriteId = -1;
                        byte targetSpriteId = -1;
                        byte coinSpriteId = -1;
                        byte trailSpriteId = -1;

                        actorNames = new String[mainIn.readShort()];

                        for (int j = 0; j < actorNames.length; j++) {
                            actorNames[j] = mainIn.readUTF();
                        }

                        short sceneSize = mainIn.readShort();
                        sceneData = new byte[sceneSize];

                        mainIn.readFully(sceneData);

                        // Player stats are kept twice: statBonuses holds the loaded defaults,
                        // which handleCommand and buildGameScreen copy back into playerStats
                        // before a fresh run.
                        short stateSize = mainIn.readShort();
                        LevelScreen.playerStats = new byte[stateSize];
                        LevelScreen.statBonuses = new byte[stateSize];
                        LevelScreen.levelResults = new byte[actorCount];

                        mainIn.readFully(LevelScreen.playerStats);

                        System.arraycopy(LevelScreen.playerStats, 0,
                                LevelScreen.statBonuses, 0, stateSize);

                        savedStats = new byte[stateSize];

                        mainIn.readShort();

                        // Each segment is stored as a short length followed by that many bytes.
                        short segmentCount = mainIn.readShort();
                        segmentData = new byte[segmentCount][];

                        for (int j = 0; j < segmentCount; j++) {
                            segmentData[j] = new byte[mainIn.readShort()];

                            mainIn.readFully(segmentData[j]);
                        }

                        checkTimeout(frameStart);

                        mainIn.readShort();

                        short extraCount = mainIn.readShort();
                        extraData = new byte[extraCount][];

                        for (int j = 0; j < extraCount; j++) {
                            extraData[j] = new byte[mainIn.readShort()];

                            mainIn.readFully(extraData[j]);
                        }

                        backgroundIds = new byte[mainIn.readShort()];
                        mainIn.readFully(backgroundIds);

                        backgroundLengths = new byte[mainIn.readShort()];
                        mainIn.readFully(backgroundLengths);

                        levelIcons = new byte[mainIn.readShort()];
                        mainIn.readFully(levelIcons);

                        Unit.knockoutPoints = new int[mainIn.readShort()];

                        for (int j = 0; j < Unit.knockoutPoints.length; j++) {
                            Unit.knockoutPoints[j] = mainIn.readInt();
                        }

                        Unit.baseSpeedTable = new byte[mainIn.readShort()];
                        mainIn.readFully(Unit.baseSpeedTable);

                        Unit.defenseTable = new byte[mainIn.readShort()];
                        mainIn.readFully(Unit.defenseTable);

                        Unit.healthTable = new byte[mainIn.readShort()];
                        mainIn.readFully(Unit.healthTable);

                        Unit.maxHpTable = new byte[mainIn.readShort()];
                        mainIn.readFully(Unit.maxHpTable);

                        Unit.rangeTable = new byte[mainIn.readShort()];
                        mainIn.readFully(Unit.rangeTable);

                        Unit.comboDurations = new int[mainIn.readShort()];

                        for (int j = 0; j < Unit.comboDurations.length; j++) {
                            Unit.comboDurations[j] = mainIn.readInt();
                        }

                        short levelDataSize = mainIn.readShort();

                        LevelScreen.attackOffsets = new byte[levelDataSize];

                        mainIn.readFully(LevelScreen.attackOffsets, 0, levelDataSize);

                        levelLocks = new byte[mainIn.readShort()];
                        mainIn.readFully(levelLocks);

                        // maxLevelIndex becomes the largest levelLocks value (or stays -1 when the
                        // table is empty), and levelCount loses that many plus one levels.
                        // Example: 12 in the header and largest lock value 2 leave 9 playable
                        // levels.
                        maxLevelIndex = -1;

                        for (int j = 0; j < levelLocks.length; j++) {
                            if (levelLocks[j] > maxLevelIndex) {
                                maxLevelIndex = levelLocks[j];
                            }
                        }

                        levelCount -= maxLevelIndex + 1;

                        // Optional tagged entries: each tag byte decides what follows; tags 0 to 8
                        // name sprite indexes, 10 brings the tip table and 11 a byte that is read
                        // and dropped. Any other tag reads nothing more.
                        int tagCount = mainIn.readShort();

                        while (--tagCount >= 0) {
                            byte tag = mainIn.readByte();

                            switch (tag) {
                                case 0:
                                    playerSpriteId = mainIn.readByte();

                                    break;
                                case 1:
                                    flashSpriteId = mainIn.readByte();

                                    break;
                                case 3:
                                    timerSpriteId = mainIn.readByte();

                                    break;
                                case 6:
                                    targetSpriteId = mainIn.readByte();

                                    break;
                                case 7:
                                    coinSpriteId = mainIn.readByte();

                                    break;
                                case 8:
                                    trailSpriteId = mainIn.readByte();

                                    break;
                                case 10:
                                    tipIndices = new byte[mainIn.readShort()];
                                    mainIn.readFully(tipIndices);

                                    break;
                                case 11:
                                    mainIn.readByte();

                                    break;
                                default:
                                    break;
                            }

                        }

                        checkTimeout(frameStart);
                        // 66 marks the end of the data file before sounds and sprites.
                        loadingProgress = 66;
                        paint();

                        GMIDlet.loadSounds(mainIn);

                        checkTimeout(frameStart);
                        mainIn.close();

                        DataInputStream sprStream = new DataInputStream(
                                getClass().getResourceAsStream("/spr"));

                        // Sprites are read from "/spr" in order and indexed by position; progress
                        // runs from 67 as 67 + j * 35 / spriteCount.
                        short spriteCount = sprStream.readShort();
                        Actor.allocate(spriteCount);

                        for (int j = 0; j < spriteCount; j++) {
                            Actor actor = new Actor();

                            actor.read(sprStream);

                            actor.index = j;
                            Actor.actorTable[j] = actor;

                            checkTimeout(frameStart);

                            loadingProgress = (67 + j * 35 / spriteCount);

                            paint();
                        }

                        sprStream.close();

                        int previewCount = actorCount;

                        // The first actorCount actors get their first frame prepared, with locked
                        // set during setFrame; progress starts again from 67 for this pass.
                        for (int j = 0; j < previewCount; j++) {
                            Actor actor = Actor.actorTable[j];

                            actor.locked = 1;
                            actor.setFrame(-1);
                            actor.locked = 0;

                            checkTimeout(frameStart);

                            loadingProgress = (67 + j * 35 / previewCount);

                            paint();
                        }

                        loadingProgress = 101;
                        paint();

                        checkTimeout(frameStart);

                        checkTimeout(frameStart);

                        // Special actors for the level are copies of the sprites named by tags,
                        // each set to its first frame and reset; the tag 0 sprite gives the attack
                        // actor.
                        if (flashSpriteId > -1) {
                            LevelScreen.overlayActor = new Actor(
                                    Actor.actorTable[flashSpriteId]);
                            LevelScreen.overlayActor.setFrame(-1);
                            LevelScreen.overlayActor.reset();
                            LevelScreen.overlayActor.visible = (true);
                        }

                        if (timerSpriteId > -1) {
                            LevelScreen.bonusActor = new Actor(
                                    Actor.actorTable[timerSpriteId]);
                            LevelScreen.bonusActor.setFrame(-1);
                            LevelScreen.bonusActor.reset();
                        }

                        if (targetSpriteId > -1) {
                            LevelScreen.targetMarker = new Actor(
                                    Actor.actorTable[targetSpriteId]);
                            LevelScreen.targetMarker.setFrame(-1);
                            LevelScreen.targetMarker.reset();
                            LevelScreen.targetMarker.setAnimation(0, false);
                        }

                        if (coinSpriteId > -1) {
                            LevelScreen.knockoutEffect = new Actor(
                                    Actor.actorTable[coinSpriteId]);
                            LevelScreen.knockoutEffect.setFrame(-1);
                            LevelScreen.knockoutEffect.reset();
                            LevelScreen.knockoutEffect.visible = (false);
                        }

                        if (trailSpriteId > -1) {
                            LevelScreen.damageEffect = new Actor(
                                    Actor.actorTable[trailSpriteId]);
                            LevelScreen.damageEffect.setFrame(-1);
                            LevelScreen.damageEffect.reset();
                        }

                        LevelScreen.attackActor = new Actor(Actor.actorTable[playerSpriteId]);
                        LevelScreen.attackActor.setFrame(-1);
                        LevelScreen.attackActor.reset();
                        LevelScreen.attackActor.visible = (false);
                        LevelScreen.attackActor.setAnimation(0, false);

                        checkTimeout(frameStart);

                        // The HUD is set up for the full canvas size and the final playable level
                        // count.
                        LevelScreen.initHud(getWidth(), getHeight(), levelCount);

                        MenuList.screen = this;

                        loadVectorObjects();
                    } catch (IOException e) {
                    }

                    // Stored settings: the "op" store is opened without creating it.
                    // removeOnFinally starts at 1 and is cleared only after record 1 was read, so
                    // a store that exists but cannot be read is deleted; when none exists the
                    // delete fails quietly.
                    DataInputStream prefIn = null;
                    RecordStore store = null;
                    int removeOnFinally = 1;

                    try {
                        store = RecordStore.openRecordStore("op", false);
                        prefIn = new DataInputStream(
                                new ByteArrayInputStream(store
                                        .getRecord(1)));

                        removeOnFinally = 0;
                    } catch (Exception e) {
                    } finally {
                        if (store != null) {
                            try {
                                store.closeRecordStore();
                            } catch (Exception e) {
                            }
                        }

                        if (removeOnFinally != 0) {
                            try {
                                RecordStore.deleteRecordStore("op");
                            } catch (Exception e) {
                            }

                        }

                    }

                    // The arrays are allocated first so the catch below can reset them; when
                    // nothing was read, prefIn is null and the first read throws straight into
                    // that reset.
                    this.highScoreTimes = new long[5];
                    this.highScoreNames = new String[5];
                    this.levelScores = new int[levelCount];
                    this.bonusScores = new int[levelCount];
                    try {
                        GMIDlet.soundFlags = prefIn.readByte();
                        langChoice = prefIn.readByte();
                        this.maxLevel = prefIn.readByte();
                        unlockedActors = prefIn.readByte();
                        streak = prefIn.readShort();
                        this.completedMask = prefIn.readShort();

                        short stateLength = prefIn.readShort();

                        if (stateLength > 0) {
                            this.savedState = new byte[stateLength];
                            prefIn.readFully(this.savedState);
                        }

                        for (int i = 0; i < 5; i++) {
                            this.highScoreTimes[i] = prefIn.readLong();
                            this.highScoreNames[i] = prefIn.readUTF();
                        }

                        for (int i = 0; i < levelCount; i++) {
                            this.levelScores[i] = prefIn.readInt();
                        }

                        for (int i = 0; i < levelCount; i++) {
                            this.bonusScores[i] = prefIn.readInt();
                        }
                    } catch (Exception e) {
                        // Any read failure keeps the sound flags, language and progress already
                        // read but clears all scores and sets maxLevel back to 1.
                        for (int i = 0; i < 5; i++) {
                            this.highScoreTimes[i] = 0L;
                            this.highScoreNames[i] = null;
                        }

                        for (int i = 0; i < levelCount; i++) {
                            this.levelScores[i] = 0;
                            this.bonusScores[i] = 0;
                        }

                        this.maxLevel = 1;
                    } finally {
                        if (prefIn != null) {
                            try {
                                prefIn.close();
                            } catch (IOException re) {
                            }
                        }

                    }

                    // "/lang" is read again: a string array of language codes, then key/value
                    // pairs.
                    DataInputStream metaIn = new DataInputStream(getClass()
                            .getResourceAsStream("/lang"));

                    try {
                        langCodes = GMIDlet.readStringArray(metaIn);

                        langIndex = 0;

                        // keep only the languages whose text file is present
                        for (int i = 0; i < langCodes.length; i++) {
                            try {
                                DataInputStream textIn = new DataInputStream(
                                        getClass().getResourceAsStream(
                                                new StringBuffer().append(
                                                        "/text_").append("_")
                                                        .append(langCodes[i]).append(".txt").toString()));

                                textIn.close();

                                System.gc();
                            } catch (Exception e) {
                                langCodes[i] = null;

                                continue;
                            }

                            // Compaction in place: a code whose text file opens is moved down to
                            // position langIndex, so the first langIndex entries are the usable
                            // languages in file order.
                            langCodes[(langIndex++)] = langCodes[i];

                            checkTimeout(frameStart);
                        }

                        // key/value pairs follow until the end of the stream
                        while (true) {
                            String key = metaIn.readUTF();
                            String value = metaIn.readUTF();

                            if ("portalURL".equals(key)) {
                                portalUrl = value;
                            }

                            if ("demo".equals(key)) {
                                demoMode = true;
                            }

                        }

                    } catch (Exception ex) {
                        // Reading pairs ends only by an exception at the end of the stream, so the
                        // rest of loading, from choosing a language to building the menus, runs in
                        // this catch block.
                        checkTimeout(frameStart);

                        try {
                            metaIn.close();
                        } catch (IOException e) {
                        }

                        int defaultLanguage = 0;

                        // With no stored language, the first usable code that starts the device
                        // locale is chosen, so "fr-FR" picks "fr"; no match or no locale gives
                        // index 0. defaultLanguage then makes the language list come first.
                        if (langChoice < 0) {
                            String locale = System.getProperty("microedition.locale");

                            if (locale == null) {
                                langChoice = 0;
                            } else {
                                langChoice = 0;

                                while ((langChoice < langIndex)
                                        && (!locale.startsWith(langCodes[langChoice]))) {
                                    langChoice += 1;
                                }

                                if (langChoice >= langIndex) {
                                    langChoice = 0;
                                }
                            }

                            defaultLanguage = 1;
                        }

                        loadTexts();

                        loadingProgress = 97;

                        paint();
                        getWidth();

                        // The splash bitmap gives way to drawSplash while the menus are built.
                        state = -2;

                        this.splashImage = null;

                        repaint();
                        serviceRepaints();

                        // Main menu in display order; the portal entry appears only when "/lang"
                        // supplied a portalURL value.
                        this.mainMenu = new MenuList(getWidth() - 2, getHeight(),
                                -1, -1);
                        this.mainMenu.flags = (1024);

                        this.shopItem = new Widget(0, 58, 0);
                        this.playMenuItem = new Widget(0, 38, 2);
                        this.newGameItem = new Widget(0, 10, 3);
                        this.randomItem = new Widget(0, 59, 1);
                        this.optionsItem = new Widget(0, 3, 6);
                        this.creditsItem = new Widget(0, 7, 7);
                        this.aboutItem = new Widget(0, 8, 8);

                        this.instructionsItem = new Widget(0, 1, 10);
                        this.highScoresItem = new Widget(0, 28, 5);
                        this.bonusItem = new Widget(0, 46, 14);
                        this.helpItem = new Widget(0, 27, 15);

                        this.levelsItem = new Widget(0, 6);
                        this.startGameItem = new Widget(0, 6);
                        this.scoresItem = new Widget(0, 29);

                        this.mainMenu.addItem(this.randomItem);
                        this.mainMenu.addItem(this.newGameItem);
                        this.mainMenu.addItem(this.playMenuItem);
                        this.mainMenu.addItem(this.bonusItem);

                        this.mainMenu.addItem(this.highScoresItem);
                        this.mainMenu.addItem(this.optionsItem);
                        this.mainMenu.addItem(this.creditsItem);
                        this.mainMenu.addItem(this.aboutItem);

                        if (portalUrl != null) {
                            this.portalItem = new Widget(0, 55, 9);

                            this.mainMenu.addItem(this.portalItem);
                        }

                        this.mainMenu.addItem(this.instructionsItem);

                        this.mainMenu.selectFirst();
                        this.mainMenu.listener = (this);

                        this.returnItem = new Widget(0, 17, 12);
                        this.cancelItem = new Widget(0, 5, 13);
                        this.hintItem = new Widget(0, 13, 11);

                        this.continueItem = new Widget(0, 6);
                        this.selectItem = new Widget(0, 6);
                        this.menuCommand = new Widget(3, 2, mainMenu);

                        // optionsMenu is the pause menu that phase 5 opens when a level is
                        // interrupted; returnItem resumes the level.
                        this.optionsMenu = new MenuList(getWidth() - 2, getHeight(),
                                -1, -1);
                        this.optionsMenu.flags = (1024);

                        this.optionsMenu.addItem(this.returnItem);
                        this.optionsMenu.addItem(this.cancelItem);

                        this.optionsMenu.addItem(this.optionsItem);
                        this.optionsMenu.addItem(this.creditsItem);
                        this.optionsMenu.addItem(this.hintItem);

                        this.optionsMenu.selectFirst();
                        this.optionsMenu.listener = (this);

                        loadingProgress = 98;
                        paint();

                        int[] entryIds = new int[]{22, 21};

                        // Startup sound question: its left item, resumeItem, turns sound on and
                        // its right item, exitItem, turns it off; both then go to the main menu.
                        this.settingsScreen = new MenuList(getWidth() - 2, getHeight(),
                                -1, 18);
                        this.settingsScreen.flags = 256;
                        this.settingsScreen.listener = (this);
                        this.settingsScreen.indent = 17;
                        this.settingsScreen.offsetX = (this.settingsScreen.width >> 1);
                        this.settingsScreen.addEntry(1, "");
                        this.settingsScreen.addEntry(2, texts[57]);

                        this.resumeItem = new Widget(0, 23);
                        this.exitItem = new Widget(0, 24);

                        this.settingsScreen.leftItem = this.resumeItem;
                        this.settingsScreen.rightItem = this.exitItem;

                        this.settingsScreen.selectFirst();

                        // Sound and vibration are two-choice items sharing the same pair of text
                        // ids; their index is kept in step with the sound flags by the options
                        // screen and handleCommand.
                        this.soundItem = new Widget(0, entryIds, null);
                        this.soundItem.titleIndex = 18;

                        this.vibrationItem = new Widget(0, entryIds, null);
                        this.vibrationItem.titleIndex = 58;

                        // A language selector exists only when more than one language is usable;
                        // elsewhere languageItem stays null.
                        if (langIndex > 1) {
                            int[] langIds = new int[langIndex];

                            for (int i = 0; i < langIndex; i++) {
                                langIds[i] = 12;
                            }

                            this.languageItem = new Widget(0, langIds, null);
                            this.languageItem.titleIndex = 11;
                        }

                        loadingProgress = 99;
                        paint();

                        // The menus do not appear before splashEnd; whatever time loading left
                        // over is slept here.
                        long remaining = splashEnd - System.currentTimeMillis();

                        if (remaining > 0L) {
                            try {
                                Thread.sleep(remaining);
                            } catch (InterruptedException e) {
                            }
                        }

                        state = 2;

                        // Without a stored language and with several usable ones, the language
                        // list comes first and its confirm item leads on to settingsScreen.
                        if ((defaultLanguage != 0) && (langIndex > 1)) {
                            this.languageMenu = buildLevelSelect();
                            this.languageMenu.selectFirst();
                            this.languageMenu.listener = (this);
                            setCurrentScreen(this.languageMenu);
                        } else {
                            setCurrentScreen(this.settingsScreen);
                        }

                        // Splash images are no longer needed once the menus are shown.
                        this.logoImage = null;
                        this.backgroundImage = null;

                        this.runPhase = 3;
                        continue;
                    }
                }
                case 3:
                    // Menu loop: handle a return from hiding, the idle sound, one pending key,
                    // then repaint.
                    while (this.runPhase == 3) {
                        updateTick();

                        if (System.currentTimeMillis() > this.idleDeadline) {
                            this.idleDeadline = Long.MAX_VALUE;

                            GMIDlet.stopSound();
                            GMIDlet.playSound(0);
                        }

                        // The key is taken and cleared before handling, since handleKey may start
                        // a level and change runPhase.
                        int key = this.pendingKey;
                        this.pendingKey = 0;

                        if ((key != 0) && (this.currentScreen != null)) {
                            this.currentScreen.handleKey(key);
                        }

                        paint();
                        // Each pass waits up to 100 ms on lock, so menus refresh about ten times a
                        // second.
                        synchronized (this.lock) {
                            try {
                                this.lock.wait(100L);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                    continue;
                case 4:
                    // Loads the level created by startGameItem while buildMenu's loading screen is
                    // shown.
                    gameSession.load();

                    // Holds the loading screen until pauseUntil; lastFrameTime is then reset so
                    // the session's first frame is measured from now.
                    while (this.pauseUntil > System.currentTimeMillis()) {
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {
                        }
                    }
                    gameSession.lastFrameTime = (System.currentTimeMillis());

                    this.runPhase = 5;

                    GMIDlet.playSound(1);
                    continue;
                case 5:
                    while (this.runPhase == 5) {
                        // A level stops ticking when updateTick reports a return from hiding or
                        // when the keyCodes[11] key is pending; either case pauses the session and
                        // opens optionsMenu. Otherwise the session ticks until tick() returns true
                        // and is then unloaded; a level started through shopItem
                        // (LevelScreen.demoMode) goes straight on through startGameItem.
                        boolean resumed = updateTick();

                        if (!resumed && this.pendingKey != GMIDlet.keyCodes[11]) {
                            if (gameSession != null) {
                                if (gameSession.tick()) {
                                    gameSession.unload();
                                    gameSession = null;

                                    if (LevelScreen.demoMode) {
                                        LevelScreen.demoMode = false;

                                        handleCommand(this.startGameItem, this.mainMenu);
                                        break;
                                    }

                                    this.runPhase = 3;
                                    break;
                                }
                                // Keeps ticking the same level on the next pass of the inner loop.
                                continue;
                            }

                            this.runPhase = 3;
                            break;
                        }

                        this.pendingKey = 0;
                        this.runPhase = 3;

                        gameSession.pause();

                        this.optionsMenu.selectFirst();
                        setCurrentScreen(this.optionsMenu);

                        // Sound is stopped only when the menu was opened by the key rather than by
                        // a return from hiding.
                        if (!resumed) {
                            GMIDlet.stopSound();
                        }
                        break;
                    }
                    continue;
                default:
                    continue;
            }
        }

        // Reached only when runPhase is -1.
        midlet.notifyDestroyed();
    }

    /**
     * Builds the language list: one picture entry per code in langCodes, from length-prefixed
     * image bytes in "/lp__" plus the code, with entry.count holding the language index. Bit 0x20
     * makes handleCommand treat a selection as a language choice; the "/lpok" image becomes the
     * left item, whose owner settingsScreen is where handleCommand goes next. A code whose
     * resource cannot be read gets no entry.
     */
    public final MenuList buildLevelSelect() {
        MenuList languageList = new MenuList(canvasWidth - 2,
                canvasHeight, -1, -1);
        languageList.indent = 17;
        languageList.offsetX = (canvasWidth - 2 >> 1);

        this.languageItem.index = langChoice;
        languageList.flags = (languageList.flags | 0x200 | 0x20);

        for (int i = 0; i < langCodes.length; i++) {
            try {
                DataInputStream in = new DataInputStream(getClass()
                        .getResourceAsStream(new StringBuffer().append("/lp_")
                                .append("_").append(langCodes[i]).toString()));

                int len = in.readShort();
                byte[] data = new byte[len];

                in.readFully(data);
                in.close();

                Widget entry = languageList.addEntry(0, Image.createImage(data, 0,
                        data.length));

                entry.count = ((byte) i);
            } catch (Exception e) {
            }
        }
        try {
            DataInputStream in = new DataInputStream(getClass()
                    .getResourceAsStream("/lpok"));

            int len = in.readShort();
            byte[] data = new byte[len];

            in.readFully(data);
            in.close();

            Image img = Image.createImage(data, 0, data.length);
            Widget confirm = new Widget(4, null, img);
            confirm.owner = this.settingsScreen;

            languageList.leftItem = confirm;
        } catch (Exception e) {
        }
        return languageList;
    }

    /**
     * Returns true once after the canvas was hidden: it clears hideTime, blocks the worker thread
     * in 100 ms waits until showNotify sets showStartTime, and when a menu is up with no level
     * loaded schedules the idle sound one second after the canvas came back.
     */
    public final boolean updateTick() {
        if (this.hideTime > 0L) {
            this.hideTime = 0L;

            while (this.showStartTime <= 0L) {
                synchronized (this.lock) {
                    try {
                        this.lock.wait(100L);
                    } catch (InterruptedException e) {
                    }
                }
            }

            if ((state == 2) && (gameSession == null)) {
                this.idleDeadline = (this.showStartTime + 1000L);
            }

            return true;
        }

        return false;
    }

    /**
     * Loads background index from resource "/bgs" plus the index into image slot 51, replacing
     * what was there and passing backgroundLengths[index] to loadImageFrames; an IOException while
     * reading leaves slot 51 empty.
     */
    private void loadBackground(int index) {
        try {
            DataInputStream bgIn = new DataInputStream(getClass()
                    .getResourceAsStream(new StringBuffer().append("/bgs")
                            .append(index).toString()));
            try {
                GMIDlet.images[51] = null;
                GMIDlet.loadImageFrames(bgIn, 51,
                        backgroundLengths[index], false);
            } catch (IOException e) {
            }

            bgIn.close();
        } catch (IOException e) {
        }
    }

    /**
     * Runs on the system event thread. It first feeds the '#' code sequence, then routes the key:
     * to the level while one is playing, to actor or level cycling on those screens, to page
     * flipping on paging screens, and otherwise into pendingKey for the worker loop.
     */
    public final void keyPressed(int keyCode) {
        // '#' followed by three keys enters a debug code
        if (this.cheatActive) {
            // Every key after '#' counts towards the code, including keys that also act below;
            // buffer and flag reset after three keys whether or not the code matched.
            this.keyBuffer.append((char) keyCode);

            if (this.keyBuffer.length() == 3) {
                String code = this.keyBuffer.toString();

                // Recognised codes finish the level as won, open all levels, unlock all actors,
                // add 15000 coins, delete saved progress (57*) or that and the level store (58*),
                // mark every level won and finish near the end of a run, or toggle debugOn, which
                // adds the second title line in drawLevelHeader.
                if ((code.equals("56*")) && (gameSession != null)) {
                    gameSession.resultText = labels[10];
                    gameSession.finish(true);
                } else if (code.equals("46*")) {
                    this.maxLevel = levelCount - 1;
                } else if (code.equals("65*")) {
                    unlockedActors = (byte) (actorCount - 1);
                } else if (code.equals("61*")) {
                    LevelScreen.coins += 15000;
                } else if (code.equals("57*")) {
                    deleteSaves(0);
                } else if (code.equals("58*")) {
                    deleteSaves(1);
                } else if (code.equals("66*")) {
                    if ((gameSession != null) && (gameStarted)) {
                        for (int i = 0; i < levelCount; i++) {
                            this.completedMask = (short) (this.completedMask | 1 << i);
                        }

                        currentLevel = levelCount - 3;
                        gameSession.resultText = labels[10];
                        gameSession.finish(true);
                    }

                } else if (code.equals("33*")) {
                    debugOn = !debugOn;
                }

                this.keyBuffer.setLength(0);
                this.cheatActive = false;
            }
        } else if (keyCode == KEY_POUND) {
            this.cheatActive = true;
        }

        // While playing, keys go to the level, except the keyCodes[11] key with no skip hint
        // shown, which falls through to pendingKey, where phase 5 treats it as a pause request.
        if ((state == 1)
                && ((keyCode != GMIDlet.keyCodes[11]) || (gameSession.skipHintVisible))) {
            gameSession.keyPressed(keyCode);

            return;
        }

        if (this.currentScreen != null) {
            boolean refresh = false;

            // On the actor screen left and right (or keypad 4 and 6) cycle the actor with
            // wrap-around: with 5 actors, left from 0 gives 4.
            if ((actorCount > 1) && (this.currentScreen == this.levelSelectScreen)) {
                if ((keyCode == GMIDlet.keyCodes[9]) || (keyCode == GMIDlet.keyCodes[10])
                        || (keyCode == KEY_NUM4) || (keyCode == KEY_NUM6)) {
                    int scoringCategoryCount = 0;

                    while (scoringCategoryCount < this.statCounters.length) {
                        this.statCounters[scoringCategoryCount] = 0;

                        scoringCategoryCount++;
                    }

                    // paint skips frames while the actor and its screen are being changed.
                    this.busy = true;

                    if ((keyCode == GMIDlet.keyCodes[9]) || (keyCode == KEY_NUM4)) {
                        selectedActor -= 1;

                        if (selectedActor < 0) {
                            selectedActor = (actorCount - 1);
                        }
                    } else {
                        selectedActor += 1;

                        if (selectedActor >= actorCount) {
                            selectedActor = 0;
                        }

                    }

                    Actor actor = Actor.actorTable[selectedActor];

                    // A locked actor shows skin 3 and loses the select item; an open one uses the
                    // language skin.
                    if ((selectedActor > unlockedActors)
                            && ((gameStarted) || (streak <= 0))) {
                        actor.skin = (3);

                        this.levelSelectScreen.leftItem = null;
                    } else {
                        actor.skin = (langCode);

                        this.levelSelectScreen.leftItem = this.selectItem;
                    }

                    this.busy = false;

                    actor.reset();
                    actor.visible = (true);

                    // Within a run the actor shows its stored result from levelResults, which also
                    // becomes selectedScore; outside a run it starts at 0.
                    if (gameStarted) {
                        selectedScore = actor.damageLevel = (LevelScreen.levelResults[selectedActor]);
                    } else {
                        actor.damageLevel = 0;
                    }

                    actor.setAnimation(0, false);

                    this.levelSelectScreen.selectFirst();

                    refresh = true;
                } else if ((keyCode == GMIDlet.keyCodes[11]) || (keyCode == GMIDlet.keyCodes[12])
                        || (keyCode == GMIDlet.keyCodes[3])) {
                    // Only the keys at keyCodes 11, 12 and 3 reach the actor screen itself, keypad
                    // 5 acts as keyCodes[3], and any other key is dropped.
                    this.currentScreen.handleKey(keyCode);
                } else if (keyCode == KEY_NUM5) {
                    this.currentScreen.handleKey(GMIDlet.keyCodes[3]);
                }

            } else if (this.currentScreen == this.levelMenu) {
                // On the level menu left and right cycle through the playable levels with
                // wrap-around: with 9 levels, left from 0 gives 8.
                if ((keyCode == GMIDlet.keyCodes[9]) || (keyCode == GMIDlet.keyCodes[10])
                        || (keyCode == KEY_NUM4) || (keyCode == KEY_NUM6)) {
                    if ((keyCode == GMIDlet.keyCodes[9]) || (keyCode == KEY_NUM4)) {
                        currentLevel -= 1;

                        if (currentLevel < 0) {
                            currentLevel = (levelCount - 1);
                        }
                    } else {
                        currentLevel += 1;

                        if (currentLevel >= levelCount) {
                            currentLevel = 0;
                        }

                    }

                    // paint is held off while the new background loads into slot 51.
                    this.busy = true;

                    loadBackground(backgroundIds[currentLevel]);

                    this.busy = false;

                    drawLevelHeader(this.levelMenu);

                    // Open levels clear the hint and offer levelsItem; locked ones show the saved
                    // hint and offer no left item.
                    if (currentLevel <= this.maxLevel) {
                        texts[37] = "";
                        this.levelMenu.leftItem = (this.levelsItem);
                    } else {
                        texts[37] = this.savedHintText;

                        this.levelMenu.leftItem = null;
                    }

                    if (bonusMode) {
                        this.scoreText = (new StringBuffer().append(texts[49])
                                .append(": ").append(bonusScores[currentLevel]).toString());
                    } else {
                        this.scoreText = (new StringBuffer().append(texts[49])
                                .append(": ").append(levelScores[currentLevel]).toString());
                    }

                    this.levelMenu.selectFirst();

                    refresh = true;
                } else {
                    this.currentScreen.handleKey(keyCode);
                }
            } else if ((this.currentScreen.flags & 0x800) != 0) {
                // Right moves to the next page while rightArrow is set and left to the previous
                // while leftArrow is set; the flags are recomputed so the first page has no left
                // arrow and the last no right arrow.
                if ((keyCode == GMIDlet.keyCodes[10]) || (keyCode == GMIDlet.keyCodes[9])
                        || (keyCode == KEY_NUM4) || (keyCode == KEY_NUM6)) {
                    if ((keyCode == GMIDlet.keyCodes[10]) || (keyCode == KEY_NUM6)) {
                        if (this.currentScreen.rightArrow) {
                            this.currentScreen.leftArrow = true;

                            this.itemListIndex += 1;

                            if (this.itemListIndex == this.itemLists.length - 1) {
                                this.currentScreen.rightArrow = false;
                            } else {
                                this.currentScreen.rightArrow = true;
                            }

                        }

                    } else if (this.currentScreen.leftArrow) {
                        this.currentScreen.rightArrow = true;

                        this.itemListIndex -= 1;

                        if (this.itemListIndex == 0) {
                            this.currentScreen.leftArrow = false;
                        } else {
                            this.currentScreen.leftArrow = true;
                        }
                    }

                    this.currentScreen.items = this.itemLists[this.itemListIndex];
                    this.currentScreen.selectFirst();

                    refresh = true;
                } else {
                    // Keys not handled here are left for the worker loop, which passes them to the
                    // screen on its next pass.
                    this.pendingKey = keyCode;
                }
            } else {
                this.pendingKey = keyCode;
            }
            // A change made here is drawn at once instead of waiting for the worker loop.
            if (refresh) {
                paint();
            }
        }
    }

    public final void keyReleased(int keyCode) {
        // Releases only matter while a level is playing.
        if (state == 1) {
            gameSession.keyReleased(keyCode);
        }
    }

    /**
     * Central action handler, called with the chosen widget and the screen it came from, and also
     * from run and from itself. Each branch builds or switches screens, starts or resumes a level
     * through runPhase, or changes settings. Some branches return early; after the first chain,
     * later checks compare source against other fields, so an item matches at most one of them.
     */
    public final void handleCommand(Widget source, MenuList menu) {
        if (source == null) {
            return;
        }

        // The portal screen is built once and reused; loadTexts drops it so it is rebuilt with
        // text in the new language.
        if (source == this.portalItem) {
            if (this.portalScreen == null) {
                this.portalScreen = new MenuList(
                        canvasWidth - 2, canvasHeight, -1, 55);
                this.portalScreen.indent = 17;
                this.portalScreen.flags = (8448);

                this.portalScreen.offsetX = (centerX - 1);

                this.portalScreen.addEntry(2, texts[56]);

                this.portalScreen.leftItem = new Widget(0, 23, mainMenu);
                this.portalScreen.rightItem = new Widget(3, 24, mainMenu);
                this.portalScreen.selectFirst();
                this.portalScreen.listener = (this);
            }

            setCurrentScreen(this.portalScreen);

            return;
        }

        // Accepting opens portalUrl with platformRequest and then ends the MIDlet; a failing
        // request is ignored.
        if ((menu == this.portalScreen) && (source == this.portalScreen.leftItem)) {
            try {
                midlet.platformRequest(portalUrl);
            } catch (Exception e) {
            }

            midlet.destroyApp(true);

            return;
        }

        if (source == this.demoItem) {
            try {
                midlet.platformRequest(demoUrl);
            } catch (Exception e) {
            }

            midlet.destroyApp(true);

            return;
        }

        // shopItem starts the extra level for savedLevel, placed after the playable ones at
        // levelCount + levelLocks[savedLevel]; with 9 playable levels and a lock value of 1 that
        // is level index 10. Default stats and fixed bonus values are used and the level is not
        // part of a run.
        if (source == this.shopItem) {
            LevelScreen.demoMode = true;

            currentLevel = levelCount + levelLocks[savedLevel];
            selectedActor = 0;
            gameStarted = false;
            bonusMode = false;

            System.arraycopy(LevelScreen.statBonuses, 0,
                    LevelScreen.playerStats, 0, LevelScreen.playerStats.length);

            LevelScreen.bonusTimeLimit = 3000;
            LevelScreen.bonusDistance = 50;
            LevelScreen.levelBonus = 6;

            handleCommand(this.startGameItem, menu);
        } else if ((source == this.playMenuItem) || (source == this.randomItem)
                || (source == this.newGameItem) || (source == this.continueItem)
                || (source == this.bonusItem)) {
            // Any level left paused is unloaded before a new one is set up.
            if (gameSession != null) {
                gameSession.unload();
                gameSession = null;
            }

            LevelScreen.demoMode = false;

            savedLevel = -1;
            savedActor = -1;

            // bonusItem turns on bonus play; newGameItem and continueItem set gameStarted, which
            // makes finishLevel track the run; playMenuItem and randomItem play single levels.
            bonusMode = (source == this.bonusItem);

            gameStarted = (source == this.newGameItem) || (source == this.continueItem);

            // Everything but continue starts from level 0 and actor 0; continue keeps the level
            // finishLevel advanced to.
            if ((source != this.continueItem)) {
                currentLevel = 0;
                selectedActor = 0;
                selectedScore = 0;

                // A new game with a saved run restores it through LevelScreen.readState and takes
                // the first actor's stored result as selectedScore.
                if ((gameStarted) && (this.savedState != null)) {
                    DataInputStream stateIn = new DataInputStream(
                            new ByteArrayInputStream(this.savedState));
                    try {
                        LevelScreen.readState(stateIn);

                        selectedScore = LevelScreen.levelResults[selectedActor];
                    } catch (Exception e) {
                    } finally {
                        try {
                            stateIn.close();
                        } catch (IOException re) {
                        }
                    }
                }
            }

            // Picks a level from 0 to maxLevel; with maxLevel 3 any of 0 to 3.
            if (source == this.randomItem) {
                currentLevel = Math.abs(random.nextInt()
                        % (this.maxLevel + 1));
            }

            MenuList screen = buildLevelScreen();
            screen.rightItem = new Widget(3, 2, mainMenu);

            // The level menu lets the player browse levels; other sources go straight on with
            // levelsItem to actor selection, and a run starting at level 0 clears totalScore.
            if ((source == this.playMenuItem) || (source == this.bonusItem)) {
                if (currentLevel <= this.maxLevel) {
                    texts[37] = "";
                    screen.leftItem = (this.levelsItem);
                } else {
                    texts[37] = this.savedHintText;

                    screen.leftItem = null;
                }

                this.levelMenu = screen;
            } else {
                if ((gameStarted) && (currentLevel == 0)) {
                    totalScore = 0;
                }

                screen.leftItem = this.levelsItem;
            }

            screen.selectFirst();

            screen.listener = (this);

            setCurrentScreen(screen);
        } else if (source == this.levelsItem) {
            this.levelMenu = null;

            GMIDlet.images[51] = null;

            this.levelSelectScreen = buildGameScreen(selectedActor,
                    selectedScore, (!gameStarted) || ((gameStarted) && (currentLevel == 0)));

            this.levelSelectScreen.leftItem = this.selectItem;
            this.levelSelectScreen.rightItem = new Widget(3, 2, mainMenu);
            this.levelSelectScreen.selectFirst();

            this.levelSelectScreen.listener = (this);

            setCurrentScreen(this.levelSelectScreen);
        } else if ((source == this.selectItem) || (source == this.cancelItem)) {
            this.levelSelectScreen = null;

            GMIDlet.stopSound();

            if ((source == this.cancelItem) && (LevelScreen.demoMode)) {
                handleCommand(this.shopItem, this.currentScreen);

                return;
            }

            if ((!LevelScreen.demoMode) && (source != this.cancelItem)
                    && ((GMIDlet.soundFlags & 0x20) != 0)
                    && (levelLocks[currentLevel] != -1) && (!bonusMode)) {
                savedLevel = currentLevel;
                savedActor = selectedActor;

                savedFreeMode = bonusMode;
                savedGameStarted = gameStarted;

                System.arraycopy(LevelScreen.playerStats, 0, savedStats,
                        0, savedStats.length);

                handleCommand(this.shopItem, menu);

                return;
            }

            handleCommand(this.startGameItem, menu);
        } else if (source == this.startGameItem) {
            // The level is built here but loaded by phase 4 on the worker thread while buildMenu's
            // loading screen shows.
            gameSession = new LevelScreen(this);

            setCurrentScreen(buildMenu(false));

            this.runPhase = 4;
        } else if (source == this.returnItem) {
            GMIDlet.stopSound();

            setCurrentScreen(null);

            this.runPhase = 5;

            GMIDlet.playSound(1);
        } else if (source == this.aboutItem) {
            showTextScreen(9, menu);
        } else if (source == this.creditsItem) {
            showTextScreen(5, menu);
        } else if (source == this.scoresItem) {
            MenuList scoreScreen = new MenuList(canvasWidth - 2, canvasHeight,
                    -1, 32);

            scoreScreen.flags = (8448);
            scoreScreen.offsetX = (scoreScreen.width >> 1);
            scoreScreen.indent = 17;
            scoreScreen.addRow(2, 30, null);

            if (this.clearScoresItem == null) {
                this.clearScoresItem = new Widget(0, 23);
            }

            scoreScreen.leftItem = this.clearScoresItem;
            scoreScreen.rightItem = new Widget(3, 24, menu);
            scoreScreen.listener = (this);
            scoreScreen.selectFirst();

            setCurrentScreen(scoreScreen);
        } else if (source == this.clearScoresItem) {
            this.highScoreTimes = new long[5];
            this.highScoreNames = new String[5];

            this.levelScores = new int[levelCount];
            this.bonusScores = new int[levelCount];

            saveProgress();

            MenuList scoreScreen = buildScoreScreen(-1, -1);

            scoreScreen.rightItem = new Widget(3, 14, mainMenu);
            scoreScreen.leftItem = null;

            setCurrentScreen(scoreScreen);
        }

        // The clear option is offered only when at least one high score exists.
        if (source == this.highScoresItem) {
            MenuList scoreScreen = buildScoreScreen(-1, -1);

            scoreScreen.rightItem = new Widget(3, 14, mainMenu);

            if (this.highScoreTimes[0] == 0L) {
                scoreScreen.leftItem = null;
            } else {
                scoreScreen.leftItem = this.scoresItem;
            }

            setCurrentScreen(scoreScreen);
        }

        // Shows texts[60] with backItem, which stops the game through the MIDlet, and a right item
        // back to the screen it came from.
        if (source == this.instructionsItem) {
            MenuList helpScreen = new MenuList(canvasWidth - 2,
                    canvasHeight, -1, 1);
            helpScreen.indent = 17;
            helpScreen.flags = (8448);
            helpScreen.offsetX = (centerX);
            helpScreen.addEntry(2, texts[60]);

            if (this.backItem == null) {
                this.backItem = new Widget(0, 23);
            }

            helpScreen.leftItem = this.backItem;
            helpScreen.rightItem = new Widget(3, 24, this.currentScreen);
            helpScreen.listener = (this);
            helpScreen.selectFirst();

            setCurrentScreen(helpScreen);

            return;
        }

        if (source == this.backItem) {
            midlet.stopGame();

            return;
        }

        // Shows texts[54] from the pause menu; its left item, hintBackItem, drops the level and
        // goes to the main menu, its right item returns to optionsMenu.
        if (source == this.hintItem) {
            MenuList helpScreen = new MenuList(canvasWidth - 2,
                    canvasHeight, -1, 13);
            helpScreen.indent = 17;
            helpScreen.flags = (8448);
            helpScreen.offsetX = (helpScreen.width >> 1);
            helpScreen.addText(texts[54], 2, helpScreen.width);

            if (this.hintBackItem == null) {
                this.hintBackItem = new Widget(0, 23, mainMenu);
            }

            helpScreen.leftItem = this.hintBackItem;
            helpScreen.rightItem = new Widget(3, 24, this.optionsMenu);
            helpScreen.listener = (this);
            helpScreen.selectFirst();

            setCurrentScreen(helpScreen);

            return;
        }

        if (source == this.hintBackItem) {
            if (gameSession != null) {
                gameSession.unload();
                gameSession = null;
            }

            setCurrentScreen(this.mainMenu);

            return;
        }

        // Settings screen: sound and vibration always, and the progress reset and language items
        // only when no level is loaded; leaving it through its right item saves.
        if (source == this.optionsItem) {
            MenuList helpScreen = new MenuList(canvasWidth - 2,
                    canvasHeight, -1, 3);
            helpScreen.offsetX = (helpScreen.width >> 1);
            helpScreen.indent = 17;
            helpScreen.flags = (helpScreen.flags | 0x2000 | 0x80);

            // Height is taken from the layout of the items, minus 16.
            helpScreen.heightOverride = (helpScreen.layoutItems() - 16);

            this.soundItem.index = (GMIDlet.getSoundFlag(3));

            helpScreen.addItem(this.soundItem);

            if (gameSession == null) {
                helpScreen.addItem(this.helpItem);
            }

            this.vibrationItem.index = (GMIDlet.getSoundFlag(32));

            helpScreen.addItem(this.vibrationItem);

            if ((gameSession == null) && (langIndex > 1)) {
                this.languageItem.index = (langChoice);

                helpScreen.addItem(this.languageItem);
            }

            this.levelSortItem = new Widget(3, 14, menu);

            helpScreen.rightItem = this.levelSortItem;
            helpScreen.listener = (this);
            helpScreen.selectFirst();

            setCurrentScreen(helpScreen);

            return;
        }

        // Asks before resetting progress; the left item, confirmItem, performs the reset.
        if (source == this.helpItem) {
            MenuList helpScreen = new MenuList(canvasWidth - 2,
                    canvasHeight, -1, -1);

            helpScreen.flags = (8448);
            helpScreen.offsetX = (helpScreen.width >> 1);
            helpScreen.indent = 17;

            helpScreen.addEntry(2, " ");
            helpScreen.addEntry(2, labels[52]);

            this.confirmItem = new Widget(0, 23);

            helpScreen.leftItem = this.confirmItem;
            helpScreen.rightItem = new Widget(3, 24, menu);
            helpScreen.listener = (this);
            helpScreen.selectFirst();

            setCurrentScreen(helpScreen);

            return;
        }

        // Progress is cleared in memory only; the settings screen is reopened and the save happens
        // when it is left through levelSortItem.
        if (source == this.confirmItem) {
            this.savedState = null;

            this.maxLevel = 1;

            unlockedActors = 1;
            streak = 0;
            this.completedMask = 0;

            totalScore = 0;

            for (int i = 0; i < LevelScreen.levelResults.length; i++) {
                LevelScreen.levelResults[i] = 0;
            }

            handleCommand(this.optionsItem, this.mainMenu);

            return;
        }

        if (source == this.resumeItem) {
            GMIDlet.soundEnabled = true;

            // Choosing sound on turns flag 3 to 2 when it was 0 and otherwise writes its current
            // value back.
            if (GMIDlet.getSoundFlag(3) == 0) {
                GMIDlet.setSoundFlag(3, 2);
            } else {
                GMIDlet.setSoundFlag(3, GMIDlet.getSoundFlag(3));
            }

            setCurrentScreen(this.mainMenu);

            return;
        }

        if (source == this.exitItem) {
            GMIDlet.soundEnabled = true;

            GMIDlet.setSoundFlag(3, 0);

            setCurrentScreen(this.mainMenu);

            return;
        }

        if (source == this.soundItem) {
            GMIDlet.setSoundFlag(3, this.soundItem.index);

            return;
        }

        if (source == this.vibrationItem) {
            GMIDlet.setSoundFlag(32, this.vibrationItem.index);

            return;
        }

        // Changing language reloads texts and relabels the open screen; the choice is saved when
        // the settings screen is left.
        if ((langIndex > 1) && (source == this.languageItem)) {
            langChoice = (byte) this.languageItem.index;

            loadTexts();

            this.currentScreen.updateLabels();

            return;
        }

        // Leaving the settings screen saves all settings and progress.
        if (source == this.levelSortItem) {
            this.levelSortItem = null;

            if (this.languageItem != null) {
                this.languageItem.y = 0;
            }

            saveProgress();

            return;
        }

        // A selection on the language list (bit 0x20) becomes the active language, is saved, and
        // the startup sound question is rebuilt in that language before moving on to the confirm
        // item's owner.
        if ((menu.flags & 0x20) != 0 && langCodes.length > 1) {
            System.out.println("readLang");

            langChoice = (byte) source.count;

            loadTexts();

            saveProgress();

            if (this.settingsScreen != null) {
                this.settingsScreen.items.removeAllElements();
                this.settingsScreen.addEntry(2, texts[57]);
            }

            setCurrentScreen(menu.leftItem.owner);

            this.languageMenu = null;
        }
    }

    /**
     * Builds the loading screen shown while phase 4 loads a level; its bit 0x40 gives it the
     * progress bar in paint. In normal play it shows the shop message in shop play or a tip
     * otherwise, and sets pauseUntil five seconds ahead so phase 4 waits at least that long.
     */
    public final MenuList buildMenu(boolean mode) {
        MenuList textView = new MenuList(canvasWidth - 2,
                canvasHeight, -1, -1);
        textView.flags = 576;
        textView.indent = 17;
        textView.offsetX = (textView.width >> 1);
        MenuList.screen = this;

        textView.offsetY = 5;
        textView.heightOverride = (canvasHeight - textView.offsetY
                + GMIDlet.getFontHeight(2) - 9);

        loadingProgress = 0;

        if (!bonusMode) {
            if (LevelScreen.demoMode) {
                textView.addText(texts[58], 1, canvasWidth
                        - 2);
                textView.addText(labels[30], 0, canvasWidth
                        - 2);
                this.pauseUntil = (System.currentTimeMillis() + 5000L);
            } else if (tipIndices != null) {
                textView.addText(labels[53], 1, canvasWidth
                        - 2);

                // The tip is the one for the current level, or a random one once streak exceeds 1;
                // it is shown only when currentLevel lies within the tip table.
                int tipLevel = currentLevel;

                if (streak > 1) {
                    tipLevel = Math.abs(random.nextInt() % tipIndices.length);
                }

                if (currentLevel < tipIndices.length) {
                    byte tipIndex = tipIndices[tipLevel];

                    textView.addText(tipTexts[tipIndex], 0, canvasWidth - 2);

                    this.pauseUntil = (System.currentTimeMillis() + 5000L);
                }
            }
        }
        textView.listener = (this);
        textView.selectFirst();

        return textView;
    }

    /**
     * Switches the screen shown, or with null hands the display back to the running level (state
     * 1) and resumes it. busy holds off paint during the switch.
     */
    public final void setCurrentScreen(MenuList next) {
        this.busy = true;

        // Leaving a paging screen for a non-paging one frees the credits image and pages.
        if ((this.currentScreen != null)
                && ((this.currentScreen.flags & 0x800) != 0)
                && ((next.flags & 0x800) == 0)) {
            GMIDlet.images[46] = null;
            this.itemLists = null;
        }

        if (this.pendingScreen == next) {
            this.pendingScreen = null;
        }

        if (next != null) {
            this.currentScreen = next;

            // The first switch to the main menu or the language list ends the start-up state, and
            // any switch to a screen while a level plays returns to menu mode.
            if (state == -1) {
                if ((next == this.mainMenu) || (next == this.languageMenu)) {
                    state = 2;
                }

            }

            if (state == 1) {
                state = 2;
            }

            // Labels are refreshed on every switch so a language change shows on screens built
            // earlier.
            this.currentScreen.updateLabels();

            if (next != this.previousScreen) {
                this.previousScreen = null;
            } else if (next != this.overlayScreen) {
                this.overlayScreen = null;
            }

            // Returning to the main menu frees the level picture, stops the blinking and restarts
            // sound 0.
            if (next == this.mainMenu) {
                GMIDlet.images[51] = null;
                this.levelMenu = null;

                blinkTime = false;
                blinkSpeed = false;
                this.frameTick = 0;

                GMIDlet.playSound(0);
            }
        } else {
            MenuList.renderThread = null;

            state = 1;

            gameSession.resume();
        }

        this.busy = false;
    }

    /**
     * Builds the actor selection screen for actorIndex; bit 8 in flags 8712 makes paint draw the
     * actor panel and its stats. The actor's skin follows the language code and actorMode goes
     * into damageLevel; with remember set the player stats and bonus values go back to the
     * defaults. statCounters is created on first use and zeroed afterwards.
     */
    public final MenuList buildGameScreen(int actorIndex, int actorMode,
            boolean remember) {
        updateLanguageFlags();

        MenuList gameScreen = new MenuList(canvasWidth - 2,
                canvasHeight, -1, 61);
        gameScreen.flags = 8712;

        MenuList.screen = this;

        Actor actor = Actor.actorTable[actorIndex];

        actor.skin = (langCode);
        actor.reset();
        actor.visible = (true);
        actor.damageLevel = actorMode;
        actor.setAnimation(0, false);

        if (remember) {
            System.arraycopy(LevelScreen.statBonuses, 0, LevelScreen.playerStats,
                    0, LevelScreen.playerStats.length);

            LevelScreen.bonusTimeLimit = 3000;
            LevelScreen.bonusDistance = 50;
            LevelScreen.levelBonus = 6;
        }

        if (this.statCounters == null) {
            this.statCounters = new byte[4];
        } else {
            for (int i = 0; i < this.statCounters.length; i++) {
                this.statCounters[i] = 0;
            }
        }

        return gameScreen;
    }

    /**
     * Replaces the screen's rows with the level title: labels[50], then in bonus mode labels[31]
     * with "$" replaced by levelIcons[currentLevel], so "A$B" with icon 3 gives "A3B", or
     * otherwise levelInfo[2 * currentLevel]. A second line from levelInfo[2 * currentLevel + 1]
     * appears within a run or with debugOn.
     */
    private final void drawLevelHeader(MenuList screen) {
        screen.items.removeAllElements();

        String text = new StringBuffer().append(labels[50]).append(" ")
                .toString();

        if (bonusMode) {
            int arrowPos = labels[31].indexOf("$");
            int len = labels[31].length();

            text = new StringBuffer().append(text)
                    .append(labels[31].substring(0, arrowPos))
                    .append(levelIcons[currentLevel]).toString();

            // Text after "$" is appended only when "$" is not the last character.
            if (arrowPos < len - 1) {
                text = new StringBuffer().append(text)
                        .append(labels[31].substring(arrowPos + 1, len)).toString();
            }
        } else {
            text = new StringBuffer().append(text)
                    .append(levelInfo[(currentLevel << 1)]).toString();
        }

        screen.addText(text, 1, canvasWidth - 6);

        if ((gameStarted) || (debugOn)) {
            screen.addText(new StringBuffer().append(labels[51]).append(" ")
                    .append(levelInfo[((currentLevel << 1) + 1)]).toString(), 2, canvasWidth - 6);
        }
    }

    /**
     * Builds the level screen for currentLevel: bit 0x1000 in flags 12288 makes paint draw the
     * picture and score; the picture goes into slot 51 and scoreText shows the best normal or
     * bonus score.
     */
    private final MenuList buildLevelScreen() {
        MenuList screen = new MenuList(canvasWidth - 2,
                canvasHeight, -1, 62);
        screen.flags = 12288;

        screen.offsetX = (6);

        loadBackground(backgroundIds[currentLevel]);
        drawLevelHeader(screen);

        if (bonusMode) {
            this.scoreText = (new StringBuffer().append(texts[49])
                    .append(": ").append(bonusScores[currentLevel]).toString());
        } else {
            this.scoreText = (new StringBuffer().append(texts[49])
                    .append(": ").append(levelScores[currentLevel]).toString());
        }

        return screen;
    }

    /**
     * Builds the high-score list: a title in font 1 and a blank row, then either one row of text
     * when there are no scores or one row per stored score up to the first empty slot, with the
     * entry at highlightIndex in font 1; -1 highlights none.
     */
    public final MenuList buildScoreScreen(int highlightIndex, int age) {
        MenuList scoreScreen = new MenuList(canvasWidth - 2,
                canvasHeight, -1, 28);
        scoreScreen.flags = 73984;

        Widget titleEntry = new Widget(1, -1, texts[10]);
        titleEntry.font = 1;

        scoreScreen.addItem(titleEntry);
        scoreScreen.addEntry(2, " ");

        if (this.highScoreTimes[0] == 0L) {
            scoreScreen.offsetX = (scoreScreen.width >> 1);
            scoreScreen.indent = 17;

            scoreScreen.addRow(1, 33, null);
        } else {
            scoreScreen.offsetX = (centerX - canvasWidth / 3);

            scoreScreen.indent = 20;

            for (int i = 0; i < 5; i++) {
                if (this.highScoreTimes[i] == 0L) {
                    break;
                }

                String ageText = this.highScoreNames[i];
                Widget entry = new Widget(7, new StringBuffer()
                        .append(i + 1).append(": ").toString(),
                        new StringBuffer()
                                .append(ageText != null ? ageText : "").append(" ")
                                .append(formatTime(this.highScoreTimes[i])).toString(), 72);

                if (highlightIndex == i) {
                    entry.font = 1;
                } else {
                    entry.font = 0;
                }

                scoreScreen.addItem(entry);
            }

        }

        scoreScreen.selectFirst();
        scoreScreen.listener = (this);

        return scoreScreen;
    }

    /**
     * Inserts a score into the descending table of five by rippling it down: each slot it beats
     * takes it and the displaced value moves on. Example: [500, 300, 0, 0, 0] with 400 becomes
     * [500, 400, 300, 0, 0] and returns 1. Returns -1 when the score is not positive or does not
     * beat the fifth entry.
     */
    public final int insertScore(long time) {
        int insertIndex = Integer.MAX_VALUE;

        if ((time > 0L)
                && ((time > this.highScoreTimes[4]) || (this.highScoreTimes[4] == 0L))) {
            // The new score carries an empty name; displaced entries move down with their names,
            // and the last one drops out.
            String ageText = "";

            for (int i = 0; i < 5; i++) {
                if (time > this.highScoreTimes[i]) {
                    long t = this.highScoreTimes[i];
                    this.highScoreTimes[i] = time;
                    time = t;

                    String name = this.highScoreNames[i];
                    this.highScoreNames[i] = ageText;
                    ageText = name;

                    insertIndex = Math.min(i, insertIndex);
                }
            }

        }

        if (insertIndex == Integer.MAX_VALUE) {
            return -1;
        }
        return insertIndex;
    }

    /**
     * Deletes the "op" settings store; a positive saveType also deletes the "le" level store.
     * Missing stores are ignored.
     */
    public static final void deleteSaves(int saveType) {
        try {
            RecordStore.deleteRecordStore("op");
        } catch (RecordStoreException re) {
        }

        if (saveType > 0) {
            try {
                RecordStore.deleteRecordStore("le");
            } catch (RecordStoreException re) {
            }

        }
    }

    /**
     * Opens level data: with loadingMode 1 from resource "/l" plus chapterIndex, or for a negative
     * index from the active text file after its first section. Otherwise it reads record 3 +
     * chapterIndex, or record 2 for a negative index, from the "le" store, deletes the store if
     * that fails, and returns null.
     */
    public static final DataInputStream openLevelStream(int chapterIndex)
            throws IOException {
        if (loadingMode == 1) {
            if (chapterIndex >= 0) {
                return new DataInputStream(
                        midlet.getClass().getResourceAsStream("/l" + chapterIndex));
            }

            DataInputStream textIn = new DataInputStream(midlet.getClass().getResourceAsStream(
                    new StringBuffer().append("/text_")
                            .append("_").append(langCodes[langChoice])
                            .append(".txt").toString()));

            // skip the first section of the text file
            for (int section = 0; section < 1; section++) {
                short count = textIn.readShort();

                for (int j = 0; j < count; j++) {
                    textIn.skipBytes(textIn.readShort());
                }
            }

            return textIn;
        }

        DataInputStream in = null;
        RecordStore levelStore = null;

        int failed = 0;
        try {
            levelStore = RecordStore.openRecordStore("le", false);

            in = new DataInputStream(new ByteArrayInputStream(
                    levelStore.getRecord(chapterIndex >= 0 ? 3
                            + chapterIndex : 2)));
        } catch (Exception e) {
            failed = 1;
        } finally {
            if (levelStore != null) {
                try {
                    levelStore.closeRecordStore();

                    if (failed != 0) {
                        RecordStore.deleteRecordStore("le");
                    }
                } catch (RecordStoreException re) {
                }
            }

        }

        return in;
    }

    // Returns true when the current font can be kept.
    private final boolean chooseFontSuffix(String language) {
        // Returns false when a font must be loaded. ru and el always set their own suffix; any
        // other language needs the default font when none or a special one (longer than 3
        // characters) is loaded. Example: switching from ru to en turns "__ru" into "" and returns
        // false; switching between en and fr keeps "" and returns true.
        if (language.equals("ru")) {
            fontSuffix = "__ru";

            return false;
        }

        if (language.equals("el")) {
            fontSuffix = "__el";

            return false;
        }

        if ((fontSuffix == null) || (fontSuffix.length() > 3)) {
            fontSuffix = "";

            return false;
        }

        return true;
    }

    /**
     * Reloads the font when chooseFontSuffix asks for it, then reads the active language's five
     * string tables in fixed order. On failure it retries once with language 0, and the recursion
     * stops there.
     */
    private final synchronized void loadTexts() {
        if (!chooseFontSuffix(langCodes[langChoice])) {
            try {
                DataInputStream in = new DataInputStream(getClass()
                        .getResourceAsStream(new StringBuffer().append("/font")
                                .append(fontSuffix).toString()));

                GMIDlet.loadFont(in);
            } catch (Exception e) {
            }

        }

        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(
                    new StringBuffer().append("/text_").append("_")
                            .append(langCodes[langChoice]).append(".txt").toString()));

            texts = null;
            texts = GMIDlet.readStringArray(in);

            levelInfo = null;
            levelInfo = GMIDlet.readStringArray(in);

            labels = null;
            labels = GMIDlet.readStringArray(in);

            extraTexts = null;
            extraTexts = GMIDlet.readStringArray(in);

            tipTexts = null;
            tipTexts = GMIDlet.readStringArray(in);

            // texts[37] is kept aside because handleCommand and keyPressed overwrite it with ""
            // for open levels and restore it from here for locked ones.
            this.savedHintText = texts[37];

            in.close();

            // The portal screen is dropped so it is rebuilt with the new text when next opened.
            this.portalScreen = null;
        } catch (Exception e) {
            if (langChoice != 0) {
                langChoice = 0;

                loadTexts();
            }

        }
    }

    /**
     * Shown at the end of a demo run: demoMessage with demoItem, which opens demoUrl and ends the
     * MIDlet, and a right item to the main menu.
     */
    private final void showDemoScreen() {
        MenuList demoScreen = new MenuList(canvasWidth - 2, canvasHeight, -1, -1);
        demoScreen.flags = 8448;
        demoScreen.indent = 17;

        demoScreen.offsetX = centerX;

        readDemoInfo();

        demoScreen.addEntry(2, demoMessage);

        if (this.demoItem == null) {
            this.demoItem = new Widget(0, 23);
        }

        demoScreen.leftItem = this.demoItem;
        demoScreen.rightItem = new Widget(3, 24, this.mainMenu);
        demoScreen.listener = (this);
        demoScreen.selectFirst();

        setCurrentScreen(demoScreen);
    }

    private final void readDemoInfo() {
        InputStream metaIn = getClass().getResourceAsStream("/lang");
        try {
            DataInputStream metaData = new DataInputStream(metaIn);

            GMIDlet.readStringArray(metaData);

            // Keys are "demoMsg__" and "demoURL__" followed by the lower-cased active language
            // code.
            String msgKey = new StringBuffer().append("demoMsg")
                    .append("__").append(langCodes[langChoice].toLowerCase()).toString();

            String urlKey = new StringBuffer().append("demoURL")
                    .append("__").append(langCodes[langChoice].toLowerCase()).toString();

            // Both values start as null and stay null when "/lang" has no matching key.
            demoMessage = (demoUrl = null);

            // After the code array, three strings are skipped before the key/value pairs are
            // scanned.
            metaData.readUTF();
            metaData.readUTF();
            metaData.readUTF();

            // key/value pairs follow until the end of the stream
            while (true) {
                String key = metaData.readUTF();
                String value = metaData.readUTF();

                if (msgKey.equals(key)) {
                    demoMessage = value;
                }

                if (urlKey.equals(key)) {
                    demoUrl = value;
                }

            }

        } catch (Exception e) {
        } finally {
            try {
                if (metaIn != null) {
                    metaIn.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Draws the splash on white: the logo centred and the background strip tiled across the top
     * and bottom edges. Without both images only the white fill is drawn.
     */
    public final void drawSplash() {
        int w = getWidth();
        int h = getHeight();

        GMIDlet.graphics.setColor(255, 255, 255);

        GMIDlet.graphics.fillRect(0, 0, getWidth(), getHeight());

        if ((this.logoImage == null) || (this.backgroundImage == null)) {
            return;
        }

        GMIDlet.graphics.setClip(0, 0, w, h);

        int logoW = this.logoImage.getWidth();
        int logoH = this.logoImage.getHeight();
        // Shift binds after subtraction, so these are (w - logoW) / 2 and (h - logoH) / 2.
        int x = w - logoW >> 1;
        int y = h - logoH >> 1;

        GMIDlet.graphics.drawImage(this.logoImage, x, y, 20);

        int backgroundW = this.backgroundImage.getWidth();
        int backgroundH = this.backgroundImage.getHeight();
        int currentX = 0;

        // Tiling starts at x 0 and repeats the strip until it covers the full width.
        while (currentX < w) {
            GMIDlet.graphics.drawImage(this.backgroundImage, currentX, 0, 20);

            currentX += backgroundW;
        }

        int bottomY = h - backgroundH;

        currentX = 0;
        while (currentX < w) {
            GMIDlet.graphics.drawImage(this.backgroundImage, currentX, bottomY, 20);

            currentX += backgroundW;
        }
    }

    /**
     * Both splash images come from "/lm", logo first; any error leaves them null and drawSplash
     * then draws white only.
     */
    public final void loadSplashImages() {
        try {
            DataInputStream bitmapIn = new DataInputStream(
                    getClass().getResourceAsStream("/lm"));

            this.logoImage = GMIDlet.loadImage(bitmapIn, -1);
            this.backgroundImage = GMIDlet.loadImage(bitmapIn, -1);
        } catch (Exception e) {
        }
    }

    /**
     * Adds the level result rows to screen: eight stat rows, the level score and, within a run,
     * the running total. The level score uses the same formula as finishLevel and is added to
     * totalScore only in a run that was won.
     */
    public final void drawStats(MenuList screen) {
        int offset = getWidth() - 4;
        int levelScore = LevelScreen.specialBonus + LevelScreen.score
                + LevelScreen.timeBonus + LevelScreen.collectAllBonus - LevelScreen.damageCount;
        if ((gameStarted) && (this.levelWon)) {
            totalScore += levelScore;
        }

        Widget entry = new Widget(7, labels[1],
                Integer.toString(LevelScreen.coins), offset);

        entry.font = 2;
        entry.y = 3;
        screen.addItem(entry);

        entry = new Widget(7, labels[2],
                Integer.toString(LevelScreen.healthPickups), offset);
        entry.font = 2;
        entry.y = 3;
        screen.addItem(entry);

        entry = new Widget(7, labels[3],
                Integer.toString(LevelScreen.collectAllBonus), offset);
        entry.font = 2;
        entry.y = 3;
        screen.addItem(entry);

        entry = new Widget(7, labels[4],
                Integer.toString(LevelScreen.beatScore), offset);
        entry.font = 2;
        entry.y = 3;
        screen.addItem(entry);

        entry = new Widget(7, labels[5],
                Integer.toString(LevelScreen.knockoutScore), offset);
        entry.font = 2;
        entry.y = 3;
        screen.addItem(entry);

        // Damage is shown with a minus sign when it is above zero.
        entry = new Widget(7, labels[6],
                new StringBuffer().append(LevelScreen.damageCount > 0 ? "-" : "")
                        .append(Integer.toString(LevelScreen.damageCount)).toString(),
                offset);
        entry.font = 2;
        entry.y = 3;
        screen.addItem(entry);

        entry = new Widget(7, labels[7],
                Integer.toString(LevelScreen.timeBonus), offset);
        entry.font = 2;
        entry.y = 3;
        screen.addItem(entry);

        entry = new Widget(7, texts[65],
                Integer.toString(LevelScreen.specialBonus), offset);
        entry.font = 2;
        entry.y = 3;
        screen.addItem(entry);

        Widget totalWidget = new Widget(7, texts[39],
                Integer.toString(levelScore), offset);
        totalWidget.font = 2;
        totalWidget.y = 9;
        screen.addItem(totalWidget);

        // The total row is added only within a run, and only then is the selection reset.
        if (gameStarted) {
            statItem = new Widget(7, texts[40],
                    Integer.toString((int) totalScore), offset);
            statItem.font = 2;
            statItem.y = 3;
            screen.addItem(statItem);

            screen.selectFirst();
        }
    }

    /**
     * Sets langCode from the active language: 1 for "en", 2 for "fr" and 0 for anything else;
     * actor skins use this value.
     */
    public static final void updateLanguageFlags() {
        langCode = 0;

        String language = langCodes[langChoice];

        if (language.equals("en")) {
            langCode = 1;

            return;
        }

        if (language.equals("fr")) {
            langCode = 2;
        }
    }
}
