// Stand-in for the platform's business-app service: there is no app registry here, so an app's
// number is its id.
package kd.bos.service;

public class BizAppService extends StandInService {
    public BizAppService(String appId) {
        super(appId);
    }

    public String getAppNumberByAppId(String bizAppId) {
        return bizAppId;
    }
}
