/*
 * Plays the phone against RomLink. It starts the watch activity, switches the inbox on through the
 * control file, sends HELLO and checks the STATE reply. It uploads one ROM in a single channel and
 * another in two resumed pieces, checking each RESULT. It then moves the Wi-Fi address and expects
 * a new STATE carrying the new URL. The finally block detaches the listener and sends done=1,
 * waiting for state=idle so the inbox stops.
 */
package com.prirodor.firered;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;

import com.google.android.gms.wearable.ChannelClient;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The test is the companion: it listens for the watch's messages and sends files on channels. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pt-rBR")
public class RomLinkTest {
    /**
     * Filled by the listener that the test adds; next takes from it, and each message can be taken
     * only once.
     */
    private final BlockingQueue<MessageEvent> received = new LinkedBlockingQueue<>();

    /** The data of the next message on path, skipping others. */
    private String next(String path) throws Exception {
        // Each poll waits up to 20 seconds, and null means nothing arrived in that time. Messages
        // on other paths are consumed here and not kept, so a later next cannot see them.
        for (MessageEvent e; (e = received.poll(20, TimeUnit.SECONDS)) != null; ) {
            if (e.getPath().equals(path)) return new String(e.getData(), StandardCharsets.UTF_8);
        }
        // Reached only when a 20-second wait comes back empty.
        throw new AssertionError("no message on " + path);
    }

    /** Opens a channel from the phone and writes rom[from, to) on it. */
    private static void send(String query, byte[] rom, int from, int to) throws Exception {
        ChannelClient phone = new ChannelClient("phone");
        // The channel path is RomLink.FILE plus the upload query, for example
        // ?size=16777216&name=fire.gba&pos=0.
        ChannelClient.Channel channel = phone.openChannel(Wearable.LOCAL_NODE, RomLink.FILE + "?" + query).getResult();
        // Closing the stream ends what is sent, which is how a short send such as 1000 bytes is
        // cut off.
        try (OutputStream out = phone.getOutputStream(channel).getResult()) {
            out.write(rom, from, to - from);
        }
    }

    @Test
    public void helloUploadResumeAndAnnounce() throws Exception {
        WatchStart.host();
        WearGameActivity activity = Robolectric.buildActivity(WearGameActivity.class).setup().get();
        File inbox = activity.getExternalFilesDir(null), save = new File(inbox, "save");
        save.mkdirs();
        WatchStart.ctl(inbox, "want=1\nsave=" + save + "\n");
        // Keeps only the value on the url= line, the text after url= up to the first whitespace.
        String url = WatchStart.await(inbox, "url=", 8000).replaceAll("(?s).*\nurl=(\\S*)\n.*", "$1");
        MessageClient phone = new MessageClient("phone");
        MessageClient.OnMessageReceivedListener listener = received::add;
        phone.addListener(listener);
        try {
            phone.sendMessage(Wearable.LOCAL_NODE, RomLink.HELLO, new byte[0]);
            String state = next(RomLink.STATE);
            // The STATE reply must name the game, repeat the URL from the status file, and give
            // the hint in Portuguese, as the pt-rBR config sets.
            assertTrue(state, state.startsWith("{\"game\":\"Pokémon FireRed\",\"url\":\"" + url
                    + "\",\"busy\":false,\"multi\":true,\"accept\":\".gba\",\"hint\":\"Pokémon FireRed (USA) v1.0, arquivo .gba."));

            byte[] rom = RomInboxTest.rom("POKEMON FIRE", "BPRE", 5);
            send("size=" + rom.length + "&name=fire.gba&pos=0", rom, 0, rom.length);
            assertEquals("{\"ok\":true,\"msg\":\"" + Page.t("pt", "okGame") + "\"}", next(RomLink.RESULT));
            assertTrue(new File(save, "firered.gba").exists());

            byte[] fr = RomInboxTest.rom("POKEMON FIRE", "BPRF", 6);
            String q = "size=" + fr.length + "&name=fire_fr.gba";
            // Only bytes 0 to 999 are sent, so the watch answers retry with have=1000, and the
            // second send resumes at pos=1000.
            send(q + "&pos=0", fr, 0, 1000);
            assertEquals("{\"ok\":false,\"msg\":\"" + Page.t("pt", "resume") + "\",\"retry\":true,\"have\":1000}", next(RomLink.RESULT));
            send(q + "&pos=1000", fr, 1000, fr.length);
            // The code BPRF gets the language message with (FR) and is filed as
            // idioma/firered_fr.gba.
            assertEquals("{\"ok\":true,\"msg\":\"" + Page.t("pt", "okLang") + " (FR)\"}", next(RomLink.RESULT));
            assertTrue(new File(save, "idioma/firered_fr.gba").exists());

            ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
            LinkProperties lp = new LinkProperties();
            lp.addLinkAddress(new LinkAddress("192.0.2.30/24"));
            shadowOf(cm).getNetworkCallbacks().iterator().next().onLinkPropertiesChanged(null, lp);
            assertTrue(next(RomLink.STATE).contains("\"url\":\"http://192.0.2.30:"));
        } finally {
            phone.removeListener(listener);
            // Runs even after a failed assertion, so the inbox is always told to stop before the
            // next test.
            WatchStart.ctl(inbox, "done=1\n");
            WatchStart.await(inbox, "state=idle", 8000);
        }
    }
}
