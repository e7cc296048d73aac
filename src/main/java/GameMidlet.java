/*
 * Runs the game on its own thread as a state machine with four states: 0 loading, 1 running, 2
 * suspended, 3 finished. Lifecycle calls and onEvent only set static flags or change state; the
 * thread in run acts on them between frames and calls the subclass hooks. Each running frame
 * latches input, updates, requests a repaint and waits for awaitingPaint to clear, then sleeps out
 * the rest of a 20 ms frame. initialize must set instance first, because onEvent and run call
 * through it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet implements Runnable {
  public static Image splashImage;
  public static GameMidlet instance;
  private static Thread gameThread;
  private static int state;
  private static boolean exitRequested;
  private static boolean resumeRequested;
  private static boolean hideRequested;
  private static boolean suspendRequested;
  private static long frameStartTime;
  private static long lastFrameTime;
  public static int elapsedMillis;
  public static int clampedDelta;
  public static boolean awaitingPaint;
  public static Display display;
  public static int startCount;

  public static final void requestExit() {
    exitRequested = true;
  }

  public void startApp() {
    // Only the first start creates the canvas; every later start is treated as a resume.
    if (startCount == 0) {
      new GameCanvas(this).startThread();
      startCount++;
    } else {
      resumeFromPause();
    }
  }

  public void destroyApp(boolean unconditional) {
    // This raises the flag. The game thread leaves its loop, then releases resources and calls
    // notifyDestroyed; with no game thread running, the MIDlet is destroyed at once.
    requestExit();
    if (gameThread == null) {
      notifyDestroyed();
    }
  }

  public void pauseApp() {
    // Event 0 suspends only while the game is running; in other states it has no effect.
    onEvent(0);
  }

  public final void run() {
    lastFrameTime = GameCanvas.currentTime();
    while (!exitRequested) {
      frameStartTime = GameCanvas.currentTime();
      elapsedMillis = (int) (frameStartTime - lastFrameTime);
      lastFrameTime = frameStartTime;
      // Resources load on the game thread, once, before the first frame.
      if (state == 0) {
        loadResources();
        state = 1;
      } else if (state == 1) {
        // The flags are handled here so the hooks run on the game thread between frames.
        if (hideRequested) {
          instance.onHide();
          hideRequested = false;
        }

        if (suspendRequested) {
          instance.onSuspend();
          suspendRequested = false;
        }

        if (resumeRequested) {
          instance.onResume();
          resumeRequested = false;
        }

        // Clamps the step to 20–100 ms, so a 7 ms gap counts as 20 and a 250 ms stall as 100.
        clampedDelta = elapsedMillis;
        if (clampedDelta > 100) {
          clampedDelta = 100;
        } else if (clampedDelta < 20) {
          clampedDelta = 20;
        }

        GameCanvas.latchKeys();
        GameCanvas.commitPending();
        update();
        GameCanvas.softKeyState = 0;
        GameCanvas.doNothing();
        awaitingPaint = true;

        GameCanvas.instance.repaint();
        // Wait until the canvas has painted the frame.
        while (awaitingPaint) {
          Thread.yield();
        }

        afterFrame();
        // Sleeps out what remains of 20 ms: a frame that took 12 ms sleeps 8, and an overlong
        // frame does not sleep.
        long sleepMillis = 20L - (GameCanvas.currentTime() - frameStartTime);
        if (sleepMillis > 0L) {
          try {
            Thread.sleep(sleepMillis);
          } catch (InterruptedException ignored) {
          }
        }
      } else if (state == 2) {
        // While suspended, the thread checks for a resume every half second, and onResume runs
        // before state returns to 1.
        try {
          Thread.sleep(500L);
        } catch (InterruptedException ignored) {
        }

        if (resumeRequested) {
          instance.onResume();
          resumeRequested = false;
          state = 1;
        }
      }
    }

    release();
    state = 3;
    display = null;
    gameThread = null;
    notifyDestroyed();
  }

  public static final void onEvent(int event) {
    // Hide is flagged in every state but is acted on only when the running loop next checks it.
    if (event == 4) {
      hideRequested = true;
    }

    switch (state) {
      case 0:
        // In the loading state, event 2 creates and shows the canvas and starts the game thread;
        // the null display check makes this happen once.
        if (event == 2 && display == null) {
          display = Display.getDisplay(instance);
          new GameCanvas();
          display.setCurrent(GameCanvas.instance);
          gameThread = new Thread(instance);
          gameThread.start();
        }
        break;
      case 1:
        if (event == 0 || event == 1) {
          instance.onSuspend();
          state = 2;
          break;
        }

        // Event 5 queues onSuspend and then onResume for the next running frame.
        if (event == 5) {
          suspendRequested = true;
          resumeRequested = true;
        }
        break;
      case 2:
        if (event == 2 || event == 3) {
          resumeRequested = true;
        }
      default:
        break;
    }
  }

  public static final void forwardEvent() {
    instance.draw();
  }

  public abstract void loadResources();

  public abstract void onSuspend();

  public abstract void onResume();

  public abstract void release();

  public abstract void onHide();

  public abstract void update();

  public abstract void draw();

  public abstract void afterFrame();

  public void initialize() {
    try {
      // If loading fails, splashImage stays null.
      splashImage = Image.createImage("/w.png");
    } catch (Exception ignored) {
    }

    instance = this;
    state = 0;
  }

  public void resumeFromPause() {
    onEvent(2);
  }
}
