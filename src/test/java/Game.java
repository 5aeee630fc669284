import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;
import static org.junit.Assert.fail;

/**
 * The whole game in a headless MicroEmulator: the MIDlet GloftGOBA as built in target/classes, started by
 * MicroEmulator's MIDlet class loader. The game's own frame thread is held at its repaint call (by holding the
 * display's event queue), and the test steps the frames itself: the canvas's paint(), then 83 ms on the game clock,
 * as GameCanvas.run() does. Keys go to the canvas's keyPressed/keyReleased. Statics are reached by reflection in the
 * MIDlet's own class loader, which every start makes afresh.
 */
final class Game implements AutoCloseable {
    /**
     * MicroEmulator's key codes for the soft keys, arrows and fire. HASH is the character code of
     * '#'.
     */
    static final int LSK = -6, RSK = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, HASH = 35;

    private static Common common;

    /** The game started last; a new start ends it first. */
    private static Game current;

    final ClassLoader loader;
    final Object canvas;
    /**
     * The same 176 x 208 size as the emulated device set up in start.
     */
    private final Graphics g = Image.createImage(176, 208).getGraphics();
    private final MethodHandle paint, keyPressed, keyReleased;
    private final Thread gameThread;
    private final CountDownLatch release = new CountDownLatch(1);
    private volatile boolean released;

    /** Starts the game with empty saves. */
    static Game start() throws Exception {
        return start(true);
    }

    /** Starts the game; with freshSaves false it keeps the record stores of the game before (a phone restart). */
    static synchronized Game start(boolean freshSaves) throws Exception {
        // Common is built once per JVM; later starts reuse it and only start a new MIDlet.
        if (common == null) {
            EmulatorContext ctx = new EmulatorContext() {
                final DisplayComponent display = new NoUiDisplayComponent();
                final InputMethod input = new J2SEInputMethod();
                final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                final FontManager fonts = new J2SEFontManager();
                public DisplayComponent getDisplayComponent() { return display; }
                public InputMethod getDeviceInputMethod() { return input; }
                public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
                public FontManager getDeviceFontManager() { return fonts; }
                public java.io.InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
                public boolean platformRequest(String url) { return false; }
            };
            org.microemu.log.Logger.removeAllAppenders();
            common = new Common(ctx);
            common.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--resizableDevice", "176", "208",
                    "--appclasspath", "target/classes", "GloftGOBA", "--propertiesjad", "target/golden-balls.jad")),
                    null, J2SEDevice.class);
        }
        // Ends the running game first, so that only one game thread and one held event queue
        // exist.
        if (current != null) {
            current.close();
        }
        if (freshSaves) {
            // A new in-memory manager gives empty record stores. Keeping the old manager keeps its
            // records, as a phone restart would.
            common.setRecordStoreManager(new MemoryRecordStoreManager());
        }
        common.initMIDlet(true);
        return current = new Game();
    }

    private Game() throws Exception {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        loader = midlet.getClass().getClassLoader();
        if (!midlet.getClass().getName().equals("GloftGOBA")) {
            throw new AssertionError("the MIDlet did not start: " + midlet.getClass());
        }
        canvas = get("GloftGOBA", "canvas");
        Class<?> c = loader.loadClass("GameCanvas");
        paint = handle(c.getDeclaredMethod("paint", Graphics.class)).bindTo(canvas);
        keyPressed = handle(c.getDeclaredMethod("keyPressed", int.class)).bindTo(canvas);
        keyReleased = handle(c.getDeclaredMethod("keyReleased", int.class)).bindTo(canvas);
        javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay((javax.microedition.midlet.MIDlet) midlet);
        // Display.setCurrent goes through the event queue: only a shown canvas reaches its repaint call
        for (long end = System.currentTimeMillis() + 10000; display.getCurrent() != canvas; Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game canvas was not shown");
            }
        }
        // The holder thread takes the dispatcher's lock and keeps it until release. The game
        // thread's repaint call then blocks on it, so only the test runs paint.
        Object dispatcher = field(display.getClass(), "eventDispatcher").get(display);
        CountDownLatch held = new CountDownLatch(1);
        Thread holder = new Thread(() -> {
            synchronized (dispatcher) {
                held.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                }
            }
        }, "test-holds-event-queue");
        // A daemon thread does not keep the JVM alive if a game is never released.
        holder.setDaemon(true);
        holder.start();
        // The lock must be held before the search for the blocked game thread starts.
        held.await();
        try {
            gameThread = waitForGameThread();
        } catch (AssertionError e) {
            // Lets the holder go on failure, so the game's thread is not left blocked.
            release.countDown();
            throw e;
        }
    }

    /** Waits until the game's frame thread is stopped at the event queue and no paint runs elsewhere. */
    private static Thread waitForGameThread() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Thread game = null;
            boolean painting = false;
            // The game thread is the one with both GameCanvas.run and the event dispatcher on its
            // stack, blocked or waiting. A paint still running on any thread would overlap the
            // test's paints.
            for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                boolean run = false, put = false;
                for (StackTraceElement f : e.getValue()) {
                    run |= f.getClassName().equals("GameCanvas") && f.getMethodName().equals("run");
                    put |= f.getClassName().endsWith("EventDispatcher");
                    painting |= f.getClassName().equals("GameCanvas") && f.getMethodName().equals("paint");
                }
                Thread.State state = e.getKey().getState();
                if (run && put && (state == Thread.State.BLOCKED || state == Thread.State.WAITING)) {
                    game = e.getKey();
                }
            }
            if (game != null && !painting) {
                return game;
            }
            Thread.sleep(5);
        }
        // On timeout, every thread's stack is put in the failure message.
        StringBuilder dump = new StringBuilder();
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            dump.append(e.getKey()).append(' ').append(e.getKey().getState()).append('\n');
            for (StackTraceElement f : e.getValue()) {
                dump.append("    ").append(f).append('\n');
            }
        }
        throw new AssertionError("the game thread did not reach its repaint call\n" + dump);
    }

    // ---- frames and keys

    /** One frame, as GameCanvas.run() makes it: paint (update + draw), then 83 ms pass on the game clock. */
    void frame() throws Exception {
        // After release the game's thread paints on its own, and test frames would run alongside
        // it.
        if (released) {
            throw new IllegalStateException("the game was closed");
        }
        try {
            paint.invoke(g);
        } catch (Throwable e) {
            throw new AssertionError("paint failed in " + where(), e);
        }
        set("GameCanvas", "elapsedMs", (Long) get("GameCanvas", "elapsedMs") + 83L);
        set("GameCanvas", "frameCounter2", (Integer) get("GameCanvas", "frameCounter2") + 1);
    }

    void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** Presses and releases keys, each followed by the two frames that the game needs to see it. */
    void press(int... keyCodes) throws Exception {
        for (int key : keyCodes) {
            try {
                keyPressed.invoke(key);
                keyReleased.invoke(key);
            } catch (Throwable e) {
                throw new AssertionError("key " + key + " failed in " + where(), e);
            }
            // A key is only seen by the game after two frames.
            frames(2);
        }
    }

    /** Runs frames until the condition holds; fails after maxFrames. */
    void until(String what, BooleanSupplier condition, int maxFrames) throws Exception {
        for (int i = 0; i < maxFrames; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            frame();
        }
        // Checks once more after the last frame, so a condition met by that frame does not fail.
        if (!condition.getAsBoolean()) {
            fail("no " + what + " after " + maxFrames + " frames; " + where());
        }
    }

    /** Presses a key every few frames until the condition holds (dialogues that wait for animations). */
    void pressUntil(String what, int key, BooleanSupplier condition, int maxPresses) throws Exception {
        for (int i = 0; i < maxPresses && !condition.getAsBoolean(); i++) {
            press(key);
            // Two more frames between presses give an animation time before the next press.
            if (!condition.getAsBoolean()) {
                frames(2);
            }
        }
        if (!condition.getAsBoolean()) {
            fail("no " + what + " after " + maxPresses + " presses; " + where());
        }
    }

    // ---- the game's state

    int outer() {
        return ((int[]) get("GameCanvas", "stateStack"))[(Integer) get("GameCanvas", "stackTop")];
    }

    int inner() {
        return ((int[]) get("GameCanvas", "historyIds"))[(Integer) get("GameCanvas", "historyPos")];
    }

    int menu() {
        return (Integer) get("GameCanvas", "menuId");
    }

    /** The item id of the selected menu row. */
    int row() {
        return ((int[]) get("GameCanvas", "menuItems"))[(Integer) get("GameCanvas", "menuSelection")];
    }

    String where() {
        try {
            return "outer state " + outer() + ", in-game state " + inner() + ", menu " + menu() + " row "
                    + get("GameCanvas", "menuSelection");
        } catch (RuntimeException e) {
            return "(state unknown: " + e + ")";
        }
    }

    /** Boots to the main menu: loading, splash, sound prompt (answered No, or Yes), title screen. */
    void toMainMenu(boolean soundOn) throws Exception {
        until("sound prompt", () -> outer() == 3, 400);
        if (soundOn) {
            press(DOWN);
        }
        press(FIRE);
        until("title screen", () -> outer() == 4, 5);
        press(FIRE);
        until("main menu", () -> outer() == 5, 5);
    }

    /** From the main menu: picks the row showing item id, by DOWN presses. */
    void selectRow(int item) throws Exception {
        // At most 12 DOWN presses; a menu row that never comes up fails.
        for (int i = 0; i < 12 && row() != item; i++) {
            press(DOWN);
        }
        if (row() != item) {
            fail("no menu row " + item + "; " + where());
        }
        press(FIRE);
    }

    /** Main menu -> quick game (or career) -> name -> (career: level 1) -> contestants -> the show's first words. */
    void toShow(boolean career, String keysOfName) throws Exception {
        selectRow(career ? 2 : 3);
        until("name entry", () -> outer() == 6, 5);
        typeName(keysOfName);
        if (career) {
            until("level list", () -> outer() == 12, 5);
            press(FIRE);
        }
        until("contestants", () -> outer() == 8, 200);
        press(FIRE);
        until("the host's welcome", () -> outer() == 9 && inner() == 2, 5);
    }

    /** Types digits (each a multi-tap key; 'R' = RIGHT to commit early), then confirms the name (OK three times). */
    void typeName(String keys) throws Exception {
        for (char c : keys.toCharArray()) {
            press(c == 'R' ? RIGHT : c);
        }
        press(LSK, LSK, LSK);
    }

    // ---- the show

    /** Presses FIRE (OK in dialogues, "open" in Bin or Win) until the show reaches the given in-game state. */
    void playTo(int state, int maxPresses) throws Exception {
        pressUntil("in-game state " + state, FIRE, () -> outer() == 9 && inner() == state, maxPresses);
    }

    /** Player i: 0-2 the opponents, 3 you. */
    Object player(int i) {
        return ((Object[]) get("GameCanvas", "contestants"))[i];
    }

    /** A ball array of player i: frameA round-1 balls, frameB round-2 balls, frameC / frameD their claims. */
    byte[] balls(int i, String which) {
        return (byte[]) read(player(i), which);
    }

    boolean inGame(int i) {
        return (Boolean) read(player(i), "inGame");
    }

    /**
     * At the vote (in-game state 17): makes player out claim killers only and everyone else claim small cash,
     * so that the opponents vote out that player; you vote for out too when it is an opponent. Then votes.
     */
    void voteOff(int out) throws Exception {
        // A difficulty of 1 means the vote after round one, so the round-one claims are the ones
        // rewritten.
        boolean round1 = num("difficulty") == 1;
        for (int p = 0; p < 4; p++) {
            byte[] claims = balls(p, round1 ? "roundOneClaims" : "roundTwoClaims");
            for (int b = 0; b < claims.length; b++) {
                claims[b] = (byte) (p == out ? -2 : 12 + b);
            }
        }
        // Moves the cursor down until it is on the player voted out, at most three times. When
        // that player is you, the cursor stays where it is.
        for (int i = 0; i < 3 && out != 3 && num("currentPlayer") != out; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    // ---- reflection in the game's class loader

    Class<?> cls(String name) {
        try {
            return loader.loadClass(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    Object get(String cls, String name) {
        try {
            return field(cls(cls), name).get(null);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** A number field of GameCanvas. */
    int num(String name) {
        return ((Number) get("GameCanvas", name)).intValue();
    }

    void set(String cls, String name, Object value) {
        try {
            field(cls(cls), name).set(null, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a static method of the game by name (the first with that name and argument count). */
    Object call(String cls, String name, Object... args) throws Exception {
        return call(cls(cls), name, args);
    }

    static Object call(Class<?> c, String name, Object... args) throws Exception {
        // Takes the first match in getDeclaredMethods order, which Java leaves unspecified, so
        // overloads with the same argument count are ambiguous.
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    return handle(m).invokeWithArguments(args);
                } catch (Exception | Error e) {
                    throw e;
                } catch (Throwable e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new NoSuchMethodException(c.getName() + "." + name);
    }

    static Object read(Object target, String name) {
        try {
            return field(target.getClass(), name).get(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static Field field(Class<?> c, String name) {
        // Walks up the superclasses, so inherited fields are found as well.
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new AssertionError("no field " + c.getName() + "." + name);
    }

    /** A method handle, not Method.invoke: Java 17 would define its generated accessors in the MIDlet loader. */
    static MethodHandle handle(Method m) throws IllegalAccessException {
        m.setAccessible(true);
        return MethodHandles.lookup().unreflect(m);
    }

    /** A random source whose every number is n: Formation.randomInt(k) gives n % k. */
    static final class Rigged extends java.util.Random {
        private final int n;

        Rigged(int n) {
            this.n = n;
        }

        /**
         * Only nextInt() is overridden; the other Random methods keep drawing from the seed.
         */
        @Override
        public int nextInt() {
            return n;
        }
    }

    // ---- end

    /** Lets the game's own thread run again; returns it (it ends once exitRequested is set). */
    Thread release() {
        // Releasing twice has no further effect.
        if (!released) {
            released = true;
            release.countDown();
        }
        return gameThread;
    }

    /** Ends the MIDlet: the game thread leaves its loop and destroys the MIDlet, as on exit. */
    public void close() throws Exception {
        // The same lock as the static synchronized start, so current is never changed by both at
        // once.
        synchronized (Game.class) {
            if (current == this) {
                current = null;
            }
        }
        set("GameCanvas", "exitRequested", true);
        // Waits at most 5 s for the game thread to end.
        release().join(5000);
    }
}
