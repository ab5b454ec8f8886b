// Stand-in for the MDM client API's volume encryption setting.
package com.emc.ecs.api.net.gen;

public enum EncryptionState {
    ENCRYPTION_ON, ENCRYPTION_OFF
}
