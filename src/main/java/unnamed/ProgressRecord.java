/*
 * Immutable record of nine values (three int codes, a start and an end time, a title, a subtitle,
 * a priority and a sort order), set once in the constructor. writeToParcel writes them into a
 * Parcel as numbered fields inside one header. CREATOR is how Android rebuilds instances from a
 * Parcel.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class ProgressRecord extends AbstractParcelable {

    public final int kindCode;

    public final int statusCode;

    public final int levelCode;

    public final long startTime;
    public final long endTime;
    public final String title;
    public final String subtitle;
    public final int priority;
    public final int sortOrder;

    public ProgressRecord(int kindCode, int statusCode, int levelCode,
                   long startTime, long endTime, String title,
                   String subtitle, int priority, int sortOrder) {
        this.kindCode = kindCode;
        this.statusCode = statusCode;
        this.levelCode = levelCode;
        this.startTime = startTime;
        this.endTime = endTime;
        this.title = title;
        this.subtitle = subtitle;
        this.priority = priority;
        this.sortOrder = sortOrder;
    }

    /**
     * Android looks up this static CREATOR by name when reading the record back from a Parcel, so
     * it must stay public, static and named CREATOR.
     */
    public static final Parcelable.Creator<ProgressRecord> CREATOR = new RecordCreator(7);

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The position returned here must be passed to endHeader after the last field. Each field
        // is written as a header with its number (1 to 9) and byte size (4 for int, 8 for long),
        // then its value, so a reader depends on these numbers and sizes staying stable.
        int header = ParcelUtil.beginHeader(dest, 20293);
        ParcelUtil.writeFieldHeader(dest, 1, 4); dest.writeInt(this.kindCode);
        ParcelUtil.writeFieldHeader(dest, 2, 4); dest.writeInt(this.statusCode);
        ParcelUtil.writeFieldHeader(dest, 3, 4); dest.writeInt(this.levelCode);
        ParcelUtil.writeFieldHeader(dest, 4, 8); dest.writeLong(this.startTime);
        ParcelUtil.writeFieldHeader(dest, 5, 8); dest.writeLong(this.endTime);
        // Both strings are written through writeString with their field number, not through a
        // header plus a raw write.
        ParcelUtil.writeString(dest, 6, this.title);
        ParcelUtil.writeString(dest, 7, this.subtitle);
        ParcelUtil.writeFieldHeader(dest, 8, 4); dest.writeInt(this.priority);
        ParcelUtil.writeFieldHeader(dest, 9, 4); dest.writeInt(this.sortOrder);
        ParcelUtil.endHeader(dest, header);
    }
}
