/*
 * Web action handlers that first check the current user's permission through a metadata service,
 * then pass at most one request parameter to a template service and write its string reply as the
 * JSON response. Each public handler runs the same gate first. If the check fails, it writes a
 * localized error object and returns without calling the template service.
 */
package kd.bos.web.actions;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.web.DispatchServiceHelper;

/**
 * 模板元数据接口
 *
 */
public class MetaTemplateAction {
	
	/**
	 * Used only for the permission check; the template calls name their service inline.
	 */
	private static final String METADATA_SERVICE="MetadataService";

	/**
	 * 列表模板
	 */
	public void getTemplates(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// The early return keeps the error reply as the only write to the response.
		if (!isHasRight()) {
			String notifyMsg=getUnauthorizedMsg();
			ActionUtil.writeResponseJson(response, notifyMsg);
			return;
		}
		
		// A missing parameter gives null, and that null is passed to the service unchanged.
		String templateType = request.getParameter("templateType");
		// The cast expects the service to return a String or null; any other type throws
		// ClassCastException.
		String result = (String) DispatchServiceHelper.invokeBOSService("MetaTemplateService", "getTemplates",
				templateType);
		ActionUtil.writeResponseJson(response, result);
	}
	
	/**
	 * 片段列表模板
	 */
	public void getFragmentTemplates(HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (!isHasRight()) {
			String notifyMsg=getUnauthorizedMsg();
			ActionUtil.writeResponseJson(response, notifyMsg);
			return;
		}
		
		// This handler reads no request parameter.
		String result = (String) DispatchServiceHelper.invokeBOSService("MetaTemplateService", "getFragmentTemplates");
		ActionUtil.writeResponseJson(response, result);
	}
	
	/**
	 * 片段基本元数据
	 */
	public void getDesignerFragmentMetadata(HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (!isHasRight()) {
			String notifyMsg=getUnauthorizedMsg();
			ActionUtil.writeResponseJson(response, notifyMsg);
			return;
		}
		
		String fragmentId = request.getParameter("fragmentId");
		String result = (String) DispatchServiceHelper.invokeBOSService("MetaTemplateService", "getDesignerFragmentMetadata",
				fragmentId);
		ActionUtil.writeResponseJson(response, result);

	}

	public void getTemplateScheme(HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (!isHasRight()) {
			String notifyMsg=getUnauthorizedMsg();
			ActionUtil.writeResponseJson(response, notifyMsg);
			return;
		}
		
		// The control type selects which template scheme the service returns.
		String controlType = request.getParameter("controlType");
		String result = (String) DispatchServiceHelper.invokeBOSService("MetaTemplateService", "getTemplateScheme",
				controlType);
		ActionUtil.writeResponseJson(response, result);
	}
	
	private boolean isHasRight() {
    	long userId=RequestContext.get().getCurrUserId();
    	// The Boolean reply is unboxed, so a null reply throws NullPointerException instead of
    	// denying access.
    	return (Boolean)DispatchServiceHelper.invokeBOSService(METADATA_SERVICE, "checkPermission", userId, 0L, null, "pc_devportal_main", "47150e89000000ac");
	}
	
	private String getUnauthorizedMsg() {
		Map<String,Object> map=new HashMap<String, Object>();
		// The key keeps its trailing colon, so clients must read "error:" exactly.
		map.put("error:", ResManager.loadKDString("未经授权的访问。",
	                      "MetaTemplateAction_0",
	                      "bos-webactions",
	                       new Object[0]));
		// Produces a one-entry JSON object such as {"error:": "<message>"}.
		return SerializationUtils.toJsonString(map);
	}
	
}
