/*
 * A plain stand-in for the advert service, not the service itself: it shows no advert, only a
 * painted screen. ExtendTorpedoMidlet shows it first; the left soft key or FIRE goes on with
 * startOriginApp(), the right soft key quits with destroyOriginApp().
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class AdvertTorpedoLi extends Canvas {
  private static AdvertTorpedoLi instance;
  private final ExtendTorpedoMidlet midlet;

  private AdvertTorpedoLi(ExtendTorpedoMidlet midlet) {
    this.midlet = midlet;
    setFullScreenMode(true);
  }

  /** One instance, tied to the MIDlet that asks for it. */
  public static AdvertTorpedoLi Instance(ExtendTorpedoMidlet midlet) {
    if (instance == null || instance.midlet != midlet) {
      instance = new AdvertTorpedoLi(midlet);
    }
    return instance;
  }

  public boolean isStartScreen() {
    return true;
  }

  protected void paint(Graphics g) {
    g.setColor(0x000000);
    g.fillRect(0, 0, getWidth(), getHeight());
    g.setColor(0xffffff);
    g.drawString("Advert", getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
    g.drawString("Continue", 2, getHeight() - 2, Graphics.LEFT | Graphics.BOTTOM);
    g.drawString("Exit", getWidth() - 2, getHeight() - 2, Graphics.RIGHT | Graphics.BOTTOM);
  }

  protected void keyPressed(int keyCode) {
    if (keyCode == -7) {
      midlet.destroyOriginApp();
    } else if (keyCode == -6 || getGameAction(keyCode) == FIRE) {
      midlet.startOriginApp();
    }
  }
}
