/*
 * Each test starts the MIDlet afresh through GameDriver, presses keys as a player would, and
 * checks the canvas's private fields, read by reflection, or colours read back from the emulator's
 * screen. The game loop runs on its own thread, so anything that changes over time is polled
 * through GameDriver.until, which fails after 20 seconds. Tests share one emulator window and the
 * static vibration counter, so a count is only compared with a value taken earlier in the same
 * test. The exit test alone runs the game in a JVM of its own.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * One test a job of ../shared/jobs.md, each driving the MIDlet with the keys a player presses.
 */
public class JobsTest {

    /**
     * Gives a condition to poll rather than an assertion, because the colour only appears once the
     * game loop has painted; pixel drops the alpha byte, so colour is plain RGB.
     */
    private static Callable<Boolean> shows(final int x, final int y, final int colour) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(GameDriver.pixel(x, y) == colour);
            }
        };
    }

    @Test
    public void startShowsLogoOnWhiteThenSplashThenMenuOnNew() throws Exception {
        // start returns while the logo shows, so the state must still be START after the white
        // corner and the logo's centre colour have been seen.
        GameDriver game = GameDriver.start();
        GameDriver.until("the logo on white", shows(5, 5, 0xffffff));
        GameDriver.until("the logo", shows(160, 120, 0xff8000));
        assertEquals(GameDriver.START, game.i("state"));
        GameDriver.until("the splash", shows(5, 5, 0x3060c0));
        // The splash is expected to appear once stateTimer has passed 40, and the menu once it has
        // passed 60, the count that GameDriver.menu sets to skip the splash.
        assertTrue(game.i("stateTimer") >= 40);
        game.until("the menu", "state", GameDriver.MENU);
        assertTrue(game.i("stateTimer") > 60);
        // With no game under way the menu opens on index 1, New, since index 0, Continue, belongs
        // to a paused game.
        assertEquals(1, game.i("menuIndex"));
        assertFalse(game.b("gameInProgress"));
        // New, the first of five buttons, is drawn in its selected image.
        GameDriver.until("New selected", shows(40, 30, 0xf0a000));
    }

    @Test
    public void menuMovesWrapsPastContinueAndOpens() throws Exception {
        GameDriver game = GameDriver.menu();
        // UP from New wraps to 5, Exit, skipping Continue; DOWN from 5 wraps back to 1, and one
        // more DOWN reaches 2, which SELECT opens as Options.
        game.press(GameDriver.UP);
        assertEquals(5, game.i("menuIndex"));
        game.press(GameDriver.DOWN);
        assertEquals(1, game.i("menuIndex"));
        game.press(GameDriver.DOWN);
        assertEquals(2, game.i("menuIndex"));
        game.press(GameDriver.SELECT);
        assertEquals(GameDriver.OPTIONS, game.i("state"));
    }

    @Test
    public void newGameScrollsJumpsAndShowsTheScoreBar() throws Exception {
        GameDriver game = GameDriver.newGame();
        // The rock is obstacle 0 and a tree obstacle 6; both x values must grow within three
        // frames of play.
        Obstacle[] scene = (Obstacle[]) game.get("obstacles");
        int rockX = scene[0].x;
        int treeX = scene[6].x;
        GameDriver.frames(3);
        assertTrue(scene[0].x > rockX);
        assertTrue(scene[6].x > treeX);
        game.press(GameDriver.SELECT);
        assertTrue(game.b("jumping"));
        assertTrue(game.i("playerY") < 110);
        game.until("back on the ground", "playerY", 110);
        assertTrue(game.i("elapsedMs") > 0);
        // Lives (20), score (0) and clock in the white bitmap font on the dark score bar.
        assertEquals(0xffffff, GameDriver.pixel(54, 228));
        assertEquals(0xffffff, GameDriver.pixel(115, 230));
        assertEquals(0xffffff, GameDriver.pixel(198, 230));
        // x 30 lies left of the lives text, so it must show the bar's own colour.
        assertEquals(0x303030, GameDriver.pixel(30, 230));
    }

    @Test
    public void powerIconComesAndJumpingIntoItGrantsOnePowerFor200Frames() throws Exception {
        GameDriver game = GameDriver.newGame();
        ((Obstacle[]) game.get("obstacles"))[0].x = -1000;
        // The rock was sent far off so no hit interferes; frameTick is put just below 500 before
        // waiting for the icon.
        game.untilAbove("stateTimer", 26);
        game.set("frameTick", 499);
        game.until("the icon", "powerUpActive", Boolean.TRUE);
        // The jump waits until the icon's x has passed 69, so that the jump meets it.
        game.untilAbove("powerIconX", 69);
        int vibrations = GameDriver.vibrations;
        game.press(GameDriver.SELECT);
        game.until("the pickup", "boostActive", Boolean.TRUE);
        assertTrue(GameDriver.vibrations > vibrations);
        boolean[] powers = (boolean[]) game.get("activeStates");
        // Exactly one of the three powers is granted, and armed is false, so a hit cannot count
        // while it lasts.
        assertEquals(1, (powers[0] ? 1 : 0) + (powers[1] ? 1 : 0) + (powers[2] ? 1 : 0));
        assertFalse(game.b("armed"));
        GameDriver.frames(30);
        assertTrue(powers[0] || powers[1] || powers[2]);
        // With a power lasting 200 frames, stateTimer 195 leaves about five frames before all
        // three flags must clear.
        game.set("stateTimer", 195);
        GameDriver.until("the power ends", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(!powers[0] && !powers[1] && !powers[2]);
            }
        });
    }

    @Test
    public void afterFramesOfPlayTheBridgeStageWaitsForFiveThenScrolls() throws Exception {
        GameDriver game = GameDriver.newGame();
        game.set("frameTick", 2000);
        game.until("the stage screen", "waitingForContinue", Boolean.TRUE);
        assertEquals(1, game.i("stage"));
        GameDriver.until("the stage image", shows(160, 150, 0x8040a0));
        // "Press 5 To Continue" in the white font above it
        assertEquals(0xffffff, GameDriver.pixel(160, 50));
        // This SELECT comes within the 20 frames in which 5 is ignored, so the stage screen stays;
        // only after stateTimer passes 20 does the next one start the bridge stage, whose platform
        // segment 0 then moves.
        game.press(GameDriver.SELECT);
        assertTrue("5 is ignored for 20 frames", game.b("waitingForContinue"));
        game.untilAbove("stateTimer", 20);
        game.press(GameDriver.SELECT);
        assertFalse(game.b("waitingForContinue"));
        Obstacle segment = ((Obstacle[]) game.get("platforms"))[0];
        int x = segment.x;
        GameDriver.frames(3);
        assertTrue(segment.x != x);
    }

    @Test
    public void softKeyOrHidingPausesToTheMenuOnContinue() throws Exception {
        GameDriver game = GameDriver.newGame();
        Object music = game.get("hillMusic");
        assertTrue(GameDriver.playing(music));
        // BACK pauses to the menu on Continue (index 0), stops the music and freezes elapsedMs,
        // which must not move over ten frames.
        game.press(GameDriver.BACK);
        assertEquals(GameDriver.MENU, game.i("state"));
        assertEquals(0, game.i("menuIndex"));
        assertFalse(GameDriver.playing(music));
        int clock = game.i("elapsedMs");
        GameDriver.frames(10);
        assertEquals(clock, game.i("elapsedMs"));
        GameDriver.until("Continue selected", shows(40, 17, 0xf0a000));
        game.press(GameDriver.SELECT);
        // After Continue resumes play, hideNotify must pause again just as the soft key does.
        game.canvas.hideNotify();
        game.until("the menu", "state", GameDriver.MENU);
        assertEquals(0, game.i("menuIndex"));
    }

    @Test
    public void continueResumesTheSameGameWithoutThePausedTime() throws Exception {
        GameDriver game = GameDriver.newGame();
        GameDriver.frames(10);
        game.press(GameDriver.BACK);
        Obstacle tree = ((Obstacle[]) game.get("obstacles"))[6];
        int treeX = tree.x;
        int lives = game.i("lives");
        int clock = game.i("elapsedMs");
        // The pause lasts 1.5 s, yet after Continue elapsedMs may grow by under 500 ms and the
        // tree by under 100 px, so neither time nor scrolling ran while paused.
        Thread.sleep(1500);
        game.press(GameDriver.SELECT);
        assertEquals(GameDriver.PLAY, game.i("state"));
        assertEquals(lives, game.i("lives"));
        assertTrue(tree.x > treeX && tree.x < treeX + 100);
        assertTrue(game.i("elapsedMs") < clock + 500);
    }

    @Test
    public void lastLifeLostShowsGameOverWithTheScoreThenTheMenuOnNew() throws Exception {
        GameDriver game = GameDriver.newGame();
        // With one life left a single rock hit brings lives to 0; game over shows and then the
        // menu returns without a key press, on New since no game is under way.
        game.set("lives", 1);
        game.rockOnPlayer();
        assertEquals(0, game.i("lives"));
        game.until("game over", "state", GameDriver.GAME_OVER);
        GameDriver.until("the game-over screen", shows(5, 5, 0x602020));
        // the score's first digit from the digit strip
        assertEquals(0xffff00, GameDriver.pixel(165, 115));
        game.until("the menu", "state", GameDriver.MENU);
        assertFalse(game.b("gameInProgress"));
        assertEquals(1, game.i("menuIndex"));
    }

    @Test
    public void optionsToggleSoundAndVibrationAndGoBackToOptions() throws Exception {
        GameDriver game = GameDriver.menu();
        game.press(GameDriver.DOWN);
        game.press(GameDriver.SELECT);
        assertEquals(GameDriver.OPTIONS, game.i("state"));
        game.press(GameDriver.SELECT);
        assertFalse(game.b("soundOn"));
        GameDriver.until("sound off, selected", shows(50, 95, 0xff6060));
        game.press(GameDriver.DOWN);
        game.press(GameDriver.SELECT);
        assertFalse(game.b("vibrateOn"));
        game.press(GameDriver.UP);
        game.press(GameDriver.SELECT);
        assertTrue(game.b("soundOn"));
        assertFalse(game.b("vibrateOn"));
        game.press(GameDriver.BACK);
        assertEquals(GameDriver.MENU, game.i("state"));
        assertEquals(2, game.i("menuIndex"));
    }

    @Test
    public void helpShowsTheHelpTextAndGoesBack() throws Exception {
        GameDriver game = GameDriver.menu();
        game.press(GameDriver.DOWN);
        game.press(GameDriver.DOWN);
        game.press(GameDriver.SELECT);
        assertEquals(GameDriver.HELP, game.i("state"));
        GameDriver.until("the help text", shows(20, 60, 0xf0f0f0));
        game.press(GameDriver.BACK);
        assertEquals(GameDriver.MENU, game.i("state"));
    }

    @Test
    public void aboutShowsVersionDeveloperAndLogoAndGoesBack() throws Exception {
        GameDriver game = GameDriver.menu();
        game.press(GameDriver.UP);
        game.press(GameDriver.UP);
        game.press(GameDriver.SELECT);
        assertEquals(GameDriver.ABOUT, game.i("state"));
        GameDriver.until("the logo", shows(100, 180, 0xc08040));
        // "Version" from x 67 and "Developed" from x 53 in the white font, on the blue background
        assertEquals(0xffffff, GameDriver.pixel(70, 70));
        assertEquals(0xffffff, GameDriver.pixel(56, 95));
        assertEquals(0x204080, GameDriver.pixel(60, 70));
        game.press(GameDriver.BACK);
        assertEquals(GameDriver.MENU, game.i("state"));
    }

    @Test
    public void exitEndsTheMidletAndTheEmulator() throws Exception {
        // Runs GameDriver.main in a child JVM on the same class path; it selects Exit and would
        // then sleep forever, so the process ends within 60 s only if Exit ends it.
        Process emulator = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "GameDriver").inheritIO().start();
        boolean ended = emulator.waitFor(60, java.util.concurrent.TimeUnit.SECONDS);
        // The child is killed in case the wait timed out, and ended is asserted before the exit
        // code is read.
        emulator.destroyForcibly();
        assertTrue(ended);
        assertEquals(0, emulator.exitValue());
    }

    @Test
    public void musicLoopsInPlayBlastPlaysOnAHitBothStopOnPauseAndSoundOffMakesNoPlayer() throws Exception {
        GameDriver game = GameDriver.newGame();
        Object music = game.get("hillMusic");
        assertTrue(GameDriver.playing(music));
        // A rock hit starts the blast player beside the music; BACK must stop both.
        game.rockOnPlayer();
        GameDriver.frames(3);
        Object blast = game.get("blastSound");
        assertTrue(GameDriver.playing(blast));
        game.press(GameDriver.BACK);
        assertFalse(GameDriver.playing(music));
        assertFalse(GameDriver.playing(blast));

        // A game started from the menu with soundOn false creates neither player, so both fields
        // stay null even after a hit.
        game = GameDriver.menu();
        game.set("soundOn", Boolean.FALSE);
        game.press(GameDriver.SELECT);
        game.rockOnPlayer();
        GameDriver.frames(3);
        assertEquals(null, game.get("hillMusic"));
        assertEquals(null, game.get("blastSound"));
    }

    @Test
    public void aHitVibratesOnlyWhileVibrationIsOn() throws Exception {
        // vibrations counts only calls of more than 0 ms; with vibrateOn false the count must not
        // move, given five frames for a late call.
        GameDriver game = GameDriver.newGame();
        int before = GameDriver.vibrations;
        game.rockOnPlayer();
        GameDriver.frames(2);
        assertTrue(GameDriver.vibrations > before);

        game = GameDriver.menu();
        game.set("vibrateOn", Boolean.FALSE);
        game.press(GameDriver.SELECT);
        before = GameDriver.vibrations;
        game.rockOnPlayer();
        GameDriver.frames(5);
        assertEquals(before, GameDriver.vibrations);
    }
}
