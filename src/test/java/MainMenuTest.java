/*
 * Checks that the main menu has six entries and that Exit first asks at step 20. There 2 returns
 * with the cursor kept on Exit, and 1 releases the sound and ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MainMenuTest
{
  @Test
  public void exitAsksFirstThenTwoReturnsAndOneQuits() throws Exception
  {
    GameCanvas c = Phone.startAtMainMenu();
    assertEquals(6, c.menutxt.length);
    Phone.choose(c, 5);
    Phone.screen(c, 4, 20);
    Phone.press(c, 50);
    Phone.screen(c, 4, 7);
    assertEquals(5, c.menu);
    Phone.press(c, 53);
    Phone.screen(c, 4, 20);
    Phone.press(c, 49);
    assertTrue(c.sound.released);
    assertFalse(MIDletBridge.getCurrentMIDlet() instanceof FreeRunningMidlet);
  }
}
