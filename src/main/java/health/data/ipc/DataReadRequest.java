/*
 * Describes a read query sent over Binder: data type, calling package, time window, paging, device
 * filter, property filters, field list, sort and group clauses, flags and a timeout. The public
 * constructor fills every field. writeToParcel flattens the fields in one fixed order, and the
 * Parcel constructor reads them back in exactly that order, so adding or reordering a field means
 * changing both methods together. ReadProperty is the parcelable name/value pair used for the
 * filter list.
 */
package health.data.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import app.bundle.DataResolver;

import java.util.ArrayList;
import java.util.List;

public final class DataReadRequest implements DataResolver.ReadRequest, Parcelable {
    public static final Creator<DataReadRequest> CREATOR = new Creator<DataReadRequest>() {
        public final DataReadRequest createFromParcel(Parcel parcel) {
            return new DataReadRequest(parcel);
        }

        public final DataReadRequest[] newArray(int i) {
            return new DataReadRequest[i];
        }
    };
    private final String requestId;
    private String packageName;
    private String dataType;

    /**
     * These stay null unless the constructor supplies lists; after unparceling, fields is always a
     * fresh list.
     */
    private List<ReadProperty> filters = null;
    private List<String> fields = null;
    private String sortOrder;
    private String groupBy;
    private int limit;
    private int offset;

    private DataResolver.Filter deviceInfo;

    private long startTime;
    private long endTime;
    private long localStart;
    private long localEnd;
    private long timeout;

    private byte flags;

    public final int describeContents() {
        return 0;
    }

    /**
     * The write order here is the wire format, and the Parcel constructor mirrors it step for
     * step; any mismatch shifts every later read onto the wrong bytes.
     */
    public final void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.requestId);
        parcel.writeString(this.packageName);
        parcel.writeString(this.dataType);
        parcel.writeLong(this.startTime);
        parcel.writeLong(this.endTime);
        parcel.writeInt(this.limit);
        parcel.writeInt(this.offset);
        // The device filter is written as a nested parcelable and read back with its own class's
        // loader.
        parcel.writeParcelable(this.deviceInfo, 0);
        parcel.writeTypedList(this.filters);
        parcel.writeStringList(this.fields);
        parcel.writeByte(this.flags);
        parcel.writeLong(this.timeout);
        parcel.writeString(this.sortOrder);
        parcel.writeString(this.groupBy);
        parcel.writeLong(this.localStart);
        parcel.writeLong(this.localEnd);
    }

    public static class ReadProperty implements Parcelable {
        public static final Creator<ReadProperty> CREATOR = new Creator<ReadProperty>() {
            public final ReadProperty createFromParcel(Parcel parcel) {
                return new ReadProperty(parcel);
            }

            public final ReadProperty[] newArray(int i) {
                return new ReadProperty[i];
            }
        };
        private String name;
        private String value;

        public int describeContents() {
            return 0;
        }

        /**
         * Only the name is returned, so two properties with different values print alike.
         */
        public String toString() {
            return this.name;
        }

        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(this.name);
            parcel.writeString(this.value);
        }

        public String getName() {
            return this.name;
        }

        public String getValue() {
            return this.value;
        }

        /**
         * This Parcel path skips the name check that the other constructor applies.
         */
        public ReadProperty(Parcel parcel) {
            this.name = parcel.readString();
            this.value = parcel.readString();
        }

        /**
         * The name must be non-null and non-empty, or IllegalArgumentException is thrown; the
         * value is not checked and may be null.
         */
        public ReadProperty(String str, String str2) {
            if (str == null || str.isEmpty()) {
                throw new IllegalArgumentException("Null or empty property for read request is not allowed");
            }
            this.name = str;
            this.value = str2;
        }
    }

    public DataReadRequest(Parcel parcel) {
        this.requestId = parcel.readString();
        this.packageName = parcel.readString();
        this.dataType = parcel.readString();
        this.startTime = parcel.readLong();
        this.endTime = parcel.readLong();
        this.limit = parcel.readInt();
        this.offset = parcel.readInt();
        this.deviceInfo = (DataResolver.Filter) parcel.readParcelable(DataResolver.Filter.class.getClassLoader());
        this.filters = parcel.createTypedArrayList(ReadProperty.CREATOR);
        // readStringList fills an existing list, so one is created first.
        this.fields = new ArrayList<>();
        parcel.readStringList(this.fields);
        this.flags = parcel.readByte();
        this.timeout = parcel.readLong();
        this.sortOrder = parcel.readString();
        this.groupBy = parcel.readString();
        this.localStart = parcel.readLong();
        this.localEnd = parcel.readLong();
    }

    /**
     * The arguments do not follow field order: str2 is the data type and str3 the package name.
     * The last two are boxed Longs that are unboxed at once, so passing null for either throws
     * NullPointerException.
     */
    public DataReadRequest(String str, String str2, DataResolver.Filter deviceInfo2, List<ReadProperty> list, List<String> list2, byte b, String str3, long j, long j2, int i, int i2, long j3, String str4, String str5, final Long l, final Long l2) {
        this.requestId = str;
        this.dataType = str2;
        this.packageName = str3;
        this.startTime = j;
        this.endTime = j2;
        this.limit = i;
        this.offset = i2;
        this.deviceInfo = deviceInfo2;
        this.filters = list;
        this.fields = list2;
        this.flags = b;
        this.timeout = j3;
        this.sortOrder = str4;
        this.groupBy = str5;
        this.localStart = l.longValue();
        this.localEnd = l2.longValue();
    }
}
