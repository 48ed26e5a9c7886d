/*
 * Checks that MetadataAction and MetaTemplateAction requests reach the metadata service method
 * their flags and query pick, with the arguments in order, and which callers they refuse. Most
 * answers describe the dispatched call, so method() reads back just its name. The
 * allowupdatemetadata and metadata.debug settings change access and are cleared after each test by
 * ServerTest.
 */
package kd.bos.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

class MetadataActionTest extends ServerTest {
    private static final String ACTION = "/actions/MetadataAction/";
    /**
     * The exact refusal body, with the colon inside the key.
     */
    private static final String UNAUTHORIZED = "{\"error:\":\"未经授权的访问。\"}";

    private static String method(String path, String userId) throws Exception {
        return json(ACTION + path, userId).getString("method");
    }

    @Test
    void domainModelFollowsItsFlags() throws Exception {
        // onlyEntity with ext picks the entity-only ext method, onlyEntity alone the plain
        // entity-only one, bizext with ext the BizExt one, ext alone the Ext one; with no flag the
        // modelType is the only argument.
        assertEquals("getDomainModelOnlyEntityExt", method("getDomainModel?modelType=m&onlyEntity=true&ext=true", "1"));
        assertEquals("getDomainModelOnlyEntity", method("getDomainModel?onlyEntity=true", "1"));
        assertEquals("getDomainModelBizExt", method("getDomainModel?bizext=true&ext=true", "1"));
        assertEquals("getDomainModelExt", method("getDomainModel?ext=true", "1"));
        assertEquals("[\"m\"]", json(ACTION + "getDomainModel?modelType=m", "1").getString("args"));
    }

    @Test
    void helpPageIsServedUnlessMetadataUpdatesAreClosed() throws Exception {
        // Help is open even to user "5", but once allowupdatemetadata is false both help and
        // rebuild answer the not-allowed text.
        assertTrue(get(ACTION + "help", "5").contains("<h1>Metadata API</h1>"));
        System.setProperty("allowupdatemetadata", "false");
        assertEquals("access is not allowed.", get(ACTION + "help", "1"));
        assertEquals("access is not allowed.", get(ACTION + "rebuild?formId=f", "1"));
    }

    @Test
    void rebuildsAnswerPerApp() throws Exception {
        // rebuild reads formid in lower case and answers plain text, naming the missing formId
        // when it is absent.
        assertEquals("sucess!", get(ACTION + "rebuild?formid=f1", "1"));
        assertEquals("formId is null,rebuild faile.", get(ACTION + "rebuild", "1"));
        assertEquals(UNAUTHORIZED, get(ACTION + "rebuildAll", "5"));
        // appId, diffVer and force pick rebuildAllDiffVer with the two flags as args, and success
        // holds the app list.
        JSONObject all = json(ACTION + "rebuildAll?appId=app1&diffVer=true&force=true", "1");
        assertEquals("rebuildAllDiffVer|[true,true]|[\"app1\"]", all.getString("method") + "|" + all.getString("args")
                + "|" + all.getString("success"));
        // appParamsStr "a-b" comes back as the app list ["a","b"].
        assertEquals("[\"a\",\"b\"]", json(ACTION + "rebuildAllApp?appParamsStr=a-b", "1").getString("success"));
        assertEquals(UNAUTHORIZED, get(ACTION + "rebuildAllApp?appParamsStr=a-b", "5"));
    }

    @Test
    void metadataReadsGoToTheirServices() throws Exception {
        assertEquals("loadFormConfig", method("getFormConfig?formId=bd_material", "1"));
        // cache=TRUE picks the cached load in upper case too; operKey picks one operation, without
        // it all are loaded; srcFormId picks getDesignerMetadata2.
        assertEquals("loadEntityMetaFromCache", method("getEntityType?entityId=e&cache=TRUE", "1"));
        assertEquals("loadEntityOperationMeta", method("getEntityOperate?entityId=e&operKey=save", "1"));
        assertEquals("loadEntityAllOperationMeta", method("getEntityOperate?entityId=e2", "1"));
        assertEquals("getControls", method("getControl?formid=f", "1"));
        assertEquals("getDesignerMetadata2", method("getDesignerMetadata?formId=f&srcFormId=s", "1"));
        assertEquals("getEntityMetadata", method("getEntityMetadata?entityId=e", "1"));
        assertEquals("getFormAndEntityMetadataDiff", method("getFormAndEntityMetadataDiff?number=n", "1"));
        assertEquals("getCheckFormInfoList", method("getCheckFormInfoList?appnumbers=a", "1"));
        // An unrecognised type still passes the rule id followed by "cr" and "local".
        assertEquals("[\"r1\",\"cr\",\"local\"]", json(ACTION + "getBotpRule?ruleId=r1&type=xx", "1").getString("args"));
        // getBizAppInfo answers a JSON string whose text is the call, so it is parsed twice.
        assertEquals("getAppMetadataByID", JSON.parseObject(JSON.parseObject(get(ACTION + "getBizAppInfo?bizappid=b", "1"),
                String.class)).getString("method"));
        // getFormDeployFile answers XML, with the call written out as elements.
        HttpResponse<String> file = send(ACTION + "getFormDeployFile?formId=f1", null, "userId", "1");
        assertTrue(file.headers().firstValue("Content-Type").orElse("").startsWith("application/xml"));
        assertTrue(file.body().contains("<method>getFormDeployFile</method>"), file.body());
    }

    @Test
    void metadataReadsNeedRightsOrDebugAndAFormId() throws Exception {
        // User "5" and a missing userId get the refusal body, and the missing user also gets
        // status 401.
        assertEquals(UNAUTHORIZED, get(ACTION + "getFormConfig?formId=f", "5"));
        assertEquals(UNAUTHORIZED, send(ACTION + "getFormMetadata?formId=f", null).body());
        assertEquals(401, send(ACTION + "getFormConfig?formId=f", null).statusCode());
        // getDesignerMetadata without srcFormId answers plain text.
        assertEquals("srcFormId is null", get(ACTION + "getDesignerMetadata?formId=f", "1"));
        // With metadata.debug, user "5" may read form metadata, and a missing formId is reported
        // as such rather than refused.
        System.setProperty("metadata.debug", "true");
        assertEquals("getFormMetadata", method("getFormMetadata?formId=f", "5"));
        assertEquals("formId is null", get(ACTION + "getFormConfig", "5"));
    }

    @Test
    void jarClassAndRuleInfoNeedRightsOrDebug() throws Exception {
        // With no user these reads are refused; user "1" reads jar info, and metadata.debug lets
        // even a request with no user reach getClassUrl.
        assertEquals(UNAUTHORIZED, send(ACTION + "getJarInfo?jarname=bos.jar", null).body());
        assertEquals(UNAUTHORIZED, send(ACTION + "getClassUrl?className=a.B", null).body());
        assertEquals(UNAUTHORIZED, send(ACTION + "getBotpRule?ruleId=r1", null).body());
        assertEquals("[\"bos.jar\"]", json(ACTION + "getJarInfo?jarname=bos.jar", "1").getString("args"));
        System.setProperty("metadata.debug", "true");
        assertEquals("getClassUrl", JSON.parseObject(send(ACTION + "getClassUrl?className=a.B", null).body()).getString("method"));
    }

    @Test
    void pageJsScriptsAreSavedAndLoaded() throws Exception {
        // All five query values are gathered into one map, the only argument.
        JSONObject saved = json(ACTION + "savePageJsScript?scriptId=s1&bizAppId=b&formId=f&formType=bill&scriptContent=x", "1");
        assertEquals(Map.of("scriptId", "s1", "bizAppId", "b", "formId", "f", "formType", "bill", "scriptContent", "x"),
                saved.getJSONArray("args").getJSONObject(0));
        // scriptId alone is not enough to save.
        assertEquals("params is illegal", get(ACTION + "savePageJsScript?scriptId=s1", "1"));
        // The JSON list in scriptId arrives parsed as a list inside the args.
        assertEquals("[[\"s1\",\"s2\"]]", json(ACTION + "loadPageJsScript" + query("scriptId", "[\"s1\",\"s2\"]"), "1").getString("args"));
        assertEquals(UNAUTHORIZED, get(ACTION + "loadPageJsScript?scriptId=[]", "5"));
    }

    @Test
    void metaTemplatesNeedThePortalPermission() throws Exception {
        // Each template query value becomes the only argument, and user "5" is refused.
        String templates = "/actions/MetaTemplateAction/";
        assertEquals("[\"list\"]", json(templates + "getTemplates?templateType=list", "1").getString("args"));
        assertEquals("getFragmentTemplates", json(templates + "getFragmentTemplates", "1").getString("method"));
        assertEquals("[\"fr1\"]", json(templates + "getDesignerFragmentMetadata?fragmentId=fr1", "1").getString("args"));
        assertEquals("[\"grid\"]", json(templates + "getTemplateScheme?controlType=grid", "1").getString("args"));
        assertEquals(UNAUTHORIZED, get(templates + "getTemplates", "5"));
    }
}
