/*
 * Holds one VM's plan as plain settable fields. The host it goes on comes from the base class
 * through getHostname, while this class adds the VM's name, roles, addresses, datastore, fault set
 * and memory. identity() builds the values that mark the task as this VM, and copy() gives a
 * duplicate whose role list is passed through copyList. The test suite reads the roles to find the
 * install tasks of each VM, and reads vmId to carry a new id into the VM's device tasks.
 */
package com.emc.ecs.vSpherePlugin.common.models.deploy;

import com.emc.ecs.vSpherePlugin.common.models.base.ScaleIORole;

import java.util.List;

/**
 * Deploys (or takes over, when existingVm is true) one storage VM on an ESX host, with its
 * network settings and the roles it will run. The VM id is learnt while deploying.
 */
public class VmDeploymentTask extends DeployTask {

    private String name;
    /**
     * Roles to install on this VM. When a role is missing here, the plan's per-VM install query
     * for that role gives null.
     */
    private List<ScaleIORole> scaleioRoles;
    private String mgmtIp;
    private String dataIp;
    /**
     * dataIp2 goes with dataSubnetMask2 to describe a second data address, just as dataIp goes
     * with dataSubnetMask.
     */
    private String dataIp2;
    private String mgmtSubnetMask;
    private String dataSubnetMask;
    private String dataSubnetMask2;
    private String defaultGateway;
    private String osHostName;
    private String dsName;
    private String faultSetName;
    /**
     * Set after deployment. When it changes, updateVmIdsInTasks carries the new value into the
     * RDM, existing-VMDK and SDS device tasks of this VM.
     */
    private String vmId;
    /**
     * Boxed, so null means no memory size was given, which is different from zero.
     */
    private Long memorySizeInMb;
    /**
     * Boxed, so it can be null. Reading it as a plain boolean unboxes it and throws
     * NullPointerException when it was never set.
     */
    private Boolean existingVm;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<ScaleIORole> getScaleioRoles() {
        return scaleioRoles;
    }

    public void setScaleioRoles(List<ScaleIORole> scaleioRoles) {
        this.scaleioRoles = scaleioRoles;
    }

    public String getMgmtIp() {
        return mgmtIp;
    }

    public void setMgmtIp(String mgmtIp) {
        this.mgmtIp = mgmtIp;
    }

    public String getDataIp() {
        return dataIp;
    }

    public void setDataIp(String dataIp) {
        this.dataIp = dataIp;
    }

    public String getDataIp2() {
        return dataIp2;
    }

    public void setDataIp2(String dataIp2) {
        this.dataIp2 = dataIp2;
    }

    public String getMgmtSubnetMask() {
        return mgmtSubnetMask;
    }

    public void setMgmtSubnetMask(String mgmtSubnetMask) {
        this.mgmtSubnetMask = mgmtSubnetMask;
    }

    public String getDataSubnetMask() {
        return dataSubnetMask;
    }

    public void setDataSubnetMask(String dataSubnetMask) {
        this.dataSubnetMask = dataSubnetMask;
    }

    public String getDataSubnetMask2() {
        return dataSubnetMask2;
    }

    public void setDataSubnetMask2(String dataSubnetMask2) {
        this.dataSubnetMask2 = dataSubnetMask2;
    }

    public String getDefaultGateway() {
        return defaultGateway;
    }

    public void setDefaultGateway(String defaultGateway) {
        this.defaultGateway = defaultGateway;
    }

    public String getOsHostName() {
        return osHostName;
    }

    public void setOsHostName(String osHostName) {
        this.osHostName = osHostName;
    }

    public String getDsName() {
        return dsName;
    }

    public void setDsName(String dsName) {
        this.dsName = dsName;
    }

    public String getFaultSetName() {
        return faultSetName;
    }

    public void setFaultSetName(String faultSetName) {
        this.faultSetName = faultSetName;
    }

    public String getVmId() {
        return vmId;
    }

    public void setVmId(String vmId) {
        this.vmId = vmId;
    }

    public Long getMemorySizeInMb() {
        return memorySizeInMb;
    }

    public void setMemorySizeInMb(Long memorySizeInMb) {
        this.memorySizeInMb = memorySizeInMb;
    }

    public Boolean getExistingVm() {
        return existingVm;
    }

    public void setExistingVm(Boolean existingVm) {
        this.existingVm = existingVm;
    }

    /** The VM is known by its name, host and management IP; its VM id is learnt later. */
    @Override
    List<Object> identity() {
        // The base list is extended in place and returned, the same way SetSystemNameTask appends
        // its name.
        final List<Object> values = super.identity();
        values.add(getHostname());
        values.add(name);
        values.add(mgmtIp);
        return values;
    }

    @Override
    DeployTask copy() {
        // The cast depends on super.copy() returning an object of the runtime class, here
        // VmDeploymentTask.
        final VmDeploymentTask task = (VmDeploymentTask) super.copy();
        // Only the role list goes through copyList. Every other field here is a String, Long or
        // Boolean, all immutable values that need no separate copy.
        task.scaleioRoles = copyList(scaleioRoles);
        return task;
    }
}
