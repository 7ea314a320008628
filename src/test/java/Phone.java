import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet the way the README does, in MicroEmulator without a window and through its
 * MIDlet class loader, presses the phone's keys and reads the game's static state from the
 * MIDlet's own class loader.
 */
final class Phone {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
    final Class<?> game;
    final DisplayAccess display;
    Canvas canvas;
    final MIDlet midlet;
    /** The URLs the MIDlet handed to platformRequest. */
    final List<String> requests = new ArrayList<>();

    Phone() throws Exception {
        this(null);
    }

    /** A given record store manager stands for the phone's storage kept from an earlier start. */
    Phone(RecordStoreManager store) throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclasspath", "target/classes", "main"});
        Common common = (Common) MIDletBridge.getMicroEmulator();
        if (store != null) {
            common.setRecordStoreManager(store);
        }
        InvocationHandler h = (proxy, m, args) -> {
            if (m.getName().equals("platformRequest")) {
                requests.add((String) args[0]);
                return false;
            }
            return m.invoke(common, args);
        };
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {MicroEmulator.class}, h));
        midlet = MIDletBridge.getCurrentMIDlet();
        game = midlet.getClass().getClassLoader().loadClass("VolleyBallCanvas");
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        await(() -> state() == 10 && frame() > 5, "the main menu");
        canvas = (Canvas) display.getCurrent();
    }

    RecordStoreManager store() {
        return MIDletBridge.getRecordStoreManager();
    }

    Object get(String field) {
        try {
            return game.getField(field).get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    int i(String field) {
        return ((Number) get(field)).intValue();
    }

    void set(String field, Object value) {
        try {
            game.getField(field).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    int state() {
        return i("state");
    }

    int frame() {
        return i("frame");
    }

    String string(int index) {
        return ((String[]) get("strings"))[index];
    }

    /** Game actions go in as the device's key codes for them. */
    int code(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    /**
     * Holds a key for the given number of frames: pressed just after a frame has run and released
     * just after the last of them has run.
     */
    void hold(int keyCode, int frames) {
        frames(1);
        pause(15);
        display.keyPressed(keyCode);
        frames(frames);
        pause(15);
        display.keyReleased(keyCode);
    }

    void press(int keyCode) {
        hold(keyCode, 2);
    }

    void action(int gameAction) {
        press(code(gameAction));
    }

    void frames(int n) {
        int end = frame() + n;
        await(() -> frame() >= end, n + " frames");
    }

    void await(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + state() + ")");
            }
            pause(5);
        }
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    void awaitState(int state) {
        await(() -> state() == state && i("transitionStep") == 0, "state " + state);
    }

    /** Ends the MIDlet as the phone does, so its game thread stops and its data is saved. */
    void close() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }
}
