/*
 * Plays story level 14 from slot 1 through the result screen (22) to the ending (25), once for
 * each key in keys. It checks that leaving the ending returns to the story menu (33) with slot 1
 * deleted.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class EndingTest
{
  @Test
  public void lastStoryStageLeadsToTheEndingWhichDeletesTheStory() throws Exception
  {
    final GameCanvas c = Phone.startAtMainMenu();
    Phone.choose(c, 0);
    Phone.screen(c, 6, 6);
    Phone.choose(c, 0);
    // The result's confirm and its right soft key both go on to the ending.
    int[] keys = {53, Phone.RIGHT_SOFT};
    for (int i = 0; i < keys.length; i++)
    {
      Phone.screen(c, 33, 6);
      // Level 14 with score 0 is saved so that the story menu's second entry opens that stage's
      // briefing.
      c.game.level = 14;
      c.game.players[0].score = 0;
      c.saveSlot(1);
      Phone.choose(c, 1);
      Phone.screen(c, 16, 0);
      Phone.press(c, 53);
      Phone.runToGoal(c);
      Phone.press(c, 53);
      Phone.screen(c, 22, 0);
      Phone.press(c, keys[i]);
      Phone.screen(c, 25, 0);
      Phone.press(c, Phone.RIGHT_SOFT);
      Phone.screen(c, 33, 6);
      assertFalse(c.hasSlot(1));
    }
  }
}
