/*
 * Plays SNBMidlet in one emulator run started past the splash, driving the real game thread with
 * key events and reading the painted screen. The tests share that run's position, facing, handles
 * and sound, and the prefixes a to e fix their order: launch, walking to both edges, the sound
 * toggle, a size change, then pause and resume through the advert screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The game behind the payload check: one MIDlet run, its tests in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
  private static final int SKY = 0x3a6ea5;
  private static final int SHIRT = 0xc03030;
  private static final int SKIN = 0xf0c080;
  private static ExtendTorpedoMidlet midlet;
  private static GameCanvas canvas;

  @BeforeClass
  public static void launch() throws Exception {
    midlet = Emulator.behindCheck();
    canvas = GameCanvas.instance;
  }

  /**
   * The 100 ms after the release gives the game thread frames to latch it before the caller
   * asserts.
   */
  private static void hold(int action, int millis) throws Exception {
    int key = canvas.getKeyCode(action);
    canvas.keyPressed(key);
    Thread.sleep(millis);
    canvas.keyReleased(key);
    Thread.sleep(100);
  }

  @Test
  public void a_launchLoadsTheGameAndDrawsTheWalker() throws Exception {
    assertEquals(400, SNBMidlet.walk.totalTicks);
    assertEquals(4, SNBMidlet.sprites.frameCount);
    assertEquals(0, GameCanvas.getIndex(0));
    assertEquals(1, GameCanvas.getIndex(1));
    assertEquals(SNBMidlet.music, GameCanvas.loadSound("music", true));
    assertTrue(SNBMidlet.music >= 0);
    // The feet stand on GROUND_Y 300 and frames are 24 high, so y 290 and y 279 fall on the walker
    // and y 200 on the sky; waitFor allows time for the first paint.
    Emulator.waitFor(() -> Emulator.pixel(SNBMidlet.walkerX, 290) == SHIRT);
    assertEquals(SKY, Emulator.pixel(SNBMidlet.walkerX, 200));
    assertEquals(SKIN, Emulator.pixel(SNBMidlet.walkerX + 3, 279));
  }

  @Test
  public void b_walkingMovesFacesAndStopsAtTheEdges() throws Exception {
    int x = SNBMidlet.walkerX;
    int handle = SNBMidlet.walkHandle;
    hold(Canvas.RIGHT, 300);
    assertTrue(SNBMidlet.walkerX > x);
    assertEquals(0, SNBMidlet.drawMode);
    assertNotEquals(handle, SNBMidlet.walkHandle);
    // update moves clampedDelta / 10 pixels per frame, so holds this long end at the clamps:
    // HALF_WIDTH 8 on the left and 240 - 8 = 232 on the right.
    hold(Canvas.LEFT, 2000);
    assertEquals(8, SNBMidlet.walkerX);
    assertEquals(4, SNBMidlet.drawMode);
    // Facing left in mode 4, the skin appears at x 4, left of the centre at 8, where facing right
    // put it at x + 3.
    Emulator.waitFor(() -> Emulator.pixel(8 - 4, 279) == SKIN);
    hold(Canvas.RIGHT, 3000);
    assertEquals(232, SNBMidlet.walkerX);
  }

  @Test
  public void c_leftSoftKeyTurnsSoundOffAndOn() throws Exception {
    canvas.keyPressed(-6);
    Emulator.waitFor(() -> !(Boolean) Emulator.field(GameCanvas.class, "soundEnabled"));
    canvas.keyReleased(-6);
    canvas.keyPressed(-6);
    Emulator.waitFor(() -> (Boolean) Emulator.field(GameCanvas.class, "soundEnabled"));
    canvas.keyReleased(-6);
  }

  @Test
  public void d_sizeChangeRunsOnHideAtTheNextFrame() throws Exception {
    SNBMidlet.walkerX = 120;
    canvas.keyPressed(canvas.getKeyCode(Canvas.LEFT));
    Emulator.waitFor(() -> SNBMidlet.walkerX < 110);
    // LEFT is never released; onHide's resetKeyState drops it at the next frame, so after 200 ms x
    // must stay still.
    canvas.sizeChanged(240, 320);
    Thread.sleep(200);
    int x = SNBMidlet.walkerX;
    Thread.sleep(200);
    assertEquals(x, SNBMidlet.walkerX);
  }

  @Test
  public void e_pauseSuspendsAndTheAdvertResumes() throws Exception {
    canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
    // pauseApp runs onSuspend, whose resetKeyState clears the held RIGHT and whose stopSound
    // leaves no current player.
    midlet.pauseApp();
    assertEquals(0, GameCanvas.pressedKeys);
    assertSame(null, Emulator.field(GameCanvas.class, "currentPlayer"));
    midlet.startApp();
    AdvertTorpedoLi advert = AdvertTorpedoLi.Instance(midlet);
    Emulator.waitFor(() -> Emulator.current(midlet) == advert);
    int x = SNBMidlet.walkerX;
    // The advert's left soft key goes on through startOriginApp, which brings back the same canvas
    // with a player again.
    advert.keyPressed(-6);
    Emulator.waitFor(() -> Emulator.current(midlet) == canvas);
    Emulator.waitFor(() -> Emulator.field(GameCanvas.class, "currentPlayer") != null);
    hold(Canvas.RIGHT, 300);
    assertTrue(SNBMidlet.walkerX > x);
    assertFalse(Emulator.destroyed(midlet));
  }
}
