// Stand-in for the platform's request context: the current user and trace id of this thread's
// request, set by the stand-in web server.
package kd.bos.context;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private final long currUserId;
    private final String traceId;

    public RequestContext(long currUserId, String traceId) {
        this.currUserId = currUserId;
        this.traceId = traceId;
    }

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getTraceId() {
        return traceId;
    }
}
