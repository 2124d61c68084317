/*
 * Runs the whole game on one full-screen Canvas whose run() loop, holding the canvas lock, waits
 * out a frame period, passes the latest key to the current screen's key handler, advances that
 * screen's logic in tick, starts any requested sound and repaints. Screens are numbered states in
 * gmi, each with a run_* step machine driven by np and a matching draw_* method, and play (gmi 20)
 * adds its own pages in MenuPage. Control moves by assigning a new gmi, MenuPage or np: tick
 * notices the change on the next frame and resets stepFrames, and for a new screen it also
 * restarts np at -1 with input closed and texts released, while paint and draw_Game draw nothing
 * until that reset has happened. Screens share scratch fields (loop, tmpy, box1_*, menutxt) and an
 * off-screen buffer they usually fill once, load assets through a Renderer, and keep settings,
 * story progress and the best stage-select level in three save records.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas and frame loop of the whole game. gmi selects the screen, np the step inside it, and
 * MenuPage the page inside play (gmi 20). Each frame run() hands one key to dispatchKey, advances
 * the state in tick and repaints. Every screen has a run_* method for logic and a draw_* method
 * called from paint.
 */
public final class GameCanvas extends Canvas implements Runnable
{
  //display variables
  int blinkFrames = 0;
  /**
   * While pausing or dismiss is true, run() skips tick but still dispatches keys and repaints; on
   * the intro, keyIntro clears pausing on a confirm key and requests track 5 again.
   */
  boolean pausing = false;
  /**
   * While true, run_Load and run_Stage_Load return at once and their draw methods show the paused
   * panel; a confirm key in gmi 17 or 21 clears it.
   */
  boolean loadPaused = false;
  /**
   * While true, the logo screen draws the paused panel instead of the logo and run() skips tick; a
   * confirm key on gmi 1 clears it.
   */
  boolean dismiss = false;
  //local references
  FreeRunningMidlet parent;
  /**
   * Renderer used by every screen for images, text tables, fonts and packs; it is created in load,
   * so nothing may use it before the first logo frame.
   */
  Renderer data;
  SoundPlayer sound;
  /**
   * Record store behind saveSlot, loadSlot and hasSlot; load creates it first because loadSlot(0)
   * runs right after.
   */
  SaveStore save;
  MapRenderer map;
  /**
   * Holds level, players and stage flags. The level value decides which screens follow a stage: 0
   * to 14 story, 15 to 18 challenges, 19 to 58 stage select.
   */
  Actor game;
  Random rnd = new Random();
  Thread loopThread;
  /**
   * Graphics of the off-screen buffer backBuffer. Screens draw their static parts into it once, and
   * drawBack copies it to the screen.
   */
  Graphics gr = null;
  //off-screen buffer
  Image backBuffer = null;
  //graphic objects
  Image _arrow;
  Image _small;
  Image _pager;
  Image _result;
  Image _corner;
  Image _back;
  Image _scrl;
  Image[] introImages;
  Image[] logoImages;
  Image[] optionImages;
  Image[] menuImages;
  /**
   * Play speed 1 to 3, kept in the settings record; run() turns it into the frame period of play
   * page 6, and run_Options shows it as value speed_Mod - 1.
   */
  int speed_Mod;
  /**
   * Language index 0 to 5 chosen on the language or options screen; loadLangFile opens the
   * matching lang_ file.
   */
  int langSel;
  /**
   * ww and hh hold the canvas size read once in load; areaW and areaH are set to the same values.
   */
  int ww;
  int hh;
  int areaW;
  int areaH;
  /**
   * p1 to p4 are the left, top, right and bottom of the area, derived in load from half the canvas
   * size and half of areaW and areaH.
   */
  int p1;
  int p2;
  int p3;
  int p4;
  int half_ww;
  int half_hh;
  //last key pressed, -1000 when none
  int lastKey = -1000;
  /**
   * Copy of lastKey taken by dispatchKey before the key is handed on.
   */
  int key;
  /**
   * Setting a new value is how a screen hands over: on the next frame tick sees it differ from
   * oldmenu and starts the new screen at np -1.
   */
  int gmi;
  /**
   * gmi as seen on the previous tick; paint draws nothing while it differs from gmi.
   */
  int oldmenu = 0;
  /**
   * Screen that help and options return to, 4 from the main menu or 20 from the pause menu; it
   * also picks their layout (animated from np 0, or np 100 over the play picture).
   */
  int back_menu;
  int MenuPage;
  /**
   * Page that the fade page 7 switches to after three frames.
   */
  int nextPage;
  /**
   * MenuPage as seen on the previous tick; starting at -1 makes the first page count as a change,
   * and draw_Game draws nothing while the two differ.
   */
  int old_submenu = -1;
  int resumePage;
  //frames spent in the current state
  int stepFrames;
  /**
   * Frame counter for list and cursor animation. Keys set it to -1 so the next run step brings it
   * to 0, and the drawing methods treat 0, 1 and 2 onward as three phases.
   */
  int menuAnim;
  /**
   * Screens use -1 for loading, -2 for the resume step after showNotify, and 99 after a right soft
   * key as a request to go back.
   */
  int np;
  /**
   * np as seen on the previous tick; a change resets stepFrames.
   */
  int oldNp;
  /**
   * np saved by a right soft key before np becomes 99; screens whose default case restores it come
   * back to the same step.
   */
  int backNp;
  int savedNp;
  /**
   * Selection on screens without a list cursor: pause menu entry, options row, stage number, yes
   * or no answer from selectRange, or the debug stage.
   */
  int option;
  /**
   * Current text page, or on the options screen the index of the value shown for the selected row.
   */
  int page;
  /**
   * Cursor row in lists. Keys move it without bounds and the run step wraps it with (menu + n) %
   * n; while tutorial messages show, it holds the page of the current message.
   */
  int menu = 0;
  /**
   * Position in table 0 of the tutorial entry being shown; the entry picks the message layout and,
   * when below 10, the target the marker points at.
   */
  int tutorialIndex;
  /**
   * Counter shared by almost every drawing and loading step. tileRow, tileRowDouble and
   * fillStripes reset it, so none of them may be called inside a loop that counts with loop.
   */
  int loop;
  int loop2;
  int tmpx;
  int tmpy;
  /**
   * Camera and skill input during play: 0 normal, 1 direction keys steer the camera, 2 and 3 after
   * the first and second right soft key. A number key turns state 1 back into 0.
   */
  int skillState = 0;
  /**
   * Box of the current dialog or message; each screen sets it just before drawing it.
   */
  int box1_x;
  int box1_y;
  int box1_w;
  int box1_h;
  int count;
  int margin;
  /**
   * Number of lines in the result of the last wrapText stored in menutxt or textLines.
   */
  int lineCount;
  int pages;
  int linesPerPage;
  /**
   * Sound setting, 0 or 1; at 0 addSound drops every request.
   */
  int music;
  /**
   * Last requested track, -1 after stopMusic; setSound compares against it so a looping track
   * already requested is not started again.
   */
  int old_music = -1;
  /**
   * Track requested by addSound, played by playMusic in the same or next frame.
   */
  int toPlay = 99;
  /**
   * Offset of the main menu list below p2.
   */
  int menuTop;
  //key codes: fire, right soft key, left soft key and directions
  public static int KEY_FIRE = -5;
  public static int KEY_RIGHT_SOFT = -7;
  public static int KEY_LEFT_SOFT = -6;
  public static int KEY_UP = -1;
  public static int KEY_LEFT = -3;
  public static int KEY_RIGHT = -4;
  public static int KEY_DOWN = -2;
  /**
   * Stored inverted in the settings record (written as 0 when true). When true the language screen
   * is skipped, and setFont in load gets 3 instead of 6.
   */
  boolean disp_first_time;
  /**
   * Set by hideNotify and cleared by showNotify; while true run() skips frames and keeps calling
   * stopMusic.
   */
  boolean pause = false;
  /**
   * Input gate: dispatchKey throws keys away while it is false. Screens set it once they are ready
   * and clear it when a key moves them on, so a second key cannot act on a half-changed state.
   */
  boolean inputOpen = false;
  /**
   * redrawScreen, redrawPage and redrawMenu ask a draw method to rebuild a screen that is
   * otherwise drawn once; each draw method clears its flag after drawing.
   */
  boolean redrawScreen;
  boolean redrawPage;
  boolean redrawMenu;
  /**
   * Set when a tutorial entry is due; run_Game page 3 reads its text and clears it.
   */
  boolean tutorialPending;
  boolean soundPending = false;
  /**
   * Set false in load; it guards the star key and the debug page 12.
   */
  boolean cheatsEnabled;
  boolean soundLoop;
  /**
   * True until the main menu is first entered; only that visit slides the list items in.
   */
  boolean firstMenuVisit;
  /**
   * Set once run_Load has loaded the shared sprites and tables. This class only ever sets it, so
   * every later load jumps straight to the briefing or stage select.
   */
  boolean stageLoaded = false;
  /**
   * Three colour pairs. Play page 9 registers each pair with addColorSwap before loading the
   * result image, and drawResultBanner takes the first column for a failed stage and the second
   * for a cleared one.
   */
  int[][] resultColors = {{7864834, 8024}, {11931664, 1918349}, {15605792, 2715065}};
  /**
   * Positions of the 13 logo parts, changed frame by frame in placeLogoParts.
   */
  int[] logoX;
  int[] logoY;
  byte[] text1 = null;
  byte[] text2 = null;
  byte[] briefing;
  /**
   * Text list of the current screen, holding menu items, wrapped lines or option labels depending
   * on the screen; clearTexts drops it on every screen or page change.
   */
  byte[][] menutxt = null;
  byte[][] textLines = null;

  /**
   * Only registers the canvas and sets gmi 1; all resources are loaded later by load on the first
   * logo frame.
   */
  public GameCanvas(FreeRunningMidlet midlet)
  {
    parent = midlet;
    setFullScreenMode(true);
    Display.getDisplay(parent).setCurrent(this);
    // gmi 1 differs from oldmenu 0, so the first tick resets stepFrames to 0 and run_Game_Logo
    // calls load.
    gmi = 1;
  }

  /**
   * Copies the whole off-screen buffer at 0, 0; screens that prepared gr in their load step use it
   * to restore their fixed backdrop.
   */
  public final void drawBack(Graphics g)
  {
    data.drawImage(g, backBuffer, 0, 0, 20);
  }

  /**
   * Restores only the rectangle x, y, w, h from the buffer by clipping before drawBack and
   * resetting the clip after.
   */
  public final void fillBackground(Graphics g, int x, int y, int w, int h)
  {
    g.setClip(x, y, w, h);
    drawBack(g);
    data.resetClip(g);
  }

  /**
   * Same copy at an offset; draw_intro uses it with a y value from the frame table to shift the
   * backdrop.
   */
  public final void drawBackAt(Graphics g, int x, int y)
  {
    data.drawImage(g, backBuffer, x, y, 20);
  }

  //initialization
  public final void load()
  {
    // The store must exist before loadSlot(0) reads the settings record; if that record is
    // missing, the defaults below apply.
    save = new SaveStore();
    cheatsEnabled = false;
    if (!loadSlot(0))
    {
      music = 1;
      speed_Mod = 2;
      disp_first_time = false;
      langSel = 0;
    }
    // The area fills the whole canvas. Example: a 176 x 208 canvas gives half_ww 88 and half_hh
    // 104, so p1, p2, p3, p4 are 0, 0, 176, 208; with an odd width of 175, half_ww and areaW >> 1
    // are both 87, so p3 is 174.
    areaW = ww = getWidth();
    areaH = hh = getHeight();
    half_ww = ww >> 1;
    half_hh = hh >> 1;
    p1 = half_ww - (areaW >> 1);
    p2 = half_hh - (areaH >> 1);
    p3 = half_ww + (areaW >> 1);
    p4 = half_hh + (areaH >> 1);
    // The off-screen buffer has the canvas size, and gr draws into it.
    backBuffer = Image.createImage(ww, hh);
    gr = backBuffer.getGraphics();
    new Startup();
    data = new Renderer();
    sound = new SoundPlayer();
    map = new MapRenderer();
    game = new Actor();
    data.init(ww, hh, 2, -1000);
    data.allocBuffer(0, 5100, 65);
    data.allocBuffer(1, 3650, 1);
    loadLangFile(langSel); //load language file chosen by user
    System.gc();
    data.initFonts(3);
    loadImageSet("preload");
    // Font 0 is built from image 2 and font 1 from image 1 of the preload pack, and
    // disp_first_time picks the last argument.
    data.setFont(data.getImage(2), 0, disp_first_time ? 3 : 6);
    data.setFont(data.getImage(1), 1, disp_first_time ? 3 : 6);
    // These preload images stay referenced after closePack: _corner is drawn in the corners of
    // drawFrameBox and _back is tiled over the play picture.
    _small = data.getImage(0);
    _corner = data.getImage(4);
    _back = data.getImage(3);
    // _back and _scrl both come from image 3. _scrl is fetched while one colour swap is
    // registered, and the swap list is cleared right after, so later images load without it.
    data.setColorSwapCount(1);
    data.addColorSwap(0, 16777215);
    _scrl = data.getImage(3);
    data.clearColorSwaps();
    data.closePack();
    // map and game get this canvas only after data, the fonts and the area fields are ready.
    map.initCameraOffsets(this);
    game.attach(this);
    firstMenuVisit = true;
  }

  //main functions
  public final void run()
  {
    // A frame runs once more than t milliseconds have passed since the last one: 50 on the logo
    // and intro, 90 elsewhere, and during play (gmi 20, page 6) 90 + (2 - speed_Mod) * 30, which
    // is 120, 90 or 60 ms for speed 1, 2 or 3.
    long lastFrame = System.currentTimeMillis();
    while (true)
    {
      synchronized (this)
      {
        if (!pause)
        {
          try
          {
            int t;
            if (gmi != 1 && gmi != 2)
            {
              t = gmi == 20 && MenuPage == 6 ? 90 + (2 - speed_Mod) * 30 : 90;
            }
            else
            {
              t = 50;
            }
            long now = System.currentTimeMillis();
            if (now - lastFrame > t)
            {
              lastFrame = now;
              // The key is handled before tick, so it acts on the state shown by the last paint.
              dispatchKey();
              // While pausing or dismiss holds, screen logic freezes but keys still arrive, and a
              // confirm key is what clears either flag.
              if (!pausing && !dismiss)
              {
                tick();
              }
              // At most one requested track starts per frame.
              playMusic();
              repaint();
              // serviceRepaints waits for paint to finish, so logic and drawing never overlap
              // within a frame.
              serviceRepaints();
              // Menus and play yield for 10 ms after each frame; logo and intro do not.
              if (gmi != 1 && gmi != 2)
              {
                idle(10L);
              }
            }
          }
          catch (Exception exception)
          {
          }
        }
        // The empty catch above swallows any exception from a frame so the loop keeps running.
        // While paused, stopMusic is called on every pass.
        if (pause)
        {
          stopMusic();
        }
      }
    }
  }

  /**
   * Sleeps the calling thread; an interrupt just ends the sleep early.
   */
  public final void idle(long i)
  {
    try
    {
      Thread.sleep(i);
    }
    catch (InterruptedException e)
    {
    }
  }

  /**
   * Stops sound and sets pause; run() skips frames until showNotify clears it.
   */
  protected final void hideNotify()
  {
    stopMusic();
    pause = true;
  }

  /**
   * Arranges a full redraw for the screen being resumed. Menu-like screens park np at -2 with the
   * old value in savedNp; each run_* restores it on the next frame and sets its redraw flag.
   * During play most pages switch to the pause menu (page 8) and remember the page in resumePage.
   */
  protected final void showNotify()
  {
    switch (gmi)
    {
      // The intro resumes by requesting its track again.
      case 2:
        addSound(5, false);
        break;
      case 3:
      case 4:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 15:
      case 16:
      case 25:
      case 33:
      case 34:
        savedNp = np;
        np = -2;
        break;
      case 20:
        switch (MenuPage)
        {
          case 0:
          case 1:
          case 4:
          case 5:
          case 7:
            resumePage = MenuPage;
            MenuPage = 8;
            break;
          // Tutorial messages stay where they were and are only redrawn.
          case 3:
            redrawMenu = true;
            break;
          case 6:
            resumePage = MenuPage;
            MenuPage = 8;
            redrawPage = true;
            break;
          // Pause, cleared, failed and quit pages stay open and are redrawn.
          case 8:
          case 9:
          case 10:
          case 11:
            redrawPage = true;
            break;
          default:
            break;
        }
        break;
      case 22:
        redrawScreen = true;
        break;
      default:
        break;
    }
    //give system the okay to resume
    pause = false;
  }

  /**
   * Keeps only the latest key code. dispatchKey reads it once per frame, so earlier presses within
   * the same frame are lost.
   */
  protected final void keyPressed(int k)
  {
    lastKey = k;
  }

  /**
   * Skips a looping request for the track already requested, so run_Game can call it every frame
   * without restarting the music; one-shot requests always go through.
   */
  public final void setSound(int track, boolean loop)
  {
    if (old_music == track && loop)
    {
      return;
    }
    addSound(track, loop);
  }

  /**
   * Stores the request for playMusic; with music 0 nothing is stored. old_music is updated here,
   * before the track has actually started.
   */
  public final void addSound(int track, boolean loop)
  {
    if (music == 0)
    {
      return;
    }
    soundPending = true;
    toPlay = track;
    soundLoop = loop;
    old_music = track;
  }

  /**
   * Clears old_music so the next setSound of the same looping track is honoured. The null check
   * covers calls from hideNotify before load has created sound.
   */
  public final void stopMusic()
  {
    soundLoop = false;
    old_music = -1;
    if (sound != null)
    {
      sound.stop();
    }
  }

  private void playMusic()
  {
    // The request plays once and is then cleared, with the looping flag passed along.
    if (soundPending)
    {
      sound.play(toPlay, soundLoop);
      soundPending = false;
    }
  }

  /**
   * Hands the pending key to the current screen's handler and then clears it. While input is
   * closed (inputOpen false) the key is thrown away, not kept for later.
   */
  private void dispatchKey()
  {
    if (!inputOpen)
    {
      lastKey = -1000;
      return;
    }
    if (lastKey == -1000)
    {
      return;
    }
    key = lastKey;
    switch (gmi)
    {
      case 1:
        inputOpen = true;
        // Throughout the game the 5 key confirms, together with fire and the left soft key.
        if (key != KEY_LEFT_SOFT && key != KEY_FIRE && key != KEY_NUM5)
        {
          break;
        }
        // A confirm key ends the paused view of the logo; menuImages is released because
        // drawPaused loaded it.
        dismiss = false;
        menuImages = null;
        break;
      case 2:
        keyIntro(key);
        break;
      case 3:
        keyLanguage(key);
        break;
      case 4:
        keyMenu(key);
        break;
      case 6:
        keyMenu(key);
        break;
      case 7:
        keyChallengeMenu(key);
        break;
      case 8:
        keyHelp(key);
        break;
      case 9:
        keyOptions(key);
        break;
      case 10:
        keyHelp(key);
        break;
      // gmi 11 has no handler, so the key is just consumed.
      case 11:
        inputOpen = true;
        break;
      case 15:
        keyPagedText(key);
        break;
      case 16:
        keyBriefing(key);
        break;
      // On the two loading screens a confirm key ends the paused view the same way.
      case 17:
      case 21:
        inputOpen = true;
        if (key != KEY_LEFT_SOFT && key != KEY_FIRE && key != KEY_NUM5)
        {
          break;
        }
        loadPaused = false;
        menuImages = null;
        break;
      case 20:
        handleInGameKey(key);
        break;
      case 22:
        keyBriefing(key);
        break;
      case 25:
        keyPagedText(key);
        break;
      case 33:
        keyStory(key);
        break;
      case 34:
        keyStageSelect(key);
        break;
      default:
        break;
    }
    // The key is consumed whether or not the handler used it.
    lastKey = -1000;
  }

  /* STATE MANAGEMENT METHODS */
  private void tick()
  {
    // stepFrames grows each tick and is reset below on any change of screen, page or step, so
    // run_* and draw_* methods can test it for 0 on the first frame of a state.
    stepFrames++;
    // A new screen starts at np -1 with input closed and the previous screen's texts released;
    // each run_* method does its loading in case -1.
    if (gmi != oldmenu)
    {
      stepFrames = 0;
      np = -1;
      oldmenu = gmi;
      inputOpen = false;
      clearTexts();
      System.gc();
    }
    // A page change during play also clears the texts, so each page loads its own when stepFrames
    // is 0.
    if (MenuPage != old_submenu)
    {
      stepFrames = 0;
      old_submenu = MenuPage;
      clearTexts();
      System.gc();
    }
    // stepFrames starts from 0 again whenever np changes. A step that waits for stepFrames == 3
    // therefore counts frames spent in that step.
    if (np != oldNp)
    {
      stepFrames = 0;
      oldNp = np;
    }
    // Exactly one run_* method runs per tick; gmi 5 and 11 have no logic.
    switch (gmi)
    {
      case 1:
        run_Game_Logo();
        return;
      case 2:
        run_intro();
        return;
      case 3:
        run_Language();
        return;
      case 4:
        run_Main_Menu();
        return;
      case 5:
        return;
      case 6:
        run_Mode_Menu();
        return;
      case 7:
        run_Challenge_Menu();
        return;
      case 8:
        run_Help();
        return;
      case 9:
        run_Options();
        return;
      case 10:
        run_About();
        return;
      case 11:
        return;
      case 15:
        run_Prologue();
        return;
      case 16:
        run_Briefing();
        return;
      case 17:
        run_Stage_Load();
        return;
      case 20:
        run_Game();
        return;
      case 21:
        run_Load();
        return;
      case 22:
        run_Result();
        return;
      case 25:
        run_Ending();
        break;
      case 33:
        run_Story_Menu();
        return;
      case 34:
        run_Stage_Select();
        return;
      default:
        break;
    }
  }

  protected final void paint(Graphics g)
  {
    // Nothing is drawn between a gmi change and the tick that resets for it, so no draw_* method
    // runs before its screen's step -1.
    if (gmi != oldmenu)
    {
      return;
    }
    switch (gmi)
    {
      // Cases 1 and 11 leave the switch and draw through draw_Game_Logo.
      case 1:
        break;
      case 2:
        draw_intro(g);
        return;
      case 3:
        draw_Language(g);
        return;
      case 4:
        draw_Main_Menu(g);
        return;
      case 5:
        return;
      case 6:
        draw_Mode_Menu(g);
        return;
      case 7:
        draw_Challenge_Menu(g);
        return;
      case 8:
        draw_Help(g);
        return;
      case 9:
        draw_Options(g);
        return;
      case 10:
        draw_About(g);
        return;
      case 11:
        // gmi 11 has no logic step, so paint is where its input opens.
        inputOpen = true;
        drawPaused(g);
        break;
      case 15:
        draw_Paged_Text(g);
        return;
      case 16:
        draw_Briefing(g);
        return;
      case 17:
        draw_Stage_Load(g);
        return;
      case 20:
        draw_Game(g);
        return;
      case 21:
        draw_Load(g);
        return;
      case 22:
        draw_Result(g);
        return;
      case 25:
        draw_Ending(g);
        return;
      case 33:
        draw_Story_Menu(g);
        return;
      case 34:
        draw_Stage_Select(g);
        return;
      default:
        return;
    }
    draw_Game_Logo(g);
  }

  /**
   * Writes one of three records: 0 the settings into "a" (music, speed_Mod, langSel, then
   * disp_first_time), 1 the story progress into "b" (level, score), 2 the best stage-select level
   * into "c". loadSlot reads the same fields in the same order, so both methods must change
   * together; any other value writes nothing.
   */
  public final void saveSlot(int a)
  {
    if (a == 0)
    {
      if (save.open("a", true))
      {
        save.writeInt(music);
        save.writeInt(speed_Mod);
        save.writeInt(langSel);
        // Stored as 0 when true; loadSlot turns 0 back into true.
        save.writeInt(disp_first_time ? 0 : 1);
        save.close();
        return;
      }
    }
    else if (a == 1)
    {
      if (save.open("b", true))
      {
        save.writeInt(game.level);
        save.writeInt(game.players[0].score);
        save.close();
        return;
      }
    }
    else
    {
      if (a == 2 && save.open("c", true))
      {
        save.writeInt(game.players[0].bestLevel);
        save.close();
      }
    }
  }

  /**
   * Returns false and leaves the fields unchanged when the record cannot be opened; callers then
   * apply their own defaults, such as music 1 and speed 2 in load or best level 19 in
   * run_Stage_Select.
   */
  public final boolean loadSlot(int a)
  {
    boolean b = false;
    if (a == 0)
    {
      if (save.open("a", false))
      {
        music = save.readInt();
        speed_Mod = save.readInt();
        langSel = save.readInt();
        disp_first_time = save.readInt() == 0;
        b = true;
        save.close();
      }
    }
    else if (a == 1)
    {
      if (save.open("b", false))
      {
        game.level = save.readInt();
        game.players[0].score = save.readInt();
        b = true;
        save.close();
      }
    }
    else
    {
      if (a == 2 && save.open("c", false))
      {
        game.players[0].bestLevel = save.readInt();
        b = true;
        save.close();
      }
    }
    return b;
  }

  /**
   * Tells whether a record opens for reading, without reading from it.
   */
  public final boolean hasSlot(int a)
  {
    boolean d = false;
    if (a == 0)
    {
      if (save.open("a", false))
      {
        d = true;
        save.close();
      }
    }
    else if (a == 1)
    {
      if (save.open("b", false))
      {
        d = true;
        save.close();
      }
    }
    else
    {
      if (a == 2 && save.open("c", false))
      {
        d = true;
        save.close();
      }
    }
    return d;
  }

  /**
   * The first frame does the whole one-time initialisation. The logo then plays for 24 frames
   * (stepFrames 0 to 23, at least 1.2 s at 50 ms each) before the intro starts.
   */
  public final void run_Game_Logo()
  {
    if (stepFrames == 0)
    {
      // load must come first because loadLogo reads its pack through data, which load creates.
      load();
      loadLogo();
    }
    placeLogoParts(stepFrames);
    if (stepFrames > 23)
    {
      unloadLogo();
      gmi = 2;
    }
  }

  public final void draw_Game_Logo(Graphics g)
  {
    if (dismiss)
    {
      drawPaused(g);
      return;
    }
    drawLogo(g);
  }

  /**
   * A confirm key first ends the paused view and requests the intro track again; otherwise it
   * skips the intro with np 99, which run_intro's default case turns into the language screen.
   */
  public final void keyIntro(int k)
  {
    if (k == KEY_LEFT_SOFT || k == KEY_FIRE || k == KEY_NUM5)
    {
      if (pausing)
      {
        pausing = false;
        addSound(5, false);
        return;
      }
      np = 99;
    }
  }

  /**
   * np -1 loads the images and renders the backdrop; np 0 plays the scripted frames drawn by
   * draw_intro; np 1 blinks a message for 20 frames; 99 (default) leaves for the language screen.
   */
  public final void run_intro()
  {
    // The intro is frozen while paused.
    if (pausing)
    {
      return;
    }
    switch (np)
    {
      case -1:
      {
        // The data pack is opened for the frame table that draw_intro reads every frame.
        loadDataFile();
        data.loadBank(4, 0);
        loadImageSet("intro");
        // introImages holds the 21 intro images and, at index 21, the first menu image used as the
        // backdrop tile.
        introImages = new Image[22];
        loop = 0;
        while (loop < 21)
        {
          introImages[loop] = data.getImage(loop);
          loop++;
        }
        data.closePack();
        loadImageSet("menu");
        introImages[loop] = data.getImage(0);
        data.closePack();
        //tile the intro background into the off-screen buffer
        loop = 0;
        while (loop < hh)
        {
          loop2 = 0;
          while (loop2 < ww)
          {
            data.drawImage(gr, introImages[21], loop2, loop, 20);
            loop2 += introImages[21].getWidth();
          }
          loop += introImages[21].getHeight();
        }
        // The fixed bottom row is drawn once into the buffer at p2 + 211, so every drawBack
        // restores it.
        data.drawImage(gr, introImages[0], p1, p2 + 211, 36);
        data.drawImage(gr, introImages[1], p1 + introImages[0].getWidth(), p2 + 211, 36);
        data.drawImage(gr, introImages[2], p3, p2 + 211, 40);
        // Input opens only in step 0, so the intro cannot be skipped while it loads.
        np = 0;
        addSound(5, false);
        return;
      }
      case 0:
        inputOpen = true;
        return;
      case 1:
        // stepFrames is 0 on the first frame after draw_intro switched to np 1.
        if (stepFrames == 0)
        {
          // HUD and message are prepared once when step 1 begins; draw_intro then blinks text1
          // over the buffer.
          drawHud(gr, 38);
          text1 = loadText(18);
        }
        // blinkFrames counts the frames of this step; case 2 sets it back to 0.
        blinkFrames++;
        // At the 50 ms intro frame period, 20 frames take more than one second.
        if (blinkFrames == 20)
        {
          np = 2;
          return;
        }
        break;
      case 2:
        blinkFrames = 0;
        // np 99 reaches the default case on the next tick.
        np = 99;
        return;
      default:
        // Leaving the intro stops its music and drops its images before the language screen.
        stopMusic();
        introImages = null;
        gmi = 3;
        break;
    }
  }

  /**
   * Draws intro frame stepFrames from table entry stepFrames, one entry per frame counted from 0.
   * The first value picks the background; after it come triples of image, x offset from the centre
   * and y offset from the top.
   */
  public final void draw_intro(Graphics g)
  {
    if (pausing)
    {
      drawPaused(g);
      return;
    }
    switch (np)
    {
      case 0:
      {
        data.loadTable(stepFrames, 0);
        count = 0;
        // The first value picks the backdrop: 30 the buffer with the frame images, 40 the buffer
        // shifted to the y given in the next value (which count++ then skips), 50 also tiles
        // _scrl, 70 fills with 0 and tiles _scrl, 80 fills with 0, 90 fills with 16777215, and any
        // other value draws no backdrop.
        switch (data.table[0][count])
        {
          case 30:
            drawBack(g);
            data.drawImage(g, introImages[13], p1, p2, 20);
            data.drawImage(g, introImages[12], half_ww, p4, 33);
            break;
          case 40:
            drawBackAt(g, p1, data.table[0][count + 1]);
            data.drawImage(g, introImages[13], p1, p2, 20);
            data.drawImage(g, introImages[12], half_ww, p4, 33);
            count++;
            break;
          case 50:
            drawBack(g);
            data.drawImage(g, introImages[13], p1, p2, 20);
            data.drawImage(g, introImages[12], half_ww, p4, 33);
            tileBackground(g, _scrl);
            break;
          case 70:
            data.fillScreen(g, 0);
            tileBackground(g, _scrl);
            break;
          case 80:
            data.fillScreen(g, 0);
            break;
          case 90:
            data.fillScreen(g, 16777215);
            break;
          default:
            break;
        }
        // count now points at the first triple.
        count++;
        //entries of image id, x and y until the end mark; 60 ends the intro
        while (data.table[0][count] != data.endMarker)
        {
          data.drawImage(g, introImages[data.table[0][count]], half_ww + data.table[0][count + 1],
                         p2 + data.table[0][count + 2], 20);
          count += 3;
          if (data.table[0][count] == 60)
          {
            // np changes here during paint; the next tick sees the change and resets stepFrames.
            np = 1;
            break;
          }
        }
        drawSoftKey(g, 2, KEY_LEFT_SOFT, 1);
        return;
      }
      case 1:
        drawBack(g);
        // text1 shows on two of every four frames: stepFrames 0 and 1 shown, 2 and 3 hidden.
        if (stepFrames % 4 < 2)
        {
          data.drawText(g, text1, half_ww, half_hh, 3, 1);
        }
        break;
      default:
        break;
    }
  }

  /**
   * Fills the area with two-colour stripes, then a header band 10 + fontH[1] high in colour 0 with
   * txt centred on it, then a border of four one-pixel rectangles in two colours; run_Language
   * draws it once into the buffer.
   */
  public final void draw_Text_Box(Graphics g, byte[] txt)
  {
    fillStripes(g, p1, p2, ww, hh, 3223857, 4868682);
    data.fillRect(g, p1, p2, ww, 7 + data.fontH[1] + 3, 0);
    data.drawText(g, txt, half_ww, p2 + 2 + 2 + 3, 17, 1);
    g.setColor(0);
    g.drawRect(p1, p2, ww - 1, hh - 1);
    g.drawRect(p1 + 1, p2 + 1, ww - 3, hh - 3);
    g.setColor(6513507);
    g.drawRect(p1 + 2, p2 + 2, ww - 5, hh - 5);
    g.drawRect(p1 + 3, p2 + 3, ww - 7, hh - 7);
  }

  /**
   * This screen appears only when disp_first_time is false and the settings record does not exist;
   * otherwise step -1 goes straight to the main menu.
   */
  public final void run_Language()
  {
    switch (np)
    {
      case -2:
        redrawMenu = true;
        np = 0;
        return;
      case -1:
        if (!disp_first_time && !hasSlot(0))
        {
          // Entry 0 is the title drawn into the buffer and entries 1 onward are the languages, so
          // the list has menutxt.length - 1 rows.
          menutxt = loadTextArray(7);
          draw_Text_Box(gr, menutxt[0]);
          drawSoftKey(gr, 4, KEY_LEFT_SOFT, 1);
          menu = langSel;
          redrawMenu = true;
          np++;
          return;
        }
        gmi = 4;
        return;
      case 0:
        // Wraps menu into 0 to n - 1 with n = menutxt.length - 1; with 7 entries, up from row 0
        // gives menu -1 and (-1 + 6) % 6 = 5.
        menu = (menu + (menutxt.length - 1)) % (menutxt.length - 1);
        inputOpen = true;
        return;
      case 1:
        // The chosen language takes effect at once and is saved with the other settings.
        langSel = menu;
        loadLangFile(langSel);
        System.gc();
        saveSlot(0);
        gmi = 4;
        return;
      default:
        // np 99 from a right soft key ends up here and returns to the step saved in backNp, so on
        // this screen the key has no lasting effect.
        np = backNp;
        return;
    }
  }

  public final void draw_Language(Graphics g)
  {
    switch (np)
    {
      case 0:
        if (redrawMenu)
        {
          drawBack(g);
          // Rows are 15 pixels apart and the list starts 45 pixels above the middle of the space
          // below the header. Example: header 22 and hh 208 give tmpy = 22 + 93 - 45 = 70.
          loop2 = 7 + data.fontH[1] + 3;
          tmpy = p2 + loop2 + (hh - loop2) / 2 - 45;
          drawHighlight(g, 20721, p1 + 4, tmpy + menu * 15, ww - 8);
          loop = 0;
          while (loop < menutxt.length - 1)
          {
            data.drawText(g, menutxt[loop + 1], half_ww, tmpy + 7 + loop * 15, 3, 1);
            loop++;
          }
          redrawMenu = false;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Steps 0 to 4 advance one per frame while draw_Main_Menu slides the panel in, 5 and 6 bring in
   * the items, 7 waits for a key, 8 and 9 flash the chosen row, 10 to 12 slide the panel out, and
   * 13 opens screen 6 + menu; row 5 instead asks whether to exit (np 20).
   */
  public final void run_Main_Menu()
  {
    switch (np)
    {
      case -2:
        redrawMenu = true;
        np = savedNp;
        return;
      case -1:
      {
        loadImageSet("menu");
        menuImages = new Image[8];
        loop = 0;
        while (loop < 8)
        {
          menuImages[loop] = data.getImage(loop);
          loop++;
        }
        data.closePack();
        menutxt = loadTextArray(8);
        // count is the row count used to wrap menu.
        count = menutxt.length;
        menu = 0;
        np = 0;
        menuTop = 67;
        return;
      }
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 10:
      case 11:
      case 12:
        np++;
        return;
      // Only the first visit slides the items in; later visits set menuAnim past length + 3 so
      // step 6 ends at once.
      case 5:
        if (firstMenuVisit)
        {
          menuAnim = 0;
          np++;
          firstMenuVisit = false;
          return;
        }
        np++;
        menuAnim = menutxt.length + 3;
        return;
      case 6:
        if (menuAnim > menutxt.length + 3)
        {
          redrawMenu = true;
          np++;
          return;
        }
        menuAnim++;
        return;
      case 7:
        menuAnim++;
        // Wraps menu after keyMenu moved it: -1 becomes count - 1 and count becomes 0.
        menu = (menu + count) % count;
        inputOpen = true;
        // The cursor goes through menuAnim 0, 1 and 2 before the picture stops being redrawn.
        if (menuAnim > 2)
        {
          redrawMenu = false;
          return;
        }
        break;
      case 8:
        // The confirmed row restarts the cursor animation so step 9 can flash it.
        menuAnim = -1;
        np++;
        menu = (menu + count) % count;
        return;
      case 9:
        menuAnim++;
        if (menuAnim > 2)
        {
          redrawMenu = false;
          // Any row but 5 goes on to close the menu.
          if (menu != 5)
          {
            np++;
            return;
          }
          text2 = loadText(5);
          // The exit question box is 9/11 of the width, 176 / 11 * 9 = 144 for example, centred
          // horizontally and placed around the middle of the space above the footer image.
          box1_w = ww / 11 * 9;
          textLines = data.wrapText(text2, box1_w - data.fontW[1] * 2, (data.fontH[1] + 5) * (lineCount + 1), data.fontW[1],
                                data.fontH[1], 5);
          lineCount = textLines.length;
          box1_h = 19 + (data.fontH[1] + 5) * (lineCount + 1);
          box1_x = half_ww - box1_w / 2;
          margin = (hh - 64 - menuImages[2].getHeight()) / 2;
          box1_y = hh - menuImages[2].getHeight() - margin - box1_h / 2;
          // text2 is the line drawn below the wrapped question.
          text2 = loadText(26);
          np = 20;
          redrawMenu = true;
          return;
        }
        break;
      case 13:
        menuImages = null;
        // Rows map to screens: 0 mode menu (6), 1 challenges (7), 2 help (8), 3 options (9), 4
        // about (10); back_menu 4 makes help and options return here.
        gmi = 6 + menu;
        back_menu = 4;
        return;
      case 20:
        inputOpen = true;
        return;
      // Reached after NUM2 on the exit question; the list comes back with a full redraw.
      case 30:
        np = 7;
        redrawMenu = true;
        break;
      default:
        break;
    }
  }

  public final void draw_Main_Menu(Graphics g)
  {
    switch (np)
    {
      case 0:
        fillStripes(g, 0, 0, ww, hh, 0, 2763306);
        return;
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
        // Steps 1 to 5 slide the panel in: step min(np, 4), with foot step 0 for np 1 and 2, 1 for
        // np 3 and 2 from np 4.
        drawMenuPanel(g, menuImages[4], menuImages[0], menuImages[1], menuImages[2], np <= 4 ? np : 4,
                      np <= 2 ? 0 : np == 3 ? 1 : 2, true, null);
        return;
      case 6:
        drawMenuPanel(g, menuImages[4], menuImages[0], menuImages[1], menuImages[2], 4, 2, true, null);
        drawListItems(g, p2 + menuTop, count, menutxt, menuAnim, true);
        return;
      case 7:
        if (redrawMenu)
        {
          drawMenuPanel(g, menuImages[4], menuImages[0], menuImages[1], menuImages[2], 4, 2, true, null);
          drawMenuList(g, menuImages[5], menuImages[6], menuImages[7], p2 + menuTop, menu, count, menutxt, true,
                       menuAnim);
          drawSoftKey(g, 4, KEY_LEFT_SOFT, 1);
          return;
        }
        break;
      case 9:
        if (redrawMenu)
        {
          drawMenuPanel(g, menuImages[4], menuImages[0], menuImages[1], menuImages[2], 4, 2, true, null);
          drawMenuList(g, menuImages[5], menuImages[6], menuImages[7], p2 + menuTop, menu, count, menutxt, false,
                       menuAnim);
          return;
        }
        break;
      case 10:
        // Steps 10 and 11 play the panel backwards (3, then 1) while the list stays.
        drawMenuPanel(g, menuImages[4], menuImages[0], menuImages[1], menuImages[2], 3, 1, true, null);
        drawMenuList(g, menuImages[5], menuImages[6], menuImages[7], p2 + menuTop, menu, count, menutxt, false,
                     menuAnim);
        return;
      case 11:
        drawMenuPanel(g, menuImages[4], menuImages[0], menuImages[1], menuImages[2], 1, 0, true, null);
        drawMenuList(g, menuImages[5], menuImages[6], menuImages[7], p2 + menuTop, menu, count, menutxt, false,
                     menuAnim);
        return;
      case 12:
        fillStripes(g, 0, 0, ww, hh, 0, 2763306);
        return;
      case 20:
        if (redrawMenu)
        {
          drawMenuPanel(g, menuImages[4], menuImages[0], menuImages[1], menuImages[2], 4, 2, true, null);
          drawListItems(g, p2 + menuTop, count, menutxt, 0, false);
          drawFrameBox(g, box1_x, box1_y, box1_w, box1_h);
          tmpy = box1_y + 12;
          loop = 0;
          while (loop < lineCount)
          {
            data.drawText(g, textLines[loop], half_ww, tmpy, 17, 1);
            tmpy += data.fontH[1] + 5;
            loop++;
          }
          data.drawText(g, text2, half_ww, tmpy, 17, 1);
          redrawMenu = false;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Same frame-by-frame steps as the main menu with three rows whose items appear without sliding;
   * step 13 leaves for the story menu (33), the stage select via the loader with level 19, or back
   * to the main menu.
   */
  public final void run_Mode_Menu()
  {
    switch (np)
    {
      case -2:
        redrawMenu = true;
        np = savedNp;
        return;
      case -1:
      {
        loadImageSet("menu");
        menuImages = new Image[7];
        menuImages[0] = data.getImage(0);
        menuImages[1] = data.getImage(1);
        menuImages[2] = data.getImage(2);
        menuImages[3] = data.getImage(3);
        menuImages[4] = data.getImage(5);
        menuImages[5] = data.getImage(6);
        menuImages[6] = data.getImage(7);
        data.closePack();
        menutxt = new byte[4][];
        // The title must be read first: loadText(11) opens table 11 and the next two readText
        // calls take its following entries, while loadText(1) then opens another table for the
        // last item.
        menutxt[3] = loadText(11);
        menutxt[0] = data.readText(1);
        menutxt[1] = data.readText(1);
        menutxt[2] = loadText(1);
        menu = 0;
        redrawMenu = true;
        np++;
        return;
      }
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 9:
      case 10:
      case 11:
      case 12:
        np++;
        return;
      case 6:
        menuAnim++;
        menu = (menu + 3) % 3;
        inputOpen = true;
        if (menuAnim > 2)
        {
          redrawMenu = false;
          return;
        }
        break;
      case 7:
        if (menu == 1 && !loadSlot(1))
        {
          game.level = 0;
        }
        menuAnim = -1;
        np++;
        return;
      case 8:
        menuAnim++;
        menu = (menu + 3) % 3;
        if (menuAnim > 2)
        {
          redrawMenu = false;
          np++;
          return;
        }
        break;
      case 13:
        menuImages = null;
        switch (menu)
        {
          case 0:
            gmi = 33;
            break;
          case 1:
            // Level 19 makes run_Load go on to stage select (gmi 34) instead of the briefing.
            game.level = 19;
            gmi = 21;
            break;
          case 2:
            gmi = 4;
            break;
          default:
            break;
        }
        return;
      default:
        np = backNp;
        break;
    }
  }

  public final void draw_Mode_Menu(Graphics g)
  {
    switch (np)
    {
      case 0:
        fillStripes(g, 0, 0, ww, hh, 0, 2763306);
        return;
      case 1:
      case 2:
      case 3:
      case 4:
        drawMenuPanel(g, menuImages[3], menuImages[0], menuImages[1], menuImages[2], np,
                      np <= 2 ? 0 : np == 3 ? 1 : 2, false, menutxt[3]);
        return;
      case 5:
        drawMenuPanel(g, menuImages[3], menuImages[0], menuImages[1], menuImages[2], 4, 2, false, menutxt[3]);
        drawListItems(g, p2 + 87, 3, menutxt, menuAnim, false);
        return;
      case 6:
        if (redrawMenu)
        {
          drawMenuPanel(g, menuImages[3], menuImages[0], menuImages[1], menuImages[2], 4, 2, false, menutxt[3]);
          drawMenuList(g, menuImages[4], menuImages[5], menuImages[6], p2 + 87, menu, 3, menutxt, true, menuAnim);
          drawSoftKey(g, 4, KEY_LEFT_SOFT, 1);
          return;
        }
        break;
      case 8:
        if (redrawMenu)
        {
          drawMenuPanel(g, menuImages[3], menuImages[0], menuImages[1], menuImages[2], 4, 2, false, menutxt[3]);
          drawMenuList(g, menuImages[4], menuImages[5], menuImages[6], p2 + 87, menu, 3, menutxt, false, menuAnim);
          return;
        }
        break;
      case 10:
        drawMenuPanel(g, menuImages[3], menuImages[0], menuImages[1], menuImages[2], 3, 1, false, menutxt[3]);
        drawMenuList(g, menuImages[4], menuImages[5], menuImages[6], p2 + 87, menu, 3, menutxt, false, menuAnim);
        return;
      case 11:
        drawMenuPanel(g, menuImages[3], menuImages[0], menuImages[1], menuImages[2], 1, 0, false, menutxt[3]);
        drawMenuList(g, menuImages[4], menuImages[5], menuImages[6], p2 + 87, menu, 3, menutxt, false, menuAnim);
        return;
      case 12:
        fillStripes(g, 0, 0, ww, hh, 0, 2763306);
        break;
      default:
        break;
    }
  }

  /**
   * Up and down move the cursor only in step 6; a confirm key advances np in any step with open
   * input, which also closes the locked-challenge message (20 to 21).
   */
  public final void keyChallengeMenu(int k)
  {
    if (np == 6)
    {
      if (k != KEY_UP && k != KEY_NUM2)
      {
        if (k == KEY_DOWN || k == KEY_NUM8)
        {
          menu++;
          menuAnim = -1;
          redrawMenu = true;
        }
      }
      else
      {
        menu--;
        menuAnim = -1;
        redrawMenu = true;
      }
    }
    if (k == KEY_LEFT_SOFT || k == KEY_FIRE || k == KEY_NUM5)
    {
      inputOpen = false;
      np++;
      redrawMenu = true;
      addSound(3, false);
    }
  }

  /**
   * Five rows: rows 0 to 3 load challenge level 15 + menu, row 4 returns to the main menu.
   */
  public final void run_Challenge_Menu()
  {
    switch (np)
    {
      case -2:
        redrawMenu = true;
        np = savedNp;
        return;
      case -1:
      {
        loadImageSet("menu");
        menuImages = new Image[7];
        menuImages[0] = data.getImage(0);
        menuImages[1] = data.getImage(1);
        menuImages[2] = data.getImage(2);
        menuImages[3] = data.getImage(3);
        menuImages[4] = data.getImage(5);
        menuImages[5] = data.getImage(6);
        menuImages[6] = data.getImage(7);
        data.closePack();
        menutxt = new byte[6][];
        // Title first, then four entries of table 13 for rows 0 to 3, then the back item from
        // table 1.
        menutxt[5] = loadText(13);
        menutxt[0] = data.readText(1);
        menutxt[1] = data.readText(1);
        menutxt[2] = data.readText(1);
        menutxt[3] = data.readText(1);
        menutxt[4] = loadText(1);
        menu = 0;
        redrawMenu = true;
        np++;
        return;
      }
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 9:
      case 10:
      case 11:
      case 12:
        np++;
        return;
      case 6:
        menuAnim++;
        menu = (menu + 5) % 5;
        inputOpen = true;
        if (menuAnim > 2)
        {
          redrawMenu = false;
          return;
        }
        break;
      case 7:
        menuAnim = -1;
        np++;
        return;
      case 8:
        menuAnim++;
        menu = (menu + 5) % 5;
        if (menuAnim > 2)
        {
          redrawMenu = false;
          // Rows 1 to 3 need story progress, and row 0 is always open.
          if (menu >= 1 && menu <= 3)
          {
            // Without a story record the level counts as 0, so rows 1 to 3 stay locked.
            if (!loadSlot(1))
            {
              game.level = 0;
            }
            //challenges unlock with story progress
            if (menu == 1 && game.level >= 2 || menu == 2 && game.level >= 4 || menu == 3 && game.level >= 7)
            {
              np++;
              return;
            }
            // A locked row shows a centred message box until a confirm key.
            text1 = loadText(40);
            box1_w = ww / 11 * 9;
            textLines = data.wrapText(text1, box1_w - data.fontW[1] * 2, (data.fontH[1] + 5) * lineCount, data.fontW[1],
                                  data.fontH[1], 5);
            lineCount = textLines.length;
            box1_h = 19 + (data.fontH[1] + 5) * lineCount;
            box1_x = half_ww - box1_w / 2;
            box1_y = half_hh - box1_h / 2;
            redrawMenu = true;
            np = 20;
            return;
          }
          np++;
          return;
        }
        break;
      case 13:
        menuImages = null;
        if (menu <= 3)
        {
          // Row 2, for example, loads level 17.
          game.level = 15 + menu;
          gmi = 21;
          return;
        }
        gmi = 4;
        return;
      case 20:
        inputOpen = true;
        return;
      case 21:
        np = 6;
        redrawMenu = true;
        break;
      default:
        break;
    }
  }

  public final void draw_Challenge_Menu(Graphics g)
  {
    switch (np)
    {
      case 0:
        fillStripes(g, 0, 0, ww, hh, 0, 2763306);
        return;
      case 1:
      case 2:
      case 3:
      case 4:
        drawMenuPanel(g, menuImages[3], menuImages[0], menuImages[1], menuImages[2], np,
                      np <= 2 ? 0 : np == 3 ? 1 : 2, false, menutxt[5]);
        return;
      case 5:
        drawMenuPanel(g, menuImages[3], menuImages[0], menuImages[1], menuImages[2], 4, 2, false, menutxt[5]);
        drawListItems(g, p2 + 67, 5, menutxt, menuAnim, false);
        return;
      case 6:
        if (redrawMenu)
        {
          drawMenuPanel(g, menuImages[3], menuImages[0], menuImages[1], menuImages[2], 4, 2, false, menutxt[5]);
          drawMenuList(g, menuImages[4], menuImages[5], menuImages[6], p2 + 67, menu, 5, menutxt, true, menuAnim);
          drawSoftKey(g, 4, KEY_LEFT_SOFT, 1);
          return;
        }
        break;
      case 8:
        if (redrawMenu)
        {
          drawMenuPanel(g, menuImages[3], menuImages[0], menuImages[1], menuImages[2], 4, 2, false, menutxt[5]);
          drawMenuList(g, menuImages[4], menuImages[5], menuImages[6], p2 + 67, menu, 5, menutxt, false, menuAnim);
          return;
        }
        break;
      case 10:
        drawMenuPanel(g, menuImages[3], menuImages[0], menuImages[1], menuImages[2], 3, 1, false, menutxt[5]);
        drawMenuList(g, menuImages[4], menuImages[5], menuImages[6], p2 + 67, menu, 5, menutxt, false, menuAnim);
        return;
      case 11:
        drawMenuPanel(g, menuImages[3], menuImages[0], menuImages[1], menuImages[2], 1, 0, false, menutxt[5]);
        drawMenuList(g, menuImages[4], menuImages[5], menuImages[6], p2 + 67, menu, 5, menutxt, false, menuAnim);
        return;
      case 12:
        fillStripes(g, 0, 0, ww, hh, 0, 2763306);
        return;
      case 20:
        if (redrawMenu)
        {
          drawMenuPanel(g, menuImages[3], menuImages[0], menuImages[1], menuImages[2], 4, 2, false, menutxt[5]);
          drawListItems(g, p2 + 67, 5, menutxt, 0, false);
          drawSoftKey(g, 4, KEY_LEFT_SOFT, 1);
          drawFrameBox(g, box1_x, box1_y, box1_w, box1_h);
          tmpy = box1_y + 12;
          loop = 0;
          while (loop < lineCount)
          {
            data.drawText(g, textLines[loop], half_ww, tmpy, 17, 1);
            tmpy += data.fontH[1] + 5;
            loop++;
          }
          redrawMenu = false;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Routes keys by step: the list, the yes or no question (NUM1 or NUM2 through selectRange) and
   * the missing-save message.
   */
  public final void keyStory(int k)
  {
    switch (np)
    {
      case 6:
        keyMenu(k);
        return;
      case 20:
        selectRange(k, 49, 50);
        return;
      case 30:
        keyBriefing(k);
        break;
      default:
        break;
    }
  }

  /**
   * Three rows: new story, continue and back. Row 0 with an existing save asks first (np 20,
   * answer in option); row 1 without a save shows a message (np 30).
   */
  public final void run_Story_Menu()
  {
    switch (np)
    {
      case -2:
        redrawMenu = true;
        np = savedNp;
        return;
      case -1:
      {
        loadImageSet("menu");
        menuImages = new Image[7];
        menuImages[0] = data.getImage(0);
        menuImages[1] = data.getImage(1);
        menuImages[2] = data.getImage(2);
        menuImages[3] = data.getImage(3);
        menuImages[4] = data.getImage(5);
        menuImages[5] = data.getImage(6);
        menuImages[6] = data.getImage(7);
        data.closePack();
        menutxt = new byte[4][];
        menutxt[3] = loadText(14);
        menutxt[0] = data.readText(1);
        menutxt[1] = data.readText(1);
        menutxt[2] = loadText(1);
        menu = 0;
        // With a story record the cursor starts on continue.
        if (hasSlot(1))
        {
          menu = 1;
        }
        redrawMenu = true;
        np++;
        return;
      }
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 9:
      case 10:
      case 11:
      case 12:
      // Steps 22 to 25 are the closing animation after a yes answer and end at 26, which acts like
      // 13.
      case 22:
      case 23:
      case 24:
      case 25:
        np++;
        return;
      case 6:
        menuAnim++;
        menu = (menu + 3) % 3;
        inputOpen = true;
        if (menuAnim > 2)
        {
          redrawMenu = false;
          return;
        }
        break;
      case 7:
        menuAnim = -1;
        np++;
        menu = (menu + 3) % 3;
        return;
      case 8:
        menuAnim++;
        menu = (menu + 3) % 3;
        if (menuAnim > 2)
        {
          switch (menu)
          {
            case 0:
              //a saved story exists: ask before starting over
              if (hasSlot(1))
              {
                text1 = loadText(20);
                box1_w = ww / 11 * 9;
                textLines = data.wrapText(text1, box1_w - data.fontW[1] * 2,
                                      (data.fontH[1] + data.fontH[1] / 2) * (lineCount + 1), data.fontW[1],
                                      data.fontH[1], data.fontH[1] / 2);
                lineCount = textLines.length;
                box1_h = data.fontH[1] * 4 - data.fontH[1] / 2 + (data.fontH[1] + data.fontH[1] / 2) * (lineCount + 1);
                box1_x = half_ww - box1_w / 2;
                margin = (hh - 64 - menuImages[2].getHeight()) / 2;
                box1_y = hh - menuImages[2].getHeight() - margin - box1_h / 2;
                text2 = loadText(26);
                np = 20;
                redrawMenu = true;
                break;
              }
              menuAnim = -1;
              np++;
              break;
            case 1:
              if (loadSlot(1))
              {
                // savedScore is what a retry after a failed stage restores.
                game.players[0].savedScore = game.players[0].score;
                np++;
                break;
              }
              text1 = loadText(21);
              box1_w = ww / 11 * 9;
              textLines = data.wrapText(text1, box1_w - data.fontW[1] * 2, (data.fontH[1] + data.fontH[1] / 2) * lineCount,
                                    data.fontW[1], data.fontH[1], data.fontH[1] / 2);
              lineCount = textLines.length;
              box1_h = data.fontH[1] * 4 - data.fontH[1] / 2 + (data.fontH[1] + data.fontH[1] / 2) * lineCount;
              box1_x = half_ww - box1_w / 2;
              margin = (hh - 64 - menuImages[2].getHeight()) / 2;
              box1_y = hh - menuImages[2].getHeight() - margin - box1_h / 2;
              np = 30;
              redrawMenu = true;
              break;
            case 2:
              np++;
              break;
            default:
              break;
          }
          return;
        }
        break;
      case 13:
      case 26:
        menuImages = null;
        switch (menu)
        {
          case 0:
            // A new story begins with the prologue, which resets level and score and saves them.
            gmi = 15;
            break;
          case 1:
            gmi = 21;
            break;
          case 2:
            gmi = 6;
            break;
          default:
            break;
        }
        return;
      case 20:
      case 30:
        inputOpen = true;
        return;
      case 21:
        // option 0 (NUM1) confirms starting over; option 1 (NUM2) returns to the list.
        switch (option)
        {
          case 0:
            np++;
            redrawMenu = true;
            break;
          case 1:
            np = 6;
            redrawMenu = true;
            break;
          default:
            break;
        }
        return;
      case 31:
        np = 6;
        redrawMenu = true;
        return;
      default:
        // np 99 from a right soft key on the message returns to backNp, which is 30.
        np = backNp;
        break;
    }
  }

  public final void draw_Story_Menu(Graphics g)
  {
    switch (np)
    {
      case 0:
        fillStripes(g, 0, 0, ww, hh, 0, 2763306);
        return;
      case 1:
      case 2:
      case 3:
      case 4:
        drawMenuPanel(g, menuImages[3], menuImages[0], menuImages[1], menuImages[2], np,
                      np <= 2 ? 0 : np == 3 ? 1 : 2, false, menutxt[3]);
        return;
      case 5:
        drawMenuPanel(g, menuImages[3], menuImages[0], menuImages[1], menuImages[2], 4, 2, false, menutxt[3]);
        drawListItems(g, p2 + 87, 3, menutxt, menuAnim, false);
        return;
      case 6:
        if (redrawMenu)
        {
          drawMenuPanel(g, menuImages[3], menuImages[0], menuImages[1], menuImages[2], 4, 2, false, menutxt[3]);
          drawMenuList(g, menuImages[4], menuImages[5], menuImages[6], p2 + 87, menu, 3, menutxt, true, menuAnim);
          drawSoftKey(g, 4, KEY_LEFT_SOFT, 1);
          return;
        }
        break;
      case 8:
      // Steps 22 to 25 reuse the drawing of steps 8 and 10 to 12 for the animation after the yes
      // answer.
      case 22:
        if (redrawMenu)
        {
          drawMenuPanel(g, menuImages[3], menuImages[0], menuImages[1], menuImages[2], 4, 2, false, menutxt[3]);
          drawMenuList(g, menuImages[4], menuImages[5], menuImages[6], p2 + 87, menu, 3, menutxt, false, menuAnim);
          return;
        }
        break;
      case 10:
      case 23:
        drawMenuPanel(g, menuImages[3], menuImages[0], menuImages[1], menuImages[2], 3, 1, false, menutxt[3]);
        drawMenuList(g, menuImages[4], menuImages[5], menuImages[6], p2 + 87, menu, 3, menutxt, false, menuAnim);
        return;
      case 11:
      case 24:
        drawMenuPanel(g, menuImages[3], menuImages[0], menuImages[1], menuImages[2], 1, 0, false, menutxt[3]);
        drawMenuList(g, menuImages[4], menuImages[5], menuImages[6], p2 + 87, menu, 3, menutxt, false, menuAnim);
        return;
      case 12:
      case 25:
        fillStripes(g, 0, 0, ww, hh, 0, 2763306);
        return;
      case 20:
        if (redrawMenu)
        {
          drawMenuPanel(g, menuImages[3], menuImages[0], menuImages[1], menuImages[2], 4, 2, false, menutxt[3]);
          drawListItems(g, p2 + 87, 3, menutxt, 0, false);
          drawFrameBox(g, box1_x, box1_y, box1_w, box1_h);
          tmpy = box1_y + data.fontH[1] * 2;
          loop = 0;
          while (loop < lineCount)
          {
            data.drawText(g, textLines[loop], half_ww, tmpy, 17, 1);
            tmpy += data.fontH[1] + data.fontH[1] / 2;
            loop++;
          }
          data.drawText(g, text2, half_ww, tmpy, 17, 1);
          redrawMenu = false;
          return;
        }
        break;
      case 30:
        if (redrawMenu)
        {
          drawMenuPanel(g, menuImages[3], menuImages[0], menuImages[1], menuImages[2], 4, 2, false, menutxt[3]);
          drawListItems(g, p2 + 87, 3, menutxt, 0, false);
          drawFrameBox(g, box1_x, box1_y, box1_w, box1_h);
          tmpy = box1_y + data.fontH[1] * 2;
          loop = 0;
          while (loop < lineCount)
          {
            data.drawText(g, textLines[loop], half_ww, tmpy, 17, 1);
            tmpy += data.fontH[1] + data.fontH[1] / 2;
            loop++;
          }
          drawSoftKey(g, 4, KEY_LEFT_SOFT, 1);
          redrawMenu = false;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Right soft skips the remaining pages; a confirm key turns the page and, past the last page,
   * advances np, which ends the prologue or the ending.
   */
  public final void keyPagedText(int k)
  {
    if (k == KEY_RIGHT_SOFT)
    {
      inputOpen = false;
      np++;
      return;
    }
    if (k == KEY_LEFT_SOFT || k == KEY_FIRE || k == KEY_NUM5)
    {
      page++;
      if (page == pages)
      {
        inputOpen = false;
        np++;
        return;
      }
      redrawPage = true;
    }
  }

  /**
   * Draws the background once into the buffer, wraps text 10 into pages of four lines and waits in
   * step 0; the next step starts a story record at level 0 with score 0 and opens the loader.
   */
  public final void run_Prologue()
  {
    switch (np)
    {
      case -2:
        np = savedNp;
        redrawPage = true;
        return;
      case -1:
        tmpy = p2 + 15 + 85;
        map.drawBackground(gr, disp_first_time ? 1 : 1, half_ww, tmpy, false);
        text1 = loadText(10);
        linesPerPage = 4;
        menutxt = data.wrapText(text1, ww - 20, (data.fontH[0] + 10) * linesPerPage, data.fontW[0], data.fontH[0], 10);
        lineCount = menutxt.length;
        pages = data.pageCount(linesPerPage);
        page = 0;
        redrawPage = true;
        np++;
        return;
      case 0:
        inputOpen = true;
        return;
      default:
        game.level = 0;
        game.players[0].score = 0;
        // This overwrites any existing story record.
        saveSlot(1);
        gmi = 21;
        return;
    }
  }

  /**
   * Draws linesPerPage lines per page, except the last page, which shows lineCount % linesPerPage
   * lines, or a full page when that remainder is 0; 10 lines in pages of 4 leave 2 on the last
   * page.
   */
  public final void draw_Paged_Text(Graphics g)
  {
    if (redrawPage)
    {
      drawBack(g);
      loop = 0;
      while (loop < (page != pages - 1 ? linesPerPage : lineCount % linesPerPage == 0 ? linesPerPage : lineCount % linesPerPage))
      {
        data.drawText(g, menutxt[page * linesPerPage + loop], p1 + 10, p2 + 120 + loop * (data.fontH[0] + 10), 20, 0);
        loop++;
      }
      // A single page gets only the left label; otherwise the right soft key also offers the skip.
      if (pages == 1)
      {
        drawSoftKey(g, 0, KEY_LEFT_SOFT, 0);
      }
      else
      {
        drawSoftKey(g, 2, KEY_RIGHT_SOFT, 0);
        drawSoftKey(g, 0, KEY_LEFT_SOFT, 0);
      }
      redrawPage = false;
    }
  }

  /**
   * Works like the prologue with text 12 and ';' as forced break; afterwards it deletes the story
   * record, so continue finds no save, and returns to the story menu.
   */
  public final void run_Ending()
  {
    switch (np)
    {
      case -2:
        np = savedNp;
        redrawPage = true;
        return;
      case -1:
        tmpy = p2 + 15 + 85;
        map.drawBackground(gr, disp_first_time ? 1 : 1, half_ww, tmpy, false);
        text1 = loadText(12);
        linesPerPage = 4;
        data.setLineBreak(';');
        menutxt = data.wrapText(text1, ww - 20, (data.fontH[0] + 10) * linesPerPage, data.fontW[0], data.fontH[0], 10);
        lineCount = menutxt.length;
        pages = data.pageCount(linesPerPage);
        page = 0;
        redrawPage = true;
        np++;
        return;
      case 0:
        inputOpen = true;
        return;
      default:
        save.delete("b");
        gmi = 33;
        return;
    }
  }

  public final void draw_Ending(Graphics g)
  {
    draw_Paged_Text(g);
  }

  public final void run_Briefing()
  {
    switch (np)
    {
      case -2:
        redrawScreen = true;
        np = savedNp;
        return;
      case -1:
        text2 = loadText(50 + game.level);
        count = ww / 11 * 9;
        // A missing text leaves lineCount 0, so only the title is drawn.
        if (text2 != null)
        {
          menutxt = data.wrapText(text2, count, (data.fontH[1] + data.fontH[1] / 3) * 5, data.fontW[1], data.fontH[1],
                                  data.fontH[1] / 3);
          lineCount = menutxt.length;
        }
        else
        {
          lineCount = 0;
        }
        if (game.level <= 14)
        {
          text1 = loadText(3);
          text1 = appendText(text1, new StringBuffer().append(" ").append(game.level + 1).toString(), true);
        }
        redrawScreen = true;
        np = 0;
        return;
      case 0:
        inputOpen = true;
        return;
      case 1:
        // A confirm key starts the stage load.
        gmi = 17;
        return;
      default:
        // Right soft (np 99) backs out: story levels to the story menu, all others to the
        // challenge menu.
        leaveStage();
        if (game.level <= 14)
        {
          gmi = 33;
          return;
        }
        gmi = 7;
        return;
    }
  }

  /**
   * For levels above 14, text1 stays null after clearTexts, so only the wrapped text is drawn,
   * starting one line above the centre.
   */
  public final void draw_Briefing(Graphics g)
  {
    if (redrawScreen)
    {
      data.fillScreen(g, 0);
      tmpy = half_hh - data.fontH[1];
      if (text1 != null)
      {
        data.drawText(g, text1, half_ww, tmpy, 33, 1);
        tmpy += data.fontH[1] * 2;
      }
      loop = 0;
      while (loop < lineCount)
      {
        data.drawText(g, menutxt[loop], half_ww, tmpy, 17, 1);
        tmpy += data.fontH[1] + data.fontH[1] / 3;
        loop++;
      }
      drawSoftKey(g, 4, KEY_LEFT_SOFT, 0);
      drawSoftKey(g, 1, KEY_RIGHT_SOFT, 0);
      redrawScreen = false;
    }
  }

  /**
   * Builds the fixed screen into the buffer, then lets left and right pick a level between 19 and
   * the best level reached; the number shown is option - 18, so level 19 reads 1.
   */
  public final void run_Stage_Select()
  {
    switch (np)
    {
      case -2:
        redrawScreen = true;
        np = savedNp;
        return;
      case -1:
        data.fillScreen(gr, 0);
        tmpy = p2 + (hh / 4 - (data.fontH[1] + data.fontH[1] / 2));
        fillStripes(gr, p1, tmpy, ww, data.fontH[1] * 2, 3223857, 4868682);
        data.drawText(gr, loadText(38), half_ww, tmpy + data.fontH[1], 3, 1);
        tmpy = half_hh;
        data.drawText(gr, loadText(3), half_ww, tmpy, 17, 1);
        drawSoftKey(gr, 1, KEY_RIGHT_SOFT, 0);
        drawSoftKey(gr, 4, KEY_LEFT_SOFT, 0);
        _arrow = data.loadImage("sel");
        // loop and loop2 hold the x of the two arrows, 16 pixels either side of the centre, and
        // draw_Stage_Select reads them on every redraw.
        loop = half_ww - 16;
        loop2 = half_ww + 16;
        // Without the record the best level is 19, so only the first stage is open.
        if (!loadSlot(2))
        {
          game.players[0].bestLevel = 19;
        }
        option = game.players[0].bestLevel;
        menu = option;
        redrawScreen = true;
        np++;
        return;
      case 0:
        //wrap the selection between the first free stage and the best one reached
        if (redrawScreen)
        {
          if (option < 19)
          {
            option = menu;
          }
          if (option > menu || option > 58)
          {
            option = 19;
          }
        }
        inputOpen = true;
        return;
      case 1:
        _arrow = null;
        // Stage select skips the briefing and goes straight to the stage load.
        game.level = option;
        game.players[0].score = 0;
        gmi = 17;
        return;
      default:
        leaveStage();
        _arrow = null;
        gmi = 6;
        return;
    }
  }

  public final void draw_Stage_Select(Graphics g)
  {
    if (redrawScreen)
    {
      drawBack(g);
      data.drawText(g, new StringBuffer().append("").append(option - 19 + 1).toString().getBytes(), half_ww,
                    half_hh + data.fontH[1] * 2, 3, 1);
      // Arrows appear only once more than the first stage is open.
      if (menu != 19)
      {
        data.drawRegion(g, _arrow, loop, half_hh + data.fontH[1] * 2, 10, 0, 0, _arrow.getWidth() / 2,
                        _arrow.getHeight(), 1);
        data.drawRegion(g, _arrow, loop2, half_hh + data.fontH[1] * 2, 6, 0, 0, _arrow.getWidth() / 2,
                        _arrow.getHeight(), 0);
      }
      redrawScreen = false;
    }
  }

  /**
   * Left and right turn pages and undo the step at either end, so page stays within 0 to pages - 1
   * and nothing is redrawn there; a confirm key closes the screen.
   */
  public final void keyHelp(int k)
  {
    if (k != KEY_LEFT && k != KEY_NUM4)
    {
      if (k != KEY_RIGHT && k != KEY_NUM6)
      {
        if (k == KEY_LEFT_SOFT || k == KEY_NUM5 || k == KEY_FIRE)
        {
          inputOpen = false;
          np++;
        }
        return;
      }
      page++;
      if (page <= pages - 1)
      {
        redrawPage = true;
        return;
      }
      page--;
      return;
    }
    page--;
    if (page >= 0)
    {
      redrawPage = true;
      return;
    }
    page++;
  }

  /**
   * From the main menu (back_menu 4) the help slides in through steps 0 to 4 and out through 6 to
   * 9; from the pause menu it goes straight to step 100 over the play picture.
   */
  public final void run_Help()
  {
    switch (np)
    {
      case -2:
        redrawPage = true;
        np = savedNp;
        return;
      case -1:
      {
        loadImageSet("opt");
        _pager = data.getImage(2);
        data.closePack();
        loadImageSet("menu");
        if (back_menu == 4)
        {
          menuImages = new Image[4];
          loop = 0;
          while (loop < 4)
          {
            menuImages[loop] = data.getImage(loop);
            loop++;
          }
        }
        else
        {
          menuImages = new Image[1];
          menuImages[0] = data.getImage(3);
        }
        data.closePack();
        if (back_menu == 4)
        {
          linesPerPage = 9;
          margin = (areaH - 64 - menuImages[2].getHeight()) / 2;
          box1_y = hh - menuImages[2].getHeight() - margin - data.fontH[0] / 2 * 3 * 4;
          np++;
        }
        else
        {
          linesPerPage = 7;
          margin = (areaH - 64 - 15) / 2;
          box1_y = hh - 15 - margin - data.fontH[0] / 2 * 3 * 4;
          np = 100;
        }
        text1 = loadText(22);
        data.setLineBreak(';');
        // Text 22 is wrapped with ';' as forced break, and text 27 then becomes the panel caption.
        menutxt = data.wrapText(text1, areaW - data.fontW[0] * 4, (data.fontH[0] + data.fontH[0] / 2) * linesPerPage,
                                data.fontW[0], data.fontH[0], data.fontH[0] / 2);
        text1 = loadText(27);
        lineCount = menutxt.length;
        pages = data.pageCount(linesPerPage);
        page = 0;
        redrawPage = true;
        return;
      }
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 6:
      case 7:
      case 8:
      case 9:
        np++;
        return;
      case 5:
      case 100:
        inputOpen = true;
        return;
      default:
        _pager = null;
        menuImages = null;
        // Returning to play keeps MenuPage 8. The gmi change resets stepFrames to 0, so the pause
        // menu reloads the texts that the change cleared.
        gmi = back_menu;
        return;
    }
  }

  /**
   * _pager holds two arrow halves side by side: the first page shows only the right half, the last
   * page only the left, pages in between both; the counter reads page + 1 / pages.
   */
  public final void draw_Help_Page(Graphics g)
  {
    loop = 0;
    while (loop < (page != pages - 1 ? linesPerPage : lineCount % linesPerPage == 0 ? linesPerPage : lineCount % linesPerPage))
    {
      data.drawText(g, menutxt[page * linesPerPage + loop], half_ww, box1_y + loop * (data.fontH[0] + 2), 17, 0);
      loop++;
    }
    if (page == 0)
    {
      data.drawRegion(g, _pager, half_ww + data.fontW[1] * 2 + data.fontW[1] / 2, areaH - menuImages[2].getHeight(),
                      36, _pager.getWidth() / 2, 0, _pager.getWidth() / 2, _pager.getHeight(), 0);
    }
    else if (page == pages - 1)
    {
      data.drawRegion(g, _pager, half_ww - (data.fontW[1] * 2 + data.fontW[1] / 2), areaH - menuImages[2].getHeight(),
                      40, 0, 0, _pager.getWidth() / 2, _pager.getHeight(), 0);
    }
    else
    {
      data.drawRegion(g, _pager, half_ww + data.fontW[1] * 2 + data.fontW[1] / 2, areaH - menuImages[2].getHeight(),
                      36, _pager.getWidth() / 2, 0, _pager.getWidth() / 2, _pager.getHeight(), 0);
      data.drawRegion(g, _pager, half_ww - (data.fontW[1] * 2 + data.fontW[1] / 2), areaH - menuImages[2].getHeight(),
                      40, 0, 0, _pager.getWidth() / 2, _pager.getHeight(), 0);
    }
    data.drawText(g, new StringBuffer().append(page + 1).append("/").append(pages).toString().getBytes(), half_ww,
                  areaH - menuImages[2].getHeight(), 33, 1);
  }

  public final void draw_Help(Graphics g)
  {
    switch (np)
    {
      case 0:
        fillStripes(g, 0, 0, ww, hh, 0, 2763306);
        return;
      case 1:
      case 2:
      case 3:
      case 4:
        drawMenuPanel(g, menuImages[3], menuImages[0], menuImages[1], menuImages[2], np,
                      np <= 2 ? 0 : np == 3 ? 1 : 2, false, text1);
        return;
      case 5:
        if (redrawPage)
        {
          drawMenuPanel(g, menuImages[3], menuImages[0], menuImages[1], menuImages[2], 4, 2, false, text1);
          draw_Help_Page(g);
          drawSoftKey(g, 4, KEY_LEFT_SOFT, 1);
          redrawPage = false;
          return;
        }
        break;
      case 8:
        drawMenuPanel(g, menuImages[3], menuImages[0], menuImages[1], menuImages[2], 3, 1, false, text1);
        draw_Help_Page(g);
        return;
      case 9:
        drawMenuPanel(g, menuImages[3], menuImages[0], menuImages[1], menuImages[2], 1, 0, false, text1);
        draw_Help_Page(g);
        return;
      case 10:
        fillStripes(g, 0, 0, ww, hh, 0, 2763306);
        return;
      case 100:
        //help opened from the in-game pause menu
        if (redrawPage)
        {
          map.render(g, 0, stepFrames);
          map.render(g, 1, stepFrames);
          tileBackground(g, _back);
          drawTitleBar(g, menuImages[0], p2 + 64, hh - 64, 0, 7224631, text1);
          loop = 0;
          while (loop < (page != pages - 1 ? linesPerPage : lineCount % linesPerPage == 0 ? linesPerPage : lineCount % linesPerPage))
          {
            data.drawText(g, menutxt[page * linesPerPage + loop], half_ww,
                          box1_y + loop * (data.fontH[0] + data.fontH[0] / 2), 17, 0);
            loop++;
          }
          if (page == 0)
          {
            data.drawRegion(g, _pager, half_ww + data.fontW[1] * 2 + data.fontW[1] / 2, areaH - 15, 36,
                            _pager.getWidth() / 2, 0, _pager.getWidth() / 2, _pager.getHeight(), 0);
          }
          else if (page == pages - 1)
          {
            data.drawRegion(g, _pager, half_ww - (data.fontW[1] * 2 + data.fontW[1] / 2), areaH - 15, 40, 0, 0,
                            _pager.getWidth() / 2, _pager.getHeight(), 0);
          }
          else
          {
            data.drawRegion(g, _pager, half_ww + data.fontW[1] * 2 + data.fontW[1] / 2, areaH - 15, 36,
                            _pager.getWidth() / 2, 0, _pager.getWidth() / 2, _pager.getHeight(), 0);
            data.drawRegion(g, _pager, half_ww - (data.fontW[1] * 2 + data.fontW[1] / 2), areaH - 15, 40, 0, 0,
                            _pager.getWidth() / 2, _pager.getHeight(), 0);
          }
          data.drawText(g, new StringBuffer().append(page + 1).append("/").append(pages).toString().getBytes(),
                        half_ww, areaH - 15, 33, 1);
          drawSoftKey(g, 4, KEY_LEFT_SOFT, 1);
          redrawPage = false;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Collects four header lines from the application properties and wraps the text of table 9 into
   * pages of nine lines.
   */
  public final void run_About()
  {
    switch (np)
    {
      case -2:
        redrawPage = true;
        np = savedNp;
        return;
      case -1:
      {
        loadImageSet("opt");
        _pager = data.getImage(2);
        data.closePack();
        loadImageSet("menu");
        menuImages = new Image[5];
        loop = 0;
        while (loop < 5)
        {
          menuImages[loop] = data.getImage(loop);
          loop++;
        }
        data.closePack();
        linesPerPage = 9;
        box1_x = areaW / 11;
        margin = (areaH - 64 - menuImages[2].getHeight()) / 2;
        box1_y = hh - menuImages[2].getHeight() - margin - data.fontH[0] / 2 * 3 * 4;
        textLines = new byte[4][];
        try
        {
          // getAppProperty returns null for a missing property, so getBytes throws and the catch
          // replaces all four lines with fixed literals.
          textLines[0] = parent.getAppProperty("Game-Name").getBytes();
          textLines[1] = parent.getAppProperty("Game-Name1").getBytes();
          textLines[2] = parent.getAppProperty("MIDlet-Version").getBytes();
          textLines[3] = parent.getAppProperty("MIDlet-Vendor").getBytes();
        }
        catch (Exception e)
        {
          textLines[0] = "Example Sports".getBytes();
          textLines[1] = "Downtown Dash".getBytes();
          textLines[2] = "1.0.0".getBytes();
          textLines[3] = "Example Studio".getBytes();
        }
        // The about text is the next text of table 9 in the language slot, wrapped with ';' as
        // forced break.
        data.loadTable(9, 1);
        text1 = data.readText(1);
        data.setLineBreak(';');
        menutxt = data.wrapText(text1, areaW / 11 * 9 - data.fontW[0] * 2,
                                (data.fontH[0] + data.fontH[0] / 2) * linesPerPage, data.fontW[0], data.fontH[0],
                                data.fontH[0] / 2);
        text1 = loadText(36);
        lineCount = menutxt.length;
        if (langSel == 3)
        {
          pages = lineCount / linesPerPage + (lineCount + 4 % linesPerPage > 0 ? 1 : 0) - 1;
        }
        else
        {
          // Rounds lineCount / linesPerPage up: 20 lines give 2 + 1 = 3 pages.
          pages = lineCount / linesPerPage + (lineCount % linesPerPage > 0 ? 1 : 0);
        }
        page = 0;
        redrawPage = true;
        np++;
        return;
      }
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 6:
      case 7:
      case 8:
      case 9:
        np++;
        return;
      case 5:
        inputOpen = true;
        return;
      default:
        _pager = null;
        menuImages = null;
        gmi = 4;
        return;
    }
  }

  public final void draw_About_Page(Graphics g)
  {
    // The first page also draws the four header lines.
    if (page == 0)
    {
      loop = 0;
      while (loop < 4)
      {
        data.drawText(g, textLines[loop], half_ww, box1_y + loop * (data.fontH[0] + 2), 17, 0);
        loop++;
      }
    }
    loop = 0;
    while (loop < (page != pages - 1 ? linesPerPage : lineCount % linesPerPage == 0 ? linesPerPage : lineCount % linesPerPage))
    {
      data.drawText(g, menutxt[page * linesPerPage + loop], half_ww, box1_y + loop * (data.fontH[0] + 2), 17, 0);
      loop++;
    }
    if (page == 0)
    {
      data.drawRegion(g, _pager, half_ww + data.fontW[1] * 2 + data.fontW[1] / 2, areaH - menuImages[2].getHeight(),
                      36, _pager.getWidth() / 2, 0, _pager.getWidth() / 2, _pager.getHeight(), 0);
    }
    else if (page == pages - 1)
    {
      data.drawRegion(g, _pager, half_ww - (data.fontW[1] * 2 + data.fontW[1] / 2), areaH - menuImages[2].getHeight(),
                      40, 0, 0, _pager.getWidth() / 2, _pager.getHeight(), 0);
    }
    else
    {
      data.drawRegion(g, _pager, half_ww + data.fontW[1] * 2 + data.fontW[1] / 2, areaH - menuImages[2].getHeight(),
                      36, _pager.getWidth() / 2, 0, _pager.getWidth() / 2, _pager.getHeight(), 0);
      data.drawRegion(g, _pager, half_ww - (data.fontW[1] * 2 + data.fontW[1] / 2), areaH - menuImages[2].getHeight(),
                      40, 0, 0, _pager.getWidth() / 2, _pager.getHeight(), 0);
    }
    data.drawText(g, new StringBuffer().append(page + 1).append("/").append(pages).toString().getBytes(), half_ww,
                  areaH - menuImages[2].getHeight(), 33, 1);
  }

  public final void draw_About(Graphics g)
  {
    switch (np)
    {
      case 0:
        fillStripes(g, 0, 0, ww, hh, 0, 2763306);
        return;
      case 1:
      case 2:
      case 3:
      case 4:
        drawMenuPanel(g, menuImages[3], menuImages[0], menuImages[1], menuImages[2], np,
                      np <= 2 ? 0 : np == 3 ? 1 : 2, false, text1);
        return;
      case 5:
        if (redrawPage)
        {
          drawMenuPanel(g, menuImages[3], menuImages[0], menuImages[1], menuImages[2], 4, 2, false, text1);
          draw_About_Page(g);
          drawSoftKey(g, 4, KEY_LEFT_SOFT, 1);
          redrawPage = false;
          return;
        }
        break;
      case 8:
        drawMenuPanel(g, menuImages[3], menuImages[0], menuImages[1], menuImages[2], 3, 1, false, text1);
        draw_About_Page(g);
        return;
      case 9:
        drawMenuPanel(g, menuImages[4], menuImages[0], menuImages[1], menuImages[2], 1, 0, false, text1);
        draw_About_Page(g);
        return;
      case 10:
        fillStripes(g, 0, 0, ww, hh, 0, 2763306);
        break;
      default:
        break;
    }
  }

  /**
   * Up and down change the row (option), left and right the value (page); run_Options wraps both
   * and copies the value into the setting. A confirm key closes the screen.
   */
  public final void keyOptions(int k)
  {
    if (k != KEY_UP && k != KEY_NUM2)
    {
      if (k == KEY_DOWN || k == KEY_NUM8)
      {
        option++;
        menuAnim = -1;
        redrawScreen = true;
        redrawMenu = true;
      }
    }
    else
    {
      option--;
      menuAnim = -1;
      redrawScreen = true;
      redrawMenu = true;
    }
    if (k != KEY_LEFT && k != KEY_NUM4)
    {
      if (k != KEY_RIGHT && k != KEY_NUM6)
      {
        if (k == KEY_LEFT_SOFT || k == KEY_FIRE || k == KEY_NUM5)
        {
          inputOpen = false;
          np++;
        }
        return;
      }
      page++;
      redrawPage = true;
      redrawMenu = true;
      return;
    }
    page--;
    redrawPage = true;
    redrawMenu = true;
  }

  /**
   * Two layouts: from the main menu (back_menu 4) the panel slides in from np 0; from the pause
   * menu it starts at np 100 over the play picture. Step 6 or 101 does the editing, and the next
   * confirm key leads to the default case.
   */
  public final void run_Options()
  {
    switch (np)
    {
      case -2:
        redrawMenu = true;
        np = savedNp;
        return;
      case -1:
        // Images of the "opt" pack: 0 the sound states, 1 the speed and language values, 2 the
        // arrows, as drawOptionValues uses them.
        optionImages = loadImages("opt");
        if (back_menu == 4)
        {
          loadImageSet("menu");
          menuImages = new Image[6];
          menuImages[0] = data.getImage(0);
          menuImages[1] = data.getImage(1);
          menuImages[2] = data.getImage(2);
          menuImages[3] = data.getImage(3);
          menuImages[4] = data.getImage(5);
          menuImages[5] = data.getImage(6);
          data.closePack();
          menutxt = loadTextArray(19);
          box1_w = areaW / 11 * 9;
          // Box for the three rows; box1_y places the labels, cursor and values.
          box1_h = data.fontH[1] * 3 + 6 + 45;
          margin = (areaH - 64 - menuImages[2].getHeight()) / 2;
          box1_y = hh - menuImages[2].getHeight() - margin - (20 + (data.fontH[1] + 2) * 2);
          text1 = menutxt[0];
          np = 0;
        }
        else
        {
          loadImageSet("menu");
          menuImages = new Image[3];
          menuImages[0] = data.getImage(3);
          menuImages[1] = data.getImage(5);
          menuImages[2] = data.getImage(6);
          data.closePack();
          menutxt = loadTextArray(19);
          box1_w = areaW / 11 * 9;
          box1_h = data.fontH[1] * 3 + 6 + 45;
          margin = (areaH - 64 - 15) / 2;
          box1_y = hh - 15 - margin - (20 + (data.fontH[1] + 2) * 2);
          text1 = menutxt[0];
          np = 100;
          redrawMenu = true;
        }
        page = 0;
        option = 0;
        redrawScreen = true;
        return;
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 7:
      case 8:
      case 9:
      case 10:
        np++;
        return;
      case 5:
      case 100:
        inputOpen = true;
        np++;
        return;
      case 6:
      case 101:
        menuAnim++;
        //row changed: take the current value of the selected option
        if (redrawScreen)
        {
          // Example: on row 1 with speed_Mod 2, page becomes 1; up from row 0 gives option -1 and
          // (-1 + 3) % 3 = 2.
          option = (option + 3) % 3;
          switch (option)
          {
            case 0:
              page = music;
              break;
            case 1:
              page = speed_Mod - 1;
              break;
            case 2:
              page = langSel;
              break;
            default:
              break;
          }
          redrawScreen = false;
          redrawPage = true;
        }
        if (redrawPage)
        {
          // Wraps page to the row's range and stores it at once: sound has 2 values, speed 3
          // (speed_Mod = page + 1) and language 6. Right on speed 3 gives page 3, wrapped to 0,
          // which is speed 1.
          switch (option)
          {
            case 0:
              page = (page + 2) % 2;
              music = page;
              break;
            case 1:
              page = (page + 3) % 3;
              speed_Mod = page + 1;
              break;
            case 2:
              page = (page + 6) % 6;
              langSel = page;
              break;
            default:
              break;
          }
          return;
        }
        break;
      default:
        // Leaving reloads the language file, since langSel may have changed, and saves the
        // settings before returning to back_menu.
        loadLangFile(langSel);
        optionImages = null;
        menuImages = null;
        System.gc();
        saveSlot(0);
        gmi = back_menu;
        break;
    }
  }

  public final void draw_Options(Graphics g)
  {
    switch (np)
    {
      case 0:
        fillStripes(g, 0, 0, ww, hh, 0, 2763306);
        break;
      case 1:
      case 2:
      case 3:
      case 4:
        break;
      case 5:
        drawMenuPanel(g, menuImages[3], menuImages[0], menuImages[1], menuImages[2], 4, 2, false, text1);
        // The cursor of row i sits at box1_y + (fontH[1] + 2) * (i + 1) + 20 * i; with fontH 12,
        // row 1 is at box1_y + 48.
        drawCursor(g, menuImages[4], menuImages[5], box1_y + (data.fontH[1] + 2) * (option + 1) + 20 * option, menuAnim);
        drawOptionLabels(g, box1_y);
        drawOptionValues(g, box1_y);
        drawSoftKey(g, 4, KEY_LEFT_SOFT, 1);
        return;
      case 6:
        if (redrawMenu)
        {
          drawMenuPanel(g, menuImages[3], menuImages[0], menuImages[1], menuImages[2], 4, 2, false, text1);
          drawCursor(g, menuImages[4], menuImages[5], box1_y + (data.fontH[1] + 2) * (option + 1) + 20 * option,
                     menuAnim);
          drawOptionLabels(g, box1_y);
          drawOptionValues(g, box1_y);
          drawSoftKey(g, 4, KEY_LEFT_SOFT, 1);
          if (menuAnim > 2)
          {
            redrawMenu = false;
            return;
          }
        }
        return;
      case 8:
        drawMenuPanel(g, menuImages[3], menuImages[0], menuImages[1], menuImages[2], 3, 1, false, text1);
        drawCursor(g, menuImages[4], menuImages[5], box1_y + (data.fontH[1] + 2) * (option + 1) + 20 * option, menuAnim);
        drawOptionLabels(g, box1_y);
        drawOptionValues(g, box1_y);
        return;
      case 9:
        drawMenuPanel(g, menuImages[3], menuImages[0], menuImages[1], menuImages[2], 1, 0, false, text1);
        drawCursor(g, menuImages[4], menuImages[5], box1_y + (data.fontH[1] + 2) * (option + 1) + 20 * option, menuAnim);
        drawOptionLabels(g, box1_y);
        drawOptionValues(g, box1_y);
        return;
      case 10:
        fillStripes(g, 0, 0, ww, hh, 0, 2763306);
        return;
      case 100:
        map.render(g, 0, stepFrames);
        map.render(g, 1, stepFrames);
        tileBackground(g, _back);
        drawTitleBar(g, menuImages[0], p2 + 64, hh - 64, 0, 7224631, text1);
        drawOptionLabels(g, box1_y);
        drawCursor(g, menuImages[1], menuImages[2], box1_y + (data.fontH[1] + 2) * (option + 1) + 20 * option, menuAnim);
        drawOptionValues(g, box1_y);
        drawSoftKey(g, 4, KEY_LEFT_SOFT, 1);
        return;
      case 101:
        if (redrawMenu)
        {
          map.render(g, 0, stepFrames);
          map.render(g, 1, stepFrames);
          tileBackground(g, _back);
          drawTitleBar(g, menuImages[0], p2 + 64, hh - 64, 0, 7224631, text1);
          drawOptionLabels(g, box1_y);
          drawCursor(g, menuImages[1], menuImages[2], box1_y + (data.fontH[1] + 2) * (option + 1) + 20 * option,
                     menuAnim);
          drawOptionValues(g, box1_y);
          drawSoftKey(g, 4, KEY_LEFT_SOFT, 1);
          if (menuAnim > 2)
          {
            redrawMenu = false;
          }
        }
        return;
      default:
        return;
    }
    // Steps 0 to 4 draw only the sliding panel; step 0 fills the stripes first.
    drawMenuPanel(g, menuImages[3], menuImages[0], menuImages[1], menuImages[2], np, np <= 2 ? 0 : np == 3 ? 1 : 2,
                  false, text1);
  }

  /**
   * Loads the shared game assets one piece per frame over steps 0 to 22 so the progress bar moves;
   * steps without work only pace the bar. Once finished, stageLoaded makes later entries skip
   * straight on.
   */
  public final void run_Load()
  {
    if (loadPaused)
    {
      return;
    }
    switch (np)
    {
      case -1:
        if (stageLoaded)
        {
          // Level 19 means stage select; anything else continues to the briefing.
          if (game.level == 19)
          {
            gmi = 34;
            return;
          }
          gmi = 16;
          return;
        }
        text1 = loadText(16);
        np++;
        return;
      case 0:
        map.loadTileTable();
        System.gc();
        np++;
        return;
      case 1:
      case 2:
      case 3:
        np++;
        System.gc();
        return;
      case 4:
        game.loadSprites(0);
        np++;
        return;
      case 5:
        game.loadSprites(1);
        np++;
        return;
      case 6:
        game.loadSprites(2);
        np++;
        return;
      case 7:
        game.loadEffects();
        np++;
        return;
      case 8:
        game.loadEnemies();
        np++;
        return;
      case 9:
        game.loadItems();
        np++;
        return;
      case 10:
      case 11:
      case 12:
        np++;
        return;
      case 13:
        briefing = loadText(17);
        np++;
        return;
      case 14:
      case 15:
      case 16:
        np++;
        return;
      case 17:
        loadDataFile();
        np++;
        return;
      case 18:
        game.initPlayer(game.players[0], 0);
        np++;
        return;
      case 19:
        game.setAnimation(game.players[0], 9);
        np++;
        return;
      case 20:
        data.loadBank(1, 0);
        np++;
        return;
      case 21:
      {
        data.loadTable(0, 0);
        loop = 0;
        // Table 0 of the data pack starts with 33 settings, followed by 4 timer values stored
        // multiplied by 1000, so 30 becomes 30000.
        while (loop < 33)
        {
          game.settings[loop] = data.table[0][loop];
          loop++;
        }
        loop = 0;
        while (loop < 4)
        {
          game.timers[loop] = data.table[0][33 + loop] * 1000;
          loop++;
        }
        np++;
        return;
      }
      case 22:
        stageLoaded = true;
        if (game.level == 19)
        {
          gmi = 34;
          return;
        }
        gmi = 16;
        break;
      default:
        break;
    }
  }

  public final void draw_Load(Graphics g)
  {
    if (loadPaused)
    {
      drawPaused(g);
      return;
    }
    // The bar fills step / 22 of its length.
    drawProgressBar(g, text1, np, 22);
  }

  /**
   * Releases the map and its overlay when a stage is left from any screen.
   */
  public final void leaveStage()
  {
    releaseStage();
  }

  public final void releaseStage()
  {
    map.unloadMap();
    map.clearOverlay();
  }

  /**
   * Prepares one stage over steps 0 to 22: its header row, the backdrop into the buffer, tile
   * images only when the stage set changed, object images only when the theme changed, then opens
   * play at page 2.
   */
  public final void run_Stage_Load()
  {
    if (loadPaused)
    {
      return;
    }
    switch (np)
    {
      case -1:
        text1 = loadText(16);
        System.gc();
        np++;
        return;
      case 0:
      {
        game.setupLevel(game.level);
        // The table id is level + 1 followed by "00": level 0 reads table 100, level 14 table
        // 1500.
        data.loadTable(Integer.parseInt(new StringBuffer().append(game.level + 1).append("00").toString()), 0);
        count = 0;
        // The fields follow in a fixed order and count walks through them, so inserting a field
        // shifts every later one.
        map.mapRow = data.table[0][count++];
        map.mobRow = data.table[0][count++];
        map.eventRow = data.table[0][count++];
        map.isReady = data.table[0][count++] == 1;
        map.outdoorView = data.table[0][count++] == 1;
        game.players[0].allowJump = data.table[0][count++] == 1;
        game.players[0].allowSlide = data.table[0][count++] == 1;
        map.spawnEvent = (byte) data.table[0][count++];
        // Time limit in frames: a value of 59 gives (59 + 1) * 10 = 600.
        map.frameCount = data.table[0][count++] + 1;
        map.frameCount *= 10;
        game.autoScroll = data.table[0][count++] != 0;
        game.timeLimited = data.table[0][count++] != 0;
        game.skillsEnabled = data.table[0][count++] != 0;
        game.hazards = data.table[0][count++] != 0;
        map.stage = data.table[0][count++];
        map.startX = 0;
        game.setLife(game.players[0], data.table[0][count++], 100);
        skillState = 0;
        map.scrollAnimation = -1;
        // An optional pair may follow: mapWidth, then startX.
        if (data.table[0][count] != data.endMarker)
        {
          map.mapWidth = data.table[0][count++];
          map.startX = data.table[0][count];
          map.startY = 0;
        }
        np++;
        return;
      }
      case 1:
        map.drawBackground(gr, game.level, half_ww, p4, true);
        np++;
        return;
      case 2:
      case 3:
        np++;
        System.gc();
        return;
      case 4:
        // Tile images stay loaded while consecutive stages share map.stage; lastState is updated
        // only at step 12, after all five sets.
        if (map.lastState != map.stage)
        {
          map.loadTileImages(0);
        }
        np++;
        return;
      case 5:
        if (map.lastState != map.stage)
        {
          map.loadTileImages(1);
        }
        np++;
        return;
      case 6:
        if (map.lastState != map.stage)
        {
          map.loadTileImages(2);
        }
        np++;
        System.gc();
        return;
      case 7:
      case 8:
        np++;
        System.gc();
        return;
      case 9:
        if (map.lastState != map.stage)
        {
          map.loadTileImages(3);
        }
        np++;
        return;
      case 10:
      case 11:
        np++;
        System.gc();
        return;
      case 12:
        if (map.lastState != map.stage)
        {
          map.loadTileImages(4);
        }
        map.lastState = map.stage;
        np++;
        return;
      case 13:
      case 14:
        np++;
        System.gc();
        return;
      case 15:
        loop = 0;
        while (loop < 16)
        {
          map.scratchA[loop] = 0;
          loop++;
        }
        loop = 0;
        while (loop < 10)
        {
          map.scratchB[loop] = 0;
          loop++;
        }
        map.scratchA[0] = 1;
        map.screenWidth = 0;
        map.lastMobMapCheck = 0;
        map.animationPhase = -1;
        np++;
        return;
      case 16:
      case 17:
        np++;
        System.gc();
        return;
      case 18:
        // Object images are kept while the theme stays the same.
        if (map.lastLoadedMap != map.mapTheme)
        {
          map.loadObjectImages(0, map.mapTheme);
        }
        np++;
        return;
      case 19:
        if (map.lastLoadedMap != map.mapTheme)
        {
          map.loadObjectImages(1, map.mapTheme);
        }
        map.lastLoadedMap = map.mapTheme;
        np++;
        return;
      case 20:
      case 21:
        np++;
        System.gc();
        return;
      case 22:
        // Play begins at page 2, which builds the map and opens input.
        gmi = 20;
        MenuPage = 2;
        break;
      default:
        break;
    }
  }

  public final void draw_Stage_Load(Graphics g)
  {
    if (loadPaused)
    {
      drawPaused(g);
      return;
    }
    drawProgressBar(g, text1, np, 22);
  }

  /**
   * Summary after a story stage: step -1 loads images and texts and grades the run; a confirm key
   * (np 1) opens the next briefing or the ending, right soft (default case) saves and returns to
   * the story menu.
   */
  public final void run_Result()
  {
    switch (np)
    {
      case -1:
      {
        releaseStage();
        loadImageSet("menu");
        menuImages = new Image[5];
        menuImages[0] = data.getImage(0);
        menuImages[1] = data.getImage(1);
        menuImages[2] = data.getImage(2);
        menuImages[3] = data.getImage(3);
        menuImages[4] = data.getImage(8);
        data.closePack();
        text1 = loadText(28);
        menutxt = loadTextArray(29);
        // loop2 is the graded row that draw_Result highlights.
        loop2 = game.grade(game.players[0]);
        np++;
        redrawScreen = true;
        return;
      }
      case 0:
        inputOpen = true;
        return;
      case 1:
        menuImages = null;
        if (game.level <= 14)
        {
          if (game.level != 14)
          {
            // Advancing saves the new level with the running total as score, and savedScore keeps
            // it for a retry.
            game.level++;
            game.players[0].score = game.totalScore(game.players[0]);
            saveSlot(1);
            game.players[0].savedScore = game.players[0].score;
            gmi = 16;
            return;
          }
          leaveStage();
          gmi = 25;
          return;
        }
        break;
      default:
        leaveStage();
        if (game.level <= 14)
        {
          // Leaving the last story stage's result goes on to the ending as well.
          if (game.level == 14)
          {
            gmi = 25;
            return;
          }
          game.level++;
          game.players[0].score = game.totalScore(game.players[0]);
          game.players[0].savedScore = game.players[0].score;
          saveSlot(1);
          gmi = 33;
          return;
        }
        // Reached for levels above 14: one more stage counts as reached in stage select.
        game.players[0].bestLevel++;
        saveSlot(2);
        gmi = 7;
        break;
    }
  }

  public final void draw_Result(Graphics g)
  {
    switch (np)
    {
      case 0:
        if (redrawScreen)
        {
          fillStripes(g, 0, 0, ww, hh, 0, 2763306);
          loop = 0;
          while (loop < ww)
          {
            data.drawImage(g, menuImages[0], p1 + loop, p2, 20);
            loop += menuImages[0].getWidth();
          }
          data.drawImage(g, menuImages[1], p1, p2 + menuImages[0].getHeight() - 9, 20);
          data.drawImage(g, menuImages[2], p1, p4, 36);
          data.drawImage(g, menuImages[3], half_ww, p2 + menuImages[3].getHeight() / 2, 17);
          data.drawText(g, text1, half_ww, p2 + menuImages[3].getHeight(), 3, 1);
          // Rows start a quarter of the width in; the block is centred between the header and
          // footer images, with two rows above the midpoint.
          tmpx = p1 + ww / 4;
          tmpy = p2 + (menuImages[0].getHeight() + menuImages[1].getHeight() - 9)
            + (hh - (menuImages[0].getHeight() + menuImages[1].getHeight() - 9 + menuImages[2].getHeight())) / 2
            - menuImages[4].getHeight() * 2;
          loop = 0;
          while (loop < 4)
          {
            data.drawImage(g, menuImages[4], tmpx, tmpy + loop * (menuImages[4].getHeight() - 1), 20);
            data.drawText(g, menutxt[loop], tmpx + menuImages[4].getWidth() + data.fontW[1],
                          tmpy + loop * (menuImages[4].getHeight() - 1), 6, loop == loop2 ? 1 : 0);
            loop++;
          }
          // The fifth text row has no image beside it.
          data.drawText(g, menutxt[loop], tmpx + menuImages[4].getWidth() + data.fontW[1],
                        tmpy + loop * (menuImages[4].getHeight() - 1), 6, loop == loop2 ? 1 : 0);
          tmpx += 3;
          tmpy++;
          g.setColor(11250603);
          loop = 0;
          while (loop < 4 && loop != loop2)
          {
            g.fillRect(tmpx, tmpy + loop * 20, menuImages[4].getWidth() - 6, 3);
            g.fillRect(tmpx, tmpy + loop * 20 + 3 + 1, menuImages[4].getWidth() - 6, 3);
            g.fillRect(tmpx, tmpy + loop * 20 + 8, menuImages[4].getWidth() - 6, 3);
            g.fillRect(tmpx, tmpy + loop * 20 + 12, menuImages[4].getWidth() - 6, 3);
            g.fillRect(tmpx, tmpy + loop * 20 + 16, menuImages[4].getWidth() - 6, 3);
            loop++;
          }
          drawSoftKey(g, 4, KEY_LEFT_SOFT, 1);
          drawSoftKey(g, 1, KEY_RIGHT_SOFT, 1);
          redrawScreen = false;
        }
        break;
      default:
        break;
    }
  }

  public final void handleInGameKey(int k)
  {
    // MenuPage 0 and 2 build the stage, 1, 4, 5 and 7 are short fades, 3 shows tutorial messages,
    // 6 is play, 8 the pause menu, 9 stage cleared, 10 failed, 11 the quit question and 12 debug.
    switch (MenuPage)
    {
      case 0:
        return;
      case 3:
        //tutorial message pages
        if (k == KEY_RIGHT_SOFT)
        {
          // Right soft skips the rest of the tutorial; tutorialMode decides how play goes on: 0
          // fades into play, 1 fades to the cleared page, 2 rebuilds the stage.
          if (game.tutorialMode == 0)
          {
            MenuPage = 4;
            return;
          }
          if (game.tutorialMode == 1)
          {
            inputOpen = false;
            MenuPage = 7;
            nextPage = 9;
            return;
          }
          if (game.tutorialMode == 2)
          {
            MenuPage = 0;
            return;
          }
          break;
        }
        if (k != KEY_LEFT_SOFT && k != KEY_FIRE && k != KEY_NUM5)
        {
          break;
        }
        // menu counts pages within the current message; past its last page the next table entry is
        // taken.
        menu++;
        if (menu <= pages - 1)
        {
          redrawMenu = true;
          return;
        }
        tutorialIndex++;
        // The end marker finishes the tutorial the same way as the skip above.
        if (data.table[0][tutorialIndex] != data.endMarker)
        {
          tutorialPending = true;
          return;
        }
        if (game.tutorialMode == 0)
        {
          MenuPage = 4;
          return;
        }
        if (game.tutorialMode == 1)
        {
          inputOpen = false;
          MenuPage = 7;
          nextPage = 9;
          return;
        }
        if (game.tutorialMode == 2)
        {
          MenuPage = 0;
          return;
        }
        break;
      case 6:
        // The pound key opens the pause menu from play.
        if (k == KEY_POUND)
        {
          resumePage = 6;
          MenuPage = 8;
        }
        // Up and down (handled at the end) enter direction mode only when the stage has
        // outdoorView; left and right always do. Both need the player in state 0.
        if (k != KEY_UP && k != KEY_DOWN)
        {
          if (k != KEY_RIGHT && k != KEY_LEFT)
          {
            if (k == KEY_RIGHT_SOFT)
            {
              // Right soft needs skills enabled and the player in state 0; it steps skillState
              // from 0 to 2 to 3, passing the key to the camera each time.
              if (game.skillsEnabled && game.players[0].state == 0)
              {
                if (skillState == 0)
                {
                  map.handleCameraInput(k);
                  skillState = 2;
                  return;
                }
                if (skillState == 2)
                {
                  map.handleCameraInput(k);
                  skillState = 3;
                  return;
                }
              }
              break;
            }
            if (k != KEY_NUM2 && k != KEY_NUM4 && k != KEY_NUM6 && k != KEY_NUM8 && k != KEY_NUM5)
            {
              if (k == KEY_STAR)
              {
                if (cheatsEnabled)
                {
                  option = game.level;
                  MenuPage = 12;
                  return;
                }
                break;
              }
              if (k == KEY_NUM3)
              {
                return;
              }
              if (k == KEY_NUM1)
              {
                return;
              }
              break;
            }
            // Number keys leave camera mode and go to the player only when skillState is 0.
            if (skillState == 1)
            {
              skillState = 0;
            }
            if (skillState == 0)
            {
              game.handleKey(game.players[0], k);
              return;
            }
            break;
          }
          if (game.players[0].state == 0)
          {
            if (skillState == 0)
            {
              skillState = 1;
            }
            if (skillState == 1)
            {
              map.handleCameraInput(k);
              return;
            }
          }
          break;
        }
        if (game.players[0].state == 0)
        {
          if (skillState == 0 && map.outdoorView)
          {
            skillState = 1;
          }
          if (skillState == 1)
          {
            map.handleCameraInput(k);
            return;
          }
        }
        break;
      case 8:
        keyPauseMenu(k);
        return;
      case 9:
        //stage cleared
        if (game.level <= 14)
        {
          // Story stages go on to the result screen with a confirm key.
          if (k != KEY_LEFT_SOFT && k != KEY_FIRE && k != KEY_NUM5)
          {
            break;
          }
          gmi = 22;
          return;
        }
        // Challenges: NUM1 replays the same stage, NUM2 returns to the challenge menu.
        if (game.level >= 15 && game.level <= 18)
        {
          if (k == KEY_NUM1)
          {
            gmi = 17;
            return;
          }
          if (k == KEY_NUM2)
          {
            leaveStage();
            gmi = 7;
            return;
          }
          break;
        }
        // Stage select: NUM1 or NUM2 advances the level and raises the saved best level when
        // passed; then NUM1 opens stage select and NUM2 the mode menu.
        if (game.level >= 19 && game.level < 58)
        {
          if (k != KEY_NUM1 && k != KEY_NUM2)
          {
            break;
          }
          game.level++;
          if (game.level > game.players[0].bestLevel)
          {
            game.players[0].bestLevel = game.level;
            saveSlot(2);
          }
          if (k == KEY_NUM1)
          {
            gmi = 34;
            return;
          }
          if (k == KEY_NUM2)
          {
            leaveStage();
            gmi = 6;
            return;
          }
          break;
        }
        if (game.level == 58 && (k == KEY_LEFT_SOFT || k == KEY_FIRE || k == KEY_NUM5))
        {
          leaveStage();
          gmi = 6;
          return;
        }
        break;
      case 10:
        //stage failed: retry or quit
        if (k == KEY_NUM1)
        {
          // Retry restores the score kept in savedScore.
          gmi = 17;
          game.players[0].score = game.players[0].savedScore;
          return;
        }
        if (k == KEY_NUM2)
        {
          leaveStage();
          if (game.level <= 14)
          {
            gmi = 33;
            return;
          }
          if (game.level >= 15 && game.level <= 18)
          {
            gmi = 7;
            return;
          }
          gmi = 6;
          return;
        }
        break;
      case 11:
        keyQuitConfirm(k);
        break;
      case 12:
        //debug menu
        if (cheatsEnabled)
        {
          if (k == KEY_NUM1)
          {
            game.players[0].noDamage = !game.players[0].noDamage;
            return;
          }
          if (k == KEY_NUM2)
          {
            game.players[0].noStamina = !game.players[0].noStamina;
            return;
          }
          if (k == KEY_NUM3)
          {
            game.players[0].skillPoints = 100;
            return;
          }
          if (k == KEY_NUM7)
          {
            game.players[0].noTimeLimit = !game.players[0].noTimeLimit;
            return;
          }
          // NUM5 loads the stage picked with 4 and 6, starting from score 0.
          if (k == KEY_NUM5)
          {
            game.level = option;
            game.players[0].score = 0;
            gmi = 21;
            return;
          }
          if (k == KEY_NUM4)
          {
            option--;
            if (option < 0)
            {
              option++;
              return;
            }
            break;
          }
          if (k == KEY_NUM6)
          {
            option++;
            return;
          }
          if (k == KEY_NUM0)
          {
            MenuPage = 6;
            return;
          }
          // NUM8 jumps to the cleared page with input closed.
          if (k == KEY_NUM8)
          {
            inputOpen = false;
            MenuPage = 9;
            return;
          }
        }
        break;
      default:
        break;
    }
  }

  /**
   * NUM1 leaves the stage for the main menu, NUM2 returns to the pause menu.
   */
  public final void keyQuitConfirm(int k)
  {
    if (k == KEY_NUM1)
    {
      leaveStage();
      gmi = 4;
      return;
    }
    if (k == KEY_NUM2)
    {
      MenuPage = 8;
    }
  }

  /**
   * Entries: 0 resumes the page in resumePage; 1 options and 2 help, both returning to gmi 20
   * through back_menu; 3 the quit question. run_Game wraps option into 0 to 3.
   */
  public final void keyPauseMenu(int k)
  {
    if (k != KEY_UP && k != KEY_NUM2)
    {
      if (k != KEY_DOWN && k != KEY_NUM8)
      {
        if (k == KEY_LEFT_SOFT || k == KEY_FIRE || k == KEY_NUM5)
        {
          switch (option)
          {
            case 0:
              MenuPage = resumePage;
              return;
            case 1:
              back_menu = 20;
              gmi = 9;
              return;
            case 2:
              back_menu = 20;
              gmi = 8;
              return;
            case 3:
              MenuPage = 11;
              break;
            default:
              break;
          }
        }
        return;
      }
      option++;
      redrawPage = true;
      return;
    }
    option--;
    redrawPage = true;
  }

  /**
   * Logic of the play pages. stepFrames counts frames within the page, so stepFrames == 3 is the
   * fourth frame of a fade.
   */
  public final void run_Game()
  {
    switch (MenuPage)
    {
      case 0:
      {
        System.gc();
        map.loadMap(map.mapRow, map.mobRow, map.eventRow, map.spawnEvent, map.isReady);
        // The player stands at the centre of the start tile: tile 3 gives 3 * 16 + 8 = 56.
        game.placePlayer(game.players[0], 0, 4, map.startX * 16 + 8, map.startY * 16 + 8, 64);
        map.resetCamera();
        game.clearInput();
        // Page 0 rebuilds the stage and fades into play through page 5.
        MenuPage = 5;
        return;
      }
      case 1:
        // The first frame clears input and stops the music; the tutorial page follows three frames
        // later.
        if (stepFrames == 0)
        {
          game.clearInput();
          stopMusic();
        }
        if (stepFrames == 3)
        {
          MenuPage = 3;
          return;
        }
        break;
      case 2:
      {
        System.gc();
        map.loadMap(map.mapRow, map.mobRow, map.eventRow, map.spawnEvent, map.isReady);
        game.placePlayer(game.players[0], 0, 4, map.startX * 16 + 8, map.startY * 16 + 8, 64);
        map.resetCamera();
        game.clearInput();
        game.activate(game.players[0], true, true);
        inputOpen = true;
        return;
      }
      case 3:
        if (tutorialPending)
        {
          redrawMenu = true;
          tutorialPending = false;
          // The next text of table 0 belongs to the entry at tutorialIndex.
          text1 = data.readText(0);
          // Entries from 10 up, except 99, use the report layout with an image; entries below 10 a
          // framed box inset by 5; 99 a plain full-width box.
          if (data.table[0][tutorialIndex] >= 10 && data.table[0][tutorialIndex] != 99)
          {
            linesPerPage = 5;
            menutxt = data.wrapText(text1, areaW - data.fontW[0] * 4, (data.fontH[0] + data.fontH[0] / 2) * linesPerPage,
                                    data.fontW[0], data.fontH[0], data.fontH[0] / 2);
            lineCount = menutxt.length;
            box1_x = p1;
            box1_y = p2;
            box1_w = ww;
            box1_h = data.fontH[0] * 2 + 20 + data.fontH[0]
              + (data.fontH[0] * linesPerPage + data.fontH[0] / 2 * (linesPerPage - 1) + data.fontH[0] * 2);
          }
          else
          {
            linesPerPage = 4;
            if (data.table[0][tutorialIndex] < 10)
            {
              box1_x = p1 + 5;
              box1_y = p2 + 5;
              box1_w = ww - 10;
              box1_h = 18 + (data.fontH[0] + 7) * linesPerPage;
            }
            else
            {
              box1_x = p1;
              box1_y = p2;
              box1_w = ww;
              box1_h = 18 + (data.fontH[0] + 7) * linesPerPage;
            }
            menutxt = data.wrapText(text1, box1_w - 20, (data.fontH[0] + data.fontH[0] / 2) * linesPerPage,
                                    data.fontW[0], data.fontH[0], data.fontH[0] / 2);
            lineCount = menutxt.length;
          }
          pages = data.pageCount(linesPerPage);
          menu = 0;
          return;
        }
        break;
      case 4:
        if (stepFrames == 3)
        {
          MenuPage = 5;
          return;
        }
        break;
      case 5:
        if (stepFrames == 3)
        {
          MenuPage = 6;
          return;
        }
        break;
      case 6:
        //playing
        if (stepFrames > 5)
        {
          // The looping stage track starts after five frames, and setSound ignores the repeated
          // calls.
          setSound(6 + map.styleB, true);
        }
        game.update();
        map.updateCamera(skillState);
        // The limit counts down one per frame unless cheat mode has switched it off, and stops at
        // 0; at speed 2 (90 ms per frame), 600 frames last at least 54 s.
        if (cheatsEnabled)
        {
          if (!game.players[0].noTimeLimit && game.timeLimited)
          {
            map.frameCount--;
          }
        }
        else if (game.timeLimited)
        {
          map.frameCount--;
        }
        if (map.frameCount <= 0)
        {
          map.frameCount = 0;
        }
        inputOpen = true;
        return;
      case 7:
        if (stepFrames == 0)
        {
          game.clearInput();
          stopMusic();
        }
        if (stepFrames == 3)
        {
          MenuPage = nextPage;
          return;
        }
        break;
      case 8:
        //pause menu
        if (stepFrames == 0)
        {
          stopMusic();
          menutxt = loadTextArray(6);
          box1_w = ww / 11 * 9;
          box1_h = data.fontH[1] * 2 + 60;
          box1_x = half_ww - box1_w / 2;
          box1_y = half_hh - box1_h / 2;
          option = 0;
          redrawPage = true;
        }
        // Wraps the pause selection to 0 to 3.
        option = (option + 4) % 4;
        return;
      case 9:
        if (stepFrames == 0)
        {
          // The result image is loaded while the resultColors pairs are registered, and the swaps
          // are cleared right after.
          data.setColorSwapCount(resultColors.length);
          loop = 0;
          while (loop < resultColors.length)
          {
            data.addColorSwap(resultColors[loop][0], resultColors[loop][1]);
            loop++;
          }
          _result = data.loadImage("result");
          data.clearColorSwaps();
          text2 = loadText(23);
          text1 = loadText(24);
          stopMusic();
          addSound(1, false);
          redrawPage = true;
          return;
        }
        break;
      case 10:
        if (stepFrames == 0)
        {
          // The failed page loads the same image without swaps.
          _result = data.loadImage("result");
          text2 = loadText(23);
          text1 = loadText(25);
          stopMusic();
          addSound(2, false);
          redrawPage = true;
          return;
        }
        break;
      case 11:
        //quit confirmation
        if (stepFrames == 0)
        {
          text1 = loadText(5);
          box1_w = ww / 11 * 9;
          menutxt = data.wrapText(text1, box1_w - data.fontW[1] * 2, (data.fontH[1] + data.fontH[1] / 2) * 5,
                                  data.fontW[1], data.fontH[1], data.fontH[1] / 2);
          lineCount = menutxt.length;
          box1_h = 19 + (data.fontH[1] + 5) * (lineCount + 1);
          box1_x = half_ww - box1_w / 2;
          box1_y = half_hh - box1_h / 2;
          text2 = loadText(26);
          redrawPage = true;
        }
        break;
      default:
        break;
    }
  }

  public final void draw_Game(Graphics g)
  {
    // Same guard as in paint: a page is drawn only after tick has reset stepFrames for it and its
    // run step has prepared it.
    if (MenuPage != old_submenu)
    {
      return;
    }
    switch (MenuPage)
    {
      case 0:
        return;
      case 1:
        // The first frame of this fade fills with colour 0; later frames draw the stage.
        if (stepFrames <= 0)
        {
          data.fillScreen(g, 0);
          return;
        }
        map.render(g, 0, stepFrames);
        game.drawLayer(g, 0, stepFrames);
        if (game.tutorialActive)
        {
          game.drawTutorial(g);
        }
        map.render(g, 1, stepFrames);
        tileBackground(g, _back);
        return;
      case 3:
        if (redrawMenu)
        {
          map.render(g, 0, stepFrames);
          game.drawLayer(g, 0, stepFrames);
          if (game.tutorialActive)
          {
            game.drawTutorial(g);
          }
          map.render(g, 1, stepFrames);
          if (game.tutorialActive)
          {
            //marker over the player or over the target the message refers to
            if (data.table[0][tutorialIndex] == -1)
            {
              data.drawTransformed(g, game.images[8], p1 + game.players[0].x - map.cameraPos[0],
                                   p4 - (map.cameraPos[1] - (game.players[0].y - game.spriteSizes[0][3])), 36, 1);
            }
            else if (data.table[0][tutorialIndex] < 10)
            {
              data.drawImage(g, game.images[8], p1 + game.targetX[data.table[0][tutorialIndex]] - map.cameraPos[0],
                             p4 - (map.cameraPos[1] - (game.targetY[data.table[0][tutorialIndex]]
                                                    - game.targetFrames[game.targetTypes[data.table[0][tutorialIndex]]][3])),
                             40);
            }
          }
          if (data.table[0][tutorialIndex] >= 10 && data.table[0][tutorialIndex] != 99)
          {
            drawPlainBox(g, box1_x, box1_y, box1_w, box1_h);
            loadImageSet("report");
            // The report image index is entry / 10 - 1, so entry 20 uses image 1; the pack is
            // opened and closed on every redraw.
            Image image = data.getImage(data.table[0][tutorialIndex] / 10 - 1);
            data.closePack();
            data.drawImage(g, image, half_ww, box1_y + data.fontH[0] * 2, 17);
            loop = 0;
            while (loop < (menu != pages - 1 ? linesPerPage : lineCount % linesPerPage == 0 ? linesPerPage : lineCount % linesPerPage))
            {
              data.drawText(g, menutxt[menu * linesPerPage + loop], box1_x + data.fontW[0] * 2,
                            box1_y + data.fontH[0] * 3 + image.getHeight() + loop * (data.fontH[0] + data.fontH[0] / 2),
                            20, 0);
              loop++;
            }
          }
          else
          {
            if (data.table[0][tutorialIndex] < 10)
            {
              drawFrameBox(g, box1_x, box1_y, box1_w, box1_h);
            }
            else
            {
              drawPlainBox(g, box1_x, box1_y, box1_w, box1_h);
            }
            loop = 0;
            while (loop < (menu != pages - 1 ? linesPerPage : lineCount % linesPerPage == 0 ? linesPerPage : lineCount % linesPerPage))
            {
              data.drawText(g, menutxt[menu * linesPerPage + loop], box1_x + 10,
                            box1_y + 12 + loop * (data.fontH[0] + 7), 20, 0);
              loop++;
            }
          }
          drawSoftKey(g, 2, KEY_RIGHT_SOFT, 1);
          drawSoftKey(g, 0, KEY_LEFT_SOFT, 1);
          redrawMenu = false;
          return;
        }
        break;
      case 4:
        if (stepFrames <= 1)
        {
          map.render(g, 0, stepFrames);
          game.drawLayer(g, 0, stepFrames);
          if (game.tutorialActive)
          {
            game.drawTutorial(g);
          }
          map.render(g, 1, stepFrames);
          tileBackground(g, _back);
          return;
        }
        data.fillScreen(g, 0);
        return;
      case 5:
        if (stepFrames <= 0)
        {
          data.fillScreen(g, 0);
          return;
        }
        map.render(g, 0, stepFrames);
        game.drawLayer(g, 0, stepFrames);
        map.render(g, 1, stepFrames);
        game.drawLayer(g, 1, stepFrames);
        tileBackground(g, _back);
        return;
      case 6:
        map.render(g, 0, stepFrames);
        game.drawLayer(g, 0, stepFrames);
        map.render(g, 1, stepFrames);
        game.drawLayer(g, 1, stepFrames);
        return;
      case 7:
        if (stepFrames <= 1)
        {
          map.render(g, 0, stepFrames);
          game.drawLayer(g, 0, stepFrames);
          map.render(g, 1, stepFrames);
          game.drawLayer(g, 1, stepFrames);
          tileBackground(g, _back);
          return;
        }
        data.fillScreen(g, 0);
        return;
      case 8:
        if (redrawPage)
        {
          map.render(g, 0, stepFrames);
          map.render(g, 1, stepFrames);
          tileBackground(g, _back);
          drawSoftKey(g, 4, KEY_LEFT_SOFT, 1);
          drawFrameBox(g, box1_x, box1_y, box1_w, box1_h);
          // The highlight is 15 pixels high at option * 15, matching the text rows.
          drawHighlight(g, 20721, box1_x + 4, box1_y + data.fontH[1] + option * 15, box1_w - 8);
          loop = 0;
          while (loop < 4)
          {
            data.drawText(g, menutxt[loop], half_ww, box1_y + data.fontH[1] + 7 + loop * 15, 3, 1);
            loop++;
          }
          redrawPage = false;
        }
        inputOpen = true;
        return;
      case 9:
        if (redrawPage)
        {
          map.render(g, 0, stepFrames);
          map.render(g, 1, stepFrames);
          tileBackground(g, _back);
          int top = areaH / 10;
          int header = 8 + data.fontH[1] * 2;
          box1_x = p1 + areaW / 8;
          box1_y = p2 + top + header - 4;
          box1_w = areaW / 8 * 6;
          // The box height depends on the kind of level: story shows time, bonus and total;
          // challenges and stage select a question; level 58 three lines.
          if (game.level <= 14)
          {
            box1_h = 8 + data.fontH[1] * 5 * 2;
          }
          else if (game.level >= 15 && game.level < 58)
          {
            box1_h = 8 + data.fontH[1] * 7 + data.fontH[1] / 2 + data.fontH[1];
          }
          else if (game.level == 58)
          {
            box1_h = 8 + data.fontH[1] * 9;
          }
          drawFrameBox(g, box1_x, box1_y, box1_w, box1_h);
          if (game.level <= 14)
          {
            data.drawText(g, loadText(30), box1_x + data.fontW[1] * 2, box1_y + 4 + data.fontH[1] * 2 + data.fontH[1] / 3,
                          20, 1);
            drawNumber(g, new StringBuffer().append("").append(map.frameCount).toString(),
                       box1_x + box1_w - (data.fontW[1] + data.fontW[1] / 4),
                       box1_y + 4 + data.fontH[1] * 2 + data.fontH[1] / 3, 24, game.images[15]);
            data.drawText(g, loadText(31), box1_x + data.fontW[1] * 2, box1_y + 4 + data.fontH[1] * 4 + data.fontH[1] / 3,
                          20, 1);
            // The bonus row always shows 200.
            drawNumber(g, "200", box1_x + box1_w - (data.fontW[1] + data.fontW[1] / 4),
                       box1_y + 4 + data.fontH[1] * 4 + data.fontH[1] / 3, 24, game.images[15]);
            data.drawText(g, loadText(32), box1_x + data.fontW[1] * 2,
                          box1_y + 4 + data.fontH[1] * 6 + 4 + data.fontH[1] / 3, 20, 1);
            drawNumber(g, new StringBuffer().append("").append(game.totalScore(game.players[0])).toString(),
                       box1_x + box1_w - (data.fontW[1] + data.fontW[1] / 4), box1_y + 4 + data.fontH[1] * 8 + 4, 24,
                       game.images[15]);
            data.fillRect(g, box1_x + 4, box1_y + 4 + data.fontH[1] * 6, box1_w - 8, 1, 9474192);
            data.fillRect(g, box1_x + 4, box1_y + 4 + data.fontH[1] * 6 + 1, box1_w - 8, 1, 7631988);
            data.fillRect(g, box1_x + 4, box1_y + 4 + data.fontH[1] * 6 + 2, box1_w - 8, 1, 3750201);
            data.fillRect(g, box1_x + 4, box1_y + 4 + data.fontH[1] * 6 + 3, box1_w - 8, 1, 4276545);
          }
          else if (game.level >= 15 && game.level < 19)
          {
            data.drawText(g, loadText(33), half_ww, box1_y + 4 + data.fontH[1] * 2 + data.fontH[1] / 2, 17, 1);
            data.drawText(g, loadText(26), half_ww, box1_y + 4 + data.fontH[1] * 4 + data.fontH[1], 17, 1);
          }
          else if (game.level >= 19 && game.level < 58)
          {
            data.drawText(g, appendText(loadText(0), "?", true), half_ww,
                          box1_y + 4 + data.fontH[1] * 2 + data.fontH[1] / 2, 17, 1);
            data.drawText(g, loadText(26), half_ww, box1_y + 4 + data.fontH[1] * 4 + data.fontH[1], 17, 1);
          }
          else if (game.level == 58)
          {
            data.drawText(g, loadText(41), half_ww, box1_y + 4 + data.fontH[1] * 3, 3, 1);
            data.drawText(g, loadText(23), half_ww, box1_y + 4 + data.fontH[1] * 5, 3, 1);
            data.drawText(g, loadText(42), half_ww, box1_y + 4 + data.fontH[1] * 7, 3, 1);
          }
          drawResultBanner(g, p1, top, text1, false);
          data.drawText(g, text2,
                        p3 - (data.fontW[1] + data.fontW[1] / 2 + text1.length * data.fontW[1] + data.fontW[1])
                          + data.fontW[1] * 2 - data.fontW[1] / 2,
                        p2 + top + 4 + data.fontH[1] / 2, 24, 1);
          data.drawText(g, text1, p3 - (data.fontW[1] + data.fontW[1] / 2),
                        p2 + top + _result.getHeight() + data.fontH[1] / 2, 24, 1);
          // Only story levels and level 58 take a confirm key here, so only they get the label.
          if (game.level <= 14 || game.level == 58)
          {
            drawSoftKey(g, 4, KEY_LEFT_SOFT, 1);
          }
          inputOpen = true;
          redrawPage = false;
          return;
        }
        break;
      case 10:
        if (redrawPage)
        {
          map.render(g, 0, stepFrames);
          map.render(g, 1, stepFrames);
          tileBackground(g, _back);
          int top = areaH / 10;
          int header = 8 + data.fontH[1] * 2;
          box1_x = p1 + areaW / 8;
          box1_y = p2 + top + header - 4;
          box1_w = areaW / 8 * 6;
          box1_h = 8 + data.fontH[1] * 7 + data.fontH[1] / 2 + data.fontH[1];
          drawFrameBox(g, box1_x, box1_y, box1_w, box1_h);
          data.drawText(g, loadText(33), half_ww, box1_y + 4 + data.fontH[1] * 2 + data.fontH[1] / 2, 17, 1);
          data.drawText(g, loadText(26), half_ww, box1_y + 4 + data.fontH[1] * 4 + data.fontH[1], 17, 1);
          drawResultBanner(g, p1, top, text1, true);
          data.drawText(g, text2,
                        p3 - (data.fontW[1] + data.fontW[1] / 2 + text1.length * data.fontW[1] + data.fontW[1])
                          + data.fontW[1] * 2 - data.fontW[1] / 2 + 10,
                        p2 + top + 4 + data.fontH[1] / 2, 24, 1);
          data.drawText(g, text1, p3 - (data.fontW[1] + data.fontW[1] / 2),
                        p2 + top + _result.getHeight() + data.fontH[1] / 2, 24, 1);
          inputOpen = true;
          redrawPage = false;
          return;
        }
        break;
      case 11:
        if (redrawPage)
        {
          map.render(g, 0, stepFrames);
          map.render(g, 1, stepFrames);
          tileBackground(g, _back);
          drawFrameBox(g, box1_x, box1_y, box1_w, box1_h);
          tmpy = box1_y + data.fontH[1];
          loop = 0;
          while (loop < lineCount)
          {
            data.drawText(g, menutxt[loop], half_ww, tmpy, 17, 1);
            tmpy += data.fontH[1] + data.fontH[1] / 2;
            loop++;
          }
          data.drawText(g, text2, half_ww, tmpy, 17, 1);
          redrawPage = false;
        }
        break;
      case 12:
        if (cheatsEnabled)
        {
          data.fillScreen(g, 0);
          tmpy = p2 + 10;
          data.drawText(g, "8. anyway, clear stage".getBytes(), p1, tmpy, 20, 1);
          tmpy += data.fontH[1] + 3;
          data.drawText(g, "1.No Damage Mode".getBytes(), p1, tmpy, 20, 0);
          tmpy += data.fontH[0] + 3;
          data.drawText(g, game.players[0].noDamage ? "ON".getBytes() : "OFF".getBytes(), p1, tmpy, 20, 0);
          tmpy += data.fontH[0] + 3;
          data.drawText(g, "2.No Stamina Mode".getBytes(), p1, tmpy, 20, 0);
          tmpy += data.fontH[0] + 3;
          data.drawText(g, game.players[0].noStamina ? "ON".getBytes() : "OFF".getBytes(), p1, tmpy, 20, 0);
          tmpy += data.fontH[0] + 3;
          data.drawText(g, "3.Skill Point Full".getBytes(), p1, tmpy, 20, 0);
          tmpy += data.fontH[0] + 3;
          data.drawText(g, game.players[0].skillPoints == 100 ? "OK, is Full".getBytes() : "not yet".getBytes(), p1,
                        tmpy, 20, 0);
          tmpy += data.fontH[0] + 3;
          data.drawText(g, "7.Time Limit".getBytes(), p1, tmpy, 20, 0);
          tmpy += data.fontH[0] + 3;
          data.drawText(g, game.players[0].noTimeLimit ? "No Time Limit".getBytes() : "Time Limit".getBytes(), p1,
                        tmpy, 20, 0);
          tmpy += data.fontH[0] + 3;
          data.drawText(g, "0 : return current game".getBytes(), p1, tmpy, 20, 0);
          tmpy += data.fontH[0] + 3;
          data.drawText(g, "---------------------------------------".getBytes(), p1, tmpy, 20, 0);
          tmpy += data.fontH[0] + 3;
          data.drawText(g, "4,6: Select stage".getBytes(), p1, tmpy, 20, 0);
          tmpy += data.fontH[0] + 3;
          data.drawText(g, new StringBuffer().append("stage [ ").append(option + 1).append(" ]").toString().getBytes(),
                        half_ww, tmpy, 17, 0);
          tmpy += data.fontH[0] + 3;
          data.drawText(g, "5 : restart stage".getBytes(), p1, tmpy, 20, 0);
          return;
        }
        break;
      default:
        break;
    }
  }

  /**
   * A confirm key advances np; right soft saves np in backNp and sets 99. Briefing, result, stage
   * select and the story menu message use it, and each run method decides what 99 leads to.
   */
  public final void keyBriefing(int k)
  {
    if (k != KEY_LEFT_SOFT && k != KEY_FIRE && k != KEY_NUM5)
    {
      if (k == KEY_RIGHT_SOFT)
      {
        inputOpen = false;
        backNp = np;
        np = 99;
      }
      return;
    }
    inputOpen = false;
    np++;
  }

  /**
   * Three modes: the exit question of the main menu (NUM1 ends the application, NUM2 returns to
   * the list), step 10 of the mode menu, and plain list moves and confirmation otherwise.
   */
  public final void keyMenu(int k)
  {
    if (gmi == 4 && np == 20)
    {
      //exit confirmation
      if (k == KEY_NUM1)
      {
        stopMusic();
        // The player is released here before parent.done ends the application.
        sound.released = true;
        sound.player = null;
        sound.source = null;
        parent.done();
        return;
      }
      if (k == KEY_NUM2)
      {
        np = 30;
        return;
      }
    }
    else if (gmi == 6 && np == 10)
    {
      if (k == KEY_LEFT_SOFT || k == KEY_FIRE || k == KEY_NUM5)
      {
        np = 4;
        redrawMenu = true;
        return;
      }
    }
    else
    {
      if (k == KEY_UP || k == KEY_NUM2)
      {
        menu--;
        menuAnim = -1;
        redrawMenu = true;
        return;
      }
      if (k == KEY_DOWN || k == KEY_NUM8)
      {
        menu++;
        menuAnim = -1;
        redrawMenu = true;
        return;
      }
      if (k == KEY_LEFT_SOFT || k == KEY_FIRE || k == KEY_NUM5)
      {
        inputOpen = false;
        np++;
        redrawMenu = true;
        addSound(3, false);
      }
    }
  }

  /**
   * Accepts key codes from first to last and turns them into option = k - 49; with 49 and 50, the
   * Canvas codes of KEY_NUM1 and KEY_NUM2, option becomes 0 or 1.
   */
  public final void selectRange(int k, int first, int last)
  {
    if (k >= first && k <= last)
    {
      inputOpen = false;
      option = k - 49;
      np++;
    }
  }

  /**
   * Up and down move the cursor (run_Language wraps it), right soft asks for a return via np 99,
   * and a confirm key advances to saving.
   */
  public final void keyLanguage(int k)
  {
    if (k != KEY_UP && k != KEY_NUM2)
    {
      if (k != KEY_DOWN && k != KEY_NUM8)
      {
        if (k == KEY_RIGHT_SOFT)
        {
          inputOpen = false;
          backNp = np;
          np = 99;
          return;
        }
        if (k == KEY_LEFT_SOFT || k == KEY_FIRE || k == KEY_NUM5)
        {
          inputOpen = false;
          np++;
        }
        return;
      }
      menu++;
      redrawMenu = true;
      return;
    }
    menu--;
    redrawMenu = true;
  }

  /**
   * Left and right step the level; run_Stage_Select wraps it.
   */
  public final void keyStageSelect(int k)
  {
    if (k != KEY_LEFT && k != KEY_NUM4)
    {
      if (k != KEY_RIGHT && k != KEY_NUM6)
      {
        if (k == KEY_RIGHT_SOFT)
        {
          inputOpen = false;
          backNp = np;
          np = 99;
          return;
        }
        if (k == KEY_LEFT_SOFT || k == KEY_NUM5 || k == KEY_FIRE)
        {
          inputOpen = false;
          np++;
        }
        return;
      }
      option++;
      redrawScreen = true;
      return;
    }
    option--;
    redrawScreen = true;
  }

  /**
   * Parts 0 to 7 take images 0 to 7 and parts 8 to 12 images 11, 9, 9, 8 and 10; every part starts
   * at -30, -30 until placeLogoParts moves it in.
   */
  public final void loadLogo()
  {
    loadImageSet("logo");
    logoImages = new Image[13];
    for (int i = 0; i < 8; i++)
    {
      logoImages[i] = data.getImage(i);
    }
    logoImages[8] = data.getImage(11);
    logoImages[9] = data.getImage(9);
    logoImages[10] = data.getImage(9);
    logoImages[11] = data.getImage(8);
    logoImages[12] = data.getImage(10);
    data.closePack();
    logoX = new int[13];
    logoY = new int[13];
    loop = 0;
    while (loop < 13)
    {
      //start every part off screen
      logoX[loop] = logoY[loop] = -30;
      loop++;
    }
  }

  public final void unloadLogo()
  {
    logoImages = null;
    logoX = null;
    logoY = null;
  }

  /**
   * Frame script: frames 2 to 5 place parts 0 to 3, frames 8 to 11 parts 4 to 7, frames 12 to 19
   * slide parts 8 to 11 in steps (part 8 through y offsets 98, 64, 30, 9, -7), frames 20 and 21
   * bring part 12 from +79 to +32, and frames 22 and 23 move every part left and then 2 pixels
   * back right.
   */
  public final void placeLogoParts(int frame)
  {
    switch (frame)
    {
      case 2:
        logoX[0] = half_ww - 6;
        logoY[0] = half_hh - 14;
        return;
      case 3:
        logoX[1] = half_ww - 16;
        logoY[1] = half_hh - 6;
        return;
      case 4:
        logoX[2] = half_ww - 27;
        logoY[2] = half_hh + 3;
        return;
      case 5:
        logoX[3] = half_ww - 39;
        logoY[3] = half_hh + 14;
        return;
      case 6:
        return;
      case 7:
        return;
      case 8:
        logoX[4] = half_ww - 20;
        logoY[4] = half_hh - 15;
        return;
      case 9:
        logoX[5] = half_ww - 19;
        logoY[5] = half_hh - 9;
        return;
      case 10:
        logoX[6] = half_ww - 15;
        logoY[6] = half_hh - 2;
        return;
      case 11:
        logoX[7] = half_ww - 7;
        logoY[7] = half_hh + 5;
        return;
      case 12:
        logoX[8] = half_ww - 75;
        logoY[8] = half_hh + 98;
        return;
      case 13:
        logoX[8] = half_ww - 66;
        logoY[8] = half_hh + 64;
        logoX[9] = half_ww - 6;
        logoY[9] = half_hh - 108;
        return;
      case 14:
        logoX[8] = half_ww - 58;
        logoY[8] = half_hh + 30;
        logoX[9] = half_ww - 14;
        logoY[9] = half_hh - 75;
        logoX[10] = half_ww - 24;
        logoY[10] = half_hh + 98;
        return;
      case 15:
        logoX[8] = half_ww - 53;
        logoY[8] = half_hh + 9;
        logoX[9] = half_ww - 22;
        logoY[9] = half_hh - 41;
        logoX[10] = half_ww - 16;
        logoY[10] = half_hh + 64;
        logoX[11] = half_ww + 35;
        logoY[11] = half_hh - 108;
        return;
      case 16:
        logoX[8] = half_ww - 49;
        logoY[8] = half_hh - 7;
        logoX[9] = half_ww - 27;
        logoY[9] = half_hh - 23;
        logoX[10] = half_ww - 7;
        logoY[10] = half_hh + 30;
        logoX[11] = half_ww + 27;
        logoY[11] = half_hh - 75;
        return;
      case 17:
        logoX[9] = half_ww - 31;
        logoY[9] = half_hh - 7;
        logoX[10] = half_ww - 2;
        logoY[10] = half_hh + 9;
        logoX[11] = half_ww + 19;
        logoY[11] = half_hh - 41;
        return;
      case 18:
        logoX[10] = half_ww + 2;
        logoY[10] = half_hh - 7;
        logoX[11] = half_ww + 14;
        logoY[11] = half_hh - 23;
        return;
      case 19:
        logoX[11] = half_ww + 10;
        logoY[11] = half_hh - 7;
        return;
      case 20:
        logoX[12] = half_ww + 79;
        logoY[12] = half_hh - 7;
        return;
      case 21:
        logoX[12] = half_ww + 32;
        return;
      case 22:
        logoX[0] = half_ww - 9;
        logoX[1] = half_ww - 19;
        logoX[2] = half_ww - 30;
        logoX[3] = half_ww - 42;
        logoX[4] = half_ww - 23;
        logoX[5] = half_ww - 22;
        logoX[6] = half_ww - 18;
        logoX[7] = half_ww - 10;
        logoX[8] = half_ww - 52;
        logoX[9] = half_ww - 34;
        logoX[10] = half_ww - 1;
        logoX[11] = half_ww + 7;
        logoX[12] = half_ww + 24;
        return;
      case 23:
        logoX[0] = half_ww - 7;
        logoX[1] = half_ww - 17;
        logoX[2] = half_ww - 28;
        logoX[3] = half_ww - 40;
        logoX[4] = half_ww - 21;
        logoX[5] = half_ww - 20;
        logoX[6] = half_ww - 16;
        logoX[7] = half_ww - 8;
        logoX[8] = half_ww - 50;
        logoX[9] = half_ww - 32;
        logoX[10] = half_ww + 1;
        logoX[11] = half_ww + 9;
        logoX[12] = half_ww + 26;
        break;
      default:
        break;
    }
  }

  /**
   * Draws only during gmi 1, although draw_Game_Logo is also reached from gmi 11.
   */
  public final void drawLogo(Graphics g)
  {
    if (gmi == 1)
    {
      data.fillScreen(g, 16777215);
      loop = 0;
      while (loop < 13)
      {
        data.drawImage(g, logoImages[loop], logoX[loop], logoY[loop], 20);
        loop++;
      }
    }
  }

  /**
   * Draws the frame image, the triples of table id from index 1 (index 0 is skipped, which
   * draw_intro reads as the backdrop code) and the bottom image.
   */
  public final void drawHud(Graphics g, int id)
  {
    data.drawImage(g, introImages[13], p1, p2, 20);
    data.loadTable(id, 0);
    int i = 1;
    while (data.table[0][i] != data.endMarker)
    {
      data.drawImage(g, introImages[data.table[0][i]], half_ww + data.table[0][i + 1], p2 + data.table[0][i + 2], 20);
      i += 3;
      if (data.table[0][i] == 60)
      {
        break;
      }
    }
    data.drawImage(g, introImages[12], half_ww, p4, 33);
  }

  /**
   * Draws the cursor on row sel and all n items 20 pixels apart from top + 4. An active list
   * animates the cursor through anim 0, 1 and 2 onward; an inactive one, after confirmation, fills
   * the row at anim 0 and draws the selected item in font 1.
   */
  public final void drawMenuList(Graphics g, Image cursor, Image cursorAlt, Image cursorDone, int top, int sel, int n,
                                 byte[][] items, boolean active, int anim)
  {
    int y = top + 4;
    if (active)
    {
      if (anim == 0)
      {
        tileRow(g, cursor, y + 20 * sel + 10, 3);
      }
      else if (anim == 1)
      {
        data.fillRect(g, 0, y + 20 * sel, ww, 19, 20721);
      }
      else
      {
        tileRow(g, cursorAlt, y + 20 * sel + 10, 3);
      }
    }
    else if (anim == 0)
    {
      data.fillRect(g, 0, y + 20 * sel, ww, 19, 16774912);
    }
    else
    {
      tileRow(g, cursorDone, y + 20 * sel + 10, 3);
    }
    for (int i = 0; i < n; i++)
    {
      data.drawText(g, items[i], half_ww, y + 20 * i + 10, 3, !active && sel == i ? 1 : 0);
    }
  }

  /**
   * With slide, item i is centred at x = ww / 2 / 3 * (anim - i) until anim - i reaches 3, then at
   * half_ww; with ww 176 that is 29, 58 and then 88, so rows arrive one frame apart.
   */
  public final void drawListItems(Graphics g, int top, int n, byte[][] items, int anim, boolean slide)
  {
    int y = top + 4;
    if (slide)
    {
      //items slide in from the left one after another
      for (int i = 0; i < n; i++)
      {
        data.drawText(g, items[i], anim - i >= 3 ? half_ww : ww / 2 / 3 * (anim - i), y + 20 * i + 10, 3, 0);
      }
    }
    else
    {
      for (int i = 0; i < n; i++)
      {
        data.drawText(g, items[i], half_ww, y + 20 * i + 10, 3, 0);
      }
    }
  }

  /**
   * Tiles image across the width from x 0 to one tile past ww, so centring anchors still reach the
   * right edge; it resets loop.
   */
  public final void tileRow(Graphics g, Image image, int y, int anchor)
  {
    loop = 0;
    while (loop < ww + image.getWidth())
    {
      g.drawImage(image, loop, y, anchor);
      loop += image.getWidth();
    }
  }

  /**
   * Same as tileRow with a second row directly above.
   */
  public final void tileRowDouble(Graphics g, Image image, int y, int anchor)
  {
    loop = 0;
    while (loop < ww + image.getWidth())
    {
      g.drawImage(image, loop, y, anchor);
      g.drawImage(image, loop, y - image.getHeight(), anchor);
      loop += image.getWidth();
    }
  }

  /**
   * The bar row sits 18 * step - 9 below the top, and at step 4 at 18 * 3 + 10 - 9 = 55; on the
   * main menu (gmi 4) everything is 8 pixels lower and the bar row doubled. Without wide the
   * caption is drawn; footStep 0 hides the foot, 1 shows it half below p4, 2 in place.
   */
  public final void drawMenuPanel(Graphics g, Image title, Image bar, Image edge, Image foot, int step, int footStep,
                                  boolean wide, byte[] caption)
  {
    g.setColor(0);
    fillStripes(g, 0, 0, ww, hh, 0, 2763306);
    if (gmi == 4)
    {
      tileRowDouble(g, bar, p2 + 8 + (step == 4 ? 18 * (step - 1) + 10 - 9 : 18 * step - 9), 36);
      g.drawImage(edge, p1, p2 + 8 + (step == 4 ? 18 * (step - 1) + 10 : 18 * step), 36);
      g.drawImage(title, half_ww,
                  p2 + 16 + (step == 4 ? 18 * (step - 1) + 10 - (wide ? 15 : 18 * (step - 1) + 10 - title.getHeight() / 2 * 3)
                    : 18 * step - (wide ? 15 : title.getHeight() / 2 * 3)), 33);
    }
    else
    {
      tileRow(g, bar, p2 + (step == 4 ? 18 * (step - 1) + 10 - 9 : 18 * step - 9), 36);
      g.drawImage(edge, p1, p2 + (step == 4 ? 18 * (step - 1) + 10 : 18 * step), 36);
      g.drawImage(title, half_ww,
                  p2 + (step == 4 ? 18 * (step - 1) + 10 - (wide ? 15 : 18 * (step - 1) + 10 - title.getHeight() / 2 * 3)
                    : 18 * step - (wide ? 15 : title.getHeight() / 2 * 3)), 33);
    }
    if (!wide)
    {
      data.drawText(g, caption, half_ww,
                    p2 + (step == 4 ? 18 * (step - 1) + 10 - (18 * (step - 1) + 10 - title.getHeight() / 2 * 2)
                      : 18 * step - title.getHeight() / 2 * 4), 3, 1);
    }
    if (footStep != 0)
    {
      g.drawImage(foot, p1, p4 + (footStep == 1 ? foot.getHeight() / 2 : 0), 36);
    }
  }

  /**
   * Draws the title image and caption at the top, then stripes from y down to the bottom between
   * two lines of lineColor at y and y + h - 1.
   */
  public final void drawTitleBar(Graphics g, Image image, int y, int h, int color, int lineColor, byte[] caption)
  {
    g.drawImage(image, half_ww, p2 + image.getHeight() / 2, 17);
    data.drawText(g, caption, half_ww, p2 + image.getHeight(), 3, 1);
    data.fillRect(g, 0, y, ww, h, color);
    g.setColor(0);
    fillStripes(g, 0, y, ww, hh - y, 0, 2763306);
    g.setColor(lineColor);
    g.drawLine(0, y, ww, y);
    g.drawLine(0, y + h - 1, ww, y + h - 1);
  }

  /**
   * 15 pixels high, matching the row spacing of the language and pause lists.
   */
  public final void drawHighlight(Graphics g, int color, int x, int y, int w)
  {
    data.fillRect(g, x, y, w, 15, color);
  }

  /**
   * anim 0 tiles image, 1 fills a 20-pixel band, later values tile imageAlt; keys reset menuAnim
   * so each move shows all three.
   */
  public final void drawCursor(Graphics g, Image image, Image imageAlt, int y, int anim)
  {
    if (anim == 0)
    {
      tileRow(g, image, y, 17);
      return;
    }
    if (anim == 1)
    {
      data.fillRect(g, 0, y, ww, 20, 20721);
      return;
    }
    tileRow(g, imageAlt, y, 17);
  }

  /**
   * Each value is a region of a strip: sound uses 15-pixel cells at music * 15, speed 21-pixel
   * cells at 0, 21 or 42, and language cells from 63 on, so langSel 2 is at 63 + 42 = 105.
   */
  public final void drawOptionValues(Graphics g, int y)
  {
    data.drawRegion(g, optionImages[0], half_ww, y + (data.fontH[1] + 2) + 10, 3, music * 15, 0, 15, 15, 0);
    data.drawRegion(g, optionImages[1], half_ww, y + (data.fontH[1] + 2) * 2 + 20 + 10, 3,
                    speed_Mod == 1 ? 0 : speed_Mod == 2 ? 21 : 42, 0, 21, 11, 0);
    data.drawRegion(g, optionImages[1], half_ww, y + (data.fontH[1] + 2) * 3 + 40 + 10, 3, 63 + langSel * 21, 0, 21, 11,
                    0);
    drawOptionArrows(g, y);
  }

  /**
   * The arrow image holds two 7-pixel halves; the left half goes left of centre and the right half
   * right, on each of the three rows.
   */
  public final void drawOptionArrows(Graphics g, int y)
  {
    for (int i = 0; i < 3; i++)
    {
      data.drawRegion(g, optionImages[2], half_ww - data.fontW[1] * 2, y + (data.fontH[1] + 2) * (i + 1) + 20 * i + 10,
                      10, 0, 0, 7, 11, 0);
      data.drawRegion(g, optionImages[2], half_ww + data.fontW[1] * 2, y + (data.fontH[1] + 2) * (i + 1) + 20 * i + 10,
                      6, 7, 0, 7, 11, 0);
    }
  }

  /**
   * Labels are menutxt entries 1 to 3; entry 0 is the title kept in text1.
   */
  public final void drawOptionLabels(Graphics g, int y)
  {
    data.drawText(g, menutxt[1], half_ww, y + 1, 17, 1);
    data.drawText(g, menutxt[2], half_ww, y + 1 + (data.fontH[1] + 2) + 20, 17, 1);
    data.drawText(g, menutxt[3], half_ww, y + 1 + (data.fontH[1] + 2) * 2 + 40, 17, 1);
  }

  /**
   * Draws h / 2 lines of c1 on even rows and h / 2 lines of c2 on odd rows, so an odd h leaves its
   * last row untouched (h 7 draws rows 0 to 5). It resets loop and leaves the colour set to c2.
   */
  public final void fillStripes(Graphics g, int x, int y, int w, int h, int c1, int c2)
  {
    g.setColor(c1);
    loop = 0;
    while (loop < h / 2)
    {
      g.drawLine(x, y + loop * 2, x + w, y + loop * 2);
      loop++;
    }
    g.setColor(c2);
    loop = 0;
    while (loop < h / 2)
    {
      g.drawLine(x, y + 1 + loop * 2, x + w, y + 1 + loop * 2);
      loop++;
    }
  }

  /**
   * Striped interior, 4-pixel edge bars that stop 5 pixels short of each corner, two inner lines,
   * and the corner image placed in all four corners, the last three through drawTransformed with
   * values 1 to 3.
   */
  public final void drawFrameBox(Graphics g, int x, int y, int w, int h)
  {
    fillStripes(g, x + 4, y + 4, w - 4, h - 6, 3223857, 4868682);
    g.setColor(5329233);
    g.fillRect(x + 5, y, w - 10, 4);
    g.fillRect(x, y + 5, 4, h - 10);
    g.fillRect(x + w - 4, y + 5, 4, h - 10);
    g.fillRect(x + 5, y + h - 4, w - 10, 4);
    for (int i = 0; i < 2; i++)
    {
      if (i == 0)
      {
        g.setColor(9474192);
      }
      else
      {
        g.setColor(7631988);
      }
      g.drawLine(x + 5, y + 1 + i, x + w - 5 - 1, y + 1 + i);
      g.drawLine(x + 1 + i, y + 5, x + 1 + i, y + h - 5 - 1);
      g.drawLine(x + w - 2 - i, y + 5, x + w - 2 - i, y + h - 5 - 1);
      g.drawLine(x + 5, y + h - 2 - i, x + w - 5 - 1, y + h - 2 - i);
    }
    data.drawImage(g, _corner, x, y, 20);
    data.drawTransformed(g, _corner, x + w, y, 24, 1);
    data.drawTransformed(g, _corner, x, y + h, 36, 2);
    data.drawTransformed(g, _corner, x + w, y + h, 40, 3);
  }

  public final void drawPlainBox(Graphics g, int x, int y, int w, int h)
  {
    data.fillRect(g, x, y, w, h, 0);
  }

  //checks two boxes given as {left, top, right, bottom} for overlap
  public static final boolean intersects(int[] a, int[] b)
  {
    // Compares the distance of the centres with the summed half sizes, so touching boxes count as
    // overlapping: {0,0,10,10} and {10,0,20,10} have centres 5 and 15, dx 10 <= 5 + 5, so true.
    // Odd sizes round the half down.
    int halfW1 = a[2] - a[0] >> 1;
    int halfH1 = a[3] - a[1] >> 1;
    int halfW2 = b[2] - b[0] >> 1;
    int halfH2 = b[3] - b[1] >> 1;
    int cx1 = a[0] + halfW1;
    int cy1 = a[1] + halfH1;
    int cx2 = b[0] + halfW2;
    int cy2 = b[1] + halfH2;
    int dx = abs(cx2 - cx1);
    int dy = abs(cy2 - cy1);
    if (dx <= halfW1 + halfW2 && dy <= halfH1 + halfH2)
    {
      return true;
    }
    return false;
  }

  /**
   * Returns a new array of text followed by s (after true) or s followed by text; s is converted
   * with the platform default encoding.
   */
  public static final byte[] appendText(byte[] text, String s, boolean after)
  {
    byte[] bytes = s.getBytes();
    byte[] result = new byte[text.length + bytes.length];
    if (after)
    {
      System.arraycopy(text, 0, result, 0, text.length);
      System.arraycopy(bytes, 0, result, text.length, bytes.length);
    }
    else
    {
      System.arraycopy(bytes, 0, result, 0, bytes.length);
      System.arraycopy(text, 0, result, bytes.length, text.length);
    }
    return result;
  }

  /**
   * KEY_RIGHT_SOFT labels go at the bottom right, KEY_LEFT_SOFT at the bottom left, anything else
   * centred. The label is reloaded from the language table on every call.
   */
  public final void drawSoftKey(Graphics g, int textId, int side, int font)
  {
    byte[] label = loadText(textId);
    if (font == 0)
    {
      if (side == KEY_RIGHT_SOFT)
      {
        data.drawText(g, label, p3 - 2, p4 - 2, 40, 0);
        return;
      }
      if (side == KEY_LEFT_SOFT)
      {
        data.drawText(g, label, p1 + 1, p4 - 2, 36, 0);
        return;
      }
      data.drawText(g, label, half_ww, p4 - 2, 33, 0);
      return;
    }
    if (side == KEY_RIGHT_SOFT)
    {
      data.drawText(g, label, p3 - data.fontW[font] / 2, p4 - 1, 40, 1);
      return;
    }
    if (side == KEY_LEFT_SOFT)
    {
      data.drawText(g, label, p1 + data.fontW[font] / 2, p4 - 1, 36, 1);
      return;
    }
    data.drawText(g, label, half_ww, p4 - 1, 33, 1);
  }

  /**
   * Opens lang_<lang>.txt under Data60 as table slot 1, from which loadText and loadTextArray
   * read.
   */
  public final void loadLangFile(int lang)
  {
    data.openTable(new StringBuffer().append("Data60/lang_").append(lang).append(".txt").toString(), 1);
  }

  /**
   * The unsigned shift clears the sign bit, so the result lies in 0 to range - 1; range 0 throws
   * ArithmeticException.
   */
  public final int random(int range)
  {
    return (rnd.nextInt() >>> 1) % range;
  }

  //draws digits from a strip of 12 glyphs starting at '/'
  public final void drawNumber(Graphics g, String s, int x, int y, int anchor, Image image)
  {
    if (s == null)
    {
      return;
    }
    // Anchor bits follow Graphics: 32 bottom, 2 vertical centre, 1 horizontal centre, 8 right.
    // "600" with 8-pixel glyphs and anchor 24 moves x left by 24.
    int length = s.length();
    int glyphW = image.getWidth() / 12;
    int height = image.getHeight();
    if ((anchor & 0x20) == 32)
    {
      y -= height;
    }
    else if ((anchor & 2) == 2)
    {
      y -= height / 2;
    }
    if ((anchor & 1) == 1)
    {
      x -= glyphW * length / 2;
    }
    else if ((anchor & 8) == 8)
    {
      x -= glyphW * length;
    }
    for (int i = 0; i < length; i++)
    {
      char charAt = s.charAt(i);
      int glyph = -1;
      // The glyph index is char - 47, so '/' is 0 and '5' is 6. Each digit is clipped to one cell
      // and the strip shifted left by glyph * glyphW, 48 for '5' at width 8; other characters
      // leave a gap.
      if (charAt >= '/' && charAt <= '<')
      {
        glyph = charAt - 47;
      }
      if (glyph >= 0)
      {
        g.setClip(x + glyphW * i, y, glyphW, height);
        data.drawImage(g, image, x + glyphW * i - glyph * glyphW, y, 20);
      }
    }
    data.resetClip(g);
  }

  /**
   * Integer.MIN_VALUE negates to itself, so it comes back negative.
   */
  public static final int abs(int i)
  {
    if (i < 0)
    {
      return -i;
    }
    return i;
  }

  /**
   * Clears the screen, draws text 16 and a 1-pixel bar half the width, filled to ww / 2 * step /
   * total; ww 176 at step 11 of 22 gives 88 * 11 / 22 = 44.
   */
  public final void drawProgressBar(Graphics g, byte[] txt, int step, int total)
  {
    data.fillScreen(g, 0);
    byte[] label = loadText(16);
    data.drawText(g, label, half_ww, half_hh, 33, 0);
    data.fillRect(g, p1 + ww / 4, half_hh + data.fontH[0], ww / 2, 1, 7536640);
    data.fillRect(g, p1 + ww / 4, half_hh + data.fontH[0], ww / 2 * step / total, 1, 16711680);
  }

  /**
   * Draws a bar on the left up to barW and a tab of tabW on the right below the result image, each
   * with two-pixel lines and a filled middle, in colours from column 0 of resultColors when
   * failed, else column 1; tabW is the label width plus two and a half font widths.
   */
  public final void drawResultBanner(Graphics g, int x, int y, byte[] label, boolean failed)
  {
    int labelW = label.length * data.fontW[1];
    int h = 4 + data.fontH[1] / 2 + data.fontH[1] + data.fontH[1] / 2 + 2 + 2;
    int tabW = labelW + data.fontW[1] * 2 + data.fontW[1] / 2;
    int barW = areaW - tabW + data.fontW[1] * 2 + data.fontW[1] / 2;
    g.setColor(resultColors[0][failed ? 0 : 1]);
    g.fillRect(x, y, barW, 2);
    g.fillRect(x, y + h - 2, barW, 2);
    g.fillRect(p3 - tabW, y + _result.getHeight() - 2 - 2, tabW, 2);
    g.fillRect(p3 - tabW, y + h - 2 - 2 + _result.getHeight() - 2, tabW, 2);
    g.setColor(resultColors[1][failed ? 0 : 1]);
    g.fillRect(x, y + 2, barW, 2);
    g.fillRect(x, y + h - 2 - 2, barW, 2);
    g.fillRect(p3 - tabW, y + _result.getHeight() - 2, tabW, 2);
    g.fillRect(p3 - tabW, y + h - 2 - 2 + _result.getHeight() - 2 - 2, tabW, 2);
    g.setColor(resultColors[2][failed ? 0 : 1]);
    g.fillRect(x, y + 4, barW, h - 8);
    g.fillRect(p3 - tabW, y + _result.getHeight(), tabW, h - 8);
    data.drawImage(g, _result, p1 + barW, y, 20);
    data.drawTransformed(g, _result, p3 - tabW, y + h - 2 - 2, 24, 3);
  }

  /**
   * Covers the screen from 0, 0 with copies of image.
   */
  public final void tileBackground(Graphics g, Image image)
  {
    for (int y = 0; y < hh; y += image.getHeight())
    {
      for (int x = 0; x < ww; x += image.getWidth())
      {
        data.drawImage(g, image, x, y, 20);
      }
    }
  }

  /**
   * Opens table id of the language slot and returns its first text; further readText(1) calls
   * continue with the following entries.
   */
  public final byte[] loadText(int id)
  {
    data.loadTable(id, 1);
    return data.readText(1);
  }

  /**
   * The first value of the table is the count n, and n texts follow; a count of 0 gives an empty
   * array.
   */
  public final byte[][] loadTextArray(int id)
  {
    data.loadTable(id, 1);
    int n = data.table[1][0];
    byte[][] texts = new byte[n][];
    for (int i = 0; i < n; i++)
    {
      texts[i] = data.readText(1);
    }
    return texts;
  }

  /**
   * tick calls this on every screen or page change, so a screen must load its texts again in step
   * -1 or when stepFrames is 0.
   */
  public final void clearTexts()
  {
    text1 = null;
    text2 = null;
    menutxt = null;
    textLines = null;
  }

  public final void loadDataFile()
  {
    data.openPack("Data60/data.mgd");
  }

  public final void loadMap(String name)
  {
    data.openPack(new StringBuffer().append("Map60/").append(name).append(".mgd").toString());
  }

  /**
   * Returns what openPack returns, which loadImages uses as the image count.
   */
  public final int loadImageSet(String name)
  {
    return data.openPack(new StringBuffer().append("Img60/").append(name).append(".mgd").toString());
  }

  public final Image[] loadImages(String name)
  {
    int n = loadImageSet(name);
    Image[] images = new Image[n];
    for (int i = 0; i < n; i++)
    {
      images[i] = data.getImage(i);
    }
    data.closePack();
    return images;
  }

  /**
   * Loads the menu images again if a screen released them, then draws the wide main menu panel and
   * text 18 in the centre; text1 is overwritten.
   */
  public final void drawPaused(Graphics g)
  {
    if (menuImages == null)
    {
      loadImageSet("menu");
      menuImages = new Image[8];
      loop = 0;
      while (loop < 8)
      {
        menuImages[loop] = data.getImage(loop);
        loop++;
      }
      data.closePack();
    }
    data.fillScreen(g, 0);
    drawMenuPanel(g, menuImages[4], menuImages[0], menuImages[1], menuImages[2], 4, 2, true, null);
    text1 = loadText(18);
    data.drawText(g, text1, half_ww, half_hh, 3, 1);
  }
}
