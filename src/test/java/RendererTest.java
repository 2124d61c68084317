/*
 * Checks the Renderer's text tables read from the language files, where an entry gives numbers
 * closed by an end mark and then texts read one by one until null; its word wrapping; and that
 * each of the six languages holds every text the screens read.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class RendererTest
{
  private static Renderer renderer()
  {
    Renderer r = new Renderer();
    r.init(176, 220, 2, -1000);
    r.allocBuffer(0, 16, 2);
    return r;
  }

  @Test
  public void tableEntriesSplitIntoNumbersAndTexts()
  {
    Renderer r = renderer();
    r.openTable("Data60/lang_0.txt", 0);
    r.loadTable(6, 0);
    // Id 6 starts with the count 4 and then the end mark, and its four texts follow: Resume, two
    // more, then Quit.
    assertEquals(4, r.table[0][0]);
    assertEquals(r.endMarker, r.table[0][1]);
    assertEquals("Resume", new String(r.readText(0)));
    r.readText(0);
    r.readText(0);
    assertEquals("Quit", new String(r.readText(0)));
    assertNull(r.readText(0));
    r.loadTable(200, 0);
    // Id 200 holds only numbers, -1 first and 99 fourth, before its end mark.
    assertEquals(-1, r.table[0][0]);
    assertEquals(99, r.table[0][3]);
    assertEquals(r.endMarker, r.table[0][4]);
    // An id that the source lacks gives only the end mark.
    r.loadTable(49, 0);
    assertEquals(r.endMarker, r.table[0][0]);
    assertNull(r.readText(0));
  }

  @Test
  public void wrapBreaksAtSpacesWidthAndTheLineBreak()
  {
    Renderer r = renderer();
    // Words join a line while they fit, so 'one two' shares a line but 'three' and 'fourteen' each
    // start a new one.
    byte[][] lines = r.wrapText("one two three fourteen".getBytes(), 60, 0, 6, 10, 2);
    assertEquals(3, lines.length);
    assertEquals("one two", new String(lines[0]));
    assertEquals("three", new String(lines[1]));
    assertEquals("fourteen", new String(lines[2]));
    // Three wrapped lines make two pages.
    assertEquals(2, r.pageCount(2));
    r.setLineBreak(';');
    // Each ';' now ends a line, so the two leading ones give an empty line each while the space in
    // 'b c' does not break it.
    lines = r.wrapText(";;a;b c".getBytes(), 60, 0, 6, 10, 2);
    assertEquals(4, lines.length);
    assertEquals("", new String(lines[0]));
    assertEquals("b c", new String(lines[3]));
    // A word longer than a line is cut after ten characters here.
    lines = r.wrapText("abcdefghijkl".getBytes(), 60, 0, 6, 10, 2);
    assertEquals("abcdefghij", new String(lines[0]));
    assertEquals("kl", new String(lines[1]));
  }

  @Test
  public void everyLanguageHasTheTextsTheScreensRead()
  {
    Renderer r = renderer();
    int[] ids = {0, 1, 2, 3, 4, 5, 9, 10, 12, 16, 17, 18, 20, 21, 22, 23, 24, 25, 26, 27, 28, 30, 31, 32, 33, 36, 38,
                 40, 41, 42, 109, 110, 200};
    for (int lang = 0; lang < 6; lang++)
    {
      r.openTable("Data60/lang_" + lang + ".txt", 0);
      for (int i = 0; i < ids.length; i++)
      {
        r.loadTable(ids[i], 0);
        if (r.readText(0) == null)
        {
          throw new AssertionError("language " + lang + " lacks text " + ids[i]);
        }
      }
      // These ids hold counted lists: after the counted texts, one more read must give null.
      int[] lists = {6, 7, 8, 19, 29};
      for (int i = 0; i < lists.length; i++)
      {
        r.loadTable(lists[i], 0);
        int n = r.table[0][0];
        for (int j = 0; j < n; j++)
        {
          r.readText(0);
        }
        assertNull(r.readText(0));
      }
    }
  }
}
