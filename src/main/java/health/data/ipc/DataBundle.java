/*
 * Carries a named batch of data records across a Binder call as an insert request. Records are
 * added one at a time through a validating method. writeToParcel writes the name and then the
 * record list, so the Parcel constructor must read them back in that same order.
 */
package health.data.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import app.bundle.DataResolver;

import java.util.ArrayList;
import java.util.List;

public final class DataBundle implements DataResolver.InsertRequest, Parcelable {
    public static final Creator<DataBundle> CREATOR = new Creator<DataBundle>() {
        public final DataBundle createFromParcel(Parcel parcel) {
            return new DataBundle(parcel);
        }

        public final DataBundle[] newArray(int i) {
            return new DataBundle[i];
        }
    };
    private final List<app.bundle.DataBundle> items;
    private final String name;

    /**
     * Throws IllegalArgumentException for a null record or for one whose label is null, before
     * anything is added.
     */
    private static void checkItem(app.bundle.DataBundle dataRecord) {
        if (dataRecord == null) {
            throw new IllegalArgumentException("data is null");
        } else if (dataRecord.getLabel() == null) {
            throw new IllegalArgumentException("source device is not set");
        }
    }

    public final void addItem(app.bundle.DataBundle dataRecord) {
        checkItem(dataRecord);
        this.items.add(dataRecord);
    }

    public final int describeContents() {
        return 0;
    }

    /**
     * Returns the backing list itself, not a copy.
     */
    public final List<app.bundle.DataBundle> getItems() {
        return this.items;
    }

    public final String getName() {
        return this.name;
    }

    public final boolean isEmpty() {
        return this.items.isEmpty();
    }

    public final void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.name);
        parcel.writeTypedList(this.items);
    }

    /**
     * Records read here are not passed through checkItem.
     */
    private DataBundle(Parcel parcel) {
        this.name = parcel.readString();
        this.items = parcel.createTypedArrayList(app.bundle.DataBundle.CREATOR);
    }
    public DataBundle(String str) {
        this.name = str;
        this.items = new ArrayList();
    }
}
