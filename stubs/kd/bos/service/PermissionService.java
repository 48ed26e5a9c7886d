// Stand-in for the platform's permission service: the administrators are the user ids in system
// property admin.userids (comma-separated, default 1).
package kd.bos.service;

import java.util.Arrays;

public class PermissionService extends StandInService {
    public PermissionService(String appId) {
        super(appId);
    }

    public Boolean isAdminUser(Long userId) {
        return Arrays.asList(System.getProperty("admin.userids", "1").split("\\s*,\\s*")).contains(String.valueOf(userId));
    }
}
