/*
 * Checks what WebSocketIdRecorder keeps in the distributed cache for a session: its socket ids,
 * the user's session set, and the socket to session and session to user maps, kept per account.
 * Sessions are faked by writing userId and accountId into the cache under the session id. One test
 * opens a real socket; the others call the recorder directly, and all read the same keys back
 * through recorded().
 */
package kd.bos.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

class WebSocketIdRecorderTest extends ServerTest {
    /**
     * The same cache the recorder writes, reached through the common factory.
     */
    private static final DistributeSessionlessCache CACHE =
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(null, null);

    private static void signIn(String sessionId, String userId, String accountId) {
        CACHE.put(sessionId, "userId", userId);
        CACHE.put(sessionId, "accountId", accountId);
    }

    /** What is recorded for the session: its sockets, the user's sessions, socket to session, session to user. */
    private static String recorded(String sessionId, String socketId) {
        // Keys use the recorder's own spelling with account A1 and user 7 built in; an empty set
        // joins to "" and a missing entry prints "null", so "||null|null" means nothing is
        // recorded.
        return String.join(",", CACHE.getSetValues("websocetRecord:" + sessionId)) + "|"
                + String.join(",", CACHE.getSetValues("websocetRecord_user_A1.7")) + "|"
                + CACHE.get("websocetRecord:A1_socket_session", socketId) + "|"
                + CACHE.get("websocetRecord:A1_session_user", sessionId);
    }

    /**
     * Socket opening and closing are handled asynchronously, so this polls up to 100 times, 50 ms
     * apart, about five seconds, before the final assert.
     */
    private static void await(String expected, Supplier<String> actual) throws InterruptedException {
        for (int i = 0; i < 100 && !expected.equals(actual.get()); i++) {
            Thread.sleep(50);
        }
        assertEquals(expected, actual.get());
    }

    @Test
    void websocketIsRecordedWhileOpen() throws Exception {
        // identifyType web becomes the socket id, so opening records it for S1 and S1 for user 7,
        // and closing removes all four entries.
        signIn("S1", "7", "A1");
        WebSocket socket = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://localhost:" + port + "/websocket?sessionId=S1&identifyType=web"),
                        new WebSocket.Listener() { })
                .join();
        await("web|S1|S1|7", () -> recorded("S1", "web"));
        socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
        await("||null|null", () -> recorded("S1", "web"));
    }

    @Test
    void endedSessionIsCleared() {
        signIn("S2", "7", "A1");
        // removeWebSockets clears everything recorded for the session.
        WebSocketIdRecorder.addWebSocket("A1", "S2", "w2");
        WebSocketIdRecorder.removeWebSockets("A1", "S2");
        assertEquals("||null|null", recorded("S2", "w2"));

        WebSocketIdRecorder.addWebSocket("A1", "S2", "w3");
        // After the session leaves the cache, removal by the given user id still clears the
        // record.
        CACHE.remove("S2");
        WebSocketIdRecorder.removeWebSocketWithUserId("A1", "7", "S2");
        assertEquals("||null|null", recorded("S2", "w3"));
    }

    @Test
    void sessionWithoutUserOrAccountKeepsOnlyItsSockets() {
        // No accountId: only the session's socket set is written, nothing per account.
        CACHE.put("S3", "userId", "7");
        WebSocketIdRecorder.addWebSocket(null, "S3", "w4");
        assertEquals("w4||null|null", recorded("S3", "w4"));
        WebSocketIdRecorder.removeWebSockets(null, "S3");
        assertEquals("||null|null", recorded("S3", "w4"));
    }

    @Test
    void expiredSessionIsClearedThroughTheStoredUser() {
        signIn("S4", "7", "A1");
        WebSocketIdRecorder.addWebSocket("A1", "S4", "w5");
        CACHE.remove("S4");
        // A blank user id falls back to the user stored in the session to user map.
        WebSocketIdRecorder.removeWebSocketWithUserId("A1", " ", "S4");
        assertEquals("||null|null", recorded("S4", "w5"));
    }

    @Test
    void accountIsReadFromTheSession() {
        signIn("S5", "7", "A1");
        // An unknown session gives null.
        assertEquals("A1", WebSocketIdRecorder.getAccountIdBySessionId("S5"));
        assertNull(WebSocketIdRecorder.getAccountIdBySessionId("S6"));
    }
}
