/*
 * Names are fixed at construction and appear only in toString, while both IPs can be reset through
 * setters.
 */
package com.emc.ecs.vSpherePlugin.common.models.base;

import java.util.Objects;

/**
 * An SDC taking part in a switch of SDC mode: the ESX host it runs for and, when it runs in a
 * storage VM, that VM. Two details are the same SDC when their ESX and SVM IPs match; names are
 * not stored with the process and take no part in that.
 */
public class SdcDetails {
    private String sdcName;
    private String esxName;
    private String esxIp;
    private String svmName;
    private String svmIp;

    public SdcDetails(String sdcName, String esxName, String esxIp, String svmName, String svmIp) {
        this.sdcName = sdcName;
        this.esxName = esxName;
        this.esxIp = esxIp;
        this.svmName = svmName;
        this.svmIp = svmIp;
    }

    public String getEsxIp() {
        return esxIp;
    }

    /**
     * Changing an IP changes equals and hashCode, so an instance kept in a hash set or as a map
     * key must be taken out before the change and put back after.
     */
    public void setEsxIp(String esxIp) {
        this.esxIp = esxIp;
    }

    public String getSvmIp() {
        return svmIp;
    }

    public void setSvmIp(String svmIp) {
        this.svmIp = svmIp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SdcDetails)) {
            return false;
        }
        SdcDetails other = (SdcDetails) o;
        // Objects.equals matches nulls, so two SDCs with the same ESX IP and no SVM (both svmIp
        // null) are equal even if their names differ.
        return Objects.equals(esxIp, other.esxIp) && Objects.equals(svmIp, other.svmIp);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal objects always get equal hashes.
        return Objects.hash(esxIp, svmIp);
    }

    @Override
    public String toString() {
        return "SdcDetails{sdcName='" + sdcName + "', esxName='" + esxName + "', esxIp='" + esxIp
                + "', svmName='" + svmName + "', svmIp='" + svmIp + "'}";
    }
}
