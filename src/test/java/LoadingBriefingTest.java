/*
 * Skips the prologue and samples the loading screen (21) every 5 ms until the briefing (16) shows.
 * More than ten distinct step values mean the bar moved. The briefing names stage 1, and confirm
 * passes through 17 into play (20).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class LoadingBriefingTest
{
  @Test
  public void barMovesThenBriefingShowsStageAndConfirmLoadsIt() throws Exception
  {
    GameCanvas c = Phone.startAtMainMenu();
    Phone.toPrologue(c);
    Phone.press(c, Phone.RIGHT_SOFT);
    Set<Integer> steps = new HashSet<Integer>();
    while (c.gmi != 16)
    {
      if (c.gmi == 21)
      {
        steps.add(c.np);
      }
      Thread.sleep(5);
    }
    assertTrue(steps.size() > 10);
    Phone.screen(c, 16, 0);
    assertEquals("Stage 1", new String(c.text1));
    assertTrue(c.lineCount > 0);
    Phone.press(c, 53);
    Phone.waitFor("the stage to load", () -> c.gmi == 17);
    Phone.waitFor("play", () -> c.gmi == 20);
  }
}
