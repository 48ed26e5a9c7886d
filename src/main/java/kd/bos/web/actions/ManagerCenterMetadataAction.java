/*
 * Returns a form's function list from metadata, behind the same caller check as the deploy
 * actions. With signing off the caller must be the virtual user or an administrator; with it on,
 * the request needs a tenant HMAC-SHA256 sign over a fresh time stamp. getFormFunctions checks the
 * caller, requires formId, and relays MetadataService.loadFormFunctions from the chosen app as
 * JSON.
 */
package kd.bos.web.actions;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.ksql.util.Base64;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.web.DispatchServiceHelper;

public class ManagerCenterMetadataAction {
    private static final String FORM_ID = "formId";
    private static final String METADATA_SERVICE = "MetadataService";
    private static final String MESSAGE = "formId is null";

    private static final Log logger = LogFactory.getLog(ManagerCenterMetadataAction.class);
    private static final String HMAC_SHA256_ALGORITHM = "HmacSHA256";
    /**
     * Five minutes in milliseconds, the largest gap isFresh accepts between the stamp and the
     * clock.
     */
    private static final long SIGN_TIMEOUT_MS = 5 * 60 * 1000L;

    /**
     * A missing appId falls back to bos, while an empty string is kept as given.
     */
    private String getAppId(HttpServletRequest request) {
        String appId = request.getParameter("appId");
        appId = appId == null ? "bos" : appId;
        return appId;
    }

    public void getFormFunctions(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!signVerify(request)) {
            ActionUtil.writeResponseJson(response, "Illegal request.");
            return;
        }
        String formId = request.getParameter(FORM_ID);
        // A missing formId is answered through writeResponseResult with the formId is null
        // message, and the service is not called.
        if (formId == null) {
            ActionUtil.writeResponseResult(response, MESSAGE);
            return;
        }
        String appId = getAppId(request);
        // The service result is cast to CharSequence and written unchanged as the JSON body.
        ActionUtil.writeResponseJson(response, (CharSequence)DispatchServiceHelper
            .invokeBOSServiceByAppId(appId, METADATA_SERVICE, "loadFormFunctions", formId));
    }

    private boolean signVerify(HttpServletRequest request) throws IOException {
        boolean isVerify = Boolean.parseBoolean(System.getProperty("kd.upgrade.signverify.enable"));
        if (!isVerify) {
            // without the sign, only the virtual user or an administrator may call
            long userId = RequestContext.get().getCurrUserId();
            return userId == 0L || (Boolean) DispatchServiceHelper.invokeBOSService("PermissionService", "isAdminUser", userId);
        }
        String tenantId = request.getHeader("tenantId");
        String upgradeSign = request.getHeader("upgradesign");
        String timeStamp = request.getParameter("timeStamp");
        byte[] key = getKey(tenantId);
        if (key == null || StringUtils.isBlank(timeStamp)) {
            logger.info("SystemProperty:mc_value_secret is null or timeStamp is null");
            return false;
        }
        if (!isFresh(timeStamp)) {
            return false;
        }
        String signInfo = computeSign(timeStamp, key);
        // A null sign from computeSign, which happens when the MAC cannot be built, counts as a
        // mismatch.
        if (signInfo != null && signInfo.equals(upgradeSign)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gives the Base64 HMAC-SHA256 of data's UTF-8 bytes, or null after logging any failure.
     */
    private String computeSign(String data, byte[] key) {
        String result = null;
        try {
            SecretKeySpec signingKey = new SecretKeySpec(key, HMAC_SHA256_ALGORITHM);
            Mac mac = Mac.getInstance(HMAC_SHA256_ALGORITHM);
            // 用给定密钥初始化 Mac 对象
            mac.init(signingKey);
            // 输入数据
            byte[] rawHmac = mac.doFinal(data.getBytes("UTF-8"));
            return Base64.encodeBytes(rawHmac);
        } catch (Exception e) {
            logger.error(e);
        }
        return result;

    }

    // the time stamp is in milliseconds; a sign is accepted for SIGN_TIMEOUT_MS either side of now
    private boolean isFresh(String timeStamp) {
        try {
            return Math.abs(System.currentTimeMillis() - Long.parseLong(timeStamp)) <= SIGN_TIMEOUT_MS;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Follows the same key rule as the deploy actions: the tenant's mc_value_secret, null when
     * blank, decoded when encrypted, then its UTF-8 bytes.
     */
    private byte[] getKey(String tenantId) {
        String mcVal = SystemPropertyUtils.getProptyByTenant("mc_value_secret", tenantId);
        if (StringUtils.isBlank(mcVal)) {
            return null;
        }
        if (Encrypters.isEncrypted(mcVal)) {
            mcVal = Encrypters.decode(mcVal);
        }
        return mcVal.getBytes(StandardCharsets.UTF_8);
    }
}
