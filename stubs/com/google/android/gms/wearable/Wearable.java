// Stand-in for the Wear Data Layer of Google Play services and a paired phone (both absent here):
// a small in-process Data Layer. This watch's clients belong to the node "watch"; a companion in the
// same process makes its own clients with its node id.
package com.google.android.gms.wearable;

import android.content.Context;

public final class Wearable {
    /** The node id of this watch. */
    public static final String LOCAL_NODE = "watch";

    private Wearable() {}

    public static MessageClient getMessageClient(Context context) {
        return new MessageClient(LOCAL_NODE);
    }

    public static ChannelClient getChannelClient(Context context) {
        return new ChannelClient(LOCAL_NODE);
    }
}
