/*
 * Turns the text sources under the input directory into the game's packed data, images, maps and
 * sounds. main sets the two directories, then runs each step in turn. Every step reads its sources
 * through lines() and stores its results through write(). The images, data and records steps pass
 * their lists of byte arrays to pack(), which writes a count, the lengths and then the bodies.
 * Each step reads only its own sources and writes only its own files.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Build step: turns the readable sources under src/main/data into the files the game reads.
 * Usage: java PackData.java SOURCE_DIR OUTPUT_DIR
 *
 * - Img60/images.txt: "pack NAME: SIZE SIZE ..." gives Img60/NAME.mgd, "image NAME: SIZE" gives
 *   Img60/NAME.png. SIZE is WxH with an optional #RRGGBB fill (blank placeholders; transparent
 *   without a fill), or font:WxH#RRGGBB for a strip of 16 x 6 glyphs (characters 32 to 127) drawn
 *   from the standard monospaced font, or digits:WxH#RRGGBB for a row of 12 such glyphs ('/', '0'
 *   to '9' and ':').
 * - Data60/bankN.txt: entry N of Data60/data.mgd as it is; Data60/hitbox.txt: entry 6, one byte
 *   for each number.
 * - Map60/maps.txt: "map N W H", then H rows of base tiles and H rows of collision tiles, one
 *   character a tile (see the legend lines); gives Map60/pxm_NNNN.pxm.
 * - Map60/mobs.txt and mevs.txt: "ENTRY: TYPE@COL,ROW COL,ROW; TYPE@..." give the entries of
 *   Map60/mob.mgd and Map60/mev.mgd.
 * - Snd60/tracks.txt: track numbers; each gives a silent Snd60/N.wav.
 */
public class PackData
{
  /**
   * Set by main before any step runs; lines() resolves paths against in and write() against out.
   */
  static File in;
  static File out;

  public static void main(String[] args) throws Exception
  {
    in = new File(args[0]);
    out = new File(args[1]);
    images();
    data();
    maps();
    records("mobs.txt", "mob.mgd");
    records("mevs.txt", "mev.mgd");
    sounds();
  }

  /**
   * Drops blank lines and lines whose first two characters are "//"; an indented "//" line is
   * kept.
   */
  static List<String> lines(String path) throws IOException
  {
    List<String> result = new ArrayList<>();
    for (String line : Files.readAllLines(new File(in, path).toPath()))
    {
      if (!line.isBlank() && !line.startsWith("//"))
      {
        result.add(line);
      }
    }
    return result;
  }

  static void write(String path, byte[] bytes) throws IOException
  {
    File f = new File(out, path);
    // Each output path has a folder part, so the parent exists to be created.
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), bytes);
  }

  /**
   * Big-endian layout: count, every length, then the bodies in order. Example: entries of 3 and 5
   * bytes give 4 + 8 + 8 = 20 bytes, with the first body at offset 12.
   */
  static byte[] pack(List<byte[]> entries) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(bytes);
    d.writeInt(entries.size());
    for (byte[] e : entries)
    {
      d.writeInt(e.length);
    }
    for (byte[] e : entries)
    {
      d.write(e);
    }
    return bytes.toByteArray();
  }

  static void images() throws IOException
  {
    for (String line : lines("Img60/images.txt"))
    {
      // Splits the text before the first colon on single spaces, so "pack NAME" gives head[1] =
      // NAME.
      String[] head = line.substring(0, line.indexOf(':')).trim().split(" ");
      List<byte[]> pngs = new ArrayList<>();
      for (String size : line.substring(line.indexOf(':') + 1).trim().split("\\s+"))
      {
        pngs.add(png(size));
      }
      if (head[0].equals("pack"))
      {
        write("Img60/" + head[1] + ".mgd", pack(pngs));
      }
      else
      {
        // An image line writes only its first size; any other sizes are rendered but not kept.
        write("Img60/" + head[1] + ".png", pngs.get(0));
      }
    }
  }

  static byte[] png(String size) throws IOException
  {
    boolean font = size.startsWith("font:");
    boolean digits = size.startsWith("digits:");
    // "font:8x10#FFFFFF" loses its prefix and splits into {"8x10", "FFFFFF"}, giving w = 8 and h =
    // 10.
    String[] parts = size.replace("font:", "").replace("digits:", "").split("#");
    String[] wh = parts[0].split("x");
    int w = Integer.parseInt(wh[0]);
    int h = Integer.parseInt(wh[1]);
    Color color = parts.length > 1 ? new Color(Integer.parseInt(parts[1], 16)) : null;
    // The font grid is 16 x 6 = 96 glyphs, characters 32 to 127; digits are 12 glyphs from 47.
    int columns = font ? 16 : digits ? 12 : 1;
    int rows = font ? 6 : 1;
    int first = digits ? 47 : 32;
    // The grid of cells makes a font of 8x10 cells 128 x 60 pixels.
    BufferedImage image = new BufferedImage(w * columns, h * rows, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = image.createGraphics();
    if (font || digits)
    {
      g.setColor(color);
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
      g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, h));
      for (int c = first; c < first + columns * rows; c++)
      {
        // For 'A' (65) in an 8x10 font, the index is 33, so column 1 and row 2 give cx = 8 and cy
        // = 20.
        int cx = (c - first) % columns * w;
        int cy = (c - first) / columns * h;
        // The clip keeps each glyph inside its own cell.
        g.setClip(cx, cy, w, h);
        // The baseline sits a fifth of the cell above its bottom: h = 10 puts it at cy + 8.
        g.drawString(String.valueOf((char) c), cx, cy + h - h / 5);
      }
    }
    else if (color != null)
    {
      g.setColor(color);
      g.fillRect(0, 0, w, h);
    }
    g.dispose();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ImageIO.write(image, "png", bytes);
    return bytes.toByteArray();
  }

  static void data() throws IOException
  {
    List<byte[]> entries = new ArrayList<>();
    // A missing bank file gives an empty entry, so the indices stay fixed at 0 to 8.
    for (int bank = 0; bank < 9; bank++)
    {
      File f = new File(in, "Data60/bank" + bank + ".txt");
      entries.add(f.exists() ? Files.readAllBytes(f.toPath()) : new byte[0]);
    }
    ByteArrayOutputStream hitboxes = new ByteArrayOutputStream();
    for (String line : lines("Data60/hitbox.txt"))
    {
      for (String v : line.trim().split("\\s+"))
      {
        // write(int) keeps only the low 8 bits, so 300 is stored as 44 and -1 as 255.
        hitboxes.write(Integer.parseInt(v));
      }
    }
    // Entry 6 always comes from hitbox.txt, even when bank6.txt exists.
    entries.set(6, hitboxes.toByteArray());
    write("Data60/data.mgd", pack(entries));
  }

  static void maps() throws IOException
  {
    List<String> lines = lines("Map60/maps.txt");
    // A legend lasts across maps until another line of its kind replaces it, so it must come
    // before the maps that use it.
    String baseLegend = "";
    String collisionLegend = "";
    for (int i = 0; i < lines.size(); i++)
    {
      String[] words = lines.get(i).trim().split("\\s+");
      if (words[0].equals("base") || words[0].equals("collision"))
      {
        // Legend: "base CHAR=VALUE ...", the tile value of each character.
        String legend = lines.get(i).substring(words[0].length());
        if (words[0].equals("base"))
        {
          baseLegend = legend;
        }
        else
        {
          collisionLegend = legend;
        }
        continue;
      }
      if (!words[0].equals("map"))
      {
        continue;
      }
      int n = Integer.parseInt(words[1]);
      int w = Integer.parseInt(words[2]);
      int h = Integer.parseInt(words[3]);
      // 8 header bytes, then w*h base bytes and w*h collision bytes, row by row.
      byte[] map = new byte[8 + w * h * 2];
      for (int b = 0; b < 4; b++)
      {
        // Width and height are little-endian: w = 300 gives the bytes 44, 1, 0, 0.
        map[b] = (byte) (w >> 8 * b);
        map[4 + b] = (byte) (h >> 8 * b);
      }
      for (int layer = 0; layer < 2; layer++)
      {
        for (int row = 0; row < h; row++)
        {
          // Base rows follow the map line at i+1 to i+h, and the collision rows come next at i+h+1
          // to i+2h.
          String cells = lines.get(i + 1 + layer * h + row);
          for (int col = 0; col < w; col++)
          {
            map[8 + layer * w * h + row * w + col] = (byte) tile(layer == 0 ? baseLegend : collisionLegend,
                                                                 cells.charAt(col));
          }
        }
      }
      write(String.format("Map60/pxm_%04d.pxm", n), map);
      // Together with the loop's i++, this skips both layers: with h = 3 the next line read is
      // i+7.
      i += 2 * h;
    }
  }

  /**
   * Each pair is "C=V": the first character is matched and the value is read from index 2. A
   * character with no pair throws and stops the build.
   */
  static int tile(String legend, char c)
  {
    for (String pair : legend.trim().split("\\s+"))
    {
      if (pair.charAt(0) == c)
      {
        return Integer.parseInt(pair.substring(2));
      }
    }
    throw new IllegalArgumentException("no tile value for " + c);
  }

  static void records(String source, String target) throws IOException
  {
    List<byte[]> entries = new ArrayList<>();
    for (String line : lines("Map60/" + source))
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // Entries follow line order; the label before the colon is not read. "4@1,2 3,4" gives the
      // bytes 4, 2, 1, 2, 3, 4.
      for (String record : line.substring(line.indexOf(':') + 1).split(";"))
      {
        String[] typeAndCells = record.trim().split("@");
        String[] cells = typeAndCells[1].trim().split("\\s+");
        bytes.write(Integer.parseInt(typeAndCells[0]));
        bytes.write(cells.length);
        for (String cell : cells)
        {
          String[] colRow = cell.split(",");
          bytes.write(Integer.parseInt(colRow[0]));
          bytes.write(Integer.parseInt(colRow[1]));
        }
      }
      entries.add(bytes.toByteArray());
    }
    write("Map60/" + target, pack(entries));
  }

  static void sounds() throws IOException
  {
    // Only the first line of tracks.txt is read.
    for (String track : lines("Snd60/tracks.txt").get(0).trim().split("\\s+"))
    {
      // 0.2 s of silence, 8 kHz, 8 bit, mono.
      int samples = 1600;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      bytes.write("RIFF".getBytes());
      // The RIFF size counts everything after this field: the 44-byte header minus 8, plus the
      // data, so 36 + 1600.
      le(bytes, 36 + samples, 4);
      bytes.write("WAVEfmt ".getBytes());
      le(bytes, 16, 4);
      // PCM format, 1 channel, 8000 samples/s, byte rate 8000, block align 1, and 8 bits per
      // sample.
      le(bytes, 1, 2);
      le(bytes, 1, 2);
      le(bytes, 8000, 4);
      le(bytes, 8000, 4);
      le(bytes, 1, 2);
      le(bytes, 8, 2);
      bytes.write("data".getBytes());
      le(bytes, samples, 4);
      for (int i = 0; i < samples; i++)
      {
        // 8-bit PCM samples are unsigned, so the midpoint 128 is silence.
        bytes.write(128);
      }
      write("Snd60/" + track + ".wav", bytes.toByteArray());
    }
  }

  /**
   * Writes the n low bytes of v, least significant first: 1636 with n = 4 gives 100, 6, 0, 0.
   */
  static void le(ByteArrayOutputStream bytes, int v, int n)
  {
    for (int i = 0; i < n; i++)
    {
      bytes.write(v >> 8 * i);
    }
  }
}
