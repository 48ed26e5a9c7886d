// Stand-in for the platform's Base64 helper: the JDK's.
package kd.bos.ksql.util;

public class Base64 {
    public static String encodeBytes(byte[] bytes) {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }
}
