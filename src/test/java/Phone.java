import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.MutableImage;

/**
 * Test harness: runs the real MIDlet SanGuo inside MicroEmulator (headless, 240x320) in this JVM.
 * MIDlet classes come from MicroEmulator's own class loader, so their fields are read with get("a.b").
 * <pre>
 * Phone phone = Phone.start();
 * phone.tap(Phone.FIRE);
 * assertEquals(12, phone.getInt("canvas.state"));
 * int[] argb = phone.screenshot();
 * </pre>
 */
public class Phone implements DisplayRepaintListener {
    /**
     * Negative codes are the game-key codes passed straight to keyPressed; STAR and POUND are the
     * ASCII '*' and '#'.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5,
            SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8, STAR = 42, POUND = 35; // digits: '0'..'9'
    public static final int W = 240, H = 320;

    MIDlet midlet;
    private final EmulatorContext context;
    private int[] frame;
    private int frames;

    /**
     * Starts SanGuo, with MicroEmulator's options ("--rms", "file" keeps the record store under user.home);
     * returns once its Canvas is current and has been drawn (20 s at most).
     */
    public static Phone start(String... options) {
        System.setProperty("java.awt.headless", "true");
        // Remembered so that a second start in one JVM waits for the new MIDlet rather than
        // returning the old one.
        MIDlet old = MIDletBridge.getCurrentMIDlet();
        // Caller's options first, then the fixed ones, with the MIDlet name last.
        String[] args = java.util.Arrays.copyOf(options, options.length + 6);
        System.arraycopy(new String[] {"--logCallLocation", "false", "--resizableDevice", "" + W, "" + H, "SanGuo"}, 0, args, options.length, 6);
        Headless.main(args);
        Object emulator = MIDletBridge.getMicroEmulator();
        EmulatorContext context = (EmulatorContext) read(emulator.getClass(), emulator, "emulatorContext");
        Phone phone = new Phone(context);
        // Registered before the wait so the first frame is counted.
        context.getDisplayComponent().addDisplayRepaintListener(phone);
        // Polls every 50 ms for up to 20 s.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; sleep(50)) {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            DisplayAccess d = m == null || m == old ? null : MIDletBridge.getMIDletAccess(m).getDisplayAccess();
            if (d != null && d.getCurrent() instanceof Canvas) {
                phone.midlet = m;
                // Returns only after at least one frame, so screenshot() has a frame to copy;
                // until then each round asks for a repaint.
                if (phone.frames() > 0) return phone;
                d.repaint();
            }
        }
        throw new IllegalStateException("SanGuo's canvas did not come up");
    }

    private Phone(EmulatorContext context) {
        this.context = context;
    }

    /** Called by MicroEmulator after each complete frame: keeps a copy of it. */
    public void repaintInvoked(MutableImage image) {
        if (image.getWidth() != W || image.getHeight() != H) {
            // On a second start in one JVM, MicroEmulator may size its frame before the device is
            // resized and then keep that size: drop it so the next repaint makes a W x H one.
            try {
                field(context.getDisplayComponent().getClass(), "displayImage").set(context.getDisplayComponent(), null);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            return;
        }
        // The pixels are copied outside the lock; only the swap and the count run under it.
        int[] px = new int[W * H];
        image.getRGB(px, 0, W, 0, 0, W, H);
        synchronized (this) {
            frame = px;
            frames++;
        }
    }

    /** How many frames MicroEmulator has drawn so far. */
    public synchronized int frames() {
        return frames;
    }

    public DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    public void press(int key) {
        display().keyPressed(key);
    }

    public void release(int key) {
        display().keyReleased(key);
    }

    /** Presses a key for 150 ms, releases it and waits 150 ms (a few game ticks each). */
    public void tap(int key) {
        press(key);
        sleep(150);
        release(key);
        sleep(150);
    }

    /** From the title menu: Start, then the intro skipped (F2) into chapter 1's field. */
    public void startChapter() {
        tap(FIRE);
        sleep(1500);
        tap(SOFT_RIGHT);
        sleep(1500);
    }

    /** The last frame MicroEmulator drew: W*H ARGB pixels, row by row (a copy). */
    public synchronized int[] screenshot() {
        // frame stays null until the first repaint; start() only returns after one.
        return frame.clone();
    }

    /** Saves the last frame as a PNG for humans, e.g. save("target/title.png"). */
    public void save(String file) throws IOException {
        BufferedImage b = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
        b.setRGB(0, 0, W, H, screenshot(), 0, W);
        File f = new File(file);
        if (f.getParentFile() != null) f.getParentFile().mkdirs();
        ImageIO.write(b, "png", f);
    }

    /**
     * Reads a field path by reflection, starting from the MIDlet ("canvas.state") or, when the path starts
     * with a capital, from a MIDlet class's static field ("GameScreen.state.hp"); a number indexes an array
     * ("GameScreen.monsters.0.hp"). Primitives come boxed.
     */
    public Object get(String path) {
        String[] names = path.split("\\.");
        Object o = midlet;
        Class<?> c = midlet.getClass();
        int i = 0;
        // A capital first letter marks a class name, read as statics (receiver null).
        if (java.lang.Character.isUpperCase(path.charAt(0))) {
            try {
                c = Class.forName(names[i++], true, c.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(path, e);
            }
            o = null;
        }
        for (; i < names.length; i++) {
            // Reached when the previous step read null, so the next name cannot be looked up.
            if (c == null) throw new NullPointerException(path + ": " + names[i - 1] + " is null");
            // Inside an array, the name must be a decimal index.
            o = c.isArray() ? java.lang.reflect.Array.get(o, Integer.parseInt(names[i])) : read(c, o, names[i]);
            c = o == null ? null : o.getClass();
        }
        return o;
    }

    /** get() as an int (for int, short, byte or char fields). */
    public int getInt(String path) {
        Object o = get(path);
        // Character is not a Number, so char fields are unboxed separately.
        return o instanceof java.lang.Character ? (java.lang.Character) o : ((Number) o).intValue();
    }

    private static Object read(Class<?> c, Object o, String name) {
        try {
            return field(c, name).get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> type, String name) {
        // Walks up the superclasses so inherited private fields are found too.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("no field " + name + " in " + type.getName());
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it.
            Thread.currentThread().interrupt();
        }
    }
}
