/*
 * Turns each prologue page with confirm while checking the page index, then confirms once more to
 * start loading, and checks that slot 1 holds level and score zero.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PrologueTest
{
  @Test
  public void pagesTurnThenTheStoryStartsSavedAtLevelZero() throws Exception
  {
    GameCanvas c = Phone.startAtMainMenu();
    Phone.toPrologue(c);
    assertTrue(c.pages > 1);
    int pages = c.pages;
    for (int i = 1; i < pages; i++)
    {
      Phone.press(c, 53);
      assertEquals(i, c.page);
    }
    Phone.press(c, 53);
    Phone.waitFor("loading", () -> c.gmi == 21 || c.gmi == 16);
    // Nonzero values go in first, so the load must overwrite them for the checks below to pass.
    c.game.level = 5;
    c.game.players[0].score = 7;
    assertTrue(c.loadSlot(1));
    assertEquals(0, c.game.level);
    assertEquals(0, c.game.players[0].score);
  }
}
