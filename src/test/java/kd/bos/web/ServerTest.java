package kd.bos.web;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.webserver.WebServer;

/** Starts the web server once for all tests, sends them real requests and clears the settings they set. */
public abstract class ServerTest {
    private static final String[] SETTINGS = {"kd.upgrade.signverify.enable", "mc_value_secret", "allowupdatemetadata",
        "metadata.debug", "exception_showstacktrace", "devportal.newgit", "devportal.gitroot"};
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    protected static int port;

    @BeforeAll
    static void startServer() throws Exception {
        if (port == 0) {
            port = ((ServerConnector) WebServer.start(0).getConnectors()[0]).getLocalPort();
        }
    }

    @AfterEach
    void clearSettings() {
        for (String setting : SETTINGS) {
            System.clearProperty(setting);
        }
    }

    /** A GET without a body, otherwise a POST of the body as plain text; headers come in name, value pairs
     * and one without a value is left out. */
    protected static HttpResponse<String> send(String path, String body, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path));
        for (int i = 0; i < headers.length; i += 2) {
            if (headers[i + 1] != null) {
                request.header(headers[i], headers[i + 1]);
            }
        }
        if (body != null) {
            request.header("Content-Type", "text/plain").POST(HttpRequest.BodyPublishers.ofString(body));
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    protected static String get(String path, String userId) throws Exception {
        return send(path, null, "userId", userId).body();
    }

    protected static JSONObject json(String path, String userId) throws Exception {
        return JSON.parseObject(get(path, userId));
    }

    protected static JSONObject post(String path, String userId, String body) throws Exception {
        return JSON.parseObject(send(path, body, "userId", userId).body());
    }

    /** Name, value pairs as an encoded query string. */
    protected static String query(String... pairs) {
        StringBuilder query = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            query.append(i == 0 ? "?" : "&").append(pairs[i]).append('=')
                    .append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
        }
        return query.toString();
    }
}
