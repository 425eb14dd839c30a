/*
 * Parcels a Filter's own fields and then a typed list of nested Filter objects, mirrored on read.
 */
package app.parcel.payload;

import android.os.Parcel;

import app.bundle.DataResolver.Filter;

@SuppressWarnings("unused")
public class ObjectListPayload extends Filter {

    public ObjectListPayload(Parcel in) {
        readFromParcel(in);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        list = in.createTypedArrayList(Filter.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Must follow super.writeToParcel, because readFromParcel reads the base fields before the
        // list.
        dest.writeTypedList(list);
    }

}
