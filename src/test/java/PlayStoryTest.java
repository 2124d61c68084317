import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PlayStoryTest
{
  @Test
  public void tutorialThenTheGoalClearsAndTheNextStageIsSaved() throws Exception
  {
    final GameCanvas c = Phone.startAtMainMenu();
    Phone.newStory(c);
    Phone.page(c, 3);
    // The opening tutorial: four messages, some of several pages, turned with confirm.
    int turns = 0;
    while (c.MenuPage == 3)
    {
      Phone.press(c, 53);
      turns++;
    }
    assertTrue(turns >= 4);
    Phone.page(c, 6);
    Phone.waitToLand(c);
    Phone.press(c, 54);
    // The message before the block stops the runner; the soft key skips it.
    Phone.page(c, 3);
    Phone.press(c, Phone.RIGHT_SOFT);
    Phone.page(c, 6);
    Phone.press(c, 50);
    Phone.page(c, 9);
    assertEquals(200, c.game.players[0].score);
    assertEquals(1400, c.game.totalScore(c.game.players[0]));
    // The page's numbers come from the digit strip, whose glyphs '0' and '1' differ.
    Image digits = c.game.images[15];
    int w = digits.getWidth() / 12;
    int[] zero = new int[w * digits.getHeight()];
    int[] one = new int[zero.length];
    digits.getRGB(zero, 0, w, w, 0, w, digits.getHeight());
    digits.getRGB(one, 0, w, 2 * w, 0, w, digits.getHeight());
    assertFalse(Arrays.equals(zero, one));
    Phone.press(c, 53);
    Phone.screen(c, 22, 0);
    assertEquals(4, c.loop2);
    Phone.press(c, 53);
    Phone.screen(c, 16, 0);
    assertEquals("Stage 2", new String(c.text1));
    c.game.level = 0;
    c.game.players[0].score = 0;
    c.loadSlot(1);
    assertEquals(1, c.game.level);
    assertEquals(1400, c.game.players[0].score);
  }
}
