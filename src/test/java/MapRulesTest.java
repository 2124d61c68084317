/*
 * Holds the game on the first stage so that map loading, tile classes, collision and camera limits
 * can be called directly on the shared MapRenderer. Each test first calls loadMap for the map it
 * uses, so layers changed by an earlier test are replaced.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MapRulesTest
{
  static GameCanvas c;
  static MapRenderer map;

  @BeforeClass
  public static void stage() throws Exception
  {
    // One held game serves every test here; the frame loop is stopped so it cannot move the runner
    // or camera between calls.
    c = Phone.holdOnFirstStage();
    map = c.map;
  }

  @Test
  public void loadMapFillsTheLayersAndFindsTheSpawn() throws Exception
  {
    // Map 0 puts the start at column 2, row 11, and finishes with isReady set.
    assertTrue(map.loadMap(0, 1, 1, 2, false));
    assertEquals(3, map.getBaseTile(12, 5));
    assertEquals(6, map.collisionLayer[11][11]);
    assertEquals(3, map.collisionLayer[10][11]);
    assertEquals(15, map.objectLayer[11][22]);
    assertEquals(-1, map.objectLayer[11][21]);
    assertEquals(5, map.eventLayer[11][8]);
    assertEquals(2, map.startX);
    assertEquals(11, map.startY);
    assertTrue(map.isReady);
    // Spawn events from 16 put the start a row lower; a map lower than the screen does not scroll.
    assertTrue(map.loadMap(3, 4, 4, 16, false));
    assertEquals(17, map.startY);
    // A true last argument builds the overlay layer and leaves isReady false.
    assertTrue(map.loadMap(1, 2, 2, 2, true));
    assertFalse(map.isReady);
    assertEquals(15, map.overlayLayer[5][18]);
    // A released overlay is built again for the same mob row.
    map.clearOverlay();
    assertTrue(map.loadMap(1, 2, 2, 2, true));
    assertEquals(15, map.overlayLayer[5][18]);
    // A mob row that the table lacks fails the load and leaves no layers.
    assertFalse(map.loadMap(1, 9, 2, 2, false));
    assertNull(map.collisionLayer);
  }

  @Test
  public void tileClassesAndCollisionFollowTheFacing() throws Exception
  {
    assertTrue(map.loadMap(0, 1, 1, 2, false));
    // Point (180, 180) lies in tile 11,11, whose collision value the first test reads as 6.
    int wall = 11 * 16 + 4;
    assertTrue(map.matchesTileClass(wall, 180, 64, 3));
    assertTrue(map.matchesTileClass(wall, 180, 256, 3));
    // At y 165 the point is in row 10, value 3, which matches class 1 facing 64 but class 2 facing
    // 256.
    assertTrue(map.matchesTileClass(wall, 165, 64, 1));
    assertTrue(map.matchesTileClass(wall, 165, 256, 2));
    // A negative x lies off the map, so no class matches.
    assertFalse(map.matchesTileClass(-20, 180, 64, 3));
    // Writing 25 into tile 5,5 (point 84,84) makes it match class 0 and, only when facing 64,
    // class 7.
    map.collisionLayer[5][5] = 25;
    assertTrue(map.matchesTileClass(84, 84, 64, 0));
    assertTrue(map.matchesTileClass(84, 84, 64, 7));
    assertFalse(map.matchesTileClass(84, 84, 256, 7));
    // Classes 1 to 3 test the front corner: the right one facing 64, the left one facing 256.
    int[] box = {11 * 16 - 10, 170, 11 * 16 + 2, 180};
    // The box spans x 166 to 178: facing 64 tests column 11 at x 178, which is the wall, and
    // facing 256 tests column 10 at x 166. Facing 32 matches neither.
    assertTrue(map.checkCollision(box, 64, 3));
    assertFalse(map.checkCollision(box, 256, 3));
    assertFalse(map.checkCollision(box, 32, 3));
    // Open air matches class 0; moving the bottom down to 192 puts it in row 12, which does not.
    int[] air = {40, 100, 50, 110};
    assertTrue(map.checkCollision(air, 64, 0));
    air[3] = 192;
    assertFalse(map.checkCollision(air, 64, 0));
  }

  @Test
  public void cameraStaysInsideTheMap() throws Exception
  {
    assertTrue(map.loadMap(0, 1, 1, 2, false));
    Actor runner = c.game.players[0];
    // At x 40 the camera clamps to the left edge, 0, and its y to mapPixelHeight.
    runner.facing = 64;
    runner.x = 40;
    runner.y = 192;
    map.resetCamera();
    assertEquals(0, map.cameraPos[0]);
    assertEquals(map.mapPixelHeight, map.cameraPos[1]);
    // At x 380 it stops at the right limit, mapPixelWidth minus areaW.
    runner.x = 380;
    map.resetCamera();
    assertEquals(map.mapPixelWidth - c.areaW, map.cameraPos[0]);
    // Map 1 is shorter than the screen, so with y 96 the camera's y comes from the map height and
    // half of hh.
    assertTrue(map.loadMap(1, 2, 2, 2, false));
    runner.y = 96;
    map.resetCamera();
    assertEquals(map.mapPixelHeight + c.hh / 2 - map.mapPixelHeight / 2, map.cameraPos[1]);
  }
}
