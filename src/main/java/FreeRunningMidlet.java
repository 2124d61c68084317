import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the GameCanvas, which shows itself, and runs its frame loop on a thread of
 * its own. done() ends the MIDlet.
 */
public final class FreeRunningMidlet extends MIDlet
{
  GameCanvas canvas;

  protected void startApp()
  {
    // startApp runs again after pauseApp; the canvas and its loop are made only once.
    if (canvas == null)
    {
      canvas = new GameCanvas(this);
      canvas.loopThread = new Thread(canvas);
      canvas.loopThread.start();
    }
  }

  protected void pauseApp()
  {
  }

  protected void destroyApp(boolean unconditional)
  {
  }

  public void done()
  {
    destroyApp(true);
    notifyDestroyed();
  }
}
