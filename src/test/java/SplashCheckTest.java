/*
 * Without the splash state that Emulator.splashDone sets, continuing from the advert screen
 * destroys the MIDlet and leaves both GameCanvas.instance and GameMidlet.display null.
 */
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SplashCheckTest {
  @Test
  public void continueWithoutPayloadDestroysTheMidlet() throws Exception {
    ExtendTorpedoMidlet midlet = Emulator.start();
    AdvertTorpedoLi advert = AdvertTorpedoLi.Instance(midlet);
    Emulator.waitFor(() -> Emulator.current(midlet) == advert);
    try {
      advert.keyPressed(-6);
    } catch (NullPointerException hostRefusesTheDestroyedMidletsDisplay) {
    }
    Emulator.waitFor(() -> Emulator.destroyed(midlet));
    assertNull(GameCanvas.instance);
    assertNull(GameMidlet.display);
  }
}
