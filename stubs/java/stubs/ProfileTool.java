/*
 * Runs one profile command: main hands the arguments and standard input to run, which switches on
 * the first argument and treats the second as the storage directory. Each command reads the
 * manifest through profiles and rewrites it through save. add gives a profile the id kind-hash of
 * its text and the lowest local port from 20000 that no stored profile uses. subscribe feeds each
 * supported line of a downloaded list to add. Any exception other than Failure is reported with
 * one generic message.
 */
package stubs;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the bundled profile tool (libprofiletool.so), run by JourneyScreen.tool through a
 * launcher the build writes. It keeps the profile storage that MainActivity.install checks:
 * DIR/profiles.json ({"profiles":[{id, name, kind, port, endpoint}]}) and one file a profile. Each
 * command prints its answer and exits 0; a failure prints one Russian message and exits 1.
 */
public final class ProfileTool {
    private static final String UNRECOGNISED = "Не удалось распознать профиль";

    static final class Failure extends Exception {
        Failure(String message) {
            super(message);
        }
    }

    public static void main(String[] args) {
        int code = 0;
        String output;
        try {
            output = run(args, System.in);
        } catch (Failure failure) {
            output = failure.getMessage();
            code = 1;
        } catch (Exception failure) {
            output = "Не удалось выполнить команду профилей";
            code = 1;
        }
        System.out.println(output);
        System.exit(code);
    }

    static String run(String[] args, InputStream input) throws Exception {
        File dir = new File(args[1]);
        switch (args[0]) {
            case "add":
                return Integer.toString(add(dir, read(input).trim()) ? 1 : 0);
            case "subscribe":
                return Integer.toString(subscribe(dir, read(input).trim()));
            case "qr":
                return qr(dir, args[2]);
            case "copy-json":
                return new String(Files.readAllBytes(file(dir, entry(dir, args[2])).toPath()), StandardCharsets.UTF_8);
            case "export":
                return export(dir, new File(args[2]), args);
            case "delete":
                return Integer.toString(delete(dir, args));
            case "preserve":
                return Integer.toString(preserve(dir, new File(args[2])));
            default:
                throw new Failure("Неизвестная команда профилей");
        }
    }

    private static String read(InputStream input) throws IOException {
        return new String(input.readAllBytes(), StandardCharsets.UTF_8);
    }

    static JSONArray profiles(File dir) throws Exception {
        File manifest = new File(dir, "profiles.json");
        if (!manifest.isFile()) return new JSONArray();
        return new JSONObject(new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8))
                .getJSONArray("profiles");
    }

    private static void save(File dir, JSONArray profiles) throws Exception {
        Files.write(new File(dir, "profiles.json").toPath(),
                new JSONObject().put("profiles", profiles).toString(2).getBytes(StandardCharsets.UTF_8));
    }

    static String suffix(String kind) {
        return kind.equals("amneziawg") ? ".conf" : kind.equals("trusttunnel") ? ".toml" : ".json";
    }

    private static File file(File dir, JSONObject entry) throws Exception {
        return new File(dir, entry.getString("id") + suffix(entry.getString("kind")));
    }

    private static JSONObject entry(File dir, String id) throws Exception {
        JSONArray profiles = profiles(dir);
        for (int index = 0; index < profiles.length(); index++) {
            if (profiles.getJSONObject(index).getString("id").equals(id)) return profiles.getJSONObject(index);
        }
        throw new Failure("Профиль не найден");
    }

    /** Adds one share link or JSON config; false when that profile is already there. */
    static boolean add(File dir, String text) throws Exception {
        String kind;
        String host;
        int port;
        String name;
        JSONObject content;
        if (text.startsWith("{")) {
            JSONObject config;
            try {
                config = new JSONObject(text);
            } catch (Exception notJson) {
                throw new Failure(UNRECOGNISED);
            }
            JSONObject settings = config.optJSONArray("outbounds") == null ? null
                    : config.getJSONArray("outbounds").optJSONObject(0).optJSONObject("settings");
            JSONArray servers = settings == null ? null
                    : settings.has("vnext") ? settings.optJSONArray("vnext") : settings.optJSONArray("servers");
            JSONObject server = servers == null ? null : servers.optJSONObject(0);
            if (server == null || server.optString("address").isEmpty() || server.optInt("port") < 1) {
                throw new Failure(UNRECOGNISED);
            }
            kind = "xray";
            host = server.getString("address");
            port = server.getInt("port");
            name = config.optString("remarks");
            content = config;
        } else {
            int colon = text.indexOf("://");
            kind = colon < 0 ? "" : kind(text.substring(0, colon).toLowerCase());
            if (kind.isEmpty()) throw new Failure(UNRECOGNISED);
            try {
                if (kind.equals("vmess")) {
                    JSONObject vmess = new JSONObject(new String(decode(text.substring(colon + 3)), StandardCharsets.UTF_8));
                    host = vmess.getString("add");
                    port = vmess.getInt("port");
                    name = vmess.optString("ps");
                } else {
                    URI uri = new URI(text);
                    name = uri.getRawFragment() == null ? ""
                            : URLDecoder.decode(uri.getRawFragment(), StandardCharsets.UTF_8);
                    if (uri.getPort() < 0 && kind.equals("shadowsocks")) {
                        // ss://BASE64(method:password@host:port)#name
                        String inner = new String(decode(uri.getRawAuthority()), StandardCharsets.UTF_8);
                        uri = new URI("ss://" + inner.substring(inner.lastIndexOf('@') + 1));
                    }
                    host = uri.getHost();
                    port = uri.getPort();
                }
            } catch (Exception malformed) {
                throw new Failure(UNRECOGNISED);
            }
            if (host == null || host.isEmpty() || port < 1 || port > 65535) {
                throw new Failure(UNRECOGNISED);
            }
            content = new JSONObject().put("link", text).put("server", host).put("port", port);
        }
        String endpoint = (host.contains(":") ? "[" + host + "]" : host) + ":" + port;
        String id = kind + "-" + hash(text);
        JSONArray profiles = profiles(dir);
        Set<Integer> ports = new HashSet<>();
        for (int index = 0; index < profiles.length(); index++) {
            if (profiles.getJSONObject(index).getString("id").equals(id)) return false;
            ports.add(profiles.getJSONObject(index).getInt("port"));
        }
        int local = 20000;
        while (ports.contains(local)) local++;
        JSONObject entry = new JSONObject().put("id", id).put("name", name.isEmpty() ? endpoint : name)
                .put("kind", kind).put("port", local).put("endpoint", endpoint);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new Failure("Не удалось сохранить профиль");
        Files.write(file(dir, entry).toPath(), content.toString(2).getBytes(StandardCharsets.UTF_8));
        save(dir, profiles.put(entry));
        return true;
    }

    /** The profile kind of a share link's scheme, or "" when it is not supported. */
    private static String kind(String scheme) {
        switch (scheme) {
            case "vless": return "vless";
            case "vmess": return "vmess";
            case "trojan": return "trojan";
            case "ss": return "shadowsocks";
            case "socks":
            case "socks5": return "socks";
            case "hysteria2":
            case "hy2": return "hysteria";
            default: return "";
        }
    }

    private static byte[] decode(String text) {
        String plain = text.replaceAll("\\s", "").replace('-', '+').replace('_', '/');
        return Base64.getMimeDecoder().decode(plain);
    }

    private static String hash(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (int index = 0; index < 5; index++) hex.append(String.format("%02x", digest[index]));
        return hex.toString();
    }

    /** Adds every supported link of the subscription at the URL; returns how many were new. */
    static int subscribe(File dir, String address) throws Exception {
        if (!address.matches("(?i)https?://\\S+")) throw new Failure("Не удалось загрузить подписку");
        String body;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            if (connection.getResponseCode() != 200) throw new IOException();
            try (InputStream input = connection.getInputStream()) {
                body = read(input).trim();
            }
        } catch (IOException unavailable) {
            throw new Failure("Не удалось загрузить подписку");
        }
        if (!body.contains("://")) {
            try {
                body = new String(decode(body), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException notBase64) {
                throw new Failure("В подписке нет поддерживаемых профилей");
            }
        }
        int supported = 0;
        int added = 0;
        for (String line : body.split("\\r?\\n")) {
            line = line.trim();
            int colon = line.indexOf("://");
            if (colon < 0 || kind(line.substring(0, colon).toLowerCase()).isEmpty()) continue;
            try {
                if (add(dir, line)) added++;
                supported++;
            } catch (Failure malformed) {
                // A broken line does not stop the rest of the subscription.
            }
        }
        if (supported == 0) throw new Failure("В подписке нет поддерживаемых профилей");
        return added;
    }

    /** Base64 of a PNG with the QR code of the profile's link, or of its JSON. */
    static String qr(File dir, String id) throws Exception {
        String text = new String(Files.readAllBytes(file(dir, entry(dir, id)).toPath()), StandardCharsets.UTF_8);
        try {
            text = new JSONObject(text).optString("link", text);
        } catch (Exception notJson) {
            // .conf and .toml profiles are encoded as they are.
        }
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 512, 512);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) image.setRGB(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }

    /** A flat ZIP of those profiles that MainActivity.install accepts back. */
    static String export(File dir, File zip, String[] args) throws Exception {
        JSONArray chosen = new JSONArray();
        for (int index = 3; index < args.length; index++) chosen.put(entry(dir, args[index]));
        try (ZipOutputStream output = new ZipOutputStream(new FileOutputStream(zip))) {
            output.putNextEntry(new ZipEntry("profiles.json"));
            output.write(new JSONObject().put("profiles", chosen).toString(2).getBytes(StandardCharsets.UTF_8));
            for (int index = 0; index < chosen.length(); index++) {
                JSONObject entry = chosen.getJSONObject(index);
                for (File member : new File[] {file(dir, entry), new File(dir, entry.getString("id") + ".pem")}) {
                    if (!member.isFile()) continue;
                    output.putNextEntry(new ZipEntry(member.getName()));
                    output.write(Files.readAllBytes(member.toPath()));
                }
            }
        }
        return Integer.toString(chosen.length());
    }

    static int delete(File dir, String[] args) throws Exception {
        Set<String> ids = new HashSet<>();
        for (int index = 2; index < args.length; index++) ids.add(args[index]);
        JSONArray profiles = profiles(dir);
        JSONArray kept = new JSONArray();
        int deleted = 0;
        for (int index = 0; index < profiles.length(); index++) {
            JSONObject entry = profiles.getJSONObject(index);
            if (!ids.contains(entry.getString("id"))) {
                kept.put(entry);
                continue;
            }
            file(dir, entry).delete();
            new File(dir, entry.getString("id") + ".pem").delete();
            deleted++;
        }
        if (kept.length() == 0) new File(dir, "profiles.json").delete();
        else save(dir, kept);
        return deleted;
    }

    /** Copies CURRENT's files of the profiles STAGING also holds, where STAGING lacks them. */
    static int preserve(File current, File staging) throws Exception {
        Set<String> held = new HashSet<>();
        JSONArray existing = profiles(current);
        for (int index = 0; index < existing.length(); index++) held.add(existing.getJSONObject(index).getString("id"));
        JSONArray incoming = profiles(staging);
        int copied = 0;
        for (int index = 0; index < incoming.length(); index++) {
            String id = incoming.getJSONObject(index).getString("id");
            if (!held.contains(id)) continue;
            for (String suffix : new String[] {".json", ".conf", ".toml", ".pem"}) {
                File source = new File(current, id + suffix);
                File target = new File(staging, id + suffix);
                if (source.isFile() && !target.exists()) {
                    Files.copy(source.toPath(), target.toPath());
                    copied++;
                }
            }
        }
        return copied;
    }
}
