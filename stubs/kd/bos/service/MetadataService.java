// Stand-in for the platform's metadata service: rebuilds answer which apps succeeded (a blank app id
// fails); the permission check is the administrator check; the other map answers describe the call.
package kd.bos.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;

public class MetadataService extends StandInService {
    public MetadataService(String appId) {
        super(appId);
    }

    public Map<String, Object> rebuildAll(Boolean force) {
        return rebuilt(Collections.singletonList(appId), describe("rebuildAll", force));
    }

    public Map<String, Object> rebuildAllDiffVer(Boolean force, Boolean diffVer) {
        return rebuilt(Collections.singletonList(appId), describe("rebuildAllDiffVer", force, diffVer));
    }

    public Map<String, Object> rebuildAllApp(List<String> apps) {
        return rebuilt(apps, describe("rebuildAllApp", apps));
    }

    public Map<String, Object> rebuildByApps(Boolean force, List<String> apps) {
        Map<String, Object> byApp = new LinkedHashMap<>();
        for (String app : apps) {
            byApp.put(app, rebuilt(Collections.singletonList(app), describe("rebuildByApps", force, app)));
        }
        return byApp;
    }

    public Map<String, Object> loadEntityAllOperationMeta(String entityId) {
        return describe("loadEntityAllOperationMeta", entityId);
    }

    public Map<String, Object> savePageJsScript(Map<String, Object> params) {
        return describe("savePageJsScript", params);
    }

    public Map<String, Object> loadPageJsScript(List<String> scriptIds) {
        return describe("loadPageJsScript", scriptIds);
    }

    public Boolean checkPermission(Long userId, Long orgId, String appId, String formId, String permItemId) {
        return new PermissionService(this.appId).isAdminUser(userId);
    }

    private static Map<String, Object> rebuilt(List<String> apps, Map<String, Object> result) {
        List<String> success = new ArrayList<>();
        List<String> failed = new ArrayList<>();
        for (String app : apps) {
            (StringUtils.isBlank(app) ? failed : success).add(app);
        }
        result.put("success", success);
        result.put("failed", failed);
        result.put("count", success.size());
        return result;
    }
}
