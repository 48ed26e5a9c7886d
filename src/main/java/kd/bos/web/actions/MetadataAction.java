/*
 * Exposes HTTP handlers that read request parameters, gate access, and forward each request to a
 * remote metadata, debug-metadata, design-metadata or permission service, writing back the
 * returned string or a JSON serialization of it. Read-only handlers let a request through when the
 * metadata.debug system property is true, the current user is an admin, or checkPermission
 * succeeds. Rebuild handlers first need the allowupdatemetadata property (default "true") and then
 * admin rights, while the script handlers need only checkPermission. Nearly every remote call is
 * routed through getAppId, and the class keeps no instance state beyond static constants and the
 * logger.
 */
package kd.bos.web.actions;

import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.action.AllowGuest;
import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.ParameterReader;
import kd.bos.web.DispatchServiceHelper;

public class MetadataAction
{
/**
 * Handlers that need a form read formId first and fall back to the lower-case formid, so either
 * spelling is accepted.
 */
private static final String FORM_ID = "formId";
private static final String FORM_ID_1 = "formid";
private static final String METADATA_SERVICE = "MetadataService";
private static final String ENTITY_ID = "entityId";
private static final String CACHE = "cache";
private static final String DEBUG_METADATA_SERVICE = "DebugMetadataService";
private static final String PERMISSION_SERVICE = "PermissionService";
/**
 * Written with writeResponseResult rather than as JSON when neither form-id spelling is present.
 */
private static final String MESSAGE = "formId is null";
/**
 * Returned by the help and rebuild handlers whenever canAccessMetaDataHelp is false, before any
 * admin check runs.
 */
private static final String FORBIDDEN_STR = "access is not allowed.";

private static final Log logger = LogFactory.getLog(MetadataAction.class);

/**
 * Reads the whole stream as UTF-8 line by line and appends '\n' after each line, so "\r\n" endings
 * become "\n" and a last line without a newline gains one; an empty stream yields "". The stream
 * is closed here as well as by the caller's try-with-resources.
 */
private static String getContent(InputStream in)
  throws IOException
{
  BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
  String line = null;
  StringBuilder sb = new StringBuilder();
  while ((line = br.readLine()) != null) {
    sb.append(line);
    sb.append('\n');
  }
  in.close();
  return sb.toString();
}

/**
 * Chooses one of five DesignMetadataService methods from three flags, each parsed with
 * Boolean.parseBoolean so a missing value or anything other than "true" (any case) counts as
 * false. onlyEntity is tested first; without it, bizext is tested before ext, so onlyEntity=false,
 * bizext=true, ext=true calls getDomainModelBizExt. This handler has no access gate.
 */
public void getDomainModel(HttpServletRequest request, HttpServletResponse response) throws IOException
{
  try
  {
    String modelType = request.getParameter("modelType");
    boolean isOnlyEntity = Boolean.parseBoolean(request.getParameter("onlyEntity"));
    boolean isExt = Boolean.parseBoolean(request.getParameter("ext"));
    String appId = getAppId(request);
    String formModel = "";
    if (isOnlyEntity) {
      if (isExt)
        formModel = (String)DispatchServiceHelper.invokeBOSServiceByAppId(appId, "DesignMetadataService", "getDomainModelOnlyEntityExt", new Object[] { modelType });
      else
        formModel = (String)DispatchServiceHelper.invokeBOSServiceByAppId(appId, "DesignMetadataService", "getDomainModelOnlyEntity", new Object[] { modelType });
    } else {
      boolean bizext = Boolean.parseBoolean(request.getParameter("bizext"));
      if (bizext)
        formModel = (String)DispatchServiceHelper.invokeBOSServiceByAppId(appId, "DesignMetadataService", "getDomainModelBizExt", new Object[] { modelType });
      else if (isExt) {
        formModel = (String)DispatchServiceHelper.invokeBOSServiceByAppId(appId, "DesignMetadataService", "getDomainModelExt", new Object[] { modelType });
      }
      else
        formModel = (String)DispatchServiceHelper.invokeBOSServiceByAppId(appId, "DesignMetadataService", "getDomainModel", new Object[] { modelType });
    }
    ActionUtil.writeResponseJson(response, formModel);
  } catch (Exception ex) {
    // Every failure is logged, then rethrown as an IOException whose message is the raw exception
    // message only when isShowStackTrace allows it.
    logger.error(ex);
    String error = isShowStackTrace() ? ex.getMessage() : getNormalError();
    throw new IOException(error);
  }
}

/**
 * Builds the generic error text: with trace id "abc" it yields " TraceId:abc\r\n getDomainModel :
 * error ", and without a request context only " getDomainModel : error ".
 */
private String getNormalError() {
  RequestContext requestContext = RequestContext.get();
  String msg = "";
  if (requestContext != null) {
    msg = " TraceId:" + requestContext.getTraceId() + "\r\n";
  }
  msg = msg + " getDomainModel : error ";
  return msg;
}

/**
 * The exception_showstacktrace system property wins only when it is exactly "true"
 * (case-sensitive). Otherwise the cached public parameter showstacktrace decides; an empty map, a
 * missing key, or any exception, including a ClassCastException from a non-Boolean value, gives
 * false.
 */
private static boolean isShowStackTrace() {
  String showStackTrace = System.getProperty("exception_showstacktrace");
  if ("true".equals(showStackTrace)) {
    return true;
  }
  try {
    Map<String, Object> cache = ParameterReader.loadPublicParameterFromCache();
    if (cache.size() <= 0)
      return false;
    Object isShowStackTrace = cache.get("showstacktrace");
    if (isShowStackTrace == null)
      return false; 
    return (Boolean)isShowStackTrace; 
  } catch (Exception ex) { logger.error("获取公共参数失败.", ex); }
  return false;
}

/**
 * Serves the bundled metadataapihelp.html from the classpath as a plain result, but only while
 * canAccessMetaDataHelp allows it.
 */
public void help(HttpServletRequest request, HttpServletResponse response)
  throws IOException
{
  if (!canAccessMetaDataHelp()) {
    ActionUtil.writeResponseJson(response, FORBIDDEN_STR);
    return;
  }
  try (InputStream in = MetadataAction.class.getResourceAsStream("/metadataapihelp.html")) {
    ActionUtil.writeResponseResult(response, getContent(in));
  }
}

/**
 * Rebuilds runtime metadata for one form. The property check runs before isAdminUser, so a
 * disabled property answers without any remote permission call. A missing form id is reported as a
 * plain result, success as JSON.
 */
public void rebuild(HttpServletRequest request, HttpServletResponse response) throws IOException {
  if (!canAccessMetaDataHelp()) {
    ActionUtil.writeResponseJson(response, FORBIDDEN_STR);
    return;
  }
  if (!isAdminUser()) {
    String notifyMsg = getUnauthorizedMsg();
    ActionUtil.writeResponseJson(response, notifyMsg);
    return;
  }
  String formId = request.getParameter(FORM_ID);
  if (formId == null) {
    formId = request.getParameter(FORM_ID_1);
  }
  if (formId == null) {
    ActionUtil.writeResponseResult(response, "formId is null,rebuild faile.");
    return;
  }
  String appId = getAppId(request);
  DispatchServiceHelper.invokeBOSServiceByAppId(appId, METADATA_SERVICE, "rebuildFormRuntimeMeta", new Object[] { formId });
  ActionUtil.writeResponseJson(response, "sucess!");
}

/**
 * A non-blank diffVer selects rebuildAllDiffVer with the parsed flag, so diffVer=false still takes
 * that path with false; a missing or blank diffVer calls rebuildAll with force only. The returned
 * map is serialized with fastjson.
 */
public void rebuildAll(HttpServletRequest request, HttpServletResponse response)
  throws IOException
{
  if (!canAccessMetaDataHelp()) {
    ActionUtil.writeResponseJson(response, FORBIDDEN_STR);
    return;
  }
  if (!isAdminUser()) {
    String notifyMsg = getUnauthorizedMsg();
    ActionUtil.writeResponseJson(response, notifyMsg);
    return;
  }
  // Missing or non-"true" force parses to false.
  Boolean force = Boolean.parseBoolean(request.getParameter("force"));
  String appId = getAppId(request);
  String diffVerStr = request.getParameter("diffVer");
  if (StringUtils.isNotBlank(diffVerStr)) {
    Boolean diffVer = Boolean.parseBoolean(diffVerStr);
    Map result = (Map)DispatchServiceHelper.invokeBOSServiceByAppId(appId, METADATA_SERVICE, "rebuildAllDiffVer", new Object[] { force, diffVer });
    ActionUtil.writeResponseJson(response, JSON.toJSONString(result));
  } else {
    Map result = (Map)DispatchServiceHelper.invokeBOSServiceByAppId(appId, METADATA_SERVICE, "rebuildAll", new Object[] { force });
    ActionUtil.writeResponseJson(response, JSON.toJSONString(result));
  }
}

/**
 * Rebuilds applications listed in appParamsStr, split on '-': "a-b-c" becomes [a, b, c]. A blank
 * value leaves an empty list, which is still sent to rebuildAllApp.
 */
public void rebuildAllApp(HttpServletRequest request, HttpServletResponse response)
  throws IOException
{
  if (!canAccessMetaDataHelp()) {
    ActionUtil.writeResponseJson(response, FORBIDDEN_STR);
    return;
  }
  if (!isAdminUser()) {
    String notifyMsg = getUnauthorizedMsg();
    ActionUtil.writeResponseJson(response, notifyMsg);
    return;
  }
  String appId = getAppId(request);
  String appParamsStr = request.getParameter("appParamsStr");
  List rebuildAppParams = new ArrayList(1);
  if (StringUtils.isNotBlank(appParamsStr)) {
    // Arrays.asList returns a fixed-size list backed by the split array.
    rebuildAppParams = Arrays.asList(appParamsStr.split("-"));
  }
  Map result = (Map)DispatchServiceHelper.invokeBOSServiceByAppId(appId, METADATA_SERVICE, "rebuildAllApp", new Object[] { rebuildAppParams });
  ActionUtil.writeResponseJson(response, JSON.toJSONString(result));
}

public void getEntityType(HttpServletRequest request, HttpServletResponse response) throws IOException {
  // The three checks short-circuit left to right, so with metadata.debug true neither remote
  // permission call is made, and an admin skips checkPermission.
  if ((!(isDebug())) && (!(isAdminUser())) && (!(isHasRight()))) {
    String notifyMsg = getUnauthorizedMsg();
    ActionUtil.writeResponseJson(response, notifyMsg);
    return;
  }
  String entityId = request.getParameter(ENTITY_ID);
  String cache = request.getParameter(CACHE);
  String appId = getAppId(request);
  // Only a cache value equal to "true", ignoring case, selects the cached loader; any other value,
  // including absence, loads fresh metadata.
  if ((StringUtils.isNotEmpty(cache)) && (cache.equalsIgnoreCase("true")))
    ActionUtil.writeResponseJson(response, (CharSequence)DispatchServiceHelper.invokeBOSServiceByAppId(appId, METADATA_SERVICE, "loadEntityMetaFromCache", new Object[] { entityId }));
  else
    ActionUtil.writeResponseJson(response, (CharSequence)DispatchServiceHelper.invokeBOSServiceByAppId(appId, METADATA_SERVICE, "loadEntityMeta", new Object[] { entityId }));
}

/**
 * Picks among three lookups: cache=true calls DebugMetadataService for the cached operation
 * whatever operKey is; otherwise a non-blank operKey loads that one operation, and a blank one
 * loads all operations of the entity.
 */
public void getEntityOperate(HttpServletRequest request, HttpServletResponse response) throws IOException
{
  if ((!(isDebug())) && (!(isAdminUser())) && (!(isHasRight()))) {
    String notifyMsg = getUnauthorizedMsg();
    ActionUtil.writeResponseJson(response, notifyMsg);
    return;
  }
  String entityId = request.getParameter(ENTITY_ID);
  String operKey = request.getParameter("operKey");
  String cache = request.getParameter(CACHE);
  String appId = getAppId(request);
  if ((StringUtils.isNotEmpty(cache)) && (cache.equalsIgnoreCase("true")))
    ActionUtil.writeResponseJson(response, (CharSequence)DispatchServiceHelper.invokeBOSServiceByAppId(appId, DEBUG_METADATA_SERVICE, "getEntityOperateFromCache", new Object[] { entityId, operKey }));
  else if (StringUtils.isNotBlank(operKey))
    ActionUtil.writeResponseJson(response, (CharSequence)DispatchServiceHelper.invokeBOSServiceByAppId(appId, METADATA_SERVICE, "loadEntityOperationMeta", new Object[] { entityId, operKey }));
  else
    ActionUtil.writeResponseJson(response, JSON.toJSONString(DispatchServiceHelper.invokeBOSServiceByAppId(appId, METADATA_SERVICE, "loadEntityAllOperationMeta", new Object[] { entityId })));
}

/**
 * Returns the form configuration for the given form id after the standard read gate and form-id
 * fallback.
 */
public void getFormConfig(HttpServletRequest request, HttpServletResponse response) throws IOException
{
  if ((!(isDebug())) && (!(isAdminUser())) && (!(isHasRight()))) {
    String notifyMsg = getUnauthorizedMsg();
    ActionUtil.writeResponseJson(response, notifyMsg);
    return;
  }
  String formId = request.getParameter(FORM_ID);
  if (formId == null) {
    formId = request.getParameter(FORM_ID_1);
  }
  if (formId == null) {
    ActionUtil.writeResponseResult(response, MESSAGE);
    return;
  }
  String appId = getAppId(request);
  ActionUtil.writeResponseJson(response, (CharSequence)DispatchServiceHelper.invokeBOSServiceByAppId(appId, METADATA_SERVICE, "loadFormConfig", new Object[] { formId }));
}

/**
 * Returns the controls of the given form after the standard read gate and form-id fallback.
 */
public void getControl(HttpServletRequest request, HttpServletResponse response) throws IOException
{
  if ((!(isDebug())) && (!(isAdminUser())) && (!(isHasRight()))) {
    String notifyMsg = getUnauthorizedMsg();
    ActionUtil.writeResponseJson(response, notifyMsg);
    return;
  }
  String formId = request.getParameter(FORM_ID);
  if (formId == null) {
    formId = request.getParameter(FORM_ID_1);
  }
  if (formId == null) {
    ActionUtil.writeResponseResult(response, MESSAGE);
    return;
  }
  String appId = getAppId(request);
  ActionUtil.writeResponseJson(response, (CharSequence)DispatchServiceHelper.invokeBOSServiceByAppId(appId, METADATA_SERVICE, "getControls", new Object[] { formId }));
}

/**
 * Returns the form's deploy file as XML; a missing lang is sent as "" rather than null.
 */
public void getFormDeployFile(HttpServletRequest request, HttpServletResponse response) throws IOException
{
  if ((!(isDebug())) && (!(isAdminUser())) && (!(isHasRight()))) {
    String notifyMsg = getUnauthorizedMsg();
    ActionUtil.writeResponseJson(response, notifyMsg);
    return;
  }
  String formId = request.getParameter(FORM_ID);
  if (formId == null) {
    formId = request.getParameter(FORM_ID_1);
  }
  if (formId == null) {
    ActionUtil.writeResponseResult(response, MESSAGE);
    return;
  }
  String appId = getAppId(request);
  String lang = request.getParameter("lang");
  String file = (String)DispatchServiceHelper.invokeBOSServiceByAppId(appId, "DesignMetadataService", "getFormDeployFile", new Object[] { formId, lang == null ? "" : lang });
  // The content type is set before the body is written so the XML is labelled as such.
  response.setContentType("application/xml");
  ActionUtil.writeResponseXml(response, file);
}

/**
 * Both formId (with its fallback) and srcFormId must be present; designerMetaType and srcScriptId
 * may be null and are forwarded as read. The third argument to getDesignerMetadata2 is always "".
 */
public void getDesignerMetadata(HttpServletRequest request, HttpServletResponse response) throws IOException {
  if ((!(isDebug())) && (!(isAdminUser())) && (!(isHasRight()))) {
    String notifyMsg = getUnauthorizedMsg();
    ActionUtil.writeResponseJson(response, notifyMsg);
    return;
  }
  String formId = request.getParameter(FORM_ID);
  String designerMetaType = request.getParameter("designerMetaType");
  if (formId == null) {
    formId = request.getParameter(FORM_ID_1);
  }
  if (formId == null) {
    ActionUtil.writeResponseResult(response, MESSAGE);
    return;
  }
  String srcFormId = request.getParameter("srcFormId");
  if (srcFormId == null) {
    ActionUtil.writeResponseResult(response, "srcFormId is null");
    return;
  }
  String srcScriptId = request.getParameter("srcScriptId");
  String appId = getAppId(request);
  ActionUtil.writeResponseJson(response, (CharSequence)DispatchServiceHelper.invokeBOSServiceByAppId(appId, METADATA_SERVICE, "getDesignerMetadata2", new Object[] { formId, designerMetaType, "", srcFormId, srcScriptId }));
}

@AllowGuest
public void getFormMetadata(HttpServletRequest request, HttpServletResponse response) throws IOException
{
  if ((!(isDebug())) && (!(isAdminUser())) && (!(isHasRight()))) {
    String notifyMsg = getUnauthorizedMsg();
    ActionUtil.writeResponseJson(response, notifyMsg);
    return;
  }
  String formId = request.getParameter(FORM_ID);
  if (formId == null) {
    formId = request.getParameter(FORM_ID_1);
  }
  if (formId == null) {
    ActionUtil.writeResponseResult(response, MESSAGE);
    return;
  }
  String appId = getAppId(request);
  ActionUtil.writeResponseJson(response, (CharSequence)DispatchServiceHelper.invokeBOSServiceByAppId(appId, DEBUG_METADATA_SERVICE, "getFormMetadata", new Object[] { formId }));
}

/**
 * entityId is forwarded as read, null included when absent; there is no required-parameter check
 * here.
 */
@AllowGuest
public void getEntityMetadata(HttpServletRequest request, HttpServletResponse response) throws IOException
{
  if ((!(isDebug())) && (!(isAdminUser())) && (!(isHasRight()))) {
    String notifyMsg = getUnauthorizedMsg();
    ActionUtil.writeResponseJson(response, notifyMsg);
    return;
  }
  String entityId = request.getParameter(ENTITY_ID);
  String appId = getAppId(request);
  ActionUtil.writeResponseJson(response, (CharSequence)DispatchServiceHelper.invokeBOSServiceByAppId(appId, DEBUG_METADATA_SERVICE, "getEntityMetadata", new Object[] { entityId }));
}

/**
 * Looks up information about the named jar through DebugMetadataService and writes it as a plain
 * result, not JSON.
 */
@AllowGuest
public void getJarInfo(HttpServletRequest request, HttpServletResponse response) throws IOException
{
  if ((!(isDebug())) && (!(isAdminUser())) && (!(isHasRight()))) {
    String notifyMsg = getUnauthorizedMsg();
    ActionUtil.writeResponseJson(response, notifyMsg);
    return;
  }
  String jarname = request.getParameter("jarname");
  String appId = getAppId(request);
  String jarInfo = (String)DispatchServiceHelper.invokeBOSServiceByAppId(appId, DEBUG_METADATA_SERVICE, "getJarInfo", new Object[] { jarname });
  ActionUtil.writeResponseResult(response, jarInfo);
}

/**
 * Looks up where the named class is loaded from and writes the answer as a plain result.
 */
@AllowGuest
public void getClassUrl(HttpServletRequest request, HttpServletResponse response) throws IOException {
  if ((!(isDebug())) && (!(isAdminUser())) && (!(isHasRight()))) {
    String notifyMsg = getUnauthorizedMsg();
    ActionUtil.writeResponseJson(response, notifyMsg);
    return;
  }
  String className = request.getParameter("className");
  String appId = getAppId(request);
  String jarInfo = (String)DispatchServiceHelper.invokeBOSServiceByAppId(appId, DEBUG_METADATA_SERVICE, "getClassUrl", new Object[] { className });
  ActionUtil.writeResponseResult(response, jarInfo);
}

/**
 * Falls back to "bos" only when the parameter is absent; an empty appId is passed on unchanged.
 */
private String getAppId(HttpServletRequest request) {
  String appId = request.getParameter("appId");
  appId = appId == null ? "bos" : appId;
  return appId;
}

/**
 * Calls the service without an app id, then encodes the returned string with
 * SerializationUtils.toJsonString, so the response is that string's JSON encoding.
 */
public void getBizAppInfo(HttpServletRequest request, HttpServletResponse response) throws IOException {
  if ((!(isDebug())) && (!(isAdminUser())) && (!(isHasRight()))) {
    String notifyMsg = getUnauthorizedMsg();
    ActionUtil.writeResponseJson(response, notifyMsg);
    return;
  }
  String bizAppId = request.getParameter("bizappid");
  String bizAppInfo = (String)DispatchServiceHelper.invokeBOSService(DEBUG_METADATA_SERVICE, "getAppMetadataByID", new Object[] { bizAppId });
  String result = SerializationUtils.toJsonString(bizAppInfo);
  ActionUtil.writeResponseJson(response, result);
}

/**
 * Forwards number, type and day exactly as read from the request, any of them possibly null.
 */
@AllowGuest
public void getFormAndEntityMetadataDiff(HttpServletRequest request, HttpServletResponse response) throws IOException
{
  if ((!(isDebug())) && (!(isAdminUser())) && (!(isHasRight()))) {
    String notifyMsg = getUnauthorizedMsg();
    ActionUtil.writeResponseJson(response, notifyMsg);
    return;
  }
  String number = request.getParameter("number");
  if (number == null) {
    number = request.getParameter("number");
  }
  String type = request.getParameter("type");
  if (type == null) {
    type = request.getParameter("type");
  }
  String day = request.getParameter("day");
  if (day == null) {
    day = request.getParameter("day");
  }
  String appId = getAppId(request);
  ActionUtil.writeResponseJson(response, (CharSequence)DispatchServiceHelper.invokeBOSServiceByAppId(appId, DEBUG_METADATA_SERVICE, "getFormAndEntityMetadataDiff", new Object[] { number, type, day }));
}

/**
 * Accepts ruleid or ruleId and requires one of them.
 */
@AllowGuest
public void getBotpRule(HttpServletRequest request, HttpServletResponse response) throws IOException {
  if ((!(isDebug())) && (!(isAdminUser())) && (!(isHasRight()))) {
    String notifyMsg = getUnauthorizedMsg();
    ActionUtil.writeResponseJson(response, notifyMsg);
    return;
  }
  String ruleId = request.getParameter("ruleid");
  if (ruleId == null) {
    ruleId = request.getParameter("ruleId");
  }
  if (ruleId == null) {
    ActionUtil.writeResponseResult(response, "ruleid is null");
    return;
  }
  String type = request.getParameter("type");
  // type is kept only when it equals "cr" or "wr" ignoring case, and keeps its original case: "WR"
  // stays "WR", while null or "xx" becomes "cr".
  if (type == null) {
    type = "cr";
  } else if ((!(StringUtils.equalsIgnoreCase(type, "cr"))) && (!(StringUtils.equalsIgnoreCase(type, "wr")))) {
    type = "cr";
  }
  String cache = request.getParameter(CACHE);
  // Without a cache parameter the lookup uses "local".
  if (cache == null) {
    cache = "local";
  }
  String appId = getAppId(request);
  ActionUtil.writeResponseJson(response, (CharSequence)DispatchServiceHelper.invokeBOSServiceByAppId(appId, DEBUG_METADATA_SERVICE, "getBotpRule", new Object[] { ruleId, type, cache }));
}

/**
 * Forwards the raw appnumbers string to getCheckFormInfoList.
 */
public void getCheckFormInfoList(HttpServletRequest request, HttpServletResponse response) throws IOException {
  if ((!(isDebug())) && (!(isAdminUser())) && (!(isHasRight()))) {
    String notifyMsg = getUnauthorizedMsg();
    ActionUtil.writeResponseJson(response, notifyMsg);
    return;
  }
  String appnumbers = request.getParameter("appnumbers");
  String appId = getAppId(request);
  ActionUtil.writeResponseJson(response, (CharSequence)DispatchServiceHelper.invokeBOSServiceByAppId(appId, DEBUG_METADATA_SERVICE, "getCheckFormInfoList", new Object[] { appnumbers }));
}

/**
 * Saves a page script after only the checkPermission gate. scriptId, bizAppId, formId and formType
 * must all be present; when any is missing their values are logged and "params is illegal" is
 * returned.
 */
public void savePageJsScript(HttpServletRequest request, HttpServletResponse response) throws IOException {
  if (!(isHasRight())) {
    String unauthorizedMsg = getUnauthorizedMsg();
    ActionUtil.writeResponseJson(response, unauthorizedMsg);
    return;
  }
  String appId = getAppId(request);
  String scriptId = request.getParameter("scriptId");
  String bizAppId = request.getParameter("bizAppId");
  String formId = request.getParameter(FORM_ID);
  String formType = request.getParameter("formType");
  if ((scriptId == null) || (bizAppId == null) || (formId == null) || (formType == null)) {
    logger.info("scriptId={},bizAppId={},formId={},formType={}", new Object[] { scriptId, bizAppId, formId, formType });
    String errorMsg = "params is illegal";
    ActionUtil.writeResponseJson(response, errorMsg);
    return;
  }
  // scriptContent is optional and goes into the map even when null.
  String scriptContent = request.getParameter("scriptContent");
  Map params = new HashMap(8);
  params.put("scriptId", scriptId);
  params.put("bizAppId", bizAppId);
  params.put(FORM_ID, formId);
  params.put("formType", formType);
  params.put("scriptContent", scriptContent);
  ActionUtil.writeResponseJson(response, JSON.toJSONString(DispatchServiceHelper.invokeBOSServiceByAppId(appId, METADATA_SERVICE, "savePageJsScript", new Object[] { params })));
}

/**
 * scriptId must hold a JSON array of ids, for example ["a","b"], which becomes a two-element List;
 * text that is not a JSON array makes the deserialization fail.
 */
public void loadPageJsScript(HttpServletRequest request, HttpServletResponse response) throws IOException {
  if (!(isHasRight())) {
    String unauthorizedMsg = getUnauthorizedMsg();
    ActionUtil.writeResponseJson(response, unauthorizedMsg);
    return;
  }
  String appId = getAppId(request);
  String scriptId = request.getParameter("scriptId");
  if (scriptId == null) {
    ActionUtil.writeResponseJson(response, "scriptId is null");
    return;
  }
  List scriptIds = (List)SerializationUtils.fromJsonString(scriptId, List.class);
  ActionUtil.writeResponseJson(response, JSON.toJSONString(DispatchServiceHelper.invokeBOSServiceByAppId(appId, METADATA_SERVICE, "loadPageJsScript", new Object[] { scriptIds })));
}

/**
 * Defaults to "true" when the property is unset, so only an explicit value other than exactly
 * "true" closes the help and rebuild handlers.
 */
private static boolean canAccessMetaDataHelp() {
  String value = System.getProperty("allowupdatemetadata", "true");
  return "true".equals(value);
}

/**
 * Builds a one-entry map whose key is literally "error:", colon included, holding the localized
 * message, and returns it as JSON.
 */
private String getUnauthorizedMsg()
{
  Map map = new HashMap();
  map.put("error:", ResManager.loadKDString("未经授权的访问。", "MetadataAction_0", "bos-webactions", new Object[0]));
  return SerializationUtils.toJsonString(map);
}

/**
 * Boolean.parseBoolean makes "TRUE" count as true; unset defaults to false.
 */
private boolean isDebug()
{
  return Boolean.parseBoolean(System.getProperty("metadata.debug", "false"));
}

/**
 * Asks PermissionService about the user in the current request context; the Boolean result is
 * unboxed on return.
 */
private boolean isAdminUser( )
{
  long userId = RequestContext.get().getCurrUserId();
  return (Boolean)DispatchServiceHelper.invokeBOSService(PERMISSION_SERVICE, "isAdminUser", new Object[] { userId });
}

// Checks the current user's permission on the developer portal form.
private boolean isHasRight() {
  long userId = RequestContext.get().getCurrUserId();
  // Passes the user id, 0L, null and two fixed identifiers; the Boolean result is unboxed on
  // return.
  return (Boolean)DispatchServiceHelper.invokeBOSService(METADATA_SERVICE, "checkPermission", new Object[] { userId, 0L, null, "pc_devportal_main", "47150e89000000ac" });
}
}
