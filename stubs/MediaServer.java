/*
 * MediaServer: a stand-in for the media service, its CDN, its classifier and its transcoder, so
 * the library can be tried and tested on one machine. It is not the real service: it was written
 * from what DefaultManageClient and AuthUtil send and read.
 *
 * Run as it is (JDK only): java stubs/MediaServer.java PORT AK SK [CDN_KEY]
 * PORT 0 picks a free port; the port is printed as the first line. It listens on loopback only
 * and keeps its files in a fresh temporary folder.
 *
 * Real: both signing schemes, files and folders on disk, fetch, serving files with auth_key.
 * Plain stand-ins: media encode (copies the input), snapshot (grabs nothing), scans (every item
 * that exists is labelled "normal").
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class MediaServer {

    static String ak, sk, cdnKey;
    static Path root;
    static final ExecutorService pool = Executors.newCachedThreadPool();
    /** "mediaEncode/<id>" or "snapshot/<id>" -> SUCCESS or FAILED */
    static final Map<String, String> tasks = new ConcurrentHashMap<>();
    static final List<String> feedbacks = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws Exception {
        ak = args[1];
        sk = args[2];
        cdnKey = args.length > 3 ? args[3] : null;
        root = Files.createTempDirectory("media-server");
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", MediaServer::handle);
        server.setExecutor(pool);
        server.start();
        System.out.println(server.getAddress().getPort());
    }

    static void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getRawPath();
            if (path.startsWith("/3.0/") || path.startsWith("/3.1/")) {
                api(x, path);
            } else {
                cdn(x, path);
            }
        } catch (Exception e) {
            error(x, 400, "InvalidParameter", e.toString());
        } finally {
            x.close();
        }
    }

    static void api(HttpExchange x, String path) throws Exception {
        byte[] body = x.getRequestBody().readAllBytes();
        String type = Objects.toString(x.getRequestHeaders().getFirst("Content-Type"), "");
        String date = x.getRequestHeaders().getFirst("Date");
        String query = x.getRequestURI().getRawQuery();
        String form = type.startsWith("application/x-www-form-urlencoded") ? new String(body, ISO_8859_1) : null;
        // every value sent, in order: a repeated name keeps all of them here
        List<String[]> pairs = new ArrayList<>();
        decode(query, UTF_8, pairs);
        decode(form, ISO_8859_1, pairs);
        if (type.startsWith("multipart/form-data")) {
            multipart(body, type, pairs);
        }
        Map<String, String> params = new TreeMap<>();
        for (String[] pair : pairs) {
            params.put(pair[0], pair[1]);
        }

        String signed;
        if (path.startsWith("/3.0/")) {
            StringBuilder sb = new StringBuilder("uri=" + path + "\ndate=" + date);
            params.forEach((k, v) -> sb.append('\n').append(k).append('=').append(v));
            signed = sb.toString();
        } else {
            signed = path + (query != null ? "?" + query : "") + "\n" + (form != null ? form : "") + "\n" + date;
        }
        String expected = "ACL_TOP " + Base64.getUrlEncoder().encodeToString((ak + ":" + hmacSha1(signed)).getBytes(UTF_8));
        if (date == null || !expected.equals(x.getRequestHeaders().getFirst("Authorization"))
                || path.startsWith("/3.0/") && !rfc822(date)) {
            error(x, 403, "InvalidSignature", "the signature does not match the request");
            return;
        }

        String[] seg = path.substring(1).split("/");
        String method = x.getRequestMethod();
        String host = "http://" + x.getRequestHeaders().getFirst("Host");
        boolean folder = seg[1].equals("folders");
        switch (seg[1]) {
        case "files":
        case "folders":
            if (seg.length == 2) {
                list(x, params, folder, host);
                return;
            }
            Path p = resource(seg[2]);
            boolean exists = folder ? Files.isDirectory(p) : Files.isRegularFile(p);
            if (seg.length == 4 && seg[3].equals("exists")) {
                reply(x, 200, obj("exists", exists ? 1 : 0));
            } else if (method.equals("POST") && folder) {
                Files.createDirectories(p);
                reply(x, 200, obj());
            } else if (!exists) {
                error(x, 404, "ResourceNotFound", "no such " + (folder ? "folder" : "file"));
            } else if (method.equals("DELETE")) {
                try (Stream<Path> all = Files.walk(p)) {
                    for (Path q : all.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                        Files.delete(q);
                    }
                }
                reply(x, 200, obj());
            } else {
                List<String> id = resourceId(seg[2]);
                reply(x, 200, fileEntry(id.get(1), p, host + "/" + id.get(0) + id.get(1) + "/" + id.get(2)));
            }
            return;
        case "fetch":
            String url = new String(Base64.getUrlDecoder().decode(seg[2]), UTF_8);
            Path to = resource(seg[4]);
            if (seg.length > 5) {
                pool.submit(() -> {
                    download(url, to);
                    return null;
                });
            } else {
                try {
                    download(url, to);
                } catch (IOException e) {
                    error(x, 400, "FetchFailed", "cannot read " + url + ": " + e);
                    return;
                }
            }
            reply(x, 200, obj());
            return;
        case "mediaEncode":
        case "snapshot":
            if (params.getOrDefault("input", "").isEmpty() || params.getOrDefault("output", "").isEmpty()) {
                error(x, 400, "MissingParameter", "input and output are required");
                return;
            }
            String taskId = UUID.randomUUID().toString();
            Path input = resource(params.get("input"));
            boolean done = Files.isRegularFile(input);
            if (done && seg[1].equals("mediaEncode")) {
                download(input.toUri().toString(), resource(params.get("output")));
            }
            tasks.put(seg[1] + "/" + taskId, done ? "SUCCESS" : "FAILED");
            reply(x, 200, obj("taskId", taskId));
            return;
        case "mediaEncodeResult":
        case "snapshotResult":
            String status = tasks.get(seg[1].replace("Result", "") + "/" + seg[2]);
            if (status == null) {
                error(x, 404, "ResourceNotFound", "no such task");
            } else if (seg[1].equals("snapshotResult") && status.equals("FAILED")) {
                error(x, 400, "TaskFailed", "the input does not exist");
            } else {
                reply(x, 200, obj("taskId", seg[2], "status", status));
            }
            return;
        case "scanPorn":
        case "scanAdvertising":
            List<Object> result = new ArrayList<>();
            boolean urls = params.containsKey("url");
            for (String item : params.getOrDefault(urls ? "url" : "resourceId", "").split(";")) {
                if (!item.isEmpty()) {
                    boolean found = urls || Files.isRegularFile(resource(item));
                    result.add(obj("name", item, "label", found ? "normal" : "ResourceNotFound"));
                }
            }
            reply(x, 200, obj("result", result));
            return;
        case "feedback":
            int before = feedbacks.size();
            for (String[] pair : pairs) {
                if (pair[0].equals("feedback")) {
                    feedbacks.add(pair[1]);
                }
            }
            if (feedbacks.size() == before) {
                error(x, 400, "MissingParameter", "feedback is required");
            } else {
                reply(x, 200, obj("count", feedbacks.size() - before));
            }
            return;
        default:
            error(x, 404, "InvalidPath", "no such api: " + path);
        }
    }

    /** One page of the files or sub-folders of a folder, sorted by name, pages counted from 1. */
    static void list(HttpExchange x, Map<String, String> params, boolean folders, String host) throws IOException {
        String ns = params.get("namespace"), dir = params.get("dir");
        Path d = Path.of(root.toString(), ns + dir);
        if (!Files.isDirectory(d)) {
            error(x, 404, "ResourceNotFound", "no such folder");
            return;
        }
        int page = Integer.parseInt(params.get("currentPage")), size = Integer.parseInt(params.get("pageSize"));
        List<Path> all;
        try (Stream<Path> s = Files.list(d)) {
            all = s.filter(p -> folders ? Files.isDirectory(p) : Files.isRegularFile(p)).sorted().collect(Collectors.toList());
        }
        String parent = dir.endsWith("/") ? dir : dir + "/";
        List<Object> result = new ArrayList<>();
        for (Path p : all.subList(Math.min(all.size(), (page - 1) * size), Math.min(all.size(), page * size))) {
            String name = p.getFileName().toString();
            Map<String, Object> entry = fileEntry(dir, p, host + "/" + ns + parent + name);
            if (folders) {
                entry = obj("dir", dir, "path", parent + name, "name", name,
                        "createStamp", entry.get("createStamp"), "modifyStamp", entry.get("modifyStamp"));
            }
            result.add(entry);
        }
        reply(x, 200, obj("totalCount", all.size(), "result", result));
    }

    static Map<String, Object> fileEntry(String dir, Path p, String url) throws IOException {
        String name = p.getFileName().toString();
        String mime = URLConnection.guessContentTypeFromName(name);
        return obj("dir", dir, "name", name, "url", url, "mimeType", mime != null ? mime : "application/octet-stream",
                "size", Files.size(p),
                "createStamp", ((java.nio.file.attribute.FileTime) Files.getAttribute(p, "creationTime")).toMillis() / 1000,
                "modifyStamp", Files.getLastModifiedTime(p).toMillis() / 1000);
    }

    /** The CDN: a stored file by its path, with auth_key checked when started with CDN_KEY. */
    static void cdn(HttpExchange x, String path) throws Exception {
        if (cdnKey != null) {
            String query = Objects.toString(x.getRequestURI().getRawQuery(), "");
            Matcher m = Pattern.compile("(?:^|&)auth_key=(\\d+)-0-0-([0-9a-f]+)").matcher(query);
            if (!m.find() || Long.parseLong(m.group(1)) < System.currentTimeMillis() / 1000
                    || !m.group(2).equals(hex(MessageDigest.getInstance("MD5")
                            .digest((path + "-" + m.group(1) + "-0-0-" + cdnKey).getBytes(UTF_8))))) {
                error(x, 403, "AccessDenied", "missing, wrong or expired auth_key");
                return;
            }
        }
        Path p = Path.of(root.toString(), URLDecoder.decode(path.split("@")[0], UTF_8));
        if (!Files.isRegularFile(p)) {
            error(x, 404, "ResourceNotFound", "no such file");
            return;
        }
        x.sendResponseHeaders(200, Files.size(p));
        Files.copy(p, x.getResponseBody());
    }

    static void download(String url, Path to) throws IOException {
        try (InputStream in = URI.create(url).toURL().openStream()) {
            Files.createDirectories(to.getParent());
            Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** A resource id is URL-safe Base64 of the JSON array [namespace, dir, name]. */
    static List<String> resourceId(String id) {
        String json = new String(Base64.getUrlDecoder().decode(id), UTF_8);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            if (json.startsWith("null", i)) {
                out.add(null);
                i += 3;
            } else if (json.charAt(i) == '"') {
                StringBuilder sb = new StringBuilder();
                for (i++; json.charAt(i) != '"'; i++) {
                    char c = json.charAt(i);
                    if (c == '\\') {
                        c = json.charAt(++i);
                        if (c == 'u') {
                            c = (char) Integer.parseInt(json.substring(i + 1, i + 5), 16);
                            i += 4;
                        }
                    }
                    sb.append(c);
                }
                out.add(sb.toString());
            }
        }
        return out;
    }

    /** <root>/<namespace><dir>/<name>, or the folder itself when name is null. */
    static Path resource(String id) {
        List<String> l = resourceId(id);
        Path dir = Path.of(root.toString(), l.get(0) + l.get(1));
        return l.get(2) == null ? dir : dir.resolve(l.get(2));
    }

    static void decode(String text, Charset charset, List<String[]> pairs) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String kv : text.split("&")) {
            int eq = kv.indexOf('=');
            pairs.add(new String[] {URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), charset),
                    eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), charset)});
        }
    }

    /** The text parts of a multipart/form-data body. */
    static void multipart(byte[] body, String type, List<String[]> pairs) {
        String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+).*", "$1");
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(split < 0 ? "" : part.substring(0, split));
            if (name.find()) {
                String value = part.substring(split + 4, part.length() - 2);
                pairs.add(new String[] {name.group(1), new String(value.getBytes(ISO_8859_1), UTF_8)});
            }
        }
    }

    static boolean rfc822(String date) {
        try {
            DateTimeFormatter.RFC_1123_DATE_TIME.parse(date);
            return true;
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    static String hmacSha1(String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(sk.getBytes(UTF_8), "HmacSHA1"));
        return hex(mac.doFinal(text.getBytes(UTF_8)));
    }

    static String hex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static void error(HttpExchange x, int status, String code, String message) throws IOException {
        reply(x, status, obj("code", code, "message", message));
    }

    static void reply(HttpExchange x, int status, Map<String, Object> body) throws IOException {
        body.put("requestId", UUID.randomUUID().toString());
        byte[] bytes = json(body).getBytes(UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        x.sendResponseHeaders(status, bytes.length);
        x.getResponseBody().write(bytes);
    }

    static String json(Object o) {
        if (o instanceof Map) {
            return ((Map<?, ?>) o).entrySet().stream().map(e -> json(e.getKey()) + ":" + json(e.getValue()))
                    .collect(Collectors.joining(",", "{", "}"));
        }
        if (o instanceof List) {
            return ((List<?>) o).stream().map(MediaServer::json).collect(Collectors.joining(",", "[", "]"));
        }
        if (o instanceof String) {
            StringBuilder sb = new StringBuilder("\"");
            for (char c : ((String) o).toCharArray()) {
                sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            return sb.append('"').toString();
        }
        return String.valueOf(o);
    }
}
