package com.prirodor.firered;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.ChannelClient;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * ROM uploads over the Wear Data Layer. A companion says hello and gets the
 * inbox state back; it uploads a file by opening a channel on {@link #FILE},
 * and the watch answers with its verdict on {@link #RESULT}.
 */
final class RomLink {

    private static final String TAG = "RomLink";

    /** Companion -> watch: greeting, answered with {@link #STATE}. */
    static final String HELLO = "/rominbox/hello";
    /** Watch -> companion: {@code {game,url,busy,multi,accept,hint}}. */
    static final String STATE = "/rominbox/state";
    /**
     * Companion -> watch channel path. Full form:
     * {@code {FILE}?size=<total>&name=<file>&pos=<resume-offset>}.
     */
    static final String FILE = "/rominbox/file";
    /** Watch -> companion: the verdict on an upload. */
    static final String RESULT = "/rominbox/result";

    static final String GAME = "Pokémon FireRed";
    static final String ACCEPT = ".gba";

    /** Upload hint for the companion, in the inbox's language. */
    static String hint(String lang) {
        if ("pt".equals(lang)) {
            return "Pokémon FireRed (USA) v1.0, arquivo .gba. ROM traduzida (PT-BR, ES, FR, IT) também: deixe o idioma no nome do arquivo (ex.: firered_ptbr.gba).";
        }
        if ("es".equals(lang)) {
            return "Pokémon FireRed (USA) v1.0, archivo .gba. También una ROM traducida (PT-BR, ES, FR, IT): pon el idioma en el nombre del archivo (ej.: firered_es.gba).";
        }
        return "Pokémon FireRed (USA) v1.0 .gba file. A translated ROM (PT-BR, ES, FR, IT) works too: keep the language in the file name (e.g. firered_ptbr.gba).";
    }

    private final Context context;
    private final RomInbox inbox;
    volatile boolean started;
    private volatile String peer;
    private MessageClient.OnMessageReceivedListener msgListener;
    private ChannelClient.ChannelCallback channelCallback;

    RomLink(Activity activity, RomInbox inbox) {
        // Only the application context is kept, so this object holds no reference to the Activity.
        this.context = activity.getApplicationContext();
        this.inbox = inbox;
    }

    void start() {
        try {
            msgListener = this::onMessage;
            Wearable.getMessageClient(context).addListener(msgListener);
            channelCallback = new ChannelClient.ChannelCallback() {
                @Override
                public void onChannelOpened(ChannelClient.Channel channel) {
                    // Channels opened before start() finishes or after stop() are neither read nor
                    // closed here.
                    if (!started) return;
                    String path = channel.getPath();
                    if (path.startsWith(FILE)) {
                        // The read blocks for the whole transfer, so it runs on its own daemon
                        // thread, which does not keep the process alive.
                        Thread t = new Thread(() -> receive(channel), "rom-link-receive");
                        t.setDaemon(true);
                        t.start();
                    }
                }
            };
            Wearable.getChannelClient(context).registerChannelCallback(channelCallback);
            // Set only after both registrations succeed; if either throws, started stays false and
            // stop() does nothing.
            started = true;
        } catch (Throwable t) {
            Log.w(TAG, "Data Layer unavailable", t);
        }
    }

    void stop() {
        if (!started) return;
        started = false;
        try { Wearable.getMessageClient(context).removeListener(msgListener); } catch (Throwable ignored) {}
        try { Wearable.getChannelClient(context).unregisterChannelCallback(channelCallback); } catch (Throwable ignored) {}
    }

    /** Re-announce the inbox state to the last peer. */
    void announce() {
        String p = peer;
        if (p != null) send(p, STATE, stateJson());
    }

    private void onMessage(MessageEvent event) {
        if (HELLO.equals(event.getPath())) {
            // The hello sender becomes the peer for announce(); the latest hello or upload
            // replaces it.
            peer = event.getSourceNodeId();
            send(peer, STATE, stateJson());
        }
    }

    /**
     * A missing url is sent as JSON null. ACCEPT is inserted unescaped and multi is always true.
     */
    private String stateJson() {
        String url = inbox.url();
        return "{\"game\":\"" + RomInbox.jesc(GAME) + "\""
                + ",\"url\":" + (url == null ? "null" : "\"" + RomInbox.jesc(url) + "\"")
                + ",\"busy\":" + inbox.isBusy()
                + ",\"multi\":true"
                + ",\"accept\":\"" + ACCEPT + "\""
                + ",\"hint\":\"" + RomInbox.jesc(hint(inbox.lang)) + "\"}";
    }

    /** Reads an uploaded file from the channel into the inbox; the verdict
     *  goes back to the sending node as a message. */
    final void receive(ChannelClient.Channel channel) {
        ChannelClient client = Wearable.getChannelClient(context);
        String node = channel.getNodeId();
        peer = node;
        String path = channel.getPath();
        // try-with-resources closes the stream on success and on failure.
        try (InputStream in = Tasks.await(
                client.getInputStream(channel), 20, TimeUnit.SECONDS)) {
            // A missing or non-numeric size or pos becomes 0. Example: size=1000&pos=400 asks the
            // inbox for the remaining 600 bytes from offset 400.
            long total = parse(RomInbox.queryParam(path, "size"));
            long pos = parse(RomInbox.queryParam(path, "pos"));
            RomInbox.Verdict v = inbox.accept(in, total - pos, total, pos,
                    RomInbox.queryParam(path, "name"), null, true, false);
            send(node, RESULT, v.jsonText());
        } catch (Throwable t) {
            // Failed transfer: tell the companion to resume from what the inbox already has.
            Log.w(TAG, "channel receive", t);
            String name = RomInbox.queryParam(path, "name");
            send(node, RESULT, RomInbox.Verdict.retry(Page.t(inbox.lang, "resume"),
                    inbox.have(name, parse(RomInbox.queryParam(path, "size")))).jsonText());
        } finally {
            // The channel is closed on every path; errors while closing are ignored.
            try { client.close(channel); } catch (Throwable ignored) {}
        }
    }

    /**
     * A null or malformed value yields 0 instead of throwing.
     */
    private static long parse(String s) {
        try { return Long.parseLong(s); } catch (Exception e) { return 0; }
    }

    /**
     * A failed send is only logged; the message is not retried.
     */
    private void send(String node, String path, String json) {
        try {
            Wearable.getMessageClient(context).sendMessage(node, path,
                    json.getBytes(StandardCharsets.UTF_8));
        } catch (Throwable t) {
            Log.w(TAG, "sendMessage " + path, t);
        }
    }
}
