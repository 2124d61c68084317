/*
 * During the first stage, the right soft key sets skill state 2 and aims the camera at the
 * marker's column; the view reaches the map's right edge, and a second press returns it to where
 * it was.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShowTargetTest
{
  @Test
  public void rightSoftKeyShowsTheMarkerAndComesBack() throws Exception
  {
    final GameCanvas c = Phone.startAtMainMenu();
    Phone.playFirstStage(c);
    final int x = c.map.cameraPos[0];
    final int y = c.map.cameraPos[1];
    Phone.press(c, Phone.RIGHT_SOFT);
    assertEquals(2, c.skillState);
    assertEquals(21 * 16 - c.areaW / 2, c.map.cameraTarget[0]);
    Phone.waitFor("the view at the marker", () -> c.map.cameraPos[0] == c.map.mapPixelWidth - c.areaW);
    Phone.press(c, Phone.RIGHT_SOFT);
    Phone.waitFor("the view back", () -> c.skillState == 0);
    assertEquals(x, c.map.cameraPos[0]);
    assertEquals(y, c.map.cameraPos[1]);
  }
}
