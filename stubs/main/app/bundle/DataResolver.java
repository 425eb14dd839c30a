/*
 * Keeps each data type's entries in HealthService's static map, creating an empty list the first
 * time a type is used. Every operation first calls store.checkConnected and then
 * PermissionManager.check (READ for read, WRITE for the rest), so a missing connection or grant
 * throws at once rather than giving an error result. Insert takes each bundle's values through a
 * Parcel, read only counts the matching entries, update merges the new values into them, and
 * delete removes only matches the calling package wrote; each result reports success with that
 * count.
 */
package app.bundle;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

import app.bundle.result.Cancellable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in of the health data service (see HealthService): inserts, reads, updates and deletes
 * the entries of a data type. Each call needs an open connection and the permission for the
 * data type, and is done by the time its result holder is returned. Entries reach the service
 * as the parcels a real service would receive.
 */
public class DataResolver {

    /** Selects the entries whose property equals a value. */
    public static class Filter implements Parcelable {

        public enum PayloadType {
            COMPARISON, STRING
        }

        protected PayloadType type;
        protected List<Filter> list;
        private String property;
        private Object value;

        protected Filter() {
        }

        public static Filter eq(String property, Object value) {
            Filter filter = new Filter();
            filter.type = value instanceof String ? PayloadType.STRING : PayloadType.COMPARISON;
            filter.property = property;
            filter.value = value;
            return filter;
        }

        /**
         * A filter without a property, which only the protected constructor makes, matches every
         * entry; numbers compare by double value, so 5 matches 5.0, and anything else matches by
         * equals.
         */
        boolean matches(ContentValues values) {
            if (property == null) {
                return true;
            }
            Object stored = values.get(property);
            if (stored instanceof Number && value instanceof Number) {
                return ((Number) stored).doubleValue() == ((Number) value).doubleValue();
            }
            return stored != null && stored.equals(value);
        }

        protected void readFromParcel(Parcel in) {
            String typeName = in.readString();
            type = typeName == null ? null : PayloadType.valueOf(typeName);
            property = in.readString();
            value = in.readValue(Filter.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(type == null ? null : type.name());
            dest.writeString(property);
            dest.writeValue(value);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Filter> CREATOR = new Creator<Filter>() {
            @Override
            public Filter createFromParcel(Parcel in) {
                Filter filter = new Filter();
                filter.readFromParcel(in);
                return filter;
            }

            @Override
            public Filter[] newArray(int size) {
                return new Filter[size];
            }
        };
    }

    /** Data of one type to insert; built as a health.data.ipc.DataBundle. */
    public interface InsertRequest {
        void addItem(DataBundle data);

        List<DataBundle> getItems();

        String getName();

        class Builder {
            private String dataType;

            public Builder setDataType(String dataType) {
                this.dataType = dataType;
                return this;
            }

            public InsertRequest build() {
                return new health.data.ipc.DataBundle(dataType);
            }
        }
    }

    public interface ReadRequest {
        class Builder {
            private final Selection selection = new Selection();

            public Builder setDataType(String dataType) {
                selection.dataType = dataType;
                return this;
            }

            public Builder setFilter(Filter filter) {
                selection.filter = filter;
                return this;
            }

            public Builder setProperties(String[] properties) {
                selection.properties = properties;
                return this;
            }

            public ReadRequest build() {
                return selection;
            }
        }
    }

    public interface UpdateRequest {
        class Builder {
            private final Selection selection = new Selection();

            public Builder setDataType(String dataType) {
                selection.dataType = dataType;
                return this;
            }

            public Builder setFilter(Filter filter) {
                selection.filter = filter;
                return this;
            }

            public Builder setHealthData(DataBundle data) {
                selection.data = data;
                return this;
            }

            public UpdateRequest build() {
                return selection;
            }
        }
    }

    public interface DeleteRequest {
        class Builder {
            private final Selection selection = new Selection();

            public Builder setDataType(String dataType) {
                selection.dataType = dataType;
                return this;
            }

            public DeleteRequest build() {
                return selection;
            }
        }
    }

    /** What the read, update and delete builders make. */
    private static final class Selection implements ReadRequest, UpdateRequest, DeleteRequest {
        String dataType;
        Filter filter;
        String[] properties;
        DataBundle data;

        boolean matches(ContentValues values) {
            return filter == null || filter.matches(values);
        }
    }

    private final HealthStore store;
    private final Handler handler;

    public DataResolver(HealthStore store, Handler handler) {
        this.store = store;
        this.handler = handler;
    }

    /** The values of a DataBundle, read from its parcel: uuid, source device (its label), then the values. */
    private static ContentValues valuesOf(DataBundle item) {
        Parcel parcel = Parcel.obtain();
        try {
            item.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            parcel.readString();
            parcel.readString();
            return ContentValues.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    public ResultHolder<Cancellable> insert(InsertRequest request) {
        store.checkConnected();
        PermissionManager.check(request.getName(), PermissionManager.PermissionType.WRITE);
        List<HealthService.Entry> entries = entries(request.getName());
        for (DataBundle item : request.getItems()) {
            entries.add(new HealthService.Entry(store.getContext().getPackageName(), valuesOf(item)));
        }
        return new ResultHolder<>(new Cancellable(Cancellable.STATUS_SUCCESSFUL, request.getItems().size()), handler);
    }

    public ResultHolder<Cancellable> read(ReadRequest request) {
        // The cast needs a request made by one of these builders; any other implementation throws
        // ClassCastException.
        Selection selection = (Selection) request;
        store.checkConnected();
        PermissionManager.check(selection.dataType, PermissionManager.PermissionType.READ);
        int count = 0;
        for (HealthService.Entry entry : entries(selection.dataType)) {
            if (selection.matches(entry.values)) {
                count++;
            }
        }
        return new ResultHolder<>(new Cancellable(Cancellable.STATUS_SUCCESSFUL, count), handler);
    }

    public ResultHolder<Cancellable> update(UpdateRequest request) {
        Selection selection = (Selection) request;
        store.checkConnected();
        PermissionManager.check(selection.dataType, PermissionManager.PermissionType.WRITE);
        ContentValues changes = valuesOf(selection.data);
        int count = 0;
        for (HealthService.Entry entry : entries(selection.dataType)) {
            if (selection.matches(entry.values)) {
                entry.values.putAll(changes);
                count++;
            }
        }
        return new ResultHolder<>(new Cancellable(Cancellable.STATUS_SUCCESSFUL, count), handler);
    }

    /** An app deletes only the entries it wrote itself. */
    public ResultHolder<Cancellable> delete(DeleteRequest request) {
        Selection selection = (Selection) request;
        store.checkConnected();
        PermissionManager.check(selection.dataType, PermissionManager.PermissionType.WRITE);
        String packageName = store.getContext().getPackageName();
        int count = 0;
        for (Iterator<HealthService.Entry> it = entries(selection.dataType).iterator(); it.hasNext(); ) {
            HealthService.Entry entry = it.next();
            if (entry.packageName.equals(packageName) && selection.matches(entry.values)) {
                it.remove();
                count++;
            }
        }
        return new ResultHolder<>(new Cancellable(Cancellable.STATUS_SUCCESSFUL, count), handler);
    }

    private static List<HealthService.Entry> entries(String dataType) {
        List<HealthService.Entry> entries = HealthService.data.get(dataType);
        if (entries == null) {
            entries = new ArrayList<>();
            HealthService.data.put(dataType, entries);
        }
        return entries;
    }
}
