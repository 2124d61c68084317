import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{
  @Test
  public void logoMovesOnToTheIntroAndAKeySkipsIt() throws Exception
  {
    GameCanvas c = Phone.start();
    Phone.screen(c, 2, 0);
    Phone.press(c, Phone.FIRE);
    // A first run goes on to the language choice.
    Phone.screen(c, 3, 0);
    assertEquals(7, c.menutxt.length);
  }
}
