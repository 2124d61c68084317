/*
 * Opens About, the main menu's fifth entry, and checks that its first four text lines show the JAD
 * values asserted below. It then turns to the second of two pages with the right key and confirms
 * back to the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AboutTest
{
  @Test
  public void showsTheJadPropertiesAndPages() throws Exception
  {
    GameCanvas c = Phone.startAtMainMenu();
    Phone.choose(c, 4);
    Phone.screen(c, 10, 5);
    assertEquals("Free Running", new String(c.textLines[0]));
    assertEquals("City Rooftops", new String(c.textLines[1]));
    assertEquals("1.0.0", new String(c.textLines[2]));
    assertEquals("Free Running Team", new String(c.textLines[3]));
    assertEquals(2, c.pages);
    Phone.press(c, Phone.RIGHT);
    assertEquals(1, c.page);
    Phone.press(c, 53);
    Phone.screen(c, 4, 7);
  }
}
