/*
 * Opens Help, the third main-menu entry, and checks the page bounds: left on the first page stays
 * at 0, and more 6 presses than there are pages stop on the last. Confirm returns to the main
 * menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest
{
  @Test
  public void pagesTurnWithinRangeAndConfirmReturns() throws Exception
  {
    GameCanvas c = Phone.startAtMainMenu();
    Phone.choose(c, 2);
    Phone.screen(c, 8, 5);
    assertTrue(c.pages > 1);
    Phone.press(c, Phone.LEFT);
    assertEquals(0, c.page);
    Phone.press(c, Phone.RIGHT);
    assertEquals(1, c.page);
    for (int i = 0; i < c.pages; i++)
    {
      Phone.press(c, 54);
    }
    assertEquals(c.pages - 1, c.page);
    Phone.press(c, 53);
    Phone.screen(c, 4, 7);
  }
}
