// Stand-in for the platform's operation context: what this thread's request is doing, set by the
// stand-in web server.
package kd.bos.context;

public class OperationContext {
    private static final ThreadLocal<OperationContext> CURRENT = new ThreadLocal<>();

    private String appId;
    private String formId;
    private String formName;
    private String opMethod;

    public static OperationContext get() {
        return CURRENT.get();
    }

    public static void set(OperationContext context) {
        CURRENT.set(context);
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public void setOpMethod(String opMethod) {
        this.opMethod = opMethod;
    }
}
