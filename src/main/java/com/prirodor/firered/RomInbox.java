/*
 * Receives game images sent over the local network while the emulator runs, checks their size and
 * header bytes, and puts them into the save directory; it also picks up matching files found in
 * shared storage. A daemon thread started by start() calls tick() every 600 ms while serving and
 * every 3 s otherwise. Each tick reads the activity's control file, brings the HTTP server, the
 * Wi-Fi request or local-only hotspot, the keep-alive service and the RomLink up or down, scans
 * storage and rewrites the status file. Each connection gets its own thread running handle,
 * accept, receive and place, and the busy flag lets one upload through at a time. Shared fields
 * are volatile, place and writeStatus also synchronize on the instance, and hotspot work runs on
 * the main looper.
 */
package com.prirodor.firered;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A game arrives over Wi-Fi while the emulator is running.
 *
 * <p>This device serves an upload page on the local network (or on a
 * local-only hotspot) and publishes its address, with a QR code, through a
 * status file the activity reads. An uploaded game is checked and placed into
 * the save directory.
 *
 * <p>While a transfer is being received and placed nothing else is: a second
 * upload is answered as busy.
 */
final class RomInbox implements Runnable {

    /**
     * Time that receiving must be wanted with no Wi-Fi client address and no transfer running
     * before tick starts the local-only hotspot by itself; this happens at most once until stopAll
     * resets autoHotspotTried.
     */
    static final long AUTO_HOTSPOT_MS = 10_000;
    /**
     * Sizes are compared with == everywhere: a 16 MiB image is read as the larger format, a 1 MiB
     * one gets the .gb extension and a 2 MiB one .gbc, whatever the uploaded name says.
     */
    static final long GB_SIZE = 1024 * 1024;        // 1 MiB
    static final long GBC_SIZE = 2 * 1024 * 1024;   // 2 MiB
    static final long ROM_SIZE = 16 * 1024 * 1024;  // 16 MiB
    /**
     * Upper bound on the declared total size; handle and accept both reject a larger size before
     * reading any of the body.
     */
    static final long MAX_UPLOAD = 64 * 1024 * 1024;
    /**
     * Request code given to requestPermissions by startHotspot and matched in
     * onRequestPermissionsResult.
     */
    static final int PERMISSION_REQUEST = 1441;
    /**
     * Lowercase hex SHA-1 compared with sha1Of's result; a 16 MiB upload with this digest always
     * replaces firered.gba and is never copied into idioma/.
     */
    static final String USA_SHA1 = "41cb23d8dccc8ebd7c649cd8fbb58eeace6e2fdc";
    /**
     * serving() stays true this long after lastPlacedAt, so uploads are still answered for 3
     * minutes after receiving stops being wanted.
     */
    private static final long GRACE_MS = 180_000;
    /**
     * A kept part with no write for this long is deleted by dropStalePart, and a later resume is
     * offered only what have() still reports.
     */
    private static final long PART_MS = 180_000;
    private static final String TAG = "RomInbox";

    /** Control from the activity: {@code want} asks to receive, {@code done}
     *  stops serving, {@code hotspot} asks for the local-only network,
     *  {@code save} says where games live, and {@code perm} asks for the
     *  all-files access screen. */
    private final File ctlFile;

    /**
     * Key=value lines built by writeStatus and replaced through writeAtomically; the constructor
     * deletes both files so nothing from an earlier run is read.
     */
    private final File statusFile;

    /** The language to answer in, taken from the phone itself. */
    final String lang;

    /** Address the QR code was last rendered for; it is regenerated only when
     *  the address changes. */
    private String qrUrl;

    /**
     * QR modules for qrUrl as qrSize × qrSize characters of '0' or '1', row after row; null when
     * encoding failed.
     */
    private String qrRows;

    private int qrSize;

    /** Rows of the join QR (WIFI:T:WPA;S:…), kept across ticks. */
    private volatile String joinRows;

    /** @see #joinRows */
    private volatile int joinSize;

    // A game may arrive in several POSTs; whatever arrived of the one in flight
    // is kept in .inbox/upload.tmp so that the sender can resume from it.
    private volatile String partName;
    /**
     * Declared total size of the part in flight; a resume must name the same size.
     */
    private volatile long partSize;
    /**
     * Time of the last byte written to the part; dropStalePart measures PART_MS from it.
     */
    private volatile long partAt;

    /**
     * Held by accept for the whole receive and place; dropStalePart and stopAll take it only to
     * delete upload.tmp, so they never delete a file a receive is still writing.
     */
    private final AtomicBoolean busy = new AtomicBoolean();

    /**
     * Set only by an upload that was placed (move is true); storage scans never start the grace
     * period.
     */
    private volatile long lastPlacedAt;

    /** The game that was last placed whole, and the answer it got, so that a
     *  repeated final request gets the same answer back. */
    private volatile String doneName;

    /**
     * Declared size of doneName; have() reports it as fully received.
     */
    private volatile long doneSize;

    /**
     * The answer handed back to a repeated empty final request; cleared by stopAll.
     */
    private volatile Verdict doneVerdict;

    private final long bornAt = System.currentTimeMillis();

    /**
     * Set to null by stopAll so that ensureServer binds afresh on the next serving tick.
     */
    private volatile ServerSocket server;
    /**
     * Port the server was bound to, from 8080 to 8090.
     */
    private volatile int port;
    /**
     * Earliest time of the next scanStorage; tick moves it 4 s ahead at each scan.
     */
    private long nextScan;

    /**
     * Posts to the main thread, where startHotspot runs and the LocalOnlyHotspot callbacks arrive.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * From the control file's want line; false when the file exists without one.
     */
    private volatile boolean want;
    private volatile boolean everWanted;
    /**
     * Once the control file sets it, it stays set until a later read of a done line says
     * otherwise, and serving() is false while it holds.
     */
    private volatile boolean done;
    private volatile File saveDir;
    /**
     * Wi-Fi client IPv4 address, set from the network callback or from a Wi-Fi already connected.
     */
    private volatile String ip;
    private String announcedUrl;
    /**
     * One of off, starting, on or none, copied into the status file.
     */
    private volatile String wifi = "off";
    private volatile String hotspot = "off";
    /**
     * idle, waiting, receiving, checking, accepted or error; statusJson folds these into four
     * values for the web page.
     */
    private volatile String state = "idle";
    /**
     * Percent of the current transfer, or -1 when none is running.
     */
    private volatile int progress = -1;
    private volatile String msg = "";
    /**
     * bt or wifi while accept runs, empty otherwise.
     */
    private volatile String via = "";
    /**
     * Last status text written; writeStatus skips the file when nothing changed.
     */
    private String lastStatus;

    private final Activity activity;
    /**
     * Looked up on first use by ensureWifi.
     */
    private ConnectivityManager cm;
    /**
     * Non-null while a Wi-Fi request is registered; releaseWifi and onUnavailable clear it.
     */
    private ConnectivityManager.NetworkCallback wifiCallback;
    /**
     * ensureWifi does nothing before this time, set 20 s after a failed or unavailable request.
     */
    private long wifiRetryAt;

    /** The reservation that keeps the local-only network alive; held until
     *  closed or stopped by the system. */
    private volatile WifiManager.LocalOnlyHotspotReservation reservation;
    /** Whether LocalOnlyHotspot is wanted or a request is running. */
    private volatile boolean hotspotWanted;
    /**
     * SSID of the running hotspot, written to the status file as ssid.
     */
    private volatile String hotspotSsid;
    /** Last value of the {@code hotspot} control flag. */
    private boolean hotspotCtl;
    /**
     * This device's address on its own hotspot; url() prefers it over ip while a reservation is
     * held.
     */
    private volatile String hotspotIp;
    /**
     * Counts hotspot failures since construction; reported as hsfails and never reset.
     */
    private volatile int hotspotFails;
    /** When the Wi-Fi address went missing while receiving was wanted. */
    private long noIpSince;
    /** The hotspot is started on its own only once per serving period. */
    private boolean autoHotspotTried;
    /** Whether the radio keep-alive was asked for. Only a change is asked for, so
     *  the service is not restarted every tick. */
    private Boolean keepAlive;

    /**
     * Created by ensureLink, stopped by stopAll, and told through announce() whenever url()
     * changes.
     */
    private RomLink link;

    /** The last value of the {@code perm} control, so that the settings screen is
     *  opened once per request rather than on every tick. */
    private int permAsked;

    /**
     * Absolute path to last-modified time of files scanStorage already tried; a file is tried
     * again only when its modification time changes, and entries are never removed.
     */
    private final Map<String, Long> seen = new HashMap<>();

    /**
     * Example: a digest starting 0123456789ab with ext gb is placed as inbox_0123456789ab.gb, so
     * identical content lands on the same name and replaces the earlier copy.
     */
    private Verdict placeOther(File src, String sha, String ext, boolean move) throws IOException {
        File dst = new File(saveDir, "inbox_" + sha.substring(0, 12) + "." + ext);
        return moveInto(src, dst, move, Page.t(lang, "okGame"));
    }

    /**
     * Chooses the destination from the exact size and header bytes: 1 and 2 MiB images need a
     * matching title at 0x134, 16 MiB ones are sorted by a 12-byte title and 4-byte code at 0xA0,
     * and every other size is refused as notRom.
     */
    private Verdict placeUnchecked(File src, String sha, String name, String hint, boolean move) throws IOException {
        long sz = src.length();
        if (sz != GB_SIZE && sz != GBC_SIZE) {
            // Not 1, 2 or 16 MiB, so not any accepted format.
            if (sz != ROM_SIZE) return new Verdict(false, Page.t(lang, "notRom"));
            // readFully throws on a short file, but a 16 MiB file always has these 16 bytes.
            byte[] hdr = new byte[16];
            try (RandomAccessFile raf = new RandomAccessFile(src, "r")) {
                raf.seek(0xA0);
                raf.readFully(hdr);
            }
            // ISO-8859-1 maps each byte to one char, so the strings are exactly 12 and 4 chars
            // long.
            String title = new String(hdr, 0, 12, "ISO-8859-1");
            String code = new String(hdr, 12, 4, "ISO-8859-1");
            // Without the shared title prefix the image is refused outright.
            if (!title.startsWith("POKEMON"))
                return new Verdict(false, Page.t(lang, "notRom"));
            // A title with the prefix but not the one exact title is kept under an inbox_ name.
            if (!title.equals("POKEMON FIRE"))
                return placeOther(src, sha, "gba", move);
            // FireRed: the language comes from the hint, the game code or the
            // file name; the USA copy always goes to firered.gba.
            String romLang = languageOf(code, name, hint);
            File fireredGba = new File(saveDir, "firered.gba");
            File dst; String okText;
            // Three cases follow: the listed digest, or the first image of this title, goes to
            // firered.gba; later ones go to idioma/ when a language is known; otherwise the upload
            // is refused, with the esOfficial text for code BPRS and whichLang for any other.
            if (USA_SHA1.equals(sha) || !fireredGba.exists()) {
                // The USA copy and the first of any language go into the place
                // the save files already use.
                dst = fireredGba;
                okText = Page.t(lang, "okGame");
                // The copy into idioma/ is best effort: a failed copy is ignored and does not stop
                // firered.gba from being placed.
                if (romLang != null && !USA_SHA1.equals(sha)) {
                    // A copy of a known language is also kept in idioma/.
                    File kept = new File(new File(saveDir, "idioma"),
                            romLang.equals("pt") ? "firered_ptbr.gba" : "firered_" + romLang + ".gba");
                    // Creates idioma/ first, since copy opens the target directly.
                    kept.getParentFile().mkdirs();
                    try { copy(src, kept); } catch (Exception ignored) { }
                }
            } else if (romLang == null) {
                // A second FireRed whose language is not known.
                return new Verdict(false, code.equals("BPRS")
                        ? Page.t(lang, "esOfficial") : Page.t(lang, "whichLang"));
            } else {
                // idioma/firered_<xx>.gba, alongside the game already placed.
                File dir = new File(saveDir, "idioma"); dir.mkdirs();
                // Portuguese is stored as firered_ptbr.gba; es, fr and it use their code, for
                // example firered_es.gba.
                dst = new File(dir, romLang.equals("pt") ? "firered_ptbr.gba"
                        : "firered_" + romLang + ".gba");
                // Example: with romLang es the answer is the okLang text followed by " (ES)".
                okText = Page.t(lang, "okLang") + " (" + romLang.toUpperCase(Locale.ROOT) + ")";
            }
            return moveInto(src, dst, move, okText);
        }
        // 1 and 2 MiB images need one of two title prefixes before being kept under an inbox_
        // name.
        if (!isPokemonGb(src)) return new Verdict(false, Page.t(lang, "notRom"));
        // The extension follows the size, not the uploaded name.
        return placeOther(src, sha, sz == GB_SIZE ? "gb" : "gbc", move);
    }

    /**
     * Reads 64 KiB at a time until read returns 0 or -1, replacing any existing dst.
     */
    private static void copy(File src, File dst) throws IOException {
        try (FileInputStream in = new FileInputStream(src);
             FileOutputStream out = new FileOutputStream(dst)) {
            byte[] b = new byte[65536]; int n;
            while ((n = in.read(b)) > 0) out.write(b, 0, n);
        }
    }

    /** Renames through a temporary, so that a placed file is only ever whole. */
    private Verdict moveInto(File src, File dst, boolean move, String okText) throws IOException {
        // The temporary sits next to dst, so the last rename stays within one directory and dst
        // never appears half-written.
        File tmp = new File(dst.getPath() + ".part");
        // When moving, a rename is tried first and a copy follows only if it fails; the source is
        // then left for place to delete. Scans copy, so files in shared storage stay where they
        // are.
        if (move) { if (!src.renameTo(tmp)) copy(src, tmp); } else copy(src, tmp);
        // Removed first so an existing file does not block renameTo; until the rename finishes no
        // file is at dst.
        dst.delete();
        // A failed rename deletes the temporary and is reported with the noSpace text.
        if (!tmp.renameTo(dst)) {
            tmp.delete();
            return new Verdict(false, Page.t(lang, "noSpace"));
        }
        Log.d(TAG, "placed " + dst);
        return new Verdict(true, okText);
    }

    /**
     * Places one file and records the outcome in state and msg. Synchronized so an upload and a
     * storage scan never place at once and their status updates do not mix; move is true for
     * uploads, whose source is consumed, and false for scans, whose source is copied.
     */
    private Verdict place(File src, String sha, String name, String hint, boolean move) {
        Verdict v;
        synchronized (this) {
            String before = state;
            // Only uploads show checking while the file is moved into place.
            if (move) {
                state = "checking";
                writeStatus();
            }
            try {
                v = placeUnchecked(src, sha, name, hint, move);
            } catch (Exception e) {
                Log.w(TAG, "place", e);
                v = new Verdict(false, Page.t(lang, "notRom"));
            }
            // An uploaded temporary is deleted even when refused, so a refused upload cannot be
            // resumed.
            if (move && src.exists()) src.delete();
            if (v.ok && move) lastPlacedAt = System.currentTimeMillis();
            // A refused scanned file leaves state and msg as they were, so unrelated files in
            // storage show no error.
            if (!v.ok && !move) {
                state = before;
            } else {
                state = v.ok ? "accepted" : "error";
                msg = v.text;
            }
            writeStatus();
        }
        return v;
    }

    /**
     * Reads 16 bytes at 0x134 and accepts either of two title prefixes; callers only pass 1 or 2
     * MiB files, so the read never runs short.
     */
    private static boolean isPokemonGb(File f) throws IOException {
        byte[] title = new byte[16];
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            raf.seek(0x134);
            raf.readFully(title);
        }
        String t = new String(title, 0, 16, "ISO-8859-1");
        return t.startsWith("POKEMON") || t.startsWith("PM_CRYSTAL");
    }

    /**
     * Pre-filter for scanStorage from name and size alone: .gba must be 16 MiB, .gb and .gbc
     * either 1 or 2 MiB, and the extension is case-insensitive. Example: GAME.GBC of 1 MiB passes,
     * a 16 MiB .gb does not.
     */
    static boolean isRomCandidate(String name, long size) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".gba")) return size == ROM_SIZE;
        if (n.endsWith(".gbc")) return size == GBC_SIZE || size == GB_SIZE;
        if (n.endsWith(".gb")) return size == GB_SIZE || size == GBC_SIZE;
        return false;
    }

    /**
     * Order: a hint of pt, es, fr or it wins; codes BPRF and BPRI give fr and it; any other code
     * except BPRE gives null; for BPRE the lowercase file name is matched, Portuguese patterns
     * before Spanish. Example: "game pt-br.gba" gives pt, "game_es.gba" es, "game.gba" null.
     */
    private static String languageOf(String code, String name, String hint) {
        if (hint != null && (hint.equals("pt") || hint.equals("es") || hint.equals("fr") || hint.equals("it")))
            return hint;
        if (code.equals("BPRF")) return "fr";
        if (code.equals("BPRI")) return "it";
        if (!code.equals("BPRE")) return null;
        // The English code is shared by fan translations: the file name tells.
        String n = name == null ? "" : name.toLowerCase(Locale.ROOT);
        if (n.matches(".*(pt[-_ ]?br|ptbr|portug|brasil|brazil|_pt\\b|\\bpt\\b|-pt\\.).*")) return "pt";
        if (n.matches(".*(espa|spanish|\\bes\\b|_es\\b|-es\\.|castell).*")) return "es";
        return null;
    }

    /**
     * Result of an upload or a placement. ok with text is the answer; retry with have asks the
     * sender to continue from that byte; busy marks an answer given because another transfer held
     * the inbox.
     */
    static final class Verdict {
        final boolean ok;
        boolean retry, busy;
        final String text;
        /** For a {@code retry}: how much of the file the receiver already has. */
        long have;

        Verdict(boolean ok, String text) { this.ok = ok; this.text = text; }

        /**
         * A retry is never ok; have is the number of bytes the sender may skip.
         */
        static Verdict retry(String text, long have) {
            Verdict v = new Verdict(false, text); v.retry = true; v.have = have; return v;
        }

        byte[] json() {
            return jsonText().getBytes(StandardCharsets.UTF_8);
        }

        /**
         * Example: a retry gives {"ok":false,"msg":"…","retry":true,"have":524288}; jesc escapes
         * backslash and double quote in the text.
         */
        String jsonText() {
            return "{\"ok\":" + ok + ",\"msg\":\"" + jesc(text) + "\""
                    + (retry ? ",\"retry\":true,\"have\":" + have : "") + "}";
        }
    }

    /**
     * Takes the answer language from the default locale once, so later locale changes are not
     * seen. Deleting both files means the activity sees no status and the inbox no control until
     * each side writes anew.
     */
    RomInbox(Activity activity, File filesDir) {
        this.activity = activity;
        this.ctlFile = new File(filesDir, "rom_inbox_ctl.txt");
        this.statusFile = new File(filesDir, "rom_inbox_status.txt");
        lang = Locale.getDefault().getLanguage();
        ctlFile.delete();
        statusFile.delete();
    }

    /**
     * Callers hold busy or run inside receive, which runs under busy, so upload.tmp is not being
     * written elsewhere.
     */
    private void clearPart() {
        partName = null; partSize = 0;
        if (saveDir != null) new File(new File(saveDir, ".inbox"), "upload.tmp").delete();
    }

    /**
     * The checks without the lock come first so most ticks return quickly; compareAndSet then
     * makes sure no receive started in between. Example: a part last written 180 s ago with busy
     * free is deleted, and a receiving state turns into error with the cut text.
     */
    private void dropStalePart() {
        if (partName == null || busy.get() || System.currentTimeMillis() - partAt < PART_MS) return;
        if (!busy.compareAndSet(false, true)) return;
        try {
            clearPart();
            if (state.equals("receiving")) {
                state = "error";
                msg = Page.t(lang, "cut");
            }
        } finally {
            busy.set(false);
        }
    }

    /**
     * Runs on the UI thread: first the per-app all-files screen, then the general one; if both
     * throw, msg carries an adb command for granting the right by hand.
     */
    private void askAllFilesAccess() {
        final String pkg = activity.getPackageName();
        activity.runOnUiThread(() -> {
            try {
                activity.startActivity(new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION",
                        Uri.parse("package:" + pkg)));
            } catch (Exception e) {
                try {
                    activity.startActivity(new Intent("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION"));
                } catch (Exception e1) {
                    msg = "adb shell appops set " + pkg + " MANAGE_EXTERNAL_STORAGE allow";
                }
            }
        });
    }

    /**
     * Reported in every status as perm=1 or perm=0.
     */
    private boolean hasAllFiles() {
        return Environment.isExternalStorageManager();
    }

    /**
     * Returns {ssid, passphrase} for the join QR, or null when no SSID can be read or anything
     * throws. The SSID comes from getWifiSsid on API 33 and later, else from the deprecated
     * getSsid; surrounding quotes are removed, so "\"Net\"" becomes Net. A null passphrase becomes
     * "".
     */
    private static String[] credentials(WifiManager.LocalOnlyHotspotReservation r) {
        try {
            SoftApConfiguration c = r.getSoftApConfiguration();
            String ssid = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && c.getWifiSsid() != null)
                ssid = c.getWifiSsid().toString();
            if (ssid == null) {
                ssid = legacySsid(c);
            }
            // The SSID may come back quoted.
            if (ssid != null && ssid.length() > 1
                    && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }
            if (ssid == null) return null;
            String pass = c.getPassphrase();
            return new String[]{ssid, pass != null ? pass : ""};
        } catch (Exception e) { return null; }
    }

    @SuppressWarnings("deprecation")
    private static String legacySsid(SoftApConfiguration c) {
        return c.getSsid();
    }

    /** Escapes the characters that are special in a WIFI: QR payload. */
    private static String wifiEsc(String s) {
        // Example: a;b becomes a\;b, and a single backslash is doubled.
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if ("\\;,:\"".indexOf(c) >= 0) sb.append('\\');
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Clearing announcedUrl makes the next tick announce the current URL to the new link.
     */
    private void ensureLink() {
        if (link != null) return;
        link = new RomLink(activity, this);
        link.start();
        announcedUrl = null;
    }

    /** Listens on the first free port from 8080 to 8090. */
    private void ensureServer() {
        // Binds at most once per serving period; stopAll closes and clears server.
        if (server != null) return;
        // Stops at the first port that binds; if all eleven fail, server stays null and the next
        // tick tries again.
        for (int p = 8080; p <= 8090 && server == null; p++) {
            try {
                ServerSocket s = new ServerSocket();
                s.setReuseAddress(true);
                s.bind(new InetSocketAddress(p));
                server = s;
                port = p;
            } catch (IOException ignored) { }
        }
        if (server == null) return;
        // The accept thread keeps its own socket, so closing it in stopAll ends this thread even
        // after a new server is bound.
        final ServerSocket listener = server;
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                // accept throws once the socket is closed, and the loop then sees isClosed and
                // ends.
                while (!listener.isClosed()) {
                    try {
                        final Socket sock = listener.accept();
                        // A stalled sender is cut after 20 s without data; receive treats that
                        // like a short body and offers a resume.
                        sock.setSoTimeout(20_000);
                        // One thread per connection: a connection that is open
                        // and not sending holds up nothing else.
                        Thread w = new Thread(new Runnable() {
                            @Override public void run() {
                                try { handle(sock); }
                                catch (Exception e) { Log.w(TAG, "request", e); }
                                finally { try { sock.close(); } catch (IOException ignored) { } }
                            }
                        }, "rom-inbox-request");
                        w.setDaemon(true);
                        w.start();
                    } catch (IOException ignored) { }
                }
            }
        }, "rom-inbox-http");
        t.setDaemon(true);
        t.start();
        Log.d(TAG, "listening on " + port);
    }

    /**
     * Registers one Wi-Fi request and keeps ip and wifi current through its callback; after a
     * failure it waits until wifiRetryAt.
     */
    private void ensureWifi() {
        if (wifiCallback != null) return;
        if (System.currentTimeMillis() < wifiRetryAt) return;
        if (cm == null) cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return;
        wifi = "starting";
        // Any Wi-Fi, including one without internet access.
        NetworkRequest req = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        wifiCallback = new ConnectivityManager.NetworkCallback() {
            // If the link properties give no usable IPv4, the wlan0 interface is asked directly.
            @Override public void onAvailable(Network n) {
                String a = ipv4(cm.getLinkProperties(n));
                if (a == null) a = wlanIp();
                ip = a;
                wifi = a != null ? "on" : "starting";
            }
            @Override public void onLinkPropertiesChanged(Network n, LinkProperties lp) {
                String a = ipv4(lp);
                ip = a;
                wifi = a != null ? "on" : "starting";
            }
            @Override public void onLost(Network n) { ip = null; wifi = "starting"; }
            // Called after the 30 s request timeout: the callback is dropped and the request tried
            // again no sooner than 20 s later.
            @Override public void onUnavailable() {
                ip = null; wifi = "none";
                wifiCallback = null; wifiRetryAt = System.currentTimeMillis() + 20_000;
            }
        };
        // A Wi-Fi that is already connected is used right away.
        String current = currentWifiIp(cm);
        if (current != null) { ip = current; wifi = "on"; }
        try {
            cm.requestNetwork(req, wifiCallback, 30_000);
        } catch (Exception e) {
            Log.w(TAG, "requestNetwork", e);
            wifiCallback = null; wifi = "none";
            wifiRetryAt = System.currentTimeMillis() + 20_000;
        }
    }

    /**
     * Returns the first usable IPv4 address of any Wi-Fi network, or null; errors are logged and
     * treated as none.
     */
    private static String currentWifiIp(ConnectivityManager cm) {
        try {
            for (Network n : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    String a = ipv4(cm.getLinkProperties(n));
                    if (a != null) return a;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "getAllNetworks", e);
        }
        return null;
    }

    private static String ipv4(LinkProperties lp) {
        if (lp == null) return null;
        for (LinkAddress la : lp.getLinkAddresses()) {
            InetAddress a = la.getAddress();
            if (a instanceof Inet4Address && !a.isLoopbackAddress() && !a.isLinkLocalAddress())
                return a.getHostAddress();
        }
        return null;
    }

    /**
     * Same address rule as ipv4, read from the wlan0 interface when it is up; any error gives
     * null.
     */
    private static String wlanIp() {
        try {
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            if (wlan != null && wlan.isUp()) {
                for (InetAddress a : Collections.list(wlan.getInetAddresses())) {
                    if (a instanceof Inet4Address && !a.isLoopbackAddress() && !a.isLinkLocalAddress())
                        return a.getHostAddress();
                }
            }
        } catch (Exception ignored) { }
        return null;
    }

    /** The address of this device on its own hotspot: an interface named like a
     *  soft AP wins; otherwise the first wlan address that is not the Wi-Fi
     *  client's. */
    private static String apIp(String wifiIp) {
        String fallback = null;
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                String name = ni.getName();
                boolean ap = name.startsWith("ap") || name.startsWith("swlan") || name.startsWith("softap");
                if (!ap && !name.startsWith("wlan")) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (!(a instanceof Inet4Address) || a.isLoopbackAddress()) continue;
                    String host = a.getHostAddress();
                    if (ap) return host;
                    if (fallback == null && !host.equals(wifiIp)) fallback = host;
                }
            }
        } catch (Exception ignored) { }
        return fallback;
    }

    /**
     * Asks for a 1×1 matrix with no margin, so the writer returns its natural module count.
     * Returns {size, bits}, for example {"21", 441 chars of 0 and 1}, or null on failure.
     */
    private static String[] qrRows(String text) {
        try {
            Map<EncodeHintType, Object> h = new EnumMap<>(EncodeHintType.class);
            h.put(EncodeHintType.MARGIN, 0);
            h.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
            h.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 1, 1, h);
            int s = m.getWidth();
            StringBuilder sb = new StringBuilder(s * s);
            for (int y = 0; y < s; y++) for (int x = 0; x < s; x++) sb.append(m.get(x, y) ? '1' : '0');
            return new String[]{Integer.toString(s), sb.toString()};
        } catch (Exception e) {
            Log.w(TAG, "qr", e);
            return null;
        }
    }

    /**
     * Returns the first value for name, URL-decoded, or "" when there is no query, no such key or
     * a bad escape. Example: ("/x?a=1&name=b%20c", "name") gives "b c".
     */
    static String queryParam(String path, String name) {
        int q = path.indexOf('?');
        if (q < 0) return "";
        for (String kv : path.substring(q + 1).split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0 && kv.substring(0, eq).equals(name)) {
                try { return URLDecoder.decode(kv.substring(eq + 1), "UTF-8"); }
                catch (Exception e) { return ""; }
            }
        }
        return "";
    }

    /**
     * Applies the control file on each tick; when the file is missing nothing changes. Keys absent
     * from an existing file turn want and hotspot off and leave saveDir as it was.
     */
    private void readCtl() {
        String t = readSmall(ctlFile);
        if (t == null) return;
        boolean w = false, hs = false; File s = null; int p = 0;
        for (String line : t.split("\n")) {
            int eq = line.indexOf('='); if (eq < 0) continue;
            String k = line.substring(0, eq).trim(), v = line.substring(eq + 1).trim();
            if (k.equals("want")) w = v.equals("1");
            else if (k.equals("done")) done = v.equals("1");
            else if (k.equals("hotspot")) hs = v.equals("1");
            else if (k.equals("save") && !v.isEmpty()) s = new File(v);
            else if (k.equals("perm")) { p = 0; try { p = Integer.parseInt(v); } catch (NumberFormatException ignored) { } }
        }
        want = w;
        if (s != null) saveDir = s;
        // perm acts as a counter: the settings screen opens only when it grows, so perm=1 twice
        // opens it once and perm=2 opens it again.
        if (p > permAsked) {
            permAsked = p;
            askAllFilesAccess();
        }
        // Only a change of the hotspot flag acts: a start is posted to the main thread when want
        // is also set, and any other change stops the hotspot.
        if (hs != hotspotCtl) {
            hotspotCtl = hs;
            if (hs && w) mainHandler.post(() -> startHotspot());
            else stopHotspot();
        }
    }

    /**
     * One read of at most 8 KiB; an empty file gives "" and a read error null.
     */
    private static String readSmall(File f) {
        if (!f.exists()) return null;
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] b = new byte[(int) Math.min(f.length(), 8192)];
            int n = in.read(b);
            return n <= 0 ? "" : new String(b, 0, n, "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    /** Reads the request head up to the blank line, at most 16 KiB. */
    private static String readHead(InputStream in) throws IOException {
        // matched counts how much of \r\n\r\n has been seen: \r at 0 or 2 and \n at 1 or 3 advance
        // it, a stray \r restarts it at 1, anything else at 0. Returns null at end of stream or
        // after 16 KiB without a blank line.
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int matched = 0;
        while (buf.size() < 16384) {
            int b = in.read();
            if (b < 0) return null;
            buf.write(b);
            if ((matched == 0 || matched == 2) && b == '\r') matched++;
            else if ((matched == 1 || matched == 3) && b == '\n') matched++;
            else matched = b == '\r' ? 1 : 0;
            if (matched == 4) return buf.toString("ISO-8859-1");
        }
        return null;
    }

    /**
     * Null, blank or non-numeric text gives 0, which callers treat as missing.
     */
    private static long parseLong(String s) {
        if (s == null) return 0;
        try { return Long.parseLong(s.trim()); } catch (NumberFormatException e) { return 0; }
    }

    /**
     * Serves one request per connection: the upload page, status JSON, /have and POST /upload;
     * anything else gets 404. Only POST /upload reads a body, through accept.
     */
    private void handle(Socket sock) throws IOException {
        BufferedInputStream in = new BufferedInputStream(sock.getInputStream(), 65536);
        OutputStream out = sock.getOutputStream();
        String head = readHead(in);
        if (head == null) return;
        String[] lines = head.split("\r\n");
        String[] req = lines[0].split(" ");
        if (req.length < 2) return;
        String method = req[0];
        String path = req[1];
        long clen = -1;
        // The last Content-Length header wins; an unparsable one leaves -1, which makes an upload
        // fail the size check.
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0 && lines[i].substring(0, colon).trim().equalsIgnoreCase("content-length")) {
                clen = -1;
                try { clen = Long.parseLong(lines[i].substring(colon + 1).trim()); }
                catch (NumberFormatException ignored) { }
            }
        }
        Map<String, String> query = new HashMap<>();
        int qm = path.indexOf('?');
        if (qm >= 0) {
            String bare = path.substring(0, qm);
            for (String kv : path.substring(qm + 1).split("&")) {
                int eq = kv.indexOf('=');
                // A bad percent escape throws here and ends the connection without an answer.
                if (eq > 0) query.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
            }
            path = bare;
        }
        if (method.equals("GET") && (path.equals("/") || path.equals("/index.html"))) {
            send(out, 200, "text/html; charset=utf-8", Page.html(lang).getBytes("UTF-8"));
        } else if (method.equals("GET") && path.equals("/status")) {
            send(out, 200, "application/json", statusJson());
        } else if (method.equals("GET") && path.equals("/have")) {
            send(out, 200, "application/json",
                    ("{\"have\":" + have(query.get("name"), parseLong(query.get("size"))) + "}").getBytes("UTF-8"));
        } else if (method.equals("POST") && path.equals("/upload")) {
            long size = parseLong(query.get("size"));
            long pos = parseLong(query.get("pos"));
            // Without a size the body is the whole file.
            if (size <= 0) { pos = 0; size = clen; }
            if (!serving()) {
                send(out, 409, "application/json", json(false, Page.t(lang, "notNeeded")));
            } else if (clen >= 0 && size > 0 && size <= MAX_UPLOAD && pos >= 0 && pos + clen == size) {
                // A batch query turns off the interactive answer, which changes the whichLang text
                // in accept.
                boolean interactive = !query.containsKey("batch");
                Verdict v = accept(in, clen, size, pos, query.get("name"), query.get("lang"), false, interactive);
                // A busy answer without a retry gets 409; a busy retry and every other answer get
                // 200.
                send(out, !v.busy || v.retry ? 200 : 409, "application/json", v.json());
            } else {
                send(out, 413, "application/json", json(false, Page.t(lang, "notRom")));
            }
        } else if (method.equals("GET") && path.equals("/favicon.ico")) {
            send(out, 204, "text/plain", new byte[0]);
        } else {
            send(out, 404, "text/plain", "not found".getBytes("UTF-8"));
        }
    }

    /**
     * Writes the body into .inbox/upload.tmp from pos, then hashes and places the file once all
     * size bytes are there. Called only from accept while busy is held.
     */
    private Verdict receive(InputStream in, long clen, long size, long pos, String name, String hint)
            throws IOException, NoSuchAlgorithmException {
        File inbox = new File(saveDir, ".inbox");
        //noinspection ResultOfMethodCallIgnored
        inbox.mkdirs();
        File tmp = new File(inbox, "upload.tmp");

        // A resume must continue the part that is kept, or the sender is told
        // where to start again.
        if (pos > 0 && (!name.equals(partName) || size != partSize || tmp.length() < pos))
            return Verdict.retry(Page.t(lang, "resume"), have(name, size));
        // pos 0 discards whatever part was kept, even one of another name.
        if (pos == 0) clearPart();
        partName = name; partSize = size; partAt = System.currentTimeMillis();
        state = "receiving";
        // Example: pos 8 MiB of 16 MiB starts the progress at 50.
        progress = (int) (pos * 100 / size);
        msg = "";
        writeStatus();

        long got = pos;
        try (RandomAccessFile raf = new RandomAccessFile(tmp, "rw")) {
            // Cuts off bytes past pos kept from an earlier attempt, so the file grows only from
            // what this body sends.
            raf.setLength(pos);
            raf.seek(pos);
            byte[] buf = new byte[65536];
            long lastSave = 0;
            while (got < size) {
                // Never reads past size, so bytes beyond it on the socket are left unread.
                int n = in.read(buf, 0, (int) Math.min(buf.length, size - got));
                if (n < 0) break;
                raf.write(buf, 0, n);
                got += n;
                partAt = System.currentTimeMillis();
                progress = (int) (got * 100 / size);
                // The status file is rewritten at most about every 300 ms during a transfer.
                if (partAt - lastSave > 300) {
                    lastSave = partAt;
                    writeStatus();
                }
            }
        } catch (IOException ignored) {
            // A cut connection is answered like a short body below.
        }
        // End of stream or a socket error before size: the bytes written stay, and the answer
        // tells the sender how many.
        if (got < size) {
            // What arrived is kept; the sender resumes from it.
            msg = "";
            return Verdict.retry(Page.t(lang, "resume"), got);
        }
        // The part is forgotten before placing; place deletes upload.tmp whatever the result.
        progress = -1; partName = null; partSize = 0;
        String sha = sha1Of(tmp);
        return place(tmp, sha, name, hint, true);
    }

    /**
     * Unregisters the request, clears ip, and lets ensureWifi run again at once.
     */
    private void releaseWifi() {
        if (wifiCallback != null && cm != null) {
            try { cm.unregisterNetworkCallback(wifiCallback); } catch (Exception ignored) { }
        }
        wifiCallback = null;
        wifiRetryAt = 0;
        ip = null; wifi = "off";
    }

    /** Looks through shared storage for games copied there by other means. */
    private void scanStorage() {
        // Breadth-first walk from the shared storage root down to depth 6, skipping hidden
        // directories and the top-level Android one. It stops after 20000 entries or when want is
        // cleared.
        File root = Environment.getExternalStorageDirectory();
        if (root == null || saveDir == null) return;
        ArrayDeque<Object[]> q = new ArrayDeque<>();
        q.add(new Object[]{root, 0});
        int visits = 0;
        while (!q.isEmpty() && visits < 20000 && want) {
            Object[] e = q.poll();
            File dir = (File) e[0]; int depth = (Integer) e[1];
            File[] kids = dir.listFiles();
            if (kids == null) continue;
            for (File f : kids) {
                visits++;
                String name = f.getName();
                if (f.isDirectory()) {
                    if (depth < 6 && !name.startsWith(".")
                            && !(depth == 0 && name.equals("Android")))
                        q.add(new Object[]{f, depth + 1});
                    continue;
                }
                // The size check runs before hashing, so only candidates are read whole.
                if (!isRomCandidate(name, f.length())) continue;
                String key = f.getAbsolutePath();
                Long seenAt = seen.get(key);
                if (seenAt != null && seenAt == f.lastModified()) continue;
                seen.put(key, f.lastModified());
                try {
                    // Placed with move false, so the original in storage is copied and left.
                    Verdict v = place(f, sha1Of(f), name, null, false);
                    // msg names the path below the storage root.
                    if (v.ok) msg = v.text + ": " + key.replace(root.getAbsolutePath(), "");
                } catch (Exception ex) {
                    Log.w(TAG, "scan " + key, ex);
                }
            }
        }
    }

    /**
     * Streams the file through SHA-1 in 64 KiB reads and returns 40 lowercase hex chars.
     */
    private static String sha1Of(File f) throws IOException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] b = new byte[65536]; int n;
            while ((n = in.read(b)) > 0) md.update(b, 0, n);
        }
        return hex(md.digest());
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // b & 0xff keeps negative bytes from sign-extending, so 0xab prints as ab and not
        // ffffffab.
        for (byte b : bytes) sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return sb.toString();
    }

    /**
     * Writes a complete response and flushes; the reason phrase is OK for 200 and Error for any
     * other code, and Connection: close matches one request per connection.
     */
    private static void send(OutputStream out, int code, String type, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\n"
                + "Content-Type: " + type + "\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Cache-Control: no-store\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes("ISO-8859-1"));
        out.write(body);
        out.flush();
    }

    /**
     * Backslashes are escaped before quotes so the backslashes added for quotes are not doubled;
     * null gives "".
     */
    static String jesc(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Same shape as Verdict.jsonText without the retry fields; an encoding failure gives an empty
     * body.
     */
    private static byte[] json(boolean ok, String msg) {
        try { return ("{\"ok\":" + ok + ",\"msg\":\"" + jesc(msg) + "\"}").getBytes("UTF-8"); }
        catch (Exception e) { return new byte[0]; }
    }

    /**
     * Maps accepted to done, checking to receiving and waiting to idle; pct is progress when
     * known, 100 when done and 0 otherwise.
     */
    private byte[] statusJson() {
        String st = state;
        String s = st.equals("accepted") ? "done"
                : st.equals("error") ? "error"
                : st.equals("receiving") || st.equals("checking") ? "receiving"
                : "idle";
        return ("{\"state\":\"" + s + "\",\"pct\":" + (progress >= 0 ? progress : s.equals("done") ? 100 : 0)
                + ",\"msg\":\"" + jesc(msg) + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    /** Only a change restarts the keep-alive service. */
    private void keepAlive(boolean on) {
        // keepAlive starts null, so the first call always starts the service; true asks it to hold
        // the Wi-Fi lock, false to run without one.
        if (keepAlive != null && keepAlive == on) return;
        keepAlive = on;
        KeepAlive.start(activity, on);
    }

    /**
     * done overrides everything; a running transfer keeps serving even after want is cleared, and
     * lastPlacedAt > 0 means at least one upload was placed.
     */
    private boolean serving() {
        if (done) return false;
        if (want || busy.get()) return true;
        // For a while after the last game was placed.
        return lastPlacedAt > 0 && System.currentTimeMillis() - lastPlacedAt < GRACE_MS;
    }

    /**
     * API 33 and later gate the local-only hotspot on NEARBY_WIFI_DEVICES, earlier versions on
     * fine location.
     */
    private static String hotspotPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return "android.permission.NEARBY_WIFI_DEVICES";
        return "android.permission.ACCESS_FINE_LOCATION";
    }

    /**
     * Clears the request and counts the failure so the activity can show it.
     */
    private void hotspotFailed() {
        hotspotWanted = false;
        hotspot = "off";
        hotspotFails++;
        writeStatus();
    }

    /**
     * Runs on the main thread. It returns while a reservation is held or a request is pending, so
     * repeated posts start at most one hotspot.
     */
    private void startHotspot() {
        if (!serving()) return;
        if (reservation != null) return;        // already up
        if (hotspotWanted) return;              // asked, waiting for the system
        hotspotWanted = true;
        hotspot = "starting";
        String perm = hotspotPermission();
        // Without the permission the request stays marked as wanted until
        // onRequestPermissionsResult decides.
        if (activity.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
            // Continued in onRequestPermissionsResult.
            activity.requestPermissions(new String[]{perm}, PERMISSION_REQUEST);
            return;
        }
        WifiManager wm = (WifiManager) activity.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wm == null) { hotspotFailed(); return; }
        try {
            wm.startLocalOnlyHotspot(new WifiManager.LocalOnlyHotspotCallback() {
                @Override public void onStarted(WifiManager.LocalOnlyHotspotReservation res) {
                    // The hotspot may no longer be wanted by the time it starts.
                    if (!hotspotWanted || !serving()) {
                        res.close();
                        hotspot = "off";
                        return;
                    }
                    String qRows = null; int qSize = 0;
                    String[] cred = credentials(res);
                    if (cred != null) {
                        // Builds the WIFI: join payload; escaping keeps a ; in the SSID or
                        // passphrase from ending a field.
                        String[] q = qrRows("WIFI:T:WPA;S:" + wifiEsc(cred[0])
                                + ";P:" + wifiEsc(cred[1]) + ";;");
                        if (q != null) { qRows = q[1]; qSize = Integer.parseInt(q[0]); }
                    }
                    if (cred == null || qRows == null) {
                        // A hotspot with no join code is of no use.
                        res.close();
                        hotspotFailed();
                        return;
                    }
                    reservation = res;
                    hotspotSsid = cred[0];
                    joinSize = qSize; joinRows = qRows;
                    // ip is passed so the client address is not taken for the hotspot's own.
                    hotspotIp = apIp(ip);
                    hotspot = "on";
                    writeStatus();
                }
                @Override public void onStopped() {
                    Log.w(TAG, "LocalOnlyHotspot stopped by the system");
                    // Resets everything so a new request can be made.
                    reservation = null; hotspotWanted = false;
                    hotspotIp = null; joinRows = null;
                    hotspot = "off"; writeStatus();
                }
                @Override public void onFailed(int reason) {
                    Log.w(TAG, "LocalOnlyHotspot failed: " + reason);
                    reservation = null;
                    hotspotFailed();
                }
            }, mainHandler);
        } catch (Throwable t) {
            Log.w(TAG, "startLocalOnlyHotspot", t);
            hotspotFailed();
        }
    }

    private void stopHotspot() {
        hotspotWanted = false;
        // The field is cleared before close, so url() and later ticks stop using the reservation
        // at once; the status is written by the tick that follows.
        WifiManager.LocalOnlyHotspotReservation res = reservation;
        reservation = null;
        hotspotIp = null;
        joinRows = null;
        if (res != null) {
            try { res.close(); } catch (Exception ignored) { }
        }
        hotspot = "off";
    }

    /**
     * Tears down everything the serving ticks brought up. The part is deleted only when busy can
     * be taken, so a running receive keeps its file.
     */
    private void stopAll() {
        releaseWifi();
        noIpSince = 0;
        autoHotspotTried = false;
        // keepAlive goes back to null so the next serving period starts the service again.
        if (keepAlive != null) { keepAlive = null; KeepAlive.stop(activity); }
        if (server != null) { try { server.close(); } catch (IOException ignored) { } }
        server = null;
        if (this.link != null) { this.link.stop(); this.link = null; }
        stopHotspot();
        if (partName != null && busy.compareAndSet(false, true)) {
            try { clearPart(); } finally { busy.set(false); }
        }
        // A new serving period does not repeat an older final answer.
        doneName = null; doneVerdict = null;
        state = "idle";
    }

    /**
     * One step of the background loop; order matters: control first so serving() sees it, the
     * server before the URL is built, and the status last.
     */
    private void tick() {
        readCtl();
        if (!serving()) {
            stopAll();
        } else if (saveDir != null) {
            long now = System.currentTimeMillis();
            if (want) {
                everWanted = true;
                // waiting is entered only from idle, so accepted or error stays visible.
                if (state.equals("idle")) state = "waiting";
            }
            ensureServer();
            // On the hotspot the Wi-Fi request is released.
            boolean onHotspot = hotspotWanted || reservation != null;
            // While on the hotspot the Wi-Fi request is released, and the keep-alive is asked not
            // to hold the Wi-Fi lock.
            if (onHotspot) releaseWifi(); else ensureWifi();
            keepAlive(!onHotspot);
            // Example: want set, no hotspot and no ip at 0 s make noIpSince 0 s; at 10 s, with no
            // transfer running, the hotspot is started once.
            if (want && !onHotspot && ip == null) {
                if (noIpSince == 0) noIpSince = now;
            } else {
                noIpSince = 0;
            }
            if (noIpSince > 0 && !autoHotspotTried && !busy.get() && now - noIpSince >= AUTO_HOTSPOT_MS) {
                autoHotspotTried = true;
                Log.i(TAG, "No Wi-Fi address: starting the watch network");
                mainHandler.post(() -> startHotspot());
            }
            ensureLink();
            // The hotspot address is looked up again on each tick, since interfaces can come up
            // after onStarted.
            if (reservation != null) hotspotIp = apIp(ip);
            String u = url();
            if (link != null && !Objects.equals(u, announcedUrl)) {
                announcedUrl = u;
                link.announce();
            }
            long scanAt = System.currentTimeMillis();
            // Scans run every 4 s and only while want is set, not during the grace period.
            if (want && scanAt >= nextScan) {
                nextScan = scanAt + 4000;
                scanStorage();
            }
        }
        // Runs on every tick, serving or not, so a part left behind when busy blocked stopAll is
        // still dropped later.
        dropStalePart();
        writeStatus();
    }

    /**
     * Writes file.tmp and renames it over the file, so a reader sees either the old or the new
     * text; on a write error the file is left alone. If the rename fails the target is deleted and
     * the rename tried once more.
     */
    private static void writeAtomically(File file, byte[] data) {
        File tmp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp, false)) {
            out.write(data);
        } catch (IOException e) {
            return;
        }
        if (!tmp.renameTo(file)) {
            file.delete();
            tmp.renameTo(file);
        }
    }

    /** Writes the state for the activity; unchanged state is not rewritten. */
    private synchronized void writeStatus() {
        StringBuilder sb = new StringBuilder();
        sb.append("state=").append(want ? state : "idle").append('\n');
        sb.append("wifi=").append(wifi).append('\n');
        sb.append("perm=").append(hasAllFiles() ? "1" : "0").append('\n');
        sb.append("hotspot=").append(hotspot).append('\n');
        sb.append("hsfails=").append(hotspotFails).append('\n');
        if (progress >= 0) sb.append("progress=").append(progress).append('\n');
        if (!via.isEmpty()) sb.append("via=").append(via).append('\n');
        if (!msg.isEmpty()) sb.append("msg=").append(msg.replace('\n', ' ')).append('\n');
        String u = serving() ? url() : null;
        if (u != null) {
            // The QR is rebuilt only when the URL changes, not on every write.
            if (!u.equals(qrUrl)) {
                qrUrl = u;
                String[] q = qrRows(u);
                qrRows = q != null ? q[1] : null;
                qrSize = q != null ? Integer.parseInt(q[0]) : 0;
            }
            sb.append("url=").append(u).append('\n');
            if (qrRows != null) {
                sb.append("qrsize=").append(qrSize).append('\n');
                sb.append("qr=").append(qrRows).append('\n');
            }
        }
        // The join QR and SSID are written only while the hotspot is on.
        if ("on".equals(hotspot) && joinRows != null) {
            sb.append("ssid=").append(hotspotSsid == null ? "" : hotspotSsid.replace('\n', ' ')).append('\n');
            sb.append("jqrsize=").append(joinSize).append('\n');
            sb.append("jqr=").append(joinRows).append('\n');
        }
        String text = sb.toString();
        // Unchanged text is not rewritten, so frequent calls cost no file writes.
        if (text.equals(lastStatus)) return;
        lastStatus = text;
        writeAtomically(statusFile, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Entry for each upload, with bluetooth true marking transfers that do not come through
     * handle. It checks the request again, takes busy, answers a repeated final request from the
     * stored verdict, else calls receive; on every path busy is released and the status written.
     */
    Verdict accept(InputStream in, long clen, long size, long pos, String name, String hint,
                   boolean bluetooth, boolean interactive) {
        if (!serving() || saveDir == null) return new Verdict(false, Page.t(lang, "notNeeded"));
        // Same checks as handle, repeated for callers that do not go through it.
        if (size <= 0 || size > MAX_UPLOAD || pos < 0 || pos + clen != size)
            return new Verdict(false, Page.t(lang, "notRom"));
        String n = name == null ? "" : name;
        // While another transfer runs, a request for the part in flight gets a retry with what is
        // kept, and any other gets busy.
        if (!busy.compareAndSet(false, true)) {
            Verdict v = n.equals(partName)
                    ? Verdict.retry(Page.t(lang, "resume"), have(n, size))
                    : new Verdict(false, Page.t(lang, "busy"));
            v.busy = true;
            return v;
        }
        try {
            // A repeated final request for the game just placed.
            Verdict last = doneVerdict;
            // pos >= size together with pos + clen == size means an empty final request; example:
            // name a.gba, size 16 MiB, pos 16 MiB and no body get back the verdict that placed
            // a.gba.
            if (last != null && n.equals(doneName) && size == doneSize && pos >= size) return last;
            via = bluetooth ? "bt" : "wifi";
            Verdict v = receive(in, clen, size, pos, n, hint);
            if (v.retry) return v;
            if (v.ok) {
                doneName = n;
                doneSize = size;
                doneVerdict = v;
            }
            // For a non-interactive sender the whichLang answer is replaced by whichLangName,
            // which also becomes msg.
            if (!v.ok && !interactive && v.text.equals(Page.t(lang, "whichLang"))) {
                v = new Verdict(false, Page.t(lang, "whichLangName"));
                msg = v.text;
            }
            return v;
        } catch (Exception e) {
            Log.w(TAG, "receive", e);
            progress = -1;
            state = "error";
            msg = Page.t(lang, "cut");
            return new Verdict(false, msg);
        } finally {
            via = "";
            busy.set(false);
            writeStatus();
        }
    }

    /** How much of {@code name} the receiver already has. */
    long have(String name, long size) {
        // Returns upload.tmp's length when name is the part in flight, doneSize when it is the
        // last placed game, else 0. A size of 0 or less matches either record, and a null name is
        // treated as "".
        if (name == null) name = "";
        if (name.equals(partName) && (size <= 0 || size == partSize) && saveDir != null)
            return new File(new File(saveDir, ".inbox"), "upload.tmp").length();
        if (name.equals(doneName) && (size <= 0 || size == doneSize)) return doneSize;
        return 0;
    }

    boolean isBusy() { return busy.get(); }

    /**
     * Only a pending hotspot request reacts. On a grant hotspotWanted is cleared first, because
     * startHotspot returns at once while it is set.
     */
    void onRequestPermissionsResult(int requestCode, int[] results) {
        if (requestCode != PERMISSION_REQUEST || !hotspotWanted) return;
        if (results != null && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            hotspotWanted = false;
            startHotspot();
            return;
        }
        hotspotFailed();
    }

    /**
     * Loops for the life of the thread; a throwing tick is logged and the loop goes on. An
     * interrupt during the sleep stops everything and ends the thread.
     */
    @Override
    public void run() {
        while (true) {
            try {
                tick();
            } catch (Throwable t) {
                Log.w(TAG, "tick", t);
            }
            try {
                Thread.sleep(serving() ? 600 : 3000);
            } catch (InterruptedException e) {
                stopAll();
                return;
            }
        }
    }

    /**
     * A daemon thread, so it does not keep the process alive.
     */
    void start() {
        Thread t = new Thread(this, "rom-inbox");
        t.setDaemon(true);
        t.start();
    }

    String url() {
        String host = reservation != null && hotspotIp != null ? hotspotIp : ip;
        if (host != null && server != null) return "http://" + host + ":" + port;
        return null;
    }

    /** Foreground service that keeps the process, the CPU and (optionally) the
     *  Wi-Fi radio awake while a game may be arriving. */
    public static final class KeepAlive
            extends Service {
        private static final String CHANNEL = "rom_transfer";
        private static final int NOTIFICATION_ID = 1442;

        /** Held while the service runs, with a finite timeout (2h). */
        private PowerManager.WakeLock wake;

        /**
         * Notification title or body in six languages, English for any other.
         */
        private static String text(String lang, boolean title) {
            switch (lang) {
                case "es": return title ? "Envío del juego" : "Esperando el juego";
                case "fr": return title ? "Envoi du jeu" : "En attente du jeu";
                case "pt": return title ? "Envio do jogo" : "Aguardando o jogo";
                case "de": return title ? "Spiel senden" : "Warte auf das Spiel";
                case "it": return title ? "Invio del gioco" : "In attesa del gioco";
                case "ru": return title ? "Отправка игры" : "Ожидание игры";
                default: return title ? "Game transfer" : "Waiting for a game";
            }
        }

        /** Held while the service runs and the Wi-Fi is in use. */
        private WifiManager.WifiLock wifiLock;

        /**
         * The deprecated mode is kept in one method so the warning suppression covers only it.
         */
        @SuppressWarnings("deprecation")
        private static WifiManager.WifiLock newWifiLock(WifiManager wm) {
            return wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "firered:rom-transfer");
        }

        @Override
        public IBinder onBind(Intent intent) { return null; }

        /**
         * Releases both locks if they are held.
         */
        @Override
        public void onDestroy() {
            if (wake != null && wake.isHeld()) wake.release();
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
            wake = null; wifiLock = null;
            super.onDestroy();
        }

        /**
         * Each start recreates the channel and posts the foreground notification. The wake lock is
         * taken once per service instance, is not reference counted so one release frees it, and
         * times out after 2 h.
         */
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            String lang = Locale.getDefault().getLanguage();
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) {
                nm.createNotificationChannel(new NotificationChannel(
                        CHANNEL, text(lang, true), NotificationManager.IMPORTANCE_LOW));
            }
            Notification note = new Notification.Builder(this, CHANNEL)
                    .setSmallIcon(getApplicationInfo().icon)
                    .setContentTitle(text(lang, true))
                    .setContentText(text(lang, false))
                    .setOngoing(true)
                    .build();
            try {
                startForeground(NOTIFICATION_ID, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } catch (Exception e) {
                Log.w(TAG, "startForeground", e);
            }
            if (wake == null) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                if (pm != null) {
                    wake = pm.newWakeLock(
                            PowerManager.PARTIAL_WAKE_LOCK, "firered:rom-transfer");
                    wake.setReferenceCounted(false);
                    wake.acquire(2 * 60 * 60 * 1000L);
                }
            }
            // A restart with a null intent holds Wi-Fi; otherwise the wifiLock extra decides, and
            // false releases a lock already held.
            boolean holdWifi = intent == null || intent.getBooleanExtra("wifiLock", true);
            if (!holdWifi && wifiLock != null) {
                if (wifiLock.isHeld()) wifiLock.release();
                wifiLock = null;
            } else if (holdWifi && wifiLock == null) {
                WifiManager wm = (WifiManager) getApplicationContext()
                        .getSystemService(WIFI_SERVICE);
                if (wm != null) {
                    wifiLock = newWifiLock(wm);
                    wifiLock.setReferenceCounted(false);
                    wifiLock.acquire();
                }
            }
            // The system does not restart the service after killing it.
            return START_NOT_STICKY;
        }

        /**
         * Starting while already running delivers a new onStartCommand, which is how keepAlive
         * switches the Wi-Fi lock on or off.
         */
        static void start(Context ctx, boolean holdWifi) {
            try {
                ctx.startForegroundService(new Intent(ctx, KeepAlive.class).putExtra("wifiLock", holdWifi));
            } catch (Exception e) {
                Log.w(TAG, "KeepAlive start", e);
            }
        }

        /**
         * Errors are ignored.
         */
        static void stop(Context ctx) {
            try { ctx.stopService(new Intent(ctx, KeepAlive.class)); } catch (Exception ignored) { }
        }
    }
}
