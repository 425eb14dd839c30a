/*
 * Grants live in the static HealthService.granted, shared by every instance. requestPermissions
 * adds all keys unless refusePermissions is set, then reports each key through
 * isPermissionAcquired. check, called by DataResolver, throws SecurityException for a missing
 * grant without checking the connection.
 */
package app.bundle;

import android.app.Activity;

import app.bundle.result.Cancellable;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Stand-in of the health data service (see HealthService): asks the user for access to data
 * types and tells which access the service granted.
 */
public class PermissionManager {

    public enum PermissionType {
        READ, WRITE
    }

    public static class PermissionKey {
        private final String dataType;
        private final PermissionType type;

        public PermissionKey(String dataType, PermissionType type) {
            this.dataType = dataType;
            this.type = type;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof PermissionKey && ((PermissionKey) o).dataType.equals(dataType)
                    && ((PermissionKey) o).type == type;
        }

        @Override
        public int hashCode() {
            return Objects.hash(dataType, type);
        }
    }

    public static class PermissionResult extends Cancellable {
        private final Map<PermissionKey, Boolean> resultMap;

        PermissionResult(Map<PermissionKey, Boolean> resultMap) {
            super(STATUS_SUCCESSFUL, resultMap.size());
            this.resultMap = resultMap;
        }

        public Map<PermissionKey, Boolean> getResultMap() {
            return resultMap;
        }
    }

    private final HealthStore store;

    public PermissionManager(HealthStore store) {
        this.store = store;
    }

    /** The user answers the service's consent screen: all granted, or all refused. */
    public ResultHolder<PermissionResult> requestPermissions(Set<PermissionKey> keys, Activity activity) {
        store.checkConnected();
        if (!HealthService.refusePermissions) {
            HealthService.granted.addAll(keys);
        }
        return new ResultHolder<>(new PermissionResult(isPermissionAcquired(keys)), null);
    }

    public Map<PermissionKey, Boolean> isPermissionAcquired(Set<PermissionKey> keys) {
        store.checkConnected();
        Map<PermissionKey, Boolean> map = new HashMap<>();
        for (PermissionKey key : keys) {
            map.put(key, HealthService.granted.contains(key));
        }
        return map;
    }

    static void check(String dataType, PermissionType type) {
        if (!HealthService.granted.contains(new PermissionKey(dataType, type))) {
            throw new SecurityException(type + " permission for " + dataType + " is not acquired");
        }
    }
}
