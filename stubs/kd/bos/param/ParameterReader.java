// Stand-in for the platform's parameter reader: no public parameters are set here.
package kd.bos.param;

import java.util.HashMap;
import java.util.Map;

public class ParameterReader {
    public static Map<String, Object> loadPublicParameterFromCache() {
        return new HashMap<>();
    }
}
