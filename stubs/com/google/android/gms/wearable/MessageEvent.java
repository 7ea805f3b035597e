// Stand-in for the Wear Data Layer's MessageEvent (Google Play services, absent here).
package com.google.android.gms.wearable;

public final class MessageEvent {
    private final String path;
    private final String sourceNodeId;
    private final byte[] data;

    MessageEvent(String path, String sourceNodeId, byte[] data) {
        this.path = path;
        this.sourceNodeId = sourceNodeId;
        this.data = data;
    }

    public String getPath() { return path; }

    public String getSourceNodeId() { return sourceNodeId; }

    public byte[] getData() { return data; }
}
