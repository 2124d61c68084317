/*
 * Opens the stage list from the main menu; right first lands on 19, clearing that stage then opens
 * the list at 20, right gives 19 again and left wraps back to 20.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StageSelectTest
{
  @Test
  public void clearingAStageOpensTheNextAndTheChoiceWraps() throws Exception
  {
    final GameCanvas c = Phone.startAtMainMenu();
    Phone.choose(c, 0);
    Phone.screen(c, 6, 6);
    Phone.choose(c, 1);
    Phone.screen(c, 34, 0);
    Phone.press(c, Phone.RIGHT);
    assertEquals(19, c.option);
    Phone.press(c, 53);
    Phone.runToGoal(c);
    Phone.press(c, 49);
    Phone.screen(c, 34, 0);
    assertEquals(20, c.option);
    Phone.press(c, Phone.RIGHT);
    assertEquals(19, c.option);
    Phone.press(c, Phone.LEFT);
    Phone.waitFor("the wrap to the best", () -> c.option == 20);
  }
}
