/* Stand-in for the sibling base module (kd.imc.bdm.*): why receivables linked to an invoicing bill are written off. */
package kd.imc.bdm.common.enums;

public enum CancelRedEum {
    ISSUE_RED_CONFIRM
}
