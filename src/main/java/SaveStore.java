/*
 * Persists settings and game progress in two MIDP record stores, each opened on demand and closed
 * again before a method returns normally. The "states" store holds a single two-byte settings
 * record, which loadState returns and saveState creates or overwrites. The "game" store holds a
 * sixteen-byte record as record 1 and a two-byte world/stage record as record 2, and record 2 is
 * also passed to Progress.loadProgress. Every method catches record-store exceptions, prints the
 * stack trace and carries on, so a failure shows only as a null result or an unchanged store.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class SaveStore
{
  private static RecordStore recordStore;

  public static byte[] loadState()
  {
    try
    {
      byte[] data = null;
      recordStore = RecordStore.openRecordStore("states", true);
      // An empty store gives null rather than an error, so callers must handle a first run with no
      // saved settings.
      if (recordStore.getNumRecords() != 0)
        data = recordStore.getRecord(1);
      recordStore.closeRecordStore();
      return data;
    }
    catch( RecordStoreNotOpenException e )
    {
      e.printStackTrace();
    }
    catch( RecordStoreException e )
    {
      e.printStackTrace();
    }
    return null;
  }

  public static void saveState(byte[] data)
  {
    try
    {
      recordStore = RecordStore.openRecordStore("states", true);
      // Only the first two bytes of data are written, so data needs at least two elements. The
      // first record added to a new store gets ID 1, so the later setRecord(1, ...) calls
      // overwrite that same record.
      if (recordStore.getNumRecords() == 0)
        recordStore.addRecord(data, 0, 2);
      else
        recordStore.setRecord(1, data, 0, 2);
      recordStore.closeRecordStore();
      return;
    }
    catch( RecordStoreNotOpenException e )
    {
      e.printStackTrace();
      return;
    }
    catch( RecordStoreException e )
    {
      e.printStackTrace();
      return;
    }
  }

  public static byte[] loadGame()
  {
    byte[] result = null;
    try
    {
      recordStore = RecordStore.openRecordStore("game", true);
      // On a first run, record 1 gets the default sixteen bytes (0, then fourteen -1 values, then
      // 0) and record 2 gets the start position {1, 1}. They are added in that order so they
      // receive IDs 1 and 2.
      if (recordStore.getNumRecords() == 0)
      {
        byte[] data = new byte[16];
        data[0] = 0;
        data[1] = -1;
        data[2] = -1;
        data[3] = -1;
        data[4] = -1;
        data[5] = -1;
        data[6] = -1;
        data[7] = -1;
        data[8] = -1;
        data[9] = -1;
        data[10] = -1;
        data[11] = -1;
        data[12] = -1;
        data[13] = -1;
        data[14] = -1;
        data[15] = 0;
        recordStore.addRecord(data, 0, 16);
        byte[] data2 = new byte[2];
        data2[0] = 1;
        data2[1] = 1;
        Progress.loadProgress(data2);
        recordStore.addRecord(data2, 0, 2);
      }
      result = recordStore.getRecord(1);
      // On a first run Progress.loadProgress has already received {1, 1} above, and here it gets
      // the same bytes again as read back from the store.
      Progress.loadProgress(recordStore.getRecord(2));
      recordStore.closeRecordStore();
    }
    catch( RecordStoreNotOpenException e )
    {
      e.printStackTrace();
    }
    catch( RecordStoreException e )
    {
      e.printStackTrace();
    }
    return result;
  }

  public static void resetGame()
  {
    byte[] data = new byte[16];
    data[0] = 0;
    data[1] = -1;
    data[2] = -1;
    data[3] = -1;
    data[4] = -1;
    data[5] = -1;
    data[6] = -1;
    data[7] = -1;
    data[8] = -1;
    data[9] = -1;
    data[10] = -1;
    data[11] = -1;
    data[12] = -1;
    data[13] = -1;
    data[14] = -1;
    data[15] = 0;
    try
    {
      recordStore = RecordStore.openRecordStore("game", true);
      // setRecord needs both records to exist. On a store with no records it throws a
      // RecordStoreException, which is printed, and Progress is left untouched because the failure
      // comes before loadProgress.
      recordStore.setRecord(1, data, 0, 16);
      byte[] progress = new byte[2];
      progress[0] = 1;
      progress[1] = 1;
      Progress.loadProgress(progress);
      recordStore.setRecord(2, progress, 0, 2);
      recordStore.closeRecordStore();
      return;
    }
    catch( RecordStoreNotOpenException e )
    {
      e.printStackTrace();
      return;
    }
    catch( RecordStoreException e )
    {
      e.printStackTrace();
      return;
    }
  }

  public static void saveGame(byte[] data)
  {
    try
    {
      recordStore = RecordStore.openRecordStore("game", true);
      // The first save adds records 1 and 2 in the order that loadGame and resetGame expect. data
      // must hold at least sixteen bytes.
      if (recordStore.getNumRecords() == 0)
      {
        recordStore.addRecord(data, 0, 16);
        byte[] progress = new byte[2];
        progress[0] = Progress.getWorld();
        progress[1] = Progress.getStage();
        recordStore.addRecord(progress, 0, 2);
      }
      else
      {
        recordStore.setRecord(1, data, 0, 16);
        byte[] progress = new byte[2];
        progress[0] = Progress.getWorld();
        progress[1] = Progress.getStage();
        recordStore.setRecord(2, progress, 0, 2);
      }
      recordStore.closeRecordStore();
      return;
    }
    catch( RecordStoreNotOpenException e )
    {
      e.printStackTrace();
      return;
    }
    catch( RecordStoreException e )
    {
      e.printStackTrace();
      return;
    }
  }
}
