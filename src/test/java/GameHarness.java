import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;

/**
 * Test helper: brings up MicroEmulator's headless 240x320 device with memory RMS, and puts by
 * reflection what a passed startup check leaves, so that tests begin behind the check.
 */
public class GameHarness {
    private static boolean started;
    public static Image screen;
    public static Graphics g;

    /** The emulator itself, once per JVM; the MIDlet it starts is a test stand-in. */
    public static synchronized void startDevice() throws Exception {
        startDevice("GameHarness$HostMidlet");
    }

    public static synchronized void startDevice(String midletClass) throws Exception {
        if (started) return;
        started = true;
        Headless headless = new Headless();
        Common emulator = (Common) get(headless, "emulator");
        emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320",
                "--appclassloader", "system", midletClass)),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                org.microemu.device.j2se.J2SEDevice.class);
        emulator.initMIDlet(true);
        for (int i = 0; i < 100 && HostMidlet.instance == null; i++) Thread.sleep(20);
        screen = Image.createImage(240, 320);
        g = screen.getGraphics();
    }

    /** What a passed check leaves: startupPhase 1, decodedStrings set, no hash mismatch. */
    public static void passCheck() throws Exception {
        startDevice();
        String[] strings = (String[]) getStatic(GameCanvas.class, "decodedStrings");
        for (int i = 0; i < strings.length; i++) strings[i] = String.valueOf(i * 7919);
        Method hash = GameCanvas.class.getDeclaredMethod("hashString", String.class);
        hash.setAccessible(true);
        long guard9 = ((Long) getStatic(GameCanvas.class, "guard9")).longValue();
        setStatic(GameCanvas.class, "loopElapsed", Long.valueOf(((Integer) hash.invoke(null, strings[9])).intValue() - guard9));
        setStatic(GameCanvas.class, "startupPhase", Integer.valueOf(1));
    }

    /** A fresh game screen behind the check, as showMainScreen makes it (thread not started). */
    public static GameCanvas newGame() throws Exception {
        passCheck();
        GameCanvas c = new GameCanvas();
        GameCanvas.currentCanvas = c;
        return c;
    }

    /** From a fresh game: logo (soundKey -7 on, -6 off), splash, first loading, confirm: main menu. */
    public static GameCanvas toMenu(int soundKey) throws Exception {
        GameCanvas c = newGame();
        frames(c, 20);
        press(c, soundKey);
        for (int i = 0; i < 400 && state(c) == 50; i++) {   // the splash's timed steps, without the wait
            ((long[]) get(getStatic(SplashScreen.class, "instance"), "timers"))[0] = 0;
            frames(c, 1);
        }
        for (int i = 0; i < 200 && !((Boolean) get(c, "loadDone")); i++) frames(c, 1);
        press(c, -5);
        frames(c, 2);
        return c;
    }

    public static void frames(GameCanvas c, int n) throws Exception {
        Method paint = GameCanvas.class.getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        for (int i = 0; i < n; i++) {
            g.setClip(0, 0, 240, 320);
            paint.invoke(c, g);
        }
    }

    /** Press, hold one frame, release, one more frame. */
    public static void press(GameCanvas c, int keyCode) throws Exception {
        call(c, "keyPressed", keyCode);
        frames(c, 1);
        call(c, "keyReleased", keyCode);
        frames(c, 1);
    }

    public static void call(Object o, String name, int arg) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(name, int.class);
        m.setAccessible(true);
        m.invoke(o, arg);
    }

    public static int state(GameCanvas c) throws Exception {
        return ((Number) get(c, "state")).intValue();
    }

    public static Object get(Object o, String name) throws Exception {
        return field(o.getClass(), name).get(o);
    }

    public static Object getStatic(Class<?> cl, String name) throws Exception {
        return field(cl, name).get(null);
    }

    public static void setStatic(Class<?> cl, String name, Object v) throws Exception {
        field(cl, name).set(null, v);
    }

    public static void set(Object o, String name, Object v) throws Exception {
        field(o.getClass(), name).set(o, v);
    }

    static Field field(Class<?> cl, String name) throws Exception {
        for (Class<?> k = cl; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The MIDlet the emulator starts for the tests: it only gives Display a context. */
    public static class HostMidlet extends javax.microedition.midlet.MIDlet {
        static HostMidlet instance;
        public HostMidlet() { instance = this; }
        protected void startApp() {}
        protected void pauseApp() {}
        protected void destroyApp(boolean unconditional) {}
    }
}
