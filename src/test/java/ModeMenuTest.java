/*
 * In the Play menu the fourth label reads Mode, the third entry returns to the main menu, and the
 * second opens stage select (screen 34) with option 19.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ModeMenuTest
{
  @Test
  public void backReturnsAndStageSelectLoadsLevel19() throws Exception
  {
    GameCanvas c = Phone.startAtMainMenu();
    Phone.choose(c, 0);
    Phone.screen(c, 6, 6);
    assertEquals("Mode", new String(c.menutxt[3]));
    Phone.choose(c, 2);
    Phone.screen(c, 4, 7);
    Phone.choose(c, 0);
    Phone.screen(c, 6, 6);
    Phone.choose(c, 1);
    Phone.screen(c, 34, 0);
    assertEquals(19, c.option);
  }
}
