/*
 * Holds the agent's reported version numbers and capability value and turns the version into
 * feature checks. supportAttrChange builds on supportMinWnd, so both checks follow the same
 * version rule.
 */
package com.vmware.view.client.android.appshift;

public class AgentInfo {

    private static final int APPSHIFT_AGENT_MAJOR_VER_V1 = 1;
    private static final int APPSHIFT_AGENT_MINOR_VER_V1 = 1;
    private static final int APPSHIFT_AGENT_MINOR_VER_V2 = 2;

    public static final int SERVER_CAPABILITY_DEFAULT = 1;

    public int majorVersion;
    public int minorVersion;
    public int capability;

    public AgentInfo() {
    }

    /**
     * Needs minor at least 2 on top of supportMinWnd, whatever the major: 1.2 passes, while 1.1
     * and 2.0 fail.
     */
    public boolean supportAttrChange() {
        return supportMinWnd() && minorVersion >= APPSHIFT_AGENT_MINOR_VER_V2;
    }

    /**
     * True for a major above 1, or for major 1 with minor at least 1: version 1.0 fails, while 1.1
     * and 2.0 pass.
     */
    public boolean supportMinWnd() {
        return majorVersion > APPSHIFT_AGENT_MAJOR_VER_V1 ||
               (majorVersion == APPSHIFT_AGENT_MAJOR_VER_V1 &&
                minorVersion >= APPSHIFT_AGENT_MINOR_VER_V1);
    }

    public String toString() {
        return AppShiftHelper.concatObjects(getClass().getName(), "[",
            "majorVersion=", majorVersion, ", ", "minorVersion=", minorVersion, ", ",
            "capability=", capability, "]");
    }

}
