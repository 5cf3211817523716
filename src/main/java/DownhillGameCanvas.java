/*
 * Runs a downhill side-scrolling game on a full-screen MIDP canvas, using a thread that updates
 * about every 40 ms and the platform's paint callback. keyPressed only records the latest key in
 * pendingKey. run consumes that key once per frame, moves the state machine from splash to menu to
 * play, options, help, about and game over, scrolls the scenery, moves the player and the stone,
 * and tests rectangle collisions. It then asks for a repaint, and paint draws whatever the current
 * state shows. Images are loaded and dropped on state changes: layoutMenu must run before a menu
 * screen is painted, and loadGameImages plus resetStage before a game frame is painted.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * run's synchronized block and the synchronized paint take the same lock on this canvas. A frame's
 * update and its drawing therefore never interleave, even though paint also writes some game
 * fields (armed, hit, woodActive, state).
 */
public final class DownhillGameCanvas extends Canvas implements Runnable {

    /**
     * Three staircase segments used in stage 1. Each frame they move 6 px right and 2 px up, and
     * they are re-chained behind one another when one reaches the right edge. bridgeImages[i] is
     * drawn at platforms[i], except the entry whose index is bridgeIndex.
     */
    private Obstacle[] platforms;
    
    /**
     * Seven scrolling positions. In stage 0, entry 0 is where rockSprite is drawn; in stage 1,
     * rockSprite holds the wooden log. Entry 1 is the cactus, entries 2 to 5 are line1 to line4,
     * and entry 6 is the tree. Entries are respawned at negative x once they pass the right edge.
     */
    private Obstacle[] obstacles;

    /**
     * Static, but assigned again by every constructor call. All respawn offsets and power choices
     * draw from it.
     */
    private static Random random;
    private Player hillMusic = null;
    private Player blastSound = null;
    private InputStream hillStream = null;
    private InputStream blastStream;
    /**
     * Set when the pause key opens the menu during play, and cleared by Continue or New. While it
     * is set, run adds nothing to elapsedMs.
     */
    private boolean timerPaused = false;
    /**
     * Timestamp of the previous frame. run adds the difference to elapsedMs on each unpaused
     * frame, so the clock counts real time rather than frames.
     */
    private long lastTime;
    /**
     * paint turns this into minutes and seconds. It does not grow while timerPaused or
     * waitingForContinue is set.
     */
    private int elapsedMs;     // elapsed play time in ms
    /**
     * Recomputed from elapsedMs on every game paint; nothing else reads it.
     */
    private int minutes;  
    private int seconds;  
    /**
     * Index 0 to 2 of the last power granted by the icon pickup. Compared with the next draw to
     * limit repeats.
     */
    private int lastRandomChoice = 0;
    /**
     * When it already stands at 2 and the same index is drawn again, the draw is moved on by one
     * and the count starts over.
     */
    private int sameChoiceCount = 0; // how many times it has repeated consecutively
    

    /**
     * Holds one of the *_STATE constants or GAME_OVER. run writes it on key actions and timers,
     * and paint writes it once when game over times out into the menu.
     */
    private int state;
    private int screenWidth;
    private int screenHeight;
    /**
     * The number of further contacts the player can absorb while power 0 is active. When a contact
     * finds it at 0, the power ends and the count goes back to 2.
     */
    private int powerCount = 2;
    /**
     * run switches to stage 1 only while this is 0 or less, and New resets it. Stage 1 is
     * therefore entered at most once per game.
     */
    private int roundCount;
    /**
     * 0 is the rock, cactus and ground scenery; 1 is the bridge scenery. resetStage loads the
     * images for whichever value is set, so it must be assigned before that call.
     */
    private int stage;
    /**
     * Only the most recent key survives until the next frame, because a second press before run
     * reads it overwrites the first. run clears it at the end of key handling, so each press acts
     * once.
     */
    private int pendingKey = 0;
    /**
     * Raw key codes that keyPressed records as the fire and pause keys. run treats the pause key
     * as back or pause, and it consumes the fire key with no action.
     */
    private int fireKeyCode = -6;
    private int pauseKeyCode = -7;
    /**
     * Counts play frames that are neither hit nor waiting for continue. Animation rates (every 2nd
     * or 3rd tick), the power icon at every multiple of 500, stone launches at multiples of 200 or
     * 350 and the stage change after 2000 all key off it.
     */
    private int frameTick;
    /**
     * playerX and playerY give the top-left of the player sprites. y 110 is the ground line, and a
     * jump rises until y is 25 or less.
     */
    private int playerX;
    private int playerY;
    /**
     * Fixed draw positions for power sprites 2 and 3. They are set only in loadGameImages, so
     * those sprites do not follow playerX.
     */
    private int power2X;
    private int power2Y;
    private int power3X;
    private int power3Y;
    /**
     * The power icon waits at (-20, 80) off the left edge. It is put back there whenever it leaves
     * the screen, is used up, or a power expires.
     */
    private int powerIconX;
    private int powerIconY;
    /**
     * Counts frames since the last reset and is incremented once per frame in every state. Nearly
     * every timed window compares against it: the splash length, the blink and collision grace
     * periods, power duration, the hit animation and the bridge fall. Any event that sets it to 0
     * restarts all of those windows at once.
     */
    private int stateTimer;
    /**
     * Position of the falling stone. When idle it sits at the right edge (x = screenWidth), and it
     * returns there after leaving the screen.
     */
    private int stoneX;
    private int stoneY;
    /**
     * Position of the brick bridge segment. While no bridge is active it is parked at x =
     * -screenWidth; otherwise run copies it each frame from platforms[bridgeIndex].
     */
    private int bridgeX;
    private int bridgeY;
    private int score;
    /**
     * Index into platforms of the segment drawn as the brick bridge, or -1 when none is. paint
     * skips that index when drawing plain segments.
     */
    private int bridgeIndex = -1;
    private int lives = 20;
    /**
     * In the menu this selects 0 (Continue) to 5 (Exit). Continue can be selected only while
     * gameInProgress is set. In the options screen it is 0 for sound and 1 for vibrate.
     */
    private int menuIndex = 0;
    /**
     * The menu selection saved when any menu item is chosen. The pause key restores it on the way
     * back from options, because options reuses menuIndex for its two rows.
     */
    private int lastMenuIndex;
    /**
     * Holds the frame's start time, then after the repaint request the frame's duration. The
     * duration decides how long run sleeps.
     */
    private long frameStart;
    /**
     * True when the player is in plain form. It is set false when a power is granted or an
     * absorbed contact occurs. paint also writes it while blinking the plain sprite in the first
     * 26 frames after a stateTimer reset, so it is false on the hidden frames.
     */
    private boolean armed = true;
    /**
     * One flag per power, with indexes matching the random draw 0 to 2. The pickup code clears all
     * three before setting one, so at most one is set after a pickup.
     */
    private boolean[] activeStates = new boolean[3];
    /**
     * jumping moves the player up 6 px per frame until y reaches 25 or less. falling then moves it
     * down 7 px per frame until y is back at 110.
     */
    private boolean jumping = false;
    private boolean falling = false;
    /**
     * Set on a frameTick multiple while the rock is right of centre; a launched stone keeps moving
     * until it leaves the screen.
     */
    private boolean enemyActive = false;
    /**
     * Set by a damaging collision. While it is set the scenery stops scrolling, frameTick stops,
     * and run keeps the player grounded. paint clears it once stateTimer passes 15.
     */
    private boolean hit = false;
    /**
     * True while the power icon flies in from the left; run moves it only while no power is active
     * and the player is not hit.
     */
    private boolean powerUpActive = false;
    private boolean bridgeActive = false;
    /**
     * Set when the stage 1 stone overlaps the bridge. The stone then drops 16 px and moves 4 px
     * left per frame, instead of 2 px and 6 px.
     */
    private boolean flying = false;
    private boolean soundOn = true;
    private boolean vibrateOn = true;
    /**
     * Set by New and cleared at game over. It decides whether the menu lays out and offers
     * Continue, and where menu wrap-around stops.
     */
    private boolean gameInProgress = false;
    /**
     * Set on entering stage 1, while the stage banner and "Press 5 To Continue" are shown. The
     * play update is skipped and the clock stops until 5 is pressed after more than 20 frames.
     */
    private boolean waitingForContinue = false;
    /**
     * Set when the power icon is collected. The icon animation plays during the first 15 frames
     * and the boost ends after 20 frames; while it is set, the 5 key cannot start a jump once the
     * icon is past frame 0.
     */
    private boolean boostActive = false;
    private Thread gameThread;
    private Image cactusImage;
    private Image line1Image;
    private Image line2Image;
    private Image line3Image;
    private Image line4Image;
    private Image treeImage;
    private Image[] bridgeImages;
    private Image groundImage;
    private Image backgroundImage;
    private Image logoImage;
    private Image aboutLogoImage;
    private Image splashImage;
    private Image scoreBoardImage;
    private Image gameOverImage;
    private Image stageImage;
    private Image[] fontImages;
    private Image backImage;
    private Image menuBackground;
    private Image helpTextImage;
    private Image numbersImage;
    private Image menuBarImage;
    private Image titleLogo;
    /**
     * Set when the player drops through the bridge. For about 20 frames run takes its reduced
     * update branch while paint slides the player down the screen.
     */
    private boolean bridgeMode;
    /**
     * Set when power 0 smashes the stage 1 log. While it is set, paint shows the wood-break
     * animation instead of the log and run ignores log collisions; paint clears it after the last
     * frame.
     */
    private boolean woodActive;
    private ImageButton continueButton;
    private ImageButton newButton;
    private ImageButton optionButton;
    private ImageButton helpButton;
    private ImageButton aboutButton;
    private ImageButton exitButton;
    private ImageButton soundOnButton;
    private ImageButton soundOffButton;
    private ImageButton vibrateOnButton;
    private ImageButton vibrateOffButton;
    private Sprite playerSprite;
    private Sprite helpSprite;
    /**
     * Index 0 is the plain rotation, played while airborne up to frame 7. Index 1 is the powered
     * rotation, advanced every second frame up to frame 9 and reset on landing.
     */
    private Sprite[] playerRotateSprites;
    private Sprite powerSprite1;
    private Sprite powerSprite2;
    private Sprite powerSprite3;
    private Sprite powerIconSprite;
    private Sprite rockSprite;
    private Sprite stoneSprite;
    private Sprite fallSprite;
    private Sprite fallAnimSprite;
    private Sprite woodSprite;
    private DownthehillMidlet midlet;
    private byte[] glyphSize; // font cell size {width, height}
	  /**
	   * The index of a character in this string is both its digit value and its cell number in
	   * numbersImage, so indexOf maps '7' straight to cell 7.
	   */
	  private String digits;

    /**
     * Per-glyph advance widths, indexed by character code minus 33 so that '!' is entry 0.
     * drawWrappedText reads only row 0, both to measure lines and to step between glyphs.
     */
    private static byte[][] glyphWidths = new byte[][] {             
              // widths            
              {3, 6, 12, 10, 15, 12, 3, 6, 6, 6, 11, 3, 6, 3, 7, 9,
               6, 9, 9, 10, 9, 9, 9, 9, 9, 3, 3, 9, 10, 10,
               9, 18, 12, 11, 12, 12, 11, 10, 13, 12, 3, 8, 12, 9,
               14, 12, 13, 11, 13, 13, 11, 11, 12, 12, 18, 12, 13, 11,
               5, 7, 5, 8, 11, 4, 9, 9, 8, 9, 9, 7, 9, 9,
               3, 5, 9, 3, 13, 9, 9, 9, 9, 6, 8, 5, 9, 10,
               14, 9, 10, 9, 7, 3, 7, 11, 0, 0, },

              {3, 6, 12, 10, 15, 12, 3, 6, 6, 6, 11, 3, 6, 3, 7, 9,
               6, 9, 9, 10, 9, 9, 9, 9, 9, 3, 3, 9, 10, 10,
               9, 18, 12, 11, 12, 12, 11, 10, 13, 12, 3, 8, 12, 9,
               14, 12, 13, 11, 13, 13, 11, 11, 12, 12, 18, 12, 13, 11,
               5, 7, 5, 8, 11, 4, 9, 9, 8, 9, 9, 7, 9, 9,
               3, 5, 9, 3, 13, 9, 9, 9, 9, 6, 8, 5, 9, 10,
               14, 9, 10, 9, 7, 3, 7, 11, 0, 0, }, };
   
       
    static {
        short[] sinTABLE = new short[] {
             0,286,572,857,1143,1428,1713,1997,2280,2563,
             2845,3126,3406,3686,3964,4240,4516,4790,5063,5334,
             5604,5872,6138,6402,6664,6924,7182,7438,7692,7943,
             8192,8438,8682,8923,9162,9397,9630,9860,10087,10311,
             10531,10749,10963,11174,11381,11585,11786,11982,12176,12365,
             12551,12733,12911,13085,13255,13421,13583,13741,13894,14044,
             14189,14330,14466,14598,14726,14849,14968,15082,15191,15296,
             15396,15491,15582,15668,15749,15826,15897,15964,16026,16083,
             16135,16182,16225,16262,16294,16322,16344,16362,16374,16382,
             16384};
        short[] asinTABLE = {0,18,36,54,72,90,108,126,144,162,
             181,199,218,236,255,274,294,313,333,353,
             373,393,414,435,456,477,499,522,544,568,
             591,615,640,665,691,717,744,772,800,829,
             859,890,922,955,989,1024,};
    }

    /**
     * Uses a fixed 320 x 240 logical screen rather than the canvas size, and every layout constant
     * in this class assumes it. Only the splash assets, the font and the score digits are loaded
     * here; menu and game images load later on demand.
     */
    public DownhillGameCanvas(DownthehillMidlet midlet) {
        // The font image is cut into 18 x 20 cells, 16 glyphs to a column. Glyph index n sits in
        // column n >> 4 and row n & 15: 'A' (65) is index 32, so column 2 and row 0, drawn with
        // the sheet shifted 36 px left.
        this.glyphSize = new byte[] { 18, 20 };
        this.digits = "0123456789";
        this.fontImages = new Image[4];
        this.midlet = midlet;
        this.setFullScreenMode(true);
        random = new Random();
        this.gameThread = new Thread(this);
        this.obstacles = new Obstacle[7];
        this.screenWidth = 320;
        this.screenHeight = 240;
        this.playerRotateSprites = new Sprite[2];
        this.roundCount = 0;
        this.stage = 0;
        this.score = 0;
        try {
           
            // The loop thread starts only after these images load, because its first state,
            // START_STATE, paints logoImage and splashImage.
            this.fontImages[0] = Image.createImage("/res/font1.png");
            this.numbersImage = Image.createImage("/res/numbers.png");
            this.logoImage = Image.createImage("/res/nextwavelogo.png");
            this.splashImage = Image.createImage("/res/splash.png");
            this.gameThread.start();
        } catch (Exception err) {
            err.printStackTrace();
        }
        // START_STATE is 0, the field's default, so the thread already started above sees the same
        // state before and after this line.
        this.state = DownhillGameCanvas.START_STATE;
    }

    /**
     * Loads the menu assets once, using a null menuBackground as the marker, then stacks the
     * buttons in a column 177 px wide. Each x is (177 - width) >> 1 because >> binds looser than
     * minus, so a 77 px button lands at x 50. It also picks the first selectable item, and must
     * run before any menu, options, help or about paint.
     */
    private void layoutMenu() {
        if (this.menuBackground == null) {
            try {
                this.menuBackground = Image.createImage("/res/Menu-BG.png");
                this.aboutLogoImage = Image.createImage("/res/aboutLogo.png");
                this.titleLogo = Image.createImage("/res/logo.png");
                this.helpTextImage = Image.createImage("/res/helptext.png");
                this.continueButton = new ImageButton(0, 0, "/res/continue0.png", "/res/continue1.png");
                this.newButton = new ImageButton(0, 0, "/res/new0.png", "/res/new1.png");
                this.optionButton = new ImageButton(0, 0, "/res/option0.png", "/res/option1.png");
                this.helpButton = new ImageButton(0, 0, "/res/help0.png", "/res/help1.png");
                this.aboutButton = new ImageButton(0, 0, "/res/about0.png", "/res/about1.png");
                this.exitButton = new ImageButton(0, 0, "/res/exit0.png", "/res/exit1.png");
                this.soundOnButton = new ImageButton(46, 89, "/res/soundon0.png", "/res/soundon1.png");
                this.soundOffButton = new ImageButton(44, 89, "/res/soundoff0.png", "/res/soundoff1.png");
                // The vibrate buttons sit 42 px below the sound buttons, at y 131.
                this.vibrateOnButton = new ImageButton(28, this.soundOnButton.posY + 42, "/res/vibrateon0.png", "/res/vibrateon1.png");
                this.vibrateOffButton = new ImageButton(27, this.soundOnButton.posY + 42, "/res/vibrateoff0.png", "/res/vibrateoff1.png");
                this.backImage = Image.createImage("/res/back0.png");
            } catch (Exception err) {
                err.printStackTrace();
            }
        }
        // With a game in progress the column starts at 95 with Continue and 37 px steps, and the
        // selection starts on Continue. Otherwise Continue is skipped, the column starts at 108
        // with 40 px steps, and the selection starts on New.
        if (gameInProgress) {
            menuIndex = 0;
            this.continueButton.setPosition(177 - this.continueButton.width >> 1, 95);
            this.newButton.setPosition(177 - this.newButton.width >> 1, this.continueButton.posY + 37);
            this.optionButton.setPosition(177 - this.optionButton.width >> 1, this.newButton.posY + 37);
            this.helpButton.setPosition(177 - this.helpButton.width >> 1, this.optionButton.posY + 37);
            this.aboutButton.setPosition(177 - this.aboutButton.width >> 1, this.helpButton.posY + 37);
            this.exitButton.setPosition(177 - this.exitButton.width >> 1, this.aboutButton.posY + 37);
        } else {
            menuIndex = 1;
            this.newButton.setPosition(177 - this.newButton.width >> 1, 108);
            this.optionButton.setPosition(177 - this.optionButton.width >> 1, this.newButton.posY + 40);
            this.helpButton.setPosition(177 - this.helpButton.width >> 1, this.optionButton.posY + 40);
            this.aboutButton.setPosition(177 - this.aboutButton.width >> 1, this.helpButton.posY + 40);
            this.exitButton.setPosition(177 - this.exitButton.width >> 1, this.aboutButton.posY + 40);
        }
    }

  

    /**
     * Drops the menu images and buttons before a game starts or resumes, calling System.gc between
     * groups so the heap can reclaim them before loadGameImages runs. Every button is dereferenced
     * without a null test, so layoutMenu must have created them first. titleLogo is kept.
     */
    private void releaseMenuImages() {
        this.menuBackground = null;
        this.aboutLogoImage = null;
        this.helpTextImage = null;
        System.gc();
        this.continueButton.images[0] = null;
        this.continueButton.images[1] = null;
        this.continueButton = null;
        this.newButton.images[0] = null;
        this.newButton.images[1] = null;
        this.newButton = null;
        this.optionButton.images[0] = null;
        this.optionButton.images[1] = null;
        this.optionButton = null;
        this.helpButton.images[0] = null;
        this.helpButton.images[1] = null;
        this.helpButton = null;
        System.gc();
        this.aboutButton.images[0] = null;
        this.aboutButton.images[1] = null;
        this.aboutButton = null;
        this.soundOnButton.images[0] = null;
        this.soundOnButton.images[1] = null;
        this.soundOnButton = null;
        this.soundOffButton.images[0] = null;
        this.soundOffButton.images[1] = null;
        this.soundOffButton = null;
        this.vibrateOnButton.images[0] = null;
        this.vibrateOnButton.images[1] = null;
        this.vibrateOnButton = null;
        this.vibrateOffButton.images[0] = null;
        this.vibrateOffButton.images[1] = null;
        this.vibrateOffButton = null;
        this.exitButton.images[0] = null;
        this.exitButton.images[1] = null;
        this.exitButton = null;
        this.backImage = null;
        System.gc();
    }

    /**
     * Loads all game sprites and images once, using a null backgroundImage as the marker, and
     * places the scenery. Obstacles start at negative x with random offsets: Math.abs(nextInt() %
     * 100) is 0 to 99, so the rock starts between -299 and -200. Everything scrolls rightward from
     * there.
     */
    private void loadGameImages() {
        if (this.backgroundImage == null) {
            try {
                this.backgroundImage = Image.createImage("/res/background.png");
                this.menuBarImage = Image.createImage("/res/menu.png");
                this.scoreBoardImage = Image.createImage("/res/score_board.png");
                this.gameOverImage = Image.createImage("/res/gameover1.png");
                this.stageImage = Image.createImage("/res/stage.png");
                stoneSprite = new Sprite(Image.createImage("/res/stone.png"), 28, 26);
                this.rockSprite = new Sprite(Image.createImage("/res/rock.png"), 95, 95);
                this.obstacles[0] = new Obstacle(-(200 + Math.abs(DownhillGameCanvas.random.nextInt() % 100)), 148, 0, 0, true);
                this.cactusImage = Image.createImage("/res/cactus.png");
                this.obstacles[1] = new Obstacle(-(300 + Math.abs(DownhillGameCanvas.random.nextInt() % 100)), 215 - this.cactusImage.getHeight(), 0, 0, true);
                this.line1Image = Image.createImage("/res/line1.png");
                this.obstacles[2] = new Obstacle(-(50 + Math.abs(DownhillGameCanvas.random.nextInt() % 100)), 225 + Math.abs(DownhillGameCanvas.random.nextInt() % 50), 0, 0, true);
                this.line2Image = Image.createImage("/res/line2.png");
                this.obstacles[3] = new Obstacle(-(150 + Math.abs(DownhillGameCanvas.random.nextInt() % 100)), 225 + Math.abs(DownhillGameCanvas.random.nextInt() % 50), 0, 0, true);
                this.line3Image = Image.createImage("/res/line3.png");
                this.obstacles[4] = new Obstacle(-(300 + DownhillGameCanvas.random.nextInt() % 100), 225 + Math.abs(DownhillGameCanvas.random.nextInt() % 50), 0, 0, true);
                this.line4Image = Image.createImage("/res/line4.png");
                this.obstacles[5] = new Obstacle(-(300 + Math.abs(DownhillGameCanvas.random.nextInt() % 100)), 215, 0, 0, true);
                this.treeImage = Image.createImage("/res/tree.png");
                this.obstacles[6] = new Obstacle(-(300 + Math.abs(DownhillGameCanvas.random.nextInt() % 100)), 215, 0, 0, true);
                this.fallSprite = new Sprite(Image.createImage("/res/down_fall.png"), 93, 45);
                this.fallAnimSprite = new Sprite(Image.createImage("/res/down_fallanim.png"), 145, 146);
                this.playerSprite = new Sprite(Image.createImage("/res/player.png"),80, 58);
                this.helpSprite = new Sprite(Image.createImage("/res/help.png"), 49, 41);
                this.playerRotateSprites[0] = new Sprite(Image.createImage("/res/playerrotate.png"), 80, 58);
                this.playerRotateSprites[1] = new Sprite(Image.createImage("/res/playerpowerrotate.png"), 78, 74);
                this.powerSprite1 = new Sprite(Image.createImage("/res/playerpower1.png"), 83, 68);
                this.powerSprite2 = new Sprite(Image.createImage("/res/playerpower2.png"), 72, 80);
                this.powerSprite3 = new Sprite(Image.createImage("/res/playerpower3.png"), 50, 65);
                this.powerIconSprite = new Sprite(Image.createImage("/res/power.png"), 20, 37);
                // The platforms form a staircase 150 px apart horizontally and 50 px apart
                // vertically: (170, 110), (20, 160), (-130, 210).
                this.platforms = new Obstacle[3];
                this.platforms[0] = new Obstacle(this.screenWidth - 150, this.screenHeight - 130, 0, 0, true);
                this.platforms[1] = new Obstacle(this.platforms[0].x - 150, this.platforms[0].y + 50, 0, 0, true);
                this.platforms[2] = new Obstacle(this.platforms[1].x - 150, this.platforms[1].y + 50, 0, 0, true);
                this.bridgeX = -this.screenWidth;
                this.bridgeY = this.screenHeight - 25;
                this.stoneX = this.screenWidth;
                this.stoneY = 81;
                // Centres the 80 px player frame: (320 - 80) >> 1 = 120.
                this.playerX = this.screenWidth - this.playerSprite.getWidth() >> 1;
                this.playerY = 110;
                this.power2X = this.playerX;
                this.power2Y = 35;
                this.power3X = this.playerX;
                this.power3Y = 45;
                this.powerIconX = -20;
                this.powerIconY = 80;
            } catch (Exception err) {
                err.printStackTrace();
            }
        }
        // Logs a marker line if the rock sprite is still null, which happens when a load earlier
        // in the block threw before reaching it.
        if (this.rockSprite == null) {
            System.out.println("nullllllllllllllllllllllllllllllllllllllll");
        }
       
    }

    /**
     * Draws the digits of text from the strip of 15 px cells in numbersImage, 19 px apart.
     * Characters that are not digits are skipped and take no space.
     */
    private void drawDigits(String text, Graphics g, int x, int y) {
        // The caller's clip is saved so it can be restored after each digit has been clipped to
        // its own cell.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int i = 0;    
        while (i < text.length()) {
            int digit = this.digits.indexOf(text.charAt(i));
            if (digit >= 0) {
                g.setClip(x, 108, 15, 19);
                // The strip is shifted left by digit * 15, so digit 3 is drawn at x - 45 and only
                // its cell falls inside the clip.
                g.drawImage(this.numbersImage, x - digit * 15, 108, 20);
                x += 19;
            }
            i++;
        }
        // Restores the saved clip; without this, later drawing would be limited to the last
        // digit's cell.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Breaks text into lines no wider than maxLineWidth using the glyphWidths table, then draws
     * each glyph by clipping to its cell and offsetting the whole font sheet. align 0 starts at x,
     * align 1 centres within maxLineWidth, and any other value ends the line at x. Drawing stops
     * when the next line would start below the clip.
     */
    private void drawWrappedText(String text, Graphics g, int x, int y, int maxLines, int maxLineWidth, int align) {
        char[] chars = text.toCharArray();
        int textLength = chars.length;
        // Exclusive end of the current line: the index of the break character, or of the glyph
        // where an over-long word was cut.
        int lastSpaceIndex = 0;
        int i = 0;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // Set when a word is cut mid-line, so the next line starts at the cut glyph instead of
        // skipping it as though it were a space.
        boolean skipLastSpace = false;
        while (i < textLength) {
        	int lineWidth = 0;
            int wordWidth = 0;
            int textIndex = i;
            // find where the line breaks; spaces and other non-glyph characters are break points
            while (lineWidth + wordWidth <= maxLineWidth) {
                // End of text or a newline (10) closes the line, including any word in progress.
                if (textIndex == textLength || chars[textIndex] == 10) {
                    lineWidth += wordWidth;
                    lastSpaceIndex = textIndex;
                    break;
                }
                // A space (32) or no-break space (160) adds the finished word to the line and
                // starts the next word at 3 px, which is the space's own width.
                if (chars[textIndex] == 32 || chars[textIndex] == 160) {
                    lineWidth += wordWidth;
                    wordWidth = 3;
                    lastSpaceIndex = textIndex;
                    textIndex++;
                } else if (chars[textIndex] > 127 || chars[textIndex] <= 32) {
                    lineWidth += wordWidth;
                    wordWidth = 3;
                    lastSpaceIndex = textIndex;
                    textIndex++;
                } else {
                	// '!' (33) is entry 0, so the index is the character code minus 33. For '5'
                	// (53) that is entry 20.
                	wordWidth += glyphWidths[0][chars[textIndex] - 33];
                    if (lineWidth == 0 && wordWidth > maxLineWidth) {
                        // a word wider than the whole line is cut here
                        lineWidth += wordWidth;
                        lastSpaceIndex = textIndex;
                        skipLastSpace = true;
                    } else {
                        textIndex++;
                    }
                }
            }
            int drawX;
            if(align == 0) {
               drawX = x;
            } else if(align == 1) {
               // Centres the measured line. With maxLineWidth 320 and a 100 px line, drawing
               // starts at x + 110.
               drawX = x +((maxLineWidth - lineWidth) >> 1);
            } else {
               drawX = x - lineWidth;
            }
            // Draws the characters from the line start up to, but not including, the break.
            for (int j = i; j < lastSpaceIndex; j++) {	
                int charIndex = chars[j] - 33;
                if (chars[j] > 32 && chars[j] != 160) {
                    if (chars[j] <= 127) {// printable ASCII
                        // clipRect only narrows the current clip, which is why the clip is
                        // restored after every character. Each glyph gets its advance width plus 1
                        // px of a 20 px-tall cell.
                        g.clipRect(drawX, y, glyphWidths[0][charIndex] + 1, this.glyphSize[1]);
                        // Shifts the sheet so the wanted cell lands at drawX, y. For '5', index 20
                        // is column 1 and row 4, so the sheet is drawn 18 px left and 80 px up.
                        g.drawImage(this.fontImages[0] , drawX - ((charIndex >> 4) * this.glyphSize[0]), y - ((charIndex & 15) * this.glyphSize[1]), 20);
                        drawX += glyphWidths[0][charIndex];
                    } else {
                        // The curly quote characters 8216, 8217 and 8219 are drawn with the
                        // apostrophe glyph (39), but still advance only 3 px. The change to chars
                        // affects only this local copy.
                        if (chars[j] == 8217 || chars[j] == 8216 || chars[j] == 8219) {
                            chars[j] = 39;
                            charIndex = chars[j] - 33;
                            g.clipRect(drawX, y, glyphWidths[0][charIndex] + 1, this.glyphSize[1]);
                            g.drawImage(this.fontImages[0] , drawX - ((charIndex >> 4) * this.glyphSize[0]), y - ((charIndex & 15) * this.glyphSize[1]), 20);
                        }
                        drawX += 3;
                    }
                } else {
                    drawX += 3;
                }
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            // Lines are 22 px apart: the 20 px cell height plus 2.
            y += this.glyphSize[1] + 2;
            // Stops once the next line would start below the clip, so text beyond the visible area
            // is never measured.
            if (y <= clipY + clipHeight) {
            	// The next line begins just after the break character. After a cut the step back
            	// cancels the increment, so the cut glyph opens the next line.
            	i = lastSpaceIndex - (skipLastSpace ? 1 : 0);
                skipLastSpace = false;
                i++;
            } else {
                return;
            }
        }
    }

    /**
     * Creates the looping hill music player on the first call and reuses it after that. It does
     * nothing while sound is off.
     */
    private void playHillMusic() {
        if(soundOn) {
            try {
                if(this.hillStream == null) {
                    this.hillStream = this.getClass().getResourceAsStream("/res/sound/hill.wav");
                    this.hillMusic = Manager.createPlayer( this.hillStream, "audio/x-wav");
                }
                this.hillMusic.setLoopCount(-1);
                // A running player is not restarted.
                if(this.hillMusic.getState() != Player.STARTED) {
                    this.hillMusic.start();
                }
            } catch(Exception err) {
                err.printStackTrace();
            }
        }
    }

    /**
     * Plays the blast once per start. The player is created on the first call, and a start is
     * skipped while the previous blast is still playing, so blasts never overlap.
     */
    private void playBlastSound() {
        if(soundOn) {
            try {
                if( this.blastStream == null) {
                    this.blastStream = this.getClass().getResourceAsStream("/res/sound/blast.wav");
                    this.blastSound = Manager.createPlayer( this.blastStream, "audio/x-wav");
                }
              
                if( this.blastSound.getState() != Player.STARTED) {
                    this.blastSound.start();
                }
            } catch(IOException err) {
                err.printStackTrace();
            } catch (MediaException err) {
                err.printStackTrace();
            }
        }
    }

    /**
     * Vibrates for 300 ms when vibration is enabled in options.
     */
    private void vibrate() {
        if(this.vibrateOn) {
            this.midlet.device.vibrate(300);
        }
    }

    /**
     * Prepares scenery for the current stage value. Stage 0 drops the bridge images, loads the
     * ground once, rebuilds the rock and respawns it at x -200 to -299. Stage 1 drops the ground
     * and puts the 49 x 27 log into rockSprite, so run's collision code and paint keep using one
     * field. It then loads the wood-break sprite once and one bridge image per platform plus the
     * brick bridge. Any other stage value leaves everything as it is.
     */
    private void resetStage() {
        System.out.println("reset called:"+this.stage);
        try {
            if (stage != 1) {
                if(stage == 0) {
                    if (this.bridgeImages != null) {
                        this.bridgeImages[0] = null;
                        this.bridgeImages[1] = null;
                        this.bridgeImages[2] = null;
                        this.bridgeImages[3] = null;
                        this.bridgeImages = null;
                    }
                    if (this.groundImage == null) {
                        this.groundImage = Image.createImage("/res/bg.png");
                    }
                    this.playerY = 110;
                    this.rockSprite = null;
                    this.rockSprite = new Sprite(Image.createImage("/res/rock.png"), 95, 95);
                    if (this.rockSprite == null) {
                        System.out.println("00000000000000000000000000000000000000000000000000000");
                    }
                    this.obstacles[0] = new Obstacle(-(200 + Math.abs(DownhillGameCanvas.random.nextInt() % 100)), 148, 0, 0, true);
                }
            }
            else {
                this.groundImage = null;
                this.rockSprite = null;
                // The ground image is released and collected before the stage 1 images load.
                System.gc();
                this.rockSprite = new Sprite(Image.createImage("/res/wooden.png"), 49, 27);
                if (this.woodSprite == null) {
                    this.woodSprite = new Sprite(Image.createImage("/res/wood.png"), 165, 86);
                }
                // The log starts just off the left edge at the ground line: y = 240 - 32 = 208.
                this.obstacles[0].x = -50;
                this.obstacles[0].y = this.screenHeight - 32;
                if (this.bridgeImages != null) {
                    // The bridge images are loaded only once per canvas; a later stage 1 entry
                    // keeps the existing set.
                    return;
                }
                this.bridgeImages = new Image[4];
                // Loads one bridge image per platform, so that bridgeImages[i] pairs with
                // platforms[i] in paint; slot 3 is the brick bridge.
                for (int i = 0; i < this.platforms.length; i++) {
                    this.bridgeImages[i] = Image.createImage("/res/bridge.png");
                }
                this.bridgeImages[3] = Image.createImage("/res/brickbridge.png");
            }
        } catch (IOException err) {
            err.printStackTrace();
        }
    }
    /**
     * Strict overlap of two rectangles given as x, y, width, height, so edges that only touch do
     * not count. A box at x 0 with width 10 against one at x 10 gives 0 + 10 > 10, which is false.
     */
    private static boolean rectsOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        return ax + aw > bx && ax < bx + bw && ay + ah > by && ay < by + bh;
    }

    private void checkBridgeHit() {
        // Compares the stone's box (shifted 3 px left and 1 px down, 28 x 30) with the middle 55 x
        // 50 of the bridge image, offset 45 and 13 from its corner.
        if (rectsOverlap(stoneX-3, stoneY+1, 28, 30, bridgeX+45, bridgeY+13, 55, 50)) {
            this.flying = true;
        }
    }

    /**
     * Loops for as long as gameThread names the running thread. Each pass advances the clock and
     * stateTimer, handles one pending key, updates the current state, requests a repaint and
     * sleeps out the rest of a 40 ms frame.
     */
    public final void run() {
        Thread thread = Thread.currentThread();
        while (thread == this.gameThread) {
            // frameStart measures the frame for the sleep at the end; currentTime feeds the play
            // clock.
            this.frameStart = System.currentTimeMillis();
            long currentTime = System.currentTimeMillis();
            try {
                // paint waits for the frame's logic, so it never draws a screen whose images are
                // being swapped.
                synchronized (this) {
                if (!this.timerPaused && !this.waitingForContinue ) {
                    // Adds the gap since the last frame. With lastTime 1000 and currentTime 1040,
                    // 40 ms are added.
                    this.elapsedMs += (int)(currentTime - this.lastTime);
                }
                this.lastTime = currentTime;
                // Counts every frame, so about 25 per second when frames run on time.
                this.stateTimer += 1;
            // The fire key is consumed without any action in every state.
            if(this.pendingKey == this.fireKeyCode) {
                this.pendingKey = 0;
            } else if(this.pendingKey == this.pauseKeyCode) {
                // Pausing loads the menu alongside the game images, so Continue can resume without
                // reloading them. It also stops both sounds and freezes the clock.
                if(this.state == DownhillGameCanvas.GAME_STATE) {
                    this.layoutMenu();
                    try {
                        if(this.soundOn) {
                            if(this.hillMusic != null) {
                                this.hillMusic.stop();
                            }
                            if(this.blastSound != null) {
                                this.blastSound.stop();
                            }
                        }
                    } catch(Exception err) {
                        err.printStackTrace();
                    }
                    this.timerPaused = true;
                    this.state = DownhillGameCanvas.MENU_STATE;
                } else if (this.state == DownhillGameCanvas.OPTIONS_STATE) {
                    // Returns to the menu item that opened options, since options used menuIndex
                    // for its own two rows.
                    this.menuIndex = this.lastMenuIndex;
                    this.state = DownhillGameCanvas.MENU_STATE;
                } else if (this.state == DownhillGameCanvas.HELP_STATE) {
                    this.state = DownhillGameCanvas.MENU_STATE;
                } else if (this.state == DownhillGameCanvas.ABOUT_STATE) {
                    this.state = DownhillGameCanvas.MENU_STATE;
                }
                this.pendingKey = 0;
            } else if (this.pendingKey == KEY_NUM5) {
                if (this.state == DownhillGameCanvas.MENU_STATE) {
                    this.lastMenuIndex = this.menuIndex;
                    switch (this.menuIndex) {
                        // loadGameImages does nothing here because the game images were never
                        // released. The subtraction removes the time spent in this frame after
                        // lastTime was taken; the next frame adds that time back, so the release
                        // and load do not count as play time.
                        case 0://Continue Option
                            this.releaseMenuImages();
                            this.loadGameImages();
                            currentTime = System.currentTimeMillis();
                            this.elapsedMs -= (int)(currentTime - this.lastTime);
                            // A stateTimer of 50 is already past the 26-frame blink, the 35-frame
                            // collision grace and the 45-frame rock reappearance, so play resumes
                            // at once.
                            this.stateTimer = 50;
                            this.timerPaused = false;
                            this.state = DownhillGameCanvas.GAME_STATE;
                            // Music stays off while the stage banner is still waiting for 5.
                            if(!this.waitingForContinue) {
                                this.playHillMusic();
                            }
                            break;
                        // Resets all play state and scenery for stage 0. stateTimer 0 starts the
                        // blink and collision grace periods, and the clock subtraction works the
                        // same way as for Continue.
                        case 1://New Option
                            this.gameInProgress = true;
                            this.releaseMenuImages();
                            this.loadGameImages();
                            this.hit = false;
                            this.stateTimer = 0;
                            this.lives = 20;
                            this.stage = 0;
                            this.elapsedMs = 0;
                            this.roundCount = 0;
                            this.score = 0;
                            this.enemyActive = false;
                            this.stoneX = this.screenWidth;
                            this.stoneY = 81;
                            this.minutes=0;
                            this.seconds=0;
                            this.sameChoiceCount=0;
                            this.bridgeIndex = -1;
                            this.frameTick = 0;
                            this.timerPaused = false;
                            currentTime = System.currentTimeMillis();
                            this.elapsedMs -= (int)(currentTime - this.lastTime);
                            this.bridgeActive = false;
                            this.waitingForContinue = false;
                            this.activeStates[0] = false;
                            this.activeStates[1] = false;
                            this.activeStates[2] = false;
                            // Runs after stage is set to 0, so it restores the rock and ground
                            // scenery even if the last game ended in stage 1.
                            this.resetStage();
                            this.boostActive = false;
                            this.powerUpActive =false;
                            this.state = DownhillGameCanvas.GAME_STATE;
                            this.armed = true;
                            this.playerY = 110;
                            this.falling = false;
                            this.jumping = false;
                            this.playHillMusic();
                            break;
                        // Options opens with the sound row selected.
                        case 2://Option
                            this.menuIndex = 0;
                            this.state = DownhillGameCanvas.OPTIONS_STATE;
                            break;
                        case 3://Help
                            this.state = DownhillGameCanvas.HELP_STATE;
                            break;
                        case 4://About
                            this.state = DownhillGameCanvas.ABOUT_STATE;
                            break;
                        case 5://Exit Option
                            this.midlet.exitGame();
                            break;
                    }
                } else if (this.state == DownhillGameCanvas.GAME_STATE) {
                	System.out.println("JJJJJJJJJJJJJJJJJJj"+bridgeIndex);
                    // On the stage banner, 5 is accepted only after more than 20 frames. It resets
                    // frameTick, which restarts the stone, icon and bridge timers for the new
                    // stage.
                    if (this.waitingForContinue) {
                        if (this.stateTimer > 20) {
                                this.frameTick = 0;
                                this.waitingForContinue = false;
                                this.playerY = 110;
                            if(this.soundOn) {
                                    this.playHillMusic();
                            }
                        }
                    } else if (!this.falling && !this.activeStates[1] && !this.activeStates[2] && this.powerIconSprite.getFrame() == 0) {
                        this.jumping = true;
                        }
                    } else if(this.state == DownhillGameCanvas.OPTIONS_STATE) {
                        if (this.menuIndex == 0) {
                        this.soundOn = !this.soundOn;
                    } else if (this.menuIndex == 1) {
                        this.vibrateOn = !this.vibrateOn;
                        }
                    }
                    this.pendingKey = 0;
            } else if (this.pendingKey == KEY_NUM4) {
                        if (this.state == DownhillGameCanvas.MENU_STATE) {
                } else {
                            if (this.state == DownhillGameCanvas.GAME_STATE) {
                            }
                        }
            } else if (this.pendingKey == KEY_NUM6) {
                        if (this.state == DownhillGameCanvas.MENU_STATE) {
                } else {
                            if (this.state == DownhillGameCanvas.GAME_STATE) {
                            }
                        }
            } else if (this.pendingKey == KEY_NUM2) {
                        if (this.state == DownhillGameCanvas.MENU_STATE) {
                            // Moves the selection up with wrap-around. Without a game, Continue
                            // (0) is skipped: going up from New (1) gives 0, and the <= 0 test
                            // sends it to Exit (5).
                            this.menuIndex -= 1;
                            if (this.menuIndex < 0 && this.gameInProgress) {
                                this.menuIndex = 5;
                            } else if (this.menuIndex <= 0 && !this.gameInProgress) {
                                this.menuIndex = 5;
                            }
                        } else if (this.state == DownhillGameCanvas.GAME_STATE) {
                    // Up also jumps during play, under the same falling and power conditions as 5
                    // but without the icon frame test. It does nothing while the banner is
                    // waiting.
                    if (!this.falling && !this.activeStates[1] && !this.activeStates[2]) {
                                if (!this.waitingForContinue) {
                            this.jumping = true;
                                }
                            }
                        } else if (this.state == DownhillGameCanvas.OPTIONS_STATE) {
                    if (this.menuIndex == 0) {
                                this.menuIndex = 1;
                    } else {
                                this.menuIndex = 0;
                            }
                        }
            } else if (this.pendingKey == KEY_NUM8) {
                        if (this.state == DownhillGameCanvas.MENU_STATE) {
                            // Moves down and wraps past Exit to Continue (0), or to New (1) when
                            // there is no game.
                            this.menuIndex += 1;
                            if (this.menuIndex > 5 && this.gameInProgress) {
                                this.menuIndex = 0;
                            } else if (this.menuIndex > 5 && !this.gameInProgress) {
                                this.menuIndex = 1;
                        }
                        } else if (this.state != DownhillGameCanvas.GAME_STATE) {
                            if (this.state == DownhillGameCanvas.OPTIONS_STATE) {
                                if (this.menuIndex == 0) {
                                    this.menuIndex = 1;
                    } else {
                                    this.menuIndex = 0;
                    }
                }
                }
            }
            // Clears the key on every path, including the ones above that did not, so a press
            // never acts in two frames.
            this.pendingKey = 0;
                switch(this.state) {
            case DownhillGameCanvas.START_STATE:
            {
                // The splash lasts 60 frames. paint shows the logo for the first 40 and the splash
                // image after that. The splash images are then dropped and the menu is loaded
                // before the state switches, as menu paint needs them.
                if(this.stateTimer > 60) {
                    this.logoImage = null;
                    this.splashImage = null;
                    System.gc();
                    this.layoutMenu();
                    this.state = DownhillGameCanvas.MENU_STATE;
                }
            }
                        break;
            case DownhillGameCanvas.GAME_STATE:
{
	// The full play update runs only when neither the stage banner nor the bridge fall is in
	// progress; those two cases share the else branch at the end.
	if(!this.waitingForContinue && !this.bridgeMode) {
                    if(!this.hit && !this.waitingForContinue) {
                        ++this.frameTick;
                    }
                    // Once lives run out, sounds stop and the menu will no longer offer Continue.
                    // The state moves to GAME_OVER when stateTimer passes 30, counted from the hit
                    // that took the last life.
                    if(this.lives <= 0){
                        if(this.stateTimer > 30) {
                            this.state = DownhillGameCanvas.GAME_OVER;
                       }
                        try{
                            if(this.hillMusic != null) {
                                this.hillMusic.stop();
                            }
                            if(this.blastSound != null) {
                                this.blastSound.stop();
                            }
                            this.midlet.device.vibrate(0);
                       }catch(Exception err){
                            err.printStackTrace();
                      }
                        this.gameInProgress = false;
                        this.menuIndex = 1;
                    } else if(this.lives > 0) {
                        // After more than 2000 counted frames (at least 80 s at 40 ms each), and
                        // only while on the ground, the game switches once to the bridge stage. It
                        // sets stage before calling resetStage, then shows the banner.
                        if(this.frameTick > 2000 && this.roundCount <= 0 && !this.jumping && !this.falling) {
                            ++this.roundCount;
                            this.stage = 1;
                            try{
                                if(this.soundOn) {
                                    if(this.hillMusic != null) {
                                        this.hillMusic.stop();
                                    }
                                    if(this.blastSound != null) {
                                        this.blastSound.stop();
                                    }
                                }
                                if(this.vibrateOn) {
                                    this.midlet.device.vibrate(0);
                                }
                            }catch(Exception err){
                                err.printStackTrace();
                            }
                            this.resetStage();
                            this.waitingForContinue = true;
                            this.stateTimer = 0;
                        }
                        else {
                            // Runs on every frame while hit stays set. The player is held on the
                            // ground, vibration fires and the blast is started if it is not
                            // already playing. paint ends the hit after 15 frames.
                            if(this.hit) {
                                this.jumping = false;
                                this.falling = false;
                                this.playerY = 110;
                                this.vibrate();
                                this.playBlastSound();
                            }
                            // Powers 1 and 2 animate whenever the player is grounded or power 0 is
                            // off. While airborne with power 0, the powered rotation advances
                            // every second frame and stops at frame 9.
                            if(!this.jumping && !this.falling || !this.activeStates[0]) {
                                if(this.activeStates[1]) {
                                    this.powerSprite2.nextFrame();
                                } else if(this.activeStates[2]) {
                                    this.powerSprite3.nextFrame();
                                }
                            } else if(this.playerRotateSprites[1].getFrame() != 9 && this.frameTick % 2 == 0) {
                                this.playerRotateSprites[1].nextFrame();
                            }
                            // The plain rotation plays only while the player is airborne in plain
                            // form, and holds at frame 7.
                            if((this.jumping || this.falling) && this.armed && this.playerRotateSprites[0].getFrame() != 7) {
                                this.playerRotateSprites[0].nextFrame();
                            }
                            this.playerSprite.nextFrame();
                            this.helpSprite.nextFrame();
                            this.powerSprite1.nextFrame();
                            if(this.hit && this.frameTick % 3 == 0) {
                                this.fallAnimSprite.nextFrame();
                                this.fallSprite.nextFrame();
                            }
                            // The icon animation plays every second frame during the first 15
                            // frames after a pickup. Once stateTimer passes 20 the boost ends and
                            // the icon is parked off-screen at frame 0, which lets the 5 key jump
                            // again.
                            if(this.boostActive && this.stateTimer <= 15 && this.frameTick % 2 == 0) {
                                this.powerIconSprite.nextFrame();
                            } else if(this.boostActive && this.stateTimer > 20) {
                                this.powerUpActive = false;
                                this.powerIconX = -20;
                                this.powerIconY = 80;
                                this.boostActive = false;
                                this.powerIconSprite.setFrame(0);
                            }
                            this.stoneSprite.nextFrame();
                            // A jump from y 110 rises 6 px per frame and reaches 20 on the 15th
                            // frame. There it turns into a fall of 7 px per frame, which is back
                            // at 110 or below after 13 frames and is snapped to exactly 110.
                            if(this.jumping && !this.falling) {
                                this.playerY -= 6;
                            } else if(this.falling && !this.hit) {
                                this.playerRotateSprites[0].setFrame(0);
                                this.playerY += 7;
                            }
                            if(this.falling && this.playerY >= 110) {
                                this.falling = false;
                                this.playerRotateSprites[1].setFrame(0);
                                this.playerX = this.screenWidth - this.playerSprite.getWidth() >> 1;
                                this.playerY = 110;
                            }
                            if(this.playerY <= 25) {
                                this.jumping = false;
                                this.falling = true;
                            }
                            // A power lasts 200 frames of stateTimer. Each absorbed contact resets
                            // stateTimer, so contacts extend the power. Only one of the three
                            // branches can run in a frame.
                            if(this.stateTimer >= 200 && this.activeStates[0]) {
                                this.activeStates[0] = false;
                                this.powerUpActive = false;
                                this.powerIconX = -20;
                                this.powerIconY = 80;
                                this.armed = true;
                                this.stateTimer = 0;
                                this.playerY = 110;
                            }
                            else if(this.stateTimer >= 200 && this.activeStates[1]) {
                                this.activeStates[1] = false;
                                this.powerUpActive = false;
                                this.powerIconX = -20;
                                this.powerIconY = 80;
                                this.armed = true;
                                this.stateTimer = 0;
                                this.playerY = 110;
                            }
                            else if(this.stateTimer >= 200 && this.activeStates[2]) {
                                this.activeStates[2] = false;
                                this.powerUpActive = false;
                                this.powerIconX = -20;
                                this.powerIconY = 80;
                                this.armed = true;
                                this.stateTimer = 0;
                                this.playerY = 110;
                            }
                            // Launches the power icon whenever frameTick reaches a multiple of 500
                            // (500, 1000 and so on).
                            if(this.frameTick % 500 == 0) {
                                this.powerUpActive = true;
                            }
                            // The icon moves 6 px right per frame, and 2 px up on even ticks once
                            // it is on screen. It stops moving during a hit or an active power,
                            // and is dropped after passing the right edge.
                            if(this.powerUpActive && !this.activeStates[0] && !this.activeStates[1] && !this.activeStates[2] && !this.hit) {
                                this.powerIconX += 6;
                                if(this.powerIconX >= -20 && this.frameTick % 2 == 0) {
                                    this.powerIconY -= 2;
                                }
                                if(this.powerIconX > this.screenWidth) {
                                    this.powerUpActive = false;
                                    this.powerIconX = -20;
                                    this.powerIconY = 80;
                                }
                            }
                            // Frame 1 is the smashed rock. It is hidden until stateTimer reaches
                            // 45, when frame 0 is shown again.
                            if(this.rockSprite.getFrame() == 1) {
                                this.rockSprite.setVisible(false);
                            }

                            // Because !armed || X is true whenever armed is false, the first term
                            // reduces to !armed. This branch is taken when armed is false, any
                            // power is set, or stateTimer is 10 or less; otherwise the unpowered
                            // branch below handles damage and pickups.
                            if((!this.armed && (!this.armed || !this.jumping && !this.falling)) || this.activeStates[2] || this.activeStates[1]
                              || this.activeStates[0] || this.stateTimer <= 10) 
                            {
                                // Reduces to: power 0 alone, not armed and more than 25 frames
                                // since the last reset. Every absorbed contact resets stateTimer,
                                // so a single overlap cannot count on consecutive frames.
                                if((this.activeStates[0] || this.activeStates[0] && (this.jumping || this.falling)) && !this.activeStates[2] && !this.activeStates[1] && !this.armed && this.stateTimer > 25) {
                                    if(this.stateTimer >= 45) {
                                        this.rockSprite.setFrame(0);
                                        this.rockSprite.setVisible(true);
                                    }
                                    if(!this.jumping && this.activeStates[0]) {
                                        if(this.stage == 0) {
                                            // A stage 0 rock contact while powered is absorbed.
                                            // With powerCount 2 the first contact leaves 1, the
                                            // second 0, and the third ends power 0 and restores 2.
                                            // Each one shows the smashed rock frame.
                                            if(DownhillGameCanvas.rectsOverlap(this.obstacles[0].x + 10, this.obstacles[0].y + 60, 60, 35, this.playerX, this.playerY, 60, 60)) {
                                                if(this.powerCount == 0) {
                                                    this.activeStates[0] = false;
                                                    this.armed = true;
                                                    this.rockSprite.setFrame(1);
                                                    this.stateTimer = 0;
                                                    this.powerCount = 2;
                                                } else {
                                                    this.armed = false;
                                                    --this.powerCount;
                                                     System.out.println("powerCount:"+this.powerCount);
                                                    this.rockSprite.setFrame(1);
                                                    this.stateTimer = 0;
                                                }
                                            }
                                        } else if(this.stage == 1 && !this.woodActive && DownhillGameCanvas.rectsOverlap(this.obstacles[0].x + 5, this.obstacles[0].y, 44, 22, this.playerX + 5, this.playerY, 60, 60)) {
                                            if(this.powerCount == 0) {
                                                    this.activeStates[0] = false;
                                                    this.armed = true;
                                                    this.stateTimer = 0;
                                                    this.powerCount = 2;
                                            } else {
                                                this.armed = false;
                                                --this.powerCount;
                                                this.rockSprite.setFrame(0);
                                                this.rockSprite.setVisible(false);
                                                this.woodActive = true;
                                                this.stateTimer = 0;
                                                this.playBlastSound();
                                            }
                                        }
                                    }
                                    // The stone is absorbed the same way, with a wider 80 x 55
                                    // player box than the rock test uses.
                                    if(!this.jumping && this.activeStates[0] && DownhillGameCanvas.rectsOverlap(this.stoneX + 5, this.stoneY, 20, 20, this.playerX, this.playerY, 80, 55)) {
                                        if(this.powerCount == 0) {
                                             this.activeStates[0] = false;
                                              this.armed = true;
                                             this.stateTimer = 0;
                                             this.powerCount = 2;
                                        } else {
                                              --this.powerCount;
                                              this.stateTimer = 0;
                                        }
                                    }
                                }
                            } else {
                            	// Unpowered: obstacles damage the player, the power icon grants a power
                                if(this.stateTimer > 35) {
                                    if(this.stateTimer >= 45) {
                                        this.rockSprite.setFrame(0);
                                        this.rockSprite.setVisible(true);
                                    }
                                    // Only the jumping phase protects against these contacts; a
                                    // falling player can still be hit.
                                    if(this.stage == 0 && !this.jumping) {
                                        if(DownhillGameCanvas.rectsOverlap(this.obstacles[0].x + 25, this.obstacles[0].y + 70, 40, 30, this.playerX + 10, this.playerY, 60, this.playerSprite.getHeight())) {
                                            this.hit = true;
                                            --this.lives;
                                            this.stateTimer = 0;
                                        }
                                    } else if(this.stage == 1 && !this.jumping && !this.woodActive && DownhillGameCanvas.rectsOverlap(this.obstacles[0].x + 10, this.obstacles[0].y, 40, 27, this.playerX + 10, this.playerY, 60, this.playerSprite.getHeight())) {
                                                this.hit = true;
                                                --this.lives;
                                                this.stateTimer = 0;
                                           }
                                     // A stone hit costs 10 points as well as a life.
                                     if(!this.jumping && DownhillGameCanvas.rectsOverlap(this.stoneX + 5, this.stoneY + 5, 20, 15, this.playerX + 10, this.playerY, 60, this.playerSprite.getHeight())) {
                                            this.hit = true;
                                            --this.lives;
                                            this.stateTimer = 0;
                                            this.score -= 10;
                                    }
                                }
                                // The pickup test runs on every frame of this branch, grace period
                                // included. It resets stateTimer and grants one of the three
                                // powers at random: Math.abs(nextInt() % 3) is 0 to 2.
                                if(DownhillGameCanvas.rectsOverlap(this.powerIconX - 5, this.powerIconY, 20, 45, this.playerX + 20, this.playerY, 60, this.playerSprite.getHeight())) {
                                    this.stateTimer = 0;
                                     this.vibrate();
                                     this.boostActive = true;
                                     this.armed = false;
                                     this.activeStates[0] = false;
                                     this.activeStates[1] = false;
                                     this.activeStates[2] = false;
                                   int choice = Math.abs(random.nextInt() % 3);
                                   // This caps a power at three grants in a row. Drawing 1, 1, 1
                                   // leaves the count at 2, so a fourth 1 becomes (1 + 1) % 3 = 2
                                   // and the count restarts.
                                   if(lastRandomChoice == choice && sameChoiceCount == 2) {
                                          // Same number repeated 3 times in a row, force a change
                                          choice = (choice + 1) % 3;
                                          activeStates[choice] = true;
                                           sameChoiceCount = 0; // reset count
                                       }else if(lastRandomChoice == choice) {
                                           activeStates[choice] = true;
                                          sameChoiceCount++; // same as last, increase count
                                       }else {
                                           activeStates[choice] = true;
                                          sameChoiceCount = 0; // different from last, reset count
                                       }
                                         lastRandomChoice = choice;

                                   // Power 0 gets two absorbable contacts. The other powers cancel
                                   // any jump in progress.
                                   if(this.activeStates[0]) {
                                         this.powerCount = 2;
                                     } else {
                                         this.jumping = false;
                                         this.falling = false;
                                    }
                                }
                            }

                   
                            // Since && binds tighter than ||, the !hit test applies only to the
                            // bridge range. At 6 px per frame, an object passes through the
                            // 7-value range 220 to 226 once or twice; from 220 it also lands on
                            // 226.
                            if((this.obstacles[0].x >= 220 && this.obstacles[0].x <= 226) || (this.bridgeX >= 220 && this.bridgeX <= 226) && !this.hit) {
                                this.score += 5;
                            }
                           
                                switch(stage) {
                                case 0:{// Stage 1
                                    // Launches the stone on every 200th counted frame while the
                                    // rock is right of centre (x > 160). From x 320 at 6 px per
                                    // frame, the stone reaches -30 or less after 59 frames and
                                    // returns to the right edge.
                                    if(this.frameTick % 200 == 0 && this.obstacles[0].x > this.screenWidth >> 1) {
                                        this.enemyActive = true;
                                    }
                                    if(this.enemyActive) {
                                    	this.flying = false;
                                        this.stoneX = this.stoneX - 6;
                                        this.stoneY += 2;
                                        if(this.stoneX <= -30) {
                                            this.enemyActive = false;
                                            this.stoneX = this.screenWidth;
                                            this.stoneY = 78;
                                        }
                                    }
                                    // During a hit the scenery below stops. Each piece otherwise
                                    // moves 6 px right and, once near the screen, 2 px up, so it
                                    // runs diagonally up the slope.
                                    if(!this.hit) {
                                        this.obstacles[0].x += 6;
                                        if(this.obstacles[0].x > -83) {
                                            this.obstacles[0].y -= 2;
                                        }
                                    }
                                    // The rock respawns between x -349 and -250 at its starting
                                    // height of 148.
                                    if(this.obstacles[0].x >= this.screenWidth) {
                                        this.obstacles[0].x = -(250 + Math.abs(DownhillGameCanvas.random.nextInt() % 100));
                                        this.obstacles[0].y = 148;
                                    }
                                    if(!this.hit) {
                                        this.obstacles[1].x += 6;
                                        if(this.obstacles[1].x > -15) {
                                            this.obstacles[1].y -= 2;
                                        }
                                        if(this.obstacles[1].x >= this.screenWidth) {
                                            this.obstacles[1].x = -(40 + Math.abs(DownhillGameCanvas.random.nextInt() % 50));
                                            obstacles[1].y = 215 - this.cactusImage.getHeight();
                                        }
                                        this.obstacles[2].x += 6;
                                        if(this.obstacles[2].x > 0) {
                                            this.obstacles[2].y -= 2;
                                        }
                                        if(this.obstacles[2].x > this.screenWidth) {
                                            this.obstacles[2].x = -(40 + Math.abs(DownhillGameCanvas.random.nextInt() % 80));
                                            this.obstacles[2].y = 225 + Math.abs(DownhillGameCanvas.random.nextInt() % 50);
                                        }
                                        this.obstacles[3].x += 6;
                                        if(obstacles[3].x > 0) {
                                            this.obstacles[3].y -= 2;
                                        }
                                        if(this.obstacles[3].x > this.screenWidth) {
                                            this.obstacles[3].x = -(50 + Math.abs(DownhillGameCanvas.random.nextInt() % 80));
                                            this.obstacles[3].y = 225 + Math.abs(DownhillGameCanvas.random.nextInt() % 50);
                                        }
                                        this.obstacles[4].x += 6;
                                        if(this.obstacles[4].x > 0) {
                                            this.obstacles[4].y -= 2;
                                        }
                                        if(this.obstacles[4].x > this.screenWidth) {
                                            this.obstacles[4].x = -(60 + Math.abs(DownhillGameCanvas.random.nextInt() % 80));
                                            this.obstacles[4].y = 225 + Math.abs(DownhillGameCanvas.random.nextInt() % 50);
                                        }
                                        this.obstacles[5].x += 6;
                                        if(this.obstacles[5].x > 0) {
                                            this.obstacles[5].y -= 2;
                                        }
                                        if(this.obstacles[5].x > this.screenWidth) {
                                            this.obstacles[5].x = -(80 + Math.abs(DownhillGameCanvas.random.nextInt() % 80));
                                            this.obstacles[5].y = 220;
                                        }
                                        // The tree moves 8 px per frame instead of 6, and paint
                                        // draws it after the player.
                                        this.obstacles[6].x += 8;
                                        if(this.obstacles[6].x > -80) {
                                            this.obstacles[6].y -= 2;
                                        }
                                        if(this.obstacles[6].x > this.screenWidth) {
                                            this.obstacles[6].x = -(500 + Math.abs(DownhillGameCanvas.random.nextInt() % 80));
                                            this.obstacles[6].y = 175;
                                        }
                                    }
                                    break;
                                }
                                case 1:{ //Bridge (Stage 2)
                                    // In the bridge stage the stone launches every 350 frames.
                                    // After striking the bridge it drops fast and is reset once it
                                    // is off the left edge or below the screen.
                                    if(this.frameTick % 350 == 0 && this.obstacles[0].x > this.screenWidth >> 1) {
                                        this.enemyActive = true;
                                    }
                                    if(this.enemyActive) {
                                        if(this.bridgeActive && this.flying) {
                                            this.stoneY += 16;
                                            this.stoneX = this.stoneX-4;
                                        } else {
                                            this.flying = false;
                                            this.stoneX = this.stoneX-6;
                                            this.stoneY += 2;
                                        }
                                        if(this.stoneX <= -30 || this.stoneY > this.screenHeight) {
                                            this.flying = false;
                                            this.enemyActive = false;
                                            this.stoneX = this.screenWidth;
                                            this.stoneY = 78;
                                        }
                                    }
                                    if(this.bridgeActive && this.enemyActive) {
                                        this.checkBridgeHit();
                                    }
                                    if(!this.hit) {
                                        this.obstacles[0].x += 6;
                                        if(this.obstacles[0].x >= -49) {
                                            this.obstacles[0].y -= 2;
                                        }
                                        // The log respawns 200 px behind the bridge when one is on
                                        // screen, so it arrives after it; otherwise it respawns at
                                        // x -50.
                                        if(this.obstacles[0].x >= this.screenWidth) {
                                            if(this.bridgeActive) {
                                                this.obstacles[0].x = this.bridgeX - 200;
                                                this.obstacles[0].y = this.screenHeight - 33;
                                            } else if(!this.bridgeActive) {
                                                this.obstacles[0].x = -50;
                                                this.obstacles[0].y = this.screenHeight - 33;
                                            }
                                        }
                                        // When a segment reaches the right edge, all three are
                                        // re-chained leftward from there, one bridge width and 50
                                        // px apart. With width w, segment i+1 goes to (320 - w,
                                        // 110), i+2 to (320 - 2w, 160) and i to (320 - 3w, 210).
                                        // The break stops the loop, so segments after index i skip
                                        // this frame's move.
                                        for (int i = 0; i < this.platforms.length; ++i) {
                                            this.platforms[i].x += 6;
                                            this.platforms[i].y -= 2;
                                            if(this.platforms[i].x < this.screenWidth) {
                                                continue;
                                            }
                                            this.platforms[(i + 1) % 3].x = this.screenWidth - this.bridgeImages[0].getWidth();
                                            this.platforms[(i + 1) % 3].y = 110;
                                            this.platforms[(i + 2) % 3].x = this.platforms[(i + 1) % 3].x - this.bridgeImages[0].getWidth();
                                            this.platforms[(i + 2) % 3].y = this.platforms[(i + 1) % 3].y + 50;
                                            this.platforms[i].x = this.platforms[(i + 2) % 3].x - this.bridgeImages[0].getWidth();
                                            this.platforms[i].y = this.platforms[(i + 2) % 3].y + 50;
                                            // After 350 counted frames, the next re-chain turns
                                            // the segment just placed farthest left into the brick
                                            // bridge, unless one is already active.
                                            if(this.frameTick > 350 && !this.bridgeActive) {
                                                this.bridgeX = this.platforms[i].x;
                                                this.bridgeY = this.platforms[i].y;
                                                this.bridgeActive = true;
                                                this.bridgeIndex = i;
                                            }
                        break;
                    }
                                        if (this.bridgeIndex != -1) {
                                            this.bridgeX = this.platforms[this.bridgeIndex].x;
                                        this.bridgeY = this.platforms[this.bridgeIndex].y;
                                    }
                                        // Contact with the bridge's middle makes the player fall
                                        // through and starts bridgeMode. This applies in plain
                                        // form or with power 0, but not with power 1 or 2, and
                                        // only after 30 frames. A life is lost only when armed, so
                                        // power 0 saves the life but still ends in the fall.
                                        if((this.armed || this.activeStates[0]) && this.bridgeActive && !this.activeStates[1] && !this.activeStates[2] && this.stateTimer > 30) {
                                            if(!this.jumping && DownhillGameCanvas.rectsOverlap(this.bridgeX + 50, this.bridgeY + 22, 40, 25, this.playerX, this.playerY, 50, this.playerSprite.getHeight())) {
                                                this.hit = true;
                                                this.falling = true;
                                                this.bridgeMode = true;
                                                if(this.armed) {
                                            --this.lives;
                                                }
                                            this.stateTimer = 0;
                                            this.powerCount = 2;
                                        }
                                    }
                                        // Once the bridge has scrolled to x 300 it is released and
                                        // parked. A later re-chain can pick a new one, since
                                        // frameTick stays above 350.
                                        if(this.bridgeX >= 300) {
                                        this.bridgeActive = false;
                                        this.bridgeIndex = -1;
                                        this.bridgeX = -this.screenWidth;
                                        this.bridgeY = this.screenHeight - 40;
                                    }
                                    this.obstacles[6].x += 8;
                                    if(this.obstacles[6].x > -80) {
                                        this.obstacles[6].y -= 2;
                                    }
                                    if(this.obstacles[6].x > this.screenWidth) {
                                            this.obstacles[6].x = -(500 + Math.abs(DownhillGameCanvas.random.nextInt() % 80));
                                            this.obstacles[6].y = 175;
                                    }
                                    }
                                    break;
                            }
                            }
                            }
                        }
                    }
                    else {
                        // During the bridge fall the scenery and stone keep moving, though
                        // frameTick does not advance, while paint slides the player down. The log
                        // test at 1227 waits for stateTimer to pass 20 before respawning it when
                        // no bridge is active.
                        if(this.bridgeMode && !this.waitingForContinue) {
                            if(this.frameTick % 350 == 0 && this.obstacles[0].x > this.screenWidth >> 1) {
                                this.enemyActive = true;
                            }
                            if(this.enemyActive) {
                                if(this.bridgeActive && this.flying) {
                                    this.stoneY += 16;
                                    this.stoneX= this.stoneX-4;
                                } else {
                                    this.flying = false;
                                    this.stoneX= this.stoneX-6;
                                    this.stoneY += 2;
                                }
                                if(this.stoneX <= -30 || this.stoneY > this.screenHeight) {
                                    this.flying = false;
                                    this.enemyActive = false;
                                    this.stoneX = this.screenWidth;
                                    this.stoneY = 78;
                                }
                            }
                            if(this.bridgeActive && this.enemyActive) {
                                this.checkBridgeHit();
                            }


                            for (int i = 0; i < this.platforms.length; ++i) {
                                this.platforms[i].x += 6;
                                this.platforms[i].y -= 2;
                                if(this.platforms[i].x < this.screenWidth) {
                                    continue;
                                }
                                this.platforms[(i + 1) % 3].x = this.screenWidth - this.bridgeImages[0].getWidth();
                                this.platforms[(i + 1) % 3].y = 110;
                                this.platforms[(i + 2) % 3].x = this.platforms[(i + 1) % 3].x - this.bridgeImages[0].getWidth();
                                this.platforms[(i + 2) % 3].y = this.platforms[(i + 1) % 3].y + 50;
                                this.platforms[i].x = this.platforms[(i + 2) % 3].x - this.bridgeImages[0].getWidth();
                                this.platforms[i].y = this.platforms[(i + 2) % 3].y + 50;
                                if(this.frameTick > 350 && !this.bridgeActive) {
                                    this.bridgeX = this.platforms[i].x;
                                    this.bridgeY = this.platforms[i].y;
                                    this.bridgeActive = true;
                                    this.bridgeIndex = i;
                                }
                break;
            }
                            if (this.bridgeIndex != -1) {
                                this.bridgeX = this.platforms[this.bridgeIndex].x;
                this.bridgeY = this.platforms[this.bridgeIndex].y;}
                this.obstacles[0].x += 6;
                
                if(this.obstacles[0].x >= -49) {
                    this.obstacles[0].y -= 2;
                }
                if(this.obstacles[0].x >= this.screenWidth) {
                            if(this.bridgeActive) {
                                this.obstacles[0].x = this.bridgeX - 200;
                                this.obstacles[0].y = this.screenHeight - 33;
                            } else if(!this.bridgeActive && this.stateTimer > 20) {
                                this.obstacles[0].x = -50;
                                this.obstacles[0].y = this.screenHeight - 33;
                }
                }
                // Ends the fall after 20 frames: the hit is cleared, plain form is restored and
                // power 0 is dropped. stateTimer is held at 20, so damage checks (which need more
                // than 35) resume 16 frames later.
                if(this.stateTimer > 20) {
                    this.bridgeMode = false;
                    this.hit = false;
                    this.armed = true;
                    this.activeStates[0] = false;
                    this.stateTimer = 20;
                }
            }
                    
                break;
            }
 			}
            }
                }
                this.repaint();
                // frameStart now holds how long this frame took. A 15 ms frame sleeps 25 ms, and a
                // frame of 40 ms or more does not sleep at all.
                this.frameStart = System.currentTimeMillis() - this.frameStart;
                if(this.frameStart < 40L) {
                    Thread.sleep(40L - this.frameStart);
                }
            }
            catch(Exception err) {
                err.printStackTrace();
            }
        }
    }

    protected final synchronized void paint(Graphics g) {
    // The drawing helpers change the clip, so each paint begins with the whole 320 x 240 area.
    g.setClip(0, 0, this.screenWidth, this.screenHeight);
    switch(this.state) {
    case DownhillGameCanvas.START_STATE:
        // Anchor 3 centres the logo both ways on white for the first 40 frames. After that the
        // splash is drawn at the left edge, centred vertically with anchor 20 (top-left).
        if(this.stateTimer < 40) {
                    g.setColor(0x00FFFFFF);
                    g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            g.drawImage(this.logoImage, this.screenWidth >> 1, this.screenHeight >> 1, 3);
        } else {
            g.drawImage(this.splashImage, 0, this.screenHeight - this.splashImage.getHeight() >> 1, 20);
        }
        break;
    case DownhillGameCanvas.MENU_STATE:
            g.drawImage(this.menuBackground, 0, 0, 20);
            g.drawImage(this.titleLogo, 176, 40, 20);
            // Buttons are laid out from y 95 or 108 and drawn 80 px higher; the translate after the
            // switch restores the offset.
            g.translate(0, -80);
                
                // Unselected buttons are drawn first and the selected one last, with state 1 only
                // while it is painted. Continue appears only while a game is in progress.
                if(this.gameInProgress && this.menuIndex != 0) {
                    this.continueButton.paint(g);
                    this.continueButton.state = 0;
                }
                if(this.menuIndex != 1) {
                    this.newButton.paint(g);
                }
                if(this.menuIndex != 2) {
                    this.optionButton.paint(g);
                }
                if(this.menuIndex != 3) {
                    this.helpButton.paint(g);
                }
                if(this.menuIndex != 4) {
                    this.aboutButton.paint(g);
                }
                if(this.menuIndex != 5) {
                    this.exitButton.paint(g);
                }
                if(this.gameInProgress && this.menuIndex == 0) {
                    this.continueButton.state = 1;
                    this.continueButton.paint(g);
                    this.continueButton.state = 0;
                }
                switch(this.menuIndex) {
                case 1: {
                    this.newButton.state = 1;
                    this.newButton.paint(g);
                    this.newButton.state = 0;
                    break;
                }
                case 2: {
                    this.optionButton.state = 1;
                    this.optionButton.paint(g);
                    this.optionButton.state = 0;
                    break;
                }
                case 3: {
                    this.helpButton.state = 1;
                    this.helpButton.paint(g);
                    this.helpButton.state = 0;
                    break;
                }
                case 4: {
                        this.aboutButton.state = 1;
                        this.aboutButton.paint(g);
                        this.aboutButton.state = 0;
                        break;
                    }
                    case 5: {
                        this.exitButton.state = 1;
                        this.exitButton.paint(g);
                        this.exitButton.state = 0;
            break;
        }
                }
                g.translate(0, 80);
                break;
    case DownhillGameCanvas.GAME_STATE:
    case DownhillGameCanvas.GAME_OVER:
            // Draw order sets the layering: background, rock or log, stone, stage scenery, player
            // form, help bubble, power icon, hit animations, falling player, tree, scoreboard,
            // banner, status texts and game over overlay.
            g.setColor(0x00FFFFFF);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        g.drawImage(this.backgroundImage, 0, 0, 20);
        
        this.playerSprite.setPosition(this.playerX, this.playerY);
        this.rockSprite.setPosition(this.obstacles[0].x, this.obstacles[0].y);
        this.playerRotateSprites[0].setPosition(this.playerX, this.playerY);
        this.playerRotateSprites[1].setPosition(this.playerX, this.playerY);
        this.powerIconSprite.setPosition(this.powerIconX, this.powerIconY);
        this.powerSprite1.setPosition(this.playerX, this.playerY - 4);
        this.powerSprite2.setPosition(this.power2X, this.power2Y);
        this.powerSprite3.setPosition(this.power3X, this.power3Y);
        this.stoneSprite.setPosition(this.stoneX, this.stoneY);
        this.helpSprite.setPosition(this.playerX + 50, this.playerY - 40);
        this.fallSprite.setPosition(this.playerX, 130);
        this.fallAnimSprite.setPosition(this.playerX - 30, 80);
        // paint advances the wood-break animation itself, one frame per paint. On its last frame
        // woodActive is cleared, which lets run test log collisions again.
        if(this.woodActive && this.stage == 1) {
            this.woodSprite.nextFrame();
            this.woodSprite.setPosition(this.obstacles[0].x, this.obstacles[0].y + 30);
            this.woodSprite.paint(g);
            if(this.woodSprite.getFrame() == this.woodSprite.getRawFrameCount() - 1) {
                this.woodActive = false;
                this.woodSprite.setFrame(0);
            }
        } else {
            this.rockSprite.paint(g);
        }
        this.stoneSprite.paint(g);
       
           
                switch(stage) {
                case 0: {
                    // The ground is drawn after the cactus, so the ground covers the cactus's
                    // lower part while the line images appear on top.
                    g.drawImage(this.cactusImage, this.obstacles[1].x, this.obstacles[1].y, 20);
                    g.drawImage(this.groundImage, 0, this.screenHeight - this.groundImage.getHeight(), 20);
                    g.drawImage(this.line1Image, this.obstacles[2].x, this.obstacles[2].y, 20);
                    g.drawImage(this.line2Image, this.obstacles[3].x, this.obstacles[3].y, 20);
                    g.drawImage(this.line3Image, this.obstacles[4].x, this.obstacles[4].y, 20);
                    g.drawImage(this.line4Image, this.obstacles[5].x, this.obstacles[5].y, 20);
                    break;
                }
                case 1: {
                    // The segment at bridgeIndex is skipped here and drawn with the brick bridge
                    // image at bridgeX, bridgeY instead.
                    for (int i = 0; i < this.platforms.length; ++i) {
                        if(i != this.bridgeIndex) {
                            g.drawImage(this.bridgeImages[i], this.platforms[i].x, this.platforms[i].y, 20);
                        }
                    }
                    if(this.bridgeActive && bridgeIndex >= 0) {
                        g.drawImage(this.bridgeImages[3], this.bridgeX, this.bridgeY, 20);
                    }
                    break;
                }
            }
            
           
            // Picks one player form. Airborne in plain form uses the plain rotation. Airborne with
            // power 0 uses powerSprite1 during the boost and the powered rotation after it.
            // Grounded with power 0 uses powerSprite1, powers 1 and 2 use their own sprites, and
            // any other case uses the plain sprite.
            if((this.jumping || this.falling) && this.armed && !this.hit) {
                this.playerRotateSprites[0].paint(g);
            } else if((this.jumping || this.falling) && !this.armed && this.activeStates[0] && !this.hit && this.boostActive) {
                this.powerSprite1.paint(g);
            } else if((this.jumping || this.falling) && !this.armed && this.activeStates[0] && !this.hit) {
                this.playerRotateSprites[1].paint(g);
            } else {
                if(!this.armed && !this.jumping && !this.falling && this.activeStates[0] && !this.hit) {
                    this.powerSprite1.paint(g);
                } else if(!this.armed && !this.activeStates[2] && !this.activeStates[0] && this.activeStates[1] && !this.hit) {
                    this.powerSprite2.paint(g);
                } else if(!this.armed && !this.activeStates[1] && !this.activeStates[0] && this.activeStates[2] && !this.hit) {
                    this.powerSprite3.paint(g);
                } else if(!this.hit && !this.boostActive) {
                    // For 26 frames after a reset the plain sprite is drawn only when frameTick is
                    // a multiple of 3, which makes it blink. armed is written here too: false on
                    // the hidden frames and true after the window.
                    if(this.stateTimer <= 26) {
                        this.armed = true;
                        if(this.frameTick % 3 == 0 && this.armed) {
                            this.playerSprite.paint(g);
                        } else {
                            this.armed = false;
                        }
                    } else {
                        this.armed = true;
                        this.playerSprite.paint(g);
                    }
                }
            }
            // The help bubble appears only while the player stands on the ground in plain form
            // with no hit or fall under way.
            if(this.armed && !this.jumping && !this.falling && !this.activeStates[1] && !this.activeStates[2] && !this.bridgeMode && !this.hit) {
                this.helpSprite.paint(g);
            }
            if(this.powerUpActive && !this.activeStates[0] && !this.activeStates[1] && !this.activeStates[2]) {
                this.powerIconSprite.paint(g);
            } else if(this.boostActive) {
                this.powerIconSprite.paint(g);
            }
            // The burst animation lasts 5 frames and the fall sprite 15. After that paint clears
            // hit, and run relies on this to resume scrolling.
            if(this.hit && this.stateTimer <= 5 && !this.bridgeMode) {
                this.fallAnimSprite.paint(g);
            }
            if(this.hit && this.stateTimer <= 15) {
                if(!this.bridgeMode) {
                    this.fallSprite.paint(g);
                }
            } else {
                this.hit = false;
            }
            if(this.bridgeMode) {
                // Shifts the player down 20 px per frame of stateTimer, so it is 200 px lower at
                // frame 10 and off the bottom well before the fall ends.
                g.translate(0, this.stateTimer * 20);
                if(this.activeStates[0]) {
                    this.powerSprite1.paint(g);
                } else {
                    this.playerSprite.paint(g);
                }
                g.translate(0, -(this.stateTimer * 20));
            }
            g.drawImage(this.treeImage, this.obstacles[6].x, this.obstacles[6].y, 20);
            g.drawImage(this.scoreBoardImage, -5, this.screenHeight - this.scoreBoardImage.getHeight() + 5, 20);
            if(this.waitingForContinue) {
                g.drawImage(this.stageImage, this.screenWidth - this.stageImage.getWidth() >> 1, this.screenHeight - this.stageImage.getHeight() >> 1, 20);
                this.drawWrappedText("Press  5  To Continue", g, 0, 45, 0, this.screenWidth, 1);
            }
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            g.drawImage(this.menuBarImage, this.screenWidth - 72, this.screenHeight - 25, 20);
            this.drawWrappedText("" + this.lives, g, 52, this.screenHeight - 22, 0, this.screenWidth, 0);
            this.drawWrappedText("" + this.score, g, 113, this.screenHeight - 20, 0, this.screenWidth, 0);
            // The time is not zero-padded: 65000 ms shows as 1:5.
            this.minutes = this.elapsedMs / 1000 / 60;
            this.seconds = this.elapsedMs / 1000 % 60;
            this.drawWrappedText("" + this.minutes + ":" + this.seconds, g, 196, this.screenHeight - 20, 0, this.screenWidth, 0);
            
            // The game over overlay shows the score in large digits. Once stateTimer passes 80,
            // paint itself lays out the menu and switches to it, since run has no GAME_OVER case.
            if(this.state == DownhillGameCanvas.GAME_OVER) {
                g.drawImage(this.gameOverImage, 0, 0, 20);
                this.drawDigits("" + this.score, g, 160, 108);
                g.setColor(0x00DDAD72);
                if(this.stateTimer > 80) {
                    this.layoutMenu();
                    this.state = DownhillGameCanvas.MENU_STATE;
                }
            }
            break;
    case DownhillGameCanvas.OPTIONS_STATE:
            g.drawImage(this.menuBackground, 0, 0, 20);
            g.setColor(0x00FFFFFF);
            g.drawRect(55, 63, 106, 1);
            // The options title is drawn at a fixed spot. Each row shows the button for the
            // current setting and is highlighted when its row is selected.
            this.optionButton.paintAt(g, 56, 33);
            if(this.menuIndex != 0) {
                if(this.soundOn) {
                    this.soundOnButton.paint(g);
                } else {
                    this.soundOffButton.paint(g);
                }
            }
            if(this.menuIndex == 0) {
                if(this.soundOn) {
                    this.soundOnButton.state = 1;
                    this.soundOnButton.paint(g);
                    this.soundOnButton.state = 0;
                } else {
                    this.soundOffButton.state = 1;
                    this.soundOffButton.paint(g);
                    this.soundOffButton.state = 0;
                }
            }
            if(this.menuIndex != 1) {
                if(this.vibrateOn) {
                    this.vibrateOnButton.paint(g);
                } else {
                    this.vibrateOffButton.paint(g);
                }
            }
            if(this.menuIndex == 1) {
                if(this.vibrateOn) {
                    this.vibrateOnButton.state = 1;
                    this.vibrateOnButton.paint(g);
                    this.vibrateOnButton.state = 0;
                } else {
                    this.vibrateOffButton.state = 1;
                    this.vibrateOffButton.paint(g);
                    this.vibrateOffButton.state = 0;
                }
            }
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            g.drawImage(this.backImage, this.screenWidth - this.backImage.getWidth(), this.screenHeight - this.backImage.getHeight() - 4, 20);
            break;
    case DownhillGameCanvas.HELP_STATE:
            g.drawImage(this.menuBackground, 0, 0, 20);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            g.setColor(0x00FFFFFF);
            g.drawRect(75, 42, 66, 1);
            this.helpButton.paintAt(g, 76, 14);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            g.drawImage(this.helpTextImage, 11, 45, 20);
            g.drawImage(this.backImage, this.screenWidth - this.backImage.getWidth(), this.screenHeight - this.backImage.getHeight() - 4, 20);
            break;
    case DownhillGameCanvas.ABOUT_STATE:
            g.drawImage(this.menuBackground, 0, 0, 20);
            g.setColor(0x00FFFFFF);
            g.drawRect(66, 49, 83, 1);
            this.aboutButton.paintAt(g, 67, 25);
            // Centres the about logo within a 216 px-wide column, 30 px above the bottom.
            g.drawImage(this.aboutLogoImage, 216 - this.aboutLogoImage.getWidth() >> 1, this.screenHeight - (this.aboutLogoImage.getHeight() + 30), 20);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            this.drawWrappedText("Version  1.1 ", g, 67, 65, 0, this.screenWidth, 0);
            this.drawWrappedText("Developed   By ", g, 53, 90, 0, this.screenWidth, 0);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            g.drawImage(this.backImage, this.screenWidth - this.backImage.getWidth(), this.screenHeight - this.backImage.getHeight() - 4, 20);
            break;
        }
    }

    /**
     * When the canvas is hidden during play, the pause key is recorded so the next frame opens the
     * menu, stops the sound and freezes the clock.
     */
    public final void hideNotify()
    {
    	if(state == DownhillGameCanvas.GAME_STATE)
    	{
    		this.keyPressed(pauseKeyCode);
    	}
    	
    }

    /**
     * Only maps the raw code into pendingKey for run to act on. -6 and -7 become fire and pause,
     * and -1 to -4 become up, down, left and right. Keypad digits map to themselves, and any other
     * code goes through getGameAction. KEY_NUM1 and KEY_NUM3 are recorded, but run has no action
     * for them.
     */
    public final void keyPressed(int keyCode) {
       if(Math.abs(keyCode) == this.fireKeyCode || keyCode == -6) {
        this.pendingKey = this.fireKeyCode;
       } else if(Math.abs(keyCode) == this.pauseKeyCode || keyCode == -7) {
        this.pendingKey = this.pauseKeyCode;
       } else if(keyCode == KEY_NUM1) {
        this.pendingKey = KEY_NUM1;
       } else if(keyCode == KEY_NUM3) {
        this.pendingKey = KEY_NUM3;
       } else if(keyCode == KEY_NUM2 || keyCode == -1) {
        this.pendingKey = KEY_NUM2;
       } else if(keyCode == KEY_NUM8 || keyCode == -2) {
        this.pendingKey = KEY_NUM8;
       } else if(keyCode == KEY_NUM4 || keyCode == -3) {
        this.pendingKey = KEY_NUM4;
       } else if(keyCode == KEY_NUM6 || keyCode == -4) {
        this.pendingKey = KEY_NUM6;
       } else if(keyCode != KEY_NUM5 && keyCode != 103) {
               // map game actions UP, DOWN, FIRE, LEFT, RIGHT to keypad codes 2, 8, 5, 4, 6
        switch(this.getGameAction(keyCode)) {
            case UP:
        {
                    this.pendingKey = KEY_NUM2;
                    break;
        }
            case DOWN:{
                    this.pendingKey = KEY_NUM8;
                    break;
        }
            case FIRE:{
                        this.pendingKey = KEY_NUM5;
                        break;
            }
            case LEFT:{
                    this.pendingKey = KEY_NUM4;
                    break;
        }
            case RIGHT:{
                    this.pendingKey = KEY_NUM6;
                    break;
        }
        }
       } else {
        // Reached only for KEY_NUM5 or 103, both of which act as select.
        this.pendingKey = KEY_NUM5;
    }
    }

    /**
     * A held key repeats its press, so the menu keeps scrolling while up or down stays down.
     */
    public final void keyRepeated(int keyCode) {
        this.keyPressed(keyCode);
    }

    /**
     * Values of the state field. run's switch acts on START_STATE and GAME_STATE, while paint
     * draws every state, with GAME_OVER sharing the game drawing.
     */
    private final static int START_STATE = 0;
    
    private final static int MENU_STATE = 1;
	        private final static int GAME_STATE = 2;
	        private final static int OPTIONS_STATE = 3;
	        private final static int HELP_STATE = 4;
	        private final static int ABOUT_STATE = 5;
    private final static int GAME_OVER = 7;
}
