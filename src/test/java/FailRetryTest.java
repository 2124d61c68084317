/*
 * Plays a challenge stage from the second main-menu entry until its item scores 100, then lets
 * time run out to page 10. There 1 retries with the score back at 0, and 2 returns to the
 * challenge menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FailRetryTest
{
  @Test
  public void timeRunsOutThenRetryRestoresTheScoreAndQuitLeaves() throws Exception
  {
    final GameCanvas c = Phone.startAtMainMenu();
    Phone.choose(c, 1);
    Phone.screen(c, 7, 6);
    Phone.press(c, 53);
    Phone.screen(c, 16, 0);
    Phone.press(c, 53);
    Phone.page(c, 6);
    Phone.waitToLand(c);
    Phone.press(c, 54);
    Phone.waitFor("the item", () -> c.game.players[0].score == 100);
    Phone.press(c, 53);
    Phone.page(c, 10);
    // Page 10 appears only once the frame counter has run down to 0.
    assertEquals(0, c.map.frameCount);
    Phone.press(c, 49);
    Phone.page(c, 6);
    assertEquals(0, c.game.players[0].score);
    Phone.page(c, 10);
    Phone.press(c, 50);
    Phone.screen(c, 7, 6);
  }
}
