/* Stand-in for the host platform (kd.bos.*): the request context of the one current user. */
package kd.bos.context;

public class RequestContext {
    private static RequestContext current = new RequestContext();

    public static RequestContext get() {
        return current;
    }
}
