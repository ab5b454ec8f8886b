// Stand-in for the MDM client API's description of one device to add with a new SDS: its storage
// pool, path on the host and display name.
package com.emc.ecs.api.net.gen;

public class TgtDevInfo {
    private SPKey spKey;
    private String path;
    private String name;

    public SPKey getSpKey() {
        return spKey;
    }

    public void setSpKey(SPKey spKey) {
        this.spKey = spKey;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
