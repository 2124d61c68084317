import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * One record store per save record ("a", "b", "c"), each holding a single record of ints. open
 * reads the stored ints for readInt; the ints given to writeInt replace them on close.
 */
public final class SaveStore
{
  RecordStore store;
  DataInputStream in;
  ByteArrayOutputStream bytes;
  DataOutputStream out;

  /**
   * Returns false when the store is missing and create is false, or cannot be opened.
   */
  public final boolean open(String name, boolean create)
  {
    try
    {
      store = RecordStore.openRecordStore(name, create);
      in = null;
      if (store.getNumRecords() > 0)
      {
        in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
      }
      bytes = new ByteArrayOutputStream();
      out = new DataOutputStream(bytes);
      return true;
    }
    catch (Exception e)
    {
      store = null;
      return false;
    }
  }

  public final void writeInt(int v)
  {
    try
    {
      out.writeInt(v);
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Gives 0 past the stored ints.
   */
  public final int readInt()
  {
    try
    {
      return in.readInt();
    }
    catch (Exception e)
    {
      return 0;
    }
  }

  public final void close()
  {
    try
    {
      if (bytes.size() > 0)
      {
        byte[] b = bytes.toByteArray();
        if (store.getNumRecords() > 0)
        {
          store.setRecord(1, b, 0, b.length);
        }
        else
        {
          store.addRecord(b, 0, b.length);
        }
      }
      store.closeRecordStore();
    }
    catch (Exception e)
    {
    }
    store = null;
    in = null;
  }

  public final void delete(String name)
  {
    try
    {
      RecordStore.deleteRecordStore(name);
    }
    catch (Exception e)
    {
    }
  }
}
