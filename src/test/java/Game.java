import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Test helper: starts the game's MIDlet in a headless MicroEmulator (as the emulator loads it, so
 * its classes and statics are fresh for each game), presses keys on the Util canvas and reads
 * its fields.
 */
final class Game {

    final Object midlet;
    final Class<?> util;
    final Object canvas;

    private Game(Object midlet) throws Exception {
        this.midlet = midlet;
        util = midlet.getClass().getClassLoader().loadClass("Util");
        canvas = field(midlet.getClass(), "instance").get(null);
    }

    /** Starts a new game with empty record stores. */
    static Game start() throws Exception {
        File[] stores = new File(System.getProperty("user.home"), ".microemulator/suite-null").listFiles();
        for (int i = 0; stores != null && i < stores.length; i++) {
            stores[i].delete();
        }
        return launch();
    }

    /** Ends this game and starts the program again, keeping its record stores. */
    Game restart() throws Exception {
        stop();
        return launch();
    }

    private static Game launch() throws Exception {
        final Object before = MIDletBridge.getCurrentMIDlet();
        Thread host = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--rms", "file", "Effects"});
            }
        });
        host.setDaemon(true);
        host.start();
        for (int i = 0; i < 200; i++) {
            Object m = MIDletBridge.getCurrentMIDlet();
            if (m != null && m != before && field(m.getClass(), "instance").get(null) != null
                    && MIDletBridge.getMIDletAccess((MIDlet) m).getDisplayAccess() != null) {
                return new Game(m);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    static Field field(Class<?> c, String name) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    Object get(String name) throws Exception {
        return field(util, name).get(canvas);
    }

    void set(String name, Object value) throws Exception {
        field(util, name).set(canvas, value);
    }

    int state() throws Exception {
        return ((Number) get("screenState")).intValue();
    }

    Object call(String name, Object... args) throws Exception {
        for (Method m : util.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Presses and releases a key, then waits until the game loop has handled it. */
    void press(int key) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess((MIDlet) midlet).getDisplayAccess();
        display.keyPressed(key);
        display.keyReleased(key);
        for (int i = 0; i < 50 && !(Boolean) get("keyWaiting"); i++) {
            Thread.sleep(10);
        }
        for (int i = 0; i < 500 && (Boolean) get("keyWaiting"); i++) {
            Thread.sleep(10);
        }
        // the loop clears the flag before it handles the key
        for (int i = 0; i < 500 && handling(); i++) {
            Thread.sleep(10);
        }
        frames(2);
    }

    /** Whether a thread is inside Util.handleKey. */
    static boolean handling() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals("Util") && frame.getMethodName().equals("handleKey")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Holds a key down for some frames, as a player walking does. */
    void hold(int key, int frames) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess((MIDlet) midlet).getDisplayAccess();
        display.keyPressed(key);
        frames(frames);
        display.keyReleased(key);
        frames(2);
    }

    void frames(int n) throws InterruptedException {
        Thread.sleep(n * 110L);
    }

    /** Waits up to thirty seconds for the screen state. */
    void waitState(int wanted) throws Exception {
        for (int i = 0; i < 600 && state() != wanted; i++) {
            Thread.sleep(50);
        }
        if (state() != wanted) {
            throw new AssertionError("state " + state() + ", expected " + wanted);
        }
    }

    /** Ends the game loop, as the title's exit entry does. */
    void stop() throws Exception {
        set("screenState", (byte) -10);
        frames(3);
    }
}
