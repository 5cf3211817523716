/*
 * Checks the game's rules one at a time, mostly by steering a running game into a situation and
 * then reading fields, sometimes by stopping the loop and calling private methods of the canvas
 * directly through reflection. The helpers share one pattern: move the rock out of reach, wait
 * until stateTimer says the previous event is over, then place an obstacle, the stone or the power
 * icon where the player is. A fixed Random put into the canvas makes the power drawn predictable.
 * The text tests draw onto an off-screen black image and measure which columns of a row were
 * painted.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The rules that the jobs rest on: collisions, the menu, powers, keys, the bridge and the text.
 */
public class RulesTest {

    /**
     * rectsOverlap is private and static, hence the null receiver; the first four numbers are x,
     * y, width and height of one rectangle, the last four of the other.
     */
    private static boolean overlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) throws Exception {
        Method method = DownhillGameCanvas.class.getDeclaredMethod("rectsOverlap", int.class, int.class, int.class,
                int.class, int.class, int.class, int.class, int.class);
        method.setAccessible(true);
        return ((Boolean) method.invoke(null, ax, ay, aw, ah, bx, by, bw, bh)).booleanValue();
    }

    /** A random source whose picks are always the one given. */
    private static Random always(final int pick) {
        // Only nextInt() is overridden, so the fixed pick reaches the game through that call
        // alone; the other Random methods still draw from the seed.
        return new Random() {
            public int nextInt() {
                return pick;
            }
        };
    }

    /** Puts the power icon on the player, once no power is on, and answers the power granted. */
    private static int pickPower(GameDriver game) throws Exception {
        ((Obstacle[]) game.get("obstacles"))[0].x = -2000;
        // The rock is parked far off and the icon is placed at the player's ground height 110, so
        // the pickup comes without a jump; -1 is returned if no power flag is set.
        game.untilAbove("stateTimer", 27);
        game.set("powerIconX", 150);
        game.set("powerIconY", 110);
        game.until("the pickup", "boostActive", Boolean.TRUE);
        boolean[] powers = (boolean[]) game.get("activeStates");
        return powers[0] ? 0 : powers[1] ? 1 : powers[2] ? 2 : -1;
    }

    /**
     * Grants power 0, then puts the rock (the log on the bridge stage) at x, y once power 0 takes
     * a contact; answers the lives before.
     */
    private static int powerZeroMeetsTheObstacleAt(GameDriver game, int x, int y) throws Exception {
        // With every pick fixed at 0, the power granted must be power 0.
        game.set("random", always(0));
        assertEquals(0, pickPower(game));
        int lives = game.i("lives");
        // The obstacle is placed only after stateTimer passes 25, once the pickup is some frames
        // old.
        game.untilAbove("stateTimer", 25);
        Obstacle obstacle = ((Obstacle[]) game.get("obstacles"))[0];
        obstacle.x = x;
        obstacle.y = y;
        return lives;
    }

    /** A new game taken on to the bridge stage. */
    private static GameDriver bridgeStage() throws Exception {
        GameDriver game = GameDriver.newGame();
        // frameTick 2000 ends the first stage; the wait past 20 frames is needed because 5 is
        // ignored on the stage screen until then.
        game.set("frameTick", 2000);
        game.until("the stage screen", "waitingForContinue", Boolean.TRUE);
        game.untilAbove("stateTimer", 20);
        game.press(GameDriver.SELECT);
        return game;
    }

    @Test
    public void rectanglesOverlapOnlyPastTouchingEdges() throws Exception {
        // a spans x 0 to 10 and b starts at 10: the edges touch and that does not count; b at 9
        // shares one column and does. Likewise for y, and a at 20 lies clear of b ending at 19.
        assertFalse(overlap(0, 0, 10, 10, 10, 0, 10, 10));
        assertTrue(overlap(0, 0, 10, 10, 9, 0, 10, 10));
        assertFalse(overlap(0, 0, 10, 10, 0, 10, 10, 10));
        assertTrue(overlap(0, 0, 10, 10, 0, 9, 10, 10));
        assertFalse(overlap(20, 0, 10, 10, 9, 0, 10, 10));
    }

    @Test
    public void rockAndStoneCostLivesOnTheGroundAndTheRockScoresPastX220() throws Exception {
        GameDriver game = GameDriver.newGame();
        int lives = game.i("lives");
        game.rockOnPlayer();
        assertEquals(lives - 1, game.i("lives"));

        // The stone at 140, 120 costs a second life and 10 points; it is then moved to 320 so it
        // cannot hit again.
        final Obstacle rock = ((Obstacle[]) game.get("obstacles"))[0];
        rock.x = -2000;
        game.untilAbove("stateTimer", 36);
        int score = game.i("score");
        game.set("stoneX", 140);
        game.set("stoneY", 120);
        game.until("the stone's hit", "hit", Boolean.TRUE);
        assertEquals(lives - 2, game.i("lives"));
        assertEquals(score - 10, game.i("score"));
        game.set("stoneX", 320);

        game.untilAbove("stateTimer", 36);
        // During the jump the rock is put 60 px above the player, high enough that no hit may
        // follow.
        game.press(GameDriver.SELECT);
        rock.x = 100;
        rock.y = game.i("playerY") - 60;
        GameDriver.frames(3);
        assertFalse("a jump clears the rock", game.b("hit"));
        score = game.i("score");
        // With the rock lifted to -100 it cannot hit; moved from 208 past 226 it crosses x 220,
        // which must add 10 points and no life.
        rock.y = -100;
        rock.x = 208;
        GameDriver.until("the rock passes x 226", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(rock.x > 226);
            }
        });
        assertEquals(score + 10, game.i("score"));
        assertEquals(lives - 2, game.i("lives"));
    }

    @Test
    public void menuWrapsOverContinueWhileAGameIsUnderWay() throws Exception {
        GameDriver game = GameDriver.newGame();
        game.press(GameDriver.BACK);
        assertEquals(0, game.i("menuIndex"));
        // With a game paused, Continue at 0 is part of the loop: UP from 0 gives 5, DOWN from 5
        // gives 0 and then 1.
        game.press(GameDriver.UP);
        assertEquals(5, game.i("menuIndex"));
        game.press(GameDriver.DOWN);
        assertEquals(0, game.i("menuIndex"));
        game.press(GameDriver.DOWN);
        assertEquals(1, game.i("menuIndex"));
    }

    @Test
    public void noPowerComesFourTimesInARow() throws Exception {
        GameDriver game = GameDriver.newGame();
        // With every pick fixed at 1 the first three powers are 1 and the fourth must differ, here
        // 2.
        game.set("random", always(1));
        int[] picks = new int[4];
        for (int n = 0; n < picks.length; n++) {
            picks[n] = pickPower(game);
            // stateTimer 199 ends the power; both boostActive false and armed true are awaited so
            // the next pickup starts clean.
            game.set("stateTimer", 199);
            game.until("the power ends", "boostActive", Boolean.FALSE);
            game.until("the power ends", "armed", Boolean.TRUE);
        }
        assertArrayEquals(new int[] {1, 1, 1, 2}, picks);
    }

    @Test
    public void powerZeroSmashesTheRockWithoutCostingALife() throws Exception {
        GameDriver game = GameDriver.newGame();
        // The rock at 100, 60 is where rockOnPlayer puts it for a hit; with power 0 it instead
        // counts one use, shows sprite frame 1, keeps lives and leaves the power on.
        int lives = powerZeroMeetsTheObstacleAt(game, 100, 60);
        game.until("the smash", "powerCount", Integer.valueOf(1));
        assertEquals(1, ((Sprite) game.get("rockSprite")).getFrame());
        assertEquals(lives, game.i("lives"));
        assertTrue(((boolean[]) game.get("activeStates"))[0]);
    }

    @Test
    public void powerZeroTakesOneStoneContactAtATime() throws Exception {
        GameDriver game = GameDriver.newGame();
        // The rock is parked off screen and the stone put 20 px right of the player; five more
        // frames must still show one use, so a stone that keeps touching counts once.
        int lives = powerZeroMeetsTheObstacleAt(game, -2000, 148);
        game.set("stoneX", game.i("playerX") + 20);
        game.set("stoneY", 120);
        game.until("the stone's contact", "powerCount", Integer.valueOf(1));
        GameDriver.frames(5);
        assertEquals(1, game.i("powerCount"));
        assertTrue(((boolean[]) game.get("activeStates"))[0]);
        assertEquals(lives, game.i("lives"));
    }

    @Test
    public void aPaintDuringTheStageChangeWaitsForTheBridgeImages() throws Exception {
        final GameDriver game = GameDriver.newGame();
        final CountDownLatch stopping = new CountDownLatch(1);
        // The music's stop at the stage change holds the game loop between stage = 1 and the
        // bridge images.
        game.set("hillMusic", Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
                        if (method.getName().equals("stop") && game.i("stage") == 1) {
                            stopping.countDown();
                            Thread.sleep(500);
                        }
                        return null;
                    }
                }));
        game.set("frameTick", 2000);
        assertTrue(stopping.await(20, TimeUnit.SECONDS));
        // paint runs on the test thread during the hold; waitingForContinue true afterwards means
        // it returned only after the loop finished the stage change.
        game.call("paint", new Class[] {Graphics.class}, Image.createImage(320, 240).getGraphics());
        assertTrue(game.b("waitingForContinue"));
    }

    @Test
    public void brickBridgeDropsThePlayerAndStonesFallThroughIt() throws Exception {
        GameDriver game = bridgeStage();
        ((Obstacle[]) game.get("obstacles"))[0].x = -3000;
        int lives = game.i("lives");
        // The rock is off screen, so the life lost when bridgeActive and bridgeMode turn on comes
        // from the brick bridge.
        game.set("frameTick", 351);
        game.until("the brick bridge", "bridgeActive", Boolean.TRUE);
        game.until("the fall", "bridgeMode", Boolean.TRUE);
        assertEquals(lives - 1, game.i("lives"));

        // With the loop stopped nothing moves, so checkBridgeHit sees only the values set here: a
        // stone at x 200 leaves flying false, one at x 50 sets it.
        game.stop();
        game.set("flying", Boolean.FALSE);
        game.set("bridgeX", 0);
        game.set("bridgeY", 0);
        game.set("stoneX", 200);
        game.set("stoneY", 20);
        game.call("checkBridgeHit", new Class[0]);
        assertFalse(game.b("flying"));
        game.set("stoneX", 50);
        game.call("checkBridgeHit", new Class[0]);
        assertTrue(game.b("flying"));
    }

    @Test
    public void powerZeroBreaksTheWoodenLog() throws Exception {
        GameDriver game = bridgeStage();
        // On the bridge stage obstacle 0 is the log; power 0 breaks it, counts one use and keeps
        // lives.
        int lives = powerZeroMeetsTheObstacleAt(game, 120, 130);
        game.until("the log breaks", "woodActive", Boolean.TRUE);
        assertEquals(1, game.i("powerCount"));
        assertEquals(lives, game.i("lives"));
    }

    @Test
    public void keysMapToKeypadDigitsSoftKeysAndGameActions() throws Exception {
        GameDriver game = GameDriver.menu();
        // The loop is stopped so that pendingKey is not taken before it is read.
        game.stop();
        // Each pair is a raw key code and the pendingKey expected: -1 to -5 fold onto 50, 56, 52,
        // 54 and 53 in turn, 103 onto 53, and the others stay as they are.
        int[][] keys = {{50, 50}, {-1, 50}, {56, 56}, {-2, 56}, {52, 52}, {-3, 52}, {54, 54}, {-4, 54},
            {53, 53}, {103, 53}, {-5, 53}, {49, 49}, {51, 51}, {-6, -6}, {-7, -7}};
        for (int n = 0; n < keys.length; n++) {
            game.set("pendingKey", 0);
            game.canvas.keyPressed(keys[n][0]);
            assertEquals("key " + keys[n][0], keys[n][1], game.i("pendingKey"));
        }
    }

    /** The first and last x of row y that the white font or the yellow digits painted. */
    private static int[] painted(Image image, int y) {
        BufferedImage pixels = (BufferedImage) ((J2SEMutableImage) image).getImage();
        int first = -1;
        int last = -1;
        for (int x = 0; x < pixels.getWidth(); x++) {
            // blank fills black, so any non-black pixel was drawn; alpha is masked off, and a row
            // with nothing painted gives -1, -1.
            if ((pixels.getRGB(x, y) & 0xffffff) != 0) {
                first = first < 0 ? x : first;
                last = x;
            }
        }
        return new int[] {first, last};
    }

    private static Image blank(int height) {
        Image image = Image.createImage(320, height);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 320, height);
        return image;
    }

    @Test
    public void wrappedTextBreaksAtSpacesCutsLongWordsAndAligns() throws Exception {
        GameDriver game = GameDriver.start();
        Class[] types = {String.class, Graphics.class, int.class, int.class, int.class, int.class, int.class};
        Image image = blank(150);
        Graphics g = image.getGraphics();
        // A is 12 px wide, B 11, C and D 12; each glyph paints one pixel more.
        game.call("drawWrappedText", types, "AB CD", g, 10, 0, 0, 40, 0);
        assertArrayEquals(new int[] {10, 33}, painted(image, 5));
        assertArrayEquals(new int[] {10, 34}, painted(image, 27));
        // Centred in width 100 from x 0: (100 - 23) / 2 = 38, so 38 to 61. Right-aligned with x
        // 300: 300 - 23 = 277, so 277 to 300.
        game.call("drawWrappedText", types, "AB", g, 0, 50, 0, 100, 1);
        assertArrayEquals(new int[] {38, 61}, painted(image, 55));
        game.call("drawWrappedText", types, "AB", g, 300, 75, 0, 320, 2);
        assertArrayEquals(new int[] {277, 300}, painted(image, 80));
        // "ABCD" has no space and 12 + 11 + 12 = 35 exceeds 30, so the word is cut after "AB" and
        // "CD" wraps.
        game.call("drawWrappedText", types, "ABCD", g, 10, 100, 0, 30, 0);
        assertArrayEquals(new int[] {10, 33}, painted(image, 105));
        assertArrayEquals(new int[] {10, 34}, painted(image, 127));
    }

    @Test
    public void digitsSkipWhatIsNotADigit() throws Exception {
        GameDriver game = GameDriver.start();
        Image image = blank(130);
        game.call("drawDigits", new Class[] {String.class, Graphics.class, int.class, int.class}, "1:5",
                image.getGraphics(), 10, 0);
        // Only the two digits fill the span from x 10 to 43, and x 26 inside it stays black.
        assertArrayEquals(new int[] {10, 43}, painted(image, 115));
        BufferedImage pixels = (BufferedImage) ((J2SEMutableImage) image).getImage();
        assertEquals(0, pixels.getRGB(26, 115) & 0xffffff);
    }
}
