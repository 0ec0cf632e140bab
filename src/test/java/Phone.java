import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.ui.AlertUI;
import org.microemu.device.ui.CanvasUI;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.device.ui.FormUI;
import org.microemu.device.ui.ListUI;
import org.microemu.device.ui.TextBoxUI;
import org.microemu.device.ui.UIFactory;

/**
 * Starts SpeedDevils in MicroEmulator in this JVM, as a phone would, and plays it: keys and paints go
 * through the emulator's display; the game's fields are read by reflection, since its classes live in
 * the emulator's MIDlet class loader. One game per JVM (surefire forks a JVM for each test class).
 */
final class Phone {

    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int NUM2 = '2';
    static final int NUM5 = '5';

    private static boolean started;

    private Phone() {
    }

    static synchronized void start() {
        if (!started) {
            started = true;
            Headless.main(new String[] {"--resizableDevice", "128", "128", "--device", "phone/device.xml",
                "--appclasspath", "target/classes", "SpeedDevils"});
        }
        waitFor(() -> display() != null && display().getCurrent() != null, 10000, "the game's canvas");
    }

    /**
     * MicroEmulator's own device (named by phone/device.xml) with one repair for the tests: its event thread
     * clears the pending paint under another lock than the one put() checks it and reads it again under, so
     * now and then a repaint() from the game's thread ends in a NullPointerException that stops the game's
     * loop. Here put() takes the event thread's lock too.
     */
    public static final class Device extends J2SEDevice {
        @Override
        public UIFactory getUIFactory() {
            UIFactory ui = super.getUIFactory();
            return new UIFactory() {
                @Override
                public EventDispatcher createEventDispatcher(Display display) {
                    return dispatcher();
                }

                @Override
                public AlertUI createAlertUI(Alert alert) {
                    return ui.createAlertUI(alert);
                }

                @Override
                public CanvasUI createCanvasUI(Canvas canvas) {
                    return ui.createCanvasUI(canvas);
                }

                @Override
                public CommandUI createCommandUI(Command command) {
                    return ui.createCommandUI(command);
                }

                @Override
                public FormUI createFormUI(Form form) {
                    return ui.createFormUI(form);
                }

                @Override
                public ListUI createListUI(List list) {
                    return ui.createListUI(list);
                }

                @Override
                public TextBoxUI createTextBoxUI(TextBox textBox) {
                    return ui.createTextBoxUI(textBox);
                }
            };
        }

        private static EventDispatcher dispatcher() {
            EventDispatcher dispatcher = new EventDispatcher() {
                private final Object paintLock = get(this, "serviceRepaintsLock");

                @Override
                public void put(Event event) {
                    synchronized (paintLock) {
                        super.put(event);
                    }
                }
            };
            Thread thread = new Thread(dispatcher, "event-thread");
            thread.setDaemon(true);
            thread.start();
            return dispatcher;
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Object game() {
        return display().getCurrent();
    }

    private static Field field(Class<?> c, String name) {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** A field of the game, or a path through it such as "player.speed". */
    static Object get(String path) {
        return get(game(), path);
    }

    static Object get(Object o, String path) {
        try {
            for (String name : path.split("\\.")) {
                o = field(o.getClass(), name).get(o);
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
        return o;
    }

    /** A static field of another of the game's classes, such as SpriteLoader.bitmaps. */
    static Object of(String className, String name) {
        try {
            return field(game().getClass().getClassLoader().loadClass(className), name).get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int num(String path) {
        return ((Number) get(path)).intValue();
    }

    static boolean is(String path) {
        return (Boolean) get(path);
    }

    /** Sets a field of the game (or of an object it holds) to a number or a boolean. */
    static void set(String path, Object value) {
        int dot = path.lastIndexOf('.');
        Object owner = dot < 0 ? game() : get(path.substring(0, dot));
        Field f = field(owner.getClass(), path.substring(dot + 1));
        Object target = Modifier.isStatic(f.getModifiers()) ? null : owner;
        try {
            if (f.getType() == short.class) {
                f.setShort(target, ((Number) value).shortValue());
            } else if (f.getType() == int.class) {
                f.setInt(target, ((Number) value).intValue());
            } else {
                f.set(target, value);
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls one of the game's own methods with no arguments. */
    static Object call(String method) {
        try {
            Method m = game().getClass().getDeclaredMethod(method);
            m.setAccessible(true);
            return m.invoke(game());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void press(int key) {
        display().keyPressed(key);
        sleep(60);
    }

    static void release(int key) {
        display().keyReleased(key);
        sleep(60);
    }

    static void tap(int key) {
        press(key);
        release(key);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(BooleanSupplier done, long ms, String what) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("waited " + ms + " ms for " + what);
            }
            sleep(10);
        }
    }

    static void waitFor(String path, int value, long ms) {
        waitFor(() -> num(path) == value, ms, path + " == " + value + " (it is " + get(path) + ")");
    }

    /** Taps the key until the game reaches the screen (keys are ignored for a while after some screens). */
    static void tapTo(int key, int screen) {
        long end = System.currentTimeMillis() + 5000;
        while (num("screenState") != screen) {
            assertTrue("key " + key + " did not lead to screen " + screen + " (at " + num("screenState") + ")",
                System.currentTimeMillis() < end);
            tap(key);
            sleep(200);
        }
    }

    /** Moves down a menu to the entry and selects it. */
    static void choose(int selection) {
        while (num("selection") != selection) {
            tap(DOWN);
        }
        tap(SOFT_LEFT);
    }

    /** Pauses the race and quits to the title. */
    static void quitRace() {
        waitFor(() -> is("raceStarted"), 10000, "the race");
        tapTo(SOFT_LEFT, 2);
        choose(2);
        waitFor("screenState", 0, 5000);
    }

    /** From the title: career, continue, then the status, confirm, story and briefing, until the level's race starts. */
    static void careerRace() {
        title();
        tapTo(SOFT_LEFT, 7);
        choose(1);
        choose(0);
        careerRaceFromStatus();
    }

    static void careerRaceFromStatus() {
        waitFor("subMenu", 2, 2000);
        waitFor("statusReady", 1, 5000);
        choose(0);
        waitFor("subMenu", 4, 2000);
        choose(0);
        waitFor("subMenu", 5, 2000);
        tap(SOFT_LEFT);
        waitFor("subMenu", 6, 2000);
        tapTo(SOFT_LEFT, 1);
        waitFor(() -> is("raceStarted"), 10000, "the start");
    }

    /** Waits for the rival on the road and puts it at an energy (0: level with the car) and place across. */
    static void rivalAt(int energy, int across) {
        waitFor(() -> num("rival.r_state") == 1 && !is("rival.crash"), 15000, "the rival");
        waitFor(() -> num("player.speed") == num("player.maxSpeed"), 5000, "top speed");
        set("rival.r_energy", energy);
        set("rival.r_lanePercent", across);
    }

    /** Waits for a screen's panel to open fully: until then select only opens it. */
    static void waitForPanel() {
        waitFor(() -> num("panelHeight") >= 124 && num("panelWidth") >= 115, 3000, "the panel");
    }

    /** Paints the current screen into a 128x128 image, through the display's event queue, as the phone does. */
    static int[] paint() {
        Image image = Image.createImage(128, 128);
        boolean[] done = new boolean[1];
        display().getDisplay().callSerially(() -> {
            display().paint(image.getGraphics());
            synchronized (done) {
                done[0] = true;
                done.notifyAll();
            }
        });
        synchronized (done) {
            long end = System.currentTimeMillis() + 5000;
            while (!done[0] && System.currentTimeMillis() < end) {
                try {
                    done.wait(100);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        assertTrue("paint ran", done[0]);
        int[] rgb = new int[128 * 128];
        image.getRGB(rgb, 0, 128, 0, 0, 128, 128);
        return rgb;
    }

    static int pixel(int[] rgb, int x, int y) {
        return rgb[y * 128 + x] & 0xFFFFFF;
    }

    /** The title screen with its animation done, ready for keys. */
    static void title() {
        start();
        waitFor(() -> num("screenState") == 0 && num("logoSlide") >= 56 && num("panelWidth") >= 0
            && num("keyDelay") >= 50, 15000, "the title screen");
    }

    /** From the title: the main menu (7), then quick race on the stage select (8). */
    static void stageSelect() {
        title();
        tapTo(SOFT_LEFT, 7);
        tapTo(SOFT_LEFT, 8);
    }

    /** A quick race of stage 1, through its briefing while it is the highest unlocked, until it starts. */
    static void quickRace() {
        stageSelect();
        while (num("screenState") == 8) {
            tap(SOFT_LEFT);
            sleep(200);
        }
        if (num("screenState") == 7) {
            tapTo(SOFT_LEFT, 1);
        }
        waitFor(() -> is("raceStarted"), 10000, "the start");
    }
}
