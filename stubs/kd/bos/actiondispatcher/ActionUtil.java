// Stand-in for the platform's action response helper: writes the text as UTF-8 with its content type.
package kd.bos.actiondispatcher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

public class ActionUtil {
    public static void writeResponseJson(HttpServletResponse response, CharSequence text) throws IOException {
        write(response, "application/json", text);
    }

    public static void writeResponseResult(HttpServletResponse response, CharSequence text) throws IOException {
        write(response, "text/plain", text);
    }

    public static void writeResponseXml(HttpServletResponse response, CharSequence text) throws IOException {
        write(response, "application/xml", text);
    }

    private static void write(HttpServletResponse response, String contentType, CharSequence text) throws IOException {
        response.setContentType(contentType + ";charset=UTF-8");
        response.getOutputStream().write(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
    }
}
