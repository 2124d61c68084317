/**
 * Map state shared by MapRenderer and GameCanvas: the loaded layers, the map size, the camera
 * limits and the stage parameters that run_Stage_Load reads from the stage table.
 */
public class GameState
{
  //map size in tiles: mapWidth columns, mapHeight rows
  int mapWidth;
  int mapHeight;
  int mapPixelWidth;
  int mapPixelHeight;
  //layers indexed [row][col]
  byte[][] baseLayer;
  byte[][] collisionLayer;
  byte[][] eventLayer;
  byte[][] objectLayer;
  /**
   * Objects are read from the overlay layer while set (the stage table's fourth value, handed to
   * loadMap).
   */
  boolean smoothScroll;
  /**
   * True when the map is at least a screen high, so the camera scrolls vertically.
   */
  boolean isReady;
  //spawn tile, from the event that matches spawnEvent
  int startX;
  int startY;
  /**
   * Tile {column, row} of the stage goal, shown by the show-target skill and the marker.
   */
  int[] markerTile = new int[2];
  //stage table: map row, mob row, event row and the spawn event handed to loadMap
  int mapRow;
  int eventRow;
  int spawnEvent;
  int screenWidth;
}
