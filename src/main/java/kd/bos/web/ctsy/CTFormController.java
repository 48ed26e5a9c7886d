/*
 * Receives form requests from another tenant and forwards each one to a form or metadata service,
 * chosen by the "method" entry of the request map. handle traces and logs the request, picks one
 * private helper by exact string match, and returns that helper's result. Each helper reads its
 * own keys from the same map, calls a service through DispatchServiceHelper and wraps the returned
 * string in CustomApiResult.success. A failure inside a helper becomes a "001" result with a
 * localized message, and an unknown method becomes "101". Two helpers, getCtsyMetadata and
 * getListSelectedRows, return "002" when a required value is empty.
 */
package kd.bos.web.ctsy;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.util.StringUtils;
import kd.bos.web.DispatchServiceHelper;

@ApiController(value = "ctform", desc = "跨租户协作表单服务")
@ApiMapping(value = "/ctform")
public class CTFormController {

	private static Log log = LogFactory.getLog(CTFormController.class);
	/**
	 * Type name under which EntityTracer records spans for this controller.
	 */
	private static final String TYPE_NAME = "CTFormController";
	/**
	 * Service name used for every FormService dispatch below.
	 */
	private static final String FORM_SERVICE = "FormService";
	private static final String FORM_ID = "formId";
	private static final String PARAMS = "params";
	private static final String RESULT = "result";
	private static final String BOS_WEBACTIONS = "bos-webactions";

	@ApiPostMapping(value = "/handle", desc = "处理表单请求")
	public CustomApiResult<String> handle(
			@ApiParam(value = "请求参数", required = true) Map<String, Object> params) {
		// Try-with-resources closes the span after either return path; the tags added on it record
		// the incoming map and the outgoing result.
		try(EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "handle")) {
			span.addLocaleTag(PARAMS, params);
			CustomApiResult<String> response = null;
			try {
				// A missing method becomes "", which matches no branch and ends in the "101"
				// result. A non-String value throws ClassCastException, which the catch below
				// turns into "001".
				String method = params.get("method") == null ? "" : (String)params.get("method");
				log.info("处理跨租户协作表单的调用请求参数:{}.", SerializationUtils.toJsonString(params));
				if ("batchInvokeAction".equals(method)) {
					response = this.batchInvokeAction(params);
				} else if ("getConfig".equals(method)) {
					response = this.getConfig(params);
				} else if ("getCtsyMetadata".equals(method)) {
					response = this.getCtsyMetadata(params);
				} else if ("postChildFormStates".equals(method)) {
					response = this.postChildFormStates(params);
				} else if ("getListSelectedRows".equals(method)) {
					response = this.getListSelectedRows(params);
				} else if ("getConfigByPageId".equals(method)) {
					response = this.getConfigByPageId(params);
				} else {
					// %1$s puts the unsupported method name into the localized message, e.g.
					// method "foo" is reported back as not supported.
					response = CustomApiResult.fail("101",
							String.format(
									ResManager.loadKDString("不支持方法“%1$s”的请求。", "CTFormController_0", "bos-webactions", new Object[0]),
									method));
				}

				log.info("请求结果：result:{}.", SerializationUtils.toJsonString(response));
				span.addLocaleTag(RESULT, response);
				return response;
			} catch (Exception ex) {
				if (span != null) {
					span.throwException(ex);
				}
				log.error("Accepting a remote tenant's call request exception: {}", ex);
				return CustomApiResult.fail("001",
						ResManager.loadKDString("处理跨租户协作表单的调用请求异常。", "CTFormController_1", "bos-webactions", new Object[0]));
			}
		} 
	}

	/**
	 * Forwards a batch of actions for one page to FormService in the app named by appId. A missing
	 * pageId, appId or dataParams is sent as "". actionParams must arrive as a fastjson
	 * JSONObject, which is converted to a Map before the call. Any other type fails the cast and
	 * yields "001". The service's string reply is returned unchanged.
	 */
	private CustomApiResult<String> batchInvokeAction(Map<String, Object> params) {
		try {
			String pageId = params.get("pageId") == null ? "" : (String)params.get("pageId");
			String appId = params.get("appId") == null ? "" : (String)params.get("appId");
			String dataParams = params.get("dataParams") == null ? "" : (String)params.get("dataParams");
			JSONObject actionParamsStr = (JSONObject)params.get("actionParams");
			Map<String, Object> actionParams = JSONObject.toJavaObject(actionParamsStr, Map.class);
			String data = (String)DispatchServiceHelper.invokeBOSServiceByAppId(appId, FORM_SERVICE,
					"batchInvokeAction", pageId, dataParams, actionParams);
			return CustomApiResult.success(data);
		} catch (Exception e) {
			log.error("Accept call requests from remote tenants,call batchInvokeAction request exception： {}", e);
			return CustomApiResult.fail("001",
					ResManager.loadKDString("调用batchInvokeAction请求失败。", "CTFormController_4", "bos-webactions", new Object[0]));
		}
	}

	/**
	 * Finds the app that owns the form, then asks that app's FormService for the interface config,
	 * passing the whole params map through. For type "list" the form id is taken from billFormId
	 * instead of formId.
	 */
	private CustomApiResult<String> getConfig(Map<String, Object> params) {
		try {
			String formId = (String)params.get(FORM_ID);
			String type = (String)params.get("type");
			if ("list".equals(type)) {
				formId = (String)params.get("billFormId");
			}

			// Fallback app. If getAppId throws a KDException, the config call still goes to bos
			// rather than failing. Other exception types reach the outer catch and give "001".
			String appId = "bos";

			try {
				appId = (String)DispatchServiceHelper.invokeBOSService(FORM_SERVICE, "getAppId", formId);
			} catch (KDException e) {
				log.error(
						"Accept call requests from remote tenants,appId exception to get interface configuration information for the form: {}",
						e);
			}

			String config = (String)DispatchServiceHelper.invokeBOSServiceByAppId(appId, FORM_SERVICE, "getConfig",
					params);
			return CustomApiResult.success(config);
		} catch (Exception e) {
			log.error(
					"Accept call requests from remote tenants,Error retrieving interface configuration information for the form: {}",
					e);
			return CustomApiResult.fail("001",
					ResManager.loadKDString("获取表单的界面配置信息失败。", "CTFormController_5", "bos-webactions", new Object[0]));
		}
	}

	/**
	 * Loads client form metadata for formId from MetadataService in the owning app, found the same
	 * way as in getConfig. A null or empty formId is rejected with "002" before any service call.
	 */
	private CustomApiResult<String> getCtsyMetadata(Map<String, Object> params) {
		try {
			String id = params.get(FORM_ID) == null ? "" : (String)params.get(FORM_ID);
			if (StringUtils.isNotEmpty(id)) {
				String appId = "bos";

				try {
					appId = (String)DispatchServiceHelper.invokeBOSService(FORM_SERVICE, "getAppId", id);
				} catch (KDException e) {
					log.error(
							"Receive a call request from a remote tenant,appId exception to get interface configuration information for the form: {}",
							e.getMessage());
				}

				String metadata = (String)DispatchServiceHelper.invokeBOSServiceByAppId(appId, "MetadataService",
						"loadClientFormMeta", id);
				return CustomApiResult.success(metadata);
			} else {
				return CustomApiResult.fail("002",
						ResManager.loadKDString("参数不能为空。", "CTFormController_2", "bos-webactions", new Object[0]));
			}
		} catch (Exception e) {
			log.error("Get the client metadata exception for the remote tenant： {}", e);
			return CustomApiResult.fail("001",
					ResManager.loadKDString("获取客户端元数据失败。", "CTFormController_6", "bos-webactions", new Object[0]));
		}
	}

	/**
	 * Hands the page's posted data to FormService in serviceAppId. The service's return value is
	 * ignored and success carries "". A missing postDatas is passed as null, and a missing pageId
	 * as "".
	 */
	private CustomApiResult<String> postChildFormStates(Map<String, Object> params) {
		try {
			String pageId = params.get("pageId") == null ? "" : (String)params.get("pageId");
			String serviceAppId = params.get("serviceAppId") == null ? "" : (String)params.get("serviceAppId");
			List<Map<String, Object>> postDatas = params.get("postDatas") == null ? null
					: (List)params.get("postDatas");
			DispatchServiceHelper.invokeBOSServiceByAppId(serviceAppId, FORM_SERVICE, "postChildFormStates", pageId,
					postDatas);
			return CustomApiResult.success("");
		} catch (Exception e) {
			log.error("Interface data entry data back to the back-end exception: {}", e);
			return CustomApiResult.fail("001",
					ResManager.loadKDString("界面数据录入数据回传给后端失败。", "CTFormController_7", "bos-webactions", new Object[0]));
		}
	}

	/**
	 * Calls invokeBOSService without an app id, unlike the other page calls. A missing pageId is
	 * forwarded as "" rather than rejected.
	 */
	private CustomApiResult<String> getConfigByPageId(Map<String, Object> params) {
		try {
			String pageId = params.get("pageId") == null ? "" : (String)params.get("pageId");
			String config = (String)DispatchServiceHelper.invokeBOSService(FORM_SERVICE, "getConfigByPageId", pageId);
			return CustomApiResult.success(config);
		} catch (Exception e) {
			log.error("Accept the remote tenant's call request to obtain the configByPageId exception: ", e);
			return CustomApiResult.fail("001",
					ResManager.loadKDString("根据页面id获取客户端元数据失败。", "CTFormController_8", "bos-webactions", new Object[0]));
		}
	}

	private CustomApiResult<String> getListSelectedRows(Map<String, Object> params) {
		try {
			String pageId = params.get("pageId") == null ? "" : (String)params.get("pageId");
			String appId = params.get("appId") == null ? "" : (String)params.get("appId");
			// Both values are required because the call is routed by appId and keyed by pageId; if
			// either is empty the request gets "002".
			if (StringUtils.isNotEmpty(pageId) && StringUtils.isNotEmpty(appId)) {
				String datas = (String)DispatchServiceHelper.invokeBOSServiceByAppId(appId, FORM_SERVICE,
						"getListSelectedRows", pageId);
				return CustomApiResult.success(datas);
			} else {
				return CustomApiResult.fail("002",
						ResManager.loadKDString("参数不能为空。", "CTFormController_2", "bos-webactions", new Object[0]));
			}
		} catch (Exception e) {
			log.error("Accept the remote tenant's call request to obtain the selected row exception: ", e);
			return CustomApiResult.fail("001",
					ResManager.loadKDString("获取选中行失败。", "CTFormController_3", "bos-webactions", new Object[0]));
		}
	}
}
