/*
 * Turns music down, speed up and language back one step on Options, then confirms. It checks the
 * values and the menu text in the new language, then reloads slot 0 over changed fields.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest
{
  @Test
  public void musicSpeedAndLanguageAreSavedAndTheLanguageReloads() throws Exception
  {
    GameCanvas c = Phone.startAtMainMenu();
    Phone.choose(c, 3);
    Phone.screen(c, 9, 6);
    // Keys are sent only once the screen's redraw flag has cleared.
    Phone.waitFor("the first row", () -> !c.redrawScreen);
    Phone.press(c, Phone.RIGHT);
    Phone.press(c, Phone.DOWN);
    Phone.press(c, Phone.RIGHT);
    Phone.press(c, Phone.DOWN);
    Phone.press(c, Phone.LEFT);
    Phone.press(c, 53);
    Phone.screen(c, 4, 7);
    assertEquals(0, c.music);
    assertEquals(3, c.speed_Mod);
    assertEquals(5, c.langSel);
    assertEquals("Jogar", new String(c.menutxt[0]));
    // The fields are changed first, so equal values after loadSlot(0) must come from the record
    // store.
    c.music = 1;
    c.speed_Mod = 1;
    c.langSel = 0;
    c.loadSlot(0);
    assertEquals(0, c.music);
    assertEquals(3, c.speed_Mod);
    assertEquals(5, c.langSel);
  }
}
