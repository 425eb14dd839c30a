/*
 * Carries one key and value string pair on top of a Filter's fields, either built directly or
 * restored from a Parcel.
 */
package app.parcel.payload;

import android.os.Parcel;

import app.bundle.DataResolver.Filter;

@SuppressWarnings("unused")
public class StringPairPayload extends Filter {

    private String key;
    private String value;

    public StringPairPayload(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Builds a pair for sending; no Parcel is read here, so it sets type to PayloadType.STRING
     * itself.
     */
    public StringPairPayload(String key, String value) {
        this.type = PayloadType.STRING;
        this.key = key;
        this.value = value;
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        key = in.readString();
        value = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Key then value, the same order readFromParcel uses.
        dest.writeString(key);
        dest.writeString(value);
    }

}
