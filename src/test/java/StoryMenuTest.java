import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StoryMenuTest
{
  @Test
  public void continueNeedsASaveAndNewStoryAsksBeforeOverwriting() throws Exception
  {
    GameCanvas c = Phone.startAtMainMenu();
    Phone.choose(c, 0);
    Phone.screen(c, 6, 6);
    Phone.choose(c, 0);
    Phone.screen(c, 33, 6);
    assertEquals(0, c.menu);
    // Continue without a save shows the message, and confirm returns to the list.
    Phone.choose(c, 1);
    Phone.screen(c, 33, 30);
    Phone.press(c, 53);
    Phone.screen(c, 33, 6);
    Phone.press(c, Phone.UP);
    Phone.press(c, 53);
    Phone.screen(c, 15, 0);
    // The prologue saved a story; leaving from the briefing goes back to the story menu.
    Phone.press(c, Phone.RIGHT_SOFT);
    Phone.screen(c, 16, 0);
    Phone.press(c, Phone.RIGHT_SOFT);
    Phone.screen(c, 33, 6);
    assertEquals(1, c.menu);
    Phone.press(c, Phone.UP);
    Phone.press(c, 53);
    Phone.screen(c, 33, 20);
    Phone.press(c, 50);
    Phone.screen(c, 33, 6);
    Phone.press(c, 53);
    Phone.screen(c, 33, 20);
    Phone.press(c, 49);
    Phone.screen(c, 15, 0);
  }
}
