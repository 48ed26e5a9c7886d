// Stand-in for the platform's session store: a session's attributes are the hash kept under its id
// in the process's one cache.
package kd.bos.session;

import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.DistributeSessionlessCache;

public class SessionDAO {
    private final DistributeSessionlessCache cache;
    private final String sessionId;

    SessionDAO(DistributeSessionlessCache cache, String sessionId) {
        this.cache = cache;
        this.sessionId = sessionId;
    }

    public Map<String, String> getAttributesAsMap(String[] names) {
        Map<String, String> attributes = new HashMap<>();
        for (String name : names) {
            Object value = cache.get(sessionId, name);
            if (value != null) {
                attributes.put(name, (String) value);
            }
        }
        return attributes;
    }
}
