package unnamed;

import android.os.Parcel;

/**
 * The parcel layout of a record: a header int of size << 16 | id while the size is below 0xFFFF,
 * else 0xFFFF0000 | id followed by the size as an int; then the field's bytes.
 */
public final class ParcelUtil {

    // A long header whose size endHeader fills in; returns where the body starts.
    public static int beginHeader(Parcel dest, int id) {
        dest.writeInt(0xFFFF0000 | id);
        dest.writeInt(0);
        return dest.dataPosition();
    }

    public static void endHeader(Parcel dest, int start) {
        int end = dest.dataPosition();
        dest.setDataPosition(start - 4);
        dest.writeInt(end - start);
        dest.setDataPosition(end);
    }

    public static void writeFieldHeader(Parcel dest, int id, int size) {
        if (size < 0xFFFF) {
            dest.writeInt(size << 16 | id);
        } else {
            dest.writeInt(0xFFFF0000 | id);
            dest.writeInt(size);
        }
    }

    public static void writeString(Parcel dest, int id, String value) {
        if (value != null) {
            int start = beginHeader(dest, id);
            dest.writeString(value);
            endHeader(dest, start);
        }
    }

    public static int readSize(Parcel source, int header) {
        return (header & 0xFFFF0000) == 0xFFFF0000 ? source.readInt() : header >>> 16;
    }
}
