/*
 * Parcels a Filter's own fields, then a label string, then a Number array, reading them back in
 * the same order.
 */
package app.parcel.payload;

import android.os.Parcel;

import app.bundle.DataResolver.Filter;

@SuppressWarnings("unused")
public class NumberArrayPayload extends Filter {

    private String label;
    private Number[] values;

    public NumberArrayPayload(Parcel in) {
        readFromParcel(in);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        label = in.readString();
        // The cast holds because writeToParcel puts a Number array in this slot, right after the
        // label.
        values = (Number[]) in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(label);
        dest.writeSerializable(values);
    }

}
