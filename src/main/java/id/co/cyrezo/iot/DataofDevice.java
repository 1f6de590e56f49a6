/*
 * Holds one resource's name, ID, parent ID and data as strings, all set only by the constructor.
 */
package id.co.cyrezo.iot;

public class DataofDevice {
    private String resourceName, resourceID, parentID, data;

    /**
     * Stores each argument as given, with no null or format checks.
     */
    public DataofDevice(String resourceName, String resourceID, String parentID, String data) {
        this.resourceName = resourceName;
        this.resourceID = resourceID;
        this.parentID = parentID;
        this.data = data;
    }
}
