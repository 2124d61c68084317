/*
 * Opens the second main-menu entry, where the second item shows step 20 until story slot 1 holds
 * progress. Once it does, confirm opens the level 16 briefing. The right soft key backs out of
 * that briefing, and after each clear 1 retries and 2 returns.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChallengeTest
{
  @Test
  public void storyProgressUnlocksAndAChallengeCanBeRetriedAndLeft() throws Exception
  {
    final GameCanvas c = Phone.startAtMainMenu();
    Phone.choose(c, 1);
    Phone.screen(c, 7, 6);
    Phone.choose(c, 1);
    Phone.screen(c, 7, 20);
    Phone.press(c, 53);
    Phone.screen(c, 7, 6);
    // Saving level 2 into story slot 1 is what makes the next confirm open a briefing instead of
    // the step 20 notice.
    c.game.level = 2;
    c.saveSlot(1);
    Phone.press(c, 53);
    Phone.screen(c, 16, 0);
    assertEquals(16, c.game.level);
    Phone.press(c, Phone.RIGHT_SOFT);
    Phone.screen(c, 7, 6);
    Phone.press(c, 53);
    Phone.screen(c, 16, 0);
    Phone.press(c, 53);
    for (int attempt = 0; attempt < 2; attempt++)
    {
      Phone.runToGoal(c);
      Phone.press(c, attempt == 0 ? 49 : 50);
    }
    Phone.screen(c, 7, 6);
  }
}
