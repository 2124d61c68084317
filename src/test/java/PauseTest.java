/*
 * Key 35 (#) in play opens pause page 8. Its entries resume, open Options (9, step 101) and Help
 * (8, step 100), each of which confirm leaves back to page 8. The fourth entry asks on page 11,
 * where 2 stays in play and 1 quits to the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest
{
  @Test
  public void pauseMenuResumesOpensOptionsAndHelpAndQuits() throws Exception
  {
    final GameCanvas c = Phone.startAtMainMenu();
    Phone.playFirstStage(c);
    Phone.press(c, 35);
    Phone.page(c, 8);
    Phone.press(c, 53);
    Phone.page(c, 6);
    Phone.press(c, 35);
    Phone.page(c, 8);
    Phone.choose(c, 1);
    Phone.screen(c, 9, 101);
    Phone.press(c, 53);
    Phone.page(c, 8);
    Phone.choose(c, 2);
    Phone.screen(c, 8, 100);
    Phone.press(c, 53);
    Phone.page(c, 8);
    Phone.choose(c, 3);
    Phone.page(c, 11);
    Phone.press(c, 50);
    Phone.page(c, 8);
    assertEquals(20, c.gmi);
    Phone.choose(c, 3);
    Phone.page(c, 11);
    Phone.press(c, 49);
    Phone.screen(c, 4, 7);
  }
}
