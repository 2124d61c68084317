import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class EndingTest
{
  @Test
  public void lastStoryStageLeadsToTheEndingWhichDeletesTheStory() throws Exception
  {
    final GameCanvas c = Phone.startAtMainMenu();
    c.game.level = 14;
    c.game.players[0].score = 0;
    c.saveSlot(1);
    Phone.choose(c, 0);
    Phone.screen(c, 6, 6);
    Phone.choose(c, 0);
    Phone.screen(c, 33, 6);
    // Continue is preselected.
    Phone.press(c, 53);
    Phone.screen(c, 16, 0);
    Phone.press(c, 53);
    Phone.runToGoal(c);
    Phone.press(c, 53);
    Phone.screen(c, 22, 0);
    Phone.press(c, 53);
    Phone.screen(c, 25, 0);
    Phone.press(c, Phone.RIGHT_SOFT);
    Phone.screen(c, 33, 6);
    assertFalse(c.hasSlot(1));
  }
}
