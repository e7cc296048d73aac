import javax.microedition.lcdui.Graphics;

/**
 * The game behind the splash: one walker on the background. LEFT and RIGHT walk, FIRE vibrates,
 * the left soft key turns sound off and on and the right soft key exits. prepareGame and
 * launchGame are what the splash calls once its logo has been shown.
 */
public class SNBMidlet extends GameMidlet {
  // Each entry packs x << 24 | y << 16 | width << 8 | height: the two 16x24 cells on the left half
  // of /hero.png. Frames 0 and 1 take them as they are, frames 2 and 3 mirrored (flag 4).
  private static final int[] FRAME_TABLE = {16 << 8 | 24, 16 << 24 | 16 << 8 | 24};
  private static final byte[] FRAME_INDICES = {0, 1, 0, 1};
  private static final byte[] FRAME_FLAGS = {0, 0, 4, 4};
  private static final byte[] ACTION_CODES = {0, 1};
  private static final String[] ACTION_LABELS = {"Sound", "Exit"};
  private static final String RECORD_NAME = "walker";
  // The walker's feet stand on y 300; its x stays within half a frame of the screen's edges.
  private static final int GROUND_Y = 300;
  private static final int HALF_WIDTH = 8;
  public static AnimationTable walk;
  public static SpriteFrames sprites;
  public static int walkHandle;
  public static int walkerX;
  public static int drawMode;
  public static int music = -1;
  public static boolean soundOn = true;

  public void prepareGame() {
    initialize();
  }

  public void launchGame() {
    // In state 0 event 2 creates the game canvas, shows it and starts the game thread.
    onEvent(2);
  }

  public void loadResources() {
    byte[] saved = GameCanvas.loadRecord(RECORD_NAME);
    walkerX = saved == null ? 120 : saved[0] & 0xff;
    try {
      GameCanvas.openResource("/game.dat");
      walk = AnimationTable.loadFrames(0, 1);
      GameCanvas.closeResource();
      sprites = SpriteFrames.load("/hero.png", FRAME_TABLE, FRAME_INDICES, FRAME_FLAGS, false);
    } catch (Exception ex) {
      // A missing pack or sheet ends the game cleanly.
      requestExit();
      return;
    }

    walkHandle = walk.getFrameHandle(0);
    GameCanvas.setActionTable(ACTION_CODES, ACTION_LABELS);
    GameCanvas.assignIndex(0);
    GameCanvas.assignIndex(1);
    music = GameCanvas.loadSound("music", true);
    GameCanvas.playSound(music, -1);
  }

  public void update() {
    int step = 0;
    if ((GameCanvas.pressedKeys & 8192) != 0) {
      step = -clampedDelta / 10;
      drawMode = 4;
    } else if ((GameCanvas.pressedKeys & 16384) != 0) {
      step = clampedDelta / 10;
      drawMode = 0;
    }

    if (step != 0) {
      walkerX = Math.max(HALF_WIDTH, Math.min(240 - HALF_WIDTH, walkerX + step));
      walkHandle = walk.advanceHandle(walkHandle, clampedDelta);
    }

    if ((GameCanvas.justPressedKeys & 131072) != 0) {
      GameCanvas.vibrate(100);
    }
  }

  public void draw() {
    GameCanvas.setViewport(0, 0, 240, 320);
    walk.drawFrames(walkHandle, sprites, walkerX, GROUND_Y, drawMode);
    Graphics g = GameCanvas.targetGraphics;
    g.setColor(0xffffff);
    g.drawString(ACTION_LABELS[0], 2, 318, Graphics.LEFT | Graphics.BOTTOM);
    g.drawString(ACTION_LABELS[1], 238, 318, Graphics.RIGHT | Graphics.BOTTOM);
  }

  public void afterFrame() {
    if (GameCanvas.savedIndex == GameCanvas.getIndex(0)) {
      soundOn = !soundOn;
      GameCanvas.setSoundEnabled(soundOn);
      if (soundOn) {
        GameCanvas.playSound(music, -1);
      }
    } else if (GameCanvas.savedIndex == GameCanvas.getIndex(1)) {
      requestExit();
    }
  }

  public void onSuspend() {
    GameCanvas.stopSound(music);
    GameCanvas.resetKeyState();
  }

  public void onResume() {
    GameCanvas.playSound(music, -1);
  }

  public void onHide() {
    GameCanvas.resetKeyState();
  }

  public void release() {
    GameCanvas.saveRecord(RECORD_NAME, new byte[] {(byte) walkerX});
    GameCanvas.stopSound(music);
  }
}
