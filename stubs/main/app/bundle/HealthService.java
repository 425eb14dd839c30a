package app.bundle;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in of the health data service and of its client library, which no registry serves.
 *
 * The service is another app on the phone; here it lives in this process. Its state is
 * static, as the service outlives every connection: whether it can be reached, the permissions
 * it granted and the data the apps wrote, kept in memory. Tests set connectionError and
 * refusePermissions to make it unavailable or refuse the permissions, and call reset() to
 * start from an empty service.
 */
public class HealthService {

    /**
     * The error a connection reports instead of connecting, 0 when the service is there.
     * 1 is a plain connection failure; 2 (not installed), 4 (old version), 6 (disabled) and
     * 9 (terms not agreed) can be resolved by the user.
     */
    public static int connectionError;

    /** When set, the user refuses every permission the consent screen asks for. */
    public static boolean refusePermissions;

    static boolean initialized;

    static final Set<PermissionManager.PermissionKey> granted = new HashSet<>();

    /** Entries of each data type, in the order they were inserted. */
    static final Map<String, List<Entry>> data = new HashMap<>();

    static final String localDeviceUuid = UUID.randomUUID().toString();

    /** One data entry as the service keeps it. */
    static final class Entry {
        final String packageName;
        final ContentValues values;

        Entry(String packageName, ContentValues values) {
            this.packageName = packageName;
            this.values = values;
        }
    }

    public void initialize(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        initialized = true;
    }

    /** The values of every entry of a data type, as the service holds them now. */
    public static List<ContentValues> getData(String dataType) {
        List<ContentValues> list = new ArrayList<>();
        List<Entry> entries = data.get(dataType);
        if (entries != null) {
            for (Entry entry : entries) {
                list.add(new ContentValues(entry.values));
            }
        }
        return list;
    }

    /** Empties the service: no data, no permissions, reachable, not yet initialized. */
    public static void reset() {
        connectionError = 0;
        refusePermissions = false;
        initialized = false;
        granted.clear();
        data.clear();
    }
}
