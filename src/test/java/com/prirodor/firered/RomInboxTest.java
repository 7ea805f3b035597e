package com.prirodor.firered;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.Decoder;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
public class RomInboxTest {
    /** The device's Wi-Fi for the hotspot: Robolectric never answers startLocalOnlyHotspot. */
    @Implements(WifiManager.class)
    public static class DeviceWifi extends ShadowWifiManager {
        static WifiManager.LocalOnlyHotspotCallback hotspot;

        @Implementation
        protected void startLocalOnlyHotspot(WifiManager.LocalOnlyHotspotCallback callback, Handler handler) {
            hotspot = callback;
        }
    }

    private WearGameActivity activity;
    private File inbox, save;
    private int port;

    /** Starts the activity and asks its inbox to receive; waits for status with want in it. */
    private String serve(String want) throws Exception {
        activity = Robolectric.buildActivity(WearGameActivity.class).setup().get();
        inbox = activity.getExternalFilesDir(null);
        save = new File(inbox, "save");
        save.mkdirs();
        return ctl("want=1\nsave=" + save, want);
    }

    private String ctl(String text, String want) throws Exception {
        WatchStart.ctl(inbox, text + "\n");
        String s = WatchStart.await(inbox, want, 8000);
        assertTrue(s, s.contains(want));
        Matcher m = Pattern.compile(":(\\d+)\n").matcher(s);
        if (m.find()) port = Integer.parseInt(m.group(1));
        return s;
    }

    @After
    public void stopServing() throws Exception {
        if (inbox != null) ctl("done=1", "state=idle");
    }

    private static String field(String status, String key) {
        Matcher m = Pattern.compile("(?m)^" + key + "=(.*)$").matcher(status);
        return m.find() ? m.group(1) : null;
    }

    /** Decodes the QR code that the status holds under key. */
    private static String qr(String status, String key) throws Exception {
        int n = Integer.parseInt(field(status, key + "size"));
        String rows = field(status, key);
        BitMatrix m = new BitMatrix(n);
        for (int i = 0; i < n * n; i++) if (rows.charAt(i) == '1') m.set(i % n, i / n);
        return new Decoder().decode(m).getText();
    }

    /** Sends a request head (unless null) and the first send bytes of body on s; returns "code body". */
    private static String http(Socket s, String head, byte[] body, int send) throws IOException {
        try (s) {
            OutputStream o = s.getOutputStream();
            if (head != null) o.write((head + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            if (body != null) o.write(body, 0, send);
            s.shutdownOutput();
            String r = new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            return r.substring(9, 12) + " " + r.substring(r.indexOf("\r\n\r\n") + 4);
        }
    }

    private String get(String path) throws IOException {
        return http(new Socket("127.0.0.1", port), "GET " + path + " HTTP/1.1", null, 0);
    }

    /** POSTs the first send bytes of body, announced as clen bytes. */
    private String post(String query, byte[] body, int send, long clen) throws IOException {
        return http(new Socket("127.0.0.1", port), "POST /upload?" + query + " HTTP/1.1\r\nContent-Length: " + clen, body, send);
    }

    private String upload(String query, byte[] rom) throws IOException {
        return post(query, rom, rom.length, rom.length);
    }

    /** A ROM image: GBA (16 MiB, title at 0xA0, code at 0xAC) or GB (1 MiB, title at 0x134). */
    static byte[] rom(String title, String code, int seed) {
        byte[] b = new byte[code == null ? 1 << 20 : 16 << 20];
        Arrays.fill(b, (byte) seed);
        int at = code == null ? 0x134 : 0xA0;
        System.arraycopy(title.getBytes(StandardCharsets.ISO_8859_1), 0, b, at, title.length());
        if (code != null) System.arraycopy(code.getBytes(StandardCharsets.ISO_8859_1), 0, b, 0xAC, 4);
        return b;
    }

    /** The first 12 hex digits of the SHA-1, as inbox_<sha12> names use. */
    private static String sha12(byte[] b) throws Exception {
        byte[] d = java.security.MessageDigest.getInstance("SHA-1").digest(b);
        return String.format("%02x%02x%02x%02x%02x%02x", d[0], d[1], d[2], d[3], d[4], d[5]);
    }

    @Test
    public void servingPublishesTheUrlAndQrCopiesStoredRomsAndDoneStopsIt() throws Exception {
        WatchStart.host();
        File left = new File(Environment.getExternalStorageDirectory(), "Download/fire.gba");
        left.getParentFile().mkdirs();
        Files.write(left.toPath(), rom("POKEMON FIRE", "BPRE", 1));
        String s = serve(": /Download/fire.gba\n");
        assertEquals("on", field(s, "wifi"));
        assertEquals("http://" + WatchStart.WIFI_IP + ":" + port, field(s, "url"));
        assertEquals(field(s, "url"), qr(s, "qr"));
        assertTrue(field(s, "msg"), field(s, "msg").endsWith(": /Download/fire.gba"));
        assertTrue(new File(save, "firered.gba").exists());
        assertTrue(left.exists());

        Socket early = new Socket("127.0.0.1", port);
        s = ctl("done=1", "state=idle");
        inbox = null;
        assertEquals(null, field(s, "url"));
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port));
        assertTrue(http(early, "POST /upload?name=a.gb HTTP/1.1\r\nContent-Length: 1", null, 0).startsWith("409 "));
    }

    @Test
    @Config(qualifiers = "pt-rBR")
    public void httpApiAndKeepAliveInTheDevicesLanguage() throws Exception {
        WatchStart.host();
        assertEquals("waiting", field(serve("url="), "state"));
        Application app = RuntimeEnvironment.getApplication();
        Intent keep = shadowOf(app).getNextStartedService();
        assertEquals(RomInbox.KeepAlive.class.getName(), keep.getComponent().getClassName());
        assertTrue(keep.getBooleanExtra("wifiLock", false));

        assertTrue(get("/").contains("<title>Enviar um jogo para o relógio</title>"));
        assertEquals("204 ", get("/favicon.ico"));
        assertEquals("404 not found", get("/other"));
        assertEquals("413 {\"ok\":false,\"msg\":\"" + Page.t("pt", "notRom") + "\"}", post("name=a.gb&size=100&pos=0", null, 0, 50));
        assertEquals("200 {\"state\":\"idle\",\"pct\":0,\"msg\":\"\"}", get("/status"));

        byte[] red = rom("POKEMON RED", null, 2);
        assertEquals("200 {\"ok\":true,\"msg\":\"" + Page.t("pt", "okGame") + "\"}", upload("name=red.gb", red));
        assertEquals("200 {\"have\":" + red.length + "}", get("/have?name=red.gb&size=" + red.length));
        assertTrue(get("/status").startsWith("200 {\"state\":\"done\",\"pct\":100"));

        byte[] blue = rom("POKEMON BLUE", null, 3);
        int half = blue.length / 2;
        String q = "name=blue.gb&size=" + blue.length;
        assertEquals("200 {\"ok\":false,\"msg\":\"" + Page.t("pt", "resume") + "\",\"retry\":true,\"have\":" + half + "}",
                post(q + "&pos=0", blue, half, blue.length));
        assertEquals("200 {\"have\":" + half + "}", get("/have?" + q));
        Socket busy = new Socket("127.0.0.1", port);
        OutputStream o = busy.getOutputStream();
        o.write(("POST /upload?" + q + "&pos=" + half + " HTTP/1.1\r\nContent-Length: " + (blue.length - half) + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        o.write(blue, half, 1000);
        for (int i = 0; i < 100 && !get("/have?" + q).equals("200 {\"have\":" + (half + 1000) + "}"); i++) Thread.sleep(50);
        assertTrue(post("name=other.gb", null, 0, 10).startsWith("409 {\"ok\":false,\"msg\":\"" + Page.t("pt", "busy")));
        assertTrue(post(q + "&pos=" + half, null, 0, blue.length - half).contains("\"retry\":true"));
        String done = http(busy, null, Arrays.copyOfRange(blue, half + 1000, blue.length), blue.length - half - 1000);
        assertTrue(done, done.startsWith("200 {\"ok\":true"));
        assertTrue(new File(save, "inbox_" + sha12(red) + ".gb").exists());
        assertTrue(new File(save, "inbox_" + sha12(blue) + ".gb").exists());

        RomInbox.KeepAlive service = Robolectric.buildService(RomInbox.KeepAlive.class, keep).create().startCommand(0, 1).get();
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1442);
        assertEquals("Envio do jogo", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        WifiManager wm = app.getSystemService(WifiManager.class);
        assertEquals(1, shadowOf(wm).getActiveLockCount());
        service.onStartCommand(new Intent().putExtra("wifiLock", false), 0, 2);
        assertEquals(0, shadowOf(wm).getActiveLockCount());

        ctl("done=1", "state=idle");
        inbox = null;
        assertEquals(RomInbox.KeepAlive.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    private static String verdict(boolean ok, String text) {
        return "200 " + new RomInbox.Verdict(ok, text).jsonText();
    }

    @Test
    public void placementFollowsTitleCodeAndLanguage() throws Exception {
        WatchStart.host();
        serve("url=");
        String ok = Page.t("en", "okGame"), okLang = Page.t("en", "okLang");
        assertEquals(verdict(true, ok), upload("name=fire.gba", rom("POKEMON FIRE", "BPRF", 10)));
        assertTrue(new File(save, "firered.gba").exists());
        assertTrue(new File(save, "idioma/firered_fr.gba").exists());
        assertEquals(verdict(true, okLang + " (PT)"), upload("name=FireRed_PTBR.gba", rom("POKEMON FIRE", "BPRE", 11)));
        assertTrue(new File(save, "idioma/firered_ptbr.gba").exists());
        assertEquals(verdict(true, okLang + " (IT)"), upload("name=fire.gba&lang=it", rom("POKEMON FIRE", "BPRE", 12)));
        assertTrue(new File(save, "idioma/firered_it.gba").exists());
        byte[] unknown = rom("POKEMON FIRE", "BPRE", 13);
        assertEquals(verdict(false, Page.t("en", "whichLang")), upload("name=fire.gba", unknown));
        assertEquals(verdict(false, Page.t("en", "whichLangName")), upload("name=fire.gba&batch=1", unknown));
        assertEquals(verdict(false, Page.t("en", "esOfficial")), upload("name=fire.gba", rom("POKEMON FIRE", "BPRS", 14)));
        byte[] leaf = rom("POKEMON LEAF", "BPGE", 15), gold = rom("POKEMON GOLD", null, 16);
        assertEquals(verdict(true, ok), upload("name=leaf.gba", leaf));
        assertTrue(new File(save, "inbox_" + sha12(leaf) + ".gba").exists());
        assertEquals(verdict(true, ok), upload("name=gold.gbc", gold));
        assertTrue(new File(save, "inbox_" + sha12(gold) + ".gb").exists());
        String[] placed = save.list();
        assertEquals(verdict(false, Page.t("en", "notRom")), upload("name=fire.gba", rom("SOMETHING", "ABCD", 17)));
        assertEquals(verdict(false, Page.t("en", "notRom")), upload("name=notes.txt", new byte[1000]));
        assertEquals(Arrays.asList(placed), Arrays.asList(save.list()));
    }

    @Test
    public void theRequestedWifiGivesTheUrlAndTenSecondsWithoutAnAddressStartTheHotspot() throws Exception {
        WatchStart.host();
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).clearAllNetworks();
        String s = serve("wifi=starting");
        assertEquals(null, field(s, "url"));
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        LinkProperties lp = new LinkProperties();
        lp.addLinkAddress(new LinkAddress("192.0.2.20/24"));
        shadowOf(cm).getNetworkCallbacks().iterator().next().onLinkPropertiesChanged(null, lp);
        ctl("want=1\nsave=" + save, "url=http://192.0.2.20:");
        shadowOf(cm).getNetworkCallbacks().iterator().next().onLost(null);
        s = WatchStart.await(inbox, "hotspot=starting", 20000);
        assertEquals("starting", field(s, "hotspot"));
        assertEquals(null, field(s, "url"));
        assertEquals(1441, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    /** The system's answer to the permission request, as Activity receives it. */
    private void answer(String[] perm, int result) {
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", 1441, Activity.RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, perm)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
    }

    /** The game asks for the hotspot again: hotspot=0 for two ticks, then hotspot=1. */
    private void askHotspot() throws Exception {
        WatchStart.ctl(inbox, "want=1\nhotspot=0\nsave=" + save);
        WatchStart.await(inbox, "\u0000", 1500);
        ctl("want=1\nhotspot=1\nsave=" + save, "hotspot=starting");
    }

    @Test
    @Config(shadows = DeviceWifi.class)
    public void hotspotAsksPermissionThenPublishesItsJoinCodeAndCountsFailures() throws Exception {
        WatchStart.host();
        serve("url=");
        ctl("want=1\nhotspot=1\nsave=" + save, "hotspot=starting");
        assertEquals(1441, shadowOf(activity).getLastRequestedPermission().requestCode);
        String[] perm = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        answer(perm, PackageManager.PERMISSION_DENIED);
        ctl("want=1\nhotspot=1\nsave=" + save, "hsfails=1");
        askHotspot();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perm);
        answer(perm, PackageManager.PERMISSION_GRANTED);
        DeviceWifi.hotspot.onFailed(WifiManager.LocalOnlyHotspotCallback.ERROR_GENERIC);
        ctl("want=1\nhotspot=1\nsave=" + save, "hsfails=2");
        askHotspot();
        WifiManager wm = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        DeviceWifi.hotspot.onStarted(wm.new LocalOnlyHotspotReservation(new SoftApConfiguration.Builder()
                .setSsid("Watch AP").setPassphrase("pass;word", SoftApConfiguration.SECURITY_TYPE_WPA2_PSK).build()));
        String s = ctl("want=1\nhotspot=1\nsave=" + save, "hotspot=on");
        assertEquals("Watch AP", field(s, "ssid"));
        assertEquals("WIFI:T:WPA;S:Watch AP;P:pass\\;word;;", qr(s, "jqr"));
    }

    @Test
    public void pageTextsFallBackToEnglishThenToTheKey() {
        assertEquals("Enviar um jogo para o relógio", Page.t("pt", "title"));
        assertEquals(Page.t("en", "title"), Page.t("ja", "title"));
        assertEquals(Page.t("en", "title"), Page.t(null, "title"));
        assertEquals("noSuchKey", Page.t("pt", "noSuchKey"));
        String html = Page.html("x\"<");
        assertTrue(html.contains("<html lang=\"x&quot;&lt;\">"));
        assertTrue(html.contains("<title>" + Page.t("en", "title") + "</title>"));
    }

    @Test
    public void queryParamsAreDecodedAndMissingOnesAreEmpty() {
        String path = "/rominbox/file?size=10&name=a%20b.gba&=x&bad=%zz";
        assertEquals("a b.gba", RomInbox.queryParam(path, "name"));
        assertEquals("10", RomInbox.queryParam(path, "size"));
        assertEquals("", RomInbox.queryParam(path, "pos"));
        assertEquals("", RomInbox.queryParam(path, "bad"));
        assertEquals("", RomInbox.queryParam("/rominbox/file", "size"));
    }

    @Test
    public void romCandidatesGoByExtensionAndSize() {
        assertTrue(RomInbox.isRomCandidate("FIRE.GBA", RomInbox.ROM_SIZE));
        assertFalse(RomInbox.isRomCandidate("fire.gba", RomInbox.GB_SIZE));
        assertTrue(RomInbox.isRomCandidate("red.gb", RomInbox.GBC_SIZE));
        assertTrue(RomInbox.isRomCandidate("gold.gbc", RomInbox.GB_SIZE));
        assertFalse(RomInbox.isRomCandidate("gold.gbc", RomInbox.ROM_SIZE));
        assertFalse(RomInbox.isRomCandidate("fire.zip", RomInbox.ROM_SIZE));
    }

    @Test
    public void verdictJsonEscapesItsTextAndCarriesRetry() {
        assertEquals("{\"ok\":true,\"msg\":\"say \\\"hi\\\" \\\\o/\"}", new RomInbox.Verdict(true, "say \"hi\" \\o/").jsonText());
        assertEquals("{\"ok\":false,\"msg\":\"\",\"retry\":true,\"have\":5}", RomInbox.Verdict.retry(null, 5).jsonText());
    }
}
