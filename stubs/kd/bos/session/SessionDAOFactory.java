// Stand-in for the platform's session store factory, over the process's one cache.
package kd.bos.session;

import kd.bos.cache.CacheFactory;

public class SessionDAOFactory {
    public static SessionDAO getSessionDAO(String sessionId) {
        return new SessionDAO(CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(null, null), sessionId);
    }
}
