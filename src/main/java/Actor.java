import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's actors and play rules. One Actor (GameCanvas.game) runs the stage; the runner is
 * players[0], an Actor of its own that uses only the runner's fields.
 *
 * The runner's x is its centre and y the pixel row under its feet. States: 0 standing, 1 in the
 * air, 2 running, 4 sliding. Digit keys: 4 and 6 run left and right, 2 jumps (allowJump), 8 slides
 * (allowSlide), 5 vaults on a vault tile (collision 8 or 11 facing right, 9 or 14 facing left) and
 * stops elsewhere. Facing is 64 (right) or 256 (left).
 *
 * Events of the event layer: 1 the spot the goal marker shows, 3 an item (a target of the
 * tutorial), 4 an enemy, 5 to 9 a tutorial message (9 ends the stage after it). Objects 13 and 15
 * are the goal.
 */
public final class Actor
{
  GameCanvas game;
  MapRenderer map;
  Renderer data;
  int level;
  Actor[] players;
  /**
   * 0 to 17 from the sprite packs (0 the runner's strip of 10 frames, 1 the goal marker, 8 the
   * tutorial marker, 15 the digit strip, 17 the hint arrows), 18 the landing dust, 20 the enemy, 21
   * the item.
   */
  Image[] images;
  //per image: x and y offset of the top-left corner from the actor's point, width and height
  int[][] spriteSizes;
  int[] targetX;
  int[] targetY;
  int[] targetTypes;
  int[][] targetFrames;
  boolean[] taken;
  int targets;
  int[] enemyX;
  int[] enemyY;
  int enemies;
  boolean showMarker;
  /**
   * Settings from data entry 0: 0 run speed, 1 jump speed, 2 gravity, 3 fall speed, 4 slide
   * frames, 5 vault speed, 6 item score, 7 item skill points, 8 damage. timers[0] is the time
   * after a hit without damage, in ms.
   */
  int[] settings = new int[33];
  int[] timers = new int[4];
  boolean autoScroll;
  boolean timeLimited;
  boolean skillsEnabled;
  boolean hazards;
  boolean tutorialActive;
  //the stage opened with a tutorial
  boolean tutorialStage;
  /**
   * What follows the current tutorial messages: 0 play, 1 stage cleared, 2 the stage rebuilt.
   */
  int tutorialMode;
  int timeStart;
  int pendingKey = -1000;
  //runner
  int x;
  int y;
  int prevX;
  int facing;
  int state;
  int vy;
  boolean moving;
  int slideTime;
  int animation;
  int dust;
  int life;
  int maxLife;
  long hitTime;
  int score;
  int savedScore;
  int bestLevel;
  int skillPoints;
  boolean allowJump;
  boolean allowSlide;
  boolean noDamage;
  boolean noStamina;
  boolean noTimeLimit;

  public final void attach(GameCanvas canvas)
  {
    game = canvas;
    map = game.map;
    data = game.data;
    players = new Actor[] {new Actor()};
    images = new Image[22];
    spriteSizes = new int[22][];
    targetX = new int[10];
    targetY = new int[10];
    targetTypes = new int[10];
    taken = new boolean[10];
    targetFrames = new int[1][];
    enemyX = new int[10];
    enemyY = new int[10];
  }

  //loading
  public final void loadSprites(int part)
  {
    int n = game.loadImageSet("sprite_" + part);
    for (int i = 0; i < n; i++)
    {
      loadImage(part * 6 + i, i, part + i == 0 ? 10 : 1);
    }
    data.closePack();
  }

  public final void loadEffects()
  {
    game.loadImageSet("effect");
    loadImage(18, 0, 1);
    data.closePack();
  }

  public final void loadEnemies()
  {
    game.loadImageSet("enemy");
    loadImage(20, 0, 1);
    data.closePack();
  }

  public final void loadItems()
  {
    game.loadImageSet("item");
    loadImage(21, 0, 1);
    data.closePack();
    targetFrames[0] = spriteSizes[21];
  }

  private void loadImage(int slot, int i, int frames)
  {
    images[slot] = data.getImage(i);
    int w = images[slot].getWidth() / frames;
    int h = images[slot].getHeight();
    spriteSizes[slot] = new int[] {-w / 2, -h, w, h};
  }

  //stage
  public final void initPlayer(Actor p, int s)
  {
    p.state = s;
    p.facing = 64;
    p.vy = 0;
    p.skillPoints = 0;
  }

  public final void setAnimation(Actor p, int a)
  {
    p.animation = a;
  }

  /**
   * Opens the stage table (data bank 1) in slot 0 for run_Stage_Load and clears the last stage's
   * state.
   */
  public final void setupLevel(int l)
  {
    level = l;
    game.loadDataFile();
    data.loadBank(1, 0);
    data.closePack();
    tutorialActive = false;
    tutorialMode = 0;
    pendingKey = -1000;
    players[0].hitTime = 0;
  }

  public final void setLife(Actor p, int l, int max)
  {
    p.life = l;
    p.maxLife = max;
  }

  /**
   * Puts the runner on the map and takes the items, enemies and goal marker from the loaded
   * layers.
   */
  public final void placePlayer(Actor p, int s, int a, int px, int py, int f)
  {
    p.x = p.prevX = px;
    p.y = py;
    p.state = s;
    p.facing = f;
    p.vy = 0;
    p.slideTime = 0;
    setAnimation(p, a);
    targets = 0;
    enemies = 0;
    for (int row = 0; row < map.mapHeight; row++)
    {
      for (int col = 0; col < map.mapWidth; col++)
      {
        if (map.eventLayer[row][col] == 3 && targets < 10)
        {
          taken[targets] = false;
          targetTypes[targets] = 0;
          targetX[targets] = col * 16 + 8;
          targetY[targets++] = row * 16 + 16;
        }
        if (map.eventLayer[row][col] == 4 && enemies < 10)
        {
          enemyX[enemies] = col * 16 + 8;
          enemyY[enemies++] = row * 16 + 16;
        }
        if (map.eventLayer[row][col] == 1)
        {
          map.markerTile[0] = col;
          map.markerTile[1] = row;
        }
      }
    }
  }

  /**
   * Starts the stage: through its opening tutorial (text 200 + level) when tutorial is set and the
   * level has one, else straight to the fade-in. With marker the goal is marked on stages with
   * skills.
   */
  public final void activate(Actor p, boolean tutorial, boolean marker)
  {
    timeStart = map.frameCount;
    showMarker = marker && skillsEnabled;
    p.savedScore = p.score;
    tutorialStage = tutorial && openTutorial(200 + level, 0);
    if (!tutorialStage)
    {
      game.MenuPage = 5;
    }
  }

  /**
   * Loads tutorial text id into table 0, the messages' marks followed by their texts, and shows it
   * through page 1. False when the language file has no such text.
   */
  private boolean openTutorial(int id, int mode)
  {
    data.openTable(new StringBuffer().append("Data60/lang_").append(game.langSel).append(".txt").toString(), 0);
    data.loadTable(id, 0);
    if (data.table[0][0] == data.endMarker)
    {
      return false;
    }
    game.tutorialIndex = 0;
    game.tutorialPending = true;
    tutorialMode = mode;
    tutorialActive = true;
    game.MenuPage = 1;
    return true;
  }

  /**
   * Drops a key not yet played and stops the runner where it stands.
   */
  public final void clearInput()
  {
    pendingKey = -1000;
    Actor p = players[0];
    if (p.state == 2 || p.state == 4)
    {
      p.state = 0;
    }
  }

  public final void handleKey(Actor p, int k)
  {
    pendingKey = k;
  }

  //play
  public final void update()
  {
    Actor p = players[0];
    tutorialActive = false;
    p.prevX = p.x;
    if (autoScroll && p.state == 0)
    {
      p.state = 2;
    }
    if (pendingKey != -1000)
    {
      key(p, pendingKey);
      pendingKey = -1000;
    }
    move(p);
    setAnimation(p, p.state == 2 ? 1 + (game.stepFrames & 1) * 2 : p.state);
    int[] box = box(p, p.x, height(p));
    // The goal ends the stage before any failure of the same frame.
    int t = map.findNearbyTrigger(box, p.x, p.y - 1);
    if (t == 13 || t == 15)
    {
      end(9);
      return;
    }
    for (int i = 0; i < targets; i++)
    {
      if (!taken[i] && GameCanvas.intersects(box, targetBox(i)))
      {
        taken[i] = true;
        p.score += settings[6];
        p.skillPoints = Math.min(100, p.skillPoints + settings[7]);
      }
    }
    if (hazards && !p.noDamage && System.currentTimeMillis() > p.hitTime && hit(p, box))
    {
      p.hitTime = System.currentTimeMillis() + timers[0];
      p.life -= settings[8];
      if (p.life <= 0)
      {
        p.life = 0;
        end(10);
        return;
      }
    }
    int e = map.getTileAtPixel(p.x, p.y - 1, 2);
    if (e >= 5 && e <= 9)
    {
      clearEvent(e);
      if (openTutorial(110 + level * 5 + e - 5, e == 9 ? 1 : 0))
      {
        return;
      }
    }
    if (p.y >= map.mapPixelHeight)
    {
      // A fall off the map: tutorial stages explain it and start again, others fail.
      if (!tutorialStage || !openTutorial(109, 2))
      {
        end(10);
      }
      return;
    }
    if (timeLimited && map.frameCount <= 0)
    {
      end(10);
    }
  }

  //page 9 (cleared) or 10 (failed) after the fade of page 7
  private void end(int page)
  {
    game.inputOpen = false;
    game.MenuPage = 7;
    game.nextPage = page;
  }

  private void clearEvent(int e)
  {
    for (int row = 0; row < map.mapHeight; row++)
    {
      for (int col = 0; col < map.mapWidth; col++)
      {
        if (map.eventLayer[row][col] == e)
        {
          map.eventLayer[row][col] = 0;
        }
      }
    }
  }

  private boolean hit(Actor p, int[] box)
  {
    int t = map.findCollidingTile(box, p.x, p.y - 1);
    if (t >= 0 && t != 13 && t != 15)
    {
      return true;
    }
    for (int i = 0; i < enemies; i++)
    {
      if (GameCanvas.intersects(box, new int[] {enemyX[i] - 8, enemyY[i] - 16, enemyX[i] + 8, enemyY[i]}))
      {
        return true;
      }
    }
    return false;
  }

  private int[] targetBox(int i)
  {
    int[] s = targetFrames[targetTypes[i]];
    return new int[] {targetX[i] + s[0], targetY[i] + s[1], targetX[i] + s[0] + s[2], targetY[i]};
  }

  private void key(Actor p, int k)
  {
    boolean ground = p.state == 0 || p.state == 2;
    if (k == Canvas.KEY_NUM4 || k == Canvas.KEY_NUM6)
    {
      p.facing = k == Canvas.KEY_NUM4 ? 256 : 64;
      if (p.state == 0)
      {
        p.state = 2;
      }
      // In the air it runs on from where it lands.
      p.moving = true;
    }
    else if (k == Canvas.KEY_NUM2 && p.allowJump && ground)
    {
      jump(p, settings[1]);
    }
    else if (k == Canvas.KEY_NUM8 && p.allowSlide && p.state == 2)
    {
      p.state = 4;
      p.slideTime = settings[4];
    }
    else if (k == Canvas.KEY_NUM5 && p.state == 2)
    {
      int tile = map.getTileAtPixel(p.x, p.y, 1);
      if (p.facing == 64 ? tile == 8 || tile == 11 : tile == 9 || tile == 14)
      {
        jump(p, settings[5]);
      }
      else if (!autoScroll)
      {
        p.state = 0;
      }
    }
  }

  //a jump always leaps forward
  private void jump(Actor p, int speed)
  {
    p.moving = true;
    p.state = 1;
    p.vy = -speed;
  }

  private int height(Actor p)
  {
    return p.state == 4 ? spriteSizes[0][3] / 2 : spriteSizes[0][3];
  }

  private int[] box(Actor p, int px, int h)
  {
    int w = spriteSizes[0][2];
    return new int[] {px - w / 2, p.y - h, px + w / 2 - 1, p.y - 1};
  }

  /**
   * True when a wall (collision class 3) or a solid tile (class 1) stands at the front edge of the
   * runner moved to px, at its feet, middle or head, or px leaves the map.
   */
  private boolean blocked(Actor p, int px, int h)
  {
    int[] box = box(p, px, h);
    if (box[0] < 0 || box[2] >= map.mapPixelWidth)
    {
      return true;
    }
    for (int i = 0; i < 3; i++)
    {
      box[3] = p.y - 1 - (h - 1) * i / 2;
      if (map.checkCollision(box, p.facing, 3) || map.checkCollision(box, p.facing, 1))
      {
        return true;
      }
    }
    return false;
  }

  //the tiles under the feet, the pixel row y, are not both empty
  private boolean onGround(Actor p)
  {
    int[] feet = box(p, p.x, 0);
    feet[3] = p.y;
    return p.y % 16 == 0 && !map.checkCollision(feet, p.facing, 0);
  }

  private void move(Actor p)
  {
    int full = spriteSizes[0][3];
    if (p.state == 2 || p.state == 4 || p.state == 1 && p.moving)
    {
      int nx = p.x + (p.facing == 64 ? settings[0] : -settings[0]);
      if (!blocked(p, nx, height(p)))
      {
        p.x = nx;
      }
      else if (p.state != 1)
      {
        p.state = 0;
      }
    }
    if (p.state == 4 && --p.slideTime <= 0 && !blocked(p, p.x, full))
    {
      p.state = 2;
    }
    if (p.state != 1)
    {
      if (!onGround(p))
      {
        p.moving = p.state != 0;
        p.state = 1;
        p.vy = 0;
      }
      return;
    }
    p.vy = Math.min(p.vy + settings[2], settings[3]);
    if (p.vy < 0)
    {
      int[] head = box(p, p.x, full);
      head[3] = p.y - full + p.vy;
      // A ceiling over the head ends the rise.
      if (!map.checkCollision(head, p.facing, 0) && map.getTileAtPixel(p.x, head[3], 1) != -1)
      {
        p.vy = 0;
      }
      p.y += p.vy;
      return;
    }
    for (int i = 0; i < p.vy; i++)
    {
      p.y++;
      if (onGround(p))
      {
        p.state = p.moving ? 2 : 0;
        p.vy = 0;
        p.dust = 3;
        return;
      }
    }
  }

  //drawing: pass 0 the actors, pass 1 the HUD
  public final void drawLayer(Graphics g, int pass, int frame)
  {
    Actor p = players[0];
    if (pass == 0)
    {
      for (int i = 0; i < targets; i++)
      {
        if (!taken[i])
        {
          data.drawImage(g, images[21], screenX(targetX[i]), screenY(targetY[i]), 33);
        }
      }
      for (int i = 0; hazards && i < enemies; i++)
      {
        data.drawImage(g, images[20], screenX(enemyX[i]), screenY(enemyY[i]), 33);
      }
      int[] s = spriteSizes[0];
      data.drawRegion(g, images[0], screenX(p.x), screenY(p.y), 33, s[2] * p.animation, 0, s[2], s[3],
                      p.facing == 256 ? 1 : 0);
      if (p.dust > 0)
      {
        p.dust--;
        data.drawImage(g, images[18], screenX(p.x), screenY(p.y), 33);
      }
      return;
    }
    data.fillRect(g, game.p1 + 2, game.p2 + 2, 50, 4, 0);
    data.fillRect(g, game.p1 + 2, game.p2 + 2, 50 * p.life / p.maxLife, 4, 16711680);
    if (skillsEnabled)
    {
      data.fillRect(g, game.p1 + 2, game.p2 + 8, p.skillPoints / 2, 2, 65280);
    }
    game.drawNumber(g, "" + p.score, game.p1 + 2, game.p2 + 12, 20, images[15]);
    if (timeLimited)
    {
      game.drawNumber(g, "" + map.frameCount, game.p3 - 2, game.p2 + 2, 24, images[15]);
    }
  }

  /**
   * Frames the items that the tutorial messages point at.
   */
  public final void drawTutorial(Graphics g)
  {
    g.setColor(16776960);
    for (int i = 0; i < targets; i++)
    {
      int[] b = targetBox(i);
      g.drawRect(screenX(b[0]) - 2, screenY(b[1]) - 2, b[2] - b[0] + 4, b[3] - b[1] + 4);
    }
  }

  private int screenX(int px)
  {
    return game.p1 + px - map.cameraPos[0];
  }

  private int screenY(int py)
  {
    return game.p4 - map.cameraPos[1] + py;
  }

  //results
  /**
   * Result row 0 to 4 from the time left: 4 with the whole time, 0 with under a quarter.
   */
  public final int grade(Actor p)
  {
    return map.frameCount * 4 / timeStart;
  }

  /**
   * Score, time left and the 200 bonus of a cleared stage.
   */
  public final int totalScore(Actor p)
  {
    return p.score + map.frameCount + 200;
  }
}
