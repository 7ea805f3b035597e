// Stand-in for the Wear Data Layer's ChannelClient (Google Play services, absent here): a channel
// opened in this process reaches every registered callback, and what the opener writes to its
// output stream is what the other end reads from its input stream.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChannelClient {
    public abstract static class ChannelCallback {
        public void onChannelOpened(Channel channel) {}
    }

    /** One channel: its path, the node that opened it, and the pipe between the two ends. */
    public static final class Channel {
        private final String path;
        private final String nodeId;
        private final PipedOutputStream out = new PipedOutputStream();
        private final PipedInputStream in;

        Channel(String path, String nodeId) throws IOException {
            this.path = path;
            this.nodeId = nodeId;
            this.in = new PipedInputStream(out, 65536);
        }

        public String getPath() { return path; }

        public String getNodeId() { return nodeId; }
    }

    private static final List<ChannelCallback> CALLBACKS = new CopyOnWriteArrayList<>();

    private final String node;

    /** A client of the node {@code node}: the companion's end makes its own. */
    public ChannelClient(String node) {
        this.node = node;
    }

    public Task<Void> registerChannelCallback(ChannelCallback callback) {
        CALLBACKS.add(callback);
        return Tasks.forResult(null);
    }

    public Task<Boolean> unregisterChannelCallback(ChannelCallback callback) {
        return Tasks.forResult(CALLBACKS.remove(callback));
    }

    /** Opens a channel from this client's node; every registered callback is told of it. */
    public Task<Channel> openChannel(String nodeId, String path) {
        try {
            Channel channel = new Channel(path, node);
            for (ChannelCallback c : CALLBACKS) c.onChannelOpened(channel);
            return Tasks.forResult(channel);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<OutputStream> getOutputStream(Channel channel) {
        return Tasks.forResult(channel.out);
    }

    public Task<InputStream> getInputStream(Channel channel) {
        return Tasks.forResult(channel.in);
    }

    public Task<Void> close(Channel channel) {
        try {
            channel.in.close();
        } catch (IOException ignored) {
        }
        return Tasks.forResult(null);
    }
}
