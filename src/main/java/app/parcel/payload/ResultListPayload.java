package app.parcel.payload;

import android.os.Parcel;

import app.parcel.data.core.bundle.base.DeviceInfo;

@SuppressWarnings("unused")
public class ResultListPayload extends DeviceInfo {

    public ResultListPayload(Parcel in) {
        readFromParcel(in);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        // Base fields come first, then the typed list, in the same order writeToParcel uses.
        list = in.createTypedArrayList(DeviceInfo.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(list);
    }
}
