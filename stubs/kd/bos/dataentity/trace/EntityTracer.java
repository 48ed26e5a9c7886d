// Stand-in for the platform's tracer: hands out spans that record nothing.
package kd.bos.dataentity.trace;

public class EntityTracer {
    public static EntityTraceSpan create(String type, String method) {
        return new EntityTraceSpan();
    }
}
