import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Main;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs DownthehillMidlet in MicroEmulator's window, started as the README starts it, and presses
 * keys and reads the canvas as a player and the screen would.
 */
final class GameDriver {

    static final int START = 0, MENU = 1, PLAY = 2, OPTIONS = 3, HELP = 4, ABOUT = 5, GAME_OVER = 7;
    static final int UP = 50, DOWN = 56, SELECT = 53, BACK = -7;
    static final String[] ARGS = {"--resizableDevice", "320", "240", "--quit", "--appclassloader", "system",
        "DownthehillMidlet"};

    /** Vibrations of more than 0 ms that the game asked of the device. */
    static volatile int vibrations;
    private static GameDriver running;

    final DownhillGameCanvas canvas;

    private GameDriver(DownhillGameCanvas canvas) {
        this.canvas = canvas;
    }

    /** Starts the MIDlet anew, on its logo; the one before stops its loop. */
    static GameDriver start() throws Exception {
        if (running == null) {
            Main.main(ARGS);
            countVibrations();
        } else {
            running.stop();
            Method instance = Common.class.getDeclaredMethod("getInstance");
            instance.setAccessible(true);
            ((Common) instance.invoke(null)).initMIDlet(true);
        }
        final Object before = running == null ? null : running.canvas;
        until("the canvas is shown", new Callable<Boolean>() {
            public Boolean call() {
                Displayable shown = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
                return shown instanceof DownhillGameCanvas && shown != before;
            }
        });
        running = new GameDriver((DownhillGameCanvas) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent());
        return running;
    }

    /** A new MIDlet on its menu; the splash's 60 frames are skipped. */
    static GameDriver menu() throws Exception {
        GameDriver game = start();
        game.set("stateTimer", 60);
        game.until("the menu", "state", MENU);
        return game;
    }

    /** New from the menu. */
    static GameDriver newGame() throws Exception {
        GameDriver game = menu();
        game.press(SELECT);
        game.until("play", "state", PLAY);
        return game;
    }

    /** The device, wrapped so that the test sees what the game asks of it. */
    private static void countVibrations() throws Exception {
        Field field = DeviceFactory.class.getDeclaredField("device");
        field.setAccessible(true);
        final Device device = (Device) field.get(null);
        field.set(null, Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
                        if (method.getName().equals("vibrate") && ((Integer) args[0]).intValue() > 0) {
                            vibrations++;
                        }
                        return method.invoke(device, args);
                    }
                }));
    }

    /** Ends the game loop, as the canvas ends it, so that nothing changes the canvas meanwhile. */
    void stop() throws Exception {
        Thread loop = (Thread) get("gameThread");
        set("gameThread", null);
        if (loop != null) {
            loop.join(2000);
        }
    }

    /** Presses a key and waits until the game loop has taken it and painted. */
    void press(int keyCode) throws Exception {
        this.canvas.keyPressed(keyCode);
        until("key " + keyCode + " is taken", "pendingKey", 0);
        frames(2);
    }

    static void frames(int count) throws InterruptedException {
        Thread.sleep(45L * count);
    }

    Object get(String name) throws Exception {
        return field(name).get(this.canvas);
    }

    int i(String name) throws Exception {
        return ((Integer) get(name)).intValue();
    }

    boolean b(String name) throws Exception {
        return ((Boolean) get(name)).booleanValue();
    }

    void set(String name, Object value) throws Exception {
        field(name).set(this.canvas, value);
    }

    Object call(String name, Class[] types, Object... args) throws Exception {
        Method method = DownhillGameCanvas.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(this.canvas, args);
    }

    private static Field field(String name) throws Exception {
        Field field = DownhillGameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Puts the rock where it touches the player on the ground, once a hit can count again. */
    void rockOnPlayer() throws Exception {
        until("a hit can count", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(i("stateTimer") > 36 && b("armed"));
            }
        });
        Obstacle rock = ((Obstacle[]) get("obstacles"))[0];
        rock.x = 100;
        rock.y = 60;
        until("the hit", "hit", Boolean.TRUE);
    }

    /** Whether a MicroEmulator player's clip plays. */
    static boolean playing(Object player) throws Exception {
        Field clip = player.getClass().getDeclaredField("clip");
        clip.setAccessible(true);
        return ((javax.sound.sampled.Clip) clip.get(player)).isRunning();
    }

    /** The colour the emulator's screen shows at x, y. */
    static int pixel(int x, int y) {
        J2SEMutableImage screen = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        return ((BufferedImage) screen.getImage()).getRGB(x, y) & 0xffffff;
    }

    void until(String what, final String field, final Object value) throws Exception {
        until(what, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(value.equals(get(field)));
            }
        });
    }

    void untilAbove(final String field, final int value) throws Exception {
        until(field + " above " + value, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(i(field) > value);
            }
        });
    }

    static void until(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call().booleanValue()) {
            if (System.currentTimeMillis() > end) {
                fail("waited in vain for " + what);
            }
            Thread.sleep(5);
        }
    }

    /** Started by the exit test in a JVM of its own: New is selected, so up wraps to Exit. */
    public static void main(String[] args) throws Exception {
        GameDriver game = menu();
        game.press(UP);
        game.press(SELECT);
        Thread.sleep(Long.MAX_VALUE);
    }
}
