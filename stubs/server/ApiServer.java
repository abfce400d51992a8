/*
 * Stand-in for the app's backend server, which can't be had here.
 *
 * Plain JDK only (com.sun.net.httpserver, javax.imageio, java.awt.image). It answers the
 * endpoints the app calls (email/phone auth, logout, deleteUser, feedback, image processing)
 * with state kept in memory. Verification codes are not mailed/texted: they are printed on
 * the console and readable by tests through lastCode(..). The image actions are plain image
 * operations (cut-out by border colour, scaling, tone maps, smoothing, posterize), NOT the
 * real AI models. Auth errors come as HTTP 200 with "code" 400/401 in the body; only
 * api/image/processing answers HTTP 401 for a missing/unknown token. changeAge without
 * param.age uses age 60.
 *
 * Run:   java stubs/server/ApiServer.java 8080
 * Tests: ApiServer s = ApiServer.start(0); ... s.port() ... s.lastCode(email) ... s.stop();
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {

    record User(int id, String email, String phone, String username, String password) {}

    private final HttpServer http;
    private final Map<Integer, User> users = new ConcurrentHashMap<>();
    private final Map<String, Integer> tokens = new ConcurrentHashMap<>();   // token -> userId
    private final Map<String, String> codes = new ConcurrentHashMap<>();     // email/phone -> unused code
    private final Map<String, String> sent = new ConcurrentHashMap<>();      // email/phone -> last code sent (for tests)
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final SecureRandom rnd = new SecureRandom();

    private ApiServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", ex -> {
            try { handle(ex); }
            catch (Exception e) { e.printStackTrace(); send(ex, 500, "{\"code\":500,\"message\":\"server error\"}"); }
            finally { ex.close(); }
        });
    }

    /** Starts a server on the port (0 = any free port). */
    public static ApiServer start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        ApiServer s = new ApiServer(port);
        s.http.start();
        System.out.println("ApiServer listening on http://localhost:" + s.port() + "/");
        return s;
    }

    public int port() { return http.getAddress().getPort(); }
    public void stop() { http.stop(0); }

    /** Last verification code sent to this email (or phone number), even if already used; null if none. */
    public String lastCode(String emailOrPhone) { return sent.get(emailOrPhone); }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceAll("^/+", "");
        String rawQuery = ex.getRequestURI().getRawQuery();
        String client = ex.getRequestHeaders().getFirst("X-Client-Info");
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        System.out.println(ex.getRequestMethod() + " /" + path + (rawQuery == null ? "" : "?" + rawQuery)
                + (client == null ? "" : "  X-Client-Info=" + client) + "  Authorization=" + (auth == null ? "no" : "yes"));
        if (!"POST".equals(ex.getRequestMethod())) { send(ex, 405, msg(405, "method not allowed")); return; }
        Map<String, String> q = query(rawQuery);
        byte[] body = ex.getRequestBody().readAllBytes();
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;

        if (path.equals("api/feedback")) { send(ex, 200, feedback(ex.getRequestHeaders().getFirst("Content-Type"), body)); return; }
        if (path.equals("api/image/processing")) { image(ex, q.get("action"), token, body); return; }

        Map<String, Object> j;
        try { j = body.length == 0 ? Map.of() : Json.parse(new String(body, StandardCharsets.UTF_8)); }
        catch (RuntimeException e) { send(ex, 200, msg(400, "bad json")); return; }
        String out = switch (path) {
            case "api/auth/email/verification/send" -> sendEmailCode(q.get("email"), q.get("type"));
            case "api/auth/email/register" -> register(str(j, "email"), str(j, "verificationCode"), str(j, "password"));
            case "api/auth/email/login" -> login(str(j, "email"), str(j, "password"));
            case "api/auth/phone/verification/send" -> sendPhoneCode(q.get("phoneNumber"));
            case "api/auth/phone/verification-login" -> phoneLogin(str(j, "phoneNumber"), str(j, "verificationCode"));
            case "api/auth/email/reset-passwd" -> reset(str(j, "email"), str(j, "verificationCode"), str(j, "newPassword"));
            case "api/auth/logout" -> logout(q.get("userId"), token);
            case "api/auth/deleteUser" -> deleteUser(q.get("userId"), token);
            default -> null;
        };
        if (out == null) send(ex, 404, msg(404, "not found: /" + path));
        else send(ex, 200, out);
    }

    // ---------------------------------------------------------------- auth

    private User byEmail(String email) { return users.values().stream().filter(u -> email != null && email.equalsIgnoreCase(u.email)).findFirst().orElse(null); }
    private User byPhone(String phone) { return users.values().stream().filter(u -> phone != null && phone.equals(u.phone)).findFirst().orElse(null); }

    private String newCode(String to) {
        String c = String.format("%06d", rnd.nextInt(1_000_000));
        codes.put(to, c);
        sent.put(to, c);
        System.out.println("verification code for " + to + ": " + c);
        return msg(200, "verification code sent");
    }

    private boolean takeCode(String to, String code) { return to != null && code != null && codes.remove(to, code.trim()); }

    private synchronized String sendEmailCode(String email, String type) {
        if (email == null || !email.contains("@")) return msg(400, "invalid email");
        if ("1".equals(type)) { if (byEmail(email) != null) return msg(400, "email already registered"); }
        else if ("2".equals(type)) { if (byEmail(email) == null) return msg(400, "email not registered"); }
        else return msg(400, "invalid type");
        return newCode(email);
    }

    private String sendPhoneCode(String phone) { return phone == null || phone.isBlank() ? msg(400, "invalid phone number") : newCode(phone); }

    private synchronized String register(String email, String code, String password) {
        if (email == null || !email.contains("@") || password == null || password.isEmpty()) return msg(400, "email and password required");
        if (byEmail(email) != null) return msg(400, "email already registered");
        if (!takeCode(email, code)) return msg(400, "invalid verification code");
        User u = new User(nextId.getAndIncrement(), email, null, email.substring(0, email.indexOf('@')), password);
        users.put(u.id(), u);
        return data(200, "register success", userJson(u, null));
    }

    private String login(String email, String password) {
        User u = byEmail(email);
        if (u == null || u.password() == null || !u.password().equals(password)) return msg(400, "wrong email or password");
        return loggedIn(u);
    }

    private synchronized String phoneLogin(String phone, String code) {
        if (!takeCode(phone, code)) return msg(400, "invalid verification code");
        User u = byPhone(phone);
        if (u == null) { u = new User(nextId.getAndIncrement(), null, phone, phone, null); users.put(u.id(), u); }
        return loggedIn(u);
    }

    private String loggedIn(User u) {
        String token = UUID.randomUUID().toString().replace("-", "") + Long.toHexString(rnd.nextLong());
        tokens.put(token, u.id());
        return data(200, "login success", userJson(u, token));
    }

    private String reset(String email, String code, String newPassword) {
        User u = byEmail(email);
        if (u == null) return msg(400, "email not registered");
        if (newPassword == null || newPassword.isEmpty()) return msg(400, "new password required");
        if (!takeCode(email, code)) return msg(400, "invalid verification code");
        users.put(u.id(), new User(u.id(), u.email(), u.phone(), u.username(), newPassword));
        return msg(200, "password reset");
    }

    private User owner(String userId, String token) {
        Integer id = token == null ? null : tokens.get(token);
        return id != null && String.valueOf(id).equals(userId) ? users.get(id) : null;
    }

    private String logout(String userId, String token) {
        if (owner(userId, token) == null) return msg(401, "invalid token");
        tokens.remove(token);
        return msg(200, "logout success");
    }

    private String deleteUser(String userId, String token) {
        User u = owner(userId, token);
        if (u == null) return msg(401, "invalid token");
        users.remove(u.id());
        tokens.values().removeIf(v -> v == u.id());
        codes.keySet().removeIf(k -> k.equals(u.email()) || k.equals(u.phone()));
        return msg(200, "user deleted");
    }

    // ---------------------------------------------------------------- feedback (multipart)

    private static final Pattern NAME = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("(?i)filename=\"([^\"]*)\"");

    private String feedback(String contentType, byte[] body) {
        Matcher bm = contentType == null ? null : Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (bm == null || !contentType.startsWith("multipart/form-data") || !bm.find()) return msg(400, "multipart/form-data expected");
        byte[] delim = ("\r\n--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1), hdrSep = {'\r', '\n', '\r', '\n'};
        String content = null, phone = null;
        List<String> files = new ArrayList<>();
        int pos = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0) - 2;      // first delimiter may lack the CRLF
        while (pos >= -2) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;  // closing delimiter
            start += 2;                                                                            // CRLF after delimiter
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int hdrEnd = indexOf(body, hdrSep, start);
            if (hdrEnd < 0 || hdrEnd > next) { pos = next; continue; }
            String headers = new String(body, start, hdrEnd - start, StandardCharsets.UTF_8);
            int dataStart = hdrEnd + 4, dataEnd = Math.max(dataStart, next);
            String name = find(NAME, headers), filename = find(FILENAME, headers), type = "text/plain";
            for (String h : headers.split("\r\n"))
                if (h.toLowerCase(Locale.ROOT).startsWith("content-type:")) type = h.substring(13).trim();
            if (filename == null && "content".equals(name)) content = new String(body, dataStart, dataEnd - dataStart, StandardCharsets.UTF_8);
            else if (filename == null && "phone".equals(name)) phone = new String(body, dataStart, dataEnd - dataStart, StandardCharsets.UTF_8);
            else files.add("  part " + name + " filename=" + filename + " type=" + type + " size=" + (dataEnd - dataStart) + " bytes");
            pos = next;
        }
        System.out.println("feedback: content=" + content + " phone=" + phone + " parts=" + files.size());
        files.forEach(System.out::println);
        return content == null || content.isBlank() ? msg(400, "missing content") : msg(200, "feedback received");
    }

    private static String find(Pattern p, String s) { Matcher m = p.matcher(s); return m.find() ? m.group(1) : null; }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int k = 0; k < b.length; k++) if (a[i + k] != b[k]) continue outer;
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- image processing

    private void image(HttpExchange ex, String action, String token, byte[] body) throws IOException {
        if (token == null || !tokens.containsKey(token)) { send(ex, 401, "{\"success\":false,\"message\":\"unauthorized\"}"); return; }
        String out;
        try {
            Map<String, Object> j = Json.parse(new String(body, StandardCharsets.UTF_8));
            BufferedImage src = decode(str(j, "image"));
            if (src == null) out = fail("cannot decode image");
            else {
                Object p = j.get("param");
                int age = p instanceof Map<?, ?> m && m.get("age") != null ? (int) num(m.get("age")) : 60;
                BufferedImage res = process(action, src, (int) num(j.get("width")), (int) num(j.get("height")), age);
                if (res == null) out = fail("unknown action: " + action);
                else {
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    ImageIO.write(res, "png", bo);
                    out = "{\"success\":true,\"message\":\"ok\",\"data\":{\"file\":\"" + Base64.getEncoder().encodeToString(bo.toByteArray()) + "\"}}";
                    System.out.println("  " + action + ": " + src.getWidth() + "x" + src.getHeight() + " -> " + res.getWidth() + "x" + res.getHeight() + " png " + bo.size() + " bytes");
                }
            }
        } catch (RuntimeException e) { out = fail("bad request: " + e.getMessage()); }
        send(ex, 200, out);
    }

    private static String fail(String m) { return "{\"success\":false,\"message\":" + q(m) + "}"; }

    private static BufferedImage decode(String data) throws IOException {
        if (data == null) return null;
        int comma = data.indexOf(',');
        if (data.startsWith("data:") && comma > 0) data = data.substring(comma + 1);
        byte[] bytes;
        try { bytes = Base64.getMimeDecoder().decode(data); } catch (IllegalArgumentException e) { return null; }  // MIME decoder skips line breaks
        return ImageIO.read(new ByteArrayInputStream(bytes));
    }

    static BufferedImage process(String action, BufferedImage src, int w, int h, int age) {
        if (action == null) return null;
        return switch (action) {
            case "segment" -> cutOut(src);
            case "idphoto" -> resize(cutOut(src), w > 0 ? w : src.getWidth(), h > 0 ? h : src.getHeight(), true);
            case "scale" -> resize(src, src.getWidth() * 2, src.getHeight() * 2, false);
            case "colorize" -> colorize(src);
            case "denoise" -> image(box(pixels(src), src.getWidth(), src.getHeight()), src.getWidth(), src.getHeight());
            case "changeAge" -> changeAge(src, age);
            case "faceCartoon" -> cartoon(src);
            default -> null;
        };
    }

    static int[] pixels(BufferedImage im) { return im.getRGB(0, 0, im.getWidth(), im.getHeight(), null, 0, im.getWidth()); }

    static BufferedImage image(int[] p, int w, int h) {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        im.setRGB(0, 0, w, h, p, 0, w);
        return im;
    }

    static int a(int c) { return c >>> 24; } static int r(int c) { return (c >> 16) & 255; }
    static int g(int c) { return (c >> 8) & 255; } static int b(int c) { return c & 255; }
    static int clamp(double v) { return (int) Math.max(0, Math.min(255, Math.round(v))); }
    static int argb(int a, double r, double g, double b) { return (a << 24) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b); }
    static double luma(int c) { return 0.299 * r(c) + 0.587 * g(c) + 0.114 * b(c); }
    static double mix(double x, double y, double t) { return x + (y - x) * t; }

    /** Background = pixels close in colour to the mean of a 2 px border frame; made fully transparent. */
    static BufferedImage cutOut(BufferedImage src) {
        int w = src.getWidth(), h = src.getHeight(), f = Math.max(1, Math.min(2, Math.min(w, h) / 2));
        int[] p = pixels(src);
        double sr = 0, sg = 0, sb = 0; int n = 0;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                if (x < f || y < f || x >= w - f || y >= h - f) { int c = p[y * w + x]; sr += r(c); sg += g(c); sb += b(c); n++; }
        sr /= n; sg /= n; sb /= n;
        for (int i = 0; i < p.length; i++) {
            double d = Math.sqrt(Math.pow(r(p[i]) - sr, 2) + Math.pow(g(p[i]) - sg, 2) + Math.pow(b(p[i]) - sb, 2));
            p[i] = d < 60 ? 0 : p[i] | 0xFF000000;
        }
        return image(p, w, h);
    }

    /** Bicubic resize to w x h; with cover, keeps the aspect ratio and crops the overflow (centred). */
    static BufferedImage resize(BufferedImage src, int w, int h, boolean cover) {
        double s = Math.max(w / (double) src.getWidth(), h / (double) src.getHeight());
        int dw = cover ? (int) Math.ceil(src.getWidth() * s) : w, dh = cover ? (int) Math.ceil(src.getHeight() * s) : h;
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.drawImage(src, (w - dw) / 2, (h - dh) / 2, dw, dh, null);
        g.dispose();
        return out;
    }

    /** Warm tone map; the greyer a pixel, the more it is pulled toward a sepia tone of its luminance. */
    static BufferedImage colorize(BufferedImage src) {
        int[] p = pixels(src);
        for (int i = 0; i < p.length; i++) {
            int c = p[i];
            double l = luma(c), grey = 1 - (Math.max(r(c), Math.max(g(c), b(c))) - Math.min(r(c), Math.min(g(c), b(c)))) / 255.0;
            p[i] = argb(a(c), mix(r(c) * 1.1 + 10, l * 1.08 + 30, grey), mix(g(c) * 1.02, l * 0.95 + 12, grey), mix(b(c) * 0.85, l * 0.72, grey));
        }
        return image(p, src.getWidth(), src.getHeight());
    }

    /** 3x3 mean filter, edges clamped; alpha of the centre pixel is kept. */
    static int[] box(int[] p, int w, int h) {
        int[] o = new int[p.length];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int sr = 0, sg = 0, sb = 0;
                for (int dy = -1; dy <= 1; dy++)
                    for (int dx = -1; dx <= 1; dx++) {
                        int c = p[Math.min(h - 1, Math.max(0, y + dy)) * w + Math.min(w - 1, Math.max(0, x + dx))];
                        sr += r(c); sg += g(c); sb += b(c);
                    }
                o[y * w + x] = argb(a(p[y * w + x]), sr / 9.0, sg / 9.0, sb / 9.0);
            }
        return o;
    }

    /** Older than 45: toward darker, desaturated yellowish grey; younger: softer (blurred) and brighter. */
    static BufferedImage changeAge(BufferedImage src, int age) {
        int w = src.getWidth(), h = src.getHeight();
        double t = Math.max(0, Math.min(1, Math.abs(age - 45) / 35.0));
        int[] p = pixels(src), soft = age < 45 ? box(box(p, w, h), w, h) : p;
        for (int i = 0; i < p.length; i++) {
            int c = p[i], s = soft[i];
            if (age >= 45) {
                double l = luma(c), dark = 1 - 0.25 * t;
                p[i] = argb(a(c), mix(r(c), l + 12, t) * dark, mix(g(c), l + 6, t) * dark, mix(b(c), l - 14, t) * dark);
            } else {
                double rr = mix(r(c), r(s), t), gg = mix(g(c), g(s), t), bb = mix(b(c), b(s), t), k = 0.35 * t;
                p[i] = argb(a(c), rr + (255 - rr) * k, gg + (255 - gg) * k, bb + (255 - bb) * k);
            }
        }
        return image(p, w, h);
    }

    /** Posterize to 4 levels per channel; dark lines where the Sobel luminance gradient is strong. */
    static BufferedImage cartoon(BufferedImage src) {
        int w = src.getWidth(), h = src.getHeight();
        int[] p = pixels(src), o = new int[p.length];
        double[] l = new double[p.length];
        for (int i = 0; i < p.length; i++) l[i] = luma(p[i]);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int x0 = Math.max(0, x - 1), x1 = Math.min(w - 1, x + 1), y0 = Math.max(0, y - 1), y1 = Math.min(h - 1, y + 1);
                double gx = l[y0 * w + x1] + 2 * l[y * w + x1] + l[y1 * w + x1] - l[y0 * w + x0] - 2 * l[y * w + x0] - l[y1 * w + x0];
                double gy = l[y1 * w + x0] + 2 * l[y1 * w + x] + l[y1 * w + x1] - l[y0 * w + x0] - 2 * l[y0 * w + x] - l[y0 * w + x1];
                int c = p[y * w + x];
                o[y * w + x] = Math.hypot(gx, gy) > 160 ? argb(a(c), 25, 25, 25)
                        : argb(a(c), r(c) / 64 * 85, g(c) / 64 * 85, b(c) / 64 * 85);
            }
        return image(o, w, h);
    }

    // ---------------------------------------------------------------- http / json helpers

    private static void send(HttpExchange ex, int status, String json) {
        try {
            byte[] b = json.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, b.length);
            ex.getResponseBody().write(b);
        } catch (IOException e) { System.out.println("  send failed: " + e); }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) m.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String msg(int code, String message) { return "{\"code\":" + code + ",\"message\":" + q(message) + "}"; }
    private static String data(int code, String message, String data) { return "{\"code\":" + code + ",\"message\":" + q(message) + ",\"data\":" + data + "}"; }

    private static String userJson(User u, String token) {
        return "{\"userId\":" + u.id() + ",\"email\":" + q(u.email()) + ",\"username\":" + q(u.username())
                + (token == null ? "" : ",\"token\":" + q(token)) + "}";
    }

    private static String str(Map<String, Object> j, String k) { Object v = j.get(k); return v == null ? null : v instanceof Double d && d == Math.rint(d) ? String.valueOf(d.longValue()) : v.toString(); }
    private static double num(Object v) { return v instanceof Number n ? n.doubleValue() : v instanceof String s && !s.isBlank() ? Double.parseDouble(s.trim()) : 0; }

    static String q(String s) {
        if (s == null) return "null";
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray())
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        return sb.append('"').toString();
    }

    /** Minimal JSON reader: objects, arrays, strings (with escapes), numbers (as Double), true/false/null. */
    static final class Json {
        private final String s; private int i;
        private Json(String s) { this.s = s; }

        @SuppressWarnings("unchecked")
        static Map<String, Object> parse(String s) {
            Json p = new Json(s);
            Object v = p.value();
            if (!(v instanceof Map)) throw new IllegalArgumentException("object expected");
            return (Map<String, Object>) v;
        }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
        private boolean eat(char c) { ws(); if (i < s.length() && s.charAt(i) == c) { i++; return true; } return false; }
        private void expect(char c) { if (!eat(c)) throw new IllegalArgumentException("'" + c + "' expected at " + i); }

        private Object value() {
            ws();
            if (i >= s.length()) throw new IllegalArgumentException("unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                i++; Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) return m;
                do { ws(); String k = string(); expect(':'); m.put(k, value()); } while (eat(','));
                expect('}'); return m;
            }
            if (c == '[') {
                i++; List<Object> l = new ArrayList<>();
                if (eat(']')) return l;
                do l.add(value()); while (eat(','));
                expect(']'); return l;
            }
            if (c == '"') return string();
            for (String w : new String[]{"true", "false", "null"})
                if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
            int st = i;
            while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
            return Double.parseDouble(s.substring(st, i));
        }

        private String string() {
            if (s.charAt(i++) != '"') throw new IllegalArgumentException("string expected at " + (i - 1));
            StringBuilder sb = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') { sb.append(c); continue; }
                char e = s.charAt(i++);
                if (e == 'u') { sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                else sb.append(switch (e) { case 'n' -> '\n'; case 'r' -> '\r'; case 't' -> '\t'; case 'b' -> '\b'; case 'f' -> '\f'; default -> e; });  // \" \\ \/
            }
            return sb.toString();
        }
    }
}
