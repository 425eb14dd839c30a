/*
 * Parcels a Filter's own fields followed by a list of nested Filter items, written and read in
 * that order.
 */
package app.parcel.payload;

import android.os.Parcel;

import app.bundle.DataResolver.Filter;

@SuppressWarnings("unused")
public class ItemListPayload extends Filter {

    public ItemListPayload(Parcel in) {
        readFromParcel(in);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        // Elements are rebuilt through Filter.CREATOR, so the list holds Filter instances.
        list = in.createTypedArrayList(Filter.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(list);
    }

}
