import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Resources and drawing helpers.
 *
 * Packs (.mgd): an int count, count int lengths, then the entries one after another (ints are
 * big-endian). Image packs hold PNG files; data.mgd holds table sources (banks) and raw entries.
 *
 * Table sources are text, one entry a line: the id, then values separated by '|'. Values that
 * read as numbers go to table[slot] up to endMarker, the rest are strings handed out in order by
 * readText(slot).
 *
 * Fonts are strips of 16 glyphs a row from character 32 on, with a given number of rows.
 */
public final class Renderer
{
  int ww;
  int hh;
  int endMarker;
  //per slot: the ints of the last entry loaded, its strings, and the source text
  int[][] table;
  Vector[] texts;
  byte[][] sources;
  //the open pack
  byte[] pack;
  int[] entryStart;
  int[] entryLength;
  //colour swaps applied to images loaded while set
  int[] swapFrom;
  int[] swapTo;
  int swapCount;
  //fonts
  Image[] fonts;
  int[] fontW;
  int[] fontH;
  //line break character for wrapText, 0 for none
  char lineBreak;
  //lines of the last wrapText
  int wrapped;

  public final void init(int w, int h, int slots, int marker)
  {
    ww = w;
    hh = h;
    endMarker = marker;
    table = new int[slots][];
    texts = new Vector[slots];
    sources = new byte[slots][];
    for (int i = 0; i < slots; i++)
    {
      texts[i] = new Vector();
      table[i] = new int[] {endMarker};
    }
  }

  /**
   * Sizes a slot's source buffer and table. A source loaded later takes the buffer's place, and an
   * entry with more numbers gets a larger table.
   */
  public final void allocBuffer(int slot, int sourceBytes, int ints)
  {
    sources[slot] = new byte[sourceBytes];
    table[slot] = new int[ints + 1];
    table[slot][0] = endMarker;
  }

  //files and packs
  public final byte[] readFile(String path)
  {
    try
    {
      InputStream in = getClass().getResourceAsStream("/" + path);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[1024];
      int n;
      while ((n = in.read(buf)) > 0)
      {
        out.write(buf, 0, n);
      }
      in.close();
      return out.toByteArray();
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * Opens a pack and returns its entry count, which is the image count of an image pack.
   */
  public final int openPack(String path)
  {
    pack = readFile(path);
    int n = readInt(pack, 0);
    entryStart = new int[n];
    entryLength = new int[n];
    int at = 4 + n * 4;
    for (int i = 0; i < n; i++)
    {
      entryLength[i] = readInt(pack, 4 + i * 4);
      entryStart[i] = at;
      at += entryLength[i];
    }
    return n;
  }

  private static int readInt(byte[] b, int at)
  {
    return (b[at] & 0xFF) << 24 | (b[at + 1] & 0xFF) << 16 | (b[at + 2] & 0xFF) << 8 | b[at + 3] & 0xFF;
  }

  public final byte[] readEntry(int i)
  {
    return slice(pack, entryStart[i], entryStart[i] + entryLength[i]);
  }

  public final Image getImage(int i)
  {
    return swapColors(Image.createImage(pack, entryStart[i], entryLength[i]));
  }

  public final void closePack()
  {
    pack = null;
    entryStart = null;
    entryLength = null;
  }

  /**
   * One standalone image, Img60/name.png.
   */
  public final Image loadImage(String name)
  {
    try
    {
      return swapColors(Image.createImage("/Img60/" + name + ".png"));
    }
    catch (Exception e)
    {
      return null;
    }
  }

  //tables
  public final void openTable(String path, int slot)
  {
    sources[slot] = readFile(path);
  }

  /**
   * Takes entry bank of the open pack as the source of the slot.
   */
  public final void loadBank(int bank, int slot)
  {
    sources[slot] = readEntry(bank);
  }

  /**
   * Gives table[slot] the numbers of entry id, followed by endMarker, and queues its strings. An
   * id that the source lacks leaves only endMarker and no strings.
   */
  public final void loadTable(int id, int slot)
  {
    byte[] src = sources[slot];
    Vector ints = new Vector();
    texts[slot].removeAllElements();
    int at = 0;
    while (at < src.length)
    {
      int end = at;
      while (end < src.length && src[end] != '\n')
      {
        end++;
      }
      int cut = at;
      while (cut < end && src[cut] != '|' && src[cut] != '\r')
      {
        cut++;
      }
      if (cut > at && isNumber(src, at, cut) && Integer.parseInt(new String(src, at, cut - at)) == id)
      {
        while (cut < end && src[cut] == '|')
        {
          int from = cut + 1;
          cut = from;
          while (cut < end && src[cut] != '|' && src[cut] != '\r')
          {
            cut++;
          }
          if (isNumber(src, from, cut))
          {
            ints.addElement(Integer.valueOf(new String(src, from, cut - from)));
          }
          else
          {
            texts[slot].addElement(slice(src, from, cut));
          }
        }
        break;
      }
      at = end + 1;
    }
    if (table[slot].length < ints.size() + 1)
    {
      table[slot] = new int[ints.size() + 1];
    }
    for (int i = 0; i < ints.size(); i++)
    {
      table[slot][i] = ((Integer) ints.elementAt(i)).intValue();
    }
    table[slot][ints.size()] = endMarker;
  }

  private static boolean isNumber(byte[] b, int from, int to)
  {
    if (from < to && b[from] == '-')
    {
      from++;
    }
    if (from >= to)
    {
      return false;
    }
    for (int i = from; i < to; i++)
    {
      if (b[i] < '0' || b[i] > '9')
      {
        return false;
      }
    }
    return true;
  }

  /**
   * The next string of the entry last loaded into the slot, null when there are no more.
   */
  public final byte[] readText(int slot)
  {
    if (texts[slot].isEmpty())
    {
      return null;
    }
    byte[] s = (byte[]) texts[slot].elementAt(0);
    texts[slot].removeElementAt(0);
    return s;
  }

  //colour swaps
  public final void setColorSwapCount(int n)
  {
    swapFrom = new int[n];
    swapTo = new int[n];
    swapCount = 0;
  }

  public final void addColorSwap(int from, int to)
  {
    swapFrom[swapCount] = from;
    swapTo[swapCount] = to;
    swapCount++;
  }

  public final void clearColorSwaps()
  {
    swapCount = 0;
  }

  /**
   * Replaces each swapped colour, keeping the pixel's alpha.
   */
  private Image swapColors(Image image)
  {
    if (swapCount == 0)
    {
      return image;
    }
    int w = image.getWidth();
    int h = image.getHeight();
    int[] argb = new int[w * h];
    image.getRGB(argb, 0, w, 0, 0, w, h);
    for (int i = 0; i < argb.length; i++)
    {
      for (int j = 0; j < swapCount; j++)
      {
        if ((argb[i] & 0xFFFFFF) == swapFrom[j])
        {
          argb[i] = argb[i] & 0xFF000000 | swapTo[j];
          break;
        }
      }
    }
    return Image.createRGBImage(argb, w, h, true);
  }

  //fonts and text
  public final void initFonts(int n)
  {
    fonts = new Image[n];
    fontW = new int[n];
    fontH = new int[n];
  }

  public final void setFont(Image strip, int font, int rows)
  {
    fonts[font] = strip;
    fontW[font] = strip.getWidth() / 16;
    fontH[font] = strip.getHeight() / rows;
  }

  /**
   * Draws text in a font at x, y with Graphics anchors (HCENTER, RIGHT, VCENTER, BOTTOM; TOP and
   * LEFT otherwise).
   */
  public final void drawText(Graphics g, byte[] text, int x, int y, int anchor, int font)
  {
    int w = fontW[font];
    int h = fontH[font];
    if ((anchor & Graphics.HCENTER) != 0)
    {
      x -= text.length * w / 2;
    }
    else if ((anchor & Graphics.RIGHT) != 0)
    {
      x -= text.length * w;
    }
    if ((anchor & Graphics.VCENTER) != 0)
    {
      y -= h / 2;
    }
    else if ((anchor & Graphics.BOTTOM) != 0)
    {
      y -= h;
    }
    for (int i = 0; i < text.length; i++)
    {
      int c = (text[i] & 0xFF) - 32;
      if (c > 0 && c < 16 * (fonts[font].getHeight() / h))
      {
        g.drawRegion(fonts[font], c % 16 * w, c / 16 * h, w, h, Sprite.TRANS_NONE, x + i * w, y, 20);
      }
    }
  }

  public final void setLineBreak(char c)
  {
    lineBreak = c;
  }

  /**
   * Breaks text into lines of at most width / fw characters, at spaces and at the line break
   * character, which also ends a line when it stands alone. pageHeight, fh and gap describe the
   * page the caller lays the lines on; pageCount gives the pages for a line count.
   */
  public final byte[][] wrapText(byte[] text, int width, int pageHeight, int fw, int fh, int gap)
  {
    int max = width / fw;
    Vector lines = new Vector();
    int start = 0;
    while (start < text.length)
    {
      int end = start;
      int space = -1;
      while (end < text.length && text[end] != lineBreak && end - start < max)
      {
        if (text[end] == ' ')
        {
          space = end;
        }
        end++;
      }
      if (end < text.length && text[end] != lineBreak && text[end] != ' ' && space > start)
      {
        // The width is reached inside a word, which moves to the next line.
        end = space;
      }
      lines.addElement(slice(text, start, end));
      start = end;
      if (start < text.length && text[start] == lineBreak)
      {
        start++;
      }
      else
      {
        while (start < text.length && text[start] == ' ')
        {
          start++;
        }
      }
    }
    wrapped = lines.size();
    byte[][] result = new byte[wrapped][];
    lines.copyInto(result);
    return result;
  }

  private static byte[] slice(byte[] b, int from, int to)
  {
    byte[] s = new byte[to - from];
    System.arraycopy(b, from, s, 0, s.length);
    return s;
  }

  public final int pageCount(int linesPerPage)
  {
    return (wrapped + linesPerPage - 1) / linesPerPage;
  }

  //drawing
  public final void drawImage(Graphics g, Image image, int x, int y, int anchor)
  {
    g.drawImage(image, x, y, anchor);
  }

  /**
   * transform: 0 as it is, 1 mirrored left to right, 2 mirrored top to bottom, 3 turned half
   * round.
   */
  public final void drawRegion(Graphics g, Image image, int x, int y, int anchor, int sx, int sy, int w, int h,
                               int transform)
  {
    g.drawRegion(image, sx, sy, w, h, TRANSFORMS[transform], x, y, anchor);
  }

  public final void drawTransformed(Graphics g, Image image, int x, int y, int anchor, int transform)
  {
    drawRegion(g, image, x, y, anchor, 0, 0, image.getWidth(), image.getHeight(), transform);
  }

  static final int[] TRANSFORMS = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180,
                                   Sprite.TRANS_ROT180};

  public final void fillRect(Graphics g, int x, int y, int w, int h, int color)
  {
    g.setColor(color);
    g.fillRect(x, y, w, h);
  }

  public final void fillScreen(Graphics g, int color)
  {
    fillRect(g, 0, 0, ww, hh, color);
  }

  public final void resetClip(Graphics g)
  {
    g.setClip(0, 0, ww, hh);
  }

  /**
   * Fills rows top to bottom - 1, blending from c1 to c2: row r takes (r - top) * one / span of
   * c2.
   */
  public final void drawGradient(Graphics g, int x, int top, int w, int bottom, int c1, int c2, int one, int span)
  {
    for (int y = top; y < bottom; y++)
    {
      int t = (y - top) * one / span;
      int r = blend(c1 >> 16 & 0xFF, c2 >> 16 & 0xFF, t, one);
      int gr = blend(c1 >> 8 & 0xFF, c2 >> 8 & 0xFF, t, one);
      int b = blend(c1 & 0xFF, c2 & 0xFF, t, one);
      g.setColor(r, gr, b);
      g.drawLine(x, y, x + w - 1, y);
    }
  }

  private static int blend(int a, int b, int t, int one)
  {
    return a + (b - a) * t / one;
  }
}
