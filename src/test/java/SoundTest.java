import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SoundTest
{
  @Test
  public void requestsArePlayedByTheLoopAndMusicOffRequestsNone() throws Exception
  {
    GameCanvas c = Phone.start();
    Phone.screen(c, 2, 0);
    // The intro asked for track 5, and the loop has handed it on.
    assertEquals(5, c.toPlay);
    assertFalse(c.soundPending);
    Phone.press(c, 53);
    Phone.screen(c, 3, 0);
    Phone.press(c, 53);
    Phone.screen(c, 4, 7);
    Phone.choose(c, 3);
    Phone.screen(c, 9, 6);
    // The menu's confirm asked for track 3.
    assertEquals(3, c.toPlay);
    Phone.waitFor("the first row", () -> !c.redrawScreen);
    Phone.press(c, Phone.RIGHT);
    Phone.press(c, 53);
    Phone.screen(c, 4, 7);
    c.toPlay = 99;
    Phone.choose(c, 2);
    Phone.screen(c, 8, 5);
    assertEquals(99, c.toPlay);
  }
}
