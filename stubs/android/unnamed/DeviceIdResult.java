// Stand-in for Firebase's InstanceIdResult: carries the instance id.
package unnamed;

public class DeviceIdResult {
    private final String id;

    public DeviceIdResult(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
