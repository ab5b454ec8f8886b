/*
 * Mutable settings bean plus a list of SVM credentials. The no-argument constructor leaves every
 * flag false, every number 0 and the limit null, apart from eager zeroing, so that setters can
 * fill it in. The other constructor takes all settings except the RDM flag. Both start with an
 * empty, modifiable credentials list.
 */
package com.emc.ecs.vSpherePlugin.common.models.base;

import java.util.ArrayList;
import java.util.List;

/**
 * The plug-in's general settings and the stored SVM credentials.
 */
public class ServerConfig {
    private boolean allowVmdkCreation;
    private boolean allowRdmOnNonParallelCtrls;
    private boolean allowSingleMdmCreation;
    /**
     * Plain int with no range check; nothing in this class keeps it between 0 and 100.
     */
    private int spareCapacityPercentage;
    /**
     * Defaults to 0 through the no-argument constructor; no check is made here against negative
     * sizes.
     */
    private int svmSizeInGbToReserve;
    /**
     * Null means no limit was set.
     */
    private Integer paralellismLimit;
    private boolean vmdkEagerZeroed;
    private boolean supportUnsignedVib;
    /**
     * Stays 0 when the stored settings never set it; no minimum is enforced here.
     */
    private int vmwareTimeoutInMinutes;
    private boolean allowSvmAndOlderVersions;
    /**
     * Holds the credentials in the order they were added; nothing here stops two entries for the
     * same SVM IP.
     */
    private List<SvmCredentials> svmCredentialsList;

    /**
     * Empty settings to be filled from the stored file. VMDKs are eager-zeroed unless the file
     * says otherwise, since the file records that setting only when it is off.
     */
    public ServerConfig() {
        this.vmdkEagerZeroed = true;
        this.svmCredentialsList = new ArrayList<>();
    }

    /**
     * Settings with no SVM credentials; RDM on non-parallel controllers is not allowed.
     */
    public ServerConfig(boolean allowVmdkCreation, boolean allowSingleMdmCreation, int spareCapacityPercentage,
            int svmSizeInGbToReserve, Integer paralellismLimit, boolean vmdkEagerZeroed, boolean supportUnsignedVib,
            int vmwareTimeoutInMinutes, boolean allowSvmAndOlderVersions) {
        // allowRdmOnNonParallelCtrls is not assigned, so it keeps Java's default false until its
        // setter is called.
        this.allowVmdkCreation = allowVmdkCreation;
        this.allowSingleMdmCreation = allowSingleMdmCreation;
        this.spareCapacityPercentage = spareCapacityPercentage;
        this.svmSizeInGbToReserve = svmSizeInGbToReserve;
        this.paralellismLimit = paralellismLimit;
        this.vmdkEagerZeroed = vmdkEagerZeroed;
        this.supportUnsignedVib = supportUnsignedVib;
        this.vmwareTimeoutInMinutes = vmwareTimeoutInMinutes;
        this.allowSvmAndOlderVersions = allowSvmAndOlderVersions;
        // A fresh list per instance, so two configs share credentials only if
        // setSvmCredentialsList hands them the same list.
        this.svmCredentialsList = new ArrayList<>();
    }

    public boolean isAllowVmdkCreation() {
        return allowVmdkCreation;
    }

    public void setAllowVmdkCreation(boolean allowVmdkCreation) {
        this.allowVmdkCreation = allowVmdkCreation;
    }

    public boolean isAllowRdmOnNonParallelCtrls() {
        return allowRdmOnNonParallelCtrls;
    }

    public void setAllowRdmOnNonParallelCtrls(boolean allowRdmOnNonParallelCtrls) {
        this.allowRdmOnNonParallelCtrls = allowRdmOnNonParallelCtrls;
    }

    public boolean isAllowSingleMdmCreation() {
        return allowSingleMdmCreation;
    }

    public void setAllowSingleMdmCreation(boolean allowSingleMdmCreation) {
        this.allowSingleMdmCreation = allowSingleMdmCreation;
    }

    public int getSpareCapacityPercentage() {
        return spareCapacityPercentage;
    }

    public void setSpareCapacityPercentage(int spareCapacityPercentage) {
        this.spareCapacityPercentage = spareCapacityPercentage;
    }

    public int getSvmSizeInGbToReserve() {
        return svmSizeInGbToReserve;
    }

    public void setSvmSizeInGbToReserve(int svmSizeInGbToReserve) {
        this.svmSizeInGbToReserve = svmSizeInGbToReserve;
    }

    /**
     * Boxed so that null, meaning no limit, stays distinct from an explicit 0.
     */
    public Integer getParalellismLimit() {
        return paralellismLimit;
    }

    public void setParalellismLimit(Integer paralellismLimit) {
        this.paralellismLimit = paralellismLimit;
    }

    public boolean isVmdkEagerZeroed() {
        return vmdkEagerZeroed;
    }

    public void setVmdkEagerZeroed(boolean vmdkEagerZeroed) {
        this.vmdkEagerZeroed = vmdkEagerZeroed;
    }

    public boolean isSupportUnsignedVib() {
        return supportUnsignedVib;
    }

    public void setSupportUnsignedVib(boolean supportUnsignedVib) {
        this.supportUnsignedVib = supportUnsignedVib;
    }

    public int getVmwareTimeoutInMinutes() {
        return vmwareTimeoutInMinutes;
    }

    public void setVmwareTimeoutInMinutes(int vmwareTimeoutInMinutes) {
        this.vmwareTimeoutInMinutes = vmwareTimeoutInMinutes;
    }

    public boolean isAllowSvmAndOlderVersions() {
        return allowSvmAndOlderVersions;
    }

    public void setAllowSvmAndOlderVersions(boolean allowSvmAndOlderVersions) {
        this.allowSvmAndOlderVersions = allowSvmAndOlderVersions;
    }

    /**
     * Returns the live list, so changes made to it change this config; it is null if
     * setSvmCredentialsList was given null.
     */
    public List<SvmCredentials> getSvmCredentialsList() {
        return svmCredentialsList;
    }

    /**
     * Stores the reference as given, with no copy and no null check.
     */
    public void setSvmCredentialsList(List<SvmCredentials> svmCredentialsList) {
        this.svmCredentialsList = svmCredentialsList;
    }
}
