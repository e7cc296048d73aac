/*
 * A plain start shows the advert screen first; its right soft key (-7) calls destroyOriginApp,
 * which destroys the MIDlet and leaves GameCanvas.instance null.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class AdvertExitTest {
  @Test
  public void startShowsAdvertAndRightSoftKeyDestroys() throws Exception {
    ExtendTorpedoMidlet midlet = Emulator.start();
    AdvertTorpedoLi advert = AdvertTorpedoLi.Instance(midlet);
    Emulator.waitFor(() -> Emulator.current(midlet) == advert);
    assertFalse(Emulator.destroyed(midlet));
    advert.keyPressed(-7);
    Emulator.waitFor(() -> Emulator.destroyed(midlet));
    assertSame(null, GameCanvas.instance);
  }
}
