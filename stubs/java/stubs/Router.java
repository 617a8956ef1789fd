package stubs;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the bundled router (librouter.so), run through a launcher the build writes. It lists
 * profiles for JourneyScreen.readCatalog, and in run mode checks which profile's server answers,
 * writes the health file TunnelService and JourneyScreen read, and serves SOCKS5 CONNECT on the
 * listen address, relaying directly: there is no engine behind it.
 */
public final class Router {
    public static void main(String[] args) throws Exception {
        Map<String, String> flags = new HashMap<>();
        for (int index = 0; index < args.length; index++) {
            boolean valued = index + 1 < args.length && !args[index + 1].startsWith("-");
            flags.put(args[index], valued ? args[++index] : "");
        }
        JSONArray profiles = ProfileTool.profiles(new File(flags.get("-config")).getParentFile());
        if (flags.containsKey("-list-profiles")) {
            JSONArray listing = new JSONArray();
            for (int index = 0; index < profiles.length(); index++) {
                JSONObject profile = profiles.getJSONObject(index);
                listing.put(new JSONObject().put("id", profile.getString("id"))
                        .put("name", profile.optString("name")).put("kind", profile.getString("kind"))
                        .put("endpoint", profile.optString("endpoint")));
            }
            System.out.println(listing);
            return;
        }
        List<JSONObject> candidates = candidates(profiles, flags);
        int interval = new JSONObject(flags.getOrDefault("-advanced", "{}")).optInt("interval", 15);
        File status = new File(flags.get("-status"));
        String secret = System.getenv("ROUTE_ANDROID_TUN_SESSION");
        String[] listen = flags.get("-listen").split(":");
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(listen[0]), Integer.parseInt(listen[1])));
        Thread checks = new Thread(() -> {
            while (true) {
                try {
                    check(candidates, status);
                    Thread.sleep(interval * 1000L);
                } catch (Exception stop) {
                    return;
                }
            }
        }, "health");
        checks.setDaemon(true);
        checks.start();
        while (true) {
            Socket client = server.accept();
            new Thread(() -> serve(client, secret), "socks").start();
        }
    }

    /** The -server profile then the -order ids, or the one -profile, or every profile. */
    static List<JSONObject> candidates(JSONArray profiles, Map<String, String> flags) throws Exception {
        Set<String> order = new LinkedHashSet<>();
        if (flags.containsKey("-server")) {
            for (int index = 0; index < profiles.length(); index++) {
                JSONObject profile = profiles.getJSONObject(index);
                if (profile.optString("endpoint").equals(flags.get("-server"))) order.add(profile.getString("id"));
            }
            order.addAll(Arrays.asList(flags.getOrDefault("-order", "").split(",")));
        } else if (flags.containsKey("-profile")) {
            order.add(flags.get("-profile"));
        } else {
            for (int index = 0; index < profiles.length(); index++) order.add(profiles.getJSONObject(index).getString("id"));
        }
        List<JSONObject> chosen = new ArrayList<>();
        for (String id : order) {
            for (int index = 0; index < profiles.length(); index++) {
                if (profiles.getJSONObject(index).getString("id").equals(id)) chosen.add(profiles.getJSONObject(index));
            }
        }
        return chosen;
    }

    /** Writes {"Active":[ID, ID, ID]} for the first candidate whose server answers. */
    static void check(List<JSONObject> candidates, File status) throws Exception {
        JSONArray active = new JSONArray();
        for (JSONObject profile : candidates) {
            String endpoint = profile.optString("endpoint");
            int colon = endpoint.lastIndexOf(':');
            if (colon < 0) continue;
            try (Socket probe = new Socket()) {
                probe.connect(new InetSocketAddress(endpoint.substring(0, colon).replaceAll("[\\[\\]]", ""),
                        Integer.parseInt(endpoint.substring(colon + 1))), 1500);
                // General traffic, Telegram and ChatGPT all take the same route here.
                String id = profile.getString("id");
                active.put(id).put(id).put(id);
                break;
            } catch (IOException | IllegalArgumentException unreachable) {
                // The next candidate is tried.
            }
        }
        File next = new File(status.getPath() + ".tmp");
        Files.write(next.toPath(), new JSONObject().put("Active", active).toString().getBytes(StandardCharsets.UTF_8));
        Files.move(next.toPath(), status.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** One SOCKS5 CONNECT, with username and password when the session has a secret. */
    static void serve(Socket client, String secret) {
        try (client) {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            if (in.readUnsignedByte() != 5) return;
            byte[] methods = new byte[in.readUnsignedByte()];
            in.readFully(methods);
            int method = secret == null ? 0 : 2;
            boolean offered = false;
            for (byte offer : methods) offered |= offer == method;
            out.write(new byte[] {5, (byte) (offered ? method : 0xFF)});
            if (!offered) return;
            if (method == 2) {
                in.readUnsignedByte();
                String user = text(in);
                String password = text(in);
                boolean allowed = user.equals("route") && password.equals(secret);
                out.write(new byte[] {1, (byte) (allowed ? 0 : 1)});
                if (!allowed) return;
            }
            in.readUnsignedByte();
            int command = in.readUnsignedByte();
            in.readUnsignedByte();
            int type = in.readUnsignedByte();
            String host;
            if (type == 3) {
                host = text(in);
            } else {
                byte[] address = new byte[type == 4 ? 16 : 4];
                in.readFully(address);
                host = InetAddress.getByAddress(address).getHostAddress();
            }
            int port = in.readUnsignedShort();
            Socket target;
            try {
                if (command != 1) throw new IOException("Only CONNECT");
                target = new Socket();
                target.connect(new InetSocketAddress(host, port), 10_000);
            } catch (IOException refused) {
                // Every failure to reach the target gets reply code 5 (connection refused), even a
                // timeout or an unreachable host, for which the SOCKS5 protocol has separate codes
                // (3 for network unreachable, 4 for host unreachable, 6 for TTL expired).
                out.write(new byte[] {5, (byte) (command != 1 ? 7 : 5), 0, 1, 0, 0, 0, 0, 0, 0});
                return;
            }
            out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
            try (target) {
                Thread upstream = new Thread(() -> pump(in, target), "socks-up");
                upstream.start();
                pump(target.getInputStream(), out);
                upstream.join();
            }
        } catch (Exception closed) {
            // The client went away.
        }
    }

    private static String text(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readUnsignedByte()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static void pump(InputStream from, Socket to) {
        try {
            pump(from, to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException closed) {
            // Either side went away.
        }
    }

    private static void pump(InputStream from, OutputStream to) throws IOException {
        byte[] buffer = new byte[8192];
        for (int read; (read = from.read(buffer)) != -1; ) {
            to.write(buffer, 0, read);
            to.flush();
        }
    }
}
