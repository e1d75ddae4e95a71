/* Stand-in for the sibling base module (kd.imc.bdm.*): marks of fully electronic invoicing. */
package kd.imc.bdm.common.helper;

public class AllEleAuthHelper {
    /** Whether an invoice is a paper invoice issued through the fully electronic platform (iselepaper "1"). */
    public static boolean isElePaper(Object isElePaper) {
        return "1".equals(String.valueOf(isElePaper));
    }
}
