// Stand-in for the platform's trace span: there is no tracing service here, so it records nothing.
package kd.bos.dataentity.trace;

public class EntityTraceSpan implements AutoCloseable {
    public void addLocaleTag(String name, Object value) {
    }

    public void throwException(Throwable t) {
    }

    @Override
    public void close() {
    }
}
