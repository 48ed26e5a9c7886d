/*
 * Checks that the ManagerCenter deploy and metadata actions pass their query to the right app,
 * service and method, and that they refuse unknown callers and bad signatures. The answers
 * describe the dispatched call, which the tests read back field by field. sign builds the
 * upgradesign header that the checks need once sign verify is turned on.
 */
package kd.bos.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

class ManagerCenterActionTest extends ServerTest {
    private static final String DEPLOY = "/actions/ManagerCenterDeployAction/";
    private static final String FUNCTIONS = "/actions/ManagerCenterMetadataAction/getFormFunctions?formId=f1";

    /**
     * Base64 of an HmacSHA256 over the timestamp's UTF-8 bytes, keyed by the secret's UTF-8 bytes.
     */
    private static String sign(String timeStamp, String secret) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(timeStamp.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void deployCallsReachTheirServices() throws Exception {
        // Pairs of an action and the app, service and method it reaches: deploy, rebuild and the
        // package and app steps go to bos-up MQDeployService, MQDeploy and MQRebuild go to bos
        // DeployService, and beforeDeploy and afterDeploy share DeployPackageMC.
        String[] callsAndAnswers = {"deploy", "bos-up MQDeployService deployMC", "rebuild", "bos-up MQDeployService rebuildDym",
            "beforeDeploy", "bos-up MQDeployService DeployPackageMC", "afterDeploy", "bos-up MQDeployService DeployPackageMC",
            "AppDeploy", "bos-up MQDeployService AppDeploy", "MQDeploy", "bos DeployService deployMC",
            "MQRebuild", "bos DeployService rebuildDym"};
        for (int i = 0; i < callsAndAnswers.length; i += 2) {
            JSONObject answer = json(DEPLOY + callsAndAnswers[i] + query("type", "full", "params", "{\"pkg\":\"p1\"}"), "1");
            assertEquals(callsAndAnswers[i + 1], answer.getString("app") + " " + answer.getString("service") + " "
                    + answer.getString("method"));
            // The params query value arrives parsed as an object inside the first argument.
            assertEquals("p1", answer.getJSONArray("args").getJSONObject(0).getJSONObject("params").getString("pkg"));
        }
        // afterDeploy from user "0" without params still marks its first argument with action
        // "after".
        assertEquals("after", json(DEPLOY + "afterDeploy", "0").getJSONArray("args").getJSONObject(0).getString("action"));
        // User "5" gets a plain text refusal.
        assertEquals("Illegal request.", get(DEPLOY + "deploy", "5"));
    }

    @Test
    void formFunctionsNeedAFormId() throws Exception {
        assertEquals("[\"f1\"]", json(FUNCTIONS, "1").getString("args"));
        // Without formId the answer is plain text instead of a call.
        assertEquals("formId is null", get("/actions/ManagerCenterMetadataAction/getFormFunctions", "1"));
        assertEquals("Illegal request.", get(FUNCTIONS, "5"));
    }

    @Test
    void signIsCheckedWhenSignVerifyIsOn() throws Exception {
        // With sign verify on, a call needs a timeStamp query, the upgradesign header and the
        // mc_value_secret setting.
        System.setProperty("kd.upgrade.signverify.enable", "true");
        String now = String.valueOf(System.currentTimeMillis());
        String signed = "&timeStamp=" + now;
        assertEquals("Illegal request.", get(FUNCTIONS + signed, "1"));
        // The secret setting holds the key text Base64-encoded behind an "enc:" prefix, and
        // signatures made with that key text pass.
        System.setProperty("mc_value_secret", "enc:" + Base64.getEncoder().encodeToString("s3cret".getBytes(StandardCharsets.UTF_8)));
        // A request without a timeStamp query is refused even when signed over the empty string,
        // and a signature made with another key is refused.
        assertEquals("Illegal request.", send(FUNCTIONS, null, "userId", "1", "upgradesign", sign("", "s3cret")).body());
        assertEquals("Illegal request.", send(FUNCTIONS + signed, null, "userId", "1", "upgradesign", sign(now, "other")).body());
        String right = sign(now, "s3cret");
        assertEquals("loadFormFunctions", JSON.parseObject(send(FUNCTIONS + signed, null, "userId", "1", "upgradesign", right)
                .body()).getString("method"));
        // The deploy action takes the same signature only when its timeStamp query is the one that
        // was signed.
        assertEquals("Illegal request.", send(DEPLOY + "deploy?timeStamp=1", null, "userId", "1", "upgradesign", right).body());
        assertEquals("deployMC", JSON.parseObject(send(DEPLOY + "deploy?timeStamp=" + now, null, "userId", "1",
                "upgradesign", right).body()).getString("method"));
        // A correct signature over a fixed old timestamp is still refused by both actions.
        String old = "1700000000000";
        assertEquals("Illegal request.", send(FUNCTIONS + "&timeStamp=" + old, null, "userId", "1", "upgradesign",
                sign(old, "s3cret")).body());
        assertEquals("Illegal request.", send(DEPLOY + "deploy?timeStamp=" + old, null, "userId", "1", "upgradesign",
                sign(old, "s3cret")).body());
    }
}
