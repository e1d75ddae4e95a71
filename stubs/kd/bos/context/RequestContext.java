/* Stand-in for the host platform (kd.bos.*): the request context of the one current user (id 1, organisation 1). */
package kd.bos.context;

public class RequestContext {
    private static RequestContext current = new RequestContext();

    public static RequestContext get() {
        return current;
    }

    /** Makes the given context the current one (as a task thread does with a copy of its caller's). */
    public static void copyAndSet(RequestContext context) {
        current = context;
    }

    public String getUserId() {
        return "1";
    }

    public long getOrgId() {
        return 1L;
    }
}
