/*
 * The game's MIDlet. startApp creates the one Util canvas and shows it; instance is that canvas,
 * which menus and particle effects call back into. midlet is this MIDlet, which opens the
 * operator link through the platform, and shutdown ends the program.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Effects extends MIDlet {

    static Util instance;
    static Effects midlet;

    protected void startApp() {
        if (instance == null) {
            midlet = this;
            instance = new Util();
            Display.getDisplay(this).setCurrent(instance);
        } else {
            // Resumed (MicroEmulator restores the window): setCurrent of the shown canvas would
            // hide it again after showing it, so the canvas is told directly.
            instance.showNotify();
        }
    }

    // Paused (a call, or MicroEmulator's window minimised): the canvas stops as when hidden.
    protected void pauseApp() {
        instance.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
    }

    void openUrl(String url) {
        try {
            platformRequest(url);
        } catch (Exception e) {
        }
    }

    static void shutdown() {
        midlet.notifyDestroyed();
    }
}
