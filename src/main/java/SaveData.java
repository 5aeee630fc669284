import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;

/**
 * The saved games: records 1 to 5 of one record store. An empty record means nothing saved.
 * 1 career progress (GameCanvas.bestProgress); 2 the quick-play player and 5 the career player (the name,
 * MultiTapInput.confirmedText, and the choice of name-entry step 1, MultiTapInput.secondAvatar);
 * 3 the high-score table (ScreenRefs); 4 the "more games" seen flag (extraSeen).
 */
final class SaveData {

    /** True once the player has opened the "more games" page: the menu stops marking its row as new. */
    static boolean extraSeen;

    /** Saves (save true) or loads the given record. */
    static void saveOrLoad(boolean save, int record) {
        // Every failure is swallowed. A load that fails partway keeps the rows it had already read
        // into the fields.
        try {
            if (save) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                if (record == 1) {
                    out.writeInt(GameCanvas.bestProgress);
                } else if (record == 3) {
                    // Writes and reads must keep the same order: for each of the five rows, the
                    // name and then the amount.
                    for (int row = 0; row < 5; row++) {
                        out.writeUTF(ScreenRefs.names[row]);
                        out.writeInt(ScreenRefs.amounts[row]);
                    }
                } else if (record == 4) {
                    out.writeBoolean(extraSeen);
                } else {
                    // Records 2 and 5, and any other number, land here. Both player records hold
                    // the same two fields.
                    out.writeUTF(MultiTapInput.confirmedText);
                    out.writeBoolean(MultiTapInput.secondAvatar);
                }
                write(record, bytes.toByteArray());
            } else if (hasRecord(record)) {
                RecordStore store = open();
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(record)));
                // The record's bytes are already in memory, so the store can be closed before they
                // are parsed.
                store.closeRecordStore();
                if (record == 1) {
                    GameCanvas.bestProgress = in.readInt();
                } else if (record == 3) {
                    for (int row = 0; row < 5; row++) {
                        ScreenRefs.names[row] = in.readUTF();
                        ScreenRefs.amounts[row] = in.readInt();
                    }
                } else if (record == 4) {
                    extraSeen = in.readBoolean();
                } else {
                    // pendingText gets the name too, so name entry opens showing the saved name.
                    MultiTapInput.confirmedText = MultiTapInput.pendingText = in.readUTF();
                    MultiTapInput.secondAvatar = in.readBoolean();
                }
            }
        } catch (Exception e) {
        }
    }

    static boolean hasRecord(int record) {
        try {
            RecordStore store = open();
            int size = store.getRecordSize(record);
            store.closeRecordStore();
            // A record of zero bytes counts as not saved. Opening the store also creates records 1
            // to 5, so this never asks for a missing id.
            return size > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /** Empties slot 1, the career (records 1 and 5), or slot 2, the rest (records 2 to 4), and resets the table. */
    static void clearSlot(int slot) {
        try {
            for (int record = 1; record <= 5; record++) {
                /**
                 * True for records 1 and 5 when slot is 1, and for records 2, 3 and 4 for any
                 * other slot.
                 */
                if ((record == 1 || record == 5) == (slot == 1)) {
                    write(record, new byte[0]);
                }
            }
        } catch (Exception e) {
        }
        if (slot == 1) {
            resetCareer();
        } else {
            for (int row = 0; row < 5; row++) {
                ScreenRefs.names[row] = "";
                ScreenRefs.amounts[row] = 0;
            }
        }
    }

    /** A new career: no level done. */
    static void resetCareer() {
        GameCanvas.bestProgress = 0;
    }

    /** A new quick-play player. */
    static void resetPlayer() {
        MultiTapInput.confirmedText = MultiTapInput.pendingText = "";
        MultiTapInput.secondAvatar = false;
    }

    private static RecordStore open() throws Exception {
        RecordStore store = RecordStore.openRecordStore("GoldenBalls", true);
        // Adds empty records until ids 1 to 5 exist. On a new store, five records are added, so
        // setRecord and getRecordSize on 1 to 5 find their id.
        while (store.getNextRecordID() <= 5) {
            store.addRecord(null, 0, 0);
        }
        return store;
    }

    private static void write(int record, byte[] data) throws Exception {
        RecordStore store = open();
        store.setRecord(record, data, 0, data.length);
        store.closeRecordStore();
    }
}
