/*
 * Loads the first story stage and checks its map size, spawn tile and frame count, and that the
 * view starts at the left; after key 54 the camera scrolls so the runner stays within its right
 * offset.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryStageTest
{
  @Test
  public void stageLoadsAtItsSpawnAndTheCameraFollowsTheRunner() throws Exception
  {
    final GameCanvas c = Phone.startAtMainMenu();
    Phone.playFirstStage(c);
    assertEquals(24, c.map.mapWidth);
    assertEquals(14, c.map.mapHeight);
    assertEquals(2, c.map.startX);
    assertEquals(11, c.map.startY);
    assertEquals(1000, c.map.frameCount);
    assertEquals(0, c.map.cameraPos[0]);
    // The view's bottom edge stops at the map's.
    assertEquals(c.map.mapPixelHeight, c.map.cameraPos[1]);
    Phone.press(c, 54);
    Phone.waitFor("the camera to follow", () -> c.map.cameraPos[0] > 0);
    assertTrue(c.game.players[0].x - c.map.cameraPos[0] <= c.map.cameraRightOffset);
  }
}
