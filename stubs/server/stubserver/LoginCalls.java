/*
 * Stands for: the real server's start and sign-in calls (server search and settings, accessible
 * server list, Android update check and the client package, password / login-key / authorized-code login with captcha,
 * token refresh and access tokens, user info, language), as the app's
 * core.http.api.LoginWebService and UserWebService call them.
 */
package stubserver;

import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

final class LoginCalls {

    /** Result codes the app's login code handles (core.http.KeepAliveLogin.showToast). */
    static final int OK = -1, FAILED = -2, NOT_EXIST = -3, ACCOUNT_PASSWORD = -21, ACCOUNT_LOCK = -47,
            LOGIN_INVALID = -69, CAPTCHA_WRONG = -115, DISABLED = -141;

    private static final SecureRandom RANDOM = new SecureRandom();

    /** Sign-in state of the server (captchas, login keys, authorized codes, the offered update). */
    static final class State {
        /** codeToken -> captcha (image or sms). */
        final Map<String, Captcha> captchas = new ConcurrentHashMap<>();
        /** loginKey -> user id. */
        final Map<String, Long> loginKeys = new ConcurrentHashMap<>();
        /** authorizedType + ":" + authorizedCode -> user id (used once). */
        final Map<String, Long> authorizedCodes = new ConcurrentHashMap<>();
        volatile String updateVersion;
        volatile String updateContent;
        volatile String updateContentEn;
        /** When true the json update check answers 404, so the app uses the rest variant. */
        volatile boolean legacyUpdateCheck;
        volatile Captcha lastCaptcha;
    }

    static final class Captcha {
        final String token;
        final String text;
        final String account;
        final long expiresAt;

        Captcha(String token, String text, String account, long expiresAt) {
            this.token = token;
            this.text = text;
            this.account = account;
            this.expiresAt = expiresAt;
        }
    }

    private LoginCalls() {
    }

    static State state(StubServer s) {
        return s.state("login", State::new);
    }

    static void register(StubServer s) {
        State st = state(s);

        // ---- server search (control URL), accessible servers, settings
        s.open("GET", "server/serverList2.action", r -> {
            String code = r.param("code", "");
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> server : s.servers()) {
                if (code.equals(server.get("serverCode"))) list.add(server);
            }
            return list;
        });
        s.open("GET", "services2/connection2/getAccessibleServerList", r -> StubServer.ok(s.servers()));
        s.open("GET", "services2/setting/getServerSetting", r -> StubServer.ok(s.settingsJson()));

        // ---- update check: the json form, and the rest form the app falls back to on 404
        s.open("GET", "services/json/login/checkAndroidUpdate/{version}", r -> {
            if (st.legacyUpdateCheck) return StubServer.Reply.status(404, null);
            String offered = st.updateVersion;
            boolean update = offered != null && compareVersions(offered, r.param("version")) > 0;
            Map<String, Object> m = StubServer.nested(OK);
            m.put("currentVersion", offered == null ? r.param("version") : offered);
            m.put("update", update);
            if (update) {
                m.put("updateContent", st.updateContent);
                m.put("updateContentEn", st.updateContentEn);
            }
            return m;
        });
        s.open("GET", "services/rest/login/checkAndroidUpdate/{version}", r -> {
            String offered = st.updateVersion;
            return String.valueOf(offered != null && compareVersions(offered, r.param("version")) > 0);
        });
        // ---- the client package of the offered version, which the upgrade dialog downloads
        s.open("GET", "client", r -> {
            String offered = st.updateVersion;
            if (offered == null || !"android".equals(r.param("type"))) return StubServer.Reply.status(404, null);
            return StubServer.Reply.bytes(clientPackage(offered), "application/vnd.android.package-archive")
                    .attachment("ClouDoc-" + offered + ".apk");
        });

        // ---- captchas
        s.open("GET", "services2/safety/getCaptcha/{width}/{height}", r -> {
            int w = Math.max(1, Math.min(400, r.intParam("width", 150)));
            int h = Math.max(1, Math.min(200, r.intParam("height", 60)));
            Captcha c = newCaptcha(s, st, null, 4);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("timeToLive", c.expiresAt - System.currentTimeMillis());
            data.put("codeToken", c.token);
            data.put("codeImage", "data:image/png;base64," + Base64.getEncoder().encodeToString(png(c.text, w, h)));
            return StubServer.ok(data);
        });
        s.open("POST", "services2/safety/getLoginSmsCaptcha", r -> {
            StubServer.User u = s.user(r.jsonString("userName"));
            if (u == null || u.mobile == null || u.mobile.isEmpty()) return StubServer.result(NOT_EXIST);
            Captcha c = newCaptcha(s, st, u.account, 6);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("timeToLive", c.expiresAt - System.currentTimeMillis());
            data.put("codeToken", c.token);
            data.put("phone", maskPhone(u.mobile));
            return StubServer.ok(data);
        });

        // ---- logins
        s.open("POST", "services/json/login/login3ForAndroid", r -> {
            JsonObject settings = s.settings().getAsJsonObject("setting");
            boolean image = settings.has("login_verify_img") && settings.get("login_verify_img").getAsBoolean();
            boolean sms = settings.has("login_sms_verify") && settings.get("login_sms_verify").getAsBoolean();
            String account = r.param("userName");
            if (image || sms) {
                String header = r.header(image ? "captcha" : "captcha-sms");
                if (!checkCaptcha(st, header, account, sms)) return StubServer.nested(CAPTCHA_WRONG);
            }
            StubServer.User u = s.user(account);
            if (u == null || !AccountCalls.passwordMatches(u, r.param("password"))) return StubServer.nested(ACCOUNT_PASSWORD);
            Object held = AccountCalls.holdLogin(u);
            if (held != null) return held;
            return loginReply(s, u, r, true);
        });
        s.open("POST", "services/json/login/login3ByLoginKeyForAndroid", r -> {
            Long id = st.loginKeys.get(r.param("loginKey", ""));
            StubServer.User u = id == null ? null : s.user(id);
            if (u == null || !u.account.equalsIgnoreCase(r.param("userName", ""))) {
                return StubServer.nested(ACCOUNT_PASSWORD);
            }
            return loginReply(s, u, r, true);
        });
        s.open("POST", "services2/login/loginInAuthorizedCode", r -> {
            Long id = st.authorizedCodes.remove(r.jsonString("authorizedType") + ":" + r.jsonString("authorizedCode"));
            StubServer.User u = id == null ? null : s.user(id);
            if (u == null) return StubServer.result(ACCOUNT_PASSWORD);
            return loginReply(s, u, r, false);
        });
        s.open("POST", "services/json/login/refreshToken", r -> {
            StubServer.Session session = s.refresh(r.param("refreshToken"));
            if (session == null) return StubServer.nested(LOGIN_INVALID);
            Map<String, Object> m = StubServer.nested(OK);
            m.put("tokenAstInfo", tokenInfo(session));
            return m;
        });

        // ---- after sign-in: access tokens for the accessible servers, user info, language
        StubServer.Call accessToken = r -> {
            if (r.longParam("serverId", -1) != s.serverId) return StubServer.result(NOT_EXIST);
            StubServer.Session session = s.signIn(r.user(), r.session().device);
            return StubServer.ok(session.accessToken);
        };
        s.route("GET", "services2/setting/connection/getUserAccessToken/{serverId}", accessToken);
        s.route("GET", "services2/setting/connection/getUserAccessToken/{clientType}/{serverId}", accessToken);
        s.route("GET", "services/json/user/getUserDetail", r -> {
            Map<String, Object> m = StubServer.nested(OK);
            m.put("accountInfo", accountInfo(s, r.user()));
            return m;
        });
        s.route("GET", "services/json/user/setLanguage/{language}", r -> {
            r.user().language = r.param("language");
            return StubServer.nested(OK);
        });
        s.route("POST", "services/rest/login/cleanDeviceDone", r -> StubServer.nested(OK));
    }

    /** An Android package (a zip) whose manifest names the app and the version. */
    static byte[] clientPackage(String version) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(("<manifest package=\"com.bradarel\" versionName=\"" + version + "\"/>").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    /** The login reply: a nested result with info (json logins) or a flat result with data. */
    private static Object loginReply(StubServer s, StubServer.User u, StubServer.Request r, boolean nested) {
        if (u.locked) return nested ? StubServer.nested(ACCOUNT_LOCK) : StubServer.result(ACCOUNT_LOCK);
        if (u.disabled) return nested ? StubServer.nested(DISABLED) : StubServer.result(DISABLED);
        String device = r.param("deviceSerialNumber");
        if (device == null) device = r.jsonString("deviceSerialNumber");
        StubServer.Session session = s.signIn(u, device);
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("tokenAstInfo", tokenInfo(session));
        info.put("accountInfo", accountInfo(s, u));
        if (nested) {
            Map<String, Object> m = StubServer.nested(OK);
            m.put("info", info);
            // the older sign-in's session, as its cookie-keeping requests send it back
            return StubServer.Reply.json(m).header("Set-Cookie", OldestCalls.COOKIE + "=" + session.accessToken + "; Path=/");
        }
        return StubServer.ok(info);
    }

    static Map<String, Object> tokenInfo(StubServer.Session session) {
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("accessToken", session.accessToken);
        t.put("refreshToken", session.refreshToken);
        // the app compares it with System.currentTimeMillis(): an instant in milliseconds
        t.put("expiresIn", session.expiresAt);
        return t;
    }

    /** A user as model.LoginBiz.LoginAccountInfo. */
    static Map<String, Object> accountInfo(StubServer s, StubServer.User u) {
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("account", u.account);
        a.put("name", u.name);
        a.put("mail", u.mail);
        a.put("mobile", u.mobile);
        a.put("rights", u.rights);
        a.put("accountID", u.id);
        a.put("accountUid", String.valueOf(u.id));
        a.put("gender", u.gender);
        a.put("userIdentity", u.userNo);
        a.put("partner", 0);
        a.put("myRootId", u.myRootId);
        a.put("limitFileSize", u.limitFileSize);
        a.put("limitPersonalSpace", u.limitPersonalSpace);
        a.put("groupNameArray", new ArrayList<>(u.groups));
        a.put("secretLevel", u.secretLevel);
        a.put("userInfoDeficient", u.userInfoDeficient);
        a.put("roles", String.join(",", u.roles));
        a.put("serverId", s.serverId);
        a.put("serverAccountId", u.id);
        return a;
    }

    private static Captcha newCaptcha(StubServer s, State st, String account, int digits) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < digits; i++) text.append(RANDOM.nextInt(10));
        String token = Long.toHexString(s.nextId()) + Long.toHexString(RANDOM.nextLong());
        Captcha c = new Captcha(token, text.toString(), account, System.currentTimeMillis() + 5 * 60 * 1000L);
        st.captchas.put(token, c);
        st.lastCaptcha = c;
        return c;
    }

    /** The captcha header is Base64 of {"userName","codeToken","codeText"}; each captcha works once. */
    private static boolean checkCaptcha(State st, String header, String account, boolean sms) {
        if (header == null || header.isEmpty()) return false;
        JsonObject o;
        try {
            String json = new String(Base64.getDecoder().decode(header.trim()), StandardCharsets.UTF_8);
            o = com.google.gson.JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            return false;
        }
        String token = o.has("codeToken") && !o.get("codeToken").isJsonNull() ? o.get("codeToken").getAsString() : null;
        String text = o.has("codeText") && !o.get("codeText").isJsonNull() ? o.get("codeText").getAsString() : null;
        Captcha c = token == null ? null : st.captchas.remove(token);
        if (c == null || c.expiresAt < System.currentTimeMillis()) return false;
        if (sms && (c.account == null || !c.account.equalsIgnoreCase(account))) return false;
        return c.text.equalsIgnoreCase(text == null ? "" : text.trim());
    }

    private static String maskPhone(String phone) {
        if (phone.length() < 7) return phone;
        return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }

    /** A small PNG: one bar per captcha digit, its height the digit (no fonts needed). */
    private static byte[] png(String text, int w, int h) throws java.io.IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) img.setRGB(x, y, 0xF0F0F0);
        }
        int bar = Math.max(1, w / (text.length() * 2 + 1));
        for (int i = 0; i < text.length(); i++) {
            int digit = text.charAt(i) - '0';
            int top = h - (h * (digit + 1)) / 11;
            for (int x = bar * (2 * i + 1); x < Math.min(w, bar * (2 * i + 2)); x++) {
                for (int y = top; y < h; y++) img.setRGB(x, y, 0x1ABC9C);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Compares dotted versions numerically ("1.10.0" > "1.9"); non-numbers compare as text. */
    static int compareVersions(String a, String b) {
        if (b == null) return 1;
        String[] x = a.split("[.\\-_ ]"), y = b.split("[.\\-_ ]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
            int c;
            try {
                c = Long.compare(Long.parseLong(p), Long.parseLong(q));
            } catch (NumberFormatException e) {
                c = p.compareTo(q);
            }
            if (c != 0) return c;
        }
        return 0;
    }
}
