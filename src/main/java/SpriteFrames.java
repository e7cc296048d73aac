/*
 * Cuts frames out of one sprite sheet image. load reads each frame's packed rectangle from table
 * through indices and flips the x origin for frames flagged 4. It then either copies every frame
 * into its own Image or keeps the sheet together with the packed rectangles. The size getters and
 * drawFrame branch on prebuilt, and drawFrame paints onto GameCanvas.targetGraphics.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFrames {
  private Image image;
  private Image[] frames;
  // Each entry packs x << 24 | y << 16 | width << 8 | height.
  private int[] frameData;
  public int frameCount;
  private boolean prebuilt;

  public static SpriteFrames load(String name, int[] table, byte[] indices,
      byte[] flags, boolean prebuild) throws IOException {
    SpriteFrames sprite = new SpriteFrames();
    // flags needs at least one entry per index.
    sprite.frameCount = indices.length;
    Image image = GameCanvas.loadImage(name);
    int width = image.getWidth();
    if (prebuild) {
      sprite.prebuilt = true;
      sprite.frames = new Image[sprite.frameCount];
      for (int i = 0; i < sprite.frameCount; i++) {
        int packed = table[indices[i]];
        int h = packed & 0xFF;
        int shifted = packed >>> 8;
        int w = shifted & 0xFF;
        int shifted2 = shifted >>> 8;
        int oy = shifted2 & 0xFF;
        int ox = (shifted2 >>> 8) & 0xFF;
        sprite.frames[i] = Image.createImage(w, h);
        // Flag 4 measures x from the sheet's right edge, so with sheet width 100, x 10 and width
        // 20 the frame starts at 70.
        if (flags[i] == 4)
          ox = width - ox - w;
        // The sheet is shifted so the frame lands at 0,0.
        sprite.frames[i].getGraphics().drawImage(image, -ox, -oy, Graphics.TOP | Graphics.LEFT);
      }
    } else {
      sprite.image = image;
      sprite.frameData = new int[sprite.frameCount];
      for (int i = 0; i < sprite.frameCount; i++) {
        int packed = table[indices[i]];
        int h = packed & 0xFF;
        int shifted = packed >>> 8;
        int w = shifted & 0xFF;
        int shifted2 = shifted >>> 8;
        int oy = shifted2 & 0xFF;
        int ox = (shifted2 >>> 8) & 0xFF;
        if (flags[i] == 4)
          ox = width - ox - w;
        // Repacks with the corrected x so drawFrame and the size getters unpack it the same way.
        sprite.frameData[i] = ox << 24 | oy << 16 | w << 8 | h;
      }
    }

    return sprite;
  }

  public int getFrameWidth(int index) {
    int width;
    if (!prebuilt)
      width = (frameData[index] >>> 8) & 0xFF;
    else
      width = frames[index].getWidth();
    return width;
  }

  public int getFrameHeight(int index) {
    int height;
    if (!prebuilt)
      height = frameData[index] & 0xFF;
    else
      height = frames[index].getHeight();
    return height;
  }

  public void drawFrame(int index, int x, int y) {
    if (prebuilt) {
      GameCanvas.targetGraphics.drawImage(frames[index], x, y, Graphics.TOP | Graphics.LEFT);
    } else {
      int packed = frameData[index];
      int h = packed & 0xFF;
      int shifted = packed >>> 8;
      int w = shifted & 0xFF;
      int shifted2 = shifted >>> 8;
      int oy = shifted2 & 0xFF;
      int ox = shifted2 >>> 8;
      Graphics graphics = GameCanvas.targetGraphics;
      // Clips to the frame's rectangle and draws the sheet shifted so only that frame shows; the
      // clip is then reset to the full view, which replaces any earlier clip.
      graphics.clipRect(x, y, w, h);
      graphics.drawImage(image, x - ox, y - oy, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
    }
  }
}
