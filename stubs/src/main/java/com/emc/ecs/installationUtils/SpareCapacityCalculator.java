// Stand-in for the installation utilities' spare capacity calculator: per storage pool, the spare
// percentage that lets the pool rebuild after losing its largest SDS, from the device capacities
// in the model.
package com.emc.ecs.installationUtils;

import com.emc.ecs.api.model.gen.Device;
import com.emc.ecs.api.model.gen.Sds;
import com.emc.ecs.api.model.gen.StoragePool;
import com.emc.ecs.model.InterSet;

import java.util.LinkedHashMap;
import java.util.Map;

public final class SpareCapacityCalculator {
    private SpareCapacityCalculator() {
    }

    /**
     * For each pool with capacity: the largest capacity one SDS gives the pool, as a percentage of
     * the pool's capacity, rounded up. A pool whose capacity sits on one SDS needs 100. Pools
     * without capacity are left out. Capacities are the devices' capacity limits.
     */
    public static Map<StoragePool, Integer> calculateSpareCapacity(InterSet<Device> devices, InterSet<Sds> sdss,
                                                                   InterSet<StoragePool> pools) {
        Map<StoragePool, Integer> result = new LinkedHashMap<>();
        for (StoragePool pool : pools.values()) {
            long total = 0;
            long largestSds = 0;
            for (Sds sds : sdss.values()) {
                long sdsCapacity = 0;
                for (Device device : devices.values()) {
                    if (pool.getId().equals(device.getStoragePoolId()) && sds.getId().equals(device.getSdsId())
                            && device.getCapacityLimitInKb() != null) {
                        sdsCapacity += device.getCapacityLimitInKb();
                    }
                }
                total += sdsCapacity;
                largestSds = Math.max(largestSds, sdsCapacity);
            }
            if (total > 0) {
                result.put(pool, (int) ((largestSds * 100 + total - 1) / total));
            }
        }
        return result;
    }
}
