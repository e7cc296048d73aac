/*
 * Walking left and then pressing the right soft key exits through afterFrame's requestExit, and
 * release saves walkerX, so a later loadResources reads the same position back.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SoftKeyExitTest {
  @Test
  public void rightSoftKeyExitsAndTheNextStartHasTheSavedPosition() throws Exception {
    ExtendTorpedoMidlet midlet = Emulator.behindCheck();
    GameCanvas canvas = GameCanvas.instance;
    canvas.keyPressed(canvas.getKeyCode(Canvas.LEFT));
    Emulator.waitFor(() -> SNBMidlet.walkerX < 100);
    canvas.keyReleased(canvas.getKeyCode(Canvas.LEFT));
    canvas.keyPressed(-7);
    Emulator.waitFor(() -> Emulator.destroyed(midlet));
    int x = SNBMidlet.walkerX;
    // Zeroing the field first shows that the value comes from the record.
    SNBMidlet.walkerX = 0;
    midlet.loadResources();
    assertEquals(x, SNBMidlet.walkerX);
  }
}
