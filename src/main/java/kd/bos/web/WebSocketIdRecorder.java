/*
 * Keeps a distributed cache of which websocket ids belong to which global session and user, so
 * they can be found and cleared later. Four key families are used: a set of socket ids per global
 * session, a timed set of global session ids per account and user, an account entry mapping socket
 * id to global session, and an account entry mapping global session to user id. addWebSocket fills
 * them, removeWebSocket undoes one socket, and the two bulk removers drop a whole session. The
 * account and user normally come from the session store rather than from the callers' arguments.
 */
package kd.bos.web;

import java.util.Map;
import java.util.Objects;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.websocket.WebSocketListener;
import kd.bos.msgjet.websocket.WebSocketObject;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;

public class WebSocketIdRecorder implements WebSocketListener {

    /**
     * Prefix shared by every cache key built below; the spelling is used as it stands.
     */
    private static final String WEBSOCKET_TARGET = "websocetRecord";

    private static final Log log = LogFactory.getLog(WebSocketIdRecorder.class);

    private static final String ACCOUNT_ID = "accountId";

    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache(null, new DistributeCacheHAPolicy(true, false));

    /**
     * Starts from the JVM system property read at class load; the static block then keeps it in
     * step with configuration changes.
     */
    private static boolean logDetail = Boolean.getBoolean("websocket.logdetail.enable");

    static {
        ConfigurationUtil.observeChange("websocket.logdetail.enable", new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                logDetail = Boolean.parseBoolean(String.valueOf(newValue));
            }
        });
    }

    /**
     * The property gives hours, with a default of 8, so 8 * 60 * 60 = 28800 seconds. It applies
     * only to the per-user session set. A non-numeric value fails class initialization with a
     * NumberFormatException.
     */
    private static final int CACHE_TIMEOUT_S =
            (Integer.parseInt(System.getProperty("websocket.keytimeout", "8")) * 60 * 60);

    /**
     * accountId is only logged; the account and user are read from the session store.
     */
    public static void addWebSocket(final String accountId, final String globalSessionId,
            final String webSocketSessionId) {
        if (logDetail) {
            log.info(String.format("websocket session open, accountId=%s", accountId));
        }

        // The per-session socket set is written before the session is checked, so removeWebSockets
        // can clear it even when the session has no user or account.
        cache.addToSet(buildKey(globalSessionId), new String[] {webSocketSessionId});
        Map<String, String> sessionInfo = getSessionInfoBySessionId(globalSessionId);
        if (isLegalSession(sessionInfo)) {
            cache.addToSet(buildUserIdKey(sessionInfo.get(ACCOUNT_ID), sessionInfo.get("userId")),
                    new String[] {globalSessionId}, CACHE_TIMEOUT_S);
            // Records the global session under the socket id in the account's socket-session
            // entry, which removeWebSocket later clears by socket id.
            cache.put(buildSocketSessionKey(sessionInfo.get(ACCOUNT_ID)), webSocketSessionId, globalSessionId);
            cache.put(buildSessionUserIdKey(sessionInfo.get(ACCOUNT_ID)), globalSessionId, sessionInfo.get("userId"));
        }
    }

    /**
     * A session counts only when its attribute map is non-empty and both userId and accountId are
     * non-blank.
     */
    private static boolean isLegalSession(Map<String, String> sessionInfo) {
        if (sessionInfo == null || sessionInfo.size() == 0) {
            return false;
        }
        if (StringUtils.isBlank(sessionInfo.get("userId"))) {
            return false;
        }
        if (StringUtils.isBlank(sessionInfo.get(ACCOUNT_ID))) {
            return false;
        }
        return true;
    }

    /**
     * For example, account a1 and user u9 give websocetRecord_user_a1.u9, with an underscore after
     * the prefix instead of the colon used by the other keys.
     */
    private static String buildUserIdKey(String accountId, String userId) {
        return WEBSOCKET_TARGET + "_user_" + accountId + "." + userId;
    }

    /**
     * Undoes addWebSocket for one socket id, using the same keys derived from the session store.
     */
    public static void removeWebSocket(final String accountId, final String globalSessionId,
            final String webSocketSessionId) {
        if (logDetail) {
            log.info(String.format("websocket session close, accountId=%s", accountId));
        }
        cache.removeSetValues(buildKey(globalSessionId), new String[] {webSocketSessionId});
        Map<String, String> sessionInfo = getSessionInfoBySessionId(globalSessionId);
        if (isLegalSession(sessionInfo)) {
            cache.removeSetValues(buildUserIdKey(sessionInfo.get(ACCOUNT_ID), sessionInfo.get("userId")),
                    new String[] {globalSessionId});
            cache.remove(buildSessionUserIdKey(sessionInfo.get(ACCOUNT_ID)), globalSessionId);
            cache.remove(buildSocketSessionKey(sessionInfo.get(ACCOUNT_ID)), webSocketSessionId);
        }
    }

    /**
     * Clears everything recorded for one global session, for example when it times out.
     */
    public static void removeWebSockets(final String accountId, final String globalSessionId) {
        if (logDetail) {
            log.info(String.format("websocket session timeout, accountId=%s", accountId));
        }
        Map<String, String> sessionInfo = getSessionInfoBySessionId(globalSessionId);
        if (isLegalSession(sessionInfo)) {
            cache.removeSetValues(buildUserIdKey(sessionInfo.get(ACCOUNT_ID), sessionInfo.get("userId")),
                    new String[] {globalSessionId});
            cache.remove(buildSessionUserIdKey(sessionInfo.get(ACCOUNT_ID)), globalSessionId);
            // The socket ids are read before their set is deleted because they are needed to clear
            // the account's socket-session entries.
            String[] socketIds = cache.getSetValues(buildKey(globalSessionId));
            cache.remove(buildKey(globalSessionId));
            if (socketIds != null && socketIds.length > 0) {
                cache.remove(buildSocketSessionKey(sessionInfo.get(ACCOUNT_ID)), socketIds);
            }
        } else {
            // Without an account or session id no account-scoped key can be built, so only the
            // per-session set is dropped; a null session id gives the key websocetRecord:null.
            if (StringUtils.isBlank(accountId) || StringUtils.isBlank(globalSessionId)) {
                cache.remove(buildKey(globalSessionId));
                return;
            }
            try {
                // Once the session store no longer has the attributes, the user recorded by
                // addWebSocket under the caller's account is used instead.
                String userId = (String)cache.get(buildSessionUserIdKey(accountId), globalSessionId);
                // No recorded user means only the per-session socket set was stored.
                if (StringUtils.isBlank(userId)) {
                    cache.remove(buildKey(globalSessionId));
                    return;
                }
                cache.removeSetValues(buildUserIdKey(accountId, userId), new String[] {globalSessionId});
                cache.remove(buildSessionUserIdKey(accountId), globalSessionId);
                String[] socketIds = cache.getSetValues(buildKey(globalSessionId));
                cache.remove(buildKey(globalSessionId));
                if (socketIds != null && socketIds.length > 0) {
                    cache.remove(buildSocketSessionKey(accountId), socketIds);
                }
            } catch (Exception e) {
                // Cache failures on this path are logged and not rethrown.
                log.error("removeWebSockets error:" + e.getMessage());
            }
        }
    }

    /**
     * A blank userId falls back to removeWebSockets. Otherwise the session store's user id, when
     * available, takes precedence over the argument, while the caller's accountId is always used
     * for the account keys.
     */
    public static void removeWebSocketWithUserId(final String accountId, final String userId,
            final String globalSessionId) {
        if (logDetail) {
        }
        if (StringUtils.isBlank(userId)) {
            removeWebSockets(accountId, globalSessionId);
            return;
        }
        String realUserId = userId;
        Map<String, String> sessionInfo = getSessionInfoBySessionId(globalSessionId);
        if (isLegalSession(sessionInfo)) {
            realUserId = sessionInfo.get("userId");
        }
        cache.removeSetValues(buildUserIdKey(accountId, realUserId), new String[] {globalSessionId});
        cache.remove(buildSessionUserIdKey(accountId), globalSessionId);
        String[] socketIds = cache.getSetValues(buildKey(globalSessionId));
        cache.remove(buildKey(globalSessionId));
        if (socketIds != null && socketIds.length > 0) {
            cache.remove(buildSocketSessionKey(accountId), socketIds);
        }
    }

    private static Map<String, String> getSessionInfoBySessionId(final String sessionId) {
        // Throws NullPointerException with a localized message when sessionId is null. The result
        // is whatever the session DAO returns, which isLegalSession treats as unusable when null
        // or empty.
        Objects.requireNonNull(sessionId, ResManager.loadKDString("sessionId 不能为空",
                "WebSocketIdRecorder_0", "bos-webactions", new Object[0]));
        SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(sessionId);
        return sessionDAO.getAttributesAsMap(new String[] {"userId", ACCOUNT_ID});
    }

    /**
     * Requests six attributes but returns only accountId, or null when the map is null or empty.
     */
    public static String getAccountIdBySessionId(final String sessionId) {
        String accountId = null;
        SessionDAO sessionDAO = null;
        Map<String, String> sessionInfo = null;
        Objects.requireNonNull(sessionId, ResManager.loadKDString("sessionId 不能为空",
                "WebSocketIdRecorder_0", "bos-webactions", new Object[0]));
        sessionDAO = SessionDAOFactory.getSessionDAO(sessionId);
        sessionInfo = sessionDAO.getAttributesAsMap(
                new String[] {"tenantId", "userId", "userName", "userOpenId", "orgId", ACCOUNT_ID});
        if (sessionInfo != null && sessionInfo.size() > 0) {
            accountId = sessionInfo.get(ACCOUNT_ID);
        }
        return accountId;
    }

    private static String buildKey(final String sessionId) {
        // For example, session s1 gives websocetRecord:s1.
        return WEBSOCKET_TARGET + ":" + sessionId;
    }

    private static String buildSessionUserIdKey(final String account) {
        return WEBSOCKET_TARGET + ":" + account + "_session_user";
    }

    private static String buildSocketSessionKey(final String account) {
        return WEBSOCKET_TARGET + ":" + account + "_socket_session";
    }

    @Override
    public void onConnect(WebSocketObject object) {
        // The identify type serves as the websocket id. A null accountId is passed because it is
        // only used for logging.
        String identifyType = object.getIdentifyType();
        String sessionId = object.getSessionId();
        addWebSocket(null, sessionId, identifyType);
    }

    @Override
    public void onMessage(WebSocketObject object, String string) {
        // do nothing
    }

    @Override
    public void onClose(WebSocketObject object) {
        String identifyType = object.getIdentifyType();
        String sessionId = object.getSessionId();
        removeWebSocket(null, sessionId, identifyType);
    }

}
