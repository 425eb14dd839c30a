/*
 * Carries an update request across Binder: the target app id, one data record, a device filter and
 * a list of permission strings. writeToParcel and the Parcel constructor must keep the same field
 * order (app id, record, filter, permissions), because each read consumes exactly what the
 * matching write produced.
 */
package health.data.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import app.bundle.DataBundle;
import app.bundle.DataResolver;

import java.util.ArrayList;
import java.util.List;

public final class QueryRequest implements DataResolver.UpdateRequest, Parcelable {
    public static final Creator<QueryRequest> CREATOR = new Creator<QueryRequest>() {
        public final QueryRequest createFromParcel(Parcel parcel) {
            return new QueryRequest(parcel);
        }

        public final QueryRequest[] newArray(int i) {
            return new QueryRequest[i];
        }
    };
    private final String appId;
    private final DataBundle data;
    private final DataResolver.Filter deviceInfo;
    private List<String> permissions = null;

    public final int describeContents() {
        return 0;
    }

    public final DataBundle getData() {
        return this.data;
    }

    public final void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.appId);
        // The record and the filter are nested parcelables, each read back with its own class's
        // loader.
        parcel.writeParcelable(this.data, 0);
        parcel.writeParcelable(this.deviceInfo, 0);
        parcel.writeStringList(this.permissions);
    }

    public final String getAppId() {
        return this.appId;
    }

    public QueryRequest(Parcel parcel) {
        this.appId = parcel.readString();
        this.data = (DataBundle) parcel.readParcelable(DataBundle.class.getClassLoader());
        this.deviceInfo = (DataResolver.Filter) parcel.readParcelable(DataResolver.Filter.class.getClassLoader());
        // readStringList needs an existing list, so a fresh one replaces the null default before
        // reading.
        this.permissions = new ArrayList<>();
        parcel.readStringList(this.permissions);
    }

    public QueryRequest(String str, DataBundle dataRecord, DataResolver.Filter deviceInfo2, List<String> list) {
        this.appId = str;
        this.data = dataRecord;
        this.deviceInfo = deviceInfo2;
        this.permissions = list;
    }
}
