// Stand-in for the NoCode REST API module: answers JSON naming the method, path and query it received.
package kd.bos.nocode.restapi.servlet;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.dataentity.serialization.SerializationUtils;

public class NoCodeServlet extends HttpServlet {
    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, Object> received = new LinkedHashMap<>();
        received.put("method", req.getMethod());
        received.put("path", req.getPathInfo());
        received.put("query", req.getQueryString());
        ActionUtil.writeResponseJson(resp, SerializationUtils.toJsonString(received));
    }
}
