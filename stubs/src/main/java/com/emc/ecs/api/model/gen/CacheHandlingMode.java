// Stand-in for the MDM client API's write handling mode of a storage pool's RAM read cache.
package com.emc.ecs.api.model.gen;

public enum CacheHandlingMode {
    CACHED, PASSTHROUGH
}
