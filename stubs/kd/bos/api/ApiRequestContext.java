// Stand-in for the platform's API request context: this thread's request and response, set by the
// stand-in web server.
package kd.bos.api;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ApiRequestContext {
    private static final ThreadLocal<ApiRequestContext> CURRENT = new ThreadLocal<>();

    private final HttpServletRequest request;
    private final HttpServletResponse response;

    public ApiRequestContext(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
    }

    public static ApiRequestContext get() {
        return CURRENT.get();
    }

    public static void set(ApiRequestContext context) {
        CURRENT.set(context);
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }
}
