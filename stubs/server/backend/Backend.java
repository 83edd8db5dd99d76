/* Stand-in for the app's backend (platform API and CAS login; the real server is not to be had): see README. */
package backend;

import com.sun.net.httpserver.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import java.util.concurrent.*;
import javax.imageio.ImageIO;
import static java.nio.charset.StandardCharsets.UTF_8;

public class Backend {
    static final String DIR = "stubs/server/backend/", OK = "{\"result\":1}";
    static final int[] FONT = {0x7b6f, 0x2c97, 0x73e7, 0x73cf, 0x5bc9, 0x79cf, 0x79ef, 0x7249, 0x7bef, 0x7bcf};

    public volatile String settings;
    public final Map<String, String> imageCodes = new ConcurrentHashMap<>();
    public final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    public volatile String lastUuid;
    public volatile Headers lastHeaders;

    // account name sfzh verifyId mobile md5(password) openId; "" = none
    final List<String[]> accounts = new ArrayList<>();
    final Map<String, String> casTokens = new ConcurrentHashMap<>(); // token -> sign + account
    final Map<String, String> sessions = new ConcurrentHashMap<>();
    final Random rnd = new SecureRandom();
    HttpServer server;

    public static Backend start(int port) throws IOException {
        Backend b = new Backend();
        b.settings = Files.readString(Path.of(DIR + "settings.json"));
        for (String line : Files.readAllLines(Path.of(DIR + "accounts.tsv"))) {
            String[] a = line.split("\t");
            if (a.length < 7 || a[0].equals("account")) continue;
            for (int i = 0; i < 7; i++) a[i] = a[i].equals("-") ? "" : a[i];
            if (!a[5].isEmpty()) a[5] = md5(a[5]);
            b.accounts.add(a);
        }
        b.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        b.server.createContext("/", b::handle);
        b.server.start();
        return b;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8089).url());
    }

    static String md5(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    static String no(String msg) {
        return "{\"result\":0,\"msg\":" + q(msg) + "}";
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), name = path.replaceAll(".*/", "");
        String r = null;
        if (path.startsWith("/files/") && name.matches(".+\\.(jpg|png)")) {
            // In this stub, any jpg or png path under /files/ gets the same generated 320x480
            // solid-colour JPEG, whatever file it names, and a png name also gets JPEG bytes.
            send(ex, 200, "image/jpeg", image(320, 480, "jpg", null));
        } else {
            if (name.endsWith(".do")) {
                Map<String, String> p = new HashMap<>();
                for (String kv : new String(ex.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                    String[] a = kv.split("=", 2);
                    if (a.length == 2) p.put(URLDecoder.decode(a[0], UTF_8), URLDecoder.decode(a[1], UTF_8));
                }
                r = api(name.replace(".do", ""), p, ex);
            }
            byte[] json = (r == null ? no("no such method") : r).getBytes(UTF_8);
            send(ex, r == null ? 404 : 200, "application/json;charset=utf-8", json);
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    synchronized String api(String method, Map<String, String> p, HttpExchange ex) throws IOException {
        lastHeaders = ex.getRequestHeaders();
        String mobile = p.getOrDefault("mobile", ""), c, t;
        String[] a;
        switch (method) {
            case "SettingsGet":
                return settings.replace("{host}", url());
            case "TY_Login":
                c = p.get("account");
                a = find(0, c);
                t = a == null ? "3" : "2";
                a = a == null ? find(4, c) : a;
                if (a != null && a[5].isEmpty()) return no("账号未激活");
                if (a == null || !a[5].equals(p.get("password"))) return no("账号或密码错误");
                casTokens.put(c = UUID.randomUUID().toString(), t + a[0]);
                return "{\"result\":1,\"cas_token\":" + q(c) + "}";
            case "TY_AppInit":
                t = casTokens.get(p.getOrDefault("casToken", ""));
                if (t == null) return no("登录已失效");
                if (!t.substring(0, 1).equals(p.get("sign"))) return no("登录方式不符");
                return session(find(0, t.substring(1)), ex);
            case "CheckThirdId":
                a = find(6, p.get("type") + ":" + p.get("openId"));
                return a == null || a[5].isEmpty() ? no("该账号未绑定") : session(a, ex);
            case "UserGetUser":
                c = lastHeaders.getFirst("XPS-UserId");
                t = lastHeaders.getFirst("XPS-Token");
                a = t != null && t.equals(sessions.get(c + "")) ? find(0, c.substring(1)) : null;
                return a == null ? "{\"result\":99,\"msg\":\"登录已失效，请重新登录\"}" : item(a);
            case "TY_GetImgVerifyCode":
                c = newImageCode(lastUuid = UUID.randomUUID().toString());
                t = Base64.getEncoder().encodeToString(image(80, 30, "png", c));
                return "{\"result\":1,\"uuid\":\"" + lastUuid + "\",\"data\":\"" + t + "\"}";
            case "TY_SendPhoneVerifyCode":
                c = imageCodes.remove(p.getOrDefault("uuid", ""));
                if (c == null || !c.equalsIgnoreCase(p.get("imgVerifyCode"))) return no("图形验证码错误");
                if (!mobile.matches("1\\d{10}")) return no("手机号格式错误");
                smsCodes.put(mobile, c = String.format("%06d", rnd.nextInt(1000000)));
                // No text message is sent in this stub: the six-digit code is only printed to
                // standard output and kept in smsCodes until TY_Activation or TY_ResetPassword
                // removes it.
                System.out.println("[SMS] " + mobile + ": " + c);
                return OK;
            case "TY_Activation":
            case "TY_ResetPassword":
                if (!smsCodes.remove(mobile, p.get("phoneVerifyCode"))) return no("短信验证码错误");
                a = find(4, mobile);
                if (method.equals("TY_ResetPassword")) {
                    if (a == null || a[5].isEmpty()) return no("手机号未绑定账号");
                    a[5] = p.getOrDefault("newPassword", "");
                    return OK;
                }
                String[] b = find(3, p.get("verifyId"));
                if (b == null || !b[5].isEmpty()) return no("账号不存在或已激活");
                if (a != null) return no("手机号已被绑定");
                b[4] = mobile;
                b[5] = p.getOrDefault("password", "");
                return OK;
        }
        return null;
    }

    String newImageCode(String uuid) {
        String code = String.format("%04d", rnd.nextInt(10000));
        imageCodes.put(uuid, code);
        return code;
    }

    String[] find(int column, String value) {
        for (String[] a : accounts) if (!a[column].isEmpty() && a[column].equals(value)) return a;
        return null;
    }

    String session(String[] a, HttpExchange ex) {
        String t = UUID.randomUUID().toString();
        sessions.put("U" + a[0], t);
        Headers h = ex.getResponseHeaders();
        h.set("XPS-UserId", "U" + a[0]);
        h.set("XPS-UserToken", t);
        return item(a);
    }

    static String item(String[] a) {
        return "{\"result\":1,\"item\":{\"userId\":" + q("U" + a[0]) + ",\"account\":" + q(a[0])
                + ",\"name\":" + q(a[1]) + ",\"sfzh\":" + q(a[2]) + ",\"mobile\":" + q(a[4]) + "}}";
    }

    // a solid image, or the code drawn in 4x4 blocks
    static byte[] image(int w, int h, String format, String code) throws IOException {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < w * h; i++) im.setRGB(i % w, i / w, code == null ? 0x2f6fb5 : 0xeef2f7);
        for (int d = 0; code != null && d < 4; d++)
            for (int bit = 0; bit < 15; bit++)
                for (int k = 0; k < 16; k++)
                    if ((FONT[code.charAt(d) - '0'] >> 14 - bit & 1) != 0)
                        im.setRGB(8 + d * 18 + bit % 3 * 4 + k % 4, 5 + bit / 3 * 4 + k / 4, 0x1f3a68);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(im, format, out);
        return out.toByteArray();
    }
}
