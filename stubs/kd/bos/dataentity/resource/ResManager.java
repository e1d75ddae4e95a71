/* Stand-in for the host platform (kd.bos.*): language resources; gives back the given text. */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String module, Object... args) {
        return text;
    }
}
