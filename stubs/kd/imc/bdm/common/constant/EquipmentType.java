/* Stand-in for the sibling base module (kd.imc.bdm.*): issuing equipment, by the invoice's issuesource code. */
package kd.imc.bdm.common.constant;

public class EquipmentType {
    /** The invoice is issued through a Ly issuing server ("ly"). */
    public static boolean isLyServer(String issueSource) {
        return "ly".equals(issueSource);
    }
}
