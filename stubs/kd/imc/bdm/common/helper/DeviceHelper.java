/* Stand-in for the sibling base module (kd.imc.bdm.*): issuing devices, by the invoice's issuesource code. */
package kd.imc.bdm.common.helper;

public class DeviceHelper {
    /** The device makes OFD files (a Ly server, "ly"); others make PDF. */
    public static boolean isOfdDevice(String issueSource) {
        return "ly".equals(issueSource);
    }
}
