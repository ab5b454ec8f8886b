// Stand-in for the MDM client API's storage pool object: its domain, RAM read cache settings,
// zero padding and spare percentage.
package com.emc.ecs.api.model.gen;

public class StoragePool extends MdmObject {
    private final Long protectionDomainId;
    private volatile Boolean useRmcache;
    private volatile CacheHandlingMode rmcacheWriteHandlingMode = CacheHandlingMode.CACHED;
    private volatile Boolean zeroPadEnabled = false;
    private volatile int sparePercentage = 10;

    StoragePool(Long id, String name, Long protectionDomainId, boolean useRmcache) {
        super(id, name);
        this.protectionDomainId = protectionDomainId;
        this.useRmcache = useRmcache;
    }

    public Long getProtectionDomainId() {
        return protectionDomainId;
    }

    public Boolean getUseRmcache() {
        return useRmcache;
    }

    void setUseRmcache(Boolean useRmcache) {
        this.useRmcache = useRmcache;
    }

    public CacheHandlingMode getRmcacheWriteHandlingMode() {
        return rmcacheWriteHandlingMode;
    }

    void setRmcacheWriteHandlingMode(CacheHandlingMode mode) {
        this.rmcacheWriteHandlingMode = mode;
    }

    public Boolean getZeroPadEnabled() {
        return zeroPadEnabled;
    }

    void setZeroPadEnabled(Boolean zeroPadEnabled) {
        this.zeroPadEnabled = zeroPadEnabled;
    }

    /** Capacity kept spare for rebuilds, in percent of the pool. */
    public int getSparePercentage() {
        return sparePercentage;
    }

    void setSparePercentage(int sparePercentage) {
        this.sparePercentage = sparePercentage;
    }
}
