import java.io.BufferedReader;
import java.io.FileReader;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet that the JAD names in a headless MicroEmulator, with the JAD's properties,
 * and drives the running game with key presses, as a phone's keypad would.
 */
final class Phone
{
  static final String JAD = "src/main/jad/freerunning.jad";
  static final int LEFT_SOFT = -6;
  static final int RIGHT_SOFT = -7;
  static final int FIRE = -5;
  static final int UP = -1;
  static final int DOWN = -2;
  static final int LEFT = -3;
  static final int RIGHT = -4;

  interface Condition
  {
    boolean holds();
  }

  static GameCanvas start() throws Exception
  {
    return start("memory");
  }

  /**
   * rms is MicroEmulator's record store: "memory" (new for each start) or "file" (kept under
   * user.home between starts).
   */
  static GameCanvas start(String rms) throws Exception
  {
    String midlet = null;
    BufferedReader jad = new BufferedReader(new FileReader(JAD));
    for (String line = jad.readLine(); line != null; line = jad.readLine())
    {
      if (line.startsWith("MIDlet-1:"))
      {
        midlet = line.substring(line.lastIndexOf(',') + 1).trim();
      }
    }
    jad.close();
    Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "--propertiesjad", JAD, midlet});
    waitFor("the canvas", new Condition()
    {
      public boolean holds()
      {
        return MIDletBridge.getCurrentMIDlet() instanceof FreeRunningMidlet
          && ((FreeRunningMidlet) MIDletBridge.getCurrentMIDlet()).canvas != null;
      }
    });
    return ((FreeRunningMidlet) MIDletBridge.getCurrentMIDlet()).canvas;
  }

  /**
   * Starts the game and skips the intro, which leaves it on the language screen (first run) or the
   * main menu.
   */
  static GameCanvas startPastIntro() throws Exception
  {
    final GameCanvas c = start();
    screen(c, 2, 0);
    press(c, 53);
    waitFor("the language screen or the main menu", new Condition()
    {
      public boolean holds()
      {
        return c.gmi == 3 && c.np == 0 || c.gmi == 4 && c.np == 7;
      }
    });
    return c;
  }

  /**
   * Starts the game and confirms the first language, which leaves it on the main menu.
   */
  static GameCanvas startAtMainMenu() throws Exception
  {
    GameCanvas c = startPastIntro();
    press(c, 53);
    screen(c, 4, 7);
    return c;
  }

  /**
   * Moves a menu's cursor down n entries and confirms.
   */
  static void choose(GameCanvas c, int n) throws Exception
  {
    for (int i = 0; i < n; i++)
    {
      press(c, DOWN);
    }
    press(c, 53);
  }

  /**
   * From the main menu: Play, Story, New story, past the prologue and the briefing, and on to play
   * page 2's start of level 0, where its opening tutorial shows.
   */
  static void newStory(GameCanvas c) throws Exception
  {
    toPrologue(c);
    press(c, RIGHT_SOFT);
    screen(c, 16, 0);
    press(c, 53);
  }

  /**
   * From the main menu: Play, Story, New story, which opens the prologue.
   */
  static void toPrologue(GameCanvas c) throws Exception
  {
    choose(c, 0);
    screen(c, 6, 6);
    choose(c, 0);
    screen(c, 33, 6);
    choose(c, 0);
    screen(c, 15, 0);
  }

  /**
   * From the start of play on a stage with a straight run: 6 runs the runner to the goal, which
   * opens the cleared page.
   */
  static void runToGoal(final GameCanvas c) throws Exception
  {
    page(c, 6);
    waitToLand(c);
    press(c, 54);
    page(c, 9);
  }

  /**
   * From the main menu to play page 6 of story level 0, past its opening tutorial.
   */
  static void playFirstStage(final GameCanvas c) throws Exception
  {
    newStory(c);
    page(c, 3);
    press(c, RIGHT_SOFT);
    page(c, 6);
    waitToLand(c);
  }

  /**
   * Starts the game on play page 6 of story level 0 and holds the frame loop there, as when the
   * canvas is hidden, so that a test can step the game itself.
   */
  static GameCanvas holdOnFirstStage() throws Exception
  {
    GameCanvas c = startAtMainMenu();
    playFirstStage(c);
    c.pause = true;
    synchronized (c)
    {
      // The loop leaves its current frame before the lock is free.
    }
    return c;
  }

  /**
   * Waits until the runner stands on the ground: the spawn puts it half a tile up in state 0, so
   * the state alone would pass before its first fall.
   */
  static void waitToLand(final GameCanvas c) throws Exception
  {
    waitFor("the runner to land", () -> c.game.players[0].state == 0 && c.game.players[0].y % 16 == 0);
  }

  /**
   * Waits until the screen takes keys, then presses k and waits for the frame that reads it.
   */
  static void press(final GameCanvas c, int k) throws Exception
  {
    waitFor("input to open for key " + k, new Condition()
    {
      public boolean holds()
      {
        return c.inputOpen && c.lastKey == -1000;
      }
    });
    c.keyPressed(k);
    waitFor("key " + k + " to be read", new Condition()
    {
      public boolean holds()
      {
        return c.lastKey == -1000;
      }
    });
  }

  static void screen(final GameCanvas c, final int gmi, final int np) throws Exception
  {
    waitFor("screen " + gmi + " step " + np, new Condition()
    {
      public boolean holds()
      {
        return c.gmi == gmi && c.np == np && c.inputOpen;
      }
    });
  }

  static void page(final GameCanvas c, final int page) throws Exception
  {
    waitFor("play page " + page, new Condition()
    {
      public boolean holds()
      {
        return c.gmi == 20 && c.MenuPage == page && c.old_submenu == page;
      }
    });
  }

  static void waitFor(String what, Condition condition) throws Exception
  {
    long end = System.currentTimeMillis() + 60000;
    while (!condition.holds())
    {
      if (System.currentTimeMillis() > end)
      {
        throw new AssertionError("timed out waiting for " + what);
      }
      Thread.sleep(10);
    }
  }
}
