/*
 * Starts twice over a file-backed record store: the first run picks the third language on the
 * language screen (3). The second run goes from the intro straight to the main menu in that
 * language.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class LanguageTest
{
  @Test
  public void firstRunChoiceIsSavedAndTheNextStartSkipsTheScreen() throws Exception
  {
    // A fresh user.home keeps records from earlier runs out of the file store, so the first start
    // shows the language screen.
    File home = Files.createTempDirectory("home").toFile();
    System.setProperty("user.home", home.getPath());
    GameCanvas c = Phone.start("file");
    Phone.screen(c, 2, 0);
    Phone.press(c, 53);
    Phone.screen(c, 3, 0);
    Phone.press(c, Phone.DOWN);
    Phone.press(c, Phone.DOWN);
    Phone.press(c, 53);
    Phone.screen(c, 4, 7);
    assertEquals(2, c.langSel);
    assertEquals("Spielen", new String(c.menutxt[0]));

    // The second instance must start on the same files, so the first MIDlet is ended before it.
    c.parent.done();
    final GameCanvas again = Phone.start("file");
    Phone.screen(again, 2, 0);
    Phone.press(again, 53);
    Phone.screen(again, 4, 7);
    assertEquals(2, again.langSel);
    assertEquals("Spielen", new String(again.menutxt[0]));
  }
}
