// Stand-in for the platform's encrypter: a value is encrypted when it is "enc:" followed by Base64.
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Encrypters {
    private static final String MARK = "enc:";

    public static boolean isEncrypted(String value) {
        return value != null && value.startsWith(MARK);
    }

    public static String decode(String value) {
        if (!isEncrypted(value)) {
            return value;
        }
        return new String(Base64.getDecoder().decode(value.substring(MARK.length())), StandardCharsets.UTF_8);
    }
}
