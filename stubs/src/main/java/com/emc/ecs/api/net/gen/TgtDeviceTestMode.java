// Stand-in for the MDM client API's device test mode when a device is added to an SDS.
package com.emc.ecs.api.net.gen;

public enum TgtDeviceTestMode {
    DEV_TEST_MODE_NO_TEST
}
