// Stand-in for the upgrade app's deploy service of the manager centre: answers each call with what
// it was handed.
package kd.bos.service;

import java.util.Map;

public class MQDeployService extends StandInService {
    public MQDeployService(String appId) {
        super(appId);
    }

    public Map<String, Object> deployMC(Map<String, Object> params) {
        return done("deployMC", params);
    }

    public Map<String, Object> rebuildDym(Map<String, Object> params) {
        return done("rebuildDym", params);
    }

    public Map<String, Object> DeployPackageMC(Map<String, Object> params) {
        return done("DeployPackageMC", params);
    }

    public Map<String, Object> AppDeploy(Map<String, Object> params) {
        return done("AppDeploy", params);
    }

    private Map<String, Object> done(String methodName, Map<String, Object> params) {
        Map<String, Object> result = describe(methodName, params);
        result.put("success", true);
        return result;
    }
}
