// Stand-in base of the platform's services: knows the app a call was made for and describes the call.
package kd.bos.service;

import java.util.Map;

abstract class StandInService {
    protected final String appId;

    StandInService(String appId) {
        this.appId = appId;
    }

    protected Map<String, Object> describe(String methodName, Object... args) {
        return ServiceDispatcher.describe(appId, getClass().getSimpleName(), methodName, args);
    }
}
