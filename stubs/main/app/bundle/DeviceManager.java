package app.bundle;

/**
 * Stand-in of the health data service (see HealthService): the devices data comes from; only
 * this phone is known.
 */
public class DeviceManager {

    public static class Device {
        private final String uuid;

        Device(String uuid) {
            this.uuid = uuid;
        }

        public String getUuid() {
            return uuid;
        }
    }

    private final HealthStore store;

    public DeviceManager(HealthStore store) {
        this.store = store;
    }

    public Device getLocalDevice() {
        store.checkConnected();
        return new Device(HealthService.localDeviceUuid);
    }
}
