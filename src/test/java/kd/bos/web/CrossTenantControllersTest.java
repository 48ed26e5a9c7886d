/*
 * Sends form requests to the cross-tenant handle endpoint and checks which app, method and
 * arguments each one reaches, the error codes bad requests get, and the object type reference
 * lookup. Each request wraps the given JSON as the "params" field of the body. A successful answer
 * carries the service call it made as a JSON string in "data", which call() parses once the status
 * is true.
 */
package kd.bos.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

class CrossTenantControllersTest extends ServerTest {
    /**
     * No userId header is sent, since send leaves out a header whose value is null.
     */
    private static JSONObject handle(String params) throws Exception {
        return post("/kapi/ctform/handle", null, "{\"params\":" + params + "}");
    }

    /** The service call that a successful answer's data names. */
    private static JSONObject call(String params) throws Exception {
        JSONObject answer = handle(params);
        // The whole answer is the failure message, so a false status shows the server's reply.
        assertTrue(answer.getBooleanValue("status"), answer.toJSONString());
        return JSON.parseObject(answer.getString("data"));
    }

    @Test
    void formCallsReachTheFormServiceOfTheirApp() throws Exception {
        // appId picks the app, and pageId, dataParams and actionParams become the three args in
        // that order.
        JSONObject batch = call("{\"method\":\"batchInvokeAction\",\"appId\":\"a1\",\"pageId\":\"p1\",\"dataParams\":\"d\","
                + "\"actionParams\":{\"key\":\"save\"}}");
        assertEquals("a1 batchInvokeAction [\"p1\",\"d\",{\"key\":\"save\"}]",
                batch.getString("app") + " " + batch.getString("method") + " " + batch.getString("args"));
        // A list config without appId goes to the bos app, and billFormId reaches the service
        // inside the first argument object.
        JSONObject config = call("{\"method\":\"getConfig\",\"type\":\"list\",\"formId\":\"f1\",\"billFormId\":\"b1\"}");
        assertEquals("bos b1", config.getString("app") + " " + config.getJSONArray("args").getJSONObject(0).getString("billFormId"));
        assertEquals("loadClientFormMeta", call("{\"method\":\"getCtsyMetadata\",\"formId\":\"f1\"}").getString("method"));
        assertEquals("a1", call("{\"method\":\"getListSelectedRows\",\"pageId\":\"p1\",\"appId\":\"a1\"}").getString("app"));
        assertEquals("[\"p1\"]", call("{\"method\":\"getConfigByPageId\",\"pageId\":\"p1\"}").getString("args"));
        // postChildFormStates answers with an empty data string instead of a call description.
        assertEquals("", handle("{\"method\":\"postChildFormStates\",\"serviceAppId\":\"a1\",\"postDatas\":[{}]}").getString("data"));
    }

    @Test
    void formCallsAnswerTheirErrorCodes() throws Exception {
        // An unknown method and a missing method both give 101, a required field left out gives
        // 002, and a field of the wrong type gives 001, as a numeric method or a string
        // actionParams shows.
        assertEquals("101", handle("{\"method\":\"nope\"}").getString("errorCode"));
        assertEquals("101", handle("{}").getString("errorCode"));
        assertEquals("002", handle("{\"method\":\"getCtsyMetadata\"}").getString("errorCode"));
        assertEquals("002", handle("{\"method\":\"getListSelectedRows\",\"pageId\":\"p1\"}").getString("errorCode"));
        assertEquals("001", handle("{\"method\":5}").getString("errorCode"));
        assertEquals("001", handle("{\"method\":\"batchInvokeAction\",\"actionParams\":\"save\"}").getString("errorCode"));
    }

    @Test
    void objectTypeRefsStartWithTheEntity() throws Exception {
        // The data list starts with the entity that was asked about.
        JSONObject answer = post("/kapi/getObjectTypeRefs", null, "{\"entity\":\"bd_material\"}");
        assertEquals("bd_material", answer.getJSONArray("data").getString(0));
    }
}
