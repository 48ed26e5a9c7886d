/*
 * Exposes deployment endpoints for a management center. Each public method takes the request and
 * response from ApiRequestContext and checks the caller with signVerify. It then builds a map
 * holding the type parameter, the params parameter parsed from JSON when present, and an action of
 * before or after for the package calls. The map goes to a deploy service, and the result is
 * logged and written as JSON. The first five methods call MQDeployService in the bos-up app, and
 * the MQ pair calls DeployService through invokeBOSService without an app id. A failed check
 * answers the text Illegal request. and calls no service.
 */
package kd.bos.web.actions;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.api.ApiRequestContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.ksql.util.Base64;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.web.DispatchServiceHelper;

public class ManagerCenterDeployAction {
    private static final Log logger = LogFactory.getLog(ManagerCenterDeployAction.class);
    /**
     * Names both the request parameter that carries the JSON and the key under which its parsed
     * map reaches the service.
     */
    private static final String PARAMS = "params";
    /**
     * App id passed to invokeBOSServiceByAppId for every MQDeployService call.
     */
    private static final String BOS_UP = "bos-up";
    private static final String MQ_DEPLOY_SERVICE = "MQDeployService";
    private static final String HMAC_SHA256_ALGORITHM = "HmacSHA256";
    /**
     * 300000 ms, or five minutes; isFresh allows this much difference between the time stamp and
     * the server clock in either direction.
     */
    private static final long SIGN_TIMEOUT_MS = 5 * 60 * 1000L;
    /**
     * Calls deployMC; a request with type=x and params={"a":1} reaches the service as {type: x,
     * params: {a: 1}}.
     */
    public void deploy() throws IOException {
        ApiRequestContext ctx = ApiRequestContext.get();
        HttpServletRequest request = ctx.getRequest();
        HttpServletResponse response = ctx.getResponse();
        // The check comes before any parameter is read, so a refused caller triggers no service
        // call.
        if (!signVerify(request)) {
            ActionUtil.writeResponseJson(response, "Illegal request.");
            return;
        }
        Map<String, Object> params = new HashMap<>();
        String type = request.getParameter("type");
        String paramStr = request.getParameter(PARAMS);
        // An empty or missing params value leaves the key out, so the service sees only type,
        // which may itself be null.
        if (StringUtils.isNotEmpty(paramStr)) {
            Map<String,Object> param = (Map<String,Object>)SerializationUtils.fromJsonString(paramStr, Map.class);
            params.put(PARAMS, param);
        }
        params.put("type", type);
        // The service result is cast to a map and goes to the log and to the response in the same
        // JSON form.
        Map<String, Object> result = (Map<String, Object>)DispatchServiceHelper.invokeBOSServiceByAppId(BOS_UP, MQ_DEPLOY_SERVICE, "deployMC", params); 
        logger.info("MCDeploy result:" + SerializationUtils.toJsonString(result));
        ActionUtil.writeResponseJson(response, SerializationUtils.toJsonString(result));
    }
    /**
     * Same flow as deploy, but calls rebuildDym on MQDeployService.
     */
    public void rebuild() throws IOException {
        ApiRequestContext ctx = ApiRequestContext.get();
        HttpServletRequest request = ctx.getRequest();
        HttpServletResponse response = ctx.getResponse();
        if (!signVerify(request)) {
            ActionUtil.writeResponseJson(response, "Illegal request.");
            return;
        }
        Map<String, Object> params = new HashMap<>();
        String type = request.getParameter("type");
        String paramStr = request.getParameter(PARAMS);
        if (StringUtils.isNotEmpty(paramStr)) {
            Map<String,Object> param = (Map<String,Object>)SerializationUtils.fromJsonString(paramStr, Map.class);
            params.put(PARAMS, param);
        }
        params.put("type", type);
        Map<String, Object> result = (Map<String, Object>)DispatchServiceHelper.invokeBOSServiceByAppId(BOS_UP, MQ_DEPLOY_SERVICE, "rebuildDym", params); 
        logger.info("MCRebuildDym result:" + SerializationUtils.toJsonString(result));
        ActionUtil.writeResponseJson(response, SerializationUtils.toJsonString(result));
    }
    //部署前调用
    public void beforeDeploy() throws IOException {
        // Both package calls use DeployPackageMC; only the action entry, before here, tells them
        // apart.
        ApiRequestContext ctx = ApiRequestContext.get();
        HttpServletRequest request = ctx.getRequest();
        HttpServletResponse response = ctx.getResponse();
        if (!signVerify(request)) {
            ActionUtil.writeResponseJson(response, "Illegal request.");
            return;
        }
        Map<String, Object> params = new HashMap<>();
        String type = request.getParameter("type");
        String paramStr = request.getParameter(PARAMS);
        if (StringUtils.isNotEmpty(paramStr)) {
            Map<String,Object> param = (Map<String,Object>)SerializationUtils.fromJsonString(paramStr, Map.class);
            params.put(PARAMS, param);
        }
        params.put("type", type);
        params.put("action","before");
        Map<String, Object> result = (Map<String, Object>)DispatchServiceHelper.invokeBOSServiceByAppId(BOS_UP, MQ_DEPLOY_SERVICE, "DeployPackageMC", params); 
        logger.info("DeployPackageMC result:" + SerializationUtils.toJsonString(result));
        ActionUtil.writeResponseJson(response, SerializationUtils.toJsonString(result));
    }
    //部署后调用
    public void afterDeploy() throws IOException {
        // Sends the action after to the same DeployPackageMC call used before deployment.
        ApiRequestContext ctx = ApiRequestContext.get();
        HttpServletRequest request = ctx.getRequest();
        HttpServletResponse response = ctx.getResponse();
        if (!signVerify(request)) {
            ActionUtil.writeResponseJson(response, "Illegal request.");
            return;
        }
        Map<String, Object> params = new HashMap<>();
        String type = request.getParameter("type");
        String paramStr = request.getParameter(PARAMS);
        if (StringUtils.isNotEmpty(paramStr)) {
            Map<String,Object> param = (Map<String,Object>)SerializationUtils.fromJsonString(paramStr, Map.class);
            params.put(PARAMS, param);
        }
        params.put("type", type);
        params.put("action","after");
        Map<String, Object> result = (Map<String, Object>)DispatchServiceHelper.invokeBOSServiceByAppId(BOS_UP, MQ_DEPLOY_SERVICE, "DeployPackageMC", params); 
        logger.info("DeployPackageMC result:" + SerializationUtils.toJsonString(result));
        ActionUtil.writeResponseJson(response, SerializationUtils.toJsonString(result));
    }
	/**
	 * Calls AppDeploy on MQDeployService with type and params and no action entry.
	 */
	public void AppDeploy() throws IOException {
		ApiRequestContext ctx = ApiRequestContext.get();
		HttpServletRequest request = ctx.getRequest();
		HttpServletResponse response = ctx.getResponse();
		if (!signVerify(request)) {
			ActionUtil.writeResponseJson(response, "Illegal request.");
			return;
		}
		Map<String, Object> params = new HashMap<>();
		String type = request.getParameter("type");
		String paramStr = request.getParameter(PARAMS);
		if (StringUtils.isNotEmpty(paramStr)) {
			Map<String,Object> param = (Map<String,Object>)SerializationUtils.fromJsonString(paramStr, Map.class);
			params.put(PARAMS, param);
		}
		params.put("type", type);
		Map<String, Object> result = (Map<String, Object>)DispatchServiceHelper.invokeBOSServiceByAppId(BOS_UP, MQ_DEPLOY_SERVICE, "AppDeploy", params); 
		logger.info("APPDeploy result:" + SerializationUtils.toJsonString(result));
		ActionUtil.writeResponseJson(response, SerializationUtils.toJsonString(result));
	}
    /**
     * Goes to DeployService through invokeBOSService, which names no app, unlike the
     * MQDeployService calls.
     */
    public void MQDeploy() throws IOException {
        ApiRequestContext ctx = ApiRequestContext.get();
        HttpServletRequest request = ctx.getRequest();
        HttpServletResponse response = ctx.getResponse();
        if (!signVerify(request)) {
            ActionUtil.writeResponseJson(response, "Illegal request.");
            return;
        }
        Map<String, Object> params = new HashMap<>();
        String type = request.getParameter("type");
        String paramStr = request.getParameter(PARAMS);
        if (StringUtils.isNotEmpty(paramStr)) {
            Map<String,Object> param = (Map<String,Object>)SerializationUtils.fromJsonString(paramStr, Map.class);
            params.put(PARAMS, param);
        }
        params.put("type", type);
        Map<String, Object> result = (Map<String, Object>)DispatchServiceHelper.invokeBOSService("DeployService", "deployMC", params); 
        logger.info("MCDeploy result:" + SerializationUtils.toJsonString(result));
        ActionUtil.writeResponseJson(response, SerializationUtils.toJsonString(result));
    }
    public void MQRebuild() throws IOException {
        ApiRequestContext ctx = ApiRequestContext.get();
        HttpServletRequest request = ctx.getRequest();
        HttpServletResponse response = ctx.getResponse();
        if (!signVerify(request)) {
            ActionUtil.writeResponseJson(response, "Illegal request.");
            return;
        }
        Map<String, Object> params = new HashMap<>();
        String type = request.getParameter("type");
        String paramStr = request.getParameter(PARAMS);
        if (StringUtils.isNotEmpty(paramStr)) {
            Map<String,Object> param = (Map<String,Object>)SerializationUtils.fromJsonString(paramStr, Map.class);
            params.put(PARAMS, param);
        }
        params.put("type", type);
        // The result stays an Object here and is serialized as whatever the service returns.
        Object result = DispatchServiceHelper.invokeBOSService("DeployService", "rebuildDym", params); 
        logger.info("MCRebuildDym result:" + SerializationUtils.toJsonString(result));
        ActionUtil.writeResponseJson(response, SerializationUtils.toJsonString(result));
    }
    /**
     * The system property kd.upgrade.signverify.enable picks the mode: any value
     * Boolean.parseBoolean does not read as true, including an unset property, checks the
     * logged-in user, and true requires a signed request.
     */
    private boolean signVerify(HttpServletRequest request) throws IOException {
		boolean isVerify = Boolean.parseBoolean(System.getProperty("kd.upgrade.signverify.enable"));
		if (!isVerify){
		    // without the sign, only the virtual user or an administrator may call
		    long userId = RequestContext.get().getCurrUserId();
		    // The admin lookup runs only for a nonzero id, and its Boolean result is unboxed.
		    return userId == 0L || (Boolean) DispatchServiceHelper.invokeBOSService("PermissionService", "isAdminUser", userId);
        }
        // Signed mode reads the tenant and the sign from headers and the time stamp from the
        // request parameters.
        String tenantId = request.getHeader("tenantId");
        String upgradeSign = request.getHeader("upgradesign");
        String timeStamp = request.getParameter("timeStamp");
        byte[] key = getKey(tenantId);
        // A tenant without a secret, or a blank time stamp, is refused before any MAC is computed.
        if (key == null || StringUtils.isBlank(timeStamp)) {
            logger.info("SystemProperty:mc_value_secret is null or timeStamp is null");
            return false;
        }
        if (!isFresh(timeStamp)) {
            return false;
        }
        // The expected sign is the Base64 HMAC-SHA256 of the time stamp text under the tenant key,
        // and it must equal the upgradesign header exactly.
        String signInfo = computeSign(timeStamp, key);
        if (signInfo.equals(upgradeSign)) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Returns the Base64 form of the 32-byte HMAC-SHA256 of data's UTF-8 bytes; any failure is
     * logged and gives null.
     */
    String computeSign(String data, byte[] key) {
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
            // With the clock at 1,000,000 a stamp of 700,000 differs by 300,000 and passes, while
            // 699,999 fails; a stamp that does not parse as a long is refused.
            return Math.abs(System.currentTimeMillis() - Long.parseLong(timeStamp)) <= SIGN_TIMEOUT_MS;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Looks up the tenant's mc_value_secret property: a blank value gives null, an encrypted value
     * is decoded first, and the text's UTF-8 bytes become the key.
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
