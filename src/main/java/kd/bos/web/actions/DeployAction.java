/*
 * Lets the virtual user or an admin rebuild runtime metadata, deploy uploaded content, run SQL
 * scripts or deploy a jar, all through BOS services over HTTP. deploy reads the request from
 * ApiRequestContext and refuses when the sign-verify system property is true. It then checks the
 * caller, picks a branch from the type parameter (which a known filename extension overrides) and
 * tags the OperationContext. It calls MetadataService or DeployService through
 * DispatchServiceHelper and writes a UTF-8 JSON reply. Request bodies are read whole by readerDym
 * or split into statements by readerSql, and any failure becomes either a JSON error with the
 * stack trace or a short message with a trace id, as isShowStackTrace decides.
 */
package kd.bos.web.actions;

import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.api.ApiRequestContext;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.ParameterReader;
import kd.bos.util.ExceptionUtils;
import kd.bos.web.DispatchServiceHelper;

public class DeployAction {

	private static final Log logger = LogFactory.getLog(DeployAction.class);

	private static final String METADATA_SERVICE = "MetadataService";
	private static final String FAILED = "failed";
	private static final String SUCCESS = "success";
	private static final String SUCCESS_INFO = "successInfo";
	private static final String ERROR_INFO = "errorInfo";
	private static final String COUNT = "count";
	private static final String DEPLOY_SERVICE = "DeployService";
	private static final String REBUILD_ALL = "rebuildAll";
	private static final String PERMISSION_SERVICE = "PermissionService";

	public void deploy() throws IOException {

		ApiRequestContext ctx = ApiRequestContext.get();
		HttpServletRequest request = ctx.getRequest();
		HttpServletResponse res = ctx.getResponse();
		// accessCheck is true when the kd.upgrade.signverify.enable system property parses as
		// true; the endpoint then only writes a refusal and deploys nothing.
		if (accessCheck()) {
			ActionUtil.writeResponseJson(res, "Method forbidden access.(kd.upgrade.signverify.enable=true).");
			return;
		}
		// 虚拟用户/管理员 执行
		if (!isVirtualUser() && !isAdminUser()) {
			ActionUtil.writeResponseJson(res, getUnauthorizedMsg());
			return;
		}
		String resString = "";
		String type = request.getParameter("type");
		String fileName = request.getParameter("filename");
		// A recognised extension replaces the type parameter, e.g. filename "x.appx" gives type
		// "app" whatever type said; any other extension keeps the parameter as sent.
		if (StringUtils.isNotBlank(fileName)) {
			if (fileName.endsWith(".app") || fileName.endsWith(".appx")) {
				type = "app";
			} else if (fileName.endsWith(".sch")) {
				type = "sch";
			} else if (fileName.endsWith(".cld") || fileName.endsWith(".cldx")) {
				type = "cld";
			} else if (fileName.endsWith(".schdata") || fileName.endsWith(".schdatax")) {
				type = "schdata";
			}
		}
		// Reuses the thread's OperationContext when there is one; app "bos", form "deploy" and the
		// filename are set on it, and each branch below adds its opMethod (the rebuild branch also
		// replaces formId).
		OperationContext oc = OperationContext.get();
		if (oc == null) {
			oc = new OperationContext();
		}
		oc.setAppId("bos");
		oc.setFormId("deploy");
		oc.setFormName(fileName);
		InputStream ins = null;
		try{
			// onlydiff equal to "true" in any case calls rebuildAllDiffVer; any other value, or
			// none, calls the full rebuildAll.
			if (REBUILD_ALL.equals(type)) {
				String diffVerStr = request.getParameter("onlydiff");
				Map<String, Object> result;
				if (Boolean.parseBoolean(diffVerStr)) {
					oc.setOpMethod("rebuildAllDiffVer");
					result = (Map<String, Object>) DispatchServiceHelper.invokeBOSService(METADATA_SERVICE,
							"rebuildAllDiffVer", Boolean.TRUE, Boolean.TRUE);
				} else {
					oc.setOpMethod(REBUILD_ALL);
					result = (Map<String, Object>) DispatchServiceHelper.invokeBOSService(METADATA_SERVICE, REBUILD_ALL,
							Boolean.TRUE);
				}
				Map<String, Object> map = new HashMap<String, Object>();
				// The run counts as failed only when "failed" is a non-empty list, so failed=[]
				// still gives success true; count is copied in both cases.
				if (result.get(FAILED) != null && ((List<?>) result.get(FAILED)).size() > 0) {
					map.put(SUCCESS, Boolean.FALSE);
					map.put(SUCCESS_INFO, result.get(SUCCESS));
					map.put(ERROR_INFO, result.get(FAILED));
				} else {
					map.put(SUCCESS, Boolean.TRUE);
					map.put(SUCCESS_INFO, result.get(SUCCESS));
				}
				map.put(COUNT, result.get(COUNT));
				logger.debug("rebuild all map:" + map);
				resString = JSON.toJSONString(map, true);

				logger.debug("rebuild all resString:" + resString);

			} else if ("rebuildApp".equals(type)) {
				oc.setOpMethod("rebuildByApps");
				String appParamsStr = request.getParameter("appParamsStr");
				// Apps are passed as one dash-joined string, e.g. "a-b" becomes ["a","b"]; a
				// missing parameter throws here and the catch below turns it into the error reply.
				List<String> rebuildAppParams = Arrays.asList(appParamsStr.split("-"));
				Map<String, Object> resultApps = (Map<String, Object>) DispatchServiceHelper.invokeBOSService(
						METADATA_SERVICE, "rebuildByApps", Boolean.TRUE, rebuildAppParams);
				List<Map<String, Object>> appInfoList = new ArrayList<>(4);
				Map<String, Object> appsMap = new HashMap<>();
				boolean success = true;
				// Each key of the service result is an app id whose value is a map with success,
				// failed and count; appNumber is always sent empty, and one failed app makes the
				// overall success false.
				for (Map.Entry<String, Object> entry : resultApps.entrySet()) {
					Map<String, Object> map = new HashMap<>();
					Map<String, Object> appResult = (Map<String, Object>) entry.getValue();
					if (appResult.get(FAILED) != null && ((List<?>) appResult.get(FAILED)).size() > 0) {
						success = false;
						map.put(SUCCESS, Boolean.FALSE);
						map.put(SUCCESS_INFO, appResult.get(SUCCESS));
						map.put(ERROR_INFO, appResult.get(FAILED));
					} else {
						map.put(SUCCESS, Boolean.TRUE);
						map.put(SUCCESS_INFO, appResult.get(SUCCESS));
					}
					map.put("appNumber", "");
					map.put("appId", entry.getKey());
					map.put(COUNT, appResult.get(COUNT));
					appInfoList.add(map);
				}
				// An empty result is also a failure, so overall success needs at least one app and
				// no failures.
				if (resultApps.isEmpty()) {
					success = false;
				}
				appsMap.put(SUCCESS, success);
				appsMap.put("rebuildInfo", appInfoList);
				resString = JSON.toJSONString(appsMap, true);
			} else if ("rebuild".equals(type)) {
				String formId = request.getParameter("formId");
				oc.setOpMethod("rebuildFormRuntimeMeta");
				oc.setFormId(formId);
				// The service's return value is ignored; success is reported unless the call
				// throws.
				DispatchServiceHelper.invokeBOSService(METADATA_SERVICE, "rebuildFormRuntimeMeta", formId);
				Map<String, Object> map = new HashMap<>();
				map.put(SUCCESS, Boolean.TRUE);
				resString = JSON.toJSONString(map, true);
			} else if ("dym".equals(type) || "app".equals(type) || "js".equals(type) || "card".equals(type)
					|| "sch".equals(type) || "cld".equals(type) || "schdata".equals(type)) {
				// These types all read the body as one UTF-8 string and hand it, with the type, to
				// DeployService.deployDym.
				oc.setOpMethod("deployDym");
				ins = request.getInputStream();
				String content = readerDym(ins);
				Map<String, Object> params = new HashMap<>();
				params.put("type", type);
				DispatchServiceHelper.invokeBOSService(DEPLOY_SERVICE, "deployDym", params, content);
				Map<String, Object> map = new HashMap<>();
				map.put(SUCCESS, Boolean.TRUE);
				resString = JSON.toJSONString(map, true);
			} else if ("xml".equals(type)) {
				oc.setOpMethod("deployXML");
				Map<String, Object> params = new HashMap<>();
				params.put("type", type);
				ins = request.getInputStream();
				String content = readerDym(ins);
				Map<String, Object> map = (Map<String, Object>) DispatchServiceHelper
						.invokeBOSService(DEPLOY_SERVICE, "deployXML", params, content);
				// The xml branch returns the service's map unchanged as pretty-printed JSON.
				resString = JSON.toJSONString(map, true);
			} else {
				// Any other type, including none, is treated as a SQL script; type goes to the
				// service and to readerSql, where "oracle" changes how a trailing semicolon is
				// handled.
				ins = request.getInputStream();
				String separator = request.getParameter("separator");
				if (separator == null) {
					separator = ";";
				}
				String dbkey = request.getParameter("dbkey");
				String ksqlName = request.getParameter("ksqlname");
				String version = request.getParameter("version");
				String appName = request.getParameter("appname");
				String pkname = request.getParameter("pkname");
				String plugin = request.getParameter("plugin");
				List<String> sqlList;
				try (InputStreamReader inputStreamReader = new InputStreamReader(ins, StandardCharsets.UTF_8);
						BufferedReader br = new BufferedReader(inputStreamReader)) {
					sqlList = readerSql(type, br, separator);
				}
				ins.close();

				String el = request.getParameter("el");
				Map<String, Object> params = new HashMap<>();
				params.put("type", type);
				params.put("dbkey", dbkey);
				params.put("el", el);
				params.put("ksqlname", ksqlName);
				params.put("version", version);
				params.put("appname", appName);
				params.put("pkname", pkname);
				params.put("plugin", plugin);
				oc.setOpMethod("deploySql");
				Map<String, Object> map = (Map<String, Object>) DispatchServiceHelper.invokeBOSService(DEPLOY_SERVICE,
						"deploySql", params, sqlList);
				// The unboxing requires the service map to hold a success entry; a failed result
				// is written compact, a successful one pretty-printed.
				if (!(Boolean) map.get(SUCCESS)) {
					resString = JSON.toJSONString(map);
				} else {
					String checkinfo = (String) map.get("checkinfo");
					map.put(SUCCESS, Boolean.TRUE);
					map.put("checkinfo", checkinfo);
					resString = JSON.toJSONString(map, true);
				}
			}
		}catch (Exception e){
			// The full stack trace text is always logged and put in errorInfo, but the client sees
			// it only when isShowStackTrace is true; otherwise it gets getNormalError.
			String msg = ExceptionUtils.getExceptionStackTraceMessage(e);
			logger.error(msg, e);
			Map<String, Object> map = new HashMap<>();
			map.put(SUCCESS, Boolean.FALSE);
			List<Object> list = new ArrayList<Object>();
			list.add(msg);
			map.put(ERROR_INFO, list);
			resString = isShowStackTrace()? JSON.toJSONString(map, true) : getNormalError();
		} finally {
			// Only the body-reading branches set ins; the rebuild branches leave it null.
			if (ins != null) {
				ins.close();
			}
		}

		if (resString != null) {
			res.getOutputStream().write(resString.getBytes(StandardCharsets.UTF_8));
		}

	}
	
	private String getNormalError() {
		RequestContext requestContext = RequestContext.get();
		String msg = "";
		// The trace id is prefixed only when a RequestContext exists, e.g. " TraceId:abc\r\n
		// deploy : error ".
		if (requestContext != null){
		    msg = " TraceId:" + requestContext.getTraceId() + "\r\n";
		}
		msg += " deploy : error ";
		return msg;
	}

	/**
	 * 是否显示完整堆栈错误
	 */
	private static boolean isShowStackTrace() {
	    // The JVM property must be exactly "true" to win; otherwise the cached public parameter
	    // showstacktrace decides, and an empty cache or missing key reads as false.
	    String showStackTrace = System.getProperty("exception_showstacktrace");
	    if ("true".equals(showStackTrace)) {
	        return true;
	    }
	    try {
            Map<String, Object> cache = ParameterReader.loadPublicParameterFromCache();
            if (cache.size() <= 0) {
                return false;
            }
            Object isShowStackTrace = cache.get("showstacktrace");
            if (isShowStackTrace == null) {
                return false;
            }
            // A non-Boolean value throws ClassCastException, which the catch below also turns into
            // false.
            return (Boolean) isShowStackTrace;
        } catch (Exception ex) {
            logger.error("获取公共参数失败.", ex);
            return false;
        }
	}

	private List<String> readerSql(String type, BufferedReader br, String separator) throws IOException {
		List<String> sqlList = new ArrayList<>();
		String line = null;
		boolean isFirstLine = true;
		StringBuilder sb = new StringBuilder();
		boolean commentLine = false;
		int i = 0;
		while ((line = br.readLine()) != null) {
			i++;
			if (line.length() > 0) {
				if (isFirstLine) {
					// Drops a leading U+FEFF byte order mark so it does not become part of the
					// first statement.
					if (line.charAt(0) == '\uFEFF') {
						line = line.substring(1);
						isFirstLine = false;
					}
				}
				String temp = line.trim();
				if (commentLine) {
					if (temp.endsWith("*/")) {
						commentLine = false;
					}
					continue;
				} else if (temp.startsWith("/*")) {
					if (!temp.endsWith("*/")) {
						commentLine = true;
					}
					continue;
				} else if (temp.startsWith("--")) {
					continue;
				} else if ((!temp.endsWith(separator) || !separator.equals("GO")) && !StringUtils.isBlank(temp)) {
					sb.append(' ').append(line).append(' ');
				}
				// With ";", lines "select *" and "from t;" give "select *  from t;" (two spaces
				// from the padding); for type oracle the trailing ";" is then cut, giving "select
				// *  from t".
				if (temp.endsWith(separator)) {
					String sql = sb.toString().trim();
					if ("oracle".equalsIgnoreCase(type)) {
						if (sql.endsWith(";") && separator.equals(";")) {
							sql = sql.substring(0, sql.length() - 1);
						}
					}
					// A separator line with nothing collected, such as a second "GO" in a row,
					// aborts the whole script; i counts every line read, blank ones included.
					if (StringUtils.isBlank(sql)) {
						throw new KDException(BosErrorCode.nullError,
							String.format(ResManager.loadKDString("sql为空：%1$s ---- temp:%2$s ---- 行：%3$s，分隔符：%4$s。",
							"DeployAction_0", "bos-webactions", new Object[0]), line, temp, i, separator));
					}
					sqlList.add(sql);
					sb = new StringBuilder();
				}
			}
		}
		// the last statement may end without the separator
		String sql = sb.toString().trim();
		if (StringUtils.isNotBlank(sql)) {
			sqlList.add(sql);
		}
		return sqlList;
	}

	/**
	 * Reads the whole stream in 4096-byte chunks, decodes it as UTF-8 and closes the caller's
	 * stream before returning.
	 */
	private String readerDym(InputStream in) throws IOException {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] data = new byte[4096];
		int count = -1;
		while ((count = in.read(data, 0, 4096)) != -1) {
			outStream.write(data, 0, count);
		}
		data = null;
		String content = new String(outStream.toByteArray(), StandardCharsets.UTF_8);
		outStream.close();
		in.close();
		return content;
	}

	public void deployJar(HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (accessCheck()) {
			ActionUtil.writeResponseJson(response, "Method forbidden access.(kd.upgrade.signverify.enable=true).");
			return;
		}
		// 虚拟用户/管理员 执行
		if (!isVirtualUser() && !isAdminUser()) {
			ActionUtil.writeResponseJson(response, getUnauthorizedMsg());
			return;
		}
		// Uses the same access and user checks as deploy; the body goes as a string to
		// JarDeployService.deployJar, and since nothing is caught here, exceptions reach the
		// caller.
		InputStream ins = request.getInputStream();
		String body = readerDym(ins);
		String result = (String) DispatchServiceHelper.invokeBOSService("JarDeployService", "deployJar", body);
		ActionUtil.writeResponseJson(response, result);
	}

	private boolean accessCheck() {
		// An unset property, or any value other than "true" in any case, gives false and lets the
		// request through.
		return Boolean.parseBoolean(System.getProperty("kd.upgrade.signverify.enable"));
	}

	private String getUnauthorizedMsg() {
		Map<String, Object> map = new HashMap<>();
		// The JSON key is literally "error:", with a localized message as its value.
		map.put("error:", ResManager.loadKDString("未经授权的访问。", "DeployAction_1", "bos-webactions", new Object[0]));
		return SerializationUtils.toJsonString(map);
	}

	/**
	 * 管理员
	 */
	private boolean isAdminUser() {
		// Only runs when the caller is not the virtual user; the service answer is unboxed, so it
		// must return a Boolean.
		long userId = RequestContext.get().getCurrUserId();
		return (Boolean) DispatchServiceHelper.invokeBOSService(PERMISSION_SERVICE, "isAdminUser", userId);
	}

	/**
	 * 虚拟用户
	 */
	private boolean isVirtualUser() {
		// User id 0 is treated as the virtual user; RequestContext.get() must not be null here.
		return RequestContext.get().getCurrUserId() == 0L;
	}
}
