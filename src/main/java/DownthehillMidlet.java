import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the game canvas on this MIDlet's display.
 */
public final class DownthehillMidlet extends MIDlet {

    Display device;

    protected void startApp() {
        if (this.device == null) {
            this.device = Display.getDisplay(this);
            this.device.setCurrent(new DownhillGameCanvas(this));
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * The menu's Exit: ends the MIDlet.
     */
    void exitGame() {
        this.destroyApp(true);
        this.notifyDestroyed();
    }
}
