// Stand-in for the platform's deploy service: answers each deployment with what it was handed;
// a SQL deployment fails when handed no statement; a rebuild answers its description.
package kd.bos.service;

import java.util.List;
import java.util.Map;

public class DeployService extends StandInService {
    public DeployService(String appId) {
        super(appId);
    }

    public Map<String, Object> deployXML(Map<String, Object> params, String content) {
        Map<String, Object> result = describe("deployXML", params, content);
        result.put("success", true);
        return result;
    }

    public Map<String, Object> deploySql(Map<String, Object> params, List<String> statements) {
        Map<String, Object> result = describe("deploySql", params, statements);
        result.put("success", !statements.isEmpty());
        result.put("checkinfo", statements.isEmpty() ? "no statement to deploy" : String.join("\n", statements));
        return result;
    }

    public Map<String, Object> deployMC(Map<String, Object> params) {
        Map<String, Object> result = describe("deployMC", params);
        result.put("success", true);
        return result;
    }

    public Map<String, Object> rebuildDym(Map<String, Object> params) {
        return describe("rebuildDym", params);
    }
}
