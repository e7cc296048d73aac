import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/** Starts ExtendTorpedoMidlet in MicroEmulator, in this JVM, as the phone does. */
final class Emulator {
  static ExtendTorpedoMidlet start() throws Exception {
    Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320",
        "ExtendTorpedoMidlet"});
    waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof ExtendTorpedoMidlet);
    return (ExtendTorpedoMidlet) MIDletBridge.getCurrentMIDlet();
  }

  /** Starts the MIDlet, then does what the splash leaves behind and what it calls. */
  static ExtendTorpedoMidlet behindCheck() throws Exception {
    ExtendTorpedoMidlet midlet = start();
    splashDone();
    midlet.prepareGame();
    midlet.launchGame();
    waitFor(() -> current(midlet) == GameCanvas.instance && GameCanvas.instance.isShown());
    // clampedDelta is set by the frames that follow loadResources.
    waitFor(() -> GameMidlet.clampedDelta >= 20);
    return midlet;
  }

  /** What the first start and the splash leave behind: runState 2 and startCount 1. */
  static void splashDone() throws Exception {
    Field runState = GameCanvas.class.getDeclaredField("runState");
    runState.setAccessible(true);
    runState.setInt(null, 2);
    GameMidlet.startCount = 1;
  }

  static Displayable current(MIDlet midlet) {
    return Display.getDisplay(midlet).getCurrent();
  }

  /** A pixel of what the emulator last painted, as 0xRRGGBB. */
  static int pixel(int x, int y) {
    J2SEMutableImage screen =
        (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
    return ((BufferedImage) screen.getImage()).getRGB(x, y) & 0xffffff;
  }

  static Object field(Class owner, String name) throws Exception {
    Field field = owner.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(null);
  }

  static boolean destroyed(MIDlet midlet) throws Exception {
    Field destroyed = MIDlet.class.getDeclaredField("destroyed");
    destroyed.setAccessible(true);
    return destroyed.getBoolean(midlet);
  }

  interface Condition {
    boolean holds() throws Exception;
  }

  static void waitFor(Condition condition) throws Exception {
    long end = System.currentTimeMillis() + 5000;
    while (!condition.holds()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      Thread.sleep(10);
    }
  }
}
