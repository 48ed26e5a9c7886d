// Stand-in for the platform's version-management helper: the administrator check, the file kinds
// that can be deployed, and the Base64-then-GZIP packing of metadata.
package kd.bos.servicehelper.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import kd.bos.context.RequestContext;
import kd.bos.web.DispatchServiceHelper;

public class VersionManageUtil {
    private static final List<String> FILE_TYPES =
            Arrays.asList("dym", "app", "appx", "js", "card", "sch", "cld", "cldx", "schdata", "schdatax", "xml");

    public static void checkPermission(Map<String, Object> result, boolean flag) {
        long userId = RequestContext.get().getCurrUserId();
        if (!(Boolean) DispatchServiceHelper.invokeBOSService("PermissionService", "isAdminUser", userId)) {
            result.put("success", false);
            result.put("message", "user " + userId + " is no administrator.");
        }
    }

    public static boolean checkFileType(String fileName, Map<String, Object> result) {
        String type = fileName.substring(fileName.lastIndexOf('.') + 1);
        if (fileName.contains(".") && FILE_TYPES.contains(type)) {
            return true;
        }
        result.put("success", false);
        result.put("message", "file type not allowed: " + fileName);
        return false;
    }

    public static String unCompress(String text) {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
