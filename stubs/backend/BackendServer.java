// Stand-in for the app's backend server, which cannot be had here: a small HTTP/1.1 server on
// 127.0.0.1 that keeps its data in memory (see Store). It is written on a plain ServerSocket
// because com.sun.net.httpserver rewrites response header names ("Set-Cookie" goes out as
// "Set-cookie"), and the app only stores a header named exactly "Set-Cookie".
package backend;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendServer {
    private static final int MAX_BODY = 32 << 20, MAX_HEAD = 64 << 10;
    private static final Pattern IMAGE = Pattern.compile("/images/(public|private|icons)/([A-Za-z0-9_]+)\\.webp");

    private final ServerSocket socket;
    private final ExecutorService pool;
    private final Thread acceptor;
    private final Store store = new Store();
    private volatile boolean running = true;

    private BackendServer(int port) throws IOException {
        socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-worker");
            t.setDaemon(true);
            return t;
        });
        acceptor = new Thread(this::acceptLoop, "backend-acceptor");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port). */
    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() { return socket.getLocalPort(); }

    public String url() { return "http://127.0.0.1:" + port() + "/"; }

    /** Stops accepting, closes the socket and ends the worker threads. */
    public void stop() {
        running = false;
        try { socket.close(); } catch (IOException ignored) { }
        pool.shutdownNow();
        try {
            acceptor.join(5000);
            pool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Test setup: signup collects no e-mail, so this gives an account the e-mail a reset checks. */
    public void setEmail(String name, String email) { store.setEmail(name, email); }

    /** Test check: the push token the account last sent (apiin/cx), or null; no endpoint reads it back. */
    public String token(String name) { return store.token(name); }

    public static void main(String[] args) throws InterruptedException {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.url());
        System.out.flush();
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        s.acceptor.join();
    }

    // ---------------------------------------------------------------- HTTP

    private void acceptLoop() {
        while (running) {
            try {
                Socket c = socket.accept();
                pool.execute(() -> serve(c));
            } catch (RejectedExecutionException | IOException e) {
                if (!running) return;
            }
        }
    }

    private static final class Request {
        String method, path;
        final Map<String, List<String>> headers = new HashMap<>();
        byte[] body = new byte[0];
        final Map<String, String> params = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        String header(String name) {
            List<String> v = headers.get(name.toLowerCase(Locale.ROOT));
            return v == null ? null : v.get(0);
        }
    }

    /** One request per connection; every reply says Connection: close. */
    private void serve(Socket c) {
        try (c) {
            c.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(c.getInputStream());
            OutputStream out = new BufferedOutputStream(c.getOutputStream());
            Request req;
            try {
                req = read(in, out);
                if (req == null) return;
            } catch (IllegalArgumentException e) {
                write(out, e.getMessage().startsWith("413") ? 413 : 400, "text/plain; charset=utf-8",
                        "Bad_Request".getBytes(StandardCharsets.UTF_8), null, false);
                return;
            }
            handle(req, out);
        } catch (IOException ignored) {
            // client went away
        }
    }

    private void handle(Request req, OutputStream out) throws IOException {
        boolean head = req.method.equals("HEAD");
        Matcher m = IMAGE.matcher(req.path);
        if (m.matches()) {
            if (!req.method.equals("GET") && !head) { plain(out, 405, "Method_Not_Allowed", null); return; }
            byte[] img = store.image(m.group(1), m.group(2));
            if (img == null) { plain(out, 404, "Not_Found", null); return; }
            write(out, 200, "image/webp", img, null, head);
            return;
        }
        String path = req.path.startsWith("/") ? req.path.substring(1) : req.path;
        if (!path.matches("api(in|out)/[a-z]{2}")) { plain(out, 404, "Not_Found", null); return; }
        if (!req.method.equals("POST")) { plain(out, 405, "Method_Not_Allowed", null); return; }
        try {
            parseBody(req);
        } catch (IllegalArgumentException e) {
            plain(out, 400, "Bad_Request", null);
            return;
        }
        Store.Reply r = store.api(path, sessionId(req), req.params, req.files);
        if (r == null) { plain(out, 404, "Not_Found", null); return; }
        String cookie = r.sid == null ? null : "sid=" + r.sid + "; Path=/";
        write(out, r.status, r.json ? "application/json; charset=utf-8" : "text/plain; charset=utf-8",
                r.body.getBytes(StandardCharsets.UTF_8), cookie, false);
    }

    private static void plain(OutputStream out, int status, String text, String cookie) throws IOException {
        write(out, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8), cookie, false);
    }

    private static void write(OutputStream out, int status, String type, byte[] body, String cookie, boolean head)
            throws IOException {
        String reason;
        switch (status) {
            case 200: reason = "OK"; break;
            case 400: reason = "Bad Request"; break;
            case 403: reason = "Forbidden"; break;
            case 404: reason = "Not Found"; break;
            case 405: reason = "Method Not Allowed"; break;
            case 413: reason = "Payload Too Large"; break;
            default: reason = "Status";
        }
        StringBuilder h = new StringBuilder("HTTP/1.1 ").append(status).append(' ').append(reason).append("\r\n")
                .append("Content-Type: ").append(type).append("\r\n")
                .append("Content-Length: ").append(body.length).append("\r\n");
        if (cookie != null) h.append("Set-Cookie: ").append(cookie).append("\r\n");
        h.append("Cache-Control: no-store\r\nConnection: close\r\n\r\n");
        out.write(h.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (!head) out.write(body);
        out.flush();
    }

    /** Reads the request line, headers and body; null when the connection closed first. */
    private static Request read(InputStream in, OutputStream out) throws IOException {
        String line = readLine(in);
        while (line != null && line.isEmpty()) line = readLine(in);
        if (line == null) return null;
        String[] parts = line.split(" ");
        if (parts.length < 2) throw new IllegalArgumentException("400");
        Request req = new Request();
        req.method = parts[0].toUpperCase(Locale.ROOT);
        String target = parts[1];
        if (target.startsWith("http://") || target.startsWith("https://")) {
            int slash = target.indexOf('/', target.indexOf("//") + 2);
            target = slash < 0 ? "/" : target.substring(slash);
        }
        int q = target.indexOf('?');
        req.path = q < 0 ? target : target.substring(0, q);
        int total = 0;
        for (String h; !(h = readLine(in)).isEmpty(); ) {
            total += h.length();
            if (total > MAX_HEAD) throw new IllegalArgumentException("400");
            int colon = h.indexOf(':');
            if (colon <= 0) continue;
            req.headers.computeIfAbsent(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), k -> new ArrayList<>())
                    .add(h.substring(colon + 1).trim());
        }
        if ("100-continue".equalsIgnoreCase(req.header("Expect"))) {
            out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }
        String te = req.header("Transfer-Encoding");
        if (te != null && te.toLowerCase(Locale.ROOT).contains("chunked")) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            while (true) {
                String size = readLine(in);
                if (size == null) throw new EOFException();
                int n = Integer.parseInt(size.split(";")[0].trim(), 16);
                if (n == 0) { while (true) { String t = readLine(in); if (t == null || t.isEmpty()) break; } break; }
                if (body.size() + n > MAX_BODY) throw new IllegalArgumentException("413");
                body.write(in.readNBytes(n));
                readLine(in);
            }
            req.body = body.toByteArray();
        } else if (req.header("Content-Length") != null) {
            long n;
            try { n = Long.parseLong(req.header("Content-Length")); } catch (NumberFormatException e) { throw new IllegalArgumentException("400"); }
            if (n < 0) throw new IllegalArgumentException("400");
            if (n > MAX_BODY) throw new IllegalArgumentException("413");
            req.body = in.readNBytes((int) n);
            if (req.body.length < n) throw new EOFException();
        }
        return req;
    }

    /** One CRLF (or LF) terminated line in ISO-8859-1; "" at a blank line, null at end of stream. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int b;
        while ((b = in.read()) != -1) {
            if (b == '\n') {
                int len = sb.length();
                if (len > 0 && sb.charAt(len - 1) == '\r') sb.setLength(len - 1);
                return sb.toString();
            }
            if (sb.length() > MAX_HEAD) throw new IllegalArgumentException("400");
            sb.append((char) b);
        }
        if (sb.length() == 0) return null;
        throw new EOFException();
    }

    // ---------------------------------------------------------------- body and cookie parsing

    private static void parseBody(Request req) {
        String type = req.header("Content-Type");
        String lower = type == null ? "" : type.toLowerCase(Locale.ROOT);
        if (lower.startsWith("multipart/form-data")) parseMultipart(req, type);
        else if (req.body.length > 0) parseForm(req.params, new String(req.body, StandardCharsets.UTF_8));
    }

    static void parseForm(Map<String, String> into, String body) {
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=(\"([^\"]*)\"|[^;\\s]+)");
    private static final Pattern PART_NAME = Pattern.compile("(?i);\\s*name=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("(?i);\\s*filename=\"([^\"]*)\"");

    /** multipart/form-data: text parts go to params (UTF-8), parts with a filename to files. */
    static void parseMultipart(Request req, String type) {
        Matcher bm = BOUNDARY.matcher(type);
        if (!bm.find()) throw new IllegalArgumentException("400");
        String boundary = bm.group(2) != null ? bm.group(2) : bm.group(1);
        byte[] body = req.body, delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        if (pos < 0) throw new IllegalArgumentException("400");
        while (true) {
            pos += delim.length;
            if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') return;   // closing delimiter
            int headStart = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            if (headStart < 0 || headEnd < 0) throw new IllegalArgumentException("400");
            String heads = new String(body, headStart + 2, Math.max(0, headEnd - headStart - 2), StandardCharsets.UTF_8);
            int dataStart = headEnd + 4;
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), dataStart);
            if (next < 0) throw new IllegalArgumentException("400");
            byte[] data = Arrays.copyOfRange(body, dataStart, next);
            String disposition = null;
            for (String h : heads.split("\r\n"))
                if (h.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) disposition = h;
            if (disposition != null) {
                Matcher nm = PART_NAME.matcher(disposition);
                if (nm.find()) {
                    if (FILE_NAME.matcher(disposition).find()) req.files.putIfAbsent(nm.group(1), data);
                    else req.params.putIfAbsent(nm.group(1), new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next + 2;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** The sid cookie among any cookie text ("a=1; sid=x", "sid=\"x\"", "$Version=1;sid=x"). */
    private String sessionId(Request req) {
        List<String> all = req.headers.get("cookie");
        if (all == null) return null;
        String first = null;
        for (String header : all)
            for (String c : header.split("[;,]")) {
                int eq = c.indexOf('=');
                if (eq < 0 || !c.substring(0, eq).trim().equals("sid")) continue;
                String v = c.substring(eq + 1).trim();
                if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
                if (store.validSession(v)) return v;
                if (first == null && !v.isEmpty()) first = v;
            }
        return first;
    }
}
