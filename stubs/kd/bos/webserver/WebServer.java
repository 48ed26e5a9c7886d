// Stand-in for the platform's web server, which hosts this module: Jetty on localhost (system
// property port, default 8080) serving the actions, the cross-tenant API controllers, the NoCode
// proxy and the websocket listener. Its sign-in is a stand-in too: request header userId is the
// current user, and a request without it is a guest (user 0).
package kd.bos.webserver;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.action.AllowGuest;
import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.api.ApiRequestContext;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.msgjet.websocket.WebSocketListener;
import kd.bos.msgjet.websocket.WebSocketObject;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.web.NoCodeServletProxy;
import kd.bos.web.WebSocketIdRecorder;
import kd.bos.web.ctsy.CTFormController;
import kd.bos.web.ctsy.CTMetadataController;

public class WebServer {
    private static final List<Class<?>> API_CONTROLLERS = Arrays.asList(CTFormController.class, CTMetadataController.class);

    public static void main(String[] args) throws Exception {
        start(Integer.getInteger("port", 8080)).join();
    }

    public static Server start(int port) throws Exception {
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new ActionServlet()), "/actions/*");
        context.addServlet(new ServletHolder(new ApiServlet()), "/kapi/*");
        context.addServlet(NoCodeServletProxy.class, "/nocode/*");
        context.addServlet(SocketServlet.class, "/websocket");
        Server server = new Server(new InetSocketAddress("localhost", port));
        server.setHandler(context);
        server.start();
        return server;
    }

    /** /actions/{ActionClass}/{method}: a public method of an action class in kd.bos.web.actions. */
    static class ActionServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            Method method = findAction(String.valueOf(req.getPathInfo()).split("/"));
            String userId = req.getHeader("userId");
            if (method == null) {
                resp.sendError(404);
                return;
            }
            if (userId == null && !method.isAnnotationPresent(AllowGuest.class)) {
                resp.sendError(401);
                return;
            }
            RequestContext.set(new RequestContext(userId == null ? 0L : Long.parseLong(userId), UUID.randomUUID().toString()));
            OperationContext.set(new OperationContext());
            ApiRequestContext.set(new ApiRequestContext(req, resp));
            try {
                Object action = method.getDeclaringClass().getConstructor().newInstance();
                method.invoke(action, method.getParameterCount() == 0 ? new Object[0] : new Object[] {req, resp});
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof IOException) {
                    throw (IOException) e.getCause();
                }
                throw new ServletException(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new ServletException(e);
            } finally {
                RequestContext.set(null);
                OperationContext.set(null);
                ApiRequestContext.set(null);
            }
        }

        private static Method findAction(String[] path) {
            if (path.length != 3) {
                return null;
            }
            try {
                Class<?> actionClass = Class.forName("kd.bos.web.actions." + path[1]);
                for (Method method : actionClass.getMethods()) {
                    Class<?>[] types = method.getParameterTypes();
                    if (method.getDeclaringClass() == actionClass && method.getName().equals(path[2])
                            && (types.length == 0 || Arrays.equals(types,
                                    new Class<?>[] {HttpServletRequest.class, HttpServletResponse.class}))) {
                        return method;
                    }
                }
            } catch (ClassNotFoundException e) {
                // no such action
            }
            return null;
        }
    }

    /** POST /kapi{@ApiMapping}{@ApiPostMapping}: each parameter is the JSON body's field of its name. */
    static class ApiServlet extends HttpServlet {
        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            for (Class<?> controller : API_CONTROLLERS) {
                ApiMapping prefix = controller.getAnnotation(ApiMapping.class);
                for (Method method : controller.getMethods()) {
                    ApiPostMapping mapping = method.getAnnotation(ApiPostMapping.class);
                    if (mapping != null && ((prefix == null ? "" : prefix.value()) + mapping.value()).equals(req.getPathInfo())) {
                        JSONObject body = JSON.parseObject(new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
                        Parameter[] parameters = method.getParameters();
                        Object[] args = new Object[parameters.length];
                        for (int i = 0; i < args.length; i++) {
                            args[i] = body == null ? null : body.getObject(parameters[i].getName(), parameters[i].getType());
                        }
                        try {
                            Object result = method.invoke(controller.getConstructor().newInstance(), args);
                            ActionUtil.writeResponseJson(resp, JSON.toJSONString(result));
                        } catch (ReflectiveOperationException e) {
                            throw new ServletException(e);
                        }
                        return;
                    }
                }
            }
            resp.sendError(404);
        }
    }

    /** /websocket?sessionId=..&identifyType=..: its open, text and close go to WebSocketIdRecorder. */
    public static class SocketServlet extends WebSocketServlet {
        @Override
        public void configure(WebSocketServletFactory factory) {
            factory.register(Socket.class);
        }
    }

    public static class Socket extends WebSocketAdapter {
        private final WebSocketListener listener = new WebSocketIdRecorder();
        private WebSocketObject object;

        @Override
        public void onWebSocketConnect(Session session) {
            super.onWebSocketConnect(session);
            object = new WebSocketObject(parameter(session, "sessionId"), parameter(session, "identifyType"));
            listener.onConnect(object);
        }

        @Override
        public void onWebSocketText(String message) {
            listener.onMessage(object, message);
        }

        @Override
        public void onWebSocketClose(int statusCode, String reason) {
            super.onWebSocketClose(statusCode, reason);
            listener.onClose(object);
        }

        private static String parameter(Session session, String name) {
            List<String> values = session.getUpgradeRequest().getParameterMap().get(name);
            return values == null ? null : values.get(0);
        }
    }
}
