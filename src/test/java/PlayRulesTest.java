/*
 * Holds the game on the first stage and steps Actor.update frame by frame, with keys sent through
 * handleKey. It checks falling, walls, vaults, jumps, slides, items, the goal, failures and
 * grading. standAtTheStart runs before each test, so no test depends on another's changes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PlayRulesTest
{
  static GameCanvas c;
  static Actor game;
  static Actor runner;
  static MapRenderer map;

  @BeforeClass
  public static void stage() throws Exception
  {
    c = Phone.holdOnFirstStage();
    game = c.game;
    runner = game.players[0];
    map = c.map;
  }

  /**
   * Loads map 0 and puts the runner at x 40, y 192, facing 64, with life 100 and timers, hazards
   * and tutorial off. Equal frameCount and timeStart mean all of the time is left.
   */
  @Before
  public void standAtTheStart()
  {
    map.loadMap(0, 1, 1, 2, false);
    game.placePlayer(runner, 0, 0, 40, 192, 64);
    c.MenuPage = 6;
    c.nextPage = 0;
    game.timeLimited = false;
    game.hazards = false;
    game.tutorialStage = false;
    runner.allowJump = true;
    runner.allowSlide = true;
    runner.noDamage = false;
    runner.life = 100;
    runner.hitTime = 0;
    map.frameCount = 1000;
    game.timeStart = 1000;
  }

  /**
   * The frame loop is held, so update must be called here for the game to advance.
   */
  private void step(int frames)
  {
    for (int i = 0; i < frames; i++)
    {
      game.update();
    }
  }

  @Test
  public void theRunnerFallsAndLandsOnTheGround()
  {
    // From y 150 the runner falls and comes to rest at y 192 in state 0 within 20 frames.
    runner.y = 150;
    step(20);
    assertEquals(192, runner.y);
    assertEquals(0, runner.state);
  }

  @Test
  public void wallsAndTheMapEdgeStopTheRunner()
  {
    // Key 6 runs right from x 150 toward column 11, whose left side is x 176; the runner's front
    // is x + 8, and settings[0] is one step.
    runner.x = 150;
    game.handleKey(runner, 54);
    step(10);
    assertEquals(0, runner.state);
    // Stopped within one step of the block's side.
    assertTrue(runner.x + 8 <= 11 * 16 && runner.x + 8 + game.settings[0] > 11 * 16);
    // Key 4 runs left from x 12 and stops at x 8, the map's left limit.
    runner.x = 12;
    game.handleKey(runner, 52);
    step(3);
    assertEquals(8, runner.x);
    assertEquals(0, runner.state);
    // Solid roof tiles stop the body too: a runner that misses the gap drops out of the map.
    map.loadMap(2, 3, 3, 2, false);
    // On map 2 at column 7 the runner misses the gap and falls out of the map, which sets page 10,
    // the failure page.
    game.placePlayer(runner, 2, 0, 7 * 16 + 8, 128, 64);
    step(30);
    assertEquals(10, c.nextPage);
  }

  @Test
  public void fiveVaultsOnAVaultTileAndStopsElsewhere()
  {
    // On map 3, key 5 at column 5 is not on a vault tile and stays in state 0, while at column 8
    // it starts a vault in state 1.
    map.loadMap(3, 4, 4, 16, false);
    game.placePlayer(runner, 2, 0, 5 * 16 + 8, 288, 64);
    game.handleKey(runner, 53);
    step(1);
    assertEquals(0, runner.state);
    game.placePlayer(runner, 2, 0, 8 * 16 + 8, 288, 64);
    game.handleKey(runner, 53);
    step(1);
    assertEquals(1, runner.state);
    // Over the gap beyond the vault tiles and on to the goal.
    step(40);
    assertEquals(9, c.nextPage);
  }

  @Test
  public void jumpAndSlideNeedTheStageToAllowThem()
  {
    // Key 2 jumps only when allowJump is set; the jump carries the runner past x 40.
    runner.allowJump = false;
    game.handleKey(runner, 50);
    step(1);
    assertEquals(0, runner.state);
    runner.allowJump = true;
    game.handleKey(runner, 50);
    step(1);
    assertEquals(1, runner.state);
    step(30);
    assertTrue(runner.x > 40);
    // Key 8 slides (state 4) only when allowSlide is set. The slide lasts settings[4] frames, then
    // the runner returns to state 2.
    game.placePlayer(runner, 2, 0, 40, 192, 64);
    runner.allowSlide = false;
    game.handleKey(runner, 56);
    step(1);
    assertEquals(2, runner.state);
    runner.allowSlide = true;
    game.handleKey(runner, 56);
    step(1);
    assertEquals(4, runner.state);
    step(game.settings[4]);
    assertEquals(2, runner.state);
  }

  @Test
  public void theGoalClearsAndItemsScore()
  {
    // The item at column 6 adds settings[6] but keeps page 6. The goal at column 22 moves to page
    // 7 with page 9, cleared, next.
    int score = runner.score;
    game.placePlayer(runner, 0, 0, 6 * 16 + 8, 192, 64);
    step(1);
    assertEquals(score + game.settings[6], runner.score);
    assertEquals(6, c.MenuPage);
    runner.x = 22 * 16 + 8;
    step(1);
    assertEquals(7, c.MenuPage);
    assertEquals(9, c.nextPage);
  }

  @Test
  public void timeOutAndLostLifeFail()
  {
    // frameCount 0 fails only on a time-limited stage.
    map.frameCount = 0;
    step(1);
    assertEquals(6, c.MenuPage);
    game.timeLimited = true;
    step(1);
    assertEquals(10, c.nextPage);

    // An enemy on the runner's spot costs settings[8] life. With hitTime cleared, noDamage blocks
    // the next hit, and a hit at life 1 fails.
    standAtTheStart();
    game.hazards = true;
    game.enemies = 1;
    game.enemyX[0] = 40;
    game.enemyY[0] = 192;
    step(2);
    assertEquals(100 - game.settings[8], runner.life);
    runner.hitTime = 0;
    runner.noDamage = true;
    step(1);
    assertEquals(100 - game.settings[8], runner.life);
    runner.noDamage = false;
    runner.life = 1;
    step(1);
    assertEquals(10, c.nextPage);
  }

  @Test
  public void aFallOffTheMapFailsOrRestartsATutorialStage()
  {
    // Reaching mapPixelHeight fails, except on a tutorial stage, which goes to page 1 with
    // tutorialMode 2.
    runner.y = map.mapPixelHeight;
    step(1);
    assertEquals(10, c.nextPage);
    standAtTheStart();
    game.tutorialStage = true;
    runner.y = map.mapPixelHeight;
    step(1);
    assertEquals(1, c.MenuPage);
    assertEquals(2, game.tutorialMode);
  }

  @Test
  public void gradeAndTotalFollowTheTimeLeft()
  {
    // With timeStart 100, grade is 4 at frameCount 100, 2 at 50 and 0 at 24. Score 300 with 24
    // frames left totals 524.
    game.timeStart = 100;
    map.frameCount = 100;
    assertEquals(4, game.grade(runner));
    map.frameCount = 50;
    assertEquals(2, game.grade(runner));
    map.frameCount = 24;
    assertEquals(0, game.grade(runner));
    runner.score = 300;
    assertEquals(524, game.totalScore(runner));
  }
}
