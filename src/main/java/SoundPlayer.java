import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays track n from Snd60/n.wav with MIDP media, one track at a time. Where no player can be
 * made (no audio device), the track is skipped and the game goes on.
 */
public final class SoundPlayer
{
  Player player;
  InputStream source;
  /**
   * Set when the MIDlet ends; nothing plays after that.
   */
  boolean released;

  public final void play(int track, boolean loop)
  {
    stop();
    if (released)
    {
      return;
    }
    try
    {
      source = getClass().getResourceAsStream(new StringBuffer().append("/Snd60/").append(track).append(".wav").toString());
      player = Manager.createPlayer(source, "audio/x-wav");
      if (loop)
      {
        player.setLoopCount(-1);
      }
      player.start();
    }
    catch (Throwable e)
    {
      stop();
    }
  }

  public final void stop()
  {
    try
    {
      if (player != null)
      {
        player.close();
      }
      if (source != null)
      {
        source.close();
      }
    }
    catch (Throwable e)
    {
    }
    player = null;
    source = null;
  }
}
