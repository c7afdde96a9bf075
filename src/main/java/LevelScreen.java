/*
 * Runs one race level of a pseudo-3D road game. load() reads the background, level settings,
 * racers, track, objects and scripts, then calls reset() and resume(). tick() advances one frame:
 * input, scripted events, steering, speed, collisions, chasing and knocking out racers, the time
 * limit and the win or lose check. paint() draws sky, parallax background, road rows, tunnels,
 * roadside objects, racers and the HUD. Most per-level state is static and shared with the Unit,
 * Actor and GameScreen code, and instance points at the live screen. initHud must run before load
 * so screen sizes are known; tick returns true once finish has ended the level, and unload then
 * releases images and actors.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds one active level at a time; the constructor stores itself in the static instance field so
 * other code can reach it.
 */
public final class LevelScreen {
    /**
     * Cumulative track-step boundaries of the road rows, nearest first: row r shows the track
     * steps from segmentSizes[r-1] up to segmentSizes[r] ahead of trackPos. Far rows therefore
     * cover more track (row 20 covers 62 steps, row 0 one). The last entry, 165, becomes
     * segmentCount.
     */
    public static final short[] segmentSizes;
    /**
     * Per-row divisor for curve sums in updateRoad: a sum is multiplied by 128 and divided by
     * this, so row 0 (128) moves by the full sum and row 20 (285) by about 45 percent. Slope sums
     * use the entry minus 16.
     */
    private static final short[] segmentScales;
    /**
     * Picks which of the two stacked road texture sets each row draws, indexed by row plus
     * (trackPos & 7), so the stripe pattern moves one entry per track step. The 31 entries allow
     * rowCount up to 24.
     */
    private static final byte[] tileIndices;
    /**
     * Base steering push by speed class (speed >> 4), scaled by handlingStat in tick; classes past
     * the end use the last entry. Example: speed 50 is class 3, giving 10, and handling 80 makes
     * it 8.
     */
    private static final byte[] brakeTable;
    /**
     * Frames of drift after a steering key is let go. Level tag 0 may set it, otherwise 5; load
     * then multiplies by 3/4 (5 becomes 3), and script command 40 sets it to 0.
     */
    private static int steerInertia;
    /**
     * Scale passed to the vector-object drawer, indexed by the depth value drawObject receives: a
     * road row, or 3 to 15 for the pickup flight.
     */
    private static final short[] spriteWidths;
    /**
     * Maps a track offset ahead of trackPos (0 to segmentCount - 1) to the road row that shows it;
     * reset builds it once from segmentSizes and it is kept across levels.
     */
    public static byte[] segmentIndex;
    public static int segmentCount;
    /**
     * Horizontal shift that puts the player at screen centre, plus any shake; cameraY carries only
     * the vertical shake.
     */
    private static int cameraX;
    private static int cameraY;
    /**
     * Frames of camera shake left; each painted frame with a positive count moves the view by -4
     * to 4 pixels on each axis and forces the status strip to redraw.
     */
    public static int shakeTimer;
    public static int shakeX;
    public static int shakeY;
    /**
     * Pixel widths of the full speed and health bar images and their height; paint shows partial
     * bars by clipping these images.
     */
    private static int speedBarWidth;
    private static int healthBarWidth;
    private static int barHeight;
    /**
     * Result counters. coins, healthPickups and damageCount hold counts during play and are turned
     * into points by finish (1000 per pickup, 100 per damage).
     */
    public static int score;
    public static int healthPickups;
    public static int coins;
    public static int collectAllBonus;
    public static int beatScore;
    public static int knockoutScore;
    public static int damageCount;
    public static int specialBonus;
    public static int racersBeaten;
    public static int timeBonus;
    /**
     * Coin and health pickups passed on the track, collected or not; finish grants the collect-all
     * bonus when it equals the number collected.
     */
    public int pickupsSeen;
    private GameScreen screen;
    private boolean paused;
    /**
     * While set, key events are dropped unless a text box is open; scripts, knockouts and the
     * level start set and clear it.
     */
    private boolean inputLocked;
    /**
     * Type of a target just caught, acted on when the current message expires; -1 and 0 both mean
     * nothing is pending.
     */
    public int pendingChallenge = -1;
    /**
     * Current time in milliseconds masked to a non-negative int; pauses are measured against it.
     */
    public static int frameTime;
    /**
     * Frames since load; message timing, blinking and time-limit calibration are counted in these
     * frames.
     */
    public static int frame;
    /**
     * Frame at which the current message is cleared (-1 for none), the frame its banner started,
     * and the multiplier applied to the 24-frame message length.
     */
    public static int messageEndFrame;
    public static int messageStartFrame;
    public static int messageDuration;
    /**
     * Drawing offset and size of the play area above the bottom HUD strip; initHud sets the size.
     */
    public static int offsetX;
    public static int offsetY;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * startTime is shifted forward past each pause; pauseStart holds frameTime when a pause or
     * text box began, 0 when none; lastFrameTime feeds the per-frame time-limit countdown.
     */
    public long startTime;
    public long pauseStart;
    public long lastFrameTime;
    public int skyColor;
    public int horizonColor;
    public int groundColor;
    public int backgroundWidth;
    public int backgroundHeight;
    /**
     * Pixel height of one road row slice, read from the level.
     */
    public int rowHeight;
    /**
     * Perspective factor from the level; scaleForRow combines it with perspectiveDivisor (186).
     */
    public int perspective;
    /**
     * Lateral distance from roadX at which the player leaves the road; knockouts and helper racers
     * place lanes relative to it.
     */
    public static int trackHalfWidth;
    public int roadImageWidth;
    public int perspectiveDivisor;
    /**
     * Number of road rows, roadHalfHeight / rowHeight. midSegment is the row holding the track
     * offset halfway to the view limit.
     */
    public static int rowCount;
    public static int midSegment;
    public Image[] objectImages;
    /**
     * Per object image: bitmap objects have four bytes per scale step (source x, source y, width,
     * height); vector objects have a 4-byte record with [3] = -1 and [1] naming the vector shape;
     * marker types have none.
     */
    public byte[][] objectFrames;
    /**
     * Behaviour code per object image. Non-negative codes are pickups and obstacles handled by
     * checkObject; negative codes mark tunnels, side areas, the finish and jumps, and paint skips
     * most of them.
     */
    public byte[] objectTypes;
    /**
     * Total steps of the expanded track; finishX is the position of the first finish marker (type
     * -11) and sets the power meter size.
     */
    public int trackLength;
    public int finishX;
    /**
     * One curve and one slope value per track step, expanded from the level's piece list.
     */
    public byte[] trackCurves;
    public byte[] trackSlopes;
    /**
     * Parallel arrays with one entry per track object: image id, lateral offset and track
     * position. checkObject consumes them in order, so positions must rise from one object to the
     * next.
     */
    public byte[] objectIds;
    public short[] objectOffsets;
    public short[] objectPositions;
    /**
     * Lateral position of the road centre in the same units as player.screenX; it moves with track
     * curves as the player advances, and the road edges are tested against it.
     */
    public static int roadX;
    public static int objectCount;
    public static Unit player;
    /**
     * Racer currently being chased, null when none; targetCaught is set once its catch bar filled.
     */
    public static Unit target;
    public boolean targetCaught;
    public static int crashCount;
    /**
     * Player sprite extents around its lane, used for road-edge and object overlap tests; hitLeft
     * and hitRight are the copies used against vector objects.
     */
    public static int playerLeft;
    public static int playerRight;
    public static int playerHeight;
    public static int hitLeft;
    public static int hitRight;
    /**
     * Racers read from the level; type 10 entries at the end of the array are the helpers that
     * power type 1 launches.
     */
    public static Unit[] racers;
    /**
     * levelStats is the level's stat block. playerStats holds four upgrade levels per actor
     * (acceleration, speed, handling, armor) as computeStat reads them; statBonuses supplies the
     * speed bonus for topSpeed and levelResults the recorded condition per actor.
     */
    private static byte[] levelStats;
    public static byte[] playerStats;
    public static byte[] statBonuses;
    public static byte[] levelResults;
    /**
     * Upgrade levels granted on a win in good condition, from level tag 8.
     */
    private byte[] statRewards;
    public int backgroundFrame;
    /**
     * Track step under the player. trackPosFine counts sixteenths of a step: speed is added to it
     * each frame and trackPos follows as trackPosFine >> 4.
     */
    public int trackPos;
    public int trackPosFine;
    public int previousTrackPos;
    /**
     * Half the road image height; it sets the number of rows, the size of the per-row object
     * arrays and the lift of type -14 objects.
     */
    public static int roadHalfHeight;
    public static LevelScreen instance;
    /**
     * First text line shown in the text box; textBoxHeight is computed on first display and
     * textDismissFrame is the first frame on which the box may be closed.
     */
    private int textScroll;
    public String[] textLines;
    private int textBoxHeight = -1;
    public static int textDismissFrame;
    /**
     * Frames left of blinking for the score and the goal counter; set to 26 after each gain, with
     * the digits drawn only on even values.
     */
    private int scoreFlash;
    private int counterFlash;
    /**
     * firstVisibleObject is the first object not yet behind the player, letting updateRoad skip
     * passed ones. nextObject is the next object checkObject tests; finish and setHealth make it
     * negative to stop object checks.
     */
    private int firstVisibleObject;
    public int nextObject;
    /**
     * Win rewards from level tags: conditionGoal is the damage level to stay within, vehicleReward
     * an actor to unlock (-1 for none).
     */
    public static byte conditionGoal;
    public static byte vehicleReward;
    /**
     * Frames left and direction (-1 or 1) of the sideways push that continues after steering or a
     * bump.
     */
    private int driftTimer;
    public int driftDirection;
    /**
     * cruiseSpeed and turboSpeed are recomputed per level from the speed stat; topSpeed only
     * rescales the shown speed when GameScreen.gameStarted and demoMode are both false.
     */
    public static int cruiseSpeed;
    public static int turboSpeed;
    public static int topSpeed;
    /**
     * 0 to 100; setHealth keeps it in range, ends the level at 0 and updates the damage look.
     */
    public int health = 100;
    /**
     * Health lost per obstacle crash and per racer bump; reset scales them by the armor stat.
     */
    public static int crashDamage;
    public static int bumpDamage;
    public static int accelStat;
    /**
     * Vehicle stats from computeStat, used as percentages: 100 leaves base steering and damage
     * unchanged.
     */
    public static int speedStat;
    public static int handlingStat;
    public static int armorStat;
    /**
     * Added to speedFine each frame while below targetSpeed; turbo doubles it and it is halved
     * back to baseAcceleration once turbo ends.
     */
    public int acceleration;
    public int baseAcceleration;
    public int targetSpeed = cruiseSpeed;
    /**
     * Set while the player automatically matches the speed of a racer it is catching.
     */
    public boolean followingTarget;
    public boolean turboOn;
    /**
     * Frames left after hitting a ramp; steering is ignored while it is not negative.
     */
    public int jumpTimer;
    /**
     * Short flight of a collected or struck object: the timer counts 5 painted frames down and
     * each step moves the object by dx, dy from where it sat.
     */
    private int pickupAnimTimer;
    private int pickupAnimObject;
    private int pickupAnimX;
    private int pickupAnimY;
    private int pickupAnimDx;
    private int pickupAnimDy;
    /**
     * Tunnel countdowns in track steps: a marker sets one to 120 and both fall as the player
     * moves. A negative tunnelStart means the entrance is behind; tunnelEnd -1 means no exit is in
     * sight.
     */
    private boolean tunnelActive;
    private int tunnelStart;
    private int tunnelEnd;
    private int tunnelPhase;
    /**
     * Alternating pillar colours of tunnel rows, before fog blending.
     */
    private int tunnelColorA;
    private int tunnelColorB;
    /**
     * Highest screen y a tunnel roof may reach, screenHeight - 100.
     */
    private static int groundLimit;
    /**
     * Tunnel pillar height per road row; 0 means no pillar on that row.
     */
    private byte[] tunnelHeights;
    /**
     * Frames during which steering back toward a wall just hit is refused, and the refused side: 1
     * blocks left, -1 blocks right.
     */
    private int blockTimer;
    private int blockDirection;
    public int tunnelTop;
    /**
     * Coloured area beside the road, bounded by countdowns like the tunnel; sideAreaLeft picks the
     * side and the three colours come from sideAreaColors.
     */
    private boolean sideAreaActive;
    private boolean sideAreaLeft;
    private int sideAreaStart;
    private int sideAreaEnd;
    private int[] sideAreaColors;
    private int sideFillColor;
    private int sideShadeColor;
    private int sideEdgeColor;
    private int fogColor;
    /**
     * Time limit per level after the first run's frame-rate calibration, 0 until calibrated.
     */
    private static int[] bestTimes;
    /**
     * Screen y and x of each road row's centre line, nearest row first, recomputed every frame by
     * updateRoad.
     */
    public short[] terrainY;
    public short[] terrainX;
    /**
     * Per row, up to two object indices plus one, in the low and high 16 bits; rowObjectShift
     * holds the matching signed 16-bit x shifts.
     */
    public int[] rowObjects;
    private int[] rowObjectShift;
    public static Actor overlayActor;
    public static Actor targetMarker;
    public boolean canAttack;
    public boolean attackHintShown;
    public static Actor attackActor;
    /**
     * hudVisible enables the top HUD; statusDirty asks paint to redraw the bottom status strip,
     * which otherwise stays as last drawn.
     */
    private boolean hudVisible;
    private boolean statusDirty;
    /**
     * Remaining time in milliseconds; Long.MAX_VALUE means no limit.
     */
    public long timeLeft;
    /**
     * Shortest frame in milliseconds seen while calibrating the time limit; reset starts it at
     * 130.
     */
    public int fastestFrame;
    public int timerY;
    /**
     * Attack sprite offsets, four bytes per actor: dx and dy for the straight pose, then dx and dy
     * for animations 1 and 3.
     */
    public static byte[] attackOffsets;
    /**
     * Win goals; 127, or Integer.MAX_VALUE for scoreGoal, switches a goal off. beatTargetType
     * limits which racer types count as beaten, 127 meaning any.
     */
    public byte beatGoal;
    public byte beatTargetType;
    public byte coinGoal;
    public byte pickupGoal;
    public int scoreGoal;
    /**
     * When false, racers are not picked as targets outside bonus mode. winOnFinish makes reaching
     * the finish a win even with no goal met.
     */
    public boolean challengesEnabled;
    public boolean winOnFinish;
    /**
     * messageFont 2 gives a top banner; other fonts blink in the middle of the screen.
     */
    public int messageFont;
    public String[] messageLines;
    public String resultText;
    public Image textImage;
    public static int hudHeight;
    /**
     * Action bits from keyToAction: 1 up, 2 down, 4 right, 8 left, 16 attack, 32 power. During a
     * combo it holds the raw key code instead.
     */
    public int keyState;
    /**
     * Count of started scripts; scripts are only stepped while it is positive.
     */
    private static int activeScripts;
    private boolean finished = false;
    public boolean started;
    /**
     * Width of one small and one large combo key cell, and of one score digit.
     */
    private static int comboSmallWidth;
    private static int comboBigWidth;
    public static int digitWidth;
    /**
     * comboStep counts frames of the key combo, 0 when none. comboKeys holds seven symbols and at
     * [7] the index of the next symbol to press, starting at 3. Timing uses comboStartTime in
     * milliseconds, or comboStartFrame in frames in the demo.
     */
    public int comboStep;
    public byte[] comboKeys;
    public long comboStartTime;
    public int comboStartFrame;
    public int comboDuration;
    public int comboCursorX;
    public int attackFrames;
    /**
     * Frames before another racer bump can cost health again.
     */
    public int bumpCooldown;
    /**
     * Combo band colours in two sets of four (band, then three cursor trail shades); the set at
     * index 4 is used on blinking frames while the cursor is in the last quarter.
     */
    private static int[] comboColors;
    public static boolean demoMode;
    /**
     * Effect actors defined by the level and shown, moved and hidden by scripts.
     */
    private Actor[] effectActors;
    private int effectCount;
    public static Actor damageEffect;
    /**
     * Colours of the four lines of the power bar, drawn from index 3 at the bottom up to index 0.
     */
    private static final int[] powerBarColors;
    private static int hudIconWidth;
    private static int hudIconHalf;
    private static int hudIconHeight;
    /**
     * Power meter: powerType 0 has none, 1 launches helper racers, 2 weakens the target.
     * powerLevel grows with distance up to powerMax; powerFloor is where a type 1 power stops
     * draining; powerState is 1 while helpers are out.
     */
    public int powerType;
    public int powerMax;
    public int powerLevel;
    public int powerFloor;
    public int lastPlayerPos;
    public static int powerState;
    public static Actor cutsceneActor;
    /**
     * Set from a knockout until its message expires; the knocked racer slides aside and the player
     * stops beside it.
     */
    public static boolean knockoutActive;
    public static Unit knockedRacer;
    public static Actor knockoutEffect;
    /**
     * Frames of touching contact with the target before a ram counts.
     */
    private byte contactFrames;
    public static Actor bonusActor;
    /**
     * bonusTimeLimit is the milliseconds needed to fill a target's catch bar, bonusDistance the
     * attack range in track steps, levelBonus the energy one attack takes; all three are saved and
     * raised by level rewards.
     */
    public static int bonusTimeLimit;
    public static int bonusDistance;
    public static byte levelBonus;
    public int bonusTimeLimitReward;
    public int bonusDistanceReward;
    public byte levelBonusReward;
    public byte rewardMessage;
    public Actor extraEffect;
    /**
     * Eight x, y pairs used by script command 47 to place effects: 0 and 1 below the play area, 2
     * fixed, 3 to 6 over the combo key cells, 7 at the power icon.
     */
    public short[] anchorPoints;
    private int lastKey;
    public boolean skipHintVisible;
    /**
     * One short array per script: slot 3 is the repeat count and commands start at slot 4.
     * scriptArgs holds the argument given to runScript.
     */
    public static short[][] scripts;
    public static Object[] scriptArgs;
    /**
     * When set, the open text box does not block play and is closed as soon as the script runs its
     * next command.
     */
    private boolean textNonBlocking = false;
    /**
     * Script ids run at start, on win and on loss (-1 for none); finish runs the win or lose
     * script first and is called again when it ends.
     */
    public int startScript = -1;
    public int winScript = 0;
    public int loseScript = 1;
    private boolean won;
    public boolean scriptWaiting;

    static {
        byte[] steps = {65, 53, 38, 30, 20, 13, 10, 5};
        segmentSizes = new short[]{1, 2, 3, 5, 6, 8, 10, 12, 14, 16, 18, 21, 24, 28, 33, 39, 46, 57, 74, 103, 165};
        segmentScales = new short[]{128, 128, 129, 129, 130, 131, 131, 132, 133, 134, 135, 136, 138, 140, 142, 145,
                149, 155, 166, 190, 285};
        tileIndices = new byte[]{0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 1, 1, 1, 0, 0, 1, 1, 0, 1, 0, 1,
                0, 0};
        brakeTable = new byte[]{6, 6, 8, 10, 12, 14};
        steerInertia = 5;
        spriteWidths = new short[]{130, 136, 148, 156, 164, 172, 180, 190, 200, 210, 230, 255, 290, 330, 400, 500, 620,
                750, 880, 1100};
        segmentIndex = null;
        // Starting values before any level; reset replaces cruiseSpeed, turboSpeed and both damage
        // values from the stats.
        cruiseSpeed = 80;
        turboSpeed = 112;
        crashDamage = 8;
        bumpDamage = 10;
        activeScripts = 0;
        comboColors = new int[]{128, 5263584, 3158192, 1447584, 8388608, 14700624, 11546672, 10491414};
        powerBarColors = new int[]{14684176, 16223629, 16015970, 14684176};
        bonusTimeLimit = 3000;
        bonusDistance = 50;
        levelBonus = 6;
    }

    /**
     * Sets the play area size and builds the bottom HUD strip once into image slot 29. Example:
     * height 220 with offsetY 0 leaves 204 rows for the road. While compositing, GMIDlet.graphics
     * is swapped for the offscreen image so drawImageAt draws into it, and it is restored
     * afterwards. The source images are dropped after use, so the icon sizes are only read during
     * that first build.
     */
    public static final void initHud(int width, int height, int levels) {
        bestTimes = new int[levels * 2];
        screenWidth = width;
        screenHeight = height - offsetY;
        hudHeight = 16;
        screenHeight -= hudHeight;
        if (GMIDlet.images[29] == null) {
            Image image = Image.createImage(screenWidth, hudHeight);
            try {
                Thread.sleep(50L);
            } catch (InterruptedException ignored) {}
            Graphics graphics;
            (graphics = image.getGraphics()).setColor(0);
            graphics.fillRect(0, 0, screenWidth, hudHeight);
            // Swap in the offscreen graphics so drawImageAt renders into the HUD image; the old
            // target is put back below.
            Graphics previous = GMIDlet.graphics;
            GMIDlet.graphics = graphics;
            GMIDlet.graphics.setColor(469836);
            GMIDlet.graphics.fillRect(0, 0, screenWidth, hudHeight);
            GMIDlet.drawImageAt(23, 0, 0, 20);
            GMIDlet.drawImageAt(24, screenWidth, 0, 24);
            GMIDlet.drawImageAt(16, screenWidth - 5, 1, 24);
            GMIDlet.drawImageAt(18, screenWidth - 8, 8, 24);
            GMIDlet.drawImageAt(26, 2, hudHeight - 2, 36);
            GMIDlet.graphics = previous;
            // These images are only needed for the composite, so their slots are cleared.
            GMIDlet.images[23] = null;
            GMIDlet.images[24] = null;
            GMIDlet.images[16] = null;
            GMIDlet.images[18] = null;
            GMIDlet.images[29] = image;
            hudIconWidth = GMIDlet.getImageWidth(25);
            hudIconHalf = GMIDlet.getImageWidth(27) / 2;
            hudIconHeight = GMIDlet.getImageHeight(27);
            digitWidth = GMIDlet.getImageWidth(10) / 10;
        }
        // Tunnel roofs may not rise above 100 pixels from the bottom of the play area.
        groundLimit = screenHeight - 100;
        speedBarWidth = GMIDlet.getImageWidth(17);
        healthBarWidth = GMIDlet.getImageWidth(19);
        barHeight = GMIDlet.getImageHeight(17);
    }

    /**
     * Registers itself as instance; comboKeys has nine slots: seven symbols, the expected index at
     * 7 and slot 8.
     */
    public LevelScreen(GameScreen screen) {
        this.screen = screen;
        instance = this;
        comboKeys = new byte[9];
    }

    /**
     * Prepares a loaded level for play: clears script progress, builds segmentIndex once, zeroes
     * the counters, sizes the power meter, derives speeds and damage from stats and lays out
     * anchorPoints. load calls it after reading everything, since it needs finishX, powerType, the
     * scripts and the screen sizes.
     */
    public final void reset() {
        for (int i = 0; i < scripts.length; i++) {
            short[] script;
            (script = scripts[i])[0] = 0;
            script[1] = 0;
            script[2] = 0;
        }
        this.paused = true;
        int segment = 0;
        // Built once: index i moves to the next row when it reaches that row's boundary. Trace:
        // i=0 is row 0, i=1 row 1, i=2 row 2, i=3 and 4 row 3, i=5 row 4.
        if (segmentIndex == null) {
            segmentCount = segmentSizes[segmentSizes.length - 1];
            segmentIndex = new byte[segmentCount];
            for (int i = 0; i < segmentCount; i++) {
                if (i >= segmentSizes[segment]) {
                    segment++;
                }
                segmentIndex[i] = (byte) segment;
            }
        }
        // Offset 82 lies in [74, 103), so midSegment is 19.
        midSegment = segmentIndex[segmentCount >> 1];
        hudVisible = true;
        statusDirty = true;
        score = 0;
        healthPickups = 0;
        coins = 0;
        collectAllBonus = 0;
        beatScore = 0;
        knockoutScore = 0;
        damageCount = 0;
        specialBonus = 0;
        racersBeaten = 0;
        timeBonus = 0;
        turboOn = false;
        jumpTimer = -1;
        firstVisibleObject = 0;
        nextObject = 0;
        target = null;
        textDismissFrame = 0;
        fastestFrame = 0;
        timerY = 40;
        shakeTimer = 0;
        powerLevel = 0;
        // Meter size from the finish distance: finishX 3000 gives 1500; power types 1 and 3 use a
        // third (500), type 2 two thirds (1000).
        powerMax = finishX >> 1;
        switch (powerType) {
            case 1:
            case 3:
                powerMax /= 3;
                break;
            case 2:
                powerMax = powerMax / 3 << 1;
                break;
            default:
                break;
        }
        lastPlayerPos = 0;
        powerState = 0;
        if (cutsceneActor != null) {
            cutsceneActor.visible = false;
        }
        knockoutActive = false;
        knockoutEffect.visible = false;
        // Armor uses the inverse form, so more armor upgrades give a smaller damage percentage.
        accelStat = computeStat(0, false);
        speedStat = computeStat(1, false);
        handlingStat = computeStat(2, false);
        armorStat = computeStat(3, true);
        cruiseSpeed = speedStat;
        // Turbo adds about 12 percent in integer steps: speed 76 gives 76 / 10 = 7, then 84 / 10 =
        // 8, so turbo is 84.
        turboSpeed = speedStat + speedStat / 10 * 12 / 10;
        if (!GameScreen.gameStarted) {
            int base = GameScreen.selectedActor * 4;
            topSpeed = GameScreen.sceneData[1 + base];
            int step = (100 - topSpeed) / 5;
            topSpeed += step * statBonuses[base + 1];
            topSpeed += topSpeed / 10 * 12 / 10;
        }
        // Acceleration is in sixteenths of a speed unit per frame: accelStat 80 gives 12. Damage
        // scales with armorStat: 84 gives crash 6 and bump 8.
        baseAcceleration = acceleration = 16 * accelStat / 100;
        crashDamage = 8 * armorStat / 100;
        bumpDamage = 10 * armorStat / 100;
        setHealth(100);
        targetSpeed = cruiseSpeed;
        sideAreaActive = false;
        sideAreaStart = -1;
        sideAreaEnd = -1;
        messageDuration = 1;
        fastestFrame = 130;
        anchorPoints = new short[16];
        // Points 0 and 1 share an x at three fifths of the width, just below the play area and
        // lower in the HUD strip.
        short anchorX = (short) (screenWidth * 3 / 5);
        short topY = (short) (screenHeight + 5);
        anchorPoints[0] = anchorX;
        anchorPoints[1] = topY;
        short bottomY = (short) (screenHeight + hudHeight / 2 + 10);
        anchorPoints[2] = anchorX;
        anchorPoints[3] = bottomY;
        anchorPoints[4] = 29;
        anchorPoints[5] = 14;
        comboSmallWidth = GMIDlet.getImageWidth(48) / 7;
        comboBigWidth = GMIDlet.getImageWidth(49) / 9;
        int comboWidth = comboSmallWidth * 4 + comboBigWidth * 5;
        int panelHeight = GMIDlet.getImageHeight(47);
        int left = screenWidth - comboWidth >> 1;
        // Points 3 to 6 start four small-cell widths in from the combo panel's left edge and step
        // one large cell width each.
        short keyY = (short) (screenHeight - panelHeight >> 1);
        short keyX = (short) (left + 4 * comboSmallWidth);
        for (int i = 0; i < 4; i++) {
            anchorPoints[(3 + i) * 2] = keyX;
            anchorPoints[(3 + i) * 2 + 1] = keyY;
            keyX += comboBigWidth;
        }
        short powerX = (short) (screenWidth - (hudIconWidth >> 1) + hudIconHalf / 5);
        anchorPoints[14] = powerX;
        anchorPoints[15] = 17;
    }

    // Vehicle stat (0 accel, 1 speed, 2 handling, 3 armor) including upgrades.
    public static final int computeStat(int stat, boolean inverse) {
        // Each upgrade level adds a fifth of the gap to 100: base 60 with level 2 gives step 8 and
        // 76. The inverse form counts levels down from 5, giving 60 + 8 * 3 = 84. Demo mode fixes
        // the speed base at 68, and with a streak above 1 inverse armor is doubled and normal
        // armor halved.
        int base = GameScreen.selectedActor * 4;
        byte value;
        if (demoMode && stat == 1) {
            value = 68;
        } else {
            value = GameScreen.sceneData[stat + base];
        }
        int step = (100 - value) / 5;
        int result;
        if (inverse) {
            result = value + step * (5 - playerStats[base + stat]);
        } else {
            result = value + step * playerStats[base + stat];
        }
        if (GameScreen.streak > 1 && stat == 3) {
            if (inverse) {
                result <<= 1;
            } else {
                result >>= 1;
            }
        }
        return result;
    }

    /**
     * Ends the level or hands over to a script. Demo mode restores the saved mode, level, actor
     * and stats and returns to the menu or the saved level. Otherwise a win or lose script runs
     * first; when it ends, stepScript clears both script ids and calls finish again, which then
     * scores the level, applies rewards and gives the summary popup to GameScreen.
     */
    public final void finish(boolean win) {
        // A negative nextObject stops tick from checking further track objects.
        nextObject = -100;
        this.won = win;
        if (demoMode) {
            finished = true;
            GameScreen.bonusMode = GameScreen.savedFreeMode;
            GameScreen.gameStarted = GameScreen.savedGameStarted;
            if (GameScreen.gameStarted) {
                System.arraycopy(GameScreen.savedStats, 0, playerStats, 0, GameScreen.savedStats.length);
            }
            if (GameScreen.savedLevel == -1) {
                screen.setCurrentScreen(screen.mainMenu);
                return;
            }
            GameScreen.currentLevel = GameScreen.savedLevel;
            GameScreen.selectedActor = GameScreen.savedActor;
            return;
        }
        if (win) {
            if (winScript >= 0) {
                runScript(winScript, null);
                return;
            }
        } else if (loseScript >= 0) {
            runScript(loseScript, null);
            return;
        }
        finished = true;
        // 10000 only if every coin and health pickup passed was collected and at least one was
        // passed; the counts are then turned into points.
        collectAllBonus = this.pickupsSeen == healthPickups + coins && this.pickupsSeen != 0 ? 10000 : 0;
        healthPickups *= 1000;
        coins *= 1000;
        damageCount *= 100;
        // 200 points per whole second left: 12500 ms gives 12 seconds and 2400 points; a negative
        // result is raised to 0.
        timeBonus = (int) (timeLeft / 1000L * 200L);
        if (timeBonus < 0) {
            timeBonus = 0;
        }
        int messageId = -1;
        byte messageArg = -1;
        int popupWidth = GameScreen.canvasWidth - 2;
        MenuList popup;
        (popup = new MenuList(popupWidth, GameScreen.canvasHeight, -1, 32)).flags = 8706;
        popup.indent = 20;
        popup.offsetX = 1;
        popup.listener = screen;
        screen.levelWon = win;
        screen.drawStats(popup);
        // Only one reward applies: unlocking a better vehicle, else the condition reward if damage
        // stayed within conditionGoal, else the level's bonus reward.
        if (win && GameScreen.gameStarted) {
            if (vehicleReward > -1 && vehicleReward > GameScreen.selectedActor) {
                GameScreen.selectedActor = vehicleReward;
                GameScreen.unlockedActors = vehicleReward;
                GameScreen.selectedScore = 0;
                messageId = 54;
                messageArg = 55;
            } else if (conditionGoal >= player.damageLevel) {
                GameScreen.selectedScore = conditionGoal;
                levelResults[GameScreen.selectedActor] = conditionGoal;
                if (statRewards != null) {
                    int base = GameScreen.selectedActor * 4;
                    // Armor and speed upgrades get their own message; speed is checked last, so
                    // its message wins when both rise. The loop then raises every other stat to
                    // the reward level.
                    if (playerStats[base + 3] < statRewards[base + 3]) {
                        GameScreen.blinkTime = true;
                        playerStats[base + 3] = statRewards[base + 3];
                        messageId = 37;
                        messageArg = 44;
                    }
                    if (playerStats[base + 1] < statRewards[base + 1]) {
                        GameScreen.blinkSpeed = true;
                        playerStats[base + 1] = statRewards[base + 1];
                        messageId = 37;
                        messageArg = 45;
                    }
                    for (int i = 0; i < playerStats.length; i++) {
                        if (playerStats[i] < statRewards[i]) {
                            playerStats[i] = statRewards[i];
                        }
                    }
                }
            } else if (rewardMessage != -1) {
                messageId = 36;
                messageArg = rewardMessage;
                if (bonusTimeLimitReward > 0) {
                    bonusTimeLimit = bonusTimeLimitReward;
                    messageId = 37;
                } else if (bonusDistanceReward > 0) {
                    bonusDistance = bonusDistanceReward;
                } else if (levelBonusReward > 0) {
                    levelBonus = levelBonusReward;
                }
            }
        }
        MenuList summary = popup;
        popup.selectFirst();
        screen.finishLevel(popup, summary, win, messageId, messageArg);
    }

    /**
     * Restarts play after a pause. With no text box open, startTime and the combo start move
     * forward by the paused time so neither timer counts it. Resetting lastFrameTime keeps the
     * next frame from taking the pause out of timeLeft, and the HUD is fully redrawn.
     */
    public final void resume() {
        keyState = 0;
        paused = false;
        if (pauseStart > 0L && textLines == null) {
            startTime += frameTime - pauseStart;
            if (comboDuration != 0) {
                int now = (int) (System.currentTimeMillis() & 0x7fffffffL);
                comboStartTime += now - pauseStart;
            }
            pauseStart = 0L;
        }
        hudVisible = true;
        statusDirty = true;
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * While paused, paint draws nothing and tick skips the game update; the pause start is
     * recorded only once, so repeated pauses keep the earliest time.
     */
    public final void pause() {
        keyState = 0;
        paused = true;
        if (pauseStart == 0L) {
            pauseStart = frameTime;
        }
    }

    /**
     * Turns key presses into keyState bits. In the demo, GMIDlet.keyCodes[1] ends it as a loss.
     * During a combo the raw key goes to lastKey and keyState for tick to compare with the awaited
     * symbol. The key at keyCodes[11] is mapped to KEY_NUM5 (53) while the skip hint shows, so it
     * closes text like key 5.
     */
    public final void keyPressed(int key) {
        if (demoMode && key == GMIDlet.keyCodes[1]) {
            finish(false);
            return;
        }
        if (!paused && (!inputLocked || textLines != null)) {
            if (skipHintVisible && key == GMIDlet.keyCodes[11]) {
                key = 53;
            }
            if (comboStep > 0) {
                this.lastKey = key;
                keyState = key;
                return;
            }
            keyState |= keyToAction(key);
            return;
        }
    }

    /**
     * Clears the bit of the released key, under the same conditions as keyPressed.
     */
    public final void keyReleased(int key) {
        if (!paused && (!inputLocked || textLines != null)) {
            keyState &= ~keyToAction(key);
            return;
        }
    }

    /**
     * Fills a full-width band of the given height at y and draws one-pixel lines two pixels above
     * and below it; x and width do not affect the drawing.
     */
    public static final void drawBanner(int x, int y, int width, int height, int color) {
        GMIDlet.graphics.setClip(0, 0, screenWidth, GameScreen.canvasHeight);
        GMIDlet.graphics.setColor(color);
        GMIDlet.graphics.fillRect(0, y, screenWidth, height);
        GMIDlet.graphics.drawLine(0, y - 2, screenWidth, y - 2);
        GMIDlet.graphics.drawLine(0, y + height + 1, screenWidth, y + height + 1);
    }

    /**
     * Draws the combo panel: a coloured band with a cursor moving right as time runs out, the
     * panel frame, then up to current + 1 key cells. The cell at index current shows a placeholder
     * tile, so symbols appear one per frame. The three small cells show given symbols; among the
     * large ones the awaited cell stays hidden until all symbols are shown, then blinks.
     */
    private final void drawCombo(int current, int count) {
        boolean blinkOn = (comboStep & 1) == 0;
        int width = comboSmallWidth * 4 + comboBigWidth * 5 + 2;
        int panelHeight = GMIDlet.getImageHeight(47);
        int keyX = screenWidth - width >> 1;
        int keyY = screenHeight - panelHeight >> 1;
        int color = 0;
        // In the last quarter of the width the band switches to the second colour set on every
        // other frame.
        if (blinkOn && comboCursorX > screenWidth * 3 >> 2) {
            color = 4;
        }
        int bandY = keyY - 12 + 6;
        int bandHeight = panelHeight + 16 - 10;
        GMIDlet.graphics.setColor(comboColors[color++]);
        GMIDlet.graphics.fillRect(0, bandY, screenWidth, bandHeight);
        GMIDlet.graphics.setColor(0);
        GMIDlet.graphics.fillRect(0, bandY - 3, screenWidth, 3);
        GMIDlet.graphics.fillRect(0, bandY + bandHeight, screenWidth, 3);
        GMIDlet.graphics.setColor(16777215);
        GMIDlet.graphics.fillRect(comboCursorX, bandY, 2, bandHeight);
        GMIDlet.graphics.setColor(comboColors[color++]);
        GMIDlet.graphics.fillRect(comboCursorX - 4, bandY, 4, bandHeight);
        GMIDlet.graphics.setColor(comboColors[color++]);
        GMIDlet.graphics.fillRect(comboCursorX - 8, bandY, 4, bandHeight);
        GMIDlet.graphics.setColor(comboColors[color]);
        GMIDlet.graphics.fillRect(comboCursorX - 12, bandY, 4, bandHeight);
        int tile = GMIDlet.getImageWidth(47) / 4;
        int inner = width - (tile << 1);
        for (int offset = 0; offset < inner; offset += tile) {
            GMIDlet.drawTile(47, keyX + tile + offset, keyY - 4, 4, 1, 2, 0);
        }
        GMIDlet.drawTile(47, keyX, keyY - 4, 2, 1, 0, 0);
        GMIDlet.drawTile(47, keyX + width - (tile << 1), keyY - 4, 2, 1, 1, 0);
        keyX += 6;
        keyY += 6;
        // A half-cell gap follows the third and the fifth cell, separating the shown symbols from
        // the ones to press.
        for (int i = 0; i < 7 && i < current + 1; i++) {
            if (i < 3) {
                if (i == current) {
                    GMIDlet.drawTile(48, keyX, keyY, 7, 1, 6, 0);
                } else {
                    GMIDlet.drawTile(48, keyX, keyY, 7, 1, comboKeys[i], 0);
                }
                keyX += comboSmallWidth;
                if (i == 2) {
                    keyX += comboSmallWidth >> 1;
                }
            } else {
                if (i == current) {
                    GMIDlet.drawTile(48, keyX, keyY, 7, 1, 6, 0);
                } else if (i == comboKeys[7]) {
                    if (blinkOn && current > count - 1) {
                        GMIDlet.drawTile(49, keyX, keyY, 9, 1, comboKeys[i], 0);
                    }
                } else {
                    GMIDlet.drawTile(49, keyX, keyY, 9, 1, comboKeys[i], 0);
                }
                keyX += comboBigWidth;
                if (i == 4) {
                    keyX += comboBigWidth >> 1;
                }
            }
        }
    }

    /**
     * Draws one frame back to front: sky, parallax background, ground, side area, road rows with
     * tunnel pillars, roadside objects, knockout effect, racers, the flying pickup and attack
     * markers, then either the text box or the top HUD, the bottom status strip when flagged, the
     * combo panel, effects and messages.
     */
    public final void paint() {
        if (paused) {
            return;
        }
        int centerX;
        // The camera keeps the player at screen centre: with screenWidth 240 and player.screenX
        // 50, cameraX is 70.
        cameraX = (centerX = screenWidth >> 1) - player.screenX;
        cameraY = 0;
        try {
            if (shakeTimer > 0) {
                shakeTimer--;
                // nextInt() % 5 gives -4 to 4 on each axis.
                cameraX += shakeX = GameScreen.random.nextInt() % 5;
                cameraY += shakeY = GameScreen.random.nextInt() % 5;
                statusDirty = true;
            } else {
                shakeX = 0;
                shakeY = 0;
            }
            // Reset the translation to the play-area offset, whatever it was before.
            GMIDlet.graphics.translate(offsetX - GMIDlet.graphics.getTranslateX(),
                    offsetY - GMIDlet.graphics.getTranslateY());
            short horizon;
            // The background image sits just above the farthest road row; sky is filled above it
            // and the horizon colour below.
            int backgroundY = (horizon = terrainY[rowCount - 1]) - backgroundHeight + cameraY;
            GMIDlet.graphics.setColor(skyColor);
            GMIDlet.graphics.fillRect(0, 0, screenWidth, backgroundY);
            GMIDlet.graphics.setColor(horizonColor);
            GMIDlet.graphics.fillRect(0, backgroundY + backgroundHeight, screenWidth,
                    screenHeight - backgroundY - backgroundHeight);
            int scroll;
            // The background scrolls at half the player's lateral offset and wraps by its width.
            // Example: width 240, scroll -300: -300 / 240 is -1, so x becomes -60 and a second
            // copy fills from 180.
            int backgroundX = scroll = -player.screenX >> 1;
            if (scroll <= 0) {
                if (scroll < -backgroundWidth) {
                    backgroundX -= scroll / backgroundWidth * backgroundWidth;
                }
                GMIDlet.drawImageAt(13, backgroundX, backgroundY, 20);
                if (backgroundX + backgroundWidth < screenWidth) {
                    GMIDlet.drawImageAt(13, backgroundX + backgroundWidth, backgroundY, 20);
                }
            } else if (scroll > 0) {
                if (scroll > backgroundWidth) {
                    backgroundX -= scroll / backgroundWidth * backgroundWidth;
                }
                GMIDlet.drawImageAt(13, backgroundX - backgroundWidth, backgroundY, 20);
                if (backgroundX < screenWidth) {
                    GMIDlet.drawImageAt(13, backgroundX, backgroundY, 20);
                }
            }
            short groundTop = horizon;
            if (screenHeight - groundTop > 0) {
                GMIDlet.graphics.setColor(groundColor);
                GMIDlet.graphics.fillRect(0, groundTop + shakeY, screenWidth, screenHeight - groundTop - shakeY);
            }
            // When the view is shaken vertically, a 16-pixel band in the horizon colour is drawn
            // at the shifted ground edge.
            if (shakeY != 0) {
                GMIDlet.graphics.setColor(horizonColor);
                GMIDlet.graphics.fillRect(0, groundTop + shakeY, screenWidth, 16);
            }
            Image image;
            // Image 14 is tiled across the width at the horizon and cut at the bottom of the play
            // area.
            int width = (image = GMIDlet.images[14]).getWidth();
            int height = image.getHeight();
            backgroundFrame = 0;
            int visibleHeight = height;
            if (height + horizon > screenHeight) {
                visibleHeight -= visibleHeight + horizon - screenHeight;
            }
            for (int tileX = 0; tileX < screenWidth; tileX += width) {
                GMIDlet.graphics.drawRegion(image, 0, backgroundFrame * height, width, visibleHeight, 0, tileX,
                        horizon, 20);
            }
            // The side area is drawn from its start marker until its end countdown runs out. Its
            // top and bottom come from the end and start countdowns through segmentIndex, with -1
            // meaning it runs to the horizon or the screen bottom. A two-pixel edge line and a
            // shade line are added when it is tall enough.
            if (sideAreaActive || sideAreaEnd > 0) {
                int edgeX = terrainX[rowCount - 1] + cameraX;
                int areaTop = sideAreaEnd < 0 ? groundTop + shakeY
                        : groundTop - segmentIndex[sideAreaEnd] + rowCount + shakeY;
                int areaBottom;
                int areaHeight = (areaBottom = sideAreaStart < 0 ? screenHeight + shakeY
                        : groundTop - segmentIndex[sideAreaStart] + rowCount + shakeY) - areaTop;
                if (sideAreaLeft) {
                    GMIDlet.graphics.setColor(sideFillColor);
                    GMIDlet.graphics.fillRect(0, areaTop, edgeX, areaBottom - areaTop);
                    GMIDlet.graphics.setColor(sideEdgeColor);
                    GMIDlet.graphics.fillRect(0, areaTop, edgeX, areaHeight < 2 ? 1 : 2);
                    if (areaHeight > 2) {
                        GMIDlet.graphics.setColor(sideShadeColor);
                        GMIDlet.graphics.fillRect(0, areaTop + 2, edgeX, areaHeight < 4 ? 1 : 2);
                    }
                } else {
                    int areaWidth = screenWidth - edgeX;
                    GMIDlet.graphics.setColor(sideFillColor);
                    GMIDlet.graphics.fillRect(edgeX, areaTop, areaWidth, areaBottom - areaTop);
                    GMIDlet.graphics.setColor(sideEdgeColor);
                    GMIDlet.graphics.fillRect(edgeX, areaTop, areaWidth, areaHeight < 2 ? 1 : 2);
                    if (areaHeight > 2) {
                        GMIDlet.graphics.setColor(sideShadeColor);
                        GMIDlet.graphics.fillRect(edgeX, areaTop + 2, areaWidth, areaHeight < 4 ? 1 : 2);
                    }
                }
            }
            int tilePhase = trackPos & 7;
            int phase = this.tunnelPhase;
            tunnelTop = -1;
            int halfRoad = roadImageWidth >> 1;
            GMIDlet.graphics.setClip(0, 0, screenWidth, screenHeight);
            // Road rows are drawn from the horizon towards the viewer.
            for (int row = rowCount - 1; row >= 0; row--) {
                int rowCenter = terrainX[row] + cameraX;
                short rowTop = terrainY[row];
                int depth = rowCount - row - 1;
                // The road image stacks two sets of rowCount slices, farthest row first in each
                // set; this picks the set for the row.
                backgroundFrame = tileIndices[row + tilePhase];
                int tileRow = depth + backgroundFrame * rowCount;
                // Each slice spans down to the nearer row's top, so hills stretch or squash it;
                // the nearest row uses rowHeight, and zero-height slices are skipped.
                int sliceHeight = rowHeight;
                if (row > 0) {
                    sliceHeight = terrainY[row - 1] - rowTop;
                }
                if (sliceHeight > 0) {
                    GMIDlet.drawFrameRegion(12, rowCenter - (roadImageWidth >> 1), rowTop, 0, tileRow * rowHeight,
                            roadImageWidth, sliceHeight, 0);
                }
                byte tunnelHeight;
                // A tunnel row draws two square pillars outside the road edges and a roof bar
                // between them, sized from the row's pillar height.
                if ((tunnelHeight = tunnelHeights[row]) != 0) {
                    int baseX = rowCenter;
                    int baseY = rowTop + cameraY;
                    int halfWidth = scaleForRow(halfRoad, row);
                    int leftX = baseX - halfWidth;
                    int rightX = baseX + halfWidth;
                    int topY = baseY - tunnelHeight;
                    int pillarSize = (tunnelHeight << 1) + 8;
                    int roofHeight = (tunnelHeight >> 1) + 4;
                    // The roof is cut where it would rise above groundLimit.
                    tunnelTop = topY - roofHeight;
                    if (tunnelTop < groundLimit) {
                        roofHeight -= groundLimit - tunnelTop;
                        tunnelTop = groundLimit;
                    }
                    int baseColor = phase == 0 ? tunnelColorA : tunnelColorB;
                    // Blend the tunnel colour towards the fog colour with distance.
                    int fog = (80 + 7 * segmentSizes[row]) / 6;
                    int clear = 240 - fog;
                    int color = ((baseColor & 0xff0000) >> 16) * clear + GameScreen.fogRed * fog >> 8 << 16 & 0xff0000
                            | ((baseColor & 0xff00) >> 8) * clear + GameScreen.fogGreen * fog >> 8 << 8 & 0xff00
                            | (baseColor & 0xff) * clear + GameScreen.fogBlue * fog >> 8 & 0xff;
                    GMIDlet.graphics.setColor(color);
                    GMIDlet.graphics.fillRect(leftX - pillarSize, tunnelTop, pillarSize, pillarSize);
                    GMIDlet.graphics.fillRect(rightX, tunnelTop, pillarSize, pillarSize);
                    GMIDlet.graphics.fillRect(leftX, tunnelTop, rightX - leftX, roofHeight);
                    // Colours alternate per tunnel row; tunnelPhase from updateRoad sets the first
                    // one.
                    phase = 1 - phase;
                    if (row > 10) {
                        tunnelTop = 0;
                    }
                }
            }
            int horizonX = terrainX[rowCount - 1] + cameraX;
            int horizonY = terrainY[rowCount - 1] + cameraY - 6;
            // Objects are drawn far to near so nearer ones cover farther ones.
            if (rowObjects != null) {
                for (int row = rowCount - 1; row >= 0; row--) {
                    int packed = rowObjects[row];
                    // shift takes only 0 and 16, one value per packed half.
                    for (int shift = 0; shift < 17; shift += 16) {
                        int objectIndex;
                        // Stored values are index + 1, so 0 means an empty slot.
                        if ((objectIndex = (packed >> shift & 0x7fff) - 1) > -1) {
                            int yOffset = 0;
                            int id = objectIds[objectIndex];
                            byte type;
                            // Marker types are not drawn; type -14 draws the previous image id,
                            // lifted by twice its row distance from mid-road: roadHalfHeight 60 at
                            // row 10 gives (30 - 10) * -2 = -40.
                            switch (type = objectTypes[id]) {
                                case -21:
                                case -20:
                                case -18:
                                case -17:
                                case -16:
                                case -15:
                                case -13:
                                case -12:
                                case -11:
                                case -10:
                                case -9:
                                case -8:
                                case -7:
                                    continue;
                                case -14:
                                    id--;
                                    yOffset = ((roadHalfHeight >> 1) - row) * -2;
                                    break;
                                default:
                                    break;
                            }
                            int objectY = terrainY[row] + yOffset;
                            // The row's slide is the signed 16-bit value from the same half as the
                            // object index.
                            int objectX = terrainX[row] + cameraX + (short) (rowObjectShift[row] >> shift & 0xffff);
                            drawObject(GMIDlet.graphics, id, row, objectX + scaleForRow(objectOffsets[objectIndex], row),
                                    objectY + cameraY, type, horizonX, horizonY, false);
                        }
                    }
                }
            }
            if (knockoutActive && knockoutEffect.visible) {
                knockoutEffect.draw(cameraX, 0);
            }
            GMIDlet.graphics.setClip(0, offsetY, screenWidth, screenHeight);
            // Racers are drawn after roadside objects, so they always cover them.
            Unit.drawAll(racers, cameraX, cameraY);
            // pickupAnimTimer falls once per painted frame; the flight runs steps 1 to 5, drawn at
            // depth step * 3 and moved by dx, dy per step.
            pickupAnimTimer--;
            if (pickupAnimTimer > -1) {
                int step = 5 - pickupAnimTimer;
                int animX = pickupAnimX + step * pickupAnimDx;
                int animY = pickupAnimY + step * pickupAnimDy;
                drawObject(GMIDlet.graphics, pickupAnimObject, step * 3, animX, animY, 3, 0, 0, true);
            }
            // The target marker floats over the target when it is ahead within bonusDistance and
            // visible, otherwise 50 pixels above the player.
            if (canAttack && player.state == 1 && targetMarker != null && target != null) {
                int gap;
                if ((gap = target.position - player.position) > 0 && gap <= bonusDistance && target.visible) {
                    targetMarker.screenX = target.screenX + cameraX;
                    targetMarker.screenY = target.screenY + (target.getMinY() >> 1);
                } else {
                    targetMarker.screenX = screenWidth >> 1;
                    targetMarker.screenY = player.screenY - 50;
                }
                targetMarker.draw(shakeX, shakeY);
                // The attack sprite follows the player, offset by the per-actor table; animations
                // 1 and 3 use the second offset pair.
                if (attackActor != null && player.pose != 3) {
                    attackActor.screenX = player.screenX + cameraX;
                    attackActor.screenY = player.screenY;
                    int lift = -player.getMinY();
                    int side = player.animation != 3 && player.animation != 1 ? 0 : 2;
                    byte dx = attackOffsets[(GameScreen.selectedActor << 2) + side];
                    byte dy = attackOffsets[(GameScreen.selectedActor << 2) + side + 1];
                    attackActor.draw(dx + shakeX, dy - lift + shakeY);
                }
            }
            // A text box replaces the top HUD: up to six lines from textScroll, a title that
            // depends on whether the level was won, and arrows when more text lies above or below.
            // When its height is first computed, any banner message is also dropped.
            if (textLines != null) {
                GMIDlet.graphics.translate(offsetX - GMIDlet.graphics.getTranslateX(),
                        offsetY - GMIDlet.graphics.getTranslateY());
                int visible = Math.min(textLines.length - this.textScroll, 6);
                if (textBoxHeight < 0) {
                    textBoxHeight = (GMIDlet.getFontHeight(2) + 2) * (visible + 1) + GMIDlet.getFontHeight(1) + 30;
                    if (textImage != null) {
                        textBoxHeight += textImage.getHeight() + 8;
                    }
                    if (messageLines != null) {
                        messageLines = null;
                    }
                }
                int textTop = 2;
                int boxY = screenHeight - textBoxHeight >> 1;
                drawBanner(2, boxY, screenWidth - 4, textBoxHeight, 663609);
                GMIDlet.graphics.setClip(0, boxY, screenWidth, textBoxHeight);
                if (textImage != null) {
                    GMIDlet.drawImage(textImage, centerX, 2, 17);
                    textTop = 2 + (textImage.getHeight() + 8);
                }
                boxY += 24;
                int lineY = textTop + (boxY + 4 + GMIDlet.getFontHeight(1));
                GMIDlet.drawText(1, won ? GameScreen.texts[47] : GameScreen.texts[4], screenWidth >> 1, boxY, 17);
                for (int line = this.textScroll; line < this.textScroll + visible; line++) {
                    GMIDlet.drawText(2, textLines[line], 4, lineY, 20);
                    lineY += GMIDlet.getFontHeight(2) + 2;
                }
                int arrowX = screenWidth - 2 - GMIDlet.getImageWidth(9);
                if (this.textScroll > 0) {
                    GMIDlet.drawTile(9, arrowX, boxY + 2, 1, 2, 0, 0);
                }
                if (this.textScroll < textLines.length - 6) {
                    GMIDlet.drawTile(9, arrowX, boxY + textBoxHeight - 2 - (GMIDlet.getImageHeight(9) >> 1), 1, 3, 0,
                            1);
                }
                // Translation and clip go back to the whole canvas after the box.
                GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
                GMIDlet.graphics.setClip(0, 0, ((Displayable) screen).getWidth(), ((Displayable) screen).getHeight());
            } else if (hudVisible) {
                GMIDlet.graphics.setClip(0, 0, screenWidth, screenHeight);
                // The timer shows from frame 24 on, seconds and minutes drawn separately.
                if (frame > 23) {
                    timerY += 5;
                    if (timerY > 1) {
                        timerY = 1;
                    }
                    GMIDlet.drawImageAt(21, timerY, 12, 20);
                    int seconds = (int) timeLeft / 1000;
                    GMIDlet.drawNumber(10, seconds % 60, 2, timerY + 38, 14, 0, true);
                    GMIDlet.drawNumber(10, seconds / 60, 2, timerY + 23, 14, 0, true);
                }
                GMIDlet.graphics.setClip(0, 0, screenWidth, screenHeight);
                GMIDlet.drawImageAt(20, 1, 1, 20);
                GMIDlet.drawImageAt(22, screenWidth - 1, 1, 24);
                // While scoreFlash counts down, the score uses the highlight digits on even values
                // and is hidden on odd ones; afterwards it uses the normal digits.
                if (--scoreFlash >= 0) {
                    if ((scoreFlash & 1) == 0) {
                        GMIDlet.drawNumber(11, score, 6, 57, 3, 0, true);
                    }
                } else {
                    GMIDlet.drawNumber(10, score, 6, 57, 3, 0, true);
                }
                // The counter follows the first enabled goal in the order racers beaten, coins,
                // health pickups, with the matching icon; with none it shows coins.
                int counter = coins;
                int icon = 0;
                if (beatGoal != 127) {
                    counter = racersBeaten;
                    icon = 1;
                } else if (coinGoal != 127) {
                    counter = coins;
                    icon = 0;
                } else if (pickupGoal != 127) {
                    counter = healthPickups;
                    icon = 2;
                }
                if (--counterFlash >= 0) {
                    if ((counterFlash & 1) == 0) {
                        GMIDlet.drawNumber(11, counter, 2, screenWidth - 19, 3, 0, true);
                    }
                } else {
                    GMIDlet.drawNumber(10, counter, 2, screenWidth - 19, 3, 0, true);
                }
                GMIDlet.drawTile(52, screenWidth - 15, 1, 3, 1, icon, 0);
                if (powerType > 0) {
                    GMIDlet.graphics.setClip(0, 0, screenWidth, screenHeight);
                    GMIDlet.drawImageAt(25, screenWidth - 1, 12, 24);
                    int barX = screenWidth - hudIconWidth;
                    int barY = 13 + (hudIconHeight >> 1);
                    int barLength = hudIconWidth * powerLevel / powerMax;
                    if (barX + barLength > screenWidth) {
                        barLength = screenWidth - barX;
                    }
                    for (int line = 3; line >= 0; line--) {
                        GMIDlet.graphics.setColor(powerBarColors[line]);
                        GMIDlet.graphics.drawLine(barX, barY, barX + barLength, barY);
                        barY--;
                        if (line % 2 != 0 && barLength > 2) {
                            barX++;
                            barLength--;
                        }
                    }
                    // The power icon blinks lit when the meter is full and usable: no power
                    // running and the target in chase state 2.
                    boolean blinkOn = frame % 3 != 0;
                    if (powerLevel >= powerMax && blinkOn && powerState == 0 && target != null && target.state == 2) {
                        GMIDlet.drawTile(27, screenWidth - 28, 13, 2, 1, powerType - 1, 0);
                    } else {
                        GMIDlet.drawTile(28, screenWidth - 28, 13, 2, 1, powerType - 1, 0);
                    }
                }
            }
            // The bottom strip is redrawn only when flagged: background, speed bar clipped to
            // speed / turboSpeed of its width, speed number at 2.5 times speed (84 shows 210), and
            // health bar clipped to the health percentage.
            if (statusDirty) {
                statusDirty = false;
                GMIDlet.graphics.setClip(0, 0, screenWidth, screenHeight + hudHeight);
                GMIDlet.drawImageAt(29, 0, screenHeight, 20);
                int speed = player.speed;
                int barLength;
                // When GameScreen.gameStarted and demoMode are both false, the speed is first
                // rescaled to topSpeed before drawing.
                if (!GameScreen.gameStarted && !demoMode) {
                    barLength = (speed = player.speed * topSpeed / turboSpeed) * speedBarWidth / topSpeed;
                } else {
                    barLength = speed * speedBarWidth / turboSpeed;
                }
                GMIDlet.graphics.setClip(screenWidth - barLength - 5, screenHeight + 1, barLength, barHeight);
                GMIDlet.drawImageAt(17, screenWidth - 5, screenHeight + 1, 24);
                GMIDlet.graphics.setClip(0, screenHeight, screenWidth, hudHeight);
                GMIDlet.drawNumber(10, speed * 5 >> 1, 3, screenWidth - speedBarWidth - 25, screenHeight + 1 + 3, 0,
                        true);
                GMIDlet.graphics.setClip(0, screenHeight, screenWidth, hudHeight);
                int healthLength = health * healthBarWidth / 100;
                GMIDlet.graphics.setClip(screenWidth - healthLength - 8, screenHeight + 8, healthLength, barHeight);
                GMIDlet.drawImageAt(19, screenWidth - 8, screenHeight + 8, 24);
            }
            // While power is ready, the bottom-right hint blinks; on off frames the HUD background
            // is redrawn under it to erase it.
            if (powerLevel >= powerMax && powerState == 0 && target != null && target.state == 2 && !demoMode) {
                boolean blinkOn = frame % 3 != 0;
                GMIDlet.graphics.setClip(0, screenHeight, screenWidth, hudHeight);
                if (blinkOn) {
                    GMIDlet.drawImageAt(26, screenWidth, screenHeight + hudHeight, 40);
                } else if (!statusDirty) {
                    GMIDlet.graphics.setClip(screenWidth - 12, screenHeight + (hudHeight >> 1), 16, hudHeight >> 1);
                    GMIDlet.drawImageAt(29, 0, screenHeight, 20);
                }
            }
            if (skipHintVisible) {
                GMIDlet.graphics.setClip(0, screenHeight + offsetY, screenWidth, hudHeight);
                GMIDlet.drawImageAt(54, 2, offsetY + screenHeight + hudHeight - GMIDlet.getImageHeight(54), 20);
            }
            // The demo label blinks for the first 40 frames and then stays on.
            if (demoMode && (frame > 40 || (frame & 1) == 0)) {
                GMIDlet.graphics.setClip(0, 0, screenWidth, screenHeight);
                GMIDlet.drawText(2, GameScreen.texts[26], screenWidth, screenHeight, 40);
            }
            // comboStep 1 is the first combo frame, so current runs from 0; from step 9 all cells
            // are shown.
            if (comboStep > 0) {
                if (comboStep < 9) {
                    drawCombo(comboStep - 1, 8);
                } else {
                    drawCombo(8, 8);
                }
            }
            GMIDlet.graphics.setClip(0, 0, screenWidth, screenHeight + hudHeight);
            // Effects attached to an actor follow its screen position plus the camera; detached
            // ones use their own coordinates.
            for (int i = 0; i < effectCount; i++) {
                Actor actor;
                if ((actor = effectActors[i]).attached != null) {
                    Actor anchor = (Actor) actor.attached;
                    actor.draw(cameraX + anchor.screenX, cameraY + anchor.screenY);
                } else {
                    actor.draw(0, 0);
                }
            }
            // Font 2 messages draw a top banner that opens over the first two frames before text
            // appears; others blink off every eighth frame and are dropped while a text box is
            // open.
            if (messageLines != null) {
                boolean visible = true;
                int lineY = 54;
                if (messageFont != 2) {
                    if (textLines != null) {
                        visible = false;
                        messageLines = null;
                    } else {
                        visible = frame % 8 != 0;
                    }
                } else {
                    int length = messageLines.length;
                    int elapsed = frame - messageStartFrame;
                    int boxHeight = (GMIDlet.getFontHeight(messageFont) + 2) * (length + 1);
                    lineY = 15;
                    if (elapsed < 2) {
                        boxHeight = boxHeight / 2 * elapsed;
                        visible = false;
                    }
                    drawBanner(0, -1, screenWidth, boxHeight, 663609);
                }
                if (visible) {
                    int lineStep = GMIDlet.getFontHeight(messageFont) + 2;
                    for (int line = 0; line < messageLines.length; line++) {
                        GMIDlet.drawText(messageFont, messageLines[line], screenWidth >> 1, lineY, 33);
                        lineY += lineStep;
                    }
                }
            }
            GMIDlet.graphics.setColor(0);
            GMIDlet.graphics.fillRect(0, screenHeight, 0, 1);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Recomputes the projected road for the current trackPos: per row it sums the curve and slope
     * values of the steps it covers to place terrainX and terrainY, then marks tunnel pillar rows
     * and assigns visible objects to rows. tick calls it before paint each updated frame, and
     * paint reads all of these arrays.
     */
    private void updateRoad() {
        int segmentEnd = trackPos;
        int x = roadX;
        int rowBottom = screenHeight;
        int lean;
        // The player's offset from the road centre, clamped to 60 either way, bends far rows
        // toward it: row r shifts by r * lean / rowCount.
        if ((lean = player.screenX - roadX) < -60) {
            lean = -60;
        } else if (lean > 60) {
            lean = 60;
        }
        for (int row = 0; row < rowCount; row++) {
            int previousX = x;
            int leanOffset = row * lean / rowCount;
            int segmentStart = segmentEnd;
            segmentEnd = trackPos + segmentSizes[row];
            int curve = 0;
            int slope = 0;
            // Curves and slopes are read up to trackPos + 165, so the track arrays must reach that
            // far past any trackPos in use.
            for (int piece = segmentStart; piece < segmentEnd; piece++) {
                curve += trackCurves[piece];
                slope += trackSlopes[piece];
            }
            short scale = segmentScales[row];
            // x accumulates through the rows, so each row includes the bending of every nearer
            // row.
            x += (curve << 7) / scale;
            int rise = (slope << 7) / (scale - 16);
            // Each row's x is averaged with last frame's value (old 10, new 30 gives 20), so curve
            // changes ease in over several frames.
            terrainX[row] += (short) (previousX + leanOffset);
            terrainX[row] >>= 1;
            // Rows step up by rowHeight, moved by the scaled slope. rise is cut only when beyond
            // rowHeight either way, so a row sits between 0 and 2 * rowHeight above the nearer
            // one; row 0 stays at screenHeight - rowHeight.
            int baseY = rowBottom - rowHeight;
            if (rise < -rowHeight) {
                rise = -rowHeight + 1;
            } else if (rise > rowHeight) {
                rise = rowHeight - 1;
            }
            if (row == 0) {
                rise = 0;
            }
            rowBottom = baseY + rise;
            terrainY[row] = (short) rowBottom;
            // Per-frame row data is cleared before tunnels and objects are added.
            tunnelHeights[row] = 0;
            rowObjects[row] = 0;
            rowObjectShift[row] = 0;
        }
        // Pillars stand every 10 steps between the entrance and exit countdowns, with 120 used
        // when no exit is in sight. When the entrance is behind, start moves to the first
        // non-negative step in line with it: tunnelStart -23 gives 20 - 23 = -3, then 7, with
        // tunnelPhase 3 for the pillars passed.
        if (tunnelActive || this.tunnelEnd > -1) {
            int end = this.tunnelEnd;
            int start = this.tunnelStart;
            if (this.tunnelEnd < 0) {
                end = 120;
            }
            if (this.tunnelStart < 0 && (start = -this.tunnelStart / 10 * 10 + this.tunnelStart) < 0) {
                start += 10;
            }
            tunnelPhase = (start - this.tunnelStart) / 10;
            int maxHeight = roadHalfHeight << 1;
            byte previousRow = -1;
            int changes = 0;
            for (int pos = start; pos < end; pos += 10) {
                byte row;
                if ((row = segmentIndex[pos]) != previousRow) {
                    changes++;
                }
                previousRow = row;
                // Pillar height falls by 4 pixels per row from twice roadHalfHeight.
                tunnelHeights[row] = (byte) (maxHeight - (row << 2));
            }
            // Pillars passed plus pillar rows drawn fixes the parity, so the nearest pillar's
            // colour depends only on how many were passed and colours stay with their pillars.
            tunnelPhase = tunnelPhase + changes & 1;
        }
        if (objectPositions != null) {
            int index;
            // Objects behind the player are skipped, starting from the last result.
            for (index = this.firstVisibleObject; index < objectCount; index++) {
                if (objectPositions[index] >= trackPos) {
                    this.firstVisibleObject = index;
                    break;
                }
            }
            // Objects up to segmentCount / 2 (82) steps ahead are placed; positions rise, so the
            // scan stops at the first one beyond.
            int limit = trackPos + (segmentCount >> 1);
            for (; index < objectCount; index++) {
                if (objectPositions[index] >= limit) {
                    return;
                }
                byte type = objectTypes[objectIds[index]];
                int offset = objectPositions[index] - trackPos;
                byte row = segmentIndex[offset];
                // Types up to 11 are placed, which includes the negative marker types that paint
                // later skips.
                if (type <= 11) {
                    // Each row holds up to two object indices, packed into the low and high 16 bits.
                    int packed = rowObjects[row];
                    // A third object on the same row replaces the second and keeps the low half.
                    int shift = 0;
                    if (packed == 0) {
                        rowObjects[row] = (short) (index + 1);
                    } else {
                        shift = 16;
                        rowObjects[row] = packed & 0x7fff | index + 1 << 16;
                    }
                    // Rows past 12 cover several steps, so the object slides between this row's x
                    // and the nearer row's: with boundaries 24 and 28, an object at 24 takes the
                    // full difference and one at 27 a quarter.
                    if (row > 12) {
                        int dx = terrainX[row - 1] - terrainX[row];
                        int span = segmentSizes[row] - segmentSizes[row - 1];
                        int slide = dx - (offset - segmentSizes[row - 1]) * dx / span;
                        rowObjectShift[row] |= (slide & 0xffff) << shift;
                    }
                }
            }
            return;
        }
    }

    /**
     * Shrinks a width or offset with depth: value minus 2 * perspective * row * value / 186.
     * Example: perspective 3, row 10, value 100 gives 100 - 6000 / 186 = 68. Row 0 and negative
     * rows return the value unchanged.
     */
    public final int scaleForRow(int value, int row) {
        if (row > 0) {
            return value - (perspective * row * value << 1) / perspectiveDivisor;
        }
        return value;
    }

    /**
     * Draws object image id with its bottom centre at x, y. Vector objects go to
     * GameScreen.drawVectorObject at scale spriteWidths[depth]. Bitmap objects pick a frame by
     * depth over midSegment (depth 0 the first frame, 19 the last), clip to that frame and draw
     * the whole sheet shifted so only the frame shows. The graphics argument is only used for
     * bitmaps.
     */
    private final void drawObject(Graphics graphics, int id, int depth, int x, int y, int type, int horizonX,
            int horizonY, boolean fixed) {
        byte[] frames;
        if ((frames = objectFrames[id])[3] < 0) {
            short scale = spriteWidths[depth];
            GMIDlet.graphics.setClip(0, 0, screenWidth, screenHeight);
            GameScreen.drawVectorObject(GMIDlet.graphics, frames[1], x, y, scale, horizonX, horizonY);
            return;
        }
        int frameIndex = depth * ((frames.length >> 2) - 1) / midSegment;
        int offset = frameIndex << 2;
        int sourceX = Actor.byteToInt(frames[offset++]);
        int sourceY = Actor.byteToInt(frames[offset++]);
        int width = Actor.byteToInt(frames[offset++]);
        byte height = frames[offset];
        int left = x - (width >> 1);
        int top = y - height;
        graphics.setClip(left, top, width, height);
        graphics.drawImage(objectImages[id], left - sourceX, top - sourceY, 20);
    }

    /**
     * Loads GameScreen.currentLevel in order: background (with a language overlay for level 0),
     * settings and tags, player, racers, effects, track, objects and their images, ground and road
     * textures, road geometry and the shared scripts, repainting the loading screen between steps.
     * An exception is printed and loading stops there, but reset and resume still run. Input stays
     * locked until tick's start step on its third call.
     */
    public final void load() {
        try {
            GMIDlet.releaseImages();
            GameScreen.flushPolys();
            screen.paint();
            DataInputStream backgroundStream;
            GMIDlet.loadImageFrames(backgroundStream = new DataInputStream(getClass()
                    .getResourceAsStream(new StringBuffer().append("/bg")
                            .append(GameScreen.backgroundIds[GameScreen.currentLevel]).toString())), 13,
                    GameScreen.backgroundLengths[GameScreen.currentLevel], false);
            backgroundStream.close();
            Thread.yield();
            String language = GameScreen.langCodes[GameScreen.langChoice];
            // For level 0 in English or French, the overlay /bg<id>__<lang> is drawn at the right
            // edge of a copy of the background; if it fails to load, the plain background stays.
            if (GameScreen.currentLevel == 0 && (language.equals("en") || language.equals("fr"))) {
                Image background;
                Image combined;
                Graphics graphics;
                (graphics = (combined = Image.createImage((background = GMIDlet.images[13]).getWidth(),
                        background.getHeight())).getGraphics()).drawImage(background, 0, 0, 20);
                try {
                    DataInputStream overlayStream = new DataInputStream(getClass()
                            .getResourceAsStream(new StringBuffer().append("/bg")
                                    .append(GameScreen.backgroundIds[GameScreen.currentLevel]).append("__")
                                    .append(language).toString()));
                    GMIDlet.images[14] = null;
                    GMIDlet.loadImageFrames(overlayStream, 14, GameScreen.backgroundLengths[GameScreen.currentLevel], false);
                    overlayStream.close();
                    graphics.drawImage(GMIDlet.images[14], background.getWidth(), 0, 24);
                    GMIDlet.images[13] = combined;
                    GMIDlet.images[14] = null;
                } catch (Exception ignored) {}
                Thread.yield();
                System.gc();
                try {
                    Thread.sleep(50L);
                } catch (Exception ignored) {}
                Thread.yield();
            }
            GameScreen.loadingProgress = 5;
            screen.paint();
            DataInputStream data = GameScreen.openLevelStream(GameScreen.currentLevel);
            // Level stream layout: three colours, then texture, row height, perspective, file and
            // margin bytes, then the stat block and the tags.
            skyColor = data.readInt();
            horizonColor = data.readInt();
            groundColor = data.readInt();
            GameScreen.loadingProgress = 10;
            screen.paint();
            byte groundTexture = data.readByte();
            byte roadTexture = data.readByte();
            rowHeight = data.readByte();
            perspective = data.readByte();
            byte trackFile = data.readByte();
            byte objectFile = data.readByte();
            byte roadMargin = data.readByte();
            short statsLength = data.readShort();
            // The stat buffer is reused and only grown.
            if (levelStats == null || levelStats.length < statsLength) {
                levelStats = new byte[statsLength];
            }
            data.readFully(levelStats, 0, statsLength);
            // When GameScreen.gameStarted is false the level's stats become the player's;
            // otherwise each stored byte is folded to its high nibble plus its low three bits
            // (0x23 gives 2 + 3 = 5).
            if (!demoMode) {
                if (!GameScreen.gameStarted) {
                    int length = playerStats.length;
                    if (levelStats.length < length) {
                        length = levelStats.length;
                    }
                    System.arraycopy(levelStats, 0, playerStats, 0, length);
                } else {
                    for (int i = 0; i < playerStats.length; i++) {
                        int low = playerStats[i] & 7;
                        int high = playerStats[i] >> 4;
                        playerStats[i] = (byte) (high + low);
                    }
                }
            }
            GameScreen.loadingProgress = 35;
            screen.paint();
            // Defaults for every tag: 127 and MAX_VALUE switch goals off, -1 means no reward.
            steerInertia = -1;
            timeLeft = Long.MAX_VALUE;
            beatGoal = 127;
            beatTargetType = 127;
            coinGoal = 127;
            pickupGoal = 127;
            scoreGoal = Integer.MAX_VALUE;
            challengesEnabled = true;
            conditionGoal = -1;
            vehicleReward = -1;
            bonusTimeLimitReward = -1;
            bonusDistanceReward = -1;
            levelBonusReward = -1;
            rewardMessage = -1;
            winOnFinish = false;
            GameScreen.blinkTime = false;
            GameScreen.blinkSpeed = false;
            fogColor = 1052688;
            powerType = 3;
            byte extraEffectId = -1;
            // Each tag is an id byte followed by a value whose type depends on the id; ids 10 to
            // 12, 19 to 21 and 24 are read and dropped, and ids not listed read nothing, so they
            // must carry no value.
            int tagCount = data.readShort();
            // Tagged level settings.
            while (--tagCount >= 0) {
                switch (data.readByte()) {
                    case 0:
                        steerInertia = data.readByte();
                        continue;
                    case 1:
                        timeLeft = data.readLong();
                        continue;
                    case 2:
                        beatGoal = data.readByte();
                        continue;
                    case 3:
                        beatTargetType = data.readByte();
                        continue;
                    case 4:
                        coinGoal = data.readByte();
                        continue;
                    case 5:
                        scoreGoal = data.readInt();
                        continue;
                    case 6:
                        challengesEnabled = data.readBoolean();
                        continue;
                    case 7:
                        conditionGoal = data.readByte();
                        continue;
                    case 8:
                        statRewards = new byte[data.readShort()];
                        data.readFully(statRewards);
                        continue;
                    case 9:
                        vehicleReward = data.readByte();
                        continue;
                    case 10:
                    case 11:
                    case 12:
                        {
                            data.readByte();
                            continue;
                        }
                    case 13:
                        tunnelColorA = data.readInt();
                        continue;
                    case 14:
                        tunnelColorB = data.readInt();
                        continue;
                    case 15:
                        fogColor = data.readInt();
                        continue;
                    case 16:
                        bonusTimeLimitReward = data.readInt();
                        continue;
                    case 17:
                        bonusDistanceReward = data.readInt();
                        continue;
                    case 18:
                        levelBonusReward = data.readByte();
                        continue;
                    case 19:
                        {
                            data.readByte();
                            continue;
                        }
                    case 20:
                        {
                            data.readByte();
                            continue;
                        }
                    case 21:
                        {
                            data.readBoolean();
                            continue;
                        }
                    case 22:
                        {
                            short colorCount = data.readShort();
                            sideAreaColors = new int[colorCount];
                            for (int i = 0; i < colorCount; i++) {
                                sideAreaColors[i] = data.readInt();
                            }
                            continue;
                        }
                    case 23:
                        powerType = data.readByte();
                        continue;
                    case 24:
                        {
                            data.readByte();
                            continue;
                        }
                    case 25:
                        rewardMessage = data.readByte();
                        continue;
                    case 26:
                        extraEffectId = data.readByte();
                        continue;
                    case 27:
                        winOnFinish = data.readBoolean();
                        continue;
                    case 28:
                        startScript = data.readByte();
                        continue;
                    case 29:
                        pickupGoal = data.readByte();
                        continue;
                    default:
                        continue;
                }
            }
            if (steerInertia < 0) {
                steerInertia = 5;
            }
            // Bonus mode replaces all goals with a racers-beaten goal from levelIcons.
            if (!demoMode && GameScreen.bonusMode) {
                beatGoal = GameScreen.levelIcons[GameScreen.currentLevel];
                beatTargetType = 127;
                coinGoal = 127;
                pickupGoal = 127;
                scoreGoal = Integer.MAX_VALUE;
                winOnFinish = false;
            }
            GameScreen.fogRed = (fogColor & 0xff0000) >> 16;
            GameScreen.fogGreen = (fogColor & 0xff00) >> 8;
            GameScreen.fogBlue = fogColor & 0xff;
            // Drift length is cut to three quarters: 5 frames become 3.
            steerInertia = steerInertia * 3 >> 2;
            GameScreen.loadingProgress = 40;
            screen.paint();
            Unit.specialTimer = 0;
            player = new Unit();
            // The player's template comes from the second part of actorTable, after the first
            // actorCount entries.
            player.copyFrom(Actor.actorTable[GameScreen.selectedActor + GameScreen.actorCount]);
            player.skin = GameScreen.langCode;
            player.zoom = 1;
            player.setSkin(GameScreen.langCode);
            player.startX = (short) player.screenX;
            player.startY = (short) player.screenY;
            player.visible = true;
            player.init();
            for (int i = 0; i < player.animations.length; i++) {
                player.animations[i][5] = 8;
            }
            player.damageLevel = 0;
            player.resetDamage();
            // Extents for lane overlap tests; hitLeft and hitRight start equal to them.
            playerRight = player.getMaxX();
            playerLeft = -player.getMinX();
            playerHeight = player.getMaxY();
            hitLeft = playerLeft;
            hitRight = playerRight;
            GameScreen.loadingProgress = 45;
            screen.paint();
            short racerCount;
            racers = new Unit[racerCount = data.readShort()];
            for (int i = 0; i < racerCount; i++) {
                Unit racer;
                (racer = new Unit()).read(data);
                racer.zoom = 1;
                if (racer.type == 10) {
                    racer.skin = GameScreen.langCode;
                }
                racer.setSkin(racer.skin);
                racer.init();
                racer.visible = true;
                // Racers stand on the bottom of the play area.
                racer.screenY = racer.startY = (short) (screenHeight - racer.getMaxY());
                for (int j = 0; j < racer.animations.length; j++) {
                    racer.animations[j][5] = 8;
                }
                racers[i] = racer;
            }
            effectCount = data.readShort();
            effectActors = new Actor[effectCount];
            for (int i = 0; i < effectCount; i++) {
                Actor actor;
                (actor = new Actor()).read(data);
                actor.zoom = 1;
                actor.setSkin(actor.skin);
                actor.init();
                if (actor.animation >= 0) {
                    actor.setAnimation(actor.animation, false);
                }
                effectActors[i] = actor;
            }
            data.close();
            if (extraEffectId > 0) {
                extraEffect = new Actor(Actor.actorTable[extraEffectId]);
                extraEffect.setSkin(-1);
                extraEffect.init();
                extraEffect.visible = false;
                extraEffect.setAnimation(0, false);
            }
            GameScreen.loadingProgress = 50;
            screen.paint();
            // Track file: a piece count and piece ids; each piece expands to
            // GameScreen.segmentData (curves) and GameScreen.extraData (slopes) of equal length,
            // summed first to size the arrays.
            DataInputStream trackStream = new DataInputStream(getClass()
                    .getResourceAsStream(new StringBuffer().append("/tr").append(trackFile).toString()));
            trackLength = trackStream.readShort();
            byte[] pieces = new byte[trackLength];
            trackStream.readFully(pieces, 0, trackLength);
            int length = 0;
            for (int i = 0; i < pieces.length; i++) {
                byte piece = pieces[i];
                length += GameScreen.segmentData[piece].length;
            }
            trackLength = length;
            GameScreen.loadingProgress = 20;
            screen.paint();
            trackCurves = new byte[length];
            trackSlopes = new byte[length];
            int offset = 0;
            for (int i = 0; i < pieces.length; i++) {
                byte piece = pieces[i];
                int pieceLength = GameScreen.segmentData[piece].length;
                System.arraycopy(GameScreen.segmentData[piece], 0, trackCurves, offset, pieceLength);
                System.arraycopy(GameScreen.extraData[piece], 0, trackSlopes, offset, pieceLength);
                offset += pieceLength;
            }
            trackStream.close();
            GameScreen.loadingProgress = 55;
            screen.paint();
            DataInputStream objectStream;
            // The object file stores each field as its own run: high bytes, low bytes (read
            // unsigned), image ids, then signed offsets. High 2 and low 200 give position 712.
            objectCount = (objectStream = new DataInputStream(getClass()
                    .getResourceAsStream(new StringBuffer().append("/obj").append(objectFile).toString())))
                    .readShort();
            if (objectCount > 0) {
                objectPositions = new short[objectCount];
                objectIds = new byte[objectCount];
                objectOffsets = new short[objectCount];
                for (int i = 0; i < objectCount; i++) {
                    objectPositions[i] = (short) (256 * objectStream.readByte());
                }
                for (int i = 0; i < objectCount; i++) {
                    objectPositions[i] += Actor.byteToInt(objectStream.readByte());
                }
                for (int i = 0; i < objectCount; i++) {
                    objectIds[i] = objectStream.readByte();
                }
                for (int i = 0; i < objectCount; i++) {
                    objectOffsets[i] = (short) objectStream.readByte();
                }
                Thread.yield();
            }
            // One bit per image id used, so loadObjects can skip image data this level does not
            // need.
            long usedImages = 0L;
            for (int i = 0; i < objectCount; i++) {
                if ((usedImages & 1 << objectIds[i]) == 0L) {
                    usedImages |= (long) (1 << objectIds[i]);
                }
            }
            objectStream.close();
            GameScreen.loadingProgress = 65;
            screen.paint();
            // Object images are read only on the first load on this screen and kept afterwards.
            if (objectImages == null) {
                DataInputStream imageStream = new DataInputStream(getClass().getResourceAsStream("/ob"));
                loadObjects(imageStream, 5, usedImages);
                imageStream.close();
            }
            // Offsets are scaled by 1.5 (20 becomes 30), except side-area markers, whose offset
            // selects the side and colour set.
            for (int i = 0; i < objectCount; i++) {
                if (objectTypes[objectIds[i]] != -20) {
                    short objectOffset = objectOffsets[i];
                    objectOffsets[i] = (short) (objectOffset * 6 >> 2);
                }
            }
            GameScreen.loadingProgress = 80;
            screen.paint();
            DataInputStream groundStream;
            // Ground texture frame goes to slot 14 and road texture frame to slot 12, the slots
            // paint draws from.
            GMIDlet.loadImageFrames(groundStream = new DataInputStream(getClass().getResourceAsStream("/bg")), 14,
                    groundTexture, false);
            groundStream.close();
            Thread.yield();
            GameScreen.loadingProgress = 85;
            screen.paint();
            DataInputStream roadStream;
            GMIDlet.loadImageFrames(roadStream = new DataInputStream(getClass().getResourceAsStream("/ro")), 12,
                    roadTexture, false);
            roadStream.close();
            Thread.yield();
            GameScreen.loadingProgress = 90;
            screen.paint();
            // Scanning backward leaves finishX at the first finish marker in the list.
            int index = objectCount;
            while (index > 0) {
                index--;
                if (objectTypes[objectIds[index]] == -11) {
                    finishX = objectPositions[index];
                }
            }
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ignored) {}
            backgroundWidth = GMIDlet.getImageWidth(13);
            backgroundHeight = GMIDlet.getImageHeight(13);
            GameScreen.loadingProgress = 95;
            screen.paint();
            // Road geometry: a road image 120 high with rowHeight 3 gives roadHalfHeight 60 and
            // rowCount 20.
            roadHalfHeight = GMIDlet.getImageHeight(12) / 2;
            rowObjects = new int[roadHalfHeight];
            rowObjectShift = new int[roadHalfHeight];
            perspectiveDivisor = 186;
            roadImageWidth = GMIDlet.getImageWidth(12);
            rowCount = roadHalfHeight / rowHeight;
            terrainX = new short[rowCount];
            terrainY = new short[rowCount];
            tunnelHeights = new byte[rowCount];
            // Half the road image width less the level margin, scaled as row 1.
            trackHalfWidth = scaleForRow((roadImageWidth >> 1) - roadMargin, 1);
            // Scripts are shared by all levels and read once: a count, then per script its length
            // in bytes and that many bytes of shorts.
            if (scripts == null) {
                DataInputStream scriptStream;
                scripts = new short[(scriptStream = new DataInputStream(getClass().getResourceAsStream("/s")))
                        .readShort()][];
                scriptArgs = new Object[scripts.length];
                for (int i = 0; i < scripts.length; i++) {
                    // The first three slots hold the position, wait counter and loop counter.
                    short[] script = new short[scriptStream.readShort() / 2 + 3];
                    // Slot 3 receives the first stored short, the repeat count.
                    for (int j = 3; j < script.length; j++) {
                        script[j] = scriptStream.readShort();
                    }
                    scripts[i] = script;
                }
                scriptStream.close();
            }
            GameScreen.loadingProgress = 100;
            screen.paint();
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ignored) {}
        } catch (Exception e) {
            System.err.println(new StringBuffer().append("ERROR: can't load file level:").append(GameScreen.currentLevel)
                    .toString());
            e.printStackTrace();
        }
        // reset needs finishX, powerType and the scripts read above.
        reset();
        resume();
        screen.paint();
        frame = 0;
        messageEndFrame = -1;
        inputLocked = true;
        roadX = 0;
        started = false;
    }

    /**
     * Fills the combo from one random int: three 3-bit fields modulo 6 for the shown cells and
     * four 4-bit fields modulo 9 for the cells to press, which match keys 1 to 9. The awaited
     * index starts at 3 and the duration comes from the target's type; with no target the previous
     * duration stays.
     */
    private void startCombo() {
        int bits = GameScreen.random.nextInt();
        comboKeys[0] = (byte) ((bits & 7) % 6);
        comboKeys[1] = (byte) (((bits & 0x38) >> 3) % 6);
        comboKeys[2] = (byte) (((bits & 0x1c0) >> 6) % 6);
        comboKeys[3] = (byte) (((bits & 0x1e00) >> 9) % 9);
        comboKeys[4] = (byte) (((bits & 0x1e000) >> 13) % 9);
        comboKeys[5] = (byte) (((bits & 0x1e0000) >> 17) % 9);
        comboKeys[6] = (byte) (((bits & 0x1e00000) >> 21) % 9);
        comboKeys[7] = 3;
        comboKeys[8] = 80;
        comboStartTime = System.currentTimeMillis();
        if (target != null) {
            comboDuration = Unit.comboDurations[target.type];
        }
    }

    /**
     * Keeps frames 70 ms apart: if the frame began 50 ms ago it waits 20 ms; if the budget is used
     * up it only yields.
     */
    private void sleepFrame(long frameStart) {
        long remaining;
        if ((remaining = frameStart + 70L - System.currentTimeMillis()) > 0L) {
            synchronized (this) {
                try {
                    wait(remaining);
                } catch (InterruptedException ignored) {}
            }
            return;
        }
        Thread.yield();
    }

    /**
     * Runs one frame and returns true once finish has ended the level. A blocking text box, the
     * key combo or a cutscene each take the whole frame when active; otherwise the full update
     * runs: scripts, road, steering, power, speed, road edges, time limit, goal check, paint,
     * movement with object checks, target chase and racer collisions.
     */
    public final boolean tick() {
        // Start of play on the third call: closes the loading screen, places racers, runs the
        // start script outside bonus mode, unlocks input and starts the clock.
        if (!started && frame > 1) {
            started = true;
            screen.setCurrentScreen(null);
            Unit.updateAll(racers);
            screen.paint();
            if (startScript >= 0 && !GameScreen.bonusMode) {
                runScript(startScript, null);
            }
            inputLocked = false;
            startTime = System.currentTimeMillis();
        }
        long now;
        frameTime = (int) ((now = System.currentTimeMillis()) & 0x7fffffffL);
        frame++;
        // A blocking text box takes the frame: the up key scrolls back 6 lines, down forward 6
        // while more remain, and fire closes it from textDismissFrame on. Closing moves startTime
        // past the pause. Nothing else updates and the frame waits a fixed 70 ms.
        if (!paused && textLines != null && !textNonBlocking) {
            boolean close = false;
            skipHintVisible = true;
            if (keyState != 0) {
                if ((keyState & 2) != 0) {
                    if ((textScroll -= 6) < 0) {
                        textScroll = 0;
                    }
                } else if ((keyState & 1) != 0) {
                    if (textScroll + 6 < textLines.length) {
                        textScroll += 6;
                    }
                } else if ((keyState & 4) != 0 && frame >= textDismissFrame) {
                    close = true;
                }
                keyState = 0;
            }
            if (close) {
                textLines = null;
                textScroll = 0;
                skipHintVisible = false;
                if (pauseStart > 0L) {
                    startTime += frameTime - pauseStart;
                    pauseStart = 0L;
                }
            }
            screen.paint();
            synchronized (this) {
                try {
                    wait(70L);
                } catch (Exception ignored) {}
            }
            return false;
        }
        // Combo frames hide the HUD, generate symbols on the first frame outside the demo, move
        // the cursor with elapsed time and check any digit key.
        if (!paused && comboStep > 0) {
            hudVisible = false;
            if (comboStep == 1 && !demoMode) {
                startCombo();
            }
            comboStep++;
            long deadline = comboStartTime + comboDuration;
            boolean done = false;
            // Cursor x grows with elapsed time: 3000 ms duration with 1500 ms left on a 240-wide
            // screen gives 120.
            if (comboDuration != 0) {
                if (demoMode) {
                    comboCursorX = screenWidth - (comboStartFrame + comboDuration - frame) * screenWidth / comboDuration;
                } else {
                    comboCursorX = screenWidth - (int) ((deadline - now) * screenWidth / comboDuration);
                }
            }
            // A key 1 to 9 must equal KEY_NUM1 plus the awaited symbol, so symbol 4 needs
            // KEY_NUM5. A right key moves to the next cell and after cell 6 the combo succeeds; a
            // wrong digit ends it at once.
            if (lastKey != 0 && lastKey >= Canvas.KEY_NUM1 && lastKey <= Canvas.KEY_NUM9) {
                int expected = Canvas.KEY_NUM1 + comboKeys[comboKeys[7]];
                if (lastKey == expected) {
                    comboKeys[7]++;
                    if (comboKeys[7] > 6) {
                        comboKeys[7] = -1;
                        done = true;
                        // Success knocks the target out with points and a knockout slide to the
                        // side it was on, while the player takes its speed and aims for half of
                        // it.
                        if (target != null) {
                            target.energy = 0;
                            target.state = 3;
                            int points = Unit.knockoutPoints[target.type];
                            score += points;
                            beatScore += points;
                            scoreFlash = 26;
                            Unit.showEffect(points);
                            messageEndFrame = -1;
                            messageLines = null;
                            if (target.type == beatTargetType || beatTargetType == 127) {
                                racersBeaten++;
                            }
                            target.health = 0;
                            target.targetSpeed = 0;
                            inputLocked = true;
                            knockoutActive = true;
                            knockedRacer = target;
                            player.speed = target.speed;
                            targetSpeed = player.speed >> 1;
                            if (target.lane < 0) {
                                target.targetLane = -trackHalfWidth + 24;
                                player.targetLane = -24;
                            } else {
                                target.targetLane = trackHalfWidth - 24;
                                player.targetLane = 24;
                            }
                            player.screenX = player.targetLane + roadX;
                        }
                        target = null;
                    }
                } else {
                    done = true;
                }
                lastKey = 0;
            }
            screen.paint();
            keyState = 0;
            sleepFrame(now);
            boolean timedOut;
            if (demoMode) {
                timedOut = frame >= comboStartFrame + comboDuration;
            } else {
                timedOut = now >= deadline;
            }
            // On timeout or a wrong key the target is still set, so it goes back to being chased
            // with its top speed raised: base 90 gives 9 * 8 / 10 = 7, so 97.
            if (done || timedOut) {
                comboStep = 0;
                if (target != null) {
                    target.state = 2;
                    player.state = 1;
                    byte topSpeedValue;
                    int extra = (topSpeedValue = Unit.baseSpeedTable[target.type]) / 10 * 8 / 10;
                    target.setSpeedTable((byte) (topSpeedValue + extra));
                    showMessage(13, 2);
                }
            }
            // Scripts keep running during the combo.
            if (activeScripts > 0 && !GameScreen.bonusMode) {
                for (int i = 0; i < scripts.length; i++) {
                    stepScript(i);
                }
            }
            return false;
        }
        // When a message expires: restore the HUD, end any knockout by returning the player to
        // normal driving, and act on a caught target: one with isMirrored false goes to chase
        // mode, otherwise the combo starts outside the demo.
        if (frame == messageEndFrame) {
            hudVisible = true;
            messageLines = null;
            if (knockoutActive) {
                if (!demoMode) {
                    inputLocked = false;
                }
                knockoutActive = false;
                keyState = 0;
                knockedRacer = null;
                turboOn = false;
                targetSpeed = cruiseSpeed;
                player.facing = -1;
                player.targetLane = 0;
                player.linked = null;
                player.setAnimation(0, false);
                knockoutEffect.visible = false;
            }
            if (pendingChallenge != 0 && pendingChallenge != -1) {
                if (target != null && !target.isMirrored) {
                    target.state = 2;
                    player.state = 1;
                    showMessage(13, 2);
                } else if (!demoMode) {
                    comboStep = 1;
                    keyState = 0;
                }
            }
            pendingChallenge = -1;
        }
        // A visible cutscene actor freezes play; only it animates.
        if (cutsceneActor != null && cutsceneActor.visible) {
            cutsceneActor.update();
            screen.paint();
            keyState = 0;
            sleepFrame(now);
            return false;
        }
        // Up turns turbo on once, raising the target speed and doubling acceleration; turbo then
        // stays on until braking, the end of a knockout or a script clears it.
        if (keyState != 0 && (keyState & 1) != 0) {
            followingTarget = false;
            if (!turboOn && acceleration == baseAcceleration) {
                targetSpeed = turboSpeed;
                turboOn = true;
                acceleration <<= 1;
                GMIDlet.playSound(12);
            } else if (turboOn) {
                targetSpeed = cruiseSpeed;
            }
        }
        // During a knockout the knocked racer drives to its side lane and stops, with the player
        // matching its speed. Once it stops and the player is within 3 steps, both halt, the racer
        // is placed one step ahead, a message chosen by its state appears (33 for state 3) and the
        // player turns toward it with the knockout effect.
        if (knockoutActive && knockedRacer != null) {
            if (knockedRacer.lane == knockedRacer.targetLane) {
                knockedRacer.speed = 0;
                knockedRacer.targetSpeed = 0;
            } else if (knockedRacer.speed < 5) {
                knockedRacer.targetSpeed = knockedRacer.speedTable[0];
            } else if (knockedRacer.speed > 5) {
                targetSpeed = knockedRacer.speed;
                player.speed = knockedRacer.speed;
            }
            if (knockedRacer.speed == 0) {
                if (trackPos >= knockedRacer.position - 3) {
                    statusDirty = true;
                    player.targetSpeed = 0;
                    player.speedFine = 0;
                    player.speed = 0;
                    targetSpeed = 0;
                    if (messageLines == null) {
                        knockedRacer.position = trackPos + 1;
                        knockedRacer.positionFine = knockedRacer.position << 4;
                        showMessage(33 + (knockedRacer.state - 3), 2);
                        knockoutEffect.screenX = knockedRacer.screenX;
                        if (player.targetLane == 0) {
                            player.facing = knockedRacer.targetLane > 0 ? 1 : 3;
                        } else if (knockedRacer.state == 3) {
                            player.facing = player.targetLane > 0 ? 1 : 3;
                        } else {
                            player.facing = player.targetLane < 0 ? 1 : 3;
                        }
                        player.setAnimation(8, false);
                        knockoutEffect.screenY = player.screenY - 6;
                        knockoutEffect.visible = true;
                        knockoutEffect.setAnimation(Math.abs(GameScreen.random.nextInt() % 3), false);
                    }
                    knockoutEffect.update();
                } else if (player.speed < 5) {
                    targetSpeed = turboSpeed;
                }
            }
            // The player is held at its target lane relative to the road centre throughout the
            // knockout.
            player.screenX = player.targetLane + roadX;
        }
        if (!paused) {
            if ((textLines == null || textNonBlocking) && activeScripts > 0) {
                for (int i = 0; i < scripts.length; i++) {
                    stepScript(i);
                }
            }
            updateRoad();
            int anim = 0;
            jumpTimer--;
            driftTimer--;
            blockTimer--;
            bumpCooldown--;
            // Letting go of steering while still turning starts a drift in the turning direction
            // for steerInertia frames, if none is running.
            if (player.speed != 0 && (keyState & 0xc) == 0 && player.steer != 0 && driftDirection == 0) {
                if (player.steer < 0) {
                    driftTimer = steerInertia;
                    driftDirection = -1;
                } else {
                    driftTimer = steerInertia;
                    driftDirection = 1;
                }
            }
            // Steering is ignored while jumpTimer is not negative, and the push is quartered
            // during animations 6 and 7. After a wall hit, blockTimer refuses the key that steers
            // back toward it.
            if (player.speed != 0 && (keyState & 0xc) != 0 && jumpTimer < 0) {
                int speedClass;
                if ((speedClass = player.speed >> 4) < 0 || speedClass >= brakeTable.length) {
                    speedClass = brakeTable.length - 1;
                }
                byte steerBase;
                int steer = (steerBase = brakeTable[speedClass]) * handlingStat / 100;
                if (player.animation == 6 || player.animation == 7) {
                    steer >>= 2;
                }
                driftDirection = 0;
                if ((keyState & 8) != 0) {
                    if (blockTimer >= 0 && (blockTimer <= -1 || blockDirection >= 0)) {
                        player.push(0, 0);
                    } else {
                        player.push(-steer, 0);
                        anim = 1;
                    }
                } else if ((keyState & 4) != 0) {
                    if (blockTimer >= 0 && (blockTimer <= -1 || blockDirection <= 0)) {
                        player.push(0, 0);
                    } else {
                        player.push(steer, 0);
                        anim = 1;
                    }
                }
            } else if (driftTimer > 0) {
                player.pose = 1;
                player.push(driftTimer * driftDirection, 0);
            } else {
                player.push(0, 0);
            }
            // Power key with a full meter and a target in chase state: type 1 launches the type-10
            // racers at the end of racers beside the player, away from its side, at its speed;
            // type 2 halves the target's energy, cuts its top speed by a tenth and adds 1500
            // bonus; other types do nothing here.
            if ((keyState & 0x20) != 0 && powerState == 0 && powerLevel >= powerMax && target != null
                    && target.state == 2) {
                statusDirty = true;
                switch (powerType) {
                    case 1:
                        powerState = 1;
                        powerFloor = 0;
                        // Helpers are taken from the end while their type is 10; index 0 is never
                        // used.
                        for (int i = racers.length - 1; i > 0 && racers[i].type == 10; i--) {
                            Unit helper;
                            (helper = racers[i]).speed = player.speed;
                            if (player.lane < -30) {
                                helper.lane = trackHalfWidth;
                            } else if (player.lane > 30) {
                                helper.lane = -trackHalfWidth;
                            } else {
                                // With the player near the middle, helpers start 20 from the far
                                // edge and aim 30 from it.
                                helper.lane = player.lane < -1 ? trackHalfWidth - 20 : -trackHalfWidth + 20;
                                helper.targetLane = player.lane < -1 ? trackHalfWidth - 30 : -trackHalfWidth + 30;
                            }
                            helper.position = player.position;
                            helper.targetSpeed = helper.speed = player.speed;
                            helper.positionFine = helper.position << 4;
                            helper.health = Unit.healthTable[helper.type];
                        }
                        break;
                    case 2:
                        if (target != null && target.state == 2) {
                            powerState = 2;
                            powerLevel = 0;
                            messageLines = null;
                            specialBonus += 1500;
                            powerState = 0;
                            showMessage(32, 2);
                            target.energy = (byte) (target.energy >> 1);
                            byte topSpeedValue = Unit.baseSpeedTable[target.type];
                            target.setSpeedTable((byte) (topSpeedValue - topSpeedValue / 10));
                            target.attached = damageEffect;
                        }
                        break;
                    default:
                        break;
                }
            } else if (powerState != 0) {
                if (powerState == 1) {
                    powerLevel -= player.position - lastPlayerPos;
                    if (powerLevel <= powerFloor) {
                        powerLevel = powerFloor;
                        powerState = 0;
                        for (int i = racers.length - 1; i > 0 && racers[i].type == 10; i--) {
                            racers[i].targetSpeed = 0;
                            racers[i].health = 0;
                        }
                    }
                }
            } else if (powerType > 0) {
                powerLevel += player.position - lastPlayerPos;
                if (powerLevel > powerMax) {
                    powerLevel = powerMax;
                }
            }
            lastPlayerPos = player.position;
            if (cutsceneActor != null && cutsceneActor.visible) {
                cutsceneActor.update();
            }
            // Target speed: down brakes to 0 and ends turbo; the first frame after turbo ends
            // halves acceleration back and returns to cruise; otherwise turbo or cruise speed,
            // unless following a racer being caught.
            if (!knockoutActive) {
                if ((keyState & 2) != 0) {
                    targetSpeed = 0;
                    turboOn = false;
                } else if (!turboOn && acceleration != baseAcceleration) {
                    acceleration >>= 1;
                    targetSpeed = cruiseSpeed;
                } else if (!followingTarget) {
                    if (turboOn) {
                        targetSpeed = turboSpeed;
                    } else if (!turboOn) {
                        targetSpeed = cruiseSpeed;
                    }
                }
            }
            // Speed moves toward the target: up by acceleration sixteenths per frame (speedFine
            // 800 plus 12 gives 812, still speed 50), down by 32 sixteenths (2 units) per frame,
            // snapping to 0 at speed 1 or less.
            int speedGap;
            if ((speedGap = targetSpeed - player.speed) > 0) {
                statusDirty = true;
                player.speedFine += acceleration;
                player.speed = player.speedFine >> 4;
                if (player.speed > targetSpeed) {
                    player.speed = targetSpeed;
                    player.speedFine = targetSpeed << 4;
                }
            } else if (speedGap < 0) {
                statusDirty = true;
                if (player.speed > 1) {
                    player.speedFine -= 32;
                    player.speed = player.speedFine >> 4;
                } else {
                    player.speedFine = 0;
                    player.speed = 0;
                    player.push(0, 0);
                }
            }
            if (player.speed == 0) {
                if (!knockoutActive) {
                    player.linked = null;
                    player.halt(0, 0);
                }
            } else {
                // Animation index: 0 straight, +1 steering, +2 turbo, +4 braking; not changed
                // while animation 6 or 7 runs.
                if (speedGap < 0 && (keyState & 2) != 0) {
                    anim += 4;
                } else if (turboOn) {
                    anim += 2;
                }
                if (player.animation != anim && !Actor.isRunning(player.animations[6])
                        && !Actor.isRunning(player.animations[7])) {
                    player.setAnimation(anim, false);
                }
            }
            for (int i = 0; i < effectCount; i++) {
                Actor actor;
                if ((actor = effectActors[i]).visible) {
                    effectActors[i].update();
                }
            }
            Unit.updateAll(racers);
            // Leaving the road: in a tunnel the player bounces off the wall with half crash damage
            // and loses 4 speed units; beside a side area it is pushed back and loses 1 unit.
            // Every case loses 3 more units, and at 0 the player is put back on the road centre.
            if (player.speed > 0 && (player.screenX + playerRight > roadX + trackHalfWidth
                    || player.screenX - playerLeft < roadX - trackHalfWidth)) {
                if (tunnelActive && tunnelStart < 0 || tunnelEnd > 0) {
                    driftTimer = 8;
                    blockTimer = 8;
                    blockDirection = 1;
                    driftDirection = 1;
                    if (Unit.elapsedTicks < 0) {
                        Unit.elapsedTicks = 24;
                    }
                    Unit.pendingShot = 10;
                    if (player.lane > 0) {
                        driftDirection = -1;
                        Unit.pendingShot = -8;
                        blockDirection = -1;
                    }
                    setHealth(health - (crashDamage >> 1));
                    player.speedFine -= 64;
                    player.speed = player.speedFine >> 4;
                    if (player.speed < 0) {
                        player.speedFine = 0;
                        player.speed = 0;
                    }
                } else if (sideAreaActive && sideAreaStart < 0 || sideAreaEnd > 0) {
                    driftTimer = 8;
                    driftDirection = sideAreaLeft ? 1 : -1;
                    blockTimer = 8;
                    blockDirection = driftDirection;
                    player.speedFine -= 16;
                    player.speed = player.speedFine >> 4;
                    if (player.speed < 0) {
                        player.speedFine = 0;
                        player.speed = 0;
                    }
                }
                player.speedFine -= 48;
                player.speed = player.speedFine >> 4;
                if (player.speed <= 0) {
                    player.speedFine = 0;
                    player.speed = 0;
                    player.screenX = roadX;
                }
            }
            // The clock runs on wall time between frames and stands still during knockouts.
            long elapsed = now - lastFrameTime;
            if (!knockoutActive) {
                timeLeft -= elapsed;
            }
            // The time limit is scaled once per level by the frame rate measured during the first frames.
            if (frame > 3 && frame < 24 && timeLeft < Integer.MAX_VALUE) {
                // Frames 4 to 23 record the shortest frame. At frame 23, on the level's first run,
                // a device slower than 70 ms per frame gets the limit stretched by fastest / 70,
                // then 20 percent is added and stored: 60000 ms with an 84 ms frame gives 72000,
                // then 86400. Later runs reuse the stored limit.
                if (elapsed < fastestFrame) {
                    fastestFrame = (int) elapsed;
                }
                if (frame == 23) {
                    if (bestTimes[GameScreen.currentLevel] < 1) {
                        if (fastestFrame > 70) {
                            timeLeft *= (long) fastestFrame;
                            timeLeft /= 70L;
                        }
                        timeLeft *= 120L;
                        timeLeft /= 100L;
                        bestTimes[GameScreen.currentLevel] = (int) timeLeft;
                    } else {
                        timeLeft = bestTimes[GameScreen.currentLevel];
                    }
                }
            }
            lastFrameTime = now;
            // Any one goal met wins, outside knockouts and while no message shows; running out of
            // time loses. resultText keeps finish from being called twice.
            if (resultText == null && messageLines == null
                    && (racersBeaten >= beatGoal || coins >= coinGoal || score >= scoreGoal
                            || healthPickups >= pickupGoal)
                    && !knockoutActive) {
                resultText = GameScreen.labels[10];
                finish(true);
            } else if (resultText == null && timeLeft <= 0L) {
                resultText = GameScreen.labels[8];
                finish(false);
            }
            screen.paint();
            // Speed 16 advances one track step per frame. Each step passed checks the next object
            // and, unless steering is blocked after a wall hit, shifts roadX by that step's curve.
            if (player.speed > 0) {
                previousTrackPos = trackPos;
                trackPosFine += player.speed;
                int newPos;
                int steps = (newPos = trackPosFine >> 4) - previousTrackPos;
                // checkObject gets the step offset i + 1 because trackPos is updated only after
                // this loop; a negative nextObject stops the checks.
                for (int i = 0; i < steps && nextObject >= 0; i++) {
                    checkObject(i + 1);
                    if (blockTimer < 0) {
                        roadX += trackCurves[trackPos + i];
                    }
                }
                if (trackPos >= trackCurves.length) {
                    trackPos = 0;
                }
                // All tunnel and side-area countdowns fall by the steps travelled.
                tunnelStart -= steps;
                tunnelEnd -= steps;
                sideAreaStart -= steps;
                sideAreaEnd -= steps;
                // Chase logic by player.state: in state 1 the player can attack within
                // bonusDistance, and the target is dropped at 150 steps ahead or 50 behind.
                // Otherwise a target within 50 steps ahead fills its catch bar, and falling back
                // before it is full empties it.
                if (target != null) {
                    int gap = target.position - player.position;
                    if (player.state == 1) {
                        int laneGap = target.lane - player.lane;
                        if (canAttack && laneGap < 24 && laneGap > -24 && gap > 0 && gap < bonusDistance) {
                            // The attack hint is shown once per screen, and only on levels below
                            // 10.
                            if (messageLines == null && !attackHintShown && GameScreen.currentLevel < 10 && !demoMode) {
                                attackHintShown = true;
                                showMessage(57, 0);
                            }
                            targetMarker.facing = 1;
                            if (attackActor != null) {
                                attackActor.update();
                            }
                            if ((keyState & 0x10) != 0 && attackFrames == 0) {
                                keyState &= ~0x10;
                                if (attackActor != null) {
                                    attackActor.setAnimation(1, false);
                                }
                                attackFrames = 1;
                            }
                        } else {
                            targetMarker.facing = gap < 0 ? 2 : 0;
                            if (gap >= 150 || gap <= -50) {
                                player.state = 0;
                                target.setSpeedTable(Unit.baseSpeedTable[target.type]);
                                target = null;
                            }
                        }
                        // A finished attack swing costs the target levelBonus energy and may knock
                        // it out.
                        if (attackFrames > 4) {
                            attackFrames = 0;
                            target.energy -= levelBonus;
                            damageTarget(true);
                            if (attackActor != null) {
                                attackActor.setAnimation(0, false);
                            }
                        }
                    } else if (GameScreen.bonusMode && gap < 50 && gap > 0) {
                        target.state = 2;
                        target.energy = target.maxEnergy;
                        player.state = 1;
                        if (demoMode) {
                            canAttack = false;
                        } else {
                            canAttack = true;
                        }
                    } else if (gap < 50 && gap > 0 && !knockoutActive) {
                        if (target.state != 2) {
                            if (target.energy == 0 && GameScreen.currentLevel < 5 && !demoMode) {
                                showMessage(56, 0);
                            }
                            // Each frame close behind adds maxEnergy / (bonusTimeLimit / 70): 3000
                            // ms gives 42 frames, so maxEnergy 84 gains 2 a frame. Unless braking,
                            // in turbo or already caught, the player matches the target's speed.
                            int gain = target.maxEnergy / (bonusTimeLimit / 70);
                            if (target.energy <= target.maxEnergy) {
                                target.energy += gain;
                            }
                            if ((keyState & 2) == 0 && !turboOn && (!targetCaught || demoMode)) {
                                followingTarget = true;
                                player.speed = target.speed;
                                player.speedFine = target.speed << 4;
                                targetSpeed = player.speed;
                            } else {
                                followingTarget = false;
                            }
                            // A full bar announces the catch; type 0 racers are beaten at once,
                            // others wait in pendingChallenge for the message to end.
                            if (target.energy >= target.maxEnergy && !targetCaught) {
                                targetCaught = true;
                                showMessage(14 + target.type, 1);
                                followingTarget = false;
                                if (target.type != 0) {
                                    pendingChallenge = target.type;
                                    updateAttackMode();
                                } else {
                                    target.state = 3;
                                    target.energy = 0;
                                    target = null;
                                }
                            }
                        } else {
                            player.state = 1;
                        }
                    } else if (target.energy < target.maxEnergy) {
                        target.energy = 0;
                        target = null;
                    }
                }
                // Racer contact, skipped during jump animations. The target, when not overlapping,
                // is rammed once it stays within 3 steps for 2 frames in chase mode without attack
                // ability. Other overlapping racers within 6 steps are nudged if the player is
                // barely steering and the racer is changing lane; otherwise it is a hard bump.
                if (player.animation != 6 && player.animation != 7) {
                    int steerAbs;
                    if ((steerAbs = player.steer) < 0) {
                        steerAbs = -steerAbs;
                    }
                    for (int i = 0; i < Unit.poolCount; i++) {
                        Unit other;
                        if ((other = Unit.pool[i]) != player) {
                            if (other == target && !player.overlaps(other)) {
                                if (other.state == 2 && !canAttack && other.position - 3 < player.position
                                        && other.position + 3 > player.position && other.lane - player.lane < trackHalfWidth) {
                                    if (--contactFrames <= 0) {
                                        targetSpeed = 0;
                                        player.speed = other.speed;
                                        other.energy = 0;
                                        damageTarget(false);
                                    }
                                } else {
                                    contactFrames = 2;
                                }
                            } else if ((other.state < 3 || other.type == 0) && other.position - 6 < player.position
                                    && other.position + 6 > player.position && player.overlaps(other)) {
                                if (steerAbs <= 3 && other.targetLane != other.lane) {
                                    other.applyPush(player.lane - other.lane, player.position - other.position,
                                            3 + (player.speed >> 4) << 1);
                                    int relativeSpeed = player.speed - other.speed;
                                    // A nudge at nearly equal speed (player 0 to 3 units faster)
                                    // stuns the racer for 15 frames and sets Unit.pendingShot,
                                    // negative when the player is to its left.
                                    if (other.stunTimer < 0 && relativeSpeed < 4 && relativeSpeed > -1) {
                                        if (Unit.elapsedTicks < 0) {
                                            Unit.elapsedTicks = 24;
                                        }
                                        Unit.pendingShot = 10;
                                        if (player.lane < other.lane) {
                                            Unit.pendingShot = -8;
                                        }
                                        other.stunTimer = 15;
                                    }
                                } else {
                                    // A hard bump costs the target 5 energy, or the player
                                    // bumpDamage health at most once per 10 frames, with type 10
                                    // racers never hurting. The player loses 14 speed units, hands
                                    // its speed to the racer and drifts away from it.
                                    if (other == target && other.state == 2) {
                                        target.energy -= 5;
                                        damageTarget(false);
                                    } else if (other.type != 10 && bumpCooldown < 0) {
                                        setHealth(health - bumpDamage);
                                        bumpCooldown = 10;
                                    }
                                    player.speedFine -= 224;
                                    if (player.speedFine > other.speedFine) {
                                        other.speedFine = player.speedFine;
                                        player.speedFine -= 10;
                                    }
                                    player.speed = player.speedFine >> 4;
                                    if (player.speed < 0) {
                                        player.speedFine = 0;
                                        player.speed = 0;
                                    }
                                    driftTimer = 4;
                                    driftDirection = 1;
                                    if (Unit.elapsedTicks < 0) {
                                        Unit.elapsedTicks = 24;
                                    }
                                    Unit.pendingShot = 10;
                                    if (player.lane < other.lane) {
                                        driftDirection = -1;
                                        Unit.pendingShot = -8;
                                    }
                                }
                                shakeTimer = 8;
                            }
                            // With no target, the first eligible racer within 50 steps ahead in
                            // state 0 or 2 becomes one; out-of-range racers not in states 3 or 4
                            // lose their attached effect.
                            if ((challengesEnabled || GameScreen.bonusMode) && !other.isLocked && target == null
                                    && player.state != 1 && other.type != 10) {
                                int gap;
                                if ((gap = other.position - player.position) < 50 && gap > 0) {
                                    if (other.state == 0 || other.state == 2) {
                                        target = other;
                                        targetCaught = other.state == 2;
                                        attackFrames = 0;
                                        updateAttackMode();
                                    }
                                } else if (other.state != 3 && other.state != 4) {
                                    other.attached = null;
                                }
                            }
                        }
                    }
                }
                trackPos = newPos;
            }
        }
        sleepFrame(now);
        // True once finish has ended the level.
        return finished;
    }

    /**
     * Releases the level's images, actors and track arrays and clears instance; load must run
     * again before the next tick.
     */
    public final void unload() {
        GMIDlet.images[13] = null;
        GMIDlet.images[14] = null;
        GMIDlet.images[12] = null;
        for (int i = 0; i < racers.length; i++) {
            racers[i].release();
        }
        player.release();
        for (int i = 0; i < effectCount; i++) {
            Actor actor;
            (actor = effectActors[i]).release();
        }
        trackCurves = null;
        trackSlopes = null;
        objectIds = null;
        objectOffsets = null;
        objectPositions = null;
        if (extraEffect != null) {
            extraEffect.release();
        }
        player = null;
        racers = null;
        Thread.yield();
        instance = null;
    }

    /**
     * Handles at most one object per call: the object at nextObject, and only when its position
     * equals trackPos + row; it then moves to the next object.
     */
    private void checkObject(int row) {
        short position = objectPositions[nextObject];
        if (trackPos + row == position) {
            byte id = objectIds[nextObject];
            byte type = objectTypes[id];
            boolean animate = false;
            switch (type) {
                // Markers set the side-area and tunnel countdowns to 120 steps ahead; entry
                // markers also set the matching end countdown to -1.
                case -21:
                    sideAreaActive = false;
                    sideAreaEnd = 120;
                    break;
                case -20:
                    {
                        // Side-area offset: the sign picks the side and magnitude n selects colour
                        // entries 3n-3 to 3n-1; offset -2 uses entries 3 to 5 on the left.
                        short offset = objectOffsets[nextObject];
                        sideAreaActive = true;
                        sideAreaLeft = offset < 0;
                        int colorIndex = (Math.abs(offset) - 1) * 3;
                        sideFillColor = sideAreaColors[colorIndex++];
                        sideShadeColor = sideAreaColors[colorIndex++];
                        sideEdgeColor = sideAreaColors[colorIndex];
                        sideAreaStart = 120;
                        sideAreaEnd = -1;
                        break;
                    }
                case -16:
                case -10:
                    tunnelActive = false;
                    tunnelEnd = 120;
                    break;
                case -15:
                case -9:
                    tunnelActive = true;
                    tunnelStart = 120;
                    tunnelEnd = -1;
                    break;
                // At the finish any met goal wins; with none met it is a win only when winOnFinish
                // is set, otherwise a loss with label 9.
                case -11:
                    if (racersBeaten < beatGoal && coins < coinGoal && score < scoreGoal && healthPickups < pickupGoal) {
                        if (winOnFinish) {
                            resultText = GameScreen.labels[10];
                            finish(true);
                            break;
                        }
                        resultText = GameScreen.labels[9];
                        finish(false);
                        break;
                    }
                    resultText = GameScreen.labels[10];
                    finish(true);
                    break;
                case -8:
                    // Markers -8 and -7 start animations 7 and 6 above speed 32, outside
                    // knockouts; these animations block obstacle hits and steering.
                    if (player.speed > 32 && !knockoutActive) {
                        player.setAnimation(7, false);
                    }
                    break;
                case -7:
                    if (player.speed > 32 && !knockoutActive) {
                        player.setAnimation(6, false);
                    }
                    break;
                case 0:
                    // Counted as seen whether collected or not; a coin gives 1000 points and a
                    // tenth of powerMax on the meter.
                    pickupsSeen++;
                    if (hitsObject(nextObject, id, row, false)) {
                        score += 1000;
                        coins++;
                        scoreFlash = 26;
                        if (coinGoal != 127) {
                            counterFlash = 26;
                        }
                        Unit.showEffect(1000);
                        if (powerType > 0) {
                            powerLevel += powerMax / 10;
                        }
                        pickupAnimDx = 0;
                        pickupAnimDy = -12;
                        animate = true;
                        GMIDlet.playSound(13);
                    }
                    break;
                case 1:
                    pickupsSeen++;
                    if (hitsObject(nextObject, id, row, false)) {
                        // Health pickups add 16 health, capped at 100 by setHealth, plus 1000
                        // points.
                        setHealth(health + 16);
                        pickupAnimDx = 0;
                        pickupAnimDy = -12;
                        animate = true;
                        healthPickups++;
                        score += 1000;
                        scoreFlash = 26;
                        if (pickupGoal != 127) {
                            counterFlash = 26;
                        }
                        Unit.showEffect(1000);
                        GMIDlet.playSound(7);
                    }
                    break;
                case 3:
                case 4:
                    // Obstacles are ignored during animations 6 and 7. A hit costs 8 speed units
                    // and crashDamage. If that ends the level, setHealth has already called finish
                    // and made nextObject negative, so the increment is skipped.
                    if (player.animation != 6 && player.animation != 7 && hitsObject(nextObject, id, row, false)) {
                        player.speedFine -= 128;
                        player.speed = player.speedFine >> 4;
                        if (player.speed < 0) {
                            player.speedFine = 0;
                            player.speed = 0;
                        }
                        setHealth(health - crashDamage);
                        if (health <= 0) {
                            return;
                        }
                        // Type 3 obstacles fly off away from the centre: lane 50 with trackPos &
                        // 15 = 7 gives dx 6 + 5 + 7 = 18 and dy -6 - 12 = -18.
                        if (type == 3) {
                            crashCount++;
                            pickupAnimDx = -6;
                            pickupAnimDy = -6;
                            int sign = -1;
                            if (player.lane > 0) {
                                pickupAnimDx = 6;
                                sign = 1;
                            }
                            int drift = player.lane / 10;
                            int jitter = trackPos & 0xf;
                            pickupAnimDx += drift + jitter * sign;
                            pickupAnimDy -= drift * sign + jitter;
                            animate = true;
                        }
                        player.push(0, 0);
                        GMIDlet.playSound(type == 3 ? 8 : 9);
                    }
                    break;
                case 6:
                    if (player.animation != 6 && player.animation != 7 && hitsObject(nextObject, id, row, false)
                            && player.speed > 32) {
                        // A ramp above speed 32 starts a 15-frame jump that blocks steering.
                        jumpTimer = 15;
                        GMIDlet.playSound(10);
                    }
                    break;
                case 8:
                    // Above speed 20 this object takes 11 speed units.
                    if (player.animation != 6 && player.animation != 7 && hitsObject(nextObject, id, row, false)
                            && player.speed > 20) {
                        player.speedFine -= 176;
                        player.speed = player.speedFine >> 4;
                        if (player.speed < 0) {
                            player.speedFine = 0;
                            player.speed = 0;
                        }
                    }
                    break;
                default:
                    break;
            }
            // The flight starts where the object sat on its row.
            if (animate) {
                short offset = objectOffsets[nextObject];
                pickupAnimY = terrainY[row];
                pickupAnimX = terrainX[row] + cameraX + rowObjectShift[row] + scaleForRow(offset, row);
                pickupAnimTimer = 5;
                pickupAnimObject = id;
            }
            nextObject++;
        }
    }

    /**
     * Tests the player's lane span against object index. Vector parts are checked in order: a part
     * not of kind 7, or with a non-zero slot 7, ends the test with no hit, and the first
     * overlapping part is a hit; extents are slots 3 and 5 divided by 130, and fromAbove also
     * compares the player's bottom with the part's top. Bitmap objects span offset to offset plus
     * the first frame's width: lane 10 with extents 12 covers -2 to 22, overlapping 15 to 35.
     */
    private boolean hitsObject(int index, int id, int row, boolean fromAbove) {
        short offset = objectOffsets[index];
        byte[] frames;
        if ((frames = objectFrames[id])[3] == -1) {
            short[][] parts;
            int length = (parts = GameScreen.vectorObjects[frames[1]]).length;
            for (int i = 0; i < length; i++) {
                short[] part;
                if ((part = parts[i])[0] != 7) {
                    return false;
                }
                int left = part[3] / 130;
                int right = part[5] / 130;
                if (part.length > 7 && part[7] != 0) {
                    return false;
                }
                if (player.lane + hitRight > offset + left && player.lane - hitLeft < offset + right) {
                    if (fromAbove) {
                        int top = part[4] / 130;
                        if (player.screenY + playerHeight > top + screenHeight) {
                            return true;
                        }
                        return false;
                    }
                    return true;
                }
            }
            return false;
        }
        if (fromAbove) {
            return false;
        }
        byte width = objectFrames[id][2];
        if (player.lane + playerRight > offset && player.lane - playerLeft < offset + width) {
            return true;
        }
        return false;
    }

    /**
     * Reads the object image table. First pass, per image: a type byte; 127 marks a vector object
     * whose real type and shape index follow; non-negative types carry a frame count, one skipped
     * byte and 4 bytes per frame; negative types carry nothing more. Second pass: length-prefixed
     * image data for bitmap objects in table order, decoded only when usedImages has the bit and
     * skipped otherwise, raising the loading bar by 10 up to 80.
     */
    private void loadObjects(DataInputStream stream, int unused, long usedImages) throws IOException {
        objectImages = new Image[stream.readShort()];
        objectTypes = new byte[objectImages.length];
        objectFrames = new byte[objectImages.length][];
        for (int i = 0; i < objectImages.length; i++) {
            objectTypes[i] = stream.readByte();
            if (objectTypes[i] == 127) {
                objectTypes[i] = stream.readByte();
                objectFrames[i] = new byte[4];
                objectFrames[i][3] = -1;
                objectFrames[i][1] = stream.readByte();
            } else if (objectTypes[i] >= 0) {
                objectFrames[i] = new byte[stream.readShort() * 4];
                stream.readByte();
                stream.readFully(objectFrames[i]);
            }
        }
        for (int i = 0; i < objectImages.length; i++) {
            if (objectTypes[i] >= 0 && objectFrames[i][3] > -1 && (usedImages & 1 << i) != 0L) {
                short size;
                if ((size = stream.readShort()) > 0) {
                    byte[] data = new byte[size];
                    stream.readFully(data);
                    objectImages[i] = Image.createImage(data, 0, size);
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException ignored) {}
                    Thread.yield();
                    GameScreen.loadingProgress += 10;
                    if (GameScreen.loadingProgress > 80) {
                        GameScreen.loadingProgress = 80;
                    }
                    GameScreen.instance.paint();
                }
            } else if (objectTypes[i] >= 0 && objectFrames[i][3] > -1) {
                stream.skipBytes(stream.readShort());
            }
        }
    }

    /**
     * Maps a key code to an action bit. With a blocking text box: GMIDlet.keyCodes[7] and 2 give 2
     * (scroll back), keyCodes[8] and 8 give 1, keyCodes 12, 3, 4 and key 5 give 4 (close). In
     * play: keyCodes[9] gives 8, [10] gives 4, [7] gives 1, [8] gives 2, [3] and [4] give 16, [1]
     * gives 32; keys 2, 4, 5, 6 and 8 give 1, 8, 16, 4 and 2.
     */
    public final int keyToAction(int key) {
        if (textLines != null && !textNonBlocking) {
            if (key != GMIDlet.keyCodes[7] && key != Canvas.KEY_NUM2) {
                if (key != GMIDlet.keyCodes[8] && key != Canvas.KEY_NUM8) {
                    if (key != GMIDlet.keyCodes[12] && key != GMIDlet.keyCodes[3] && key != GMIDlet.keyCodes[4]
                            && key != Canvas.KEY_NUM5) {
                        return 0;
                    }
                    return 4;
                }
                return 1;
            }
            return 2;
        }
        if (key == GMIDlet.keyCodes[9]) {
            return 8;
        }
        if (key == GMIDlet.keyCodes[10]) {
            return 4;
        }
        if (key == GMIDlet.keyCodes[7]) {
            return 1;
        }
        if (key == GMIDlet.keyCodes[8]) {
            return 2;
        }
        if (key != GMIDlet.keyCodes[3] && key != GMIDlet.keyCodes[4]) {
            if (key == GMIDlet.keyCodes[1]) {
                return 32;
            }
            switch (key) {
                case Canvas.KEY_NUM2:
                    return 1;
                case Canvas.KEY_NUM4:
                    return 8;
                case Canvas.KEY_NUM5:
                    return 16;
                case Canvas.KEY_NUM6:
                    return 4;
                case Canvas.KEY_NUM8:
                    return 2;
                default:
                    return 0;
            }
        }
        return 16;
    }

    /**
     * Loads saved progress in the same field order writeState uses; a null stream starts a fresh
     * play clock instead.
     */
    public static final void readState(DataInputStream stream) throws IOException {
        if (stream == null) {
            GameScreen.playTime = 0L;
            GameScreen.baseTime = System.currentTimeMillis();
            return;
        }
        GameScreen.saveVersion = stream.readShort();
        GameScreen.playTime = stream.readLong();
        GameScreen.currentLevel = stream.readByte();
        GameScreen.baseTime = stream.readLong();
        GameScreen.selectedActor = stream.readByte();
        Actor.actorTable[GameScreen.selectedActor].skin = stream.readByte();
        score = stream.readInt();
        stream.readFully(playerStats);
        stream.readFully(levelResults);
        bonusTimeLimit = stream.readInt();
        bonusDistance = stream.readInt();
        levelBonus = stream.readByte();
    }

    /**
     * Field order must match readState.
     */
    public static final void writeState(DataOutputStream stream) throws IOException {
        stream.writeShort(GameScreen.saveVersion);
        stream.writeLong(GameScreen.playTime);
        stream.writeByte(GameScreen.currentLevel);
        stream.writeLong(GameScreen.baseTime);
        stream.writeByte(GameScreen.selectedActor);
        stream.writeByte(Actor.actorTable[GameScreen.selectedActor].skin);
        stream.writeInt(score);
        stream.write(playerStats);
        stream.write(levelResults);
        stream.writeInt(bonusTimeLimit);
        stream.writeInt(bonusDistance);
        stream.writeByte(levelBonus);
    }

    /**
     * Shakes the camera when the player lands from animation 6.
     */
    public final void actorLanded(Actor actor) {
        if (actor == player && player.animation == 6) {
            shakeTimer = 8;
        }
    }

    /**
     * Starts script id at its first command with zero wait and loop count unless it is already
     * running; activeScripts is raised either way, and a negative id does nothing.
     */
    public static final void runScript(int id, Object arg) {
        if (id >= 0) {
            if (!isScriptRunning(scripts[id])) {
                scriptArgs[id] = arg;
                scripts[id][0] = 4;
                scripts[id][2] = 0;
                scripts[id][1] = 0;
            }
            activeScripts++;
        }
    }

    /**
     * A script runs while its read position is positive; null counts as stopped.
     */
    public static final boolean isScriptRunning(short[] script) {
        if (script != null && script[0] > 0) {
            return true;
        }
        return false;
    }

    /**
     * Runs script id for one frame. Slot 1 is the wait: it falls once per frame and commands run
     * when it passes below 0. Each command is a code and a wait, then its own arguments; a wait of
     * 0 runs the next command in the same frame, a wait of 3 three frames later. At the end the
     * loop count rises and the script restarts at slot 4 until it reaches slot 3's count; a count
     * of 0 repeats forever.
     */
    public final void stepScript(int id) {
        short[] script;
        if ((script = scripts[id]) != null && script[0] > 0) {
            scriptWaiting = false;
            while (--script[1] == -1 && !scriptWaiting) {
                // A non-blocking text closes as soon as the next command runs, and its pause time
                // is taken off the clock.
                if (textNonBlocking) {
                    textLines = null;
                    textNonBlocking = false;
                    if (pauseStart > 0L) {
                        startTime += frameTime - pauseStart;
                        pauseStart = 0L;
                    }
                }
                if (script[0] == script.length) {
                    if (++script[2] >= script[3] && script[3] > 0) {
                        activeScripts--;
                        script[0] = 0;
                        // Ending the win or lose script clears both ids, so the finish(win) call
                        // does the scoring.
                        if (id == winScript || id == loseScript) {
                            boolean win = id == winScript;
                            winScript = -1;
                            loseScript = -1;
                            finish(win);
                        }
                        return;
                    }
                    script[0] = 4;
                    script[1] = 0;
                }
                short command = script[script[0]++];
                script[1] = script[script[0]++];
                switch (command) {
                    case 2:
                        inputLocked = true;
                        continue;
                    case 3:
                        inputLocked = false;
                        continue;
                    // Command 6: text id, then mode 0 (blocking) or 1 (non-blocking); any other
                    // mode keeps the previous one.
                    case 6:
                        {
                            short textId = script[script[0]++];
                            switch (script[script[0]++]) {
                                case 0:
                                    textNonBlocking = false;
                                    break;
                                case 1:
                                    textNonBlocking = true;
                                    break;
                                default:
                                    break;
                            }
                            textLines = MenuList.wrapText(GameScreen.labels[textId], screenWidth, 2);
                            continue;
                        }
                    case 7:
                        finish(true);
                        continue;
                    // Command 8 shows a tip in a 24-frame top banner; its second argument is
                    // skipped.
                    case 8:
                        {
                            short hintId = script[script[0]++];
                            script[0]++;
                            messageFont = 2;
                            messageLines = MenuList.wrapText(GameScreen.tipTexts[hintId], screenWidth - 2, messageFont);
                            messageStartFrame = frame;
                            messageEndFrame = frame + 24;
                            continue;
                        }
                    // Command 38 shows resultText in a text box with the HUD hidden.
                    case 38:
                        hudVisible = false;
                        showText(resultText);
                        continue;
                    // Command 39 feeds a key state, also stored in lastKey for the combo check.
                    case 39:
                        keyState = script[script[0]++];
                        lastKey = keyState;
                        continue;
                    // Command 40 steers toward a lane until trackPos reaches a position, with
                    // drift turned off. Beyond 15 units either way the matching steering bit is
                    // set, else none. Rewinding the read position by 4 (code, wait and both
                    // arguments) repeats the command after its wait.
                    case 40:
                        {
                            short untilPos = script[script[0]++];
                            short lane;
                            int dx = (lane = script[script[0]++]) - player.lane;
                            if (untilPos <= trackPos) {
                                scriptWaiting = false;
                                continue;
                            }
                            steerInertia = 0;
                            if (dx > 15) {
                                keyState = 4;
                            } else if (dx < -15) {
                                keyState = 8;
                            } else {
                                keyState = 0;
                            }
                            // Repeat this command until the position is reached.
                            script[0] -= 4;
                            scriptWaiting = true;
                            continue;
                        }
                    // Command 42 sets a racer's speed, or the player's for a negative index;
                    // racers also get it as their first speed-table entry.
                    case 42:
                        {
                            short racerIndex = script[script[0]++];
                            short speed = script[script[0]++];
                            Unit racer;
                            if ((racer = racerIndex < 0 ? player : racers[racerIndex]) != null) {
                                racer.speed = speed;
                                racer.targetSpeed = speed;
                                racer.speedFine = speed << 4;
                                if (racer != player) {
                                    racer.speedTable[0] = (byte) speed;
                                }
                            }
                            continue;
                        }
                    // Command 43: a positive value holds up for turbo; otherwise up is released
                    // and turbo ends.
                    case 43:
                        {
                            short on;
                            if ((on = script[script[0]++]) > 0) {
                                keyState &= ~2;
                                keyState |= 1;
                                continue;
                            }
                            keyState &= ~1;
                            targetSpeed = cruiseSpeed;
                            turboOn = false;
                            continue;
                        }
                    // Command 44 shows an effect at an offset, attached to the player for a
                    // negative index or to a racer.
                    case 44:
                        {
                            short effectIndex = script[script[0]++];
                            short anchorIndex = script[script[0]++];
                            short effectX = script[script[0]++];
                            short effectY = script[script[0]++];
                            if (effectIndex < effectCount) {
                                Actor actor;
                                (actor = effectActors[effectIndex]).screenX = effectX;
                                actor.screenY = effectY;
                                actor.attached = anchorIndex < 0 ? player : racers[anchorIndex];
                                actor.visible = true;
                            }
                            continue;
                        }
                    // Command 45 starts a combo with fixed symbols for the four cells to press; in
                    // demo mode tick keeps these symbols and counts the duration in frames from
                    // now.
                    case 45:
                        comboStep = 1;
                        startCombo();
                        comboKeys[3] = (byte) script[script[0]++];
                        comboKeys[4] = (byte) script[script[0]++];
                        comboKeys[5] = (byte) script[script[0]++];
                        comboKeys[6] = (byte) script[script[0]++];
                        comboDuration = script[script[0]++];
                        comboStartFrame = frame;
                        continue;
                    // Command 47 shows a detached effect, placed at anchor point n when n is not
                    // negative.
                    case 47:
                        {
                            short effectIndex = script[script[0]++];
                            short pointIndex = script[script[0]++];
                            if (effectIndex < effectCount) {
                                Actor actor = effectActors[effectIndex];
                                if (pointIndex >= 0) {
                                    actor.screenX = anchorPoints[pointIndex * 2];
                                    actor.screenY = anchorPoints[pointIndex * 2 + 1];
                                }
                                actor.attached = null;
                                actor.visible = true;
                            }
                            continue;
                        }
                    case 48:
                        {
                            short effectIndex;
                            if ((effectIndex = script[script[0]++]) < effectCount) {
                                effectActors[effectIndex].visible = false;
                            }
                            continue;
                        }
                    // Command 49 switches bonus mode; command 50 sets the power meter.
                    case 49:
                        GameScreen.bonusMode = script[script[0]++] != 0;
                        continue;
                    case 50:
                        powerLevel = script[script[0]++];
                        continue;
                    default:
                        continue;
                }
            }
        }
    }

    /**
     * Opens a text box: starts a clock pause if none is running, wraps the text to the width less
     * 8 in font 2 and refuses closing for 15 frames.
     */
    public final void showText(String text) {
        if (pauseStart == 0L) {
            pauseStart = frameTime;
        }
        textLines = MenuList.wrapText(text, screenWidth - 8, 2);
        textDismissFrame = frame + 15;
    }

    /**
     * Sets health and what follows from it. A drop is ignored during a knockout; otherwise it
     * counts a damage, shakes the camera and drains the power meter by the amount lost. Once
     * health is 0 nothing changes. Values cap at 100, 0 or less ends the level as a loss, and 30
     * or less attaches the damage effect. The damage look steps at 80, 60, 45, 30 and 20: 70 gives
     * level 1, 40 gives 3.
     */
    public final void setHealth(int value) {
        statusDirty = true;
        if (this.health > value) {
            if (knockoutActive) {
                return;
            }
            damageCount++;
            shakeTimer = 8;
            powerLevel -= this.health - value;
            if (powerLevel < 0) {
                powerLevel = 0;
            }
        }
        if (this.health > 0) {
            this.health = value;
            if (this.health > 100) {
                this.health = 100;
            } else {
                if (this.health <= 0) {
                    resultText = GameScreen.labels[0];
                    nextObject = -20;
                    finish(false);
                    return;
                }
                if (this.health <= 30) {
                    player.attached = damageEffect;
                }
            }
            if (this.health > 80) {
                player.damageLevel = 0;
                return;
            }
            if (this.health > 60) {
                player.damageLevel = 1;
                return;
            }
            if (this.health > 45) {
                player.damageLevel = 2;
                return;
            }
            if (this.health > 30) {
                player.damageLevel = 3;
                return;
            }
            if (this.health > 20) {
                player.damageLevel = 4;
                return;
            }
            player.damageLevel = 5;
            player.damageLevel--;
        }
    }

    /**
     * Checks the target after it loses energy. At 0 it is knocked out: state 4 if beaten by an
     * attack and not type 1, else 5; its points go to score and knockoutScore, with 500 bonus
     * while helpers are out, and the knockout slide starts. Above 0, the damage effect is attached
     * once energy falls under half.
     */
    private final void damageTarget(boolean attacked) {
        if (target.energy <= 0) {
            target.energy = 0;
            if (attacked && target.type != 1) {
                target.state = 4;
            } else {
                target.state = 5;
            }
            player.state = 0;
            int points = Unit.knockoutPoints[target.type];
            knockoutScore += points;
            switch (powerState) {
                case 1:
                    specialBonus += 500;
                    break;
                default:
                    break;
            }
            score += points;
            scoreFlash = 26;
            if (beatGoal != 127) {
                counterFlash = 26;
            }
            Unit.showEffect(points);
            if (target.type == beatTargetType || beatTargetType == 127) {
                racersBeaten++;
            }
            inputLocked = true;
            knockoutActive = true;
            knockedRacer = target;
            messageLines = null;
            messageEndFrame = -1;
            // Target and player end 48 apart on the target's side: target on lane -30 with the
            // player at 10 goes to -48 and the player to 0.
            if (target.lane < 0) {
                if (player.lane > target.lane) {
                    target.targetLane = -48;
                    player.targetLane = 0;
                } else {
                    target.targetLane = 0;
                    player.targetLane = -48;
                }
            } else if (player.lane > target.lane) {
                target.targetLane = 0;
                player.targetLane = 48;
            } else {
                target.targetLane = 48;
                player.targetLane = 0;
            }
            player.screenX = player.targetLane + roadX;
            target.health = 0;
            target.targetSpeed = 0;
            target = null;
            return;
        }
        if (target.attached == null && target.energy < target.maxEnergy >> 1) {
            target.attached = damageEffect;
        }
    }

    /**
     * Shows label id in the given font for 24 frames times messageDuration, which reset sets to 1.
     */
    private final void showMessage(int id, int font) {
        hudVisible = true;
        this.messageFont = font;
        messageLines = MenuList.wrapText(GameScreen.labels[id], screenWidth - 2, font);
        messageEndFrame = frame + 24 * messageDuration;
    }

    /**
     * Target types 1, 3 and 7 allow attacks with the attack key; all other types clear canAttack.
     */
    private final void updateAttackMode() {
        switch (target.type) {
            case 1:
            case 3:
            case 7:
                canAttack = true;
                return;
            default:
                canAttack = false;
                return;
        }
    }
}
