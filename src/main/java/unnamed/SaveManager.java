/*
 * Saves and loads game data in named record stores, always using record id 1. saveGame serializes
 * the live game objects for the named store with serializeSlot and writes the bytes with
 * writeRecord. load reads them back with readRecord and decodes them with deserializeSlot. The
 * store name selects the format, so the write branch and read branch for a name must list the same
 * fields in the same order. Hero items and position are loaded into the static gameData object
 * rather than the live hero, while map and progress data go straight into the shared game state.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

public final class SaveManager
{
    /**
     * Keeps a copy of the first 16 bytes of each CL_GAME_RL or CL_GAME_TL record, indexed by slot
     * minus one, so slot must be 1 or 2.
     */
    private static byte[][] slotBuffers = new byte[2][16];
    /**
     * Receives the hero item data and position on load. It is a separate object from
     * GameCanvas.heroActor, which saving reads from.
     */
    public static PlayerActor gameData = new PlayerActor();
    public static Entry[] saveEntries = new Entry[2];
    public static short savedVersion;

    /**
     * Writes the fields for rmsName into out and returns the bytes collected in buffer, which must
     * be the stream under out. An unknown name writes nothing and returns null, which makes
     * saveGame fail.
     */
    private static byte[] serializeSlot(String rmsName, int slot, ByteArrayOutputStream buffer, DataOutputStream out)
        throws IOException
    {
        byte[] dat = null;

        if (rmsName.equals("CL_GAME_RL"))
        {
            out.writeInt(PlayerActor.itemUid);
            Enumeration e;

            e = GameCanvas.heroActor.equipItems.keys();
            // Each table is written as its size followed by its entries. Hashtable enumeration
            // order is unspecified, so entry order may differ between saves; the reader depends
            // only on the count.
            out.writeInt(GameCanvas.heroActor.equipItems.size());
            while (e.hasMoreElements())
            {
                Entry v = (Entry) GameCanvas.heroActor.equipItems.get(e.nextElement());
                // Field 4 is written before fields 2 and 3 because the reader needs it for
                // setLevel before calling init, and only sets fields 2 and 3 after init.
                out.writeShort(v.info[0]);
                out.writeShort(v.info[1]);
                out.writeShort(v.info[4]);
                out.writeShort(v.info[2]);
                out.writeShort(v.info[3]);
            }

            e = GameCanvas.heroActor.bagItems.keys();
            out.writeInt(GameCanvas.heroActor.bagItems.size());
            while (e.hasMoreElements())
            {
                Entry v = (Entry) GameCanvas.heroActor.bagItems.get(e.nextElement());
                GraphicsUtil.writeShorts(v.info, out);
            }

            GraphicsUtil.writeShorts(GameCanvas.heroActor.stats, out);
            out.writeLong(GameCanvas.heroActor.money);
            // The slot count is stored so the reader knows how many info and extraFields pairs
            // follow.
            out.writeInt(GameCanvas.heroActor.equippedSlots.length);
            for(int i = 0; i < GameCanvas.heroActor.equippedSlots.length; i++)
            {
                GraphicsUtil.writeShorts(GameCanvas.heroActor.equippedSlots[i].info, out);
                GraphicsUtil.writeShorts(GameCanvas.heroActor.equippedSlots[i].extraFields, out);
            }
            // what the inactive hero holds (Navigator)
            out.writeShort(Navigator.storedWeapon);
            for(int i = 0; i < Navigator.storedSlots.length; i++)
            {
                GraphicsUtil.writeShorts(Navigator.storedSlots[i].info, out);
                GraphicsUtil.writeShorts(Navigator.storedSlots[i].extraFields, out);
            }

            dat = buffer.toByteArray();

            // Only the first 16 bytes go into the slot buffer; the full array is still returned
            // and written.
            System.arraycopy(dat, 0, slotBuffers[slot - 1], 0, slotBuffers[slot - 1].length);
        }
        else if (rmsName.equals("CL_GAME_TL"))
        {
            System.out.println("-------write DB_NAME_GAME--------");
            Enumeration e;

            out.writeInt(GameCanvas.currentMap);
            e = GameCanvas.savedStates.keys();
            // The number of saved states is written as a short, so more than 32767 entries would
            // not read back as the same count.
            out.writeShort(GameCanvas.savedStates.size());

            while (e.hasMoreElements())
            {
                String key = (String) e.nextElement();
                short[] v = (short[]) GameCanvas.savedStates.get(key);
                out.writeUTF(key);
                GraphicsUtil.writeShorts(v, out);
            }
            GraphicsUtil.writeShorts(PlayerStats.flags, out);
            // Statuses are written only for non-null entries, so the reader must find null at the
            // same indexes or every later field shifts.
            out.writeInt(ItemSlot.all.length);
            for(int i = 0; i < ItemSlot.all.length; i++)
            {
                if (ItemSlot.all[i] != null)
                {
                    out.writeShort(ItemSlot.all[i].status);
                }
            }
            out.writeShort(GameCanvas.heroActor.stats[37]);
            out.writeInt(GameCanvas.heroActor.posX);
            out.writeInt(GameCanvas.heroActor.posY);

            System.out.println("-------write rms end--------");

            dat = buffer.toByteArray();

            System.arraycopy(dat, 0, slotBuffers[slot - 1], 0, slotBuffers[slot - 1].length);
        }
        else if (rmsName.equals("CL_GAME_CF"))
        {
            // This record is a single boolean.
            out.writeBoolean(GameCanvas.showCredits);
            
            dat = buffer.toByteArray();
        }
        else if (rmsName.equals("CL_GAME_CLEAR"))
        {
            // This store and CL_GAME_JS both produce an empty record.
            dat = buffer.toByteArray();
        }
        else if (rmsName.equals("CL_GAME_JS"))
        {
            dat = buffer.toByteArray();
        }

        return dat;
    }

    /**
     * Reads fields in the order serializeSlot wrote them for the same name and always returns
     * true. A short or malformed record throws IOException partway through, leaving the fields
     * already read in place.
     */
    private static boolean deserializeSlot(String rmsName, DataInputStream in)
        throws IOException
    {
        int itemCount;

        if (rmsName.equals("CL_GAME_RL"))
        {
            PlayerActor.itemUid = in.readInt();
            int equipCount = in.readInt();
            // Fresh tables replace the old ones, so items from an earlier load do not linger.
            gameData.equipItems = new Hashtable<>();
            for(int i = 0; i < equipCount; i++)
            {
                // Rebuilds each equipped item from five shorts in the order written: two for
                // create, then the level, then init, then fields 2 and 3.
                Entry e = Entry.create(in.readShort(), in.readShort());
                e.setLevel(in.readShort());
                e.init();
                e.info[2] = in.readShort();
                e.info[3] = in.readShort();
                // Items are keyed by their uid as a decimal string.
                gameData.equipItems.put(new StringBuffer().append(e.getUid()).toString(), e);
            }

            itemCount = in.readInt();
            gameData.bagItems = new Hashtable<>();
            for(int i = 0; i < itemCount; i++)
            {
                Entry e = new Entry();
                e.info = GraphicsUtil.readShorts(in);
                gameData.bagItems.put(new StringBuffer().append(e.getUid()).toString(), e);
                
            }

            gameData.stats = GraphicsUtil.readShorts(in);
            gameData.money = in.readLong();

            // Fills gameData.equippedSlots by index, so that array must already hold at least as
            // many slots as were saved.
            itemCount = in.readInt();
            for(int i = 0; i < itemCount; i++)
            {
                gameData.equippedSlots[i] = new Entry();
                gameData.equippedSlots[i].info = GraphicsUtil.readShorts(in);
                gameData.equippedSlots[i].extraFields = GraphicsUtil.readShorts(in);
            }
            Navigator.storedWeapon = in.readShort();
            for(int i = 0; i < Navigator.storedSlots.length; i++)
            {
                Navigator.storedSlots[i] = new Entry();
                Navigator.storedSlots[i].info = GraphicsUtil.readShorts(in);
                Navigator.storedSlots[i].extraFields = GraphicsUtil.readShorts(in);
            }

        }
        else if (rmsName.equals("CL_GAME_TL"))
        {
            System.out.println("-------read DB_NAME_GAME--------");

            GameCanvas.currentMap = in.readInt();
            // The table is cleared first so that states absent from the record do not survive the
            // load.
            GameCanvas.savedStates.clear();
            itemCount = in.readShort();
            for(int i = 0; i < itemCount; i++)
            {
                GameCanvas.savedStates.put(in.readUTF(), GraphicsUtil.readShorts(in));
            }

            PlayerStats.flags = GraphicsUtil.readShorts(in);
            itemCount = in.readInt();
            for(int i = 0; i < itemCount; i++)
            {
                if (ItemSlot.all[i] != null)
                {
                    ItemSlot.all[i].status = in.readShort();
                }
            }

            // Consumes the hero stat written from index 37 without storing it, keeping the
            // position reads aligned.
            in.readShort();
            gameData.posX = in.readInt();
            gameData.posY = in.readInt();
            System.out.println("-------read rms end--------");
        }
        else if (rmsName.equals("CL_GAME_CF"))
        {
            GameCanvas.showCredits = in.readBoolean();
        }
        else if (rmsName.equals("CL_GAME_CLEAR"))
        {
        }
        else if (rmsName.equals("CL_GAME_JS"))
        {
        }

        return true;
    }

    /**
     * Opens CL_GAME_TL without creating it; a missing store throws and counts as no save. Returns
     * true only when the store holds at least one record.
     */
    public static final boolean hasSave()
    {
        try
        {
            RecordStore record = RecordStore.openRecordStore("CL_GAME_TL", false);
            if (record != null && record.getNumRecords() > 0)
            {
                record.closeRecordStore();
                return true;
            }
            else
            {
                record.closeRecordStore();
            }
        }
        catch(Exception e)
        {
        }
        return false;
    }

    /**
     * Serializes into a fresh in-memory stream and stores the bytes as record 1, using slot buffer
     * 1. Any exception, including one caused by null data for an unknown name, is printed and the
     * method returns false.
     */
    public static final boolean saveGame(String rmsName, int slot)
    {
        try
        {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            byte[] dat = serializeSlot(rmsName, 1, buffer, out);
            writeRecord(rmsName, 1, dat);
            buffer.close();
            return true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Creates the store if needed and adds one-byte placeholder records until id recId exists,
     * then replaces that record with dat. Record ids start at 1, so an empty store gets one
     * placeholder before record 1 is set. On an exception the store is closed if it was opened,
     * and false is returned.
     */
    private static boolean writeRecord(String rmsName, int recId, byte[] dat)
    {
        RecordStore record = null;
        try
        {
            record = RecordStore.openRecordStore(rmsName, true);
            if (record == null)
            {
                record.closeRecordStore();
                return false;
            }
            else
            {
                while(record.getNumRecords() < recId)
                {
                    record.addRecord(new byte[] {
                        0}, 0, 1);
                }
                record.setRecord(recId, dat, 0, dat.length);
                record.closeRecordStore();
                return true;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            try
            {
                if (record != null)
                {
                    record.closeRecordStore();
                }
            }
            catch(Exception ex)
            {
            }
            return false;
        }
    }

    /**
     * Reads record 1 of rmsName and decodes it. Returns false when the store has no such record or
     * when decoding throws.
     */
    public static final boolean load(String rmsName, int slot)
    {
        try
        {
            byte[] data;

            if ((data = readRecord(rmsName, 1)) == null)
            {
                return false;
            }
            else
            {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                deserializeSlot(rmsName, in);
                in.close();
                return true;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    
    private static byte[] readRecord(String rmsName, int recId)
    {
        try
        {
            // The store is opened with create set, so asking for a missing store creates it empty
            // and then returns null, because it has fewer than recId records.
            RecordStore record = RecordStore.openRecordStore(rmsName, true);
            if (record == null || record.getNumRecords() < recId)
            {
                record.closeRecordStore();
                return null;
            }

            byte[] data = record.getRecord(recId);
            record.closeRecordStore();
            return data;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }
}
