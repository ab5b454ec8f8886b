// Stand-in for the MDM client API's volume removal mode (the project removes single volumes only).
package com.emc.ecs.api.net.gen;

public enum VolRemoveMode {
    ONLY_ME
}
