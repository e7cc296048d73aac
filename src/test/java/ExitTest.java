/*
 * destroyApp on the running game destroys the MIDlet, clears GameMidlet.display and saves walkerX,
 * which is loadResources' default 120 because there was no record at start and no key was pressed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest {
  @Test
  public void destroyAppEndsTheLoopReleasesAndNotifies() throws Exception {
    ExtendTorpedoMidlet midlet = Emulator.behindCheck();
    assertNull(GameCanvas.loadRecord("walker"));
    midlet.destroyApp(true);
    Emulator.waitFor(() -> Emulator.destroyed(midlet));
    assertNull(GameMidlet.display);
    assertArrayEquals(new byte[] {120}, GameCanvas.loadRecord("walker"));
  }
}
