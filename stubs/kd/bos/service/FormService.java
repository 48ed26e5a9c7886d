// Stand-in for the platform's form service: there is no form metadata here, so no form's app is
// known; the other form calls are answered by their description.
package kd.bos.service;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class FormService extends StandInService {
    public FormService(String appId) {
        super(appId);
    }

    public String getAppId(String formId) {
        throw new KDException(BosErrorCode.nullError, "form " + formId + " is not found");
    }
}
