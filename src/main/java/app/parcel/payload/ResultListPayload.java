/*
 * Parcels a Filter's own fields, then a list of nested Filter results rebuilt on read.
 */
package app.parcel.payload;

import android.os.Parcel;

import app.bundle.DataResolver.Filter;

@SuppressWarnings("unused")
public class ResultListPayload extends Filter {

    public ResultListPayload(Parcel in) {
        readFromParcel(in);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        // Uses Filter.CREATOR for every element, matching writeTypedList in writeToParcel.
        list = in.createTypedArrayList(Filter.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(list);
    }
}
