/*
 * Parcels a Filter's own fields, then a name string and a string array, reading them back in the
 * same order.
 */
package app.parcel.payload;

import android.os.Parcel;

import app.bundle.DataResolver.Filter;

public class StringArrayPayload extends Filter {

    private String name;
    private String[] items;

    public StringArrayPayload(Parcel in) {
        readFromParcel(in);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        name = in.readString();
        items = in.createStringArray();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(name);
        // Must stay after the name, since readFromParcel reads the name before the array.
        dest.writeStringArray(items);
    }
}
