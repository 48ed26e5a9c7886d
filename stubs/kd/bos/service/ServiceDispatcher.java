// Stand-in for the platform's service dispatch. A call goes to the method of that name and arity on
// the stand-in service class of that name in this package, made for the call's app; a call that no
// class here implements answers a JSON object naming the app, service, method and arguments.
package kd.bos.service;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public class ServiceDispatcher {
    public static Object invoke(String appId, String serviceName, String methodName, Object... args) {
        try {
            Class<?> service = Class.forName(ServiceDispatcher.class.getPackageName() + "." + serviceName);
            for (Method method : service.getMethods()) {
                if (method.getDeclaringClass() == service && method.getName().equals(methodName)
                        && method.getParameterCount() == args.length) {
                    return method.invoke(service.getConstructor(String.class).newInstance(appId), args);
                }
            }
        } catch (ClassNotFoundException e) {
            // no stand-in class: the call is answered by its description
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                    : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return JSON.toJSONString(describe(appId, serviceName, methodName, args));
    }

    static Map<String, Object> describe(String appId, String serviceName, String methodName, Object... args) {
        Map<String, Object> call = new LinkedHashMap<>();
        call.put("app", appId);
        call.put("service", serviceName);
        call.put("method", methodName);
        call.put("args", Arrays.asList(args));
        return call;
    }
}
