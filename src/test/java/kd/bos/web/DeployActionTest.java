/*
 * Drives DeployAction's deploy endpoint over HTTP: how scripts are split into statements, how
 * errors are reported, which deployment each type reaches, and who may deploy. Script types answer
 * with the kept statements joined by newlines in "checkinfo", so the splitting can be read
 * straight off the response. Settings changed here are cleared after each test by ServerTest.
 */
package kd.bos.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class DeployActionTest extends ServerTest {
    /**
     * Ends in "?" so each test can append its query directly.
     */
    private static final String DEPLOY = "/actions/DeployAction/deploy?";

    @Test
    void sqlScriptIsDeployedStatementByStatement() throws Exception {
        // Line and block comments are dropped, and a statement spread over two lines comes back on
        // one line with spaces between its parts.
        JSONObject result = post(DEPLOY + "type=mysql", "0",
                "select 1;\n-- note\n/* first\n  second */\n/* one line */\ninsert into t\n values (1);\nupdate t set a = 1;\n");
        assertTrue(result.getBooleanValue("success"));
        assertEquals("select 1;\ninsert into t   values (1);\nupdate t set a = 1;", result.getString("checkinfo"));
    }

    @Test
    void splitterHandlesSeparatorOracleAndByteOrderMark() throws Exception {
        // With a separator, a line equal to it ends a statement and is not kept; oracle drops the
        // trailing semicolon and the leading byte order mark; a last mysql statement without a
        // semicolon is still kept.
        assertEquals("select 1\nselect 2",
                post(DEPLOY + "type=sqlserver&separator=GO", "0", "select 1\nGO\nselect 2\nGO\n").getString("checkinfo"));
        assertEquals("select 1 from dual",
                post(DEPLOY + "type=oracle", "0", "\uFEFFselect 1 from dual;\n").getString("checkinfo"));
        assertEquals("select 1;\nselect 2", post(DEPLOY + "type=mysql", "0", "select 1;\nselect 2").getString("checkinfo"));
    }

    @Test
    void errorShowsStackTraceOnlyWhenAsked() throws Exception {
        // Two separators in a row leave an empty statement, which makes the deploy fail.
        String script = "select 1\nGO\nGO\n";
        // Without the stack trace setting the body is only a plain trace id message, not JSON.
        String hidden = send(DEPLOY + "type=sqlserver&separator=GO", script, "userId", "0").body();
        assertTrue(hidden.startsWith(" TraceId:") && hidden.endsWith(" deploy : error "), hidden);
        System.setProperty("exception_showstacktrace", "true");
        JSONObject shown = post(DEPLOY + "type=sqlserver&separator=GO", "0", script);
        assertFalse(shown.getBooleanValue("success"));
        // Once the setting is on, the answer is JSON and the first errorInfo entry carries the
        // empty statement message.
        assertTrue(shown.getJSONArray("errorInfo").getString(0).contains("sql为空"));
    }

    @Test
    void typesGoToTheirDeployment() throws Exception {
        // Rebuild types take no body, so they are sent as GETs.
        JSONObject all = json(DEPLOY + "type=rebuildAll", "1");
        assertTrue(all.getBooleanValue("success"));
        assertEquals(1, all.getIntValue("count"));
        // The three entries line up with the parts of "a--b" around each hyphen, and the failing
        // middle one turns the overall success false.
        JSONObject apps = json(DEPLOY + "type=rebuildApp&appParamsStr=a--b", "1");
        assertFalse(apps.getBooleanValue("success"));
        assertEquals("[true,false,true]", apps.getJSONArray("rebuildInfo").stream()
                .map(app -> ((JSONObject) app).getBoolean("success")).toList().toString().replace(" ", ""));
        assertTrue(json(DEPLOY + "type=rebuild&formId=f1", "1").getBooleanValue("success"));
        assertTrue(post(DEPLOY + "type=dym", "1", "<dym/>").getBooleanValue("success"));
        assertTrue(post(DEPLOY + "type=unknown&filename=a.app", "1", "<app/>").getBooleanValue("success"));
        // For xml the posted body arrives as the second argument of the service call.
        assertEquals("<form/>", post(DEPLOY + "type=xml", "1", "<form/>").getJSONArray("args").getString(1));
    }

    @Test
    void onlyVirtualUserOrAdministratorDeploysWhileSignVerifyIsOff() throws Exception {
        // No userId header gives HTTP 401, while user "5" gets the refusal text in the body.
        assertEquals(401, send(DEPLOY + "type=rebuild", null).statusCode());
        assertTrue(get(DEPLOY + "type=rebuild&formId=f", "5").contains("未经授权的访问"));
        // With sign verify on, even user "0" is refused, and so is deployJar for user "1".
        System.setProperty("kd.upgrade.signverify.enable", "true");
        assertTrue(get(DEPLOY + "type=rebuild&formId=f", "0").startsWith("Method forbidden access."));
        assertTrue(get("/actions/DeployAction/deployJar", "1").startsWith("Method forbidden access."));
    }

    @Test
    void jarIsDeployedFromTheBody() throws Exception {
        // The raw body is passed as the only argument of deployJar.
        JSONObject result = post("/actions/DeployAction/deployJar", "1", "jar-content");
        assertEquals("deployJar", result.getString("method"));
        assertEquals("[\"jar-content\"]", result.getString("args"));
    }
}
