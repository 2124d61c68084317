/*
 * On the first stage, left enters look mode (skillState 1), turns the runner to facing 256 and
 * aims the camera one area width back. Up aims it at the runner's y, and confirm leaves look mode.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LookAroundTest
{
  @Test
  public void directionKeysLookAroundAndADigitKeyHandsBack() throws Exception
  {
    final GameCanvas c = Phone.startAtMainMenu();
    Phone.playFirstStage(c);
    Actor runner = c.game.players[0];
    Phone.press(c, Phone.LEFT);
    assertEquals(1, c.skillState);
    assertEquals(256, runner.facing);
    // The target is offset by half of the sprite size held in spriteSizes[0][2].
    assertEquals(runner.x - c.areaW + c.game.spriteSizes[0][2] / 2, c.map.cameraTarget[0]);
    Phone.press(c, Phone.UP);
    assertEquals(runner.y, c.map.cameraTarget[1]);
    Phone.press(c, 53);
    assertEquals(0, c.skillState);
    // Up and down look only on outdoor stages.
    c.map.outdoorView = false;
    Phone.press(c, Phone.UP);
    assertEquals(0, c.skillState);
    c.map.outdoorView = true;
    Phone.press(c, Phone.DOWN);
    assertEquals(1, c.skillState);
  }
}
