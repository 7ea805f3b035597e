// Stand-in for the Wear Data Layer's MessageClient (Google Play services, absent here): a sent
// message reaches every listener registered in this process, on the sender's thread.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class MessageClient {
    public interface OnMessageReceivedListener {
        void onMessageReceived(MessageEvent event);
    }

    private static final List<OnMessageReceivedListener> LISTENERS = new CopyOnWriteArrayList<>();
    private static final AtomicInteger REQUESTS = new AtomicInteger();

    private final String node;

    /** A client of the node {@code node}: the companion's end makes its own. */
    public MessageClient(String node) {
        this.node = node;
    }

    public Task<Void> addListener(OnMessageReceivedListener listener) {
        LISTENERS.add(listener);
        return Tasks.forResult(null);
    }

    public Task<Boolean> removeListener(OnMessageReceivedListener listener) {
        return Tasks.forResult(LISTENERS.remove(listener));
    }

    /** Delivers the message, with this client's node as its source; the task holds its request id. */
    public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
        MessageEvent event = new MessageEvent(path, node, data);
        for (OnMessageReceivedListener l : LISTENERS) l.onMessageReceived(event);
        return Tasks.forResult(REQUESTS.incrementAndGet());
    }
}
