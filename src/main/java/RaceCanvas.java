/*
 * Runs a full-screen racing game inside a 128-by-128 area. One thread in run() steps a numeric
 * screenState machine, advancing either the race or a menu animation on each pass, then repaints
 * so that paint draws the same state from the same fields. Key callbacks only change shared fields
 * such as screenState, selection, steerLeft and braking, and the next pass reads them. In a race,
 * four-short records from trackEvents fire through triggerEvent to bend the road, switch the
 * camera view and place gates, pickups, tunnels and the rival, while updateCamera and paint turn
 * per-row tables into a striped road.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so run() can execute on its own thread. That thread and the key callbacks
 * read and write the same fields with no locking. Sprites are kept in SpriteLoader's static slot
 * arrays, and loadStageAssets and unloadLevelAssets swap those slots between the race set and the
 * menu set.
 */
public class RaceCanvas extends FullCanvas implements Runnable {

    /**
     * Set by the constructor. The static playSound and vibrate reach the display and the player
     * through it, so playSound also needs loadResources to have created player first.
     */
    static RaceCanvas instance = null;
    /**
     * Soft-key code that leaves the current screen in menus, help, stage select and the pause
     * panel.
     */
    static int keyBack = -7;
    /**
     * Soft-key code that confirms in menus, alongside key 5. During a race it opens the pause
     * panel (screenState 2).
     */
    static int keySelect = -6;
    /**
     * Counts drawArrowAnim calls. Bit 6 of it gates the in-race arrow bob, so that arrow can only
     * move during 64 of every 128 calls.
     */
    static int frameCounter = 0;
    /**
     * Sub-counter for the in-race arrow. arrowOffset moves one step each time this passes 2, which
     * is every third gated call.
     */
    static int blinkCounter = 0;
    /**
     * Offset of the menu arrow. It swings from -2 to 2 and back, one pixel per drawArrowAnim call.
     */
    static int arrowBounce = 0;
    /**
     * Direction (+1 or -1) shared by both arrow offsets. It flips when the offset in use leaves
     * its range, so after a screen change the other arrow may start moving either way.
     */
    static int bounceDir = 1;
    /**
     * Offset of the in-race arrow, added to the y of 130 where it is drawn. With the flip test in
     * drawArrowAnim it wanders between -8 and -4.
     */
    static int arrowOffset = -7;
    static int vibraMode = 0;
    /**
     * Set when the main menu opens stage select. The next stage-select pass of run clears it and
     * zeroes selection, panelHeight and panelWidth, so the carousel starts centred.
     */
    static boolean resetMenu = false;
    /**
     * Graphics of the paint call in progress. drawMessage, drawArrowAnim, drawCentered and
     * drawItemMarker draw through it, so they only work while paint is running.
     */
    private Graphics screenGraphics = null;
    private Display display = null;
    private SpeedDevils midlet = null;
    public Random random = null;
    public PlayerCar player = null;
    /**
     * Two reusable slots for track objects: gates, nitro, time and ammo pickups. r_state 2 marks a
     * free slot, and triggerEvent fills the first free one.
     */
    public Racer[] opponents = null;
    public SpriteLoader loader = null;
    /**
     * The single rival car. Event 5 spawns it; shots and the bomb can crash it, and checkRival
     * pushes the player around when it is near.
     */
    public Racer rival = null;
    /**
     * Kills needed to win a career kill race, set to 10 or 15 by initStage. It is compared with
     * kills when the last lap ends, and falling short sends the game to screenState 5.
     */
    public char killGoal;
    /**
     * Step counter shared by the splash, which counts it from 0 to 100 with one step per pass, and
     * the title, which loads the arrow image while it is 0. resetGame sets it back to 0.
     */
    static int loadStep = 0;
    static Image splashLogo;
    static Image splashBottom;
    static Image splashTop;
    /**
     * Rivals spawned this race. When it is a multiple of 3, the rival is drawn from the plain
     * sprite set and checkRival uses a different push rule.
     */
    static int rivalCount;
    /**
     * Palette variant 0..5 chosen for rivals whose rivalCount is not a multiple of 3.
     */
    static int rivalColor;
    /**
     * True while paint is running. A paint call that arrives during another one draws nothing.
     */
    private boolean painting;
    /**
     * Sky fill colour for each stage, indexed by stage - 1. The race and stage-select screens use
     * it.
     */
    private int[] levelColors = null;
    /**
     * 1 plays sounds and 0 mutes them. Call sites test it before playSound, and menus toggle it as
     * 1 - soundOn. It is stored as byte 0 of the saved record.
     */
    public static short soundOn = 1;
    /**
     * Chooses between the two number-key racing layouts (see the key constants). It is stored as
     * byte 1 of the record.
     */
    public boolean swapKeys = true;
    /**
     * When true, the career briefing opens the help screen instead of the race, and leaving help
     * then goes to the race state.
     */
    public boolean gameFinished = false;
    /**
     * Career level 0..8. initStage maps it to a stage and race rules, and it indexes text blocks:
     * 4 lines per level in storyLines, 3 per level from index 3 in briefingLines and resultLines.
     */
    public short levelIndex = 0;
    /**
     * True during a career. It selects the career text blocks and initStage, and decides where
     * results and victories lead.
     */
    private boolean careerMode = false;
    /**
     * Highest stage open in single races, clamped to 5 on load. Stage select refuses a stage above
     * it, and picking the stage equal to it shows the briefing first.
     */
    public short maxStage = 1;
    /**
     * Career money. It is saved in hundreds, so only whole hundreds survive a reload.
     */
    public short money = 100;
    /**
     * Becomes 1 once the second car has been bought for 1600. After that, the first shop item
     * switches between the cars.
     */
    public short purchasedTier = 0;
    /**
     * Car chosen after purchase, 0 or 1. It is copied into carType and saved as byte 6.
     */
    public short carVariant = 0;
    /**
     * Current screen, read by run, paint and keyPressed. Handled values: 0 title, 1 race, 2 pause
     * panel, 3 ends run, 4 loading, 5 lost or timed out, 6 victory, 7 menu pages by subMenu, 8
     * stage select, 9 career prize or ending, 10 help, 11 statistics, 13 any key exits, 14
     * credits, 15 splash.
     */
    public short screenState;
    /**
     * 1 while the brake key is held, or while an expired timer forces the car to stop.
     */
    public short braking;
    /**
     * 1 while left steering is held. Stage select reuses it as the flag for a leftward carousel
     * slide, which is why keyReleased leaves it alone in that state.
     */
    public short steerLeft;
    /**
     * Right-hand counterpart of steerLeft, also reused by the stage-select carousel.
     */
    public short steerRight;
    public short steerTick;
    public short steerCount;
    /**
     * Picks one of two dust sprite rows. paint flips it every second frame while the dust shows,
     * and key presses and releases reset it to 0.
     */
    public short blinkPhase = 0;
    public short blinkTick = 0;
    /**
     * Time in milliseconds when the current left or right steer began; keyReleased sets it back to
     * 0.
     */
    public long steerLeftStart = 0L;
    public long steerRightStart = 0L;
    /**
     * Page shown by screenState 7: 0 main menu, 1 career start (continue, new, back), 2 career
     * hub, 3 shop, 4 level choice, 5 story, 6 briefing, -1 new-career intro. States 9 and 10 reuse
     * it as their own mode flag.
     */
    private short subMenu;
    /**
     * Title choice 0..3, wrapping. Select opens the main menu, help, credits or exit in that
     * order.
     */
    private short titleSel;
    /**
     * Index 0..63 into sinTable, used to bob title arrows, stage-select arrows and victory
     * letters. Each user wraps it to 0 once it passes 63.
     */
    private short wavePhase;
    private short logoBlink;
    /**
     * Last selectable row of the current menu page. Up and down wrap selection between 0 and this
     * value.
     */
    private short menuMaxIndex;
    /**
     * Becomes 1 once the career hub has been visible for 3 seconds. Only then does its first item
     * lead on to level choice.
     */
    private short statusReady;
    private short statusTicks;
    /**
     * Time the career hub started waiting, set when leaving the new-career intro.
     */
    public long menuWaitStart = 0L;
    /**
     * Animated panel width. Many screens grow it each pass and ignore confirm until it is full.
     * The title and stage select reuse it as slide offsets, and setting it to a negative value
     * restarts the title slide-in.
     */
    public short panelWidth;
    /**
     * Animated panel height, grown like panelWidth. Stage select uses it as the horizontal offset
     * of the circuit picture during the carousel.
     */
    public short panelHeight;
    /**
     * Highlighted row or scroll position of the current screen. Each screen wraps or clamps it
     * differently.
     */
    public short selection;
    /**
     * Title: grows with slideSpeed to 10 before selection starts counting. Stage select: carousel
     * phase, where 1 means the picture has wrapped and 2 means it has arrived.
     */
    public short slideState;
    public short slideSpeed;
    /**
     * Vertical slide of the title logo halves. It grows by 5 per pass from -29 and the title is
     * usable once it reaches 56.
     */
    public short logoSlide;
    /**
     * Cleared by the story page so one paint skips the arrow. paint sets it true again every
     * frame.
     */
    private boolean redrawMenu = true;
    /**
     * Set when the title opens the main menu. The next pass of run clears it and restarts
     * keyDelay, so keys are ignored for a while after the menu appears.
     */
    private boolean keyLock = false;
    /**
     * Counts run passes up to 50. keyPressed ignores every key until it reaches 50, both at
     * startup and after keyLock.
     */
    private byte keyDelay = 0;
    private String stageName = "0";
    private String stageDifficulty = "0";
    private String stageLevels = "0";
    /**
     * Text rows for the menu-style screens. run fills them on each pass according to the screen,
     * and paint draws them. Row meaning depends on the screen.
     */
    private String[] menuLines = null;
    /**
     * Price texts beside the first three shop rows.
     */
    private String[] menuPrices = null;
    /**
     * Start index in trackEvents of stages 2, 3 and 4, followed by one past the end. It is
     * computed once in loadResources and read as stageStarts[stage - 2].
     */
    private short[] stageStarts = null;
    /**
     * Set by event 100. rampProgress then grows every second tick until 14, which clears the flag.
     */
    public boolean rampActive;
    private int scrollPhase;
    /**
     * Curve the road is easing toward. curve moves to it by the car's speed each tick, without
     * overshooting.
     */
    private int targetCurve;
    /**
     * Current road bend. The shown track data uses values up to ±1200. updateCamera offsets rows
     * by it, paint scrolls the sky and starts skids from it, and a flying shot drifts with it.
     */
    public int curve;
    /**
     * Ramp progress from 0 to 14 in steps of 2. paint scales the ramp's first row as (rowY[59] -
     * rowY[0]) * rampProgress / 14, so the bulge moves down the road as it grows.
     */
    public int rampProgress;
    public int rampX;
    public int rampY;
    /**
     * Vertical shift of the road and sky. It moves one pixel per paint toward a target of up to ±6
     * derived from the camera view and viewBlend.
     */
    public int horizonShift = 0;
    public short tunnelHeight;
    /**
     * Player speed copied at the start of each race tick, so the whole tick uses one value even if
     * key handlers change player.speed meanwhile.
     */
    public short currentSpeed;
    /**
     * Shots fired in this race, the divisor of the accuracy percentage.
     */
    public short shotsFired;
    public short hits;
    /**
     * Counts hits during the race and is then replaced by the percentage of shotsFired: 3 hits
     * from 5 shots become 60.
     */
    public short accuracy;
    /**
     * Sum of currentSpeed sampled every 10 frames. At the end of the race it becomes a scaled
     * average for the statistics screen.
     */
    public short distance;
    /**
     * Rivals destroyed this race, by shot or bomb. It is drawn as two digits and checked against
     * killGoal.
     */
    public static short kills;
    /**
     * Stage 1..4. It selects the track records, sky colour, verge colours, roadside sprites and
     * skyline strip.
     */
    public short stage = 1;
    /**
     * Current lap, starting at 1. It is raised each time the stage's record list wraps, until it
     * reaches lapCount.
     */
    public short lap;
    public short lapBlink;
    public short finishTimer;
    public boolean raceStarted;
    public boolean showLap;
    public boolean raceOver;
    /**
     * 0 means no bomb; 1 means the bomb sits on the player's car. 2 is tested as the bomb sitting
     * on the rival: it is drawn above the rival and a kill follows its explosion or the rival's
     * removal.
     */
    public static short bombState;
    public short bombCooldown;
    /**
     * Countdown from 10 to 0, lowered every 16 frames while a bomb is out. At 0 the bomb goes off.
     * Bomb races show it instead of the time.
     */
    public static short bombTimer;
    /**
     * Ticks until the next bomb appears: 100 at race start and 90 after each resetBomb. It only
     * counts down while bombState is 0.
     */
    public static short bombDelay;
    public static short bombFalling;
    /**
     * Height of the bomb above its resting spot on the player's car. bombVelocity drives it, and
     * bombLanded becomes 1 once it has hit the roof.
     */
    public static short bombY;
    public static short bombVelocity;
    public static short bombLanded;
    /**
     * Career prize per level in hundreds: level 3 pays 5 × 100 = 500. The final level 8 has no
     * entry and pays nothing.
     */
    private byte[] prizeTable = new byte[]{2, 3, 4, 5, 6, 7, 8, 10};
    /**
     * Number of laps. resetGame sets 3 and initStage sets 1, 2 or 3 per career level.
     */
    private short lapCount = 3;
    /**
     * Rules of the race: 0 timed run with no pickups or rivals, 1 timed with time pickups, 2 bomb
     * race without the countdown, 3 kill race. Any value above 0 also spawns rivals. Stage select
     * always starts type 3.
     */
    short raceType;
    /**
     * True while rowY[59] lies between tunnelStart and tunnelEnd. It limits skids and the rival's
     * lane following, and stops rival pushes.
     */
    public boolean inTunnel;
    public boolean tunnelExit;
    public boolean tunnelInside;
    public short tunnelFrames;
    short bonusCounter;
    public boolean bonusFlag;
    /**
     * Type of the thing the player touched this tick, or -1. Values 5, 6 and 7 come from
     * checkRival, and the rest from the track object types.
     */
    public short hitKind;
    /**
     * Set to 3 ticks after a hit; checkCollision is skipped until it counts back to 0.
     */
    private short hitCooldown;
    /**
     * 45-tick guard after a gate bonus, so one gate cannot pay twice while the two opponent checks
     * reset collidedFlag.
     */
    private short bumpCooldown;
    private short nitroTicks;
    /**
     * Nitro used, from 0 to 32. It grows by 1 every 2 active ticks and shifts the gauge sprite.
     * Past 32 the charge is spent.
     */
    private short nitroGauge;
    /**
     * A nitro charge is held. It comes from a nitro pickup or the shop and survives
     * loadStageAssets.
     */
    public static boolean hasNitro;
    /**
     * Nitro is burning. The nitro key sets it while hasNitro is true, and releasing the key or an
     * empty gauge clears it.
     */
    public static boolean nitroActive;
    public static boolean nitroHintShown;
    /**
     * After nitro runs out, lowers maxSpeed by one per tick until it drops below the car's base
     * top speed of 39 or 47.
     */
    public static boolean nitroCooldown;
    int nitroFrame;
    /**
     * Ticks left to show the one-time nitro hint, started at 20 by the first nitro pickup.
     */
    int nitroHintTimer;
    int ammoHintTimer;
    boolean ammoHintShown;
    /**
     * Set by the shop page so paint draws it as two panels.
     */
    boolean shopLayout = false;
    public boolean bouncing;
    /**
     * Vertical car offset. It starts at 68 and drops by 2 per intro frame to 0, then cycles 0, 3
     * while bouncing.
     */
    public short carBounce;
    /**
     * Race time in ticks of about 50 ms. The HUD shows timeLeft >> 4, so 640 shows as 40.
     * checkCollision caps it at 1584, which shows as 99.
     */
    public short timeLeft;
    public short timerDisplay;
    /**
     * Shot state: position relative to originX and originY, animation frame 0, 2 or 4, and tick
     * count. Only one shot can fly at a time.
     */
    private String scoreText = "0";
    private short shotTicks;
    private short ammoSlide;
    private short ammo;
    private short shotX;
    private short shotY;
    private short shotFrame;
    /**
     * Player lateral position when the shot was last realigned. The shot follows the car's
     * sideways movement only after the camera view has changed since firing.
     */
    private short shotAnchor;
    private short shotView;
    private boolean shotActive;
    /**
     * Extra ammo bought in the shop. initStage adds it to the race's ammo once, except in bomb
     * races.
     */
    private short bonusAmmo;
    private long frameStart = 0L;
    /**
     * Time of the previous race tick, used to pace ticks 50 ms apart.
     */
    private long lastTick = 0L;
    /**
     * Countdown to the next rival spawn. It only falls at speed 30 and above while no rival is on
     * track.
     */
    public short rivalTimer;
    /**
     * Countdown to the next time pickup in type-1 races. It falls by 2 or 3 per tick at speed 30
     * and above.
     */
    public short pickupTimer;
    private short pickupLane;
    /**
     * Race tick counter from 1. Below 40 is the intro, where the scene slides up from the bottom;
     * 40 starts the race.
     */
    public short frame;
    /**
     * frame % 2, used to halve speed-based steps.
     */
    public short oddFrame;
    /**
     * Next resource to load in screenState 4, and the width of the loading bar.
     */
    private short loadIndex;
    /**
     * Scan cursor used only while loadResources finds the stage starts.
     */
    private short segmentCursor;
    /**
     * 0..5 cycle shared by flashing texts: 0-2 white, 3-5 red. Each flashing text drawn in a frame
     * advances it once.
     */
    public short flashPhase = 0;
    private int drawX;
    private int drawY;
    private int drawFrame;
    /**
     * Index into sinTable and cosTable for the speed needle, 55 - speed clamped to 0..48.
     */
    private int needleIndex;
    /**
     * Diagonal scroll of the checkered menu background, 0 down to -15.
     */
    private int bgScroll;
    int scrollOffset;
    /**
     * Frame count after a gate bonus. Above 10 the bonus hint flashes, and past 20 it resets to 0.
     */
    private int hitFlash;
    private String moneyText = "0";
    private short idleTicks = 0;
    /**
     * 2 after a single race times out, so the statistics lead to help; 1 then lays help text out
     * centred; 0 is the normal help layout.
     */
    private short resultMode = 0;
    /**
     * Index in trackEvents of the current record, always a multiple of 4.
     */
    private short segmentIndex;
    /**
     * Distance covered within the current record, compared with the record's fourth field.
     */
    private short segmentDistance;
    /**
     * Set when the current record's event should fire on this tick.
     */
    private boolean newSegment;
    /**
     * Left edge of the 128-wide play area, which centres it on a wider screen; 0 on a 128-wide
     * screen.
     */
    private short originX = (short) ((this.getWidth() - 128) / 2);
    /**
     * Centre offset plus 63. On a 128-high screen it is 63, so race sprites placed from it are
     * measured from mid-screen.
     */
    private short originY = (short) ((this.getHeight() - 128) / 2 + 63);
    /**
     * Car in use, 0 or 1. It picks the base top speed 39 or 47, the nitro top speed 69 or 83, and
     * the car palette.
     */
    public short carType = 0;
    /**
     * Track scripts, four shorts per record: event type, two values, and the distance until the
     * next record. Each stage's list ends with -1, and the lists follow each other. Types: 50 view
     * and curve, 0 gate, 1 nitro, 3 time, 4 ammo, 5 rival, 6 nothing, 10 tunnel, 100 ramp. For
     * example, 0, 3, 0, 16 is a gate worth 3 × 16 = 48 ticks that lasts 16 units.
     */
    public final static short trackEvents[] = new short[]{
            // stage 1
            50, 0, 1, 10,
            0, 3, 0, 16,
            1, 50, 0, 16,
            50, 0, 0, 2,
            50, 900, 0, 24,
            4, 50, 0, 16,
            5, 30, 0, 20,
            100, 4, 10, 20,
            50, 0, 2, 2,
            50, -900, 2, 24,
            10, 30, 0, 30,
            3, 0, 0, 16,
            6, 0, 0, 8,
            50, 0, 1, 2,
            50, 0, 1, 16,
            0, 3, 0, 10,
            -1, 0, 0, 0,
            // stage 2
            50, 0, 1, 10,
            3, 0, 0, 16,
            50, 0, 2, 2,
            50, -1000, 2, 24,
            0, 3, 0, 16,
            5, 70, 0, 20,
            10, 40, 0, 30,
            1, 30, 0, 16,
            100, 5, 12, 20,
            50, 0, 0, 2,
            50, 1000, 0, 24,
            4, 70, 0, 16,
            6, 0, 0, 8,
            50, 0, 1, 2,
            50, 0, 1, 16,
            0, 3, 0, 10,
            -1, 0, 0, 0,
            // stage 3
            50, 0, 1, 10,
            4, 30, 0, 16,
            50, 0, 0, 2,
            50, 1200, 0, 24,
            0, 3, 0, 16,
            100, 4, 12, 20,
            5, 50, 0, 20,
            50, 0, 2, 2,
            50, -1200, 2, 24,
            1, 70, 0, 16,
            10, 30, 0, 30,
            3, -10, 0, 16,
            6, 0, 0, 8,
            50, 0, 1, 2,
            50, 0, 1, 16,
            0, 3, 0, 10,
            -1, 0, 0, 0,
            // stage 4
            50, 0, 1, 10,
            5, 40, 0, 20,
            50, 0, 2, 2,
            50, 1100, 2, 24,
            1, 40, 0, 16,
            0, 3, 0, 16,
            10, 40, 0, 30,
            50, 0, 0, 2,
            50, -1100, 0, 24,
            100, 5, 14, 20,
            3, 0, 0, 16,
            4, 60, 0, 16,
            6, 0, 0, 8,
            50, 0, 1, 2,
            50, 0, 1, 16,
            0, 3, 0, 10,
            -1, 0, 0, 0};
    /**
     * Sine over 64 steps with amplitude 159, where index 16 is a quarter turn. Users shift it
     * right to scale it, for example >> 4 for the needle radius and >> 5 for arrow bobbing.
     */
    public short[] sinTable = new short[]{
            0, 16, 31, 46, 61, 75, 88, 101, 112, 123, 132, 140, 147, 152, 156, 158,
            159, 158, 156, 152, 147, 140, 132, 123, 112, 101, 88, 75, 61, 46, 31, 16,
            0, -16, -31, -46, -61, -75, -88, -101, -112, -123, -132, -140, -147, -152, -156, -158,
            -159, -158, -156, -152, -147, -140, -132, -123, -112, -101, -88, -75, -61, -46, -31, -16};
    /**
     * The same wave started 16 entries later, which is cosine. Only the speed needle reads it.
     */
    public short[] cosTable = new short[]{
            159, 158, 156, 152, 147, 140, 132, 123, 112, 101, 88, 75, 61, 46, 31, 16,
            0, -16, -31, -46, -61, -75, -88, -101, -112, -123, -132, -140, -147, -152, -156, -158,
            -159, -158, -156, -152, -147, -140, -132, -123, -112, -101, -88, -75, -61, -46, -31, -16,
            0, 16, 31, 46, 61, 75, 88, 101, 112, 123, 132, 140, 147, 152, 156, 158};
    /**
     * Advanced by half the speed each paint, modulo 128.
     */
    public int roadPhase;
    /**
     * Stripe animation phase 0..127. Its value modulo 64 picks a stripeRuns row, and being 64 or
     * more flips the starting colour, so the bands keep alternating across the wrap.
     */
    public int stripePhase;
    /**
     * Camera view 0, 1 or 2 requested by the last type-50 record. currentView is the view blended
     * from, and viewBlend, from 0 to topSpeed × 60, is the blend progress.
     */
    public int targetView;
    public int currentView;
    public int viewBlend;
    /**
     * Height value per view and per row 0..59, from quadCurve. rowY blends between two of these
     * lines.
     */
    public int[][] viewHeights;
    public int[] palmOffsets = new int[]{13, 25, 37, 46};
    public int[] lampOffsets = new int[]{12, 24, 36, 47};
    /**
     * Current height value per road row. rowY[0] places the horizon and rowY[59] bounds how many
     * rows paint draws and where tunnels are detected.
     */
    public int[] rowY = null;
    /**
     * Left road edge per row before the car offset x is added. updateCamera recomputes it every
     * paint.
     */
    public int[] rowLeft = null;
    /**
     * Road width per row, blended like rowY from viewWidths.
     */
    public int[] rowWidth = null;
    /**
     * Road width per view and per row, from quadCurve.
     */
    public int[][] viewWidths = null;
    /**
     * Offset 0..79 of the 80-wide skyline tile. It moves by curve × speed / 3510 each paint.
     */
    public int skyScroll;
    /**
     * Row positions of the tunnel's ends, compared with row indexes and with rowY[59]. Both move
     * down by speed / 15 each paint, and resetGame sets them to 500 so no tunnel shows.
     */
    public static int tunnelEnd;
    public static int tunnelStart;
    public boolean tunnelFlag;
    /**
     * 20 rows of 128 pixels built by paint and sent to the screen in one drawPixels call per
     * batch.
     */
    public short[] lineBuffer = null;
    /**
     * One 128-pixel row per rowColors entry, copied into lineBuffer with System.arraycopy. The
     * arrays have room for 384 entries, but only the first 128 are filled or read.
     */
    public short[][] colorRows = null;
    /**
     * 12-bit 0xRGB colours as drawPixels format 444 reads them: 0 tunnel verge, 1 white edges, 2-3
     * stage 1 verge, 4-5 road, 6-7 stage 2 verge, 8-9 stage 3 verge, 10 ramp band, 11-12 stage 4
     * verge.
     */
    public int[] rowColors = new int[]{
            0x333, 0xFFF, 0x3A3, 0x282, 0x777, 0x666, 0xDB7, 0xCA6, 0x556, 0x445, 0xA52, 0x8C4, 0x7B3};
    // Each entry is the number of rows a road stripe lasts before the colour toggles
    public static char stripeRuns[][] = new char[][]{
            {0, 2, 2, 6, 9, 17, 30},
            {0, 2, 3, 5, 9, 17, 31},
            {0, 2, 3, 5, 9, 17, 31},
            {0, 2, 3, 5, 10, 17, 31},
            {0, 2, 3, 5, 10, 17, 32},
            {0, 2, 3, 5, 10, 18, 31},
            {0, 2, 3, 5, 10, 18, 32},
            {0, 2, 3, 5, 10, 18, 33},
            {0, 2, 3, 6, 10, 18, 32},
            {0, 2, 3, 6, 10, 18, 33},
            {0, 2, 3, 6, 10, 18, 34},
            {0, 2, 3, 6, 10, 19, 33},
            {0, 2, 3, 6, 10, 19, 34},
            {0, 2, 3, 6, 11, 19, 34},
            {0, 2, 3, 6, 11, 19, 34},
            {0, 2, 3, 6, 11, 19, 35},
            {0, 2, 4, 6, 10, 20, 35},
            {0, 2, 4, 6, 11, 19, 36},
            {0, 2, 4, 6, 11, 20, 35},
            {0, 2, 4, 6, 11, 20, 36},
            {0, 2, 4, 6, 11, 20, 37},
            {0, 2, 4, 6, 11, 21, 36},
            {0, 2, 4, 6, 12, 20, 37},
            {0, 2, 4, 6, 12, 21, 37},
            {0, 2, 4, 7, 11, 21, 38},
            {1, 2, 3, 7, 11, 22, 38},
            {1, 2, 3, 7, 12, 21, 38},
            {1, 2, 3, 7, 12, 21, 39},
            {1, 2, 3, 7, 12, 22, 39},
            {1, 2, 3, 7, 12, 22, 40},
            {1, 2, 4, 6, 13, 22, 40},
            {1, 2, 4, 7, 12, 22, 40},
            {1, 2, 4, 7, 12, 23, 40},
            {1, 2, 4, 7, 12, 23, 41},
            {1, 2, 4, 7, 13, 23, 41},
            {1, 2, 4, 7, 13, 23, 42},
            {1, 2, 4, 7, 13, 24, 42},
            {1, 2, 4, 7, 13, 24, 43},
            {1, 2, 4, 8, 13, 24, 42},
            {1, 2, 4, 8, 13, 24, 43},
            {1, 2, 4, 8, 13, 25, 43},
            {1, 2, 4, 8, 14, 24, 44},
            {1, 2, 5, 7, 14, 25, 44},
            {1, 2, 5, 7, 14, 25, 45},
            {1, 2, 5, 7, 14, 26, 45},
            {1, 2, 5, 8, 14, 25, 46},
            {1, 2, 5, 8, 14, 26, 46},
            {1, 3, 4, 8, 14, 26, 47},
            {1, 3, 4, 8, 15, 26, 47},
            {1, 3, 4, 8, 15, 26, 48},
            {1, 3, 4, 8, 15, 27, 48},
            {1, 3, 4, 9, 15, 26, 49},
            {1, 3, 4, 9, 15, 27, 49},
            {1, 3, 5, 8, 15, 27, 50},
            {1, 3, 5, 8, 15, 28, 50},
            {1, 3, 5, 8, 16, 28},
            {1, 3, 5, 9, 15, 28},
            {1, 3, 5, 9, 15, 29},
            {1, 3, 5, 9, 16, 28},
            {1, 3, 5, 9, 16, 29},
            {1, 3, 5, 9, 16, 30},
            {2, 2, 5, 9, 17, 29},
            {2, 2, 5, 10, 16, 30},
            {2, 2, 6, 9, 16, 30}};
    /**
     * Layout used when swapKeys is true: 4 and 5 steer left, 6 steers right, 3 is nitro, 8 brakes
     * and 2 fires.
     */
    static int keyLeft = Canvas.KEY_NUM4;
    static int keyLeftExtra = Canvas.KEY_NUM5;
    static int keyRight = Canvas.KEY_NUM6;
    static int keyNitro = Canvas.KEY_NUM3;
    static int keyBrake = Canvas.KEY_NUM8;
    static int keyFire = Canvas.KEY_NUM2;
    /**
     * Layout used when swapKeys is false: 1 steers left, 3 right, 2 is nitro, 9 brakes and 6
     * fires. Arrow codes -3, -4, -1 and -2 steer, use nitro and brake in either layout.
     */
    static int altKeyLeft = Canvas.KEY_NUM1;
    static int altKeyRight = Canvas.KEY_NUM3;
    static int altKeyNitro = Canvas.KEY_NUM2;
    static int altKeyBrake = Canvas.KEY_NUM9;
    static int altKeyFire = Canvas.KEY_NUM6;

    /**
     * Text tables. storyLines: 4 lines per career level. briefingLines and resultLines: 3 lines
     * per level starting at index 3, plus single-race lines at 0..2 (and briefing 31..33 for stage
     * 4). helpLines and creditLines scroll five rows at a time, and hintLines holds in-race
     * messages.
     */
    public static String briefingLines[];
    public static String storyLines[];
    public static String helpLines[];
    public static String resultLines[];
    public static String hintLines[];
    public static String creditLines[];

    /**
     * One Sound object reused for every effect through init, so only one effect plays at a time.
     */
    public static Sound music = null;
    /**
     * Effect data read from /music.bin, indexed by sound id.
     */
    public static byte soundData[][];
    /**
     * -1 until the first playSound creates music. After that it only tells playSound that music
     * exists.
     */
    static int currentSound = -1;
    public static int soundCount = 0;
    /**
     * Frame timing: frameTimeSum collects milliseconds over 16 frames, and fps holds frames per
     * ten seconds, that is tenths of a frame per second.
     */
    long lastFrameTime;
    long frameTimeSum;
    long frameCount;
    long fps;
    /**
     * Set when run first enters the splash state. paint draws nothing before then.
     */
    public boolean splashStarted = false;
    /**
     * True while an expired timer is braking the car. It makes keyPressed ignore race keys.
     */
    public boolean outOfTime = false;
    /**
     * Ticks until timeBonus is added to timeLeft. It is -1 or lower when nothing is pending.
     */
    short bonusDelay = 0;
    int timeBonus = 0;
    /**
     * Horizontal pixel offset of the whole scene while skidding. It grows toward ±(4 + (|curve| -
     * 720) × 10 / 280) and decays by 2 per paint.
     */
    static int skidShift = 0;
    /**
     * 1 while the player is still inside a gate that already paid its bonus. Any other result of
     * checkCollision clears it.
     */
    static int collidedFlag = 0;
    static Image arrowImage;

    /**
     * Only fills the text tables. Game objects, sounds, sprite slots and road tables come later
     * from loadResources.
     */
    RaceCanvas(SpeedDevils midlet) {
        instance = this;
        this.midlet = midlet;
        this.display = Display.getDisplay(this.midlet);
        // These sizes fix which indexes screens may read: 36 story lines (9 levels × 4), 34
        // briefing, 23 help, 48 credits, 30 result lines (3 + 9 × 3) and 3 hints.
        storyLines = new String[36];
        briefingLines = new String[34];
        helpLines = new String[23];
        creditLines = new String[48];
        resultLines = new String[30];
        hintLines = new String[3];
        storyLines[0] = "";
        storyLines[1] = "";
        storyLines[2] = "";
        storyLines[3] = "";
        briefingLines[3] = "";
        briefingLines[4] = "";
        briefingLines[5] = "";
        resultLines[3] = "";
        resultLines[4] = "\u4f60\u7684\u9a7e\u9a76\u6280\u672f";
        resultLines[5] = "";
        storyLines[4] = "";
        storyLines[5] = "\u6ce8\u89c6\u7740\u4f60\u3002\u7ed9\u6211\u4eec";
        storyLines[6] = "";
        storyLines[7] = "";
        briefingLines[6] = "";
        briefingLines[7] = "";
        briefingLines[8] = "";
        resultLines[6] = "";
        resultLines[7] = "";
        resultLines[8] = "";
        storyLines[8] = "";
        storyLines[9] = "";
        storyLines[10] = "";
        storyLines[11] = "";
        briefingLines[9] = "";
        briefingLines[10] = "";
        briefingLines[11] = "";
        resultLines[9] = "";
        resultLines[10] = "\u6211\u4eec\u6240\u7231\u7684\u4eba";
        resultLines[11] = "";
        storyLines[12] = "";
        storyLines[13] = "";
        storyLines[14] = "\u8d76\u5feb\u79bb\u5f00\u8fd9\u91cc!";
        storyLines[15] = "";
        briefingLines[12] = "";
        briefingLines[13] = "";
        briefingLines[14] = "";
        resultLines[12] = "";
        resultLines[13] = "";
        resultLines[14] = "";
        storyLines[16] = "";
        storyLines[17] = "";
        storyLines[18] = "";
        storyLines[19] = "";
        briefingLines[15] = "";
        briefingLines[16] = "\u83b7\u5f97\u65f6\u95f4\u5956\u52b1";
        briefingLines[17] = "\u4ee5\u4fbf\u5b8c\u6210\u8d5b\u7a0b!";
        resultLines[15] = "";
        resultLines[16] = "";
        resultLines[17] = "";
        storyLines[20] = "\u5728\u62c9\u65af\u7ef4\u52a0\u65af";
        storyLines[21] = "\u4e0d\u98da\u8f66\u7b80\u76f4\u662f";
        storyLines[22] = "";
        storyLines[23] = "";
        briefingLines[18] = "";
        briefingLines[19] = "";
        briefingLines[20] = "";
        resultLines[18] = "";
        resultLines[19] = "";
        resultLines[20] = "";
        storyLines[24] = "";
        storyLines[25] = "";
        storyLines[26] = "\u597d\u83b1\u575e\u7684\u660e\u661f.";
        storyLines[27] = "";
        briefingLines[21] = "";
        briefingLines[22] = "";
        briefingLines[23] = "";
        resultLines[21] = "\u597d\u83b1\u575e\u7684\u660e\u661f";
        resultLines[22] = "";
        resultLines[23] = "";
        storyLines[28] = "";
        storyLines[29] = "";
        storyLines[30] = "";
        storyLines[31] = "";
        briefingLines[24] = "";
        briefingLines[25] = "";
        briefingLines[26] = "";
        resultLines[24] = "";
        resultLines[25] = "";
        resultLines[26] = "";
        storyLines[32] = "";
        storyLines[33] = "";
        storyLines[34] = "\u62ef\u6551\u4f60\u7684\u7075\u9b42!";
        storyLines[35] = "";
        briefingLines[27] = "";
        briefingLines[28] = "";
        briefingLines[29] = "";
        resultLines[27] = "";
        resultLines[28] = "";
        resultLines[29] = "\u7684\u9ad8\u901f\u516c\u8def\u4e0a!";
        briefingLines[30] = "";
        briefingLines[0] = "";
        briefingLines[1] = "";
        briefingLines[2] = "";
        briefingLines[31] = "";
        briefingLines[32] = "";
        briefingLines[33] = "";
        resultLines[0] = "";
        resultLines[1] = "";
        resultLines[2] = "";
        helpLines[0] = "";
        helpLines[1] = "";
        helpLines[2] = "";
        helpLines[3] = "";
        helpLines[4] = "";
        helpLines[5] = "";
        helpLines[6] = "";
        helpLines[7] = "";
        helpLines[9] = "";
        helpLines[10] = "\u8981\u5408\u7406\u8fd0\u7528\u9053\u5177";
        helpLines[11] = "";
        helpLines[12] = "\u6253\u8d25\u4f60\u7684\u5bf9\u624b!";
        helpLines[8] = "";
        helpLines[13] = "";
        helpLines[14] = "";
        helpLines[15] = "\u5b8c\u6210\u4efb\u52a1\u624d\u53ef\u8fc7\u5173";
        helpLines[16] = "";
        helpLines[17] = "";
        helpLines[18] = "";
        helpLines[19] = "";
        helpLines[20] = "";
        // hintLines[0] and [1] are assigned each paint according to swapKeys. Only [2], the
        // gate-bonus message, is set here.
        hintLines[2] = "";
        creditLines[0] = "";
        creditLines[1] = "";
        creditLines[2] = "";
        creditLines[3] = " ";
        creditLines[4] = "";
        creditLines[5] = "";
        creditLines[6] = "support@";
        creditLines[7] = "studio.example";
        creditLines[8] = "";
        creditLines[9] = "";
        creditLines[10] = "CLAIRE DUPONT";
        creditLines[11] = " ";
        creditLines[12] = "";
        creditLines[13] = "DAN NOVAK";
        creditLines[14] = "MARK VOSS";
        creditLines[15] = "";
        creditLines[16] = " ";
        creditLines[17] = "";
        creditLines[18] = "LEO BRANDT";
        creditLines[19] = " ";
        creditLines[20] = "";
        creditLines[21] = "MAX DURAND";
        creditLines[22] = " ";
        creditLines[23] = "";
        creditLines[24] = "NICOLAS";
        creditLines[25] = "FERRAND";
        creditLines[26] = " ";
        creditLines[27] = "";
        creditLines[28] = "EMIL SANDU";
        creditLines[29] = "";
        creditLines[30] = " ";
        creditLines[31] = "";
        creditLines[32] = "";
        creditLines[33] = "";
        creditLines[34] = "";
        creditLines[35] = "";
        creditLines[36] = "";
        creditLines[37] = "";
        creditLines[38] = "\u53d1\u884c\u5546\u7f51\u7ad9\uff1a";
        creditLines[39] = "http://games.example";
        creditLines[40] = "";
        creditLines[41] = "";
        creditLines[42] = "";
        creditLines[43] = "";
        creditLines[44] = "";
        creditLines[45] = "";
        creditLines[46] = "";
    }

    /**
     * Writes seven bytes over record 1 of the SPEEDRECORD store: sound, key layout, levelIndex +
     * 1, money in hundreds, maxStage, purchasedTier and carVariant. The store is opened without
     * creating it and only an existing record is overwritten, so the record added by loadProgress
     * must already exist. Any exception is swallowed.
     */
    void saveProgress() {
        byte[] store = new byte[7];
        try {
            RecordStore rs = RecordStore.openRecordStore("SPEEDRECORD", false);
            // Level 8 is stored as -1 + 1 = 0. The method leaves levelIndex at -1, and the race
            // loop puts 8 back after calling it.
            if (this.levelIndex == 8) {
                this.levelIndex = -1;
            }
            if (rs.getNumRecords() > 0) {
                store[0] = (byte) soundOn;
                store[1] = this.swapKeys ? (byte) 1 : (byte) 0;
                store[2] = (byte) (this.levelIndex + 1);
                // money / 100 drops the remainder, so 1650 is written as 16 and reloads as 1600.
                // From 12800 upward the quotient no longer fits a signed byte and wraps negative.
                store[3] = (byte) (this.money / 100);
                store[4] = (byte) this.maxStage;
                store[5] = (byte) this.purchasedTier;
                store[6] = (byte) this.carVariant;
                // Record ids start at 1 in the RecordStore API, so this replaces the single
                // settings record.
                rs.setRecord(1, store, 0, 7);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Reads record 1 of SPEEDRECORD into the settings fields. On first run it creates the store
     * and adds a default record instead. Exceptions are swallowed, leaving the fields as they
     * were.
     */
    void loadProgress() {
        try {
            RecordStore rs = RecordStore.openRecordStore("SPEEDRECORD", true);
            byte[] buffer = new byte[7];
            if (rs.getNumRecords() > 0) {
                rs.getRecord(1, buffer, 0);
                soundOn = buffer[0];
                this.swapKeys = buffer[1] == 1;
                // The byte holds the levelIndex + 1 that saveProgress wrote and is assigned
                // unchanged. A level 2 saved earlier comes back as 3, and a saved level 8, written
                // as 0, comes back as 0.
                this.levelIndex = buffer[2];
                // Bytes are signed, so reloaded money ranges from -12800 to 12700 in steps of 100.
                this.money = (short) (buffer[3] * 100);
                this.maxStage = buffer[4];
                this.purchasedTier = buffer[5];
                this.carVariant = buffer[6];
                // carType follows the saved car choice at once, so a loaded game races the car
                // picked before.
                this.carType = this.carVariant;
                // Caps maxStage at 5, the highest value single-race victories can reach.
                if (this.maxStage > 5) {
                    this.maxStage = 5;
                }
            } else {
                // Default record: sound on, first key layout, level 0, money 1 × 100, maxStage 1,
                // nothing bought. The fields themselves are not assigned here; their declared
                // initial values already match.
                buffer[0] = 1;
                buffer[1] = 1;
                buffer[2] = 0;
                buffer[3] = 1;
                buffer[4] = 1;
                buffer[5] = 0;
                buffer[6] = 0;
                rs.addRecord(buffer, 0, 7);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Draws a white outlined 9×7 box with a V-shaped tick inside. Career pages use it as a marker
     * beside their first row.
     */
    void drawChevron(Graphics g, int x, int y) {
        g.setColor(16777215);
        g.drawRect(x, y, 8, 6);
        g.drawLine(x + 1, y + 1, x + 4, y + 4);
        g.drawLine(x + 4, y + 4, x + 8, y);
    }

    /**
     * Draws a bevelled panel: a black frame, a 0xFF4400 inner border and a 0x0037D9 fill. The
     * width is capped at 128 - 2x so the panel stays inside the play area symmetric to x, which is
     * 118 for x = 5. Callers pass growing sizes, and fill sizes of height - 9 or smaller come out
     * empty while the panel is still small.
     */
    void drawPanel(Graphics g, int x, int y, int width, int height) {
        if (width > 128 - 2 * x) {
            width = 128 - 2 * x;
        }
        g.setColor(0);
        g.fillRect(x, y, width - 3, 4);
        g.fillRect(x + width - 4, y + 1, 4, height - 3);
        g.fillRect(x, y, 4, height - 3);
        g.fillRect(x + 3, y + height - 5, width - 5, 5);
        g.fillRect(x + 2, y + height - 2, 1, 1);
        g.setColor(16728832);
        g.fillRect(x + 1, y + 1, width - 4, 1);
        g.fillRect(x + width - 3, y + 2, 1, height - 4);
        g.fillRect(x + 2, y + height - 4, width - 4, 2);
        g.fillRect(x + 1, y + 1, 1, height - 4);
        g.fillRect(x + 2, y + 2, 1, 1);
        g.fillRect(x + width - 4, y + 2, 1, 1);
        g.fillRect(x + 2, y + height - 5, 1, 1);
        g.setColor(14297);
        g.fillRect(x + 4, y + 4, width - 8, height - 9);
        g.setColor(136, 136, 136);
        g.fillRect(x + 1, y + height - 3, 1, 1);
    }

    /**
     * Moves the stage-select carousel one step. steerRight slides the circuit picture left by 16
     * per pass: at -48 the next stage is chosen and the picture restarts at 96, then comes in
     * until panelHeight is 0. In parallel, panelWidth dips to -28 and returns to 0, and the slide
     * ends when both are home. Traced: 0, -16, -32, -48 → 96, 80, ... 0. Both values must start at
     * multiples of 16 and 4, or the equality tests never match.
     */
    void updateMenuSlide() {
        if (this.steerRight == 1) {
            if (this.slideState != 2) {
                // Once slideState is 2 the picture has arrived and stays at 0 while panelWidth
                // finishes.
                this.panelHeight -= 16;
            }
            // Reaching -48 wraps the stage number from 4 back to 1.
            if (this.panelHeight == -48) {
                this.stage++;
                if (this.stage > 4) {
                    this.stage = 1;
                }
                this.panelHeight = 96;
                this.slideState = 1;
            }
            // Marks that the new picture has arrived at the centre.
            if (this.panelHeight == 0 && this.slideState == 1) {
                this.slideState = 2;
            }
            // slideSpeed 0 means panelWidth is still dipping; 1 means it is rising back to 0.
            if (this.slideSpeed == 0) {
                if (this.panelWidth > -28) {
                    this.panelWidth -= 4;
                } else if (this.panelWidth == -28) {
                    this.slideSpeed = 1;
                }
            } else if (this.panelWidth < 0) {
                this.panelWidth += 4;
            } else if (this.panelWidth == 0 && this.slideState == 2) {
                this.steerRight = 0;
                this.slideSpeed = 0;
                this.slideState = 0;
            }
        } else if (this.steerLeft == 1) {
            if (this.slideState != 2) {
                this.panelHeight += 16;
            }
            if (this.panelHeight == 96) {
                this.stage--;
                if (this.stage < 1) {
                    this.stage = 4;
                }
                this.panelHeight = -48;
                this.slideState = 1;
            }
            if (this.panelHeight == 0 && this.slideState == 1) {
                this.slideState = 2;
            }
            if (this.slideSpeed == 0) {
                if (this.panelWidth > -28) {
                    this.panelWidth -= 4;
                } else if (this.panelWidth == -28) {
                    this.slideSpeed = 1;
                }
            } else if (this.panelWidth < 0) {
                this.panelWidth += 4;
            } else if (this.panelWidth == 0 && this.slideState == 2) {
                this.steerLeft = 0;
                this.slideSpeed = 0;
                this.slideState = 0;
            }
        }
    }

    /**
     * Plays effect id once, or id 10 a hundred times, through the shared Sound object. Ids outside
     * 0..soundCount-1 are ignored. The first call creates the Sound; later calls stop it if it is
     * playing and reload it with the new data.
     */
    static void playSound(int id) {
        if (id >= 0 && id < soundCount) {
            int loops;
            if (id == 10) {
                loops = 100;
            } else {
                loops = 1;
            }
            // Any one-shot effect replaces the looping skid sound, so the skid flag is cleared and
            // the skid loop restarts when the next skid begins.
            if (instance.player.skidSound && loops == 1) {
                instance.player.skidSound = false;
            }
            if (currentSound == -1) {
                // Type 1 is the Nokia Sound tone format.
                music = new Sound(soundData[id], 1);
                music.play(loops);
                currentSound = id;
            } else {
                // State 0 is Sound.SOUND_PLAYING. A playing effect is stopped before init replaces
                // its data.
                if (music.getState() == 0) {
                    music.stop();
                }
                music.init(soundData[id], 1);
                music.play(loops);
            }
        }
    }

    /**
     * Vibrates the phone through the canvas's Display for the given number of milliseconds.
     */
    static void vibrate(int duration) {
        instance.display.vibrate(duration);
    }

    /**
     * Stops the shared effect only when it exists and is playing.
     */
    void stopSound() {
        if (music != null && music.getState() == 0) {
            music.stop();
        }
    }

    /**
     * Loads every sound, creates the game objects, indexes the stages in trackEvents, reads saved
     * progress, makes this canvas current and precomputes the three camera views' road tables. It
     * ends with resetGame and leaves screenState at 15 for the splash. An exception stops the rest
     * silently, so the order of steps matters.
     */
    void loadResources() {
        try {
            System.gc();
            // Any object's Class serves to reach the JAR resource; the empty string's class is
            // used here.
            InputStream in = "".getClass().getResourceAsStream("/music.bin");
            // Format: one count byte, then for each sound a 16-bit little-endian length and that
            // many data bytes. Length bytes 0x10, 0x02 give 16 + 2 × 256 = 528.
            soundCount = in.read();
            soundData = new byte[soundCount][];

            for (int i = 0; i < soundCount; i++) {
                int size = in.read() + (in.read() << 8);
                soundData[i] = new byte[size];
                // readFully reads exactly the block length or throws, which keeps the next length
                // read aligned.
                new DataInputStream(in).readFully(soundData[i]);
            }

            in.close();
            in = null;
            System.gc();
            this.rival = new Racer(this);
            this.loader = new SpriteLoader(this);
            this.opponents = new Racer[2];
            for (int i = 0; i < 2; i++) {
                this.opponents[i] = new Racer(this);
            }
            // player is created after rival and opponents; their constructors only receive this
            // canvas.
            this.player = new PlayerCar(this);
            this.random = new Random();
            this.stageStarts = new short[4];
            this.menuLines = new String[17];
            this.menuPrices = new String[3];
            // Only the first 7 of the 17 rows get a placeholder here; run fills rows before the
            // screens that show them.
            for (int i = 0; i < 7; i++) {
                this.menuLines[i] = "0";
            }
            // Each stage's event list in trackEvents ends with a -1 marker
            this.segmentCursor = 0;
            while (trackEvents[segmentCursor] != -1) {
                this.segmentCursor += 4;
            }
            this.segmentCursor += 4;
            // With the shown data each stage has 16 records plus its terminator, so stageStarts
            // becomes 68, 136, 204 and finally 272, which equals the array length.
            this.stageStarts[0] = this.segmentCursor;
            while (trackEvents[segmentCursor] != -1) {
                this.segmentCursor += 4;
            }
            this.segmentCursor += 4;
            this.stageStarts[1] = this.segmentCursor;
            while (trackEvents[segmentCursor] != -1) {
                this.segmentCursor += 4;
            }
            this.segmentCursor += 4;
            this.stageStarts[2] = this.segmentCursor;
            while (trackEvents[segmentCursor] != -1) {
                this.segmentCursor += 4;
            }
            this.segmentCursor += 4;
            this.stageStarts[3] = this.segmentCursor;
            // Loads settings before the camera tables. carType and money then come from the
            // record.
            this.loadProgress();
            this.bonusAmmo = 0;
            this.display.setCurrent(this);
            // Sky colour per stage; stages 1 and 4 share one.
            this.levelColors = new int[4];
            this.levelColors[0] = 10092543;
            this.levelColors[1] = 16764057;
            this.levelColors[2] = 13158;
            this.levelColors[3] = 10092543;
            // Leaves the canvas on the splash state. run's loop takes it from there.
            this.screenState = 15;
            this.viewHeights = new int[3][60];
            this.rowY = new int[60];
            this.rowLeft = new int[60];
            this.rowWidth = new int[60];
            this.viewWidths = new int[3][60];
            // 2560 = 20 rows × 128 pixels, the batch size of the road drawing.
            this.lineBuffer = new short[2560];
            this.colorRows = new short[this.rowColors.length][384];
            for (int i = 0; i < this.rowColors.length; i++) {
                for (int j = 0; j < 128; j++) {
                    this.colorRows[i][j] = (short) this.rowColors[i];
                }
            }
            // Builds three camera views over 60 rows. Width goes 60 → 319, 20 → 319 or 10 → 319,
            // and height goes 20 → 30, 0 → 50 or -10 → 60 for views 0, 1 and 2. View 1 is copied
            // as the starting rows. At row 29 view 1's width is 155.
            for (int i = 0; i < 60; i++) {
                this.viewWidths[0][i] = this.quadCurve(60, 160, 319, i);
                this.viewWidths[1][i] = this.quadCurve(20, 149, 319, i);
                this.viewWidths[2][i] = this.quadCurve(10, 20, 319, i);
                this.rowWidth[i] = this.viewWidths[1][i];
                this.viewHeights[0][i] = this.quadCurve(20, 30, 30, i);
                this.viewHeights[1][i] = this.quadCurve(0, 25, 50, i);
                this.viewHeights[2][i] = this.quadCurve(-10, 17, 60, i);
                this.rowY[i] = this.viewHeights[1][i];
            }
            this.resetGame();
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Recomputes each row's left edge from curve and the car's sideways position. While a view
     * change is pending, it also blends rowY and rowWidth from currentView toward targetView by
     * viewBlend / (topSpeed × 60). It runs from paint, so the camera advances once per painted
     * race frame.
     */
    private void updateCamera() {
        // Lateral offset from the centre 64, clamped to ±64 so the shift term below stays within a
        // full half road.
        int lateralShift = this.player.lateralPos - 64;
        if (lateralShift < -64) {
            lateralShift = -64;
        }
        if (lateralShift > 64) {
            lateralShift = 64;
        }

        // The base top speed also sets how far viewBlend must go: 39 × 60 = 2340 for car 0 and 47
        // × 60 = 2820 for car 1.
        int topSpeed;
        if (this.carType == 0) {
            topSpeed = 39;
        } else {
            topSpeed = 47;
        }
        for (int i = 0; i < 60; i++) {
            // Centres the row, then bends it by curve / 9 / (i + 2), which is largest at the far
            // rows, plus a constant curve / 45. For width 155 and curve 900: (128 - 155) >> 1 =
            // -14, far row +50, near row +1, plus 20 everywhere.
            this.rowLeft[i] = (128 - this.rowWidth[i] >> 1)
                    + this.curve / 9 / (i + 2)
                    + this.curve / 45;
            // Shifts wide rows less than narrow ones in proportion to the free margin. At
            // lateralShift 64 the row moves by its whole margin.
            this.rowLeft[i] += (128 - this.rowWidth[i] >> 1) * lateralShift / 64;
        }

        if (this.currentView != this.targetView) {
            for (int i = 0; i < this.rowY.length; i++) {
                // Straight-line blend. At viewBlend equal to its maximum the result is exactly the
                // target view's values, and those values remain once the views match.
                this.rowY[i] = (this.viewHeights[this.targetView][i] - this.viewHeights[this.currentView][i]) * this.viewBlend
                        / (topSpeed * 60) + this.viewHeights[this.currentView][i];
                this.rowWidth[i] = (this.viewWidths[this.targetView][i] - this.viewWidths[this.currentView][i]) * this.viewBlend
                        / (topSpeed * 60) + this.viewWidths[this.currentView][i];
            }
            // At speed 39 without nitro, viewBlend rises by 117 per frame, so a view change takes
            // 20 frames; nitro raises the step to speed × 4.
            if (this.viewBlend < topSpeed * 60) {
                if (!nitroActive) {
                    this.viewBlend += this.player.speed * 3;
                } else {
                    this.viewBlend += this.player.speed * 4;
                }
                if (this.viewBlend > topSpeed * 60) {
                    this.viewBlend = topSpeed * 60;
                }
            } else {
                // Runs on the frame after the blend reached its end, so the last blended rows are
                // already the target's.
                this.currentView = this.targetView;
            }
        }
    }

    // Quadratic Bezier through start, ctrl and end, sampled at row t of 0..59
    private short quadCurve(int start, int ctrl, int end, int t) {
        // Maps row t from 0..59 onto u from 0..64, so the weights below sum to 64² = 4096.
        int u = t * 64 / 59;
        int uu = u * u;
        int rest = 64 - u;
        // Bernstein weights (64 - u)², 2(64 - u)u and u² divided by 4096, with +2048 for rounding.
        // For start 20, ctrl 149, end 319 at t = 29: u = 31 and (21780 + 304854 + 306559 + 2048) /
        // 4096 = 155.
        return (short) ((start * (rest * rest) + 2 * ctrl * rest * u + end * uu + 2048) / 4096);
    }

    /**
     * Resets the per-race state and the menu animation state, frees the splash images, and points
     * segmentIndex at the current stage's first record. It also clears purchases such as hasNitro
     * and ammo, which is why loadStageAssets saves and restores them around the call.
     */
    private void resetGame() {
        loadStep = 0;
        splashLogo = null;
        splashBottom = null;
        splashTop = null;
        System.gc();
        // r_state 2 frees both opponent slots for triggerEvent.
        for (int i = 0; i < 2; i++) {
            this.opponents[i].r_state = 2;
        }
        this.painting = false;
        this.shotsFired = 0;
        this.accuracy = 0;
        this.distance = 0;
        this.hits = 0;
        this.raceStarted = false;
        this.lap = 1;
        this.showLap = false;
        this.lapBlink = 0;
        this.lapCount = 3;
        kills = 0;
        this.raceOver = false;
        this.finishTimer = 0;
        // The first bomb waits 100 ticks; later ones wait the 90 set by resetBomb.
        bombTimer = 10;
        bombState = 0;
        bombDelay = 100;
        bombY = -28;
        bombVelocity = 0;
        bombLanded = 0;
        this.bombCooldown = 0;
        this.titleSel = 0;
        this.wavePhase = 0;
        // A negative panelWidth makes the title's panel slide in from the left.
        this.panelWidth = -100;
        this.panelHeight = 74;
        this.selection = 0;
        this.slideState = 0;
        this.slideSpeed = 0;
        this.logoBlink = 0;
        this.subMenu = 0;
        this.statusReady = 0;
        this.statusTicks = 0;
        this.loadIndex = 0;
        this.frame = 1;
        this.oddFrame = 1;
        this.curve = 0;
        this.scrollPhase = 0;
        this.horizonShift = 0;
        this.targetCurve = 0;
        this.rampProgress = 0;
        this.rampActive = false;
        this.inTunnel = false;
        this.tunnelExit = false;
        this.tunnelInside = false;
        this.bonusFlag = false;
        this.bonusCounter = 0;
        this.segmentIndex = 0;
        this.newSegment = true;
        this.segmentDistance = 0;
        this.hitKind = -1;
        this.hitCooldown = 0;
        this.bumpCooldown = 0;
        this.shotActive = false;
        this.shotFrame = 0;
        this.ammoSlide = 0;
        this.shotTicks = 0;
        this.ammo = 2;
        this.shotView = 0;
        this.nitroTicks = 0;
        nitroActive = false;
        hasNitro = false;
        this.nitroGauge = 0;
        nitroHintShown = false;
        this.nitroHintTimer = 0;
        nitroCooldown = false;
        this.ammoHintShown = false;
        this.ammoHintTimer = 0;
        this.braking = 0;
        this.steerLeft = 0;
        this.steerRight = 0;
        this.player.driveState = 0;
        this.player.steering = false;
        this.player.skidSound = false;
        this.bouncing = false;
        // The intro lowers carBounce by 2 per frame and sets it to 0 at frame 34, so the car
        // settles by the time the race starts.
        this.carBounce = 68;
        // 640 ticks of about 50 ms is 32 seconds, shown as 640 >> 4 = 40.
        this.timeLeft = 640;
        this.rivalTimer = 80;
        this.pickupTimer = 100;
        this.rival.r_state = 2;
        this.curve = 0;
        this.targetCurve = 0;
        this.rival.r_enable = false;
        this.pickupLane = 0;
        rivalCount = 0;
        rivalColor = 0;
        this.drawX = 0;
        this.needleIndex = 47;
        this.bgScroll = 0;
        this.scrollOffset = 0;
        this.hitFlash = 0;
        this.roadPhase = 0;
        this.stripePhase = 0;
        this.targetView = 1;
        this.currentView = this.targetView;
        this.skyScroll = 0;

        // Restores view 1's rows so a new race starts with the default camera even if the last one
        // ended mid-blend.
        for (int i = 0; i < 60; i++) {
            this.rowWidth[i] = this.viewWidths[1][i];
            this.rowY[i] = this.viewHeights[1][i];
        }
        // Both tunnel ends start far beyond the 60 rows, so no tunnel is drawn until an event 10
        // moves them.
        tunnelEnd = 125 * 4;
        tunnelStart = 125 * 4;
        this.tunnelFlag = false;
        // stageStarts holds stages 2..4 only, so stage 1 starts at index 0.
        if (this.stage > 1) {
            this.segmentIndex = this.stageStarts[this.stage - 2];
        } else {
            this.segmentIndex = 0;
        }
    }

    /**
     * Adds the time since the previous call to frameTimeSum. Every 16 frames it sets fps to 160000
     * / sum and starts a new window. For example, 16 frames in 800 ms give fps 200, that is 20.0
     * frames per second. The very first window starts from lastFrameTime 0, so its result is near
     * 0.
     */
    void updateFrameTiming() {
        this.frameTimeSum -= this.lastFrameTime;
        this.lastFrameTime = System.currentTimeMillis();
        this.frameTimeSum += this.lastFrameTime;
        if ((this.frameCount & 15L) == 0L) {
            this.fps = 160000L / this.frameTimeSum;
            this.frameTimeSum = 0L;
        }
        this.frameCount += 1L;
    }

    /**
     * Game loop of the whole canvas: each pass runs the branch for screenState, then updates the
     * key-delay counter. Most branches pace themselves by sleeping, and the race uses a 50 ms busy
     * wait. When screenState becomes 3 the loop ends, references are dropped and the midlet is
     * asked to destroy itself.
     */
    public void run() {

        while (this.screenState != 3) {
            this.frameStart = System.currentTimeMillis();
            switch (this.screenState) {
                case 0:
                    // The arrow image is loaded on the first title pass only; a failed load is
                    // ignored.
                    if (loadStep == 0) {
                        try {
                            arrowImage = Image.createImage("/arr");
                            System.gc();
                        } catch (Exception e) {
                        }
                        loadStep++;
                    }
                    // The logo halves slide by 5 per pass until logoSlide passes 56, the value at
                    // which keyPressed accepts a choice.
                    if (this.logoSlide <= 56) {
                        this.logoSlide += 5;
                    }
                    // After panelWidth reaches 0, slideState grows by an increasing slideSpeed up
                    // to 10, and then selection grows to 20, which starts the logo blink.
                    if (this.panelWidth < 0) {
                        this.panelWidth += 4;
                    } else {
                        if (this.slideState < 10) {
                            this.slideState += this.slideSpeed;
                        } else if (this.selection < 20) {
                            this.selection += 2;
                        }
                        this.slideSpeed++;
                    }
                    if (this.panelHeight > 46) {
                        this.panelHeight -= 2;
                    }
                    if (this.selection >= 20) {
                        this.logoBlink--;
                        if (this.logoBlink == -2) {
                            this.logoBlink = 0;
                        }
                    }
                    this.wavePhase += 4;
                    if (this.wavePhase > 63) {
                        this.wavePhase = 0;
                    }
                    this.repaint();
                    this.serviceRepaints();
                    // Paces the title at about one pass per 80 ms by sleeping the rest of the
                    // interval.
                    if (System.currentTimeMillis() - this.frameStart < 80L) {
                        try {
                            Thread.sleep(80L - (System.currentTimeMillis() - this.frameStart));
                        } catch (Exception e) {
                        }
                    }
                    break;
                case 1:
                    // A race tick. It updates timers, track events, pickups, shots, the bomb,
                    // opponents, the rival and the player, then paints synchronously and advances
                    // the scroll by speed band. Collecting garbage on every tick trades speed for
                    // steady memory on the device.
                    System.gc();
                    this.updateFrameTiming();
                    // The forced brake is cleared at the start of every tick and set again below
                    // while the timer is at 0 and the car still moves, so it lasts until the car
                    // stops.
                    if (this.outOfTime) {
                        this.outOfTime = false;
                        this.braking = 0;
                    }
                    this.currentSpeed = this.player.speed;
                    this.oddFrame = (short) (this.frame % 2);
                    if (this.nitroHintTimer > 0) {
                        this.nitroHintTimer--;
                    }
                    if (this.ammoHintTimer > 0) {
                        this.ammoHintTimer--;
                    }
                    // When time has run out, a moving car is made to brake and steering is cut.
                    // Once speed is 0, the race ends with sound 5 and the lost screen.
                    if (this.timeLeft <= 0) {
                        if (this.player.speed > 0) {
                            this.braking = 1;
                            this.steerLeft = 0;
                            this.steerRight = 0;
                            this.outOfTime = true;
                        } else if (!this.raceOver) {
                            if (soundOn == 1) {
                                playSound(5);
                            }
                            if (this.shotsFired != 0) {
                                // Converts the hit count into a percentage; without shots it is 0.
                                this.accuracy = (short) (100 * this.accuracy / this.shotsFired);
                            } else {
                                this.accuracy = 0;
                            }
                            // Averages the speed samples. With frame 440 the divisor is 44 - 4 =
                            // 40, so a sum of 1200 becomes 30, and then 120 after the ×4. The
                            // divisor is skipped when it would be 0.
                            if (this.frame / 10 - 4 != 0) {
                                this.distance /= this.frame / 10 - 4;
                            }
                            this.distance *= 4;
                            if (this.distance < 0) {
                                this.distance = 0;
                            }
                            // A timed-out single race sends its statistics screen on to help,
                            // through resultMode 2.
                            if (!this.careerMode) {
                                this.resultMode = 2;
                            }
                            this.screenState = 5;
                            this.selection = 0;
                            this.panelHeight = 0;
                            this.panelWidth = 0;
                            // Leaves the switch at once, so nothing else runs on this tick.
                            break;
                        }
                    }
                    // Frame 40 ends the intro. Scrolling, the timer and collisions wait for
                    // raceStarted.
                    if (this.frame == 40) {
                        this.raceStarted = true;
                    }
                    // Grows the ramp every second tick: 0, 2, ... 14. Reaching 14 clears
                    // rampActive, and the next tick resets progress to 0, so a ramp lasts about 14
                    // ticks.
                    if (this.rampActive && this.oddFrame == 0 && this.rampProgress < 14) {
                        this.rampProgress += 2;
                    } else if (!this.rampActive && this.rampProgress > 0) {
                        this.rampProgress = 0;
                    }
                    if (this.rampProgress == 14) {
                        this.rampActive = false;
                    }
                    // Cycles carBounce 0, 3, 0, 3 while bouncing, because 3 + 3 = 6 snaps back to
                    // 0.
                    if (this.bouncing && this.currentSpeed > 0) {
                        this.carBounce += 3;
                        if (this.carBounce == 6) {
                            this.carBounce = 0;
                        }
                    }
                    // Spawns the rival as event 5 with a random angle from 15 to 84 and an offset
                    // 10 rows below the road's bottom row. Type-0 races never spawn rivals.
                    if (this.rivalTimer <= 0 && this.raceType > 0) {
                        this.triggerEvent((short) 5, (short) (Math.abs(this.random.nextInt() % 70) + 15), (short) (128 - this.rowY[59] + 10));
                        rivalCount++;
                        // Every third rival keeps the plain sprite set; the others get a random
                        // palette from 0 to 5.
                        if (rivalCount % 3 != 0) {
                            rivalColor = Math.abs(this.random.nextInt() % 6);
                        }
                        // Bomb races wait 70 before the next rival, other races 40, counted only
                        // at speed 30 and above while no rival is active.
                        if (this.raceType == 2) {
                            this.rivalTimer = 70;
                        } else {
                            this.rivalTimer = 40;
                        }
                    }
                    // Time pickups in type-1 races go in one of three lanes at offsets -10, 40 or
                    // 90, every 130 counts of pickupTimer.
                    if (this.raceType == 1 && this.pickupTimer <= 0) {
                        this.pickupLane = (short) Math.abs(this.random.nextInt() % 3);
                        this.triggerEvent((short) 3, (short) (-10 + 50 * this.pickupLane), (short) 20);
                        this.pickupTimer = 130;
                    }
                    // A record ends when segmentDistance passes its fourth field. The index then
                    // moves 4 on, and newSegment makes the same tick fire the next record's event
                    // below.
                    if (!this.newSegment && this.segmentDistance > trackEvents[3 + this.segmentIndex]) {
                        this.segmentIndex += 4;
                        this.newSegment = true;
                        // On the -1 terminator the index returns to this stage's first record, so
                        // every lap replays the same list.
                        if (trackEvents[this.segmentIndex] == -1) {
                            if (this.stage > 1) {
                                this.segmentIndex = this.stageStarts[this.stage - 2];
                            } else {
                                this.segmentIndex = 0;
                            }
                            // lap counts from 1. With lapCount 3 the lap banner shows twice, and
                            // the third terminator ends the race.
                            if (this.lap < this.lapCount) {
                                this.showLap = true;
                                this.lap++;
                            } else {
                                if (this.shotsFired != 0) {
                                    this.accuracy = (short) (100 * this.accuracy / this.shotsFired);
                                } else {
                                    this.accuracy = 0;
                                }
                                if (this.frame / 10 - 4 != 0) {
                                    this.distance /= this.frame / 10 - 4;
                                }
                                this.distance *= 4;
                                if (this.distance < 0) {
                                    this.distance = 0;
                                }
                                // A career kill race finished with too few kills goes straight to
                                // the lost screen without the finish sequence.
                                if (this.raceType == 3 && this.careerMode
                                        && kills < this.killGoal) {
                                    if (soundOn == 1) {
                                        playSound(5);
                                    }
                                    this.screenState = 5;
                                    break;
                                }
                                // raceOver stops further collision and time bonuses and starts
                                // finishTimer. The finish banner appears after 10 ticks and the
                                // victory screen after 20.
                                this.raceOver = true;
                                this.raceStarted = false;
                                this.newSegment = false;
                            }
                        }
                    }
                    // Adds a pending gate bonus once, 5 ticks after the gate; -1 and lower mean
                    // nothing is pending. After the race is over the pending bonus is dropped.
                    if (this.bonusDelay == 0 && !this.raceOver) {
                        this.timeLeft += this.timeBonus;
                        this.bonusDelay = -1;
                    } else {
                        this.bonusDelay--;
                    }
                    // Fires the record's event with its first three fields and restarts the
                    // distance for this record.
                    if (this.newSegment) {
                        this.segmentDistance = 0;
                        this.triggerEvent(trackEvents[0 + this.segmentIndex],
                                trackEvents[1 + this.segmentIndex],
                                trackEvents[2 + this.segmentIndex]);
                        this.newSegment = false;
                    }
                    // The lap banner lasts 16 ticks; paint shows it only while lapBlink is above
                    // 8.
                    if (this.showLap) {
                        this.lapBlink++;
                        if (this.lapBlink > 15) {
                            this.lapBlink = 0;
                            this.showLap = false;
                        }
                    }
                    // Frees the in-game sprite sheet and SpriteLoader.pixels before loading the
                    // two victory images, so the larger buffer fits in memory.
                    if (this.raceOver) {
                        this.finishTimer++;
                        if (this.finishTimer > 20) {
                            SpriteLoader.bitmaps[32] = null;
                            SpriteLoader.pixels = null;
                            System.gc();
                            SpriteLoader.pixels = new short[5500];
                            this.loader.loadImage(15, "/diable", 8);
                            this.loader.loadImage(32, "/victory", 8);
                            if (soundOn == 1) {
                                playSound(12);
                            }
                            this.screenState = 6;
                            // Saving maxStage one higher stores the unlock of the next stage while
                            // the in-memory value stays. For single races, the victory key handler
                            // raises it in memory.
                            if (this.stage == this.maxStage) {
                                this.maxStage++;
                                this.saveProgress();
                                this.maxStage--;
                            } else {
                                this.saveProgress();
                            }
                            // Puts back the level 8 that saveProgress turned into -1.
                            if (this.levelIndex == -1) {
                                this.levelIndex = 8;
                            }
                            break;
                        }
                    }
                    // While nitro burns, fuel drains to 50 and the gauge fills by one every 2
                    // ticks. Past 32, that is about 66 ticks, the charge is spent and the top
                    // speed starts falling back.
                    if (nitroActive) {
                        this.nitroTicks++;
                        if (this.player.fuel > 50) {
                            this.player.fuel--;
                        }
                        if (this.nitroTicks % 2 == 0) {
                            this.nitroGauge++;
                        }
                        if (this.nitroGauge > 32) {
                            this.nitroGauge = 0;
                            nitroCooldown = true;
                            nitroActive = false;
                            hasNitro = false;
                        }
                    } else {
                        // Without nitro, fuel is held at 52.
                        this.player.fuel = 52;
                    }
                    // Lowers the nitro top speed one per tick. For car 0, 69 reaches 38 after 31
                    // ticks, which is below the base 39, and the cooldown ends.
                    if (nitroCooldown) {
                        this.player.maxSpeed--;
                        if (this.carType == 0) {
                            if (this.player.maxSpeed < 39) {
                                nitroCooldown = false;
                            }
                        } else if (this.player.maxSpeed < 47) {
                            nitroCooldown = false;
                        }
                    }
                    // A flying shot rises 6 pixels per tick and drifts with the road bend. The
                    // shift rounds toward minus infinity: curve -900 gives -10 >> 4 = -1, so the
                    // shot moves 1 right, while +900 gives 10 >> 4 = 0.
                    if (this.shotActive) {
                        this.shotTicks++;
                        this.shotY -= 6;
                        this.shotX -= this.curve / 90 >> 4;
                        // The frame goes 0, 2, 4 at every third tick.
                        if (this.shotTicks % 3 == 0 && this.shotFrame < 3) {
                            this.shotFrame += 2;
                        }
                        // After the camera view has changed since firing, the shot follows the
                        // car's sideways movement by the full difference, keeping it on the same
                        // road position.
                        if (this.shotAnchor - this.player.lateralPos > 1 && this.shotView != this.targetView) {
                            this.shotX -= this.shotAnchor - this.player.lateralPos;
                            this.shotAnchor = this.player.lateralPos;
                        } else if (this.shotAnchor - this.player.lateralPos < -1 && this.shotView != this.targetView) {
                            this.shotX += this.player.lateralPos - this.shotAnchor;
                            this.shotAnchor = this.player.lateralPos;
                        }
                        // Above y 10 the shot is gone and can be fired again.
                        if (this.shotY < 10) {
                            this.shotActive = false;
                            this.shotTicks = 0;
                            this.shotFrame = 0;
                        } else if (this.rival.r_state != 2) {
                            // Box of the rival as drawn, using the same projection as paint:
                            // centre x plus skidShift, and bottom at r_y × 2 / 5 + 71 plus half
                            // the sprite height. The shot is 11 pixels wide and hits when it
                            // overlaps horizontally and has reached above that bottom.
                            int rivalLeft = this.rival.r_x + skidShift - SpriteLoader.bitmapInfo[(17 + this.rival.r_frame) * 3] / 2;
                            int rivalBottom = this.rival.r_y * 2 / 5 + 71 + SpriteLoader.bitmapInfo[(17 + this.rival.r_frame) * 3 + 1] / 2;
                            int shotLeft = this.originX + this.shotX;
                            int shotTop = this.originY + this.shotY;
                            if (shotLeft + 11 > rivalLeft && shotLeft < rivalLeft + SpriteLoader.bitmapInfo[(17 + this.rival.r_frame) * 3] && shotTop < rivalBottom) {
                                this.rival.crash = true;
                                // Destroying the rival in a bomb race also resets the bomb.
                                if (this.raceType == 2) {
                                    resetBomb();
                                }
                                if (soundOn == 1) {
                                    playSound(20);
                                }
                                kills++;
                                this.rival.r_drift = 0;
                                this.accuracy++;
                                this.hits++;
                                this.shotActive = false;
                                this.shotTicks = 0;
                                this.shotFrame = 0;
                            }
                        }
                    }
                    // With no ammo left, the ammo display slides out one pixel per tick until -19.
                    if (this.ammo == 0 && this.ammoSlide > -19) {
                        this.ammoSlide--;
                    }
                    // Bomb race: after bombDelay the bomb appears on the player's car, drops onto
                    // the roof and bounces, and every 16 frames bombTimer counts down from 10.
                    if (this.raceType == 2) {
                        if (this.bombCooldown > 0) {
                            this.bombCooldown--;
                        }
                        if (bombDelay <= 0 && bombState == 0) {
                            bombState = 1;
                        }
                        // The bomb falls with speed growing to 8 until it reaches playerY - 7.
                        // From then on each tick snaps it to rest and reverses half its speed.
                        // Traced from 8: -4, 2, -1, 1, 0, after which it stays.
                        if (bombState == 1 && bombLanded < 2) {
                            if (bombY < this.player.playerY - 7
                                    && bombLanded == 0) {
                                bombFalling = 1;
                                if (bombVelocity < 8) {
                                    bombVelocity++;
                                }
                            } else {
                                bombFalling = 0;
                                bombLanded = 1;
                                bombY = (short) (this.player.playerY - 7);
                                bombVelocity = (short) (-(bombVelocity >> 1));
                            }
                            bombY += bombVelocity;
                            if (bombVelocity == 0) {
                                bombLanded = 1;
                            }
                        }
                        // With bombTimer at 0 and the bomb on the player, the car explodes, and
                        // this repeats every 16 frames while that holds. With the bomb on the
                        // rival, the rival is destroyed instead, scoring a kill and resetting the
                        // bomb.
                        if (this.frame % 16 == 0 && bombState != 0) {
                            if (bombTimer > 0) {
                                bombTimer--;
                            } else if (bombState == 1) {
                                this.player.driveState = 2;
                                if (soundOn == 1) {
                                    playSound(20);
                                }
                            } else if (bombState == 2) {
                                kills++;
                                this.rival.crash = true;
                                if (soundOn == 1) {
                                    playSound(20);
                                }
                                resetBomb();
                            }
                        }
                        // The delay to the next bomb only runs while no bomb is out.
                        if (bombState == 0) {
                            bombDelay--;
                        }
                    }
                    // Eases curve toward targetCurve by the speed, without overshoot. At speed 30,
                    // going from 0 to 900 takes 30 ticks.
                    if (this.curve > this.targetCurve) {
                        this.curve -= this.player.speed;
                        if (this.curve < this.targetCurve) {
                            this.curve = this.targetCurve;
                        }
                    } else if (this.curve < this.targetCurve) {
                        this.curve += this.player.speed;
                        if (this.curve > this.targetCurve) {
                            this.curve = this.targetCurve;
                        }
                    }
                    for (int i = 0; i < 2; i++) {
                        if (this.opponents[i].r_state != 2) {
                            this.opponents[i].update();
                            // Collisions are tested only after the intro, when hitCooldown is 0,
                            // when the player is low enough on screen (playerY 50 or more) and
                            // against objects that have not crashed.
                            if (this.hitCooldown == 0 && this.raceStarted && this.player.playerY >= 50 && !this.opponents[i].crash) {
                                this.checkCollision(this.opponents[i]);
                            }
                        }
                        // Keeps the ramp position in step with an opponent of type 100.
                        if (this.opponents[i].r_type == 100) {
                            this.rampX = this.opponents[i].r_x;
                            this.rampY = this.opponents[i].r_y;
                        }
                    }
                    if (this.hitFlash > 0) {
                        this.hitFlash++;
                        if (this.hitFlash > 20) {
                            this.hitFlash = 0;
                        }
                    }
                    // A finished rival is parked as free (r_state 2) instead of being updated.
                    if (!this.rival.finished) {
                        if (this.rival.r_state != 2) {
                            this.rival.update();
                        }
                    } else {
                        this.rival.r_state = 2;
                    }
                    // If the rival disappears while carrying the bomb, it still counts as a kill
                    // and the bomb resets.
                    if (this.rival.r_state == 2 && bombState == 2) {
                        kills++;
                        resetBomb();
                    }
                    this.player.update();
                    // When the player asks for it, opponents and the rival get a second update in
                    // the same tick.
                    if (this.player.updateExtra) {
                        for (int i = 0; i < 2; i++) {
                            if (this.opponents[i].r_state != 2) {
                                this.opponents[i].update();
                            }
                        }
                        if (this.rival.r_state != 2) {
                            this.rival.update();
                        }
                    }
                    // Clears the collision result before checkRival, which may set 5, 6 or 7 for
                    // the next tick's checks.
                    this.hitKind = -1;
                    this.checkRival();
                    // serviceRepaints makes paint run now. paint also advances the camera blend,
                    // stripes, sky scroll and tunnel, so those move once per tick.
                    this.repaint();
                    this.serviceRepaints();
                    // Samples the speed every 10 frames for the average computed at race end.
                    if (this.frame % 10 == 0) {
                        this.distance += this.currentSpeed;
                    }
                    this.frame++;
                    // Advances the scroll and the track distance by speed band, speed / 10. Below
                    // 10 nothing moves. Band 1 advances every other tick, band 2 by 1, band 3 by
                    // 2, and 4 or more by 3. Only bands 3 and up run the rival and pickup timers.
                    if (this.raceStarted) {
                        if (this.currentSpeed / 10 == 1) {
                            if (this.oddFrame == 0) {
                                this.scrollPhase++;
                                this.segmentDistance++;
                            }
                        } else if (this.currentSpeed / 10 == 2) {
                            this.scrollPhase++;
                            this.segmentDistance++;
                        } else if (this.currentSpeed / 10 == 3) {
                            this.scrollPhase += 3;
                            this.segmentDistance += 2;
                            if (this.rival.r_state == 2) {
                                this.rivalTimer--;
                            }
                            this.pickupTimer -= 2;
                        } else if (this.currentSpeed / 10 >= 4) {
                            this.scrollPhase += 2;
                            this.segmentDistance += 3;
                            if (this.rival.r_state == 2) {
                                this.rivalTimer--;
                            }
                            this.pickupTimer -= 3;
                        }
                        this.scrollPhase = this.scrollPhase % 4;
                        // Bomb races do not use the race clock; bombTimer replaces it.
                        if (this.raceType != 2) {
                            this.timeLeft--;
                        }
                        if (this.timeLeft < 0) {
                            this.timeLeft = 0;
                        }
                        this.hitCooldown--;
                        this.bumpCooldown--;
                        if (this.hitCooldown < 0) {
                            this.hitCooldown = 0;
                        }
                        if (this.bumpCooldown < 0) {
                            this.bumpCooldown = 0;
                        }
                    }
                    // Busy-waits with yields until 50 ms have passed since the last tick, so races
                    // run at about 20 ticks per second whatever the paint time.
                    while (System.currentTimeMillis() - this.lastTick < 50L) {
                        Thread.yield();
                    }
                    this.lastTick = System.currentTimeMillis();
                    break;
                // Pause panel: grows the panel and wraps selection between its three rows.
                case 2:
                    if (this.panelWidth < 115) {
                        this.panelWidth += 8;
                    }
                    if (this.panelHeight < 124) {
                        this.panelHeight += 4;
                    }
                    if (this.panelHeight > 124) {
                        this.panelHeight = 124;
                    }
                    if (this.selection > 2) {
                        this.selection = 0;
                    } else if (this.selection < 0) {
                        this.selection = 2;
                    }
                    this.repaint();
                    try {
                        Thread.sleep(0L);
                    } catch (Exception e) {
                    }
                    break;
                // Loads one resource per pass with a repaint in between, so the loading bar
                // advances. After 38 sprites plus one pass per sound, it loads the logo and opens
                // the title.
                case 4:
                    System.gc();
                    this.loader.loadById(this.loadIndex);
                    this.repaint();
                    this.serviceRepaints();
                    this.loadIndex++;
                    if (this.loadIndex == 38 + soundCount) {
                        System.gc();
                        this.loader.loadImage(13, "/logo_sd", 4);
                        this.screenState = 0;
                        if (soundOn == 1) {
                            playSound(13);
                        }
                        this.logoSlide = -29;
                    }
                    try {
                        Thread.sleep(0L);
                    } catch (Exception e) {
                    }
                    break;
                case 5:
                    if (this.panelWidth < 115) {
                        this.panelWidth += 8;
                    }
                    if (this.panelHeight < 124) {
                        this.panelHeight += 4;
                    }
                    if (this.panelHeight > 124) {
                        this.panelHeight = 124;
                    }
                    if (this.careerMode) {
                        this.menuLines[0] = resultLines[3 + this.levelIndex * 3];
                        this.menuLines[1] = resultLines[4 + this.levelIndex * 3];
                        this.menuLines[2] = resultLines[5 + this.levelIndex * 3];
                    } else if (!this.player.finished) {
                        this.menuLines[0] = resultLines[0];
                        this.menuLines[1] = resultLines[1];
                        this.menuLines[2] = resultLines[2];
                    } else {
                        this.menuLines[0] = resultLines[3];
                        this.menuLines[1] = resultLines[4];
                        this.menuLines[2] = resultLines[5];
                    }
                    this.repaint();
                    // Sleeps out the rest of a 50 ms frame.
                    if (System.currentTimeMillis() - this.frameStart < 50L) {
                        try {
                            Thread.sleep(50L
                                    - (System.currentTimeMillis() - this.frameStart));
                        } catch (Exception e) {
                        }
                    }
                    break;
                // Victory screen: grows the panel and advances the letter wave two steps per pass.
                case 6:
                    if (this.panelWidth < 128) {
                        this.panelWidth += 4;
                    }
                    if (this.panelHeight < 124) {
                        this.panelHeight += 4;
                    }
                    if (this.panelHeight > 124) {
                        this.panelHeight = 124;
                    }
                    this.wavePhase += 2;
                    if (this.wavePhase > 63) {
                        this.wavePhase = 0;
                    }
                    this.repaint();
                    if (System.currentTimeMillis() - this.frameStart < 50L) {
                        try {
                            Thread.sleep(50L
                                    - (System.currentTimeMillis() - this.frameStart));
                        } catch (Exception e) {
                        }
                    }
                    break;
                // Menu pages: refreshes the money text and the rows of the current subMenu every
                // pass, and grows the panel by 11 × 5 per pass until it is fully open.
                case 7:
                    this.moneyText = Integer.toString(this.money);
                    if (this.panelWidth < 115) {
                        this.panelWidth += 11;
                    }
                    if (this.panelHeight < 124) {
                        this.panelHeight += 5;
                    }
                    if (this.panelHeight > 124) {
                        this.panelHeight = 124;
                    }
                    this.shopLayout = false;
                    switch (this.subMenu) {
                        case -1:
                            this.menuLines[0] = "";
                            this.menuLines[1] = "";
                            this.menuLines[2] = "";
                            break;

                        // Main menu with five rows (0..4). Rows 4 and 5 hold the sound and
                        // key-layout values drawn beside rows 2 and 3.
                        case 0:
                            this.menuMaxIndex = 4;
                            this.menuLines[0] = "";
                            this.menuLines[1] = "";
                            this.menuLines[2] = "";
                            this.menuLines[3] = "";
                            this.menuLines[6] = "";
                            if (soundOn == 1) {
                                this.menuLines[4] = "";
                            } else {
                                this.menuLines[4] = "";
                            }
                            if (this.swapKeys) {
                                this.menuLines[5] = "";
                            } else {
                                this.menuLines[5] = "";
                            }
                            break;
                        // Career start page with three rows; the second row text is set here.
                        case 1:
                            this.menuMaxIndex = 2;
                            this.menuLines[0] = "";
                            this.menuLines[1] = "\u65b0\u7684\u804c\u4e1a\u751f\u6daf";
                            this.menuLines[2] = "";
                            break;
                        // Career hub. After 3 seconds it becomes ready and plays sound 11 once,
                        // and only then does its first row lead to level choice.
                        case 2:
                            if (this.statusReady != 1
                                    && System.currentTimeMillis() > this.menuWaitStart + 3000L) {
                                this.statusReady = 1;
                                if (soundOn == 1) {
                                    playSound(11);
                                }
                            }
                            if (this.statusTicks == 50) {
                                this.statusReady = 1;
                                if (soundOn == 1) {
                                    playSound(11);
                                }
                            }
                            this.menuMaxIndex = 2;
                            if (this.statusReady != 1) {
                                this.menuLines[0] = "";
                            } else {
                                this.menuLines[0] = "";
                            }
                            this.menuLines[1] = "";
                            this.menuLines[2] = "";
                            break;
                        // Shop with four rows: car, ammo, nitro, back. Prices show beside the
                        // first three, and the car price goes blank once the car is bought.
                        case 3:
                            this.shopLayout = true;
                            this.menuMaxIndex = 3;
                            if (this.purchasedTier == 0) {
                                this.menuLines[0] = "";
                                this.menuPrices[0] = "$1600";
                            } else {
                                this.menuPrices[0] = " ";
                                if (this.carVariant == 1) {
                                    this.menuLines[0] = "";
                                } else {
                                    this.menuLines[0] = "";
                                }
                            }
                            this.menuLines[1] = "";
                            this.menuPrices[1] = "$300";
                            this.menuLines[2] = "";
                            this.menuPrices[2] = "$300";
                            this.menuLines[3] = "";
                            // Money text for the shop's lower panel.
                            this.menuLines[5] = new StringBuffer().append("").append(this.money).toString();
                            break;
                        // Level choice page. paint picks its icon from levelIndex % 3, the same
                        // way as the lost screen.
                        case 4:
                            this.menuMaxIndex = 1;
                            if (this.levelIndex % 3 == 0 || this.levelIndex == 8) {
                                this.menuLines[0] = "";
                            } else if (this.levelIndex % 3 == 1) {
                                this.menuLines[0] = "";
                            } else if (this.levelIndex % 3 == 2) {
                                this.menuLines[0] = "";
                            }
                            this.menuLines[1] = "";
                            this.menuLines[2] = "";
                            break;
                        // Story page: the four story lines of the current level and two buttons.
                        // redrawMenu makes the next paint skip the arrow.
                        case 5:
                            this.menuMaxIndex = 2;
                            this.menuLines[0] = storyLines[0 + this.levelIndex * 4];
                            this.menuLines[1] = storyLines[1 + this.levelIndex * 4];
                            this.menuLines[2] = storyLines[2 + this.levelIndex * 4];
                            this.menuLines[3] = storyLines[3 + this.levelIndex * 4];
                            this.menuLines[4] = "";
                            this.menuLines[5] = "";
                            this.redrawMenu = false;
                            break;
                        // Briefing page. A career uses the level's three lines, a single race the
                        // lines for stages 1..3 or for stage 4.
                        case 6:
                            if (this.careerMode) {
                                this.menuLines[0] = briefingLines[3 + this.levelIndex * 3];
                                this.menuLines[1] = briefingLines[4 + this.levelIndex * 3];
                                this.menuLines[2] = briefingLines[5 + this.levelIndex * 3];
                            } else if (this.stage < 4) {
                                this.menuLines[0] = briefingLines[0];
                                this.menuLines[1] = briefingLines[1];
                                this.menuLines[2] = briefingLines[2];
                            } else {
                                this.menuLines[0] = briefingLines[31];
                                this.menuLines[1] = briefingLines[32];
                                this.menuLines[2] = briefingLines[33];
                            }
                            break;
                        default:
                            break;
                    }
                    this.repaint();
                    break;

                // Stage select. While drawX is 0, run advances the carousel and arrows; while it
                // is 1, it grows a small panel instead.
                case 8:
                    if (resetMenu) {
                        resetMenu = false;
                        this.selection = 0;
                        this.panelHeight = 0;
                        this.panelWidth = 0;
                    }
                    if (this.drawX == 0) {
                        this.updateMenuSlide();
                        this.wavePhase += 4;
                        if (this.wavePhase > 63) {
                            this.wavePhase = 0;
                        }
                        switch (this.stage) {
                            case 1:
                                this.stageName = "";
                                this.stageDifficulty = "";
                                this.stageLevels = "";
                                break;
                            case 2:
                                this.stageName = "";
                                this.stageDifficulty = "";
                                this.stageLevels = "";
                                break;
                            case 3:
                                this.stageName = "";
                                this.stageDifficulty = "";
                                this.stageLevels = "";
                                break;
                            case 4:
                                this.stageName = "";
                                this.stageDifficulty = "";
                                this.stageLevels = "";
                                break;
                            default:
                                break;
                        }
                    } else if (this.drawX == 1) {
                        if (this.panelWidth < 115) {
                            this.panelWidth += 8;
                        }
                        if (this.panelHeight < 44) {
                            this.panelHeight += 4;
                        }
                    }
                    this.repaint();
                    if (System.currentTimeMillis() - this.frameStart < 50L) {
                        try {
                            Thread.sleep(50L
                                    - (System.currentTimeMillis() - this.frameStart));
                        } catch (Exception e) {
                        }
                    }
                    break;

                // Career prize or ending. subMenu 1 is turned into the prize page (2), and 0 is
                // the ending text.
                case 9:
                    if (this.panelWidth < 115) {
                        this.panelWidth += 8;
                    }
                    if (this.panelHeight < 124) {
                        this.panelHeight += 4;
                    }
                    if (this.panelHeight > 124) {
                        this.panelHeight = 124;
                    }
                    if (this.subMenu == 1) {
                        this.subMenu = 2;
                    }
                    if (this.subMenu == 0) {
                        this.menuLines[0] = "";
                        this.menuLines[1] = "\u4f60\u7ec8\u4e8e\u6210\u4e3a\u4e86";
                        this.menuLines[2] = "";
                        this.menuLines[3] = " ";
                        this.menuLines[4] = "\u4f60\u662f\u6700\u4f1f\u5927\u7684";
                        this.menuLines[5] = "";
                    } else if (this.subMenu == 2) {
                        this.menuLines[0] = "";
                        if (this.levelIndex < 8) {
                            this.menuLines[1] = "";
                            // Prize text such as "$ 500 !" for level 3 (prizeTable 5 × 100).
                            this.menuLines[2] = new StringBuffer().append("$ ").append(Integer.toString(this.prizeTable[this.levelIndex] * 100)).append(" !").toString();
                        } else {
                            this.menuLines[1] = "";
                            this.menuLines[2] = "";
                        }
                    }
                    this.repaint();
                    try {
                        Thread.sleep(0L);
                    } catch (Exception e) {
                    }
                    break;

                case 10:
                    if (this.panelWidth < 115) {
                        this.panelWidth += 8;
                    }
                    if (this.panelHeight < 124) {
                        this.panelHeight += 4;
                    }
                    if (this.panelHeight > 124) {
                        this.panelHeight = 124;
                    }
                    if (this.selection > 22) {
                        this.selection = 0;
                    } else if (this.selection < 0) {
                        this.selection = 22;
                    }

                    for (int idx = 0; idx < 5; idx++) {
                        int line = this.selection + idx;
                        if (line > 22) {
                            line -= 23;
                        }
                        this.menuLines[idx] = helpLines[line];
                    }

                    this.repaint();
                    if (System.currentTimeMillis() - this.frameStart < 50L) {
                        try {
                            Thread.sleep(50L - (System.currentTimeMillis() - this.frameStart));
                        } catch (Exception ex) {
                        }
                    }
                    break;

                // Statistics: reduces a large distance and formats distance, kills and the
                // accuracy percentage into rows 1..3.
                case 11:
                    if (this.panelHeight < 124) {
                        this.panelHeight += 4;
                    }
                    if (this.panelHeight > 124) {
                        this.panelHeight = 124;
                    }
                    // Runs every pass, so the value is divided again while it is above 1000: 4560
                    // becomes 456 on the first pass.
                    if (this.distance > 1000) {
                        this.distance /= 10;
                    }
                    this.menuLines[0] = "";
                    this.menuLines[1] = new StringBuffer().append("").append(Integer.toString(this.distance)).append("").toString();
                    this.menuLines[2] = new StringBuffer().append("").append(Integer.toString(kills)).toString();
                    this.menuLines[3] = new StringBuffer().append("").append(Integer.toString(this.accuracy)).append("%").toString();
                    this.repaint();
                    if (System.currentTimeMillis() - this.frameStart < 50L) {
                        try {
                            Thread.sleep(50L - (System.currentTimeMillis() - this.frameStart));
                        } catch (Exception e) {
                        }
                    }
                    break;

                // Counts idle passes and repaints every 50 ms until any key ends the game.
                case 13:
                    this.idleTicks++;
                    this.repaint();
                    try {
                        Thread.sleep(50L);
                    } catch (Exception e) {
                    }
                    break;

                // Credits: wraps selection over 0..46 and shows five consecutive lines like help.
                case 14:
                    if (this.panelHeight < 124) {
                        this.panelHeight += 4;
                    }
                    if (this.panelHeight > 124) {
                        this.panelHeight = 124;
                    }
                    if (this.selection > 46) {
                        this.selection = 0;
                    } else if (this.selection < 0) {
                        this.selection = 46;
                    }

                    for (int idx = 0; idx < 5; idx++) {
                        int line = this.selection + idx;
                        if (line > 46) {
                            line -= 47;
                        }
                        this.menuLines[idx] = creditLines[line];
                    }

                    this.repaint();
                    if (System.currentTimeMillis() - this.frameStart < 50L) {
                        try {
                            Thread.sleep(50L - (System.currentTimeMillis() - this.frameStart));
                        } catch (Exception e) {
                        }
                    }
                    break;
                case 15:
                    this.splashStarted = true;
                    // The splash images are created on the first pass only; failures are ignored,
                    // and paint tests them for null.
                    if (loadStep == 0) {
                        try {
                            splashLogo = Image.createImage("");
                            splashBottom = Image.createImage("");
                            splashTop = Image.createImage("");
                        } catch (Exception e) {
                        }
                    }
                    if (loadStep < 100) {
                        this.repaint();
                        this.serviceRepaints();
                    }

                    // After 100 steps of about 10 ms each, the splash frees its images and
                    // switches to loading.
                    if (loadStep == 100) {
                        this.screenState = 4;
                        splashLogo = null;
                        splashBottom = null;
                        splashTop = null;
                        loadStep = 0;
                        System.gc();
                        break;
                    }
                    try {
                        Thread.sleep(10L);
                    } catch (Exception e) {
                    }
                    loadStep++;
                    break;
                default:
                    break;
            }
            // A keyLock set by keyPressed restarts the 50-pass input delay here, and the delay
            // counter then climbs by one per pass.
            if (this.keyLock) {
                this.keyDelay = 0;
                this.keyLock = false;
            }
            if (this.keyDelay < 50) {
                this.keyDelay++;
            }
        }
        this.releaseAll();
        this.midlet.destroyApp(false);
    }

    /**
     * Draws hintLines[index] centred near the top: a black copy one pixel lower right, then a face
     * in white or red by flashPhase. It advances the shared flashPhase, so several flashing texts
     * in one frame flash faster.
     */
    public void drawMessage(int index) {
        this.screenGraphics.setClip(0, 0, 128, 128);
        this.screenGraphics.setColor(0);
        this.screenGraphics.drawString(hintLines[index], 64, 24, 17);
        this.flashPhase++;
        if (this.flashPhase >= 6) {
            this.flashPhase = 0;
        }
        if (this.flashPhase < 3) {
            this.screenGraphics.setColor(16777215);
        } else if (this.flashPhase < 6) {
            this.screenGraphics.setColor(16711680);
        }
        this.screenGraphics.drawString(hintLines[index], 63, 23, 17);
    }

    /**
     * Draws the screen for screenState from the fields run and keyPressed maintain. Nothing is
     * drawn before the splash starts or while another paint is running. Except in the title and
     * race states, it starts from a white 128×128 area. The race branch also moves the camera,
     * skid, stripe, sky and tunnel state, so its timing depends on being called once per tick.
     */
    protected void paint(Graphics g) {
        if (!this.painting && this.splashStarted) {
            this.screenGraphics = g;
            this.screenGraphics.setFont(Font.getFont(0, 0, Font.SIZE_SMALL));
            this.screenGraphics.setClip(0, 0, 128, 128);
            // The title and race paint their whole area themselves.
            if (this.screenState != 1 && this.screenState != 0) {
                this.screenGraphics.setColor(16777215);
                this.screenGraphics.fillRect(0, 0, 128, 128);
            }
            this.painting = true;
            switch (this.screenState) {
                // Title: two halves of the logo sprite close toward each other as logoSlide grows.
                // The second half uses manipulation 8192, the DirectGraphics horizontal-flip
                // value, which is reset to 0 afterwards so later sprites are unaffected.
                case 0:
                    if (this.logoSlide < 56) {
                        this.screenGraphics.setColor(0);
                        this.screenGraphics.fillRect(0, 0, 128, 128);
                        SpriteLoader.drawSprite(this.screenGraphics, 36, this.logoSlide + 3, 32, this.logoSlide + 3, 32, 74, 57);
                        SpriteLoader.manipulation = 8192;
                        SpriteLoader.drawSprite(this.screenGraphics, 36, 56 - this.logoSlide - 3, 32, 56 - this.logoSlide - 3, 32, 74, 57);
                        SpriteLoader.manipulation = 0;
                    } else {
                        this.screenGraphics.setColor(-16777216);
                        this.screenGraphics.fillRect(0, 0, 128, 128);
                        SpriteLoader.drawSprite(this.screenGraphics, 36, this.logoSlide + 3, 32, this.logoSlide + 3, 32, 74, 57);
                        SpriteLoader.manipulation = 8192;
                        SpriteLoader.drawSprite(this.screenGraphics, 36, 56 - this.logoSlide - 3, 32, 56 - this.logoSlide - 3, 32, 74, 57);
                        SpriteLoader.manipulation = 0;
                    }
                    // Once the panel has slid in and the logo is nearly closed, draws the title
                    // picture, the current choice and arrows that bob with sinTable[wavePhase] >>
                    // 5, up to ±4 pixels.
                    if (this.panelWidth >= 0 && this.logoSlide >= 46) {
                        SpriteLoader.drawSprite(this.screenGraphics, 13, 13, 45, 0, 45, 128, 128);
                        if (this.slideState >= 0) {
                            this.screenGraphics.setColor(241, 132, 21);
                            this.screenGraphics.setFont(Font.getFont(32, 0, Font.SIZE_SMALL));
                            switch (this.titleSel) {
                                case 0:
                                    this.screenGraphics.drawString("", 62, 104, 17);
                                    break;
                                case 1:
                                    this.screenGraphics.drawString("", 62, 104, 17);
                                    break;
                                case 2:
                                    this.screenGraphics.drawString("", 62, 104, 17);
                                    break;
                                case 3:
                                    this.screenGraphics.drawString("", 62, 104, 17);
                                    break;
                                default:
                                    break;
                            }
                            SpriteLoader.drawSprite(this.screenGraphics, 9, -11 - (this.sinTable[this.wavePhase] >> 5), 69, -11 - (this.sinTable[this.wavePhase] >> 5) + 39, 105, 10, 9);
                            SpriteLoader.manipulation = 8192;
                            SpriteLoader.drawSprite(this.screenGraphics, 9, 51 + (this.sinTable[this.wavePhase] >> 5), 69, 51 + (this.sinTable[this.wavePhase] >> 5) + 39, 105, 10, 9);
                            SpriteLoader.manipulation = 90;
                            SpriteLoader.drawSprite(this.screenGraphics, 9, -38, 83, 1, 119, 10, 9);
                            SpriteLoader.manipulation = 0;
                        }
                    }
                    break;

                // Race frame: background and sky, the striped road built row by row in lineBuffer,
                // tunnel shapes and roadside, then track objects, the rival, the player car, and
                // the HUD on top.
                case 1: {
                    // During the intro the whole area starts white; the scene then slides up 5/3
                    // pixel per frame.
                    if (this.frame < 40) {
                        this.screenGraphics.setColor(255, 255, 255);
                        this.screenGraphics.fillRect(0, 0, 128, 128);
                    }
                    // Updates the rows from curve and the car position before anything uses them.
                    this.updateCamera();
                    // The horizon target is 0 for view 1, up to +6 for view 0 and down to -6 for
                    // view 2, scaled by viewBlend / 390: a blend of 1170 gives 3.
                    int targetShift = Math.min(6, this.viewBlend / 390);
                    if (this.targetView == 1) {
                        targetShift = 0;
                    } else if (this.targetView == 2) {
                        targetShift = -targetShift;
                    }
                    if (this.horizonShift > targetShift) {
                        this.horizonShift--;
                    } else if (this.horizonShift < targetShift) {
                        this.horizonShift++;
                    }
                    // Steering into a sharp bend, with |curve| above 720, makes the car skid
                    // outward. curve -900 moves lateralPos by -(-12 >> 2) = +3 per frame, and
                    // skidShift grows one per frame to at most 4 + 180 × 10 / 280 = 10.
                    this.player.steering = false;
                    if (this.steerLeft == 1 && this.player.speed > 0 && this.curve < -720) {
                        this.player.lateralPos -= this.curve / 70 >> 2;
                        skidShift++;
                        int max = 4 + (Math.abs(this.curve) - 720) * 10 / 280;
                        if (skidShift > max) {
                            skidShift = max;
                        }
                        // In a tunnel the skid is stopped 4 pixels inside the wall.
                        if (this.inTunnel
                                && this.player.lateralPos > this.rowLeft[59]
                                + this.rowWidth[59]) {
                            this.player.lateralPos = (short) (this.rowLeft[59]
                                    + this.rowWidth[59] - 4);
                        }
                        this.player.steering = true;
                        // Starts the looping skid sound once per skid.
                        if (!this.player.skidSound) {
                            if (soundOn == 1) {
                                playSound(10);
                            }
                            this.player.skidSound = true;
                        }
                    } else if (this.steerRight == 1 && this.player.speed > 0
                            && this.curve > 720) {
                        this.player.lateralPos -= this.curve / 70 >> 2;
                        skidShift--;
                        int max = 4 + (Math.abs(this.curve) - 720) * 10 / 280;
                        if (skidShift < -max) {
                            skidShift = -max;
                        }
                        if (this.inTunnel
                                && this.player.lateralPos < this.rowLeft[59]) {
                            this.player.lateralPos = (short) (this.rowLeft[59] + 4);
                        }
                        this.player.steering = true;
                        if (!this.player.skidSound) {
                            if (soundOn == 1) {
                                playSound(10);
                            }
                            this.player.skidSound = true;
                        }
                    } else {
                        // Without a skid, the scene offset returns toward 0 by 2 per frame and the
                        // skid sound stops.
                        if (skidShift > 1) {
                            skidShift -= 2;
                        } else if (skidShift < -1) {
                            skidShift += 2;
                        } else {
                            skidShift = 0;
                        }
                        if (this.player.skidSound) {
                            this.player.skidSound = false;
                            this.stopSound();
                        }
                    }
                    // Row of stripeRuns used for this frame, from the phase modulo 64.
                    int idx = this.stripePhase % stripeRuns.length;
                    this.screenGraphics.setColor(this.levelColors[this.stage - 1]);
                    DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
                    // After the intro the sky colour fills down to 25 rows below the horizon. The
                    // 80-wide skyline tile is drawn three times from skyScroll to cover 128
                    // pixels.
                    if (this.frame > 40) {
                        int skyY = this.rowY[0] + 63 - this.horizonShift;
                        this.screenGraphics.fillRect(0, 0, 128, this.rowY[0] + 25 + 63);
                        SpriteLoader.drawSprite(this.screenGraphics, 10, -this.skyScroll, skyY, 0, skyY, 80 - this.skyScroll, 25);
                        SpriteLoader.drawSprite(this.screenGraphics, 10, 80 - this.skyScroll, skyY, 80 - this.skyScroll, skyY, 80, 25);
                        SpriteLoader.drawSprite(this.screenGraphics, 10, 160 - this.skyScroll, skyY, 160 - this.skyScroll, skyY, 80, 25);
                    } else {
                        this.screenGraphics.fillRect(0, 0, 128, this.rowY[0] + 25 + 128 - this.frame * 5 / 3);
                        directGraphics.drawPixels((short[]) SpriteLoader.bitmaps[10], true, 0, 80, 0, 128 - this.frame * 5 / 3, 80 - this.skyScroll, 25, 0, 4444);
                        directGraphics.drawPixels((short[]) SpriteLoader.bitmaps[10], true, 0, 80, 80 - this.skyScroll, 128 - this.frame * 5 / 3, 80 - this.skyScroll, 25, 0, 4444);
                    }
                    // Sky scroll follows the bend and the speed: curve 900 at speed 39 gives 35100
                    // / 3510 = 10 pixels, kept within 0..79.
                    this.skyScroll += this.curve * this.player.speed / 3510;
                    while (this.skyScroll < 0) {
                        this.skyScroll += 80;
                    }
                    while (this.skyScroll >= 80) {
                        this.skyScroll -= 80;
                    }
                    // The starting colour flips when the phase is in its second half, so the
                    // stripes alternate across the 64-row wrap.
                    int stripe = this.stripePhase >= stripeRuns.length ? 1 : 0;
                    // Road offset on screen: the centre 64 minus the car's sideways position, plus
                    // the skid shift.
                    int x = 64 - this.player.lateralPos + skidShift;
                    int y = 0;
                    int step = 0;
                    int runLeft;
                    // Skips leading zero runs and toggles the colour once per entry consumed, so
                    // rows that start with 0 begin one colour later.
                    do {
                        runLeft = stripeRuns[idx][step];
                        step++;
                        stripe = 1 - stripe;
                    } while (runLeft == 0);
                    int rampMid = 1;
                    int rampHalf = 1;
                    int rampStart;
                    int rampEnd;
                    // The ramp spans rows rampStart..2 × rampStart, with mid and half used for its
                    // bulge. For example, progress 14 with rowY values 0 and 50 gives rows
                    // 50..100, clipped by the drawn rows.
                    if (this.rampProgress != 0) {
                        int max = (this.rowY[59] - this.rowY[0]) * this.rampProgress / 14;
                        if (max < 0) {
                            max = 0;
                        }
                        if (max >= this.rowY.length) {
                            max = this.rowY.length - 1;
                        }
                        rampStart = max;
                        rampEnd = max * 20 / 10;
                        rampMid = (rampEnd + rampStart) / 2;
                        rampHalf = (rampEnd - rampStart) / 2;
                    } else {
                        rampStart = -1;
                        rampEnd = -1;
                    }
                    if (runLeft < stripeRuns[idx][step - 1] / 2) {
                        stripe = 1 - stripe;
                    }
                    // Draws at most 59 rows, and fewer when rowY[59] plus the horizon shift is
                    // smaller.
                    int maxY = this.rowY[59] + this.horizonShift;
                    if (maxY >= 60) {
                        maxY = 59;
                    }
                    short rowsDrawn = 0;
                    for (int ii = 0; ii < maxY; ii++) {
                        int width = this.rowWidth[ii];
                        // Edge lines are a sixteenth of the road width.
                        int edgeWidth = width >> 4;
                        int centerX = x + this.rowLeft[ii];
                        int sideColor = 0;
                        // Rows outside the tunnel span get the stage's two verge colours, chosen
                        // by the stripe parity. Rows inside it keep colour 0, the tunnel verge.
                        if (ii < tunnelStart || ii > tunnelEnd) {
                            sideColor = stripe + 2;
                            if (this.stage == 2) {
                                sideColor += 4;
                            } else if (this.stage == 3) {
                                sideColor += 6;
                            } else if (this.stage == 4) {
                                sideColor += 9;
                            }
                        }

                        // Three rows before the ramp use colour 10. Ramp rows widen by a bulge and
                        // the first one is white: stripe -3 + 4 selects colour 1. The real stripe
                        // is saved so the parity carries on afterwards.
                        int savedStripe = -1;
                        if (rampStart >= 0) {
                            if (ii < rampStart && ii >= rampStart - 3) {
                                savedStripe = stripe;
                                stripe = 6;
                            } else if (ii >= rampStart && ii <= rampEnd && rampHalf > 0) {
                                // Bulge size. For rampStart 10 and rampEnd 20 (mid 15, half 5),
                                // row 15 gets 3 + 3 = 6, so the road is 12 pixels wider there.
                                int rise = (rampEnd - ii) * 2 / 3;
                                int perspective;
                                if (ii <= rampMid) {
                                    perspective = rise + (3 - (rampMid - ii) * 3 / rampHalf);
                                } else {
                                    perspective = rise + (3 - (ii - rampMid) * 3 / rampHalf);
                                }
                                centerX -= perspective;
                                width += 2 * perspective;
                                edgeWidth = 2;
                                if (ii == rampStart) {
                                    savedStripe = stripe;
                                    stripe = -3;
                                } else {
                                    stripe = 0;
                                }
                            }
                        }

                        // Clamps the road span to the screen. An off-screen road yields left 128
                        // or right 0, so the row is all verge.
                        int left = (centerX > 0 ? centerX : 0);
                        int right = (centerX + width < 128 ? centerX + width : 128);
                        if (right < 0) {
                            right = 0;
                        }
                        int leftLen = left < 128 ? left : 128;
                        if (leftLen > 0) {
                            // Verge from the screen edge up to the road.
                            System.arraycopy(this.colorRows[sideColor], 0, this.lineBuffer, y, leftLen);
                        }
                        // Verge from the road's right edge to 128. When right is 0 the whole row
                        // is verge.
                        int rightLen = right > 0 ? 128 - right : 128;
                        if (rightLen > 0) {
                            System.arraycopy(this.colorRows[sideColor], 0, this.lineBuffer, y + right, rightLen);
                        }
                        if (right > 0) {
                            int mid = right - left;
                            if (mid > 0) {
                                System.arraycopy(this.colorRows[stripe + 4], 0, this.lineBuffer, y + left, mid);
                            }
                        }

                        // Restores the stripe parity after a ramp colour override.
                        if (savedStripe >= 0) {
                            stripe = savedStripe;
                        }
                        // White edge lines are drawn only on parity-0 rows, which turns them into
                        // dashes that move with the stripes.
                        if (stripe == 0) {
                            if (centerX + edgeWidth > 0 && left < 128) {
                                int len = centerX + edgeWidth - left;
                                if (centerX + edgeWidth > 128) {
                                    len = 128 - left;
                                }
                                System.arraycopy(this.colorRows[1], 0, this.lineBuffer, y + left, len);
                            }
                            int sideRight = centerX + width - edgeWidth;
                            if (right > 0 && sideRight < 128) {
                                if (sideRight < 0) {
                                    sideRight = 0;
                                }
                                System.arraycopy(this.colorRows[1], 0, this.lineBuffer, y + sideRight, right - sideRight);
                            }
                        }

                        // Counts down the current run. At 0 it takes the next entry and toggles
                        // the colour.
                        runLeft--;
                        y += 128;
                        rowsDrawn++;
                        if (runLeft <= 0) {
                            runLeft = stripeRuns[idx][step];
                            stripe = 1 - stripe;
                            step++;
                        }
                        // Screen row of the horizon, kept at 6 or lower on screen.
                        int roadTop = this.rowY[0] + 25 - this.horizonShift;
                        if (roadTop <= 6) {
                            roadTop = 6;
                        }
                        // Flush the buffered rows every 20 lines and at the last one
                        if (rowsDrawn == 20 || ii == maxY - 1) {
                            // Format 444 reads each short as 4-bit RGB. The batch's screen y comes
                            // from the last row index minus the rows in the batch, and during the
                            // intro it is moved down like the sky.
                            if (this.frame > 40) {
                                directGraphics.drawPixels(this.lineBuffer, false, 0, 128, 0,
                                        roadTop + ii + 63
                                        - rowsDrawn, 128, rowsDrawn, 0, 444);
                            } else {
                                directGraphics.drawPixels(this.lineBuffer, false, 0, 128, 0,
                                        roadTop + ii + 128
                                        - this.frame * 5 / 3
                                        - rowsDrawn, 128, rowsDrawn, 0, 444);
                            }
                            rowsDrawn = 0;
                            y = 0;
                        }
                    }
                    // Both phases wrap at 128, twice the table length, so the colour-flip half is
                    // reached.
                    this.roadPhase = (this.roadPhase + this.player.speed / 2) % (stripeRuns.length * 2);
                    // The stripes advance 0.8 × speed per frame: speed 40 moves 32 phases.
                    this.stripePhase = (this.stripePhase + 160 * this.player.speed / 200) % (stripeRuns.length * 2);
                    // The tunnel is entered while the road's bottom row lies between the two
                    // tunnel ends.
                    this.inTunnel = this.rowY[59] > tunnelStart && this.rowY[59] < tunnelEnd;
                    this.tunnelExit = false;
                    this.tunnelInside = false;
                    // With event 10, value 30, the ends start at 0 and -60 and rise by speed / 15.
                    // While tunnelEnd is at most rowY[59] (50 in view 1), the grey wall and black
                    // mouth are drawn. Once it passes, the car is inside and the space above the
                    // road goes black, until tunnelStart also passes 50.
                    if (this.rowY[59] > tunnelStart) {
                        // Roadside sprites are drawn before the tunnel shapes so the walls cover
                        // them.
                        this.drawRoadside(idx, stripe, y, x);
                        int bottomy = tunnelEnd;
                        if (bottomy < 0) {
                            bottomy = 0;
                        }
                        if (bottomy >= 60) {
                            bottomy = 59;
                        }
                        int topy = tunnelStart;
                        if (topy < 0) {
                            topy = 0;
                        }
                        if (topy >= 60) {
                            topy = 59;
                        }
                        int bottomxr = this.rowLeft[bottomy] + x;
                        int bottomxl = bottomxr + this.rowWidth[bottomy];
                        int topxr = this.rowLeft[topy] + x;
                        int topxl = topxr + this.rowWidth[topy];
                        int bottomyl = this.rowY[0] + (25 - this.horizonShift) + bottomy + 63;
                        int topyl = this.rowY[0] + (25 - this.horizonShift) + topy + 63;
                        int tmpMidy = 0;
                        // Wall branch: grey fills either side of the mouth and above it, a black
                        // opening, and after 7 frames white outlines. The opening height is kept
                        // in tunnelHeight.
                        if (this.rowY[59] >= tunnelEnd) {
                            this.tunnelExit = true;
                            tmpMidy = topyl - (bottomy - this.rowY[0]) * 6 / 5;
                            if (tmpMidy < 0) {
                                tmpMidy = 0;
                            }
                            int tmpseg = topyl - (bottomy - this.rowY[0]) * 11 / 20;
                            if (tmpseg < 0) {
                                tmpseg = 0;
                            }
                            // Grows quadratically with the tunnel end's distance below the horizon
                            // and extends the upper wall fill further up.
                            int mext = (tunnelEnd - this.rowY[0]) * (tunnelEnd - this.rowY[0]) / 10;
                            this.screenGraphics.setColor(-5592406);
                            this.screenGraphics.fillRect(0, topyl, bottomxr, bottomyl - topyl + 1);
                            this.screenGraphics.fillRect(bottomxl, topyl, 128 - bottomxl, bottomyl - topyl + 1);
                            this.screenGraphics.fillRect(0, tmpMidy - mext, 128, topyl - tmpMidy + mext);
                            this.screenGraphics.setColor(-16777216);
                            this.screenGraphics.fillRect(bottomxr, tmpMidy, bottomxl - bottomxr, topyl - tmpMidy);
                            this.tunnelFrames++;
                            this.screenGraphics.setColor(16777215);
                            if (this.tunnelFrames > 7) {
                                this.screenGraphics.drawLine(bottomxr, tmpMidy, topxr, topyl - this.rowWidth[topy] / 2);
                                this.screenGraphics.drawLine(bottomxl, tmpMidy, topxl, topyl - this.rowWidth[topy] / 2);
                                this.tunnelHeight = (short) (topyl - this.rowWidth[topy] / 2 - tmpMidy);
                            }
                        } else {
                            this.tunnelInside = true;
                            tmpMidy = bottomyl - this.rowWidth[bottomy] / 2;
                            int tmpMidtopy = topyl - this.rowWidth[topy] / 2;
                            this.screenGraphics.setColor(-16777216);
                            this.screenGraphics.fillRect(0, 0, bottomxr, bottomyl);
                            this.screenGraphics.fillRect(bottomxr, 0, bottomxl - bottomxr, tmpMidy);
                            this.screenGraphics.fillRect(bottomxl, 0, 128 - bottomxl, bottomyl);
                            this.screenGraphics.fillRect(0, 0, topxr, topyl);
                            this.screenGraphics.fillRect(topxr, 0, topxl - topxr, tmpMidtopy);
                            this.screenGraphics.fillRect(topxl, 0, 128 - topxl, topyl);
                        }
                        int tmpMidtopy = topyl - this.rowWidth[topy] / 2;
                        // When the far end has reached the top row, the opening at the far end is
                        // filled white.
                        if (topy == 0 && tunnelEnd >= this.rowY[59] / 2) {
                            this.screenGraphics.setColor(16777215);
                            this.screenGraphics.fillRect(topxr, tmpMidtopy, topxl - topxr, topyl - tmpMidtopy);
                        }
                        if (this.tunnelInside) {
                            this.screenGraphics.setColor(16777215);
                            this.screenGraphics.drawLine(bottomxr, tmpMidy, topxr, tmpMidtopy);
                            this.screenGraphics.drawLine(bottomxl, tmpMidy, topxl, tmpMidtopy);
                        }
                    }
                    // The intro draws roadside sprites with stripe row 1.
                    if (this.frame < 40) {
                        idx = 1;
                    }
                    // Outside the tunnel the roadside is drawn over everything drawn so far.
                    if (!this.tunnelInside) {
                        this.drawRoadside(idx, stripe, y, x);
                    }
                    // The tunnel moves toward the car by speed / 15 rows per frame: speed 45 moves
                    // 3.
                    tunnelEnd += this.player.speed / 15;
                    tunnelStart += this.player.speed / 15;
                    // The shot sprite is moved left by 15 × shotFrame, and the box that follows it
                    // is a fixed 15×17 at the shot position.
                    if (this.shotActive) {
                        SpriteLoader.drawSprite(this.screenGraphics, 23, this.originX + this.shotX - 30 + 15 * this.shotFrame + skidShift, this.originY + this.shotY, this.originX + this.shotX, this.originY + this.shotY, 15, 17);
                    }
                    // Draws the objects in the two slots by type. Sprite calls pass a frame index
                    // as a leftward shift of the sheet while the following box stays at the
                    // object's place.
                    for (int i = 0; i < 2; i++) {
                        if (this.opponents[i].r_state != 2) {
                            this.drawX = this.opponents[i].r_x + skidShift;
                            this.drawY = this.opponents[i].r_y;
                            this.drawFrame = this.opponents[i].r_frame;
                            switch (this.opponents[i].r_type) {
                                // Gate: two red posts and a top bar sized from the road row at the
                                // gate's height, with post width rowWidth >> 5 and bar height
                                // rowWidth >> 3.
                                case 0: {
                                    int gateRow = this.opponents[i].r_y - this.rowY[0] - (25 - this.horizonShift);
                                    if (gateRow < 0) {
                                        gateRow = 0;
                                    }
                                    if (gateRow >= this.rowY.length) {
                                        gateRow = this.rowY.length - 1;
                                    }
                                    int gateBottom = this.opponents[i].r_y + 63;
                                    int gateTop = gateBottom - this.rowWidth[gateRow] / 2;
                                    int gateLeft = x + this.rowLeft[gateRow];
                                    this.screenGraphics.setColor(16711680);
                                    this.screenGraphics.fillRect(gateLeft, gateTop, this.rowWidth[gateRow] >> 5, gateBottom - gateTop);
                                    this.screenGraphics.fillRect(gateLeft + this.rowWidth[gateRow] - (this.rowWidth[gateRow] >> 5), gateTop, this.rowWidth[gateRow] >> 5, gateBottom - gateTop);
                                    this.screenGraphics.fillRect(gateLeft + (this.rowWidth[gateRow] >> 5), gateTop, this.rowWidth[gateRow] - (this.rowWidth[gateRow] >> 5), this.rowWidth[gateRow] >> 3);
                                    break;
                                }
                                // Nitro (type 1) uses the turbo sheet in slot 13 and time pickups
                                // (type 3) the timer sheet in slot 15, in 16×16 frames.
                                case 1:
                                case 3:
                                    SpriteLoader.drawSprite(this.screenGraphics, this.opponents[i].r_type == 1 ? 13 : 15, this.originX + this.drawX - 8 - this.drawFrame * 16, this.originY + this.drawY - 8, this.originX + this.drawX - 8, this.originY + this.drawY - 8, 16, 16);
                                    break;
                                // Ammo box, 24-pixel frames from slot 30.
                                case 4:
                                    SpriteLoader.drawSprite(this.screenGraphics, 30, this.originX + this.drawX - 12 - this.drawFrame * 24, this.originY + this.drawY - 12, this.originX + this.drawX - 12, this.originY + this.drawY - 9, 24, 32);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // The rival is projected to y = r_y × 2 / 5 + 71, at least the horizon, then
                    // kept on the road and away from the player before drawing.
                    if (this.rival.r_enable && !this.rival.finished) {
                        this.drawY = (short) this.rival.r_y * 2 / 5 + 71;
                        if (this.drawY < this.rowY[0] + 63 + 25 - this.horizonShift) {
                            this.drawY = this.rowY[0] + 63 + 25 - this.horizonShift;
                        }
                        short halfHeight = (short) (SpriteLoader.bitmapInfo[(17
                                + this.rival.r_frame) * 3 + 1] / 2);
                        short row = (short) (this.drawY + halfHeight - (this.rowY[0] + 63 + 25 - this.horizonShift));
                        int limitY = 102;
                        if (this.inTunnel) {
                            limitY = 128;
                        }
                        // While its bottom sits on road rows 1..33 and it is not crashed, the
                        // rival is nudged 3 percent back inside the road edges. Its x is rebuilt
                        // from the row's left edge and width. skidShift is removed here and added
                        // back when drawing, so the rival stays on the road while the view skids.
                        if (row > 0 && row < 34 && this.drawY < limitY && !this.rival.crash) {
                            int xl = 64 - this.player.lateralPos + this.rowLeft[row];
                            int xr = xl + this.rowWidth[row];
                            int spriteWidth = SpriteLoader.bitmapInfo[(17 + this.rival.r_frame) * 3];
                            if (this.rival.r_x < xl + spriteWidth) {
                                this.rival.r_lanePercent += 3;
                            } else if (this.rival.r_x > xr - spriteWidth) {
                                this.rival.r_lanePercent -= 3;
                            }
                            this.rival.r_x = this.rowLeft[row] + this.rowWidth[row] * this.rival.r_lanePercent / 100 + (64 - this.player.lateralPos) - skidShift;
                        }
                        // A rival inside the 38-pixel centre band with energy below 10 jumps to
                        // 102 or 26 (64 ± 38) toward the side it was on and recomputes its angle.
                        // This does not happen in a tunnel.
                        if (!this.rival.crash) {
                            int dst = 64 - this.rival.r_x;
                            if (Math.abs(dst) < 38
                                    && this.rival.r_energy < 10 && !this.inTunnel) {
                                if (dst < 0) {
                                    this.rival.r_x = 102;
                                } else {
                                    this.rival.r_x = 26;
                                }
                                this.rival.computeAngle(this.rival.r_x);
                            }
                        }
                        // Converts the bottom-centre position to the sprite's top-left corner;
                        // frame 0 sits 6 pixels higher.
                        this.drawY -= halfHeight;
                        this.drawX = (short) this.rival.r_x + skidShift;
                        this.drawX -= (short) (SpriteLoader.bitmapInfo[(17
                                + this.rival.r_frame) * 3] / 2);
                        if (this.rival.r_frame == 0) {
                            this.drawY -= 6;
                        }
                        this.screenGraphics.setClip(0, 0, 128, 128);
                        if (!this.rival.crash) {
                            // Colour-varied rivals use sheets 17 and up with a palette; every
                            // third rival uses sheets from 0.
                            if (rivalCount % 3 != 0) {
                                SpriteLoader.paletteVariant = (byte) rivalColor;
                                SpriteLoader.drawSprite(this.screenGraphics, 17 + this.rival.r_frame, this.drawX, this.drawY, 0, 0, 128, 128);
                                SpriteLoader.paletteVariant = 0;
                            } else {
                                SpriteLoader.drawSprite(this.screenGraphics, this.rival.r_frame, this.drawX, this.drawY, 0, 0, 128, 128);
                            }
                            // A bomb sits on the rival, and its spark blinks on odd frames in the
                            // last 10 counts, rising as bombTimer falls.
                            if (bombState == 2) {
                                SpriteLoader.drawSprite(this.screenGraphics, 11, this.drawX + 5 - this.rival.r_frame * 3 / 2 - this.rival.r_frame * 19, this.drawY - 30 + this.carBounce + this.rival.r_frame * 2, this.drawX + 5 - this.rival.r_frame * 3 / 2, this.drawY - 25 + this.carBounce + this.rival.r_frame * 2, 19, 32);
                                if (this.frame % 2 == 1 && bombTimer <= 10) {
                                    int bombDrawY = this.drawY - 19 + this.carBounce + this.rival.r_frame * 2 - bombTimer;
                                    int bombDrawX = this.drawX + 13 - this.rival.r_frame * 3 / 2;
                                    SpriteLoader.drawSprite(this.screenGraphics, 12, bombDrawX - this.rival.r_frame * 10, bombDrawY, bombDrawX, bombDrawY, 10, 10);
                                }
                            }
                        } else {
                            // Setting shotY to 10 ends any flying shot on the next tick, because
                            // it drops below 10.
                            this.shotY = 10;
                            // Explosion frames run from sprite 29 downward by r_b_explode, sized
                            // from bitmapInfo.
                            SpriteLoader.drawSprite(this.screenGraphics, 29 - this.rival.r_b_explode, this.drawX, this.drawY, this.drawX, this.drawY, SpriteLoader.bitmapInfo[(29 - this.rival.r_b_explode) * 3], SpriteLoader.bitmapInfo[(29 - this.rival.r_b_explode) * 3 + 1]);
                            // An explosion that leaves the screen jumps to frame 5.
                            if (this.drawY < 0 || this.drawY > 128) {
                                this.rival.r_b_explode = 5;
                            }
                        }
                    }
                    // The player's car is always at screen x 64 plus the skid shift.
                    this.drawX = 64 + skidShift;
                    this.drawY = this.player.playerY + 6;
                    // Intro: the car rises with the rest of the scene, using the chosen car's
                    // palette.
                    if (this.frame < 40) {
                        SpriteLoader.paletteVariant = (byte) this.carType;
                        SpriteLoader.drawSprite(this.screenGraphics, 8, this.drawX - 20 - this.player.laneOffset * 40, this.drawY - 10 + this.carBounce - 13 + 128 - this.frame * 5 / 3, this.drawX - 20, this.drawY - 10 + this.carBounce - 13 + 128 - this.frame * 5 / 3, 40, 28);
                        SpriteLoader.paletteVariant = 0;
                    } else if (this.player.driveState == 1) {
                        // A car above y 49 has its shadow drawn at shadowY.
                        if (this.drawY < 49) {
                            SpriteLoader.drawSprite(this.screenGraphics, 32, this.originX + this.drawX - 10 - 0, this.originY + this.player.shadowY - 6 + this.carBounce - 0, this.originX + this.drawX - 10, this.originY + this.player.shadowY - 6 + this.carBounce, 23, 12);
                        }
                        // With nitro, a flame strip alternates between two rows and the car bobs
                        // one pixel. The car row is picked by targetView × 28, so it leans with
                        // the camera.
                        if (nitroActive && this.player.ready == 0) {
                            this.nitroFrame++;
                            int bob = this.nitroFrame % 2;
                            if (this.drawY > 49) {
                                SpriteLoader.drawSprite(this.screenGraphics, 34, this.originX + this.drawX - 32, this.originY + this.drawY - 15 * bob - 8, this.originX + this.drawX - 32, this.originY + this.drawY - 0 - 6, 62, 15);
                            }
                            SpriteLoader.drawSprite(this.screenGraphics, 8, this.originX + this.drawX - 20 - this.player.laneOffset * 40, this.originY + this.drawY - 10 + this.carBounce - 13 + bob - this.targetView * 28, this.originX + this.drawX - 20, this.originY + this.drawY - 10 + this.carBounce - 13 + bob, 40, 28);
                        } else {
                            SpriteLoader.paletteVariant = (byte) this.carType;
                            SpriteLoader.drawSprite(this.screenGraphics, 8, this.originX + this.drawX - 20 - this.player.laneOffset * 40, this.originY + this.drawY - 10 + this.carBounce - 13 - this.targetView * 28, this.originX + this.drawX - 20, this.originY + this.drawY - 10 + this.carBounce - 13, 40, 28);
                            SpriteLoader.paletteVariant = 0;
                        }
                        // Dust shows while steering, or while accelerating on the ground without
                        // nitro, and only when the car is low on screen.
                        if ((this.steerLeft == 1 || this.steerRight == 1 || this.player.speed < this.player.maxSpeed && !nitroActive && this.player.grounded) & this.drawY > 49) {
                            this.blinkTick++;
                            if (this.blinkTick == 2) {
                                this.blinkTick = 0;
                                this.blinkPhase = this.blinkPhase == 0 ? (short) 1 : (short) 0;
                            }
                            SpriteLoader.drawSprite(this.screenGraphics, 35, this.originX + this.drawX - 32, this.originY + this.drawY - 8 * this.blinkPhase, this.originX + this.drawX - 32, this.originY + this.drawY - 0, 62, 8);
                        }
                        // The bomb on the player's roof at bombY, with its spark blinking on odd
                        // frames and rising as bombTimer falls.
                        if (bombState == 1) {
                            SpriteLoader.drawSprite(this.screenGraphics, 11, this.originX + this.drawX - 6, this.originY + bombY + this.carBounce + this.drawY - 24 - 28 - 46, this.originX + this.drawX - 6, this.originY + this.drawY - 24 + this.carBounce - 28 + bombY - 46, 19, 32);
                            if (this.frame % 2 == 1) {
                                SpriteLoader.drawSprite(this.screenGraphics, 12, this.originX + this.drawX + 5, this.originY + bombY + this.carBounce + this.drawY - 24 - 28 - 35 - bombTimer, this.originX + this.drawX + 5, this.originY + bombY + this.drawY - 24 - 28 - 35 - bombTimer + this.carBounce, 10, 10);
                            }
                        }
                    } else if (this.player.driveState == 2) {
                        SpriteLoader.drawSprite(this.screenGraphics, 29 - this.player.explosionFrame, this.originX + this.drawX - 12, this.originY + this.drawY - 23, this.originX + this.drawX - 12, this.originY + this.drawY - 23, SpriteLoader.bitmapInfo[(29 - this.player.explosionFrame) * 3], SpriteLoader.bitmapInfo[(29 - this.player.explosionFrame) * 3 + 1]);
                    }
                    // Nitro gauge: the visible part shrinks as nitroGauge grows, and three rows
                    // cycle by frame.
                    if (hasNitro || nitroActive) {
                        SpriteLoader.drawSprite(this.screenGraphics, 16, 95, 3 - 7 * (this.frame % 3), 95 + this.nitroGauge, 3, 31, 7);
                    }
                    // Ammo display slides out with ammoSlide; the digit strip is shifted by ammo ×
                    // 5.
                    if (this.ammoSlide > -19) {
                        SpriteLoader.drawSprite(this.screenGraphics, 32, 1 + this.originX + this.ammoSlide - 38, -14, 1 + this.originX + this.ammoSlide, 3, 18, 18);
                        SpriteLoader.drawSprite(this.screenGraphics, 33, this.originX + 16 + this.ammoSlide - this.ammo * 5, 16, this.originX + 16 + this.ammoSlide, 16, 5, 7);
                    }
                    // The lap number flashes during the second half of the banner time.
                    if (this.showLap && this.lapBlink > 8) {
                        this.screenGraphics.setClip(0, 0, 128, 128);
                        this.screenGraphics.setColor(0);
                        this.screenGraphics.drawString(new StringBuffer().append("").append(this.lap).append("").toString(), 64, 43, 17);
                        this.flashPhase++;
                        if (this.flashPhase >= 6) {
                            this.flashPhase = 0;
                        }
                        if (this.flashPhase < 3) {
                            this.screenGraphics.setColor(16777215);
                        } else if (this.flashPhase < 6) {
                            this.screenGraphics.setColor(16711680);
                        }
                        this.screenGraphics.drawString(new StringBuffer().append("").append(this.lap).append("").toString(), 63, 42, 17);
                    }
                    SpriteLoader.drawSprite(this.screenGraphics, 32, 2 + this.originX - 37, 18 + this.originY - 0, 2 + this.originX, 18 + this.originY, 13, 17);
                    SpriteLoader.drawSprite(this.screenGraphics, 32, 0 + this.originX - 40, 44 + this.originY - 47, 0 + this.originX, 44 + this.originY, 20, 21);
                    this.drawArrowAnim();
                    // Maps speed to a needle index: speed 39 gives 16, where sin is 159 >> 4 = 9
                    // and cos is 0, so the needle points right. Speeds of 7 or less are clamped to
                    // 48.
                    this.needleIndex = 55 - this.player.speed;
                    if (this.needleIndex < 0) {
                        this.needleIndex = 0;
                    }
                    if (this.needleIndex > 48) {
                        this.needleIndex = 48;
                    }
                    this.screenGraphics.setColor(15796489);
                    this.screenGraphics.drawLine(this.originX + 10, this.originY + 54, this.originX + 10 + (this.sinTable[this.needleIndex] >> 4), this.originY + 54 - (this.cosTable[this.needleIndex] >> 4));
                    // Two kill digits from the 5-pixel digit strip: tens, then units.
                    SpriteLoader.drawSprite(this.screenGraphics, 33, this.originX + 4 - kills / 10 * 5, this.originY + 36, this.originX + 4, this.originY + 36, 5, 7);
                    SpriteLoader.drawSprite(this.screenGraphics, 33, this.originX + 8 - kills % 10 * 5, this.originY + 36, this.originX + 8, this.originY + 36, 5, 7);
                    // The HUD shows bombTimer in bomb races, otherwise timeLeft >> 4.
                    if (this.raceType == 2) {
                        this.timerDisplay = bombTimer;
                    } else {
                        this.timerDisplay = (short) (this.timeLeft >> 4);
                    }
                    // Below 10 the timer box flashes. Every 16 frames a countdown beep plays, with
                    // id 18 - timerDisplay / 2, so 8 plays sound 14.
                    if (this.timerDisplay < 10 && this.raceStarted) {
                        this.flashPhase++;
                        if (this.flashPhase >= 6) {
                            this.flashPhase = 0;
                        }
                        if (this.flashPhase < 3) {
                            this.screenGraphics.setColor(16777215);
                        } else if (this.flashPhase < 6) {
                            this.screenGraphics.setColor(16711680);
                        }
                        this.screenGraphics.fillRect(this.originX + 55, 2, 20, 16);
                        if (this.timerDisplay > 0 && this.frame % 16 == 5 && soundOn == 1) {
                            playSound(18 - (this.timerDisplay >> 1));
                        }
                    }
                    // Two digits from 10-pixel cells. Units digit 7 is placed one pixel further
                    // right. In bomb races nothing shows until a bomb is out.
                    if (this.raceType != 2 || bombState > 0) {
                        SpriteLoader.drawSprite(this.screenGraphics, 14, this.originX + 56 - 10 * (this.timerDisplay / 10), 3, this.originX + 56, 3, 10, 14);
                        if (this.timerDisplay % 10 == 7) {
                            SpriteLoader.drawSprite(this.screenGraphics, 14, this.originX + 65 - 10 * (this.timerDisplay % 10), 3, this.originX + 65, 3, 10, 14);
                        } else {
                            SpriteLoader.drawSprite(this.screenGraphics, 14, this.originX + 64 - 10 * (this.timerDisplay % 10), 3, this.originX + 64, 3, 10, 14);
                        }
                    }
                    // After a gate bonus, hint 2 flashes in two of every six frames until hitFlash
                    // passes 20.
                    if (this.hitFlash > 10 && !this.raceOver && this.frame % 6 > 2) {
                        this.drawMessage(2);
                    }
                    // Start sequence: one banner from frame 11 to 34 with sound 9 at frame 14,
                    // then a second one until frame 44, while the car settles.
                    if (this.frame < 35) {
                        if (this.frame > 10) {
                            SpriteLoader.drawSprite(this.screenGraphics, 32, 48, 16, 48, 50, 34, 14);
                            if (this.frame == 14 && soundOn == 1) {
                                playSound(9);
                            }
                        }
                        this.carBounce -= 2;
                        if (this.frame == 34) {
                            this.carBounce = 0;
                        }
                    } else if (this.frame < 45) {
                        SpriteLoader.drawSprite(this.screenGraphics, 32, 48, 38, 48, 50, 36, 22);
                    }
                    // Finish banner once finishTimer passes 10.
                    if (this.raceOver && this.finishTimer > 10) {
                        SpriteLoader.drawSprite(this.screenGraphics, 32, 46, 1, 46, 50, 40, 16);
                    }
                    // Hint texts are chosen by key layout each frame and flashed while their
                    // timers run.
                    if (this.nitroHintTimer > 0) {
                        if (this.swapKeys) {
                            hintLines[0] = "";
                        } else {
                            hintLines[0] = "";
                        }
                        this.drawMessage(0);
                    }

                    if (this.ammoHintTimer > 0) {
                        if (this.swapKeys) {
                            hintLines[1] = "";
                        } else {
                            hintLines[1] = "";
                        }
                        this.drawMessage(1);
                    }
                    break;
                }

                // Pause panel over the moving background, clipped to its current size. Text
                // appears once it is full height, and the selected row is repeated in 0xFFD200.
                case 2:
                    this.drawBackground(this.screenGraphics);
                    this.screenGraphics.setClip(5, 2, this.panelWidth + 2, this.panelHeight + 4);
                    this.drawPanel(this.screenGraphics, 5, 2, this.panelWidth, this.panelHeight);
                    this.screenGraphics.setClip(0, 0, 128, 128);
                    this.drawArrowAnim();
                    if (this.panelHeight >= 124) {
                        this.screenGraphics.setClip(5, 2, this.panelWidth, this.panelHeight);
                        this.screenGraphics.setColor(16777215);
                        this.screenGraphics.drawString("", 12, 10, 20);
                        this.screenGraphics.drawString("", 12, 49, 20);
                        if (soundOn == 1) {
                            this.screenGraphics.drawString("", 62, 49, 20);
                        } else {
                            this.screenGraphics.drawString("", 62, 49, 20);
                        }

                        this.screenGraphics.drawString("", 12, 88, 20);
                        this.screenGraphics.setColor(16765440);
                        if (this.selection == 0) {
                            this.screenGraphics.drawString("", 12, 10, 20);
                            break;
                        }

                        if (this.selection == 1) {
                            this.screenGraphics.drawString("", 12, 49, 20);
                            if (soundOn == 1) {
                                this.screenGraphics.drawString("", 62, 49, 20);
                            } else {
                                this.screenGraphics.drawString("", 62, 49, 20);
                            }
                            break;
                        }

                        this.screenGraphics.drawString("", 12, 88, 20);
                    }
                    break;

                // Loading screen: an outlined 60-pixel bar filled to loadIndex - 1.
                case 4:
                    this.screenGraphics.setColor(0);
                    this.screenGraphics.setFont(Font.getFont(64, 0, Font.SIZE_SMALL));
                    this.screenGraphics.drawString("", 64, 40, 17);
                    this.screenGraphics.drawString("(c) Example Studio 2004", 64, 80, 17);
                    this.screenGraphics.drawRect(34, 55, 60, 15);
                    this.screenGraphics.fillRect(34, 55, this.loadIndex - 1, 16);
                    break;

                // Lost screen. Once the panel is full, an icon follows levelIndex % 3 (level 8
                // counts with 0), and the three lines are drawn centred 39 pixels apart.
                case 5:
                    this.drawBackground(this.screenGraphics);
                    this.drawPanel(this.screenGraphics, 5, 2, this.panelWidth, this.panelHeight);
                    this.drawArrowAnim();
                    if (this.panelHeight >= 124 && this.panelWidth >= 115) {
                        if (this.careerMode) {
                            if (this.levelIndex % 3 == 0 || this.levelIndex == 8) {
                                SpriteLoader.drawSprite(this.screenGraphics, 9, 12, -12, 12, 12, 12, 12);
                            } else if (this.levelIndex % 3 == 1) {
                                SpriteLoader.drawSprite(this.screenGraphics, 9, 0, -12, 12, 12, 12, 12);
                            } else if (this.levelIndex % 3 == 2) {
                                SpriteLoader.drawSprite(this.screenGraphics, 9, -12, -12, 12, 12, 16, 12);
                            }
                        } else {
                            SpriteLoader.drawSprite(this.screenGraphics, 9, 12, -12, 12, 12, 12, 12);
                        }
                        this.screenGraphics.setColor(16777215);
                        for (int idx = 0; idx < 3; idx++) {
                            this.screenGraphics.drawString(this.menuLines[idx], 64, 10 + 39 * idx, 17);
                        }
                    }
                    break;

                // Victory: the background picture with seven pieces of the in-game sheet, each
                // wave-shifted by sinTable >> 3 four phase steps after the previous one, so the
                // word ripples.
                case 6:
                    this.screenGraphics.setColor(0);
                    this.screenGraphics.fillRect(0, 0, 128, 128);
                    SpriteLoader.drawSprite(this.screenGraphics, 15, this.originX, this.originY + 19, 0, 0, 128, 128);
                    if (this.panelHeight >= 48) {
                        SpriteLoader.drawSprite(this.screenGraphics, 32, this.originX + 23, this.originY + 30 + (this.sinTable[this.wavePhase] >> 3), this.originX + 23, this.originY + 30 + (this.sinTable[this.wavePhase] >> 3), 13, 13);
                        SpriteLoader.drawSprite(this.screenGraphics, 32, this.originX + 23, this.originY + 30 + (this.sinTable[(this.wavePhase + 4) % 64] >> 3), this.originX + 36, this.originY + 30 + (this.sinTable[(this.wavePhase + 4) % 64] >> 3), 13, 13);
                        SpriteLoader.drawSprite(this.screenGraphics, 32, this.originX + 23, this.originY + 30 + (this.sinTable[(this.wavePhase + 8) % 64] >> 3), this.originX + 49, this.originY + 30 + (this.sinTable[(this.wavePhase + 8) % 64] >> 3), 13, 13);
                        SpriteLoader.drawSprite(this.screenGraphics, 32, this.originX + 23, this.originY + 30 + (this.sinTable[(this.wavePhase + 12) % 64] >> 3), this.originX + 62, this.originY + 30 + (this.sinTable[(this.wavePhase + 12) % 64] >> 3), 11, 13);
                        SpriteLoader.drawSprite(this.screenGraphics, 32, this.originX + 23, this.originY + 30 + (this.sinTable[(this.wavePhase + 16) % 64] >> 3), this.originX + 73, this.originY + 30 + (this.sinTable[(this.wavePhase + 16) % 64] >> 3), 13, 13);
                        SpriteLoader.drawSprite(this.screenGraphics, 32, this.originX + 23, this.originY + 30 + (this.sinTable[(this.wavePhase + 20) % 64] >> 3), this.originX + 86, this.originY + 30 + (this.sinTable[(this.wavePhase + 20) % 64] >> 3), 14, 13);
                        SpriteLoader.drawSprite(this.screenGraphics, 32, this.originX + 23, this.originY + 30 + (this.sinTable[(this.wavePhase + 24) % 64] >> 3), this.originX + 100, this.originY + 30 + (this.sinTable[(this.wavePhase + 24) % 64] >> 3), 3, 13);
                    }
                    break;

                // Menu pages. The shop draws a 96-high upper panel and a 24-high lower panel. Rows
                // appear once the panel is 115 wide, and the selected row is redrawn in 0xFFD200.
                case 7:
                    this.drawBackground(this.screenGraphics);
                    if (!this.shopLayout) {
                        this.drawPanel(this.screenGraphics, 5, 2, this.panelWidth, this.panelHeight);
                    } else {
                        this.drawPanel(this.screenGraphics, 5, 2, this.panelWidth, 96);
                        this.drawPanel(this.screenGraphics, 5, 100, this.panelWidth, 24);
                    }
                    if (this.panelWidth >= 115) {
                        if (this.redrawMenu) {
                            this.drawArrowAnim();
                        }
                        this.redrawMenu = true;
                        this.screenGraphics.setClip(5, 2, this.panelWidth, this.panelHeight);
                        this.screenGraphics.setColor(16777215);
                        if (this.subMenu == 0 || this.subMenu == 1 || this.subMenu == 2) {
                            if (this.subMenu == 0) {
                                for (short idx = 0; idx < 4; idx++) {
                                    if (idx != this.selection && this.menuLines[idx] != "") {
                                        this.screenGraphics.drawString(this.menuLines[idx], 12, 10 + 23 * idx, 20);
                                    }
                                }
                                this.screenGraphics.drawString(this.menuLines[6], 12, 102, 20);
                            } else {
                                for (short idx = 0; idx < 3; idx++) {
                                    if (idx != this.selection && this.menuLines[idx] != "") {
                                        this.screenGraphics.drawString(this.menuLines[idx], 12, 13 + 39 * idx, 20);
                                    }
                                }
                            }
                            // The main menu's sound and key-layout values go beside rows 2 and 3;
                            // the career hub gets the marker box.
                            if (this.subMenu == 0) {
                                this.screenGraphics.drawString(this.menuLines[4], 72, 56, 20);
                                this.screenGraphics.drawString(this.menuLines[5], 72, 81, 20);
                            } else if (this.subMenu == 2) {
                                this.drawChevron(this.screenGraphics, 12, 13);
                            }
                            this.screenGraphics.setColor(16765440);
                            if (this.selection == 0) {
                                if (this.subMenu == 0) {
                                    this.screenGraphics.drawString(this.menuLines[0], 12, 10, 20);
                                } else {
                                    this.screenGraphics.drawString(this.menuLines[0], 12, 13, 20);
                                }
                                if (this.subMenu == 2) {
                                    this.drawChevron(this.screenGraphics, 12, 13);
                                }
                            } else if (this.selection == 1) {
                                if (this.subMenu == 0) {
                                    this.screenGraphics.drawString(this.menuLines[1], 12, 10 + 23 * this.selection, 20);
                                } else {
                                    this.screenGraphics.drawString(this.menuLines[1], 12, 13 + 39 * this.selection, 20);
                                }
                            } else if (this.selection == 2) {
                                if (this.subMenu == 0) {
                                    this.screenGraphics.drawString(this.menuLines[2], 12, 10 + 23 * this.selection, 20);
                                } else {
                                    this.screenGraphics.drawString(this.menuLines[2], 12, 13 + 39 * this.selection, 20);
                                }
                                if (this.menuLines[2] == "") {
                                    this.screenGraphics.drawString(this.menuLines[4], 72, 56, 20);
                                }
                            } else if (this.selection == 3) {
                                this.screenGraphics.drawString(this.menuLines[3], 12, 10 + 23 * this.selection, 20);
                                if (this.menuLines[3] == "") {
                                    this.screenGraphics.drawString(this.menuLines[5], 72, 81, 20);
                                }
                            } else {
                                this.screenGraphics.drawString(this.menuLines[6], 12, 10 + 23 * this.selection, 20);
                            }
                        } else if (this.subMenu == 4) {
                            if (this.selection == 0) {
                                this.screenGraphics.drawString(this.menuLines[1], 12, 91, 20);
                            } else {
                                this.screenGraphics.drawString(this.menuLines[0], 12, 13, 20);
                            }
                            this.drawChevron(this.screenGraphics, 12, 13);
                            this.screenGraphics.setColor(16765440);
                            if (this.selection == 0) {
                                this.screenGraphics.drawString(this.menuLines[0], 12, 13, 20);
                            } else {
                                this.screenGraphics.drawString(this.menuLines[1], 12, 13 + 39 * (this.selection + 1), 20);
                            }
                        } else if (this.subMenu == -1) {
                            this.screenGraphics.setColor(16777215);
                            for (short idx = 0; idx < 3; idx++) {
                                this.drawCentered(this.menuLines[idx], 13 + 35 * idx);
                            }
                        } else if (this.subMenu == 3) {
                            for (short idx = 0; idx < 4; idx++) {
                                if (this.selection == idx) {
                                    this.screenGraphics.setColor(16765440);
                                } else {
                                    this.screenGraphics.setColor(16777215);
                                }
                                this.screenGraphics.drawString(this.menuLines[idx], 12, 10 + 20 * idx - 2, 20);
                                this.screenGraphics.setColor(16777215);
                                if (idx < 3) {
                                    this.screenGraphics.drawString(this.menuPrices[idx], 118, 10 + 20 * idx + 1, 24);
                                }
                            }
                            this.screenGraphics.setColor(16777215);
                            this.screenGraphics.drawString(this.menuLines[5], 12, 106, 20);
                        } else if (this.subMenu == 5) {
                            if (this.selection < 0) {
                                this.selection = 1;
                            }
                            if (this.selection > 1) {
                                this.selection = 0;
                            }
                            if (this.levelIndex % 3 == 0 || this.levelIndex == 8) {
                                SpriteLoader.drawSprite(this.screenGraphics, 9, 12, -12, 12, 12, 12, 12);
                            } else if (this.levelIndex % 3 == 1) {
                                SpriteLoader.drawSprite(this.screenGraphics, 9, 0, -12, 12, 12, 12, 12);
                            } else if (this.levelIndex % 3 == 2) {
                                SpriteLoader.drawSprite(this.screenGraphics, 9, -12, -12, 12, 12, 16, 12);
                            }
                            this.screenGraphics.setColor(16777215);
                            for (short idx = 0; idx < 4; idx++) {
                                this.drawCentered(this.menuLines[idx], 13 + 18 * idx);
                            }
                            if (this.selection == 0) {
                                this.screenGraphics.setColor(16765440);
                                this.screenGraphics.drawString(this.menuLines[4], 15, 102, 20);
                                this.screenGraphics.setColor(16777215);
                                this.screenGraphics.drawString(this.menuLines[5], 113, 102, 24);
                            } else {
                                this.screenGraphics.setColor(16777215);
                                this.screenGraphics.drawString(this.menuLines[4], 15, 102, 20);
                                this.screenGraphics.setColor(16765440);
                                this.screenGraphics.drawString(this.menuLines[5], 113, 102, 24);
                            }
                        } else if (this.subMenu == 6) {
                            this.screenGraphics.setColor(16777215);
                            for (int idx = 0; idx < 3; idx++) {
                                this.drawCentered(this.menuLines[idx], 13 + 35 * idx);
                            }
                        }
                        // Pages 2 to 5 show the money at the bottom left (anchor 36 is BOTTOM |
                        // LEFT).
                        if (this.subMenu > 1 && this.subMenu < 6) {
                            this.screenGraphics.setColor(16765440);
                            this.screenGraphics.drawString(new StringBuffer().append("").append(this.moneyText).toString(), 12, this.getHeight(), 36);
                        }
                    }
                    break;

                // Stage select: sky colour, a header bar with the stage name, this stage's strip
                // of the city sheet twice, the circuit picture shifted by the carousel offset, the
                // difficulty, a locked band for stages above maxStage, and bobbing arrows.
                case 8:
                    // The city sheet is loaded on demand if a race freed it.
                    if (SpriteLoader.bitmaps[5] == null) {
                        this.loader.loadById(5);
                    }
                    this.screenGraphics.setColor(this.levelColors[this.stage - 1]);
                    this.screenGraphics.fillRect(0, 0, 128, 128);
                    this.screenGraphics.setColor(0);
                    this.screenGraphics.fillRect(0, 0, 128, 13);
                    this.screenGraphics.setColor(16777215);
                    this.screenGraphics.drawString(this.stageName, 53, 0, 20);
                    SpriteLoader.manipulation = 0;
                    // Shifting the sheet up by (stage - 1) × 25 shows this stage's 25-row strip
                    // inside the clip box.
                    SpriteLoader.drawSprite(this.screenGraphics, 5, 0, this.originY + 40 - (this.stage - 1) * 25, 0, this.originY + 40, 128, 25);
                    SpriteLoader.drawSprite(this.screenGraphics, 5, 80, this.originY + 40 - (this.stage - 1) * 25, 0, this.originY + 40, 128, 25);
                    // Circuit pictures sit in slots 17..20 and are centred, plus panelHeight,
                    // which the carousel moves.
                    SpriteLoader.drawSprite(this.screenGraphics, 16 + this.stage, this.panelHeight + 64 - SpriteLoader.bitmapInfo[(16 + this.stage) * 3] / 2, 38, 0, 25, 128, 128);
                    this.screenGraphics.setClip(this.originX + 16, this.originY, 25, 13);
                    this.screenGraphics.setColor(0);
                    this.screenGraphics.setClip(0, 12, 128, 128);
                    if (this.stage == 3) {
                        this.screenGraphics.setColor(16777215);
                    }
                    this.screenGraphics.drawString(this.stageDifficulty, 64, 77, 17);
                    if (this.stage > this.maxStage) {
                        int lockY = 64;
                        this.screenGraphics.setColor(14297);
                        this.screenGraphics.fillRect(0, lockY - 2, 128, 14);
                        this.screenGraphics.setColor(16777215);
                        this.screenGraphics.drawString("", 64, lockY - 1, 17);
                    }
                    SpriteLoader.drawSprite(this.screenGraphics, 9, -38 - (this.sinTable[this.wavePhase] >> 6), -35, 1 - (this.sinTable[this.wavePhase] >> 6), 1, 10, 9);
                    SpriteLoader.manipulation = 8192;
                    SpriteLoader.drawSprite(this.screenGraphics, 9, 78 + (this.sinTable[this.wavePhase] >> 6), -35, 117 + (this.sinTable[this.wavePhase] >> 6), 1, 10, 9);
                    this.drawArrowAnim();
                    break;

                case 9:
                    if (this.menuLines[0] != "" && this.menuLines[0] == "") {
                        this.drawBackground(this.screenGraphics);
                    }
                    // Prize and ending panels are always full width; their text appears once the
                    // height is full.
                    this.panelWidth = 115;
                    this.drawPanel(this.screenGraphics, 5, 2, this.panelWidth, this.panelHeight);
                    this.drawArrowAnim();
                    if (this.panelHeight >= 124) {
                        this.screenGraphics.setClip(5, 2, this.panelWidth, this.panelHeight);
                        this.screenGraphics.setColor(16777215);
                        if (this.subMenu == 0) {
                            this.drawCentered(this.menuLines[0], 15);
                            for (short idx = 1; idx < 6; idx++) {
                                this.drawCentered(this.menuLines[idx], 26 + 14 * idx);
                            }
                        } else {
                            for (short idx = 0; idx < 3; idx++) {
                                this.drawCentered(this.menuLines[idx], 15 + 25 * idx);
                            }
                        }
                    }
                    break;

                // Help. resultMode 0 draws lines left-aligned, otherwise centred. The scroll
                // marker hides at the last position, 16.
                case 10:
                    this.drawBackground(this.screenGraphics);
                    this.drawPanel(this.screenGraphics, 5, 2, this.panelWidth, this.panelHeight);
                    this.drawArrowAnim();
                    if (this.panelHeight >= 124) {
                        this.screenGraphics.setColor(16777215);
                        for (short idx = 0; idx < 5; idx++) {
                            if (this.menuLines[idx] != "" && this.menuLines[idx] != "") {
                                if (this.resultMode == 0) {
                                    this.screenGraphics.drawString(this.menuLines[idx], 12, 13 + 18 * idx, 20);
                                } else {
                                    this.screenGraphics.drawString(this.menuLines[idx], 60, 13 + 19 * idx, 17);
                                }
                            } else {
                                this.drawCentered(this.menuLines[idx], 13 + 18 * idx);
                            }
                        }
                        if (this.selection != 16) {
                            this.drawItemMarker((short) 110);
                        }
                    }
                    break;

                // Statistics: a centred heading and three rows once the panel is full.
                case 11:
                    this.drawBackground(this.screenGraphics);
                    this.panelWidth = 115;
                    this.drawPanel(this.screenGraphics, 5, 2, this.panelWidth, this.panelHeight);
                    this.drawArrowAnim();
                    if (this.panelHeight >= 124) {
                        this.screenGraphics.setClip(5, 2, this.panelWidth, this.panelHeight);
                        this.screenGraphics.setColor(16777215);
                        this.screenGraphics.drawString(this.menuLines[0], 62, 13, 17);
                        this.screenGraphics.drawString(this.menuLines[1], 12, 34, 20);
                        this.screenGraphics.drawString(this.menuLines[2], 12, 50, 20);
                        this.screenGraphics.drawString(this.menuLines[3], 12, 66, 20);
                    }
                    break;

                // Credits: five centred lines and the scroll marker.
                case 14:
                    this.drawBackground(this.screenGraphics);
                    this.panelWidth = 115;
                    this.drawPanel(this.screenGraphics, 5, 2, this.panelWidth, this.panelHeight);
                    this.drawArrowAnim();
                    if (this.panelHeight >= 124) {
                        this.screenGraphics.setClip(5, 2, this.panelWidth, this.panelHeight);
                        this.screenGraphics.setColor(16777215);
                        for (int idx = 0; idx < 5; idx++) {
                            this.drawCentered(this.menuLines[idx], 10 + 16 * idx);
                        }
                        this.drawItemMarker((short) 110);
                    }
                    break;

                // Splash: a white area revealed 20 pixels wider per step, which is full by step 7.
                // Its two images are centred (anchor 3). From step 50 the screen changes to the
                // logo and text.
                case 15: {
                    this.screenGraphics.setColor(255, 255, 255);
                    this.screenGraphics.fillRect(0, 0, 128, 128);
                    this.screenGraphics.setClip(0, 0, 128, 128);
                    int revealWidth = loadStep * 20;
                    this.screenGraphics.setClip(0, 0, revealWidth, 128);
                    this.screenGraphics.fillRect(0, 0, revealWidth, 128);

                    if (splashTop != null) {
                        this.screenGraphics.drawImage(splashTop, 65, 80, 3);
                        this.screenGraphics.drawImage(splashBottom, 65, 30, 3);
                    }

                    if (loadStep >= 50 && loadStep < 100) {
                        this.screenGraphics.setClip(0, 0, 128, 128);
                        this.screenGraphics.setColor(255, 255, 255);
                        this.screenGraphics.fillRect(0, 0, 128, 128);
                        if (splashLogo != null) {
                            this.screenGraphics.drawImage(splashLogo, 4, 4, Graphics.TOP | Graphics.LEFT);
                        }
                        this.screenGraphics.setFont(Font.getFont(64, 0, Font.SIZE_MEDIUM));
                        this.screenGraphics.setColor(241, 132, 21);
                        this.screenGraphics.drawString("\u793a\u4f8b\u516c\u53f8 \u4ee3\u7406\u53d1\u884c", 64, 70, 17);
                        this.screenGraphics.setFont(Font.getFont(32, 1, Font.SIZE_SMALL));
                        this.screenGraphics.drawString("", 64, 100, 17);
                        this.screenGraphics.drawString("", 54, 114, 17);
                    }
                    break;
                }
                default:
                    break;
            }
            this.painting = false;
        }
    }

    /**
     * Draws the small scroll marker at the bottom once the panel is full height; the clip is reset
     * first so it is not cut off.
     */
    void drawItemMarker(short y) {
        if (this.panelHeight >= 124) {
            this.screenGraphics.setClip(0, 0, 128, 128);
            SpriteLoader.drawSprite(this.screenGraphics, 9, 21, y - 45, 60, y, 5, 3);
        }
    }

    // Draws palms or lamps on both road edges where a stripe run ends
    void drawRoadside(int idx, int stripe, int y, int x) {
        // Repeats the road's stripe walk to find where the runs end.
        int step = 0;
        int runLeft;
        do {
            runLeft = stripeRuns[idx][step];
            ++step;
            stripe = 1 - stripe;
        } while (runLeft == 0);

        int slot = 0;
        // Walks the same rows as the road, up to rowY[59].
        for (int i = 0; i < this.rowY[59]; i++) {
            runLeft -= 1;
            y += 128;
            if (runLeft <= 0) {
                stripe = 1 - stripe;
                runLeft = stripeRuns[idx][step];
                ++step;

                // A pair is placed where a new run turns parity 0, after the first three entries,
                // and away from the tunnel span by one row.
                if (i < this.rowWidth.length && step > 3 && stripe == 0 && (i < tunnelStart - 1 || i > tunnelEnd + 1)) {
                    int leftX = x + this.rowLeft[i] - (this.rowWidth[i] >> 3) - 12;
                    if (this.stage == 2 || this.stage == 3) {
                        leftX = x + this.rowLeft[i] - (this.rowWidth[i] >> 3) - 7;
                    }
                    // The slot, 0..3, picks a sprite column that grows with each placement. Rows
                    // below 20 always use slot 3.
                    if (i > 20 || slot > 3) {
                        slot = 3;
                    }
                    int spriteOffset = this.palmOffsets[slot];

                    // Palms (slot 37) on stages 1 and 4, lamps (slot 7) on stages 2 and 3, both
                    // 21×46.
                    int spriteId = 37;
                    int spriteHeight = 46;
                    int spriteWidth = 21;
                    if (this.stage == 2 || this.stage == 3) {
                        spriteOffset = this.lampOffsets[slot];
                        spriteId = 7;
                        spriteHeight = 46;
                        spriteWidth = 21;
                    }
                    int baseY = this.rowY[0] + (25 - this.horizonShift) - spriteOffset + i;
                    // The left sprite uses manipulation 8192, the DirectGraphics horizontal-flip
                    // value, which is reset afterwards.
                    SpriteLoader.manipulation = 8192;
                    int spriteY = this.rowY[0] + (25 - this.horizonShift) - spriteHeight + i;
                    spriteY += 63;
                    // Before the race starts and before it ends, the sprites are lowered like the
                    // rest of the intro scene.
                    if (!this.raceStarted && !this.raceOver) {
                        int introY = spriteY + 128 - (this.frame + 37) * 5 / 3;
                        SpriteLoader.drawSprite(this.screenGraphics, spriteId, leftX - spriteWidth * slot, introY, leftX, introY, spriteWidth, spriteHeight);
                    } else {
                        SpriteLoader.drawSprite(this.screenGraphics, spriteId, leftX - spriteWidth * slot, spriteY, leftX, spriteY, spriteWidth, spriteHeight);
                    }
                    SpriteLoader.manipulation = 0;
                    // The right sprite sits an eighth of the row width outside the right edge.
                    int rightX = x + this.rowLeft[i] + this.rowWidth[i] + (this.rowWidth[i] >> 3) - 8;
                    if (this.stage == 2 || this.stage == 3) {
                        rightX = x + this.rowLeft[i] + this.rowWidth[i] + (this.rowWidth[i] >> 3) - 12;
                    }
                    if (!this.raceStarted && !this.raceOver) {
                        SpriteLoader.drawSprite(this.screenGraphics, spriteId, rightX - spriteWidth * slot, spriteY + 128 - (this.frame + 37) * 5 / 3, rightX, spriteY + 128 - (this.frame + 37) * 5 / 3, spriteWidth, spriteHeight);
                    } else {
                        SpriteLoader.drawSprite(this.screenGraphics, spriteId, rightX - spriteWidth * slot, spriteY, rightX, spriteY, spriteWidth, spriteHeight);
                    }
                    slot += 1;
                }
            }
        }
    }

    /**
     * Applies one track record. 50 starts a view change and, when a change is still blending, sets
     * the curve. Stage 1 shows the pairing: 50, 0, 0, 2 starts view 0 and 50, 900, 0, 24 then
     * bends to 900. 100 starts a ramp, 10 a tunnel 2 × v1 rows long, 5 the rival, and 6 nothing.
     * Other types take a free opponent slot.
     */
    private void triggerEvent(short eventType, short v1, short v2) {
        if (eventType == 50) {
            // The curve changes only while a view blend is running, so a lone type-50 record with
            // the view already reached changes nothing but the blend.
            if (this.targetView != this.currentView) {
                this.targetCurve = v1;
            }
            this.targetView = v2;
            this.viewBlend = 0;
            return;
        } else if (eventType == 100) {
            this.rampActive = true;
            this.rampX = v1;
            this.rampY = v2 + 5;
            return;
        } else if (eventType == 10) {
            this.tunnelFlag = false;
            tunnelEnd = 0;
            // Puts the tunnel's far end 2 × v1 rows above its near end, both starting above the
            // road, so it rolls in from the horizon.
            tunnelStart = -v1 * 2;
            this.inTunnel = false;
            this.tunnelExit = false;
            this.tunnelFrames = 0;
            return;
        } else if (eventType == 5) {
            this.rival.r_state = 0;
            this.rival.r_type = 5;
            this.rival.r_angle = v1;
            this.rival.r_offset_x = v2;
            // Two updates place the new object on track before it is first drawn.
            this.rival.update();
            this.rival.update();
            return;
        } else if (eventType == 6) {
            return;
        }
        // No free slot means the object is skipped.
        boolean hasFreeSlot = false;
        int slot = 0;
        for (int i = 0; i < 2; i++) {
            if (this.opponents[i].r_state == 2) {
                hasFreeSlot = true;
                slot = i;
                break;
            }
        }

        // Timed runs and bomb races get no time or ammo pickups.
        if ((this.raceType == 2 || this.raceType == 0)
                && (eventType == 4 || eventType == 3)) {
            hasFreeSlot = false;
        }

        if (hasFreeSlot) {
            this.opponents[slot].r_state = 0;
            this.opponents[slot].r_type = eventType;
            this.opponents[slot].r_angle = v1;
            if (eventType == 5) {
                this.opponents[slot].r_offset_x = v2 + 10;
            } else {
                // The object's start offset is v2 - 10.
                this.opponents[slot].r_offset_x = v2 - 10;
            }
            // A gate just before the list's terminator is marked as the last gate. In type-1
            // races, pickups then pause for 500.
            if (eventType == 0
                    && trackEvents[this.segmentIndex + 4] == -1) {
                this.opponents[slot].r_lastGate = 1;
                if (this.raceType == 1) {
                    this.pickupTimer = 500;
                }
            } else {
                this.opponents[slot].r_lastGate = 0;
            }
            this.opponents[slot].update();
            this.opponents[slot].update();
        }
    }

    /**
     * Tests the player against one opponent and applies the effect. Gates only need vertical
     * overlap, since they span the road. Other objects also need the horizontal centres within 20
     * plus the object's width. Gates pay a time bonus in kill and bomb races, nitro gives a
     * charge, time pickups add 80 ticks (5 on display), and ammo adds 3 up to 5.
     */
    private void checkCollision(Racer r) {
        if (!this.raceOver && this.screenState == 1) {
            if (r.r_type == 0
                    && Math.abs(this.player.playerY - r.r_y) < this.player.hitRadius + r.r_hitHeight) {
                this.hitKind = r.r_type;
                this.hitCooldown = 3;
            } else if (Math.abs(64 - r.r_x) < 20 + r.r_hitWidth
                    && Math.abs(this.player.playerY - r.r_y) < this.player.hitRadius + r.r_hitHeight) {
                this.hitKind = r.r_type;
                this.hitCooldown = 3;
            }
            if (this.hitKind == 0) {
                // collidedFlag and the 45-tick bumpCooldown make a gate pay once. A gate worth 3
                // pays 48 ticks, that is 3 on display, 5 ticks later.
                if (collidedFlag == 0 && this.bumpCooldown == 0
                        && (this.raceType == 3 || this.raceType == 2)) {
                    collidedFlag = 1;
                    if (soundOn == 1) {
                        playSound(1);
                    }
                    this.hitFlash = 1;
                    this.timeBonus = r.r_angle * 16;
                    this.bonusDelay = 5;
                    this.bumpCooldown = 45;
                }
                this.hitKind = -1;
            } else {
                // Any non-gate result, including no hit, clears collidedFlag.
                collidedFlag = 0;
                if (this.hitKind == 1) {
                    if (soundOn == 1) {
                        playSound(0);
                    }
                    hasNitro = true;
                    this.nitroGauge = 0;
                    // State 3 is given to collected nitro and ammo, while collected time pickups
                    // are freed (state 2).
                    r.r_state = 3;
                    this.hitKind = -1;
                    if (!nitroHintShown) {
                        nitroHintShown = true;
                        this.nitroHintTimer = 20;
                    }
                } else if (this.hitKind == 3) {
                    if (soundOn == 1) {
                        playSound(0);
                    }
                    this.timeLeft += 80;
                    r.r_state = 2;
                    this.hitKind = -1;
                } else if (this.hitKind == 4) {
                    if (soundOn == 1) {
                        playSound(0);
                    }
                    this.ammo += 3;
                    if (this.ammo > 5) {
                        this.ammo = 5;
                    }
                    this.ammoSlide = 0;
                    r.r_state = 3;
                    this.hitKind = -1;
                    if (!this.ammoHintShown) {
                        this.ammoHintShown = true;
                        this.ammoHintTimer = 20;
                    }
                }
            }
            // Caps the time at 1584, which displays as 99.
            if (this.timeLeft > 396 * 4) {
                this.timeLeft = 396 * 4;
            }
        }
    }

    /**
     * Handles contact with the rival when it is active, not crashed, the ramp has not risen past 8
     * and the player is ready. A rival within 40 pixels of the centre either stops the car or
     * pushes it sideways, with overlap = 41 - distance.
     */
    private void checkRival() {
        if (this.rival.r_state != 2 && !this.rival.crash
                && this.rampProgress <= 8 && this.player.ready >= 0) {
            int dst = Math.abs(64 - this.rival.r_x);
            if (dst < 40) {
                int overlap = 40 - dst + 1;
                if (this.rival.r_energy < 10) {
                    if (soundOn == 1) {
                        playSound(3);
                    }
                    // A rival with some energy slows the player to its row level minus 7 and gains
                    // 10 energy. That puts it at 10 or more, which ends these checks.
                    if (this.rival.r_energy != 0) {
                        this.hitKind = 7;
                        this.player.speed = (short) (this.rival.r_rowLevel
                                - 7);
                        this.rival.r_energy += 10;
                    } else if (64 > this.rival.r_prev_xpos) {
                        int distWeight = (this.carType / 2 + 1) * overlap / 2;
                        // For every third rival, steering toward it cuts the push to a third;
                        // otherwise the push grows by half.
                        if (rivalCount % 3 == 0) {
                            if (this.steerLeft == 1) {
                                distWeight /= 3;
                            } else {
                                distWeight = distWeight * 3 / 2;
                            }
                        }
                        if (distWeight < 10) {
                            distWeight = 10;
                        }
                        if (!this.inTunnel) {
                            this.rival.r_lanePercent -= distWeight;
                        }
                        this.player.lateralPos += distWeight / 2;
                        this.hitKind = 5;
                    } else {
                        int distWeight = (this.carType / 2 + 1) * overlap / 2;
                        if (rivalCount % 3 == 0) {
                            if (this.steerRight == 1) {
                                distWeight /= 3;
                            } else {
                                distWeight = distWeight * 3 / 2;
                            }
                        }
                        if (distWeight < 10) {
                            distWeight = 10;
                        }
                        if (!this.inTunnel) {
                            this.rival.r_lanePercent -= distWeight;
                        }
                        this.player.lateralPos -= distWeight / 2;
                        this.hitKind = 6;
                    }
                }
            }
        }
    }

    /**
     * Takes the bomb off and restarts the cycle: 90 ticks until the next bomb, with a fresh
     * countdown of 10.
     */
    public static void resetBomb() {
        bombState = 0;
        bombTimer = 10;
        bombDelay = 90;
        bombY = -28;
        bombLanded = 0;
    }

    /**
     * Repeats steering and brake keys. Up repeats only outside the race, so holding nitro does not
     * retrigger it.
     */
    protected void keyRepeated(int key) {
        if (key == -3 || key == Canvas.KEY_NUM4) {
            this.keyPressed(key);
        } else if (key == -4 || key == Canvas.KEY_NUM6) {
            this.keyPressed(key);
        } else if (key == -2 || key == Canvas.KEY_NUM8) {
            this.keyPressed(key);
        } else if (key == -1 || key == Canvas.KEY_NUM2) {
            if (this.screenState != 1) {
                this.keyPressed(key);
            }
        }
    }

    /**
     * Handles a key for the current screen. Keys are ignored during keyLock and until keyDelay
     * reaches 50. Screens growing a panel often take the first confirm as "open fully", and the
     * next confirm acts.
     */
    protected void keyPressed(int key) {
        if (this.keyLock || this.keyDelay < 50) {
            return;
        }
        switch (this.screenState) {
            case 0:
                // Title: left and right cycle the four choices. Confirming before the animation
                // ends jumps it close to its end.
                if (key == -3 || key == Canvas.KEY_NUM4) {
                    this.titleSel--;
                    if (this.titleSel < 0) {
                        this.titleSel = 3;
                    }
                } else if (key == -4 || key == Canvas.KEY_NUM6) {
                    this.titleSel++;
                    if (this.titleSel > 3) {
                        this.titleSel = 0;
                    }
                } else if (key == Canvas.KEY_NUM5 || key == keySelect) {
                    if (this.panelWidth >= 0 && this.logoSlide >= 56) {
                        if (this.titleSel == 0) {
                            this.screenState = 7;
                            // keyLock makes run restart the input delay, so the key that opened
                            // the menu does not act there too.
                            this.keyLock = true;
                        } else if (this.titleSel == 1) {
                            this.screenState = 10;
                        } else if (this.titleSel == 2) {
                            this.screenState = 14;
                        } else {
                            this.screenState = 3;
                        }
                        this.panelWidth = 0;
                        this.panelHeight = 0;
                        this.selection = 0;
                        this.slideState = 0;
                        this.slideSpeed = 0;
                    } else {
                        this.panelWidth = -8;
                        this.logoSlide = 46;
                    }
                }
                break;
            case 1:
                // Race keys wait for the start and are blocked while the expired timer brakes the
                // car.
                if (!this.raceStarted || this.outOfTime) {
                    return;
                }
                if (key == -3 || key == keyLeft && this.swapKeys || key == keyLeftExtra && this.swapKeys || key == altKeyLeft && !this.swapKeys) {
                    // The steer start time is taken on the first press only, not on repeats.
                    if (this.steerLeft == 0) {
                        this.steerLeftStart = System.currentTimeMillis();
                        this.steerTick = 0;
                        this.player.steering = false;
                        this.blinkPhase = 0;
                    }
                    this.steerLeft = 1;
                    this.steerRight = 0;
                } else if (key == -4 || key == keyRight && this.swapKeys || key == altKeyRight && !this.swapKeys) {
                    if (this.steerRight == 0) {
                        this.steerRightStart = System.currentTimeMillis();
                        this.steerCount = 0;
                        this.player.steering = false;
                        this.blinkPhase = 0;
                    }
                    this.steerRight = 1;
                    this.steerLeft = 0;
                } else if (key == keyFire && this.swapKeys || key == altKeyFire && !this.swapKeys) {
                    // Only one shot at a time. It starts at x 59 just above the car and remembers
                    // the lateral position and view for realignment.
                    if (!this.shotActive && this.ammo > 0) {
                        this.shotActive = true;
                        this.shotsFired++;
                        --this.ammo;
                        this.shotX = 59;
                        this.shotY = (short) (this.player.playerY - 7);
                        this.shotFrame = 0;
                        this.shotAnchor = this.player.lateralPos;
                        this.shotView = (short) this.targetView;
                        if (soundOn == 1) {
                            playSound(19);
                        }
                    }
                } else if (key == -1 || key == keyNitro && this.swapKeys || key == altKeyNitro && !this.swapKeys) {
                    // Nitro raises the top speed to 69 or 83 unless the player has it locked, and
                    // sets the speed to the top at once.
                    if (hasNitro) {
                        nitroActive = true;
                        this.nitroFrame = 0;
                        if (!this.player.nitroLocked) {
                            if (this.carType == 0) {
                                this.player.maxSpeed = 69;
                            } else {
                                this.player.maxSpeed = 83;
                            }
                        }
                        this.player.speed = this.player.maxSpeed;
                        if (soundOn == 1) {
                            playSound(21);
                        }
                    }
                } else if (key == -2 || key == keyBrake && this.swapKeys || key == altKeyBrake && !this.swapKeys) {
                    if (this.braking == 0 && soundOn == 1) {
                        playSound(2);
                    }
                    this.braking = 1;
                }
                // Soft select pauses the race, whatever else the key did.
                if (key == keySelect) {
                    this.screenState = 2;
                    this.selection = 0;
                    this.panelHeight = 0;
                    this.panelWidth = 0;
                }
                break;
            case 2:
                // Pause panel: resume, toggle sound, or quit to the title, which reloads the menu
                // sprites. Back also resumes.
                if (key == -1 || key == Canvas.KEY_NUM2) {
                    this.selection--;
                } else if (key == -2 || key == Canvas.KEY_NUM8) {
                    this.selection++;
                } else if (key == Canvas.KEY_NUM5 || key == keySelect) {
                    if (this.selection == 0) {
                        this.panelWidth = 0;
                        this.panelHeight = 0;
                        this.selection = 0;
                        this.screenState = 1;
                        if (soundOn == 1) {
                            playSound(7);
                        }
                    } else if (this.selection == 2) {
                        this.unloadLevelAssets();
                        if (soundOn == 1) {
                            playSound(13);
                        }
                        this.titleSel = 0;
                        this.screenState = 0;
                    } else {
                        soundOn = (short) (1 - soundOn);
                        if (soundOn == 1) {
                            playSound(7);
                        }
                    }
                } else if (key == keyBack) {
                    this.panelWidth = 0;
                    this.panelHeight = 0;
                    this.selection = 0;
                    this.screenState = 1;
                    if (soundOn == 1) {
                        playSound(7);
                    }
                }
                break;
            // Lost screen: a career returns to the title; a single race shows statistics.
            case 5:
                if (key == Canvas.KEY_NUM5 || key == keySelect) {
                    if (this.panelWidth >= 115 && this.panelHeight >= 124) {
                        if (this.careerMode) {
                            this.unloadLevelAssets();
                            if (soundOn == 1) {
                                playSound(13);
                            }
                            this.titleSel = 0;
                            this.screenState = 0;
                        } else {
                            this.screenState = 11;
                            for (int idx = 0; idx < 6; idx++) {
                                this.menuLines[idx] = "";
                            }
                            this.selection = 0;
                            this.panelHeight = 0;
                            this.panelWidth = 0;
                        }
                    } else {
                        this.panelWidth = 115;
                        this.panelHeight = 124;
                    }
                }
                break;
            case 6:
                // Victory, once the letters show: a career adds the prize and opens the prize
                // page, or the ending after level 8; a single race unlocks the next stage in
                // memory and shows statistics.
                if ((key == Canvas.KEY_NUM5 || key == keySelect) && this.panelHeight >= 48) {
                    if (this.careerMode) {
                        if (this.levelIndex < 8) {
                            this.money += this.prizeTable[this.levelIndex] * 100;
                        }
                        this.screenState = 9;
                        this.statusReady = 0;
                        this.statusTicks = 0;
                        if (this.levelIndex < 8) {
                            this.subMenu = 2;
                        } else {
                            this.subMenu = 0;
                        }
                    } else {
                        if (this.maxStage < 5 && this.maxStage == this.stage) {
                            this.maxStage++;
                        }
                        SpriteLoader.bitmaps[32] = null;
                        this.screenState = 11;
                        for (int idx = 0; idx < 6; idx++) {
                            this.menuLines[idx] = "";
                        }
                        this.selection = 0;
                        this.panelHeight = 0;
                        this.panelWidth = 0;
                    }
                }
                break;
            case 7:
                // On menu pages, up and down wrap within menuMaxIndex, except on the story page,
                // which uses left and right.
                if ((key == -1 || key == Canvas.KEY_NUM2) && this.subMenu != 5) {
                    this.selection--;
                    if (this.selection < 0) {
                        this.selection = this.menuMaxIndex;
                    }
                    if (soundOn == 1) {
                        playSound(6);
                    }
                } else if ((key == -2 || key == Canvas.KEY_NUM8) && this.subMenu != 5) {
                    this.selection++;
                    if (this.selection > this.menuMaxIndex) {
                        this.selection = 0;
                    }
                    if (soundOn == 1) {
                        playSound(6);
                    }
                } else {
                    switch (this.subMenu) {
                        // Any key on the new-career intro opens the hub and starts its 3-second
                        // wait.
                        case -1:
                            this.subMenu = 2;
                            if (this.statusReady != 1) {
                                this.menuWaitStart = System.currentTimeMillis();
                            }
                            this.panelWidth = 0;
                            this.panelHeight = 0;
                            this.selection = 0;
                            break;
                        case 0:
                            // Main menu rows: single race, career, sound, key layout, and back to
                            // the title.
                            if (key == Canvas.KEY_NUM5 || key == keySelect) {
                                switch (this.selection) {
                                    case 0:
                                        this.screenState = 8;
                                        this.stage = 1;
                                        resetMenu = true;
                                        this.careerMode = false;
                                        this.panelWidth = 0;
                                        this.panelHeight = 0;
                                        this.selection = 0;
                                        break;
                                    case 1:
                                        this.careerMode = true;
                                        this.subMenu = 1;
                                        this.panelWidth = 0;
                                        this.panelHeight = 0;
                                        this.selection = 0;
                                        break;
                                    case 2:
                                        soundOn = (short) (1 - soundOn);
                                        break;
                                    case 3:
                                        this.swapKeys = !this.swapKeys;
                                        break;
                                    case 4:
                                        this.unloadLevelAssets();
                                        this.titleSel = 0;
                                        this.screenState = 0;
                                        break;
                                    default:
                                        break;
                                }
                                if (soundOn == 1) {
                                    playSound(7);
                                }
                            }
                            if (key == keyBack) {
                                this.unloadLevelAssets();
                                this.titleSel = 0;
                                this.screenState = 0;
                                if (soundOn == 1) {
                                    playSound(7);
                                }
                            }
                            break;
                        case 1:
                            if (key == Canvas.KEY_NUM5 || key == keySelect) {
                                // With no progress (level 0), "continue" acts as "new career".
                                if (this.levelIndex == 0 && this.selection == 0) {
                                    this.selection = 1;
                                }
                                switch (this.selection) {
                                    case 0:
                                        this.subMenu = 2;
                                        hasNitro = false;
                                        this.ammo = 0;
                                        break;
                                    case 1:
                                        // A new career resets the level, money to 100, the car and
                                        // purchases, then shows the intro.
                                        this.subMenu = -1;
                                        this.levelIndex = 0;
                                        hasNitro = false;
                                        this.ammo = 0;
                                        this.money = 100;
                                        this.purchasedTier = 0;
                                        this.carVariant = 0;
                                        this.carType = 0;
                                        break;
                                    case 2:
                                        this.subMenu = 0;
                                        break;
                                    default:
                                        break;
                                }
                                this.panelWidth = 0;
                                this.panelHeight = 0;
                                this.selection = 0;
                                if (soundOn == 1) {
                                    playSound(7);
                                }
                            }
                            if (key == keyBack) {
                                this.subMenu = 0;
                                this.panelWidth = 0;
                                this.panelHeight = 0;
                                this.selection = 0;
                                if (soundOn == 1) {
                                    playSound(7);
                                }
                            }
                            break;
                        case 2:
                            if (key == Canvas.KEY_NUM5 || key == keySelect) {
                                if (this.selection == 0 && this.statusReady == 1) {
                                    this.subMenu = 4;
                                } else if (this.selection == 1) {
                                    this.subMenu = 3;
                                } else if (this.selection == 2) {
                                    this.subMenu = 0;
                                    this.careerMode = false;
                                }
                                this.panelWidth = 0;
                                this.panelHeight = 0;
                                this.selection = 0;
                                if (soundOn == 1) {
                                    playSound(7);
                                }
                            }
                            if (key == keyBack) {
                                this.subMenu = 0;
                                this.careerMode = false;
                                this.panelWidth = 0;
                                this.panelHeight = 0;
                                this.selection = 0;
                                if (soundOn == 1) {
                                    playSound(7);
                                }
                            }
                            break;
                        case 3:
                            if (key == Canvas.KEY_NUM5 || key == keySelect) {
                                if (this.selection == 0) {
                                    // The first shop row buys the second car for 1600 once, then
                                    // switches between the two cars.
                                    if (this.purchasedTier == 0 && this.money >= 1600) {
                                        this.money -= 1600;
                                        this.purchasedTier = 1;
                                        this.carVariant = 1;
                                        this.carType = 1;
                                        if (soundOn == 1) {
                                            playSound(7);
                                        }
                                    } else if (this.purchasedTier == 1) {
                                        this.carVariant = (short) (1 - this.carVariant);
                                        this.carType = this.carVariant == 0
                                                ? (short) 0 : (short) 1;
                                        if (soundOn == 1) {
                                            playSound(7);
                                        }
                                    }
                                } else if (this.selection == 1 && this.bonusAmmo == 0
                                        && this.money >= 300) {
                                    this.money -= 300;
                                    this.bonusAmmo = 3;
                                    if (soundOn == 1) {
                                        playSound(7);
                                    }
                                } else if (this.selection == 2 && !hasNitro & this.money >= 300) {
                                    this.money -= 300;
                                    hasNitro = true;
                                    this.nitroGauge = 0;
                                    if (soundOn == 1) {
                                        playSound(7);
                                    }
                                } else if (this.selection == 3) {
                                    this.subMenu = 2;
                                    this.panelWidth = 0;
                                    this.panelHeight = 0;
                                    this.selection = 0;
                                }
                            }
                            if (key == keyBack) {
                                this.subMenu = 2;
                                this.panelWidth = 0;
                                this.panelHeight = 0;
                                this.selection = 0;
                            }
                            break;
                        case 4:
                            // Level choice: back to the hub, or on to the story.
                            if (key == Canvas.KEY_NUM5 || key == keySelect) {
                                this.panelWidth = 0;
                                this.panelHeight = 0;
                                if (this.selection == 1) {
                                    this.subMenu = 2;
                                    this.selection = 0;
                                } else {
                                    this.subMenu = 5;
                                    this.selection = 0;
                                }
                                if (soundOn == 1) {
                                    playSound(7);
                                }
                            }
                            if (key == keyBack) {
                                this.panelWidth = 0;
                                this.panelHeight = 0;
                                this.subMenu = 2;
                                this.selection = 0;
                                if (soundOn == 1) {
                                    playSound(7);
                                }
                            }
                            break;
                        case 5:
                            // The story's two buttons are picked with left or right keys; key 5
                            // opens the briefing or goes back. Soft select goes straight to the
                            // briefing.
                            if (key == -3 && this.selection == 1) {
                                this.selection = 0;
                                if (soundOn == 1) {
                                    playSound(6);
                                }
                            }
                            if (key == -4 && this.selection == 0) {
                                this.selection = 1;
                                if (soundOn == 1) {
                                    playSound(6);
                                }
                            }
                            if (key == Canvas.KEY_NUM4 && this.selection == 1) {
                                this.selection = 0;
                                if (soundOn == 1) {
                                    playSound(6);
                                }
                            }
                            if (key == Canvas.KEY_NUM6 && this.selection == 0) {
                                this.selection = 1;
                                if (soundOn == 1) {
                                    playSound(6);
                                }
                            }
                            if (key == Canvas.KEY_NUM5) {
                                if (this.selection == 0) {
                                    this.subMenu = 6;
                                } else {
                                    this.subMenu = 4;
                                }
                                this.panelWidth = 0;
                                this.panelHeight = 0;
                                this.selection = 0;
                                if (soundOn == 1) {
                                    playSound(7);
                                }
                            }
                            if (key == keyBack) {
                                // A repaint with selection 1 is forced before leaving so the back
                                // button is seen selected.
                                this.selection = 1;
                                this.repaint();
                                this.serviceRepaints();
                                this.subMenu = 4;
                                this.panelWidth = 0;
                                this.panelHeight = 0;
                                this.selection = 0;
                                if (soundOn == 1) {
                                    playSound(7);
                                }
                            }
                            if (key == keySelect) {
                                this.selection = 0;
                                this.repaint();
                                this.serviceRepaints();
                                this.subMenu = 6;
                                this.panelWidth = 0;
                                this.panelHeight = 0;
                                this.selection = 0;
                                if (soundOn == 1) {
                                    playSound(7);
                                }
                            }
                            break;
                        case 6:
                            if (key == Canvas.KEY_NUM5 || key == keySelect) {
                                // Loads the race sprites and starts the race, or the help screen
                                // when gameFinished is set.
                                this.loadStageAssets();
                                if (!this.gameFinished) {
                                    this.screenState = 1;
                                } else {
                                    this.screenState = 10;
                                }
                                this.panelWidth = 0;
                                this.panelHeight = 0;
                                this.selection = 0;
                                if (soundOn == 1) {
                                    playSound(7);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 8:
                // Stage select: back returns to the main menu. While the carousel is moving, other
                // keys are ignored.
                if (key == keyBack) {
                    this.selection = 0;
                    this.panelHeight = 0;
                    this.panelWidth = 0;
                    this.screenState = 7;
                    this.subMenu = 0;
                    return;
                }
                if (this.steerRight != 1 && this.steerLeft != 1) {
                    if (key == -3 || key == Canvas.KEY_NUM4) {
                        if (soundOn == 1) {
                            playSound(6);
                        }
                        this.steerLeft = 1;
                    } else if (key == -4 || key == Canvas.KEY_NUM6) {
                        if (soundOn == 1) {
                            playSound(6);
                        }
                        this.steerRight = 1;
                    } else if ((key == Canvas.KEY_NUM5 || key == keySelect) && this.maxStage >= this.stage) {
                        if (this.stage > 1) {
                            this.segmentIndex = this.stageStarts[this.stage - 2];
                        } else {
                            this.segmentIndex = 0;
                        }
                        if (soundOn == 1) {
                            playSound(7);
                        }
                        if (this.stage == this.maxStage) {
                            this.screenState = 7;
                            this.raceType = 3;
                            this.subMenu = 6;
                            this.panelWidth = 0;
                            this.panelHeight = 0;
                        } else {
                            this.selection = 0;
                            this.panelHeight = 0;
                            this.panelWidth = 0;
                            this.loadStageAssets();
                            this.screenState = 1;
                            this.raceType = 3;
                        }
                    }
                    break;
                }
                return;
            case 9:
                // Prize or ending page: the ending moves to subMenu 1. The prize page reloads the
                // menu sprites and opens the next level's hub, or after level 8 returns to the
                // title with at least 100 money.
                if (key == Canvas.KEY_NUM5 || key == keySelect) {
                    if (this.subMenu >= 1) {
                        this.unloadLevelAssets();
                        if (this.levelIndex < 8) {
                            this.screenState = 7;
                            this.subMenu = 2;
                            this.levelIndex++;
                            if (soundOn == 1) {
                                playSound(11);
                            }
                            this.panelWidth = 0;
                            this.panelHeight = 0;
                            this.selection = 0;
                        } else {
                            this.titleSel = 0;
                            this.screenState = 0;
                            this.levelIndex = 0;
                            if (this.money < 100) {
                                this.money = 100;
                            }
                            if (soundOn == 1) {
                                playSound(13);
                            }
                        }
                    } else {
                        this.subMenu = 1;
                    }
                }
                break;
            case 10:
                // Help scrolls within 0..16. Leaving goes to the title, or to the race when
                // subMenu is set by gameFinished.
                if (key == -1 || key == Canvas.KEY_NUM2) {
                    this.selection--;
                    if (this.selection < 0) {
                        this.selection = 0;
                    }
                } else if (key == -2 || key == Canvas.KEY_NUM8) {
                    this.selection++;
                    if (this.selection > 16) {
                        this.selection = 16;
                    }
                } else if (key == Canvas.KEY_NUM5 || key == keyBack) {
                    if (this.panelWidth >= 115 && this.panelHeight >= 124) {
                        this.panelWidth = -100;
                        this.panelHeight = 0;
                        this.selection = 0;
                        this.logoSlide = -29;
                        this.resultMode = 0;
                        if (this.gameFinished) {
                            this.subMenu = 1;
                        }
                        if (this.subMenu == 0) {
                            this.titleSel = 0;
                            this.screenState = 0;
                        } else {
                            this.screenState = 1;
                        }
                        this.subMenu = 0;
                    } else {
                        this.panelWidth = 115;
                        this.panelHeight = 124;
                    }
                }
                break;
            case 11:
                // Statistics: leaving reloads the menu sprites and goes to the title, except after
                // a timed-out single race, which opens help in centred mode.
                if (key == -1 || key == Canvas.KEY_NUM2) {
                    this.selection--;
                } else if (key == -2 || key == Canvas.KEY_NUM8) {
                    this.selection++;
                } else if (key == Canvas.KEY_NUM5 || key == keySelect) {
                    if (this.panelHeight < 124) {
                        this.panelHeight = 124;
                    } else {
                        this.unloadLevelAssets();
                        if (this.resultMode != 2) {
                            this.titleSel = 0;
                            this.screenState = 0;
                            if (soundOn == 1) {
                                playSound(13);
                            }
                        } else {
                            this.screenState = 10;
                            this.resultMode = 1;
                            this.subMenu = 0;
                            this.panelHeight = 0;
                            this.panelWidth = 0;
                        }
                    }
                }
                break;
            case 13:
                this.screenState = 3;
                break;
            case 14:
                // Credits scroll with wrap-around in run; leaving restarts the title slide.
                if (key == -1 || key == Canvas.KEY_NUM2) {
                    this.selection--;
                } else if (key == -2 || key == Canvas.KEY_NUM8) {
                    this.selection++;
                } else if (key == Canvas.KEY_NUM5 || key == keyBack) {
                    if (this.panelHeight < 124) {
                        this.panelHeight = 124;
                    } else {
                        this.panelWidth = -100;
                        this.selection = 0;
                        this.panelHeight = 0;
                        this.logoSlide = -29;
                        this.titleSel = 0;
                        this.screenState = 0;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets stage, first record and race rules from the career level. Levels 0-1 use stage 1, 2-3
     * stage 2, 4-5 stage 3, and 6-8 stage 4. Levels that do not set timeLeft keep the 640 from
     * resetGame.
     */
    void initStage() {
        if (this.levelIndex < 8) {
            this.stage = (short) (this.levelIndex / 2 + 1);
        } else {
            this.stage = 4;
        }
        if (this.stage > 1) {
            this.segmentIndex = this.stageStarts[this.stage - 2];
        } else {
            this.segmentIndex = 0;
        }
        switch (this.levelIndex) {
            case 0:
                this.lapCount = 1;
                this.ammo = 0;
                this.timeLeft = 160;
                this.raceType = 1;
                break;
            case 1:
                this.lapCount = 3;
                this.ammo = 2;
                this.raceType = 3;
                this.killGoal = 10;
                break;
            case 2:
                this.lapCount = 2;
                this.ammo = 0;
                this.raceType = 2;
                // Bomb levels reload the spark and bomb sprites into slots 12 and 11.
                SpriteLoader.bitmaps[11] = null;
                SpriteLoader.bitmaps[12] = null;
                System.gc();
                this.loader.loadImage(12, "/spark", 4);
                this.loader.loadImage(11, "/bomb", 4);
                break;
            case 3:
                this.lapCount = 1;
                this.ammo = 0;
                this.raceType = 0;
                this.timeLeft = 640;
                break;
            case 4:
                this.lapCount = 1;
                this.ammo = 0;
                this.timeLeft = 160;
                this.raceType = 1;
                break;
            case 5:
                this.lapCount = 3;
                this.ammo = 2;
                this.killGoal = 10;
                this.raceType = 3;
                break;
            case 6:
                this.lapCount = 2;
                this.ammo = 0;
                this.raceType = 2;
                SpriteLoader.bitmaps[11] = null;
                SpriteLoader.bitmaps[12] = null;
                System.gc();
                this.loader.loadImage(12, "/spark", 4);
                this.loader.loadImage(11, "/bomb", 4);
                break;
            case 7:
                this.lapCount = 1;
                this.ammo = 0;
                this.timeLeft = 800;
                this.raceType = 0;
                break;
            case 8:
                this.lapCount = 3;
                this.ammo = 4;
                this.killGoal = 15;
                this.raceType = 3;
                break;
            default:
                break;
        }
        // Shop ammo is added to every race type except bomb races, and then used up.
        if (this.raceType != 2) {
            this.ammo += this.bonusAmmo;
            this.bonusAmmo = 0;
        }
    }

    /**
     * Prepares a race. It resets the game while keeping ammo and nitro, applies career level
     * rules, frees the menu sprite slots and loads the race ones. It also cuts this stage's
     * skyline out of the city sheet, which it then frees. The order matters: the city sheet in
     * slot 5 must still be loaded when the strip is copied.
     */
    void loadStageAssets() {
        // resetGame clears ammo and hasNitro, so purchases and pickups from the menus are carried
        // across it.
        short savedAmmo = this.ammo;
        boolean savedNitro = hasNitro;
        this.resetGame();
        hasNitro = savedNitro;
        this.ammo = savedAmmo;
        if (this.careerMode) {
            this.initStage();
        }
        SpriteLoader.bitmaps[7] = null;
        SpriteLoader.palettes[7] = null;
        SpriteLoader.bitmaps[37] = null;
        SpriteLoader.palettes[37] = null;
        SpriteLoader.bitmaps[8] = null;
        SpriteLoader.palettes[8] = null;
        SpriteLoader.bitmaps[9] = null;
        SpriteLoader.palettes[9] = null;
        SpriteLoader.bitmaps[32] = null;
        SpriteLoader.palettes[32] = null;
        SpriteLoader.bitmaps[17] = null;
        SpriteLoader.palettes[17] = null;
        SpriteLoader.bitmaps[18] = null;
        SpriteLoader.palettes[18] = null;
        SpriteLoader.bitmaps[19] = null;
        SpriteLoader.palettes[19] = null;
        SpriteLoader.bitmaps[20] = null;
        SpriteLoader.palettes[20] = null;
        SpriteLoader.bitmaps[21] = null;
        SpriteLoader.palettes[21] = null;
        SpriteLoader.bitmaps[36] = null;
        SpriteLoader.palettes[36] = null;
        System.gc();
        this.loader.loadImage(13, "/turbos", 4);
        this.loader.loadImage(15, "/timer", 4);
        // A career bomb level has the bomb loaded in slot 11. Its timer sprite is freed again,
        // since bomb races never place time pickups.
        if (this.careerMode && SpriteLoader.bitmaps[11] != null) {
            SpriteLoader.bitmaps[15] = null;
            SpriteLoader.palettes[15] = null;
            System.gc();
        }
        this.loader.loadImage(17, "", 4);
        this.loader.loadImage(18, "", 4);
        this.loader.loadImage(19, "", 4);
        this.loader.loadImage(20, "", 4);
        this.loader.loadImage(21, "", 4);
        // Cut this stage's skyline strip out of the city sheet
        int size = (SpriteLoader.bitmapInfo[15] * SpriteLoader.bitmapInfo[16]) / 4;
        SpriteLoader.bitmaps[10] = new short[size];
        // bitmapInfo has three entries per slot, width then height then a third value, so entries
        // 30..32 describe slot 10 and 15..17 slot 5. The strip keeps the width and a quarter of
        // the height. For a sheet 80 wide and 100 high, size is 2000 and stage 3 copies from
        // offset 4000.
        SpriteLoader.bitmapInfo[30] = SpriteLoader.bitmapInfo[15];
        SpriteLoader.bitmapInfo[31] = SpriteLoader.bitmapInfo[16] / 4;
        SpriteLoader.bitmapInfo[32] = SpriteLoader.bitmapInfo[17];
        System.arraycopy(SpriteLoader.bitmaps[5], (this.stage - 1) * size, SpriteLoader.bitmaps[10], 0, size);
        SpriteLoader.bitmaps[5] = null;
        SpriteLoader.palettes[5] = null;
        // The shared pixel buffer is replaced by a smaller one, 2550 shorts, before the race
        // sheets are loaded.
        SpriteLoader.pixels = null;
        System.gc();
        SpriteLoader.pixels = new short[2550];
        this.loader.loadImage(8, "/cars", 16);
        if (this.stage != 2 && this.stage != 3) {
            this.loader.loadImage(37, "/palmiers", 16);
        } else {
            this.loader.loadImage(7, "/lampa", 16);
        }
        this.loader.loadImage(32, "/ingame", 8);
        this.loader.loadImage(35, "/dust", 8);
        System.gc();
    }

    /**
     * Returns to the menu sprite set: frees every race slot and the skyline strip, restores the
     * larger pixel buffer, reloads the city sheet, logo, circuit pictures and interface, and
     * resets the game. Slots 17..20 hold rival cars in a race and circuit pictures in menus.
     */
    void unloadLevelAssets() {
        SpriteLoader.bitmaps[8] = null;
        SpriteLoader.palettes[8] = null;
        SpriteLoader.bitmaps[7] = null;
        SpriteLoader.palettes[7] = null;
        SpriteLoader.bitmaps[37] = null;
        SpriteLoader.palettes[37] = null;
        SpriteLoader.bitmaps[11] = null;
        SpriteLoader.palettes[11] = null;
        SpriteLoader.bitmaps[12] = null;
        SpriteLoader.palettes[12] = null;
        SpriteLoader.bitmaps[13] = null;
        SpriteLoader.palettes[13] = null;
        SpriteLoader.bitmaps[15] = null;
        SpriteLoader.palettes[15] = null;
        SpriteLoader.bitmaps[17] = null;
        SpriteLoader.palettes[17] = null;
        SpriteLoader.bitmaps[18] = null;
        SpriteLoader.palettes[18] = null;
        SpriteLoader.bitmaps[19] = null;
        SpriteLoader.palettes[19] = null;
        SpriteLoader.bitmaps[20] = null;
        SpriteLoader.palettes[20] = null;
        SpriteLoader.bitmaps[21] = null;
        SpriteLoader.palettes[21] = null;
        SpriteLoader.bitmaps[32] = null;
        SpriteLoader.palettes[32] = null;
        SpriteLoader.bitmaps[35] = null;
        SpriteLoader.palettes[35] = null;
        SpriteLoader.bitmaps[10] = null;
        SpriteLoader.palettes[10] = null;
        SpriteLoader.pixels = null;
        System.gc();
        SpriteLoader.pixels = new short[5500];
        this.loader.loadImage(5, "/villes", 16);
        this.loader.loadImage(13, "/logo_sd", 8);
        this.logoSlide = -29;
        this.loader.loadImage(17, "/circuit1", 4);
        this.loader.loadImage(18, "/circuit2", 4);
        this.loader.loadImage(19, "/circuit3", 4);
        this.loader.loadImage(20, "/circuit4", 4);
        this.loader.loadImage(9, "/interface", 8);
        this.resetGame();
        System.gc();
    }

    protected void keyReleased(int key) {
        // Stage select keeps steerLeft and steerRight as carousel flags, so releases there are
        // ignored.
        if (this.screenState != 8) {
            if (key == -3
                    || key == keyLeft && this.swapKeys
                    || key == keyLeftExtra && this.swapKeys
                    || key == altKeyLeft && !this.swapKeys) {
                this.steerLeft = 0;
                this.steerLeftStart = 0L;
                this.steerTick = 0;
                this.player.steering = false;
                this.blinkPhase = 0;
            } else if (key == -4
                    || key == keyRight && this.swapKeys
                    || key == altKeyRight && !this.swapKeys) {
                this.steerRight = 0;
                this.steerRightStart = 0L;
                this.steerCount = 0;
                this.player.steering = false;
                this.blinkPhase = 0;
            } else if (key == -2
                    || key == keyBrake && this.swapKeys
                    || key == altKeyBrake && !this.swapKeys) {
                // Releasing the brake stops the brake sound only during a race.
                if (this.screenState == 1) {
                    this.stopSound();
                }
                this.braking = 0;
            } else if (key == -1 || key == keyNitro && this.swapKeys
                    || key == altKeyNitro && !this.swapKeys) {
                // Releasing nitro ends the burn and drops maxSpeed by one. The charge stays
                // available while hasNitro is true.
                if (nitroActive) {
                    nitroActive = false;
                    this.player.maxSpeed--;
                    this.rival.r_jumpState = 0;
                    this.nitroFrame = 0;
                }
            }
        }
    }

    /**
     * Drops the sound data, game objects and tables before the midlet is destroyed.
     */
    private void releaseAll() {
        this.stopSound();
        soundData = null;
        this.opponents = null;
        this.random = null;
        this.sinTable = null;
        this.cosTable = null;
        this.player = null;
        this.loader = null;
        this.rival = null;
        System.gc();
    }

    /**
     * Maps an index to a bucket 0..13: below 24 gives 0, 24..28 give 0..4, and wider ranges
     * follow. For example, 26 gives 2, 40 gives 9 and 60 gives 13.
     */
    public static short mapLevelIndex(int idx) {
        if (idx < 24) {
            return 0;
        } else if (idx >= 24 && idx < 29) {
            return (short) (idx - 24);
        } else if (idx >= 29 && idx < 31) {
            return 5;
        } else if (idx >= 31 && idx < 33) {
            return 6;
        }
        if (idx >= 33 && idx < 35) {
            return 7;
        }
        if (idx >= 35 && idx < 38) {
            return 8;
        }
        if (idx >= 38 && idx < 41) {
            return 9;
        }
        if (idx >= 41 && idx < 45) {
            return 10;
        }
        if (idx >= 45 && idx < 51) {
            return 11;
        }
        if (idx >= 51 && idx < 59) {
            return 12;
        }
        return 13;
    }

    /**
     * Draws a grey checkerboard of 16-pixel squares that scrolls diagonally one pixel per call.
     * Two extra columns cover the shift, and the offset wraps from -16 back to 0, so the pattern
     * repeats.
     */
    void drawBackground(Graphics g) {
        g.setClip(0, 0, 128, 128);
        g.setColor(136, 136, 136);
        for (int yy = 0; yy < this.getHeight() / 32 + 1; ++yy) {
            for (int xx = 0; xx < this.getWidth() / 32 + 2; ++xx) {
                g.fillRect(xx * 32 + this.bgScroll, yy * 32 + this.bgScroll, 16, 16);
                g.fillRect(16 + xx * 32 + this.bgScroll, 16 + yy * 32 + this.bgScroll, 16, 16);
            }
        }
        --this.bgScroll;
        if (this.bgScroll == -16) {
            this.bgScroll = 0;
        }
    }

    /**
     * Draws the animated arrow. In a race it sits near the bottom and moves slowly, gated by
     * frameCounter. Elsewhere it bobs ±2 pixels every call, on the right on the help and credits
     * screens and on the left otherwise. The anchor 1 + 2 is HCENTER | VCENTER.
     */
    void drawArrowAnim() {
        ++frameCounter;
        if (this.screenState == 1) {
            if ((frameCounter >> 6 & 1) == 1) {
                ++blinkCounter;
                if (arrowOffset > -5 || arrowOffset < -7) {
                    if (bounceDir == 1) {
                        bounceDir = -1;
                    } else {
                        bounceDir = 1;
                    }
                }
                if (blinkCounter > 2) {
                    arrowOffset += bounceDir;
                    blinkCounter = 0;
                }
            }
            this.screenGraphics.drawImage(arrowImage, 25, 130 + arrowOffset, 1 + 2);
        } else {
            if (arrowBounce > 1 || arrowBounce < -1) {
                if (bounceDir == 1) {
                    bounceDir = -1;
                } else {
                    bounceDir = 1;
                }
            }
            arrowBounce += bounceDir;
            if (this.screenState == 14 | this.screenState == 10) {
                this.screenGraphics.drawImage(arrowImage, 120, 120 + arrowBounce, 1 + 2);
            } else {
                this.screenGraphics.drawImage(arrowImage, 5, 121 + arrowBounce, 1 + 2);
            }
        }
    }

    /**
     * Draws text centred on x 64 with anchor 17, HCENTER | TOP.
     */
    void drawCentered(String text, int y) {
        this.screenGraphics.drawString(text, 64, y, 17);
    }

    /**
     * Canvas calls this when the canvas leaves the screen. A running race switches to the pause
     * panel so it does not continue unseen.
     */
    protected void hideNotify() {
        if (this.screenState == 1) {
            this.screenState = 2;
            this.selection = 0;
            this.panelHeight = 0;
            this.panelWidth = 0;
        }
    }
}
