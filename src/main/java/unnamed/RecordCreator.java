/*
 * Reads a ProgressRecord: a header with object id 20293 and a body size, then fields until the
 * body ends. Each field's header gives its id and size. The value is read as a long, a string or
 * an int according to the id.
 */
package unnamed;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads a ProgressRecord in ParcelUtil's layout. An unknown field is skipped by its size, and a
 * missing one stays 0 or null.
 */
public final class RecordCreator implements Parcelable.Creator<ProgressRecord> {

    public final int kind;

    public RecordCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public ProgressRecord createFromParcel(Parcel source) {
        int header = source.readInt();
        // The size is read before the id check, because a long header keeps its size in the
        // following int.
        int size = ParcelUtil.readSize(source, header);
        if ((header & 0xFFFF) != 20293) {
            throw new BadParcelableException("Expected object header 20293, got " + (header & 0xFFFF));
        }
        int end = source.dataPosition() + size;
        // The arrays are indexed directly by field id, so slots 1 to 9 are used and slot 0 stays
        // empty.
        int[] ints = new int[10];
        long[] longs = new long[10];
        String[] strings = new String[10];
        while (source.dataPosition() < end) {
            int field = source.readInt();
            // next comes from the declared size, so every field is skipped to its end however much
            // of it was read.
            int next = ParcelUtil.readSize(source, field) + source.dataPosition();
            int id = field & 0xFFFF;
            // Ids 4 and 5 are longs, 6 and 7 strings, other ids 1 to 9 ints; an id such as 12 is
            // only skipped.
            if (id == 4 || id == 5) {
                longs[id] = source.readLong();
            } else if (id == 6 || id == 7) {
                strings[id] = source.readString();
            } else if (id >= 1 && id <= 9) {
                ints[id] = source.readInt();
            }
            source.setDataPosition(next);
        }
        // Leaves the parcel just past this object's body.
        source.setDataPosition(end);
        return new ProgressRecord(ints[1], ints[2], ints[3], longs[4], longs[5], strings[6], strings[7], ints[8], ints[9]);
    }

    @Override
    public ProgressRecord[] newArray(int size) {
        return new ProgressRecord[size];
    }
}
