/*
 * Covers the running game with another Displayable and checks that the loop sets pause and stops
 * counting frames. Showing the canvas again opens pause page 8 with 6 stored as the resume page,
 * and confirm goes back there.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class HideShowTest
{
  @Test
  public void leavingPausesTheLoopAndPlayResumesOnThePauseMenu() throws Exception
  {
    final GameCanvas c = Phone.startAtMainMenu();
    Phone.playFirstStage(c);
    Display display = Display.getDisplay(c.parent);
    display.setCurrent(new Form("call"));
    Phone.waitFor("the loop to pause", () -> c.pause);
    int frame = c.stepFrames;
    // 300 ms is long enough for a running loop to take several steps, so an unchanged count shows
    // it has stopped.
    Thread.sleep(300);
    assertEquals(frame, c.stepFrames);
    display.setCurrent(c);
    Phone.page(c, 8);
    assertEquals(6, c.resumePage);
    Phone.press(c, 53);
    Phone.page(c, 6);
  }
}
