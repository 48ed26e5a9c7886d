package kd.bos.web;

import kd.bos.service.ServiceDispatcher;

/**
 * Hands a web action's call to the service dispatch of an app; the platform's own app is "bos".
 */
public class DispatchServiceHelper {

    public static Object invokeBOSService(String serviceName, String methodName, Object... params) {
        return invokeBOSServiceByAppId("bos", serviceName, methodName, params);
    }

    public static Object invokeBOSServiceByAppId(String appId, String serviceName, String methodName,
            Object... params) {
        return ServiceDispatcher.invoke(appId, serviceName, methodName, params);
    }
}
