package com.prirodor.firered;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The start: WearGameActivity under Robolectric. This class plays the host's part (shared storage,
 * a connected Wi-Fi network) and the game's (rom_inbox_ctl.txt, rom_inbox_status.txt) and prints
 * each new status. Run: mvn -q test -Dtest=WatchStart -Dwatch.seconds=120
 */
@RunWith(RobolectricTestRunner.class)
public class WatchStart {
    /** The Wi-Fi address the host gives, from the documentation range; nothing is sent to it. */
    static final String WIFI_IP = "192.0.2.10";

    /** The host's part: mounted shared storage and a connected Wi-Fi network. */
    static void host() {
        ShadowEnvironment.addExternalDir("shared");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context ctx = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        Network n = ShadowNetwork.newInstance(100);
        shadowOf(cm).addNetwork(n, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(n, caps);
        LinkProperties lp = new LinkProperties();
        lp.addLinkAddress(new LinkAddress(WIFI_IP + "/24"));
        shadowOf(cm).setLinkProperties(n, lp);
    }

    /** The game's part: writes rom_inbox_ctl.txt in the inbox folder. */
    static void ctl(File inbox, String text) throws Exception {
        Files.write(new File(inbox, "rom_inbox_ctl.txt").toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** rom_inbox_status.txt, or "" before it is written. */
    static String status(File inbox) throws Exception {
        File f = new File(inbox, "rom_inbox_status.txt");
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** Runs the main looper for ms milliseconds, or until the status contains want. */
    static String await(File inbox, String want, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        String s = status(inbox);
        while (!s.contains(want) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            s = status(inbox);
        }
        return s;
    }

    @Test
    public void run() throws Exception {
        long end = System.currentTimeMillis() + 1000 * Long.getLong("watch.seconds", 120);
        host();
        WearGameActivity activity = Robolectric.buildActivity(WearGameActivity.class).setup().get();
        File inbox = activity.getExternalFilesDir(null);
        if (inbox == null) inbox = activity.getFilesDir();
        File save = new File(inbox, "save");
        save.mkdirs();
        ctl(inbox, "want=1\nsave=" + save + "\n");
        String last = "";
        while (System.currentTimeMillis() < end) {
            String s = await(inbox, "\u0000", 500);
            if (s.equals(last)) continue;
            last = s;
            System.out.println("--- rom_inbox_status.txt\n" + s.replaceAll("(?m)^(j?qr)=.*$", "$1=..."));
            String url = RomInbox.queryParam("?" + s.replace('\n', '&'), "url");
            if (!url.isEmpty()) System.out.println("upload page: http://localhost" + url.substring(url.lastIndexOf(':')) + "/");
        }
        ctl(inbox, "done=1\n");
        System.out.println("--- done\n" + await(inbox, "state=idle", 5000).split("\n")[0]);
        for (String name : save.list()) System.out.println("save/" + name);
    }
}
