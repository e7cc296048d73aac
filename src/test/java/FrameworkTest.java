/*
 * Checks the framework rules SNBMidlet rests on, using a GameCanvas built directly on a started
 * host: handle advancing, frame drawing into an off-screen image, key latching, soft-key slots,
 * pack records, saved records and sound slots.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The framework's rules that the game rests on, with the host started but no game loop. */
public class FrameworkTest {
  private static final int SHIRT = 0xc03030;
  private static final int SKIN = 0xf0c080;
  private static GameCanvas canvas;

  @BeforeClass
  public static void startHost() throws Exception {
    Emulator.start();
    Emulator.splashDone();
    canvas = new GameCanvas();
  }

  /**
   * Builds three frames of one record each, lasting 5, 3 and 4 ticks, so a cycle is 12 ticks:
   * frame 0 covers positions 0 to 4, frame 1 covers 5 to 7 and frame 2 covers 8 to 11.
   */
  private static AnimationTable frames(int flags) {
    AnimationTable table = new AnimationTable(3, 3, flags);
    table.addFrame(0, 0, 0, 5, 0, 0);
    table.addFrame(1, 1, 0, 3, 0, 0);
    table.addFrame(2, 2, 0, 4, 0, 0);
    return table;
  }

  /**
   * Packs a handle as the table does: the tick position from bit 16, the frame index from bit 2,
   * and the direction in the low two bits, where 1 is forward, 2 backward and 0 stopped.
   */
  private static int handle(int position, int frame, int direction) {
    return position << 16 | frame << 2 | direction;
  }

  @Test
  public void advanceStopsWrapsAndReverses() {
    AnimationTable stop = frames(0);
    // With flags 0, 13 ticks runs past the 12-tick end, which clears the direction, and a stopped
    // handle no longer changes.
    int stopped = stop.advanceHandle(stop.getFrameHandle(0), 13);
    assertEquals(0, stopped & 3);
    assertEquals(stopped, stop.advanceHandle(stopped, 5));

    AnimationTable wrap = frames(1);
    // With flags 1, 9 ticks lands in frame 2, and 9 + 4 = 13 wraps to 1 in frame 0.
    assertEquals(handle(9, 2, 1), wrap.advanceHandle(wrap.getFrameHandle(0), 9));
    assertEquals(handle(1, 0, 1), wrap.advanceHandle(handle(9, 2, 1), 4));

    AnimationTable pingPong = frames(2);
    // With flags 2, reaching 13 turns the direction to 2 without folding the position back. Then
    // 13 - 6 = 7 falls in frame 1 and 7 - 7 = 0 in frame 0, and one more tick at 0 turns the
    // direction forward without moving.
    int h = pingPong.advanceHandle(handle(9, 2, 1), 4);
    assertEquals(handle(13, 2, 2), h);
    h = pingPong.advanceHandle(h, 6);
    assertEquals(handle(7, 1, 2), h);
    h = pingPong.advanceHandle(h, 7);
    assertEquals(handle(0, 0, 2), h);
    assertEquals(handle(0, 0, 1), pingPong.advanceHandle(h, 1));
  }

  private static int[] draw(AnimationTable table, int handle, SpriteFrames sprites, int x,
      int mode, int width) {
    Image image = Image.createImage(width, 24);
    // drawFrames paints through the shared targetGraphics, so the helper aims it at a fresh white
    // image with a matching viewport and later sets it back to null. The helper also masks off the
    // alpha so pixels compare as 0xRRGGBB.
    GameCanvas.targetGraphics = image.getGraphics();
    GameCanvas.setViewport(0, 0, width, 24);
    table.drawFrames(handle, sprites, x, 0, mode);
    GameCanvas.targetGraphics = null;
    int[] rgb = new int[width * 24];
    image.getRGB(rgb, 0, width, 0, 0, width, 24);
    for (int i = 0; i < rgb.length; i++) {
      rgb[i] &= 0xffffff;
    }
    return rgb;
  }

  @Test
  public void frameOfSeveralRecordsDrawsThemAllAndModeFourMirrors() throws Exception {
    SpriteFrames sprites = SpriteFrames.load("/hero.png", new int[] {16 << 8 | 24},
        new byte[] {0, 0}, new byte[] {0, 4}, false);
    // Three records in two frames set flag 16: frame 0 draws record 0 at x 20, frame 1 records 1
    // and 2 at x 0 and x 20.
    AnimationTable table = new AnimationTable(2, 3, 0);
    table.addFrame(0, 0, 0, 5, -20, 0);
    table.addFrame(1, 1, 0, 5, 0, 0);
    table.addFrame(1, 2, 0, 5, -20, 0);
    int[] first = draw(table, table.getFrameHandle(0), sprites, 0, 0, 40);
    // Row 10, 5 pixels into a cell: white at x 5 and shirt at x 25 show that the one record landed
    // at x 20.
    assertEquals(0xffffff, first[10 * 40 + 5]);
    assertEquals(SHIRT, first[10 * 40 + 25]);
    int[] second = draw(table, table.getFrameHandle(1), sprites, 0, 0, 40);
    assertEquals(SHIRT, second[10 * 40 + 5]);
    assertEquals(SHIRT, second[10 * 40 + 25]);
    // Mode 4 draws the mirrored frame ending at x plus the x offset: 40 - 20 = 20, from x 4.
    int[] mirrored = draw(table, table.getFrameHandle(0), sprites, 40, 4, 40);
    // On row 3, skin lies 3 pixels and white 11 pixels to the right of x 4.
    assertEquals(SKIN, mirrored[3 * 40 + 4 + 3]);
    assertEquals(0xffffff, mirrored[3 * 40 + 4 + 11]);
  }

  @Test
  public void mirroredFrameTakesTheMirroredCellBothWays() throws Exception {
    int[] table = {16 << 24 | 16 << 8 | 24};
    for (int pass = 0; pass < 2; pass++) {
      // Frame 1 comes from the table's one entry with flag 4; both values of load's last argument
      // must give the same mirrored 16 by 24 cell.
      SpriteFrames sprites = SpriteFrames.load("/hero.png", table, new byte[] {0, 0},
          new byte[] {0, 4}, pass == 1);
      assertEquals(16, sprites.getFrameWidth(1));
      assertEquals(24, sprites.getFrameHeight(1));
      AnimationTable one = new AnimationTable(1, 1, 0);
      one.addFrame(0, 0, 1, 5, 0, 0);
      // Cell 1 has its nose at x 11; its mirror at 64 - 16 - 16 = 32 has it at x 3.
      int[] rgb = draw(one, one.getFrameHandle(0), sprites, 0, 0, 16);
      assertEquals(SKIN, rgb[3 * 16 + 3]);
      assertEquals(0xffffff, rgb[3 * 16 + 11]);
      assertEquals(0xffffff, rgb[20 * 16 + 7]);
    }
  }

  @Test
  public void keysPressRepeatReleaseAndLatch() {
    int right = canvas.getKeyCode(Canvas.RIGHT);
    canvas.keyPressed(right);
    GameCanvas.latchKeys();
    assertEquals(16384, GameCanvas.justPressedKeys);
    assertEquals(16384, GameCanvas.pressedKeys);
    // A repeat is not a new press, so justPressedKeys drops to 0 while pressedKeys keeps the bit.
    canvas.keyRepeated(right);
    GameCanvas.latchKeys();
    assertEquals(0, GameCanvas.justPressedKeys);
    assertEquals(16384, GameCanvas.pressedKeys);
    canvas.keyReleased(right);
    // The release shows in releasedKeys at the next latch while pressedKeys still holds the bit;
    // only the latch after that clears it.
    GameCanvas.latchKeys();
    assertEquals(16384, GameCanvas.releasedKeys);
    assertEquals(16384, GameCanvas.pressedKeys);
    GameCanvas.latchKeys();
    assertEquals(0, GameCanvas.pressedKeys);
  }

  @Test
  public void softKeysPickTheirActionSlots() {
    // With codes {1, 2, 3, 0}, the left soft key (-6) picks slot 3, whose code is 0, and the right
    // soft key (-7) picks slot 0, whose code is 1.
    GameCanvas.setActionTable(new byte[] {1, 2, 3, 0}, new String[4]);
    for (int i = 0; i < 4; i++) {
      GameCanvas.assignIndex(i);
    }
    canvas.keyPressed(-6);
    GameCanvas.commitPending();
    assertEquals(3, GameCanvas.savedIndex);
    canvas.keyPressed(-7);
    GameCanvas.commitPending();
    assertEquals(0, GameCanvas.savedIndex);
    GameCanvas.commitPending();
    assertEquals(-1, GameCanvas.savedIndex);
    GameCanvas.resetKeyState();
  }

  @Test
  public void resourcePackIndexIsCheckedAndTakenModulo4096() throws Exception {
    GameCanvas.openResource("game.dat");
    assertNull(GameCanvas.seekRecord(1));
    DataInputStream record = GameCanvas.seekRecord(4096);
    record.readBoolean();
    assertEquals(2, record.readUnsignedByte());
    GameCanvas.closeResource();
  }

  @Test
  public void recordsSaveReplaceAndDelete() {
    GameCanvas.saveRecord("test", new byte[] {1, 2});
    // A second save replaces the first. Saving null deletes the record, and loadRecord then
    // returns null, the case in which loadResources falls back to x 120.
    GameCanvas.saveRecord("test", new byte[] {3});
    assertArrayEquals(new byte[] {3}, GameCanvas.loadRecord("test"));
    GameCanvas.saveRecord("test", null);
    assertNull(GameCanvas.loadRecord("test"));
  }

  @Test
  public void soundOfTheSameNameKeepsItsSlot() {
    int slot = GameCanvas.loadSound("music", true);
    // Loading again with false returns the first slot, which lets GameTest find SNBMidlet.music's
    // slot.
    assertEquals(slot, GameCanvas.loadSound("music", false));
  }
}
