// Stand-in for the platform's websocket listener contract.
package kd.bos.msgjet.websocket;

public interface WebSocketListener {
    void onConnect(WebSocketObject object);

    void onMessage(WebSocketObject object, String message);

    void onClose(WebSocketObject object);
}
