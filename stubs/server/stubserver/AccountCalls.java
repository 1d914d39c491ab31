/*
 * Stands for: the real server's account calls (used space, password rules and change, profile
 * change, QR sign-in of a desktop session, trial registration by phone with a verification code,
 * the dynamic-token second factor, the administrators' contact list, the signed-in hand-over to an
 * extension web app), as the app's
 * core.http.api.LoginWebService and UserWebService call them.
 */
package stubserver;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AccountCalls {

    /** Result codes the account screens handle. */
    static final int OK = -1, FAILED = -2, NOT_EXIST = -3, ACCOUNT_PASSWORD = -21, PASSWORD_ILLEGAL = -48,
            QR_EXPIRED = -72, PASSWORD_SAME = -77, PASSWORD_ACCOUNT = -78, PASSWORD_EXPIRED = -80,
            TRIAL_LIMIT = -111, PROFILE_INVALID = -125, SECOND_FACTOR = -139;

    /** Keys of StubServer.User.extra this part keeps. */
    static final String PASSWORD_MD5 = "account.passwordMd5", EXPIRED = "account.passwordExpired",
            TOKEN = "account.onlineToken", ID_CARD = "account.idCard";

    private static final SecureRandom RANDOM = new SecureRandom();

    /** Account state of the server. */
    static final class State {
        /** Password rules: minimum length, and whether letters, digits and symbols must all occur. */
        volatile int pwdLength = 6;
        volatile boolean checkPwdComplexity;
        /** QR code -> its desktop sign-in. */
        final Map<String, QrLogin> qrCodes = new ConcurrentHashMap<>();
        /** phone -> the verification code sent to it. */
        final Map<String, String> trialCodes = new ConcurrentHashMap<>();
        /** How many trial verification codes the server still hands out. */
        volatile int trialCodesLeft = 100;
        /** Trial accounts last this many days. */
        volatile int trialDays = 30;
        final List<Map<String, Object>> contacts = new CopyOnWriteArrayList<>();
    }

    /** A desktop's sign-in waiting for a phone: pending, occupied (scanned), approved or rejected. */
    static final class QrLogin {
        final String code;
        final long expiresAt;
        volatile String status = "pending";
        volatile Long userId;

        QrLogin(String code, long expiresAt) {
            this.code = code;
            this.expiresAt = expiresAt;
        }
    }

    private AccountCalls() {
    }

    static State state(StubServer s) {
        return s.state("account", State::new);
    }

    static void register(StubServer s) {
        State st = state(s);

        // ---- used space: the bytes of the user's files against the user's limit
        s.route("GET", "services/json/user/getUseSpaceSizeInfo", r -> {
            Map<String, Object> m = StubServer.nested(OK);
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("useSpaceSize", size(s.userDir(r.user())));
            info.put("totalSpaceSize", Math.max(0, r.user().limitPersonalSpace)); // 0 = unlimited
            m.put("info", info);
            return m;
        });

        // ---- password rules and change (also while the password has expired, so before sign-in)
        s.open("GET", "services2/password/getModifyPwdConfigInfo", r -> {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("pwdLength", st.pwdLength);
            data.put("checkPwdComplexity", st.checkPwdComplexity);
            return StubServer.ok(data);
        });
        s.open("POST", "services2/user/modifyPwd", r -> {
            StubServer.User u = s.user(r.jsonString("accCode"));
            String oldMd5 = r.jsonString("oldMd5Pwd");
            String newMd5 = r.jsonString("newMd5Pwd");
            if (u == null || oldMd5 == null || !oldMd5.equalsIgnoreCase(passwordMd5(u))) {
                return StubServer.result(ACCOUNT_PASSWORD);
            }
            if (newMd5 == null || newMd5.isEmpty()) return StubServer.result(FAILED);
            if (newMd5.equalsIgnoreCase(oldMd5)) return StubServer.result(PASSWORD_SAME);
            if (newMd5.equalsIgnoreCase(md5(u.account))) return StubServer.result(PASSWORD_ACCOUNT);
            u.extra.put(PASSWORD_MD5, newMd5.toLowerCase(Locale.ROOT));
            u.password = UUID.randomUUID().toString();
            u.extra.remove(EXPIRED);
            return StubServer.ok();
        });

        // ---- profile completion: mail, mobile, ID card checked as the screen expects (-125)
        s.route("POST", "services2/user/modifyUserInfo", r -> {
            StubServer.User u = r.user();
            String mail = r.jsonString("email");
            String mobile = r.jsonString("mobile");
            String idCard = r.jsonString("userIdentity");
            int mailRes = 0, mobileRes = 0, idRes = 0;
            if (mail != null && !mail.isEmpty()) {
                if (mail.length() > 64) mailRes = 1;
                else if (!mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) mailRes = 2;
            }
            if (mobile != null && !mobile.isEmpty() && !mobile.matches("1\\d{10}")) mobileRes = 1;
            if (idCard != null && !idCard.isEmpty()) {
                if (idCard.length() != 18) idRes = 1;
                else if (!idCard.matches("\\d{17}[\\dXx]")) idRes = 2;
            }
            if (mailRes != 0 || mobileRes != 0 || idRes != 0) {
                Map<String, Object> m = StubServer.result(PROFILE_INVALID);
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("mailRes", mailRes);
                data.put("mobileRes", mobileRes);
                data.put("userIdentityRes", idRes);
                m.put("data", data);
                return m;
            }
            if (mail != null && !mail.isEmpty()) u.mail = mail;
            if (mobile != null && !mobile.isEmpty()) u.mobile = mobile;
            if (idCard != null && !idCard.isEmpty()) {
                u.extra.put(ID_CARD, idCard);
                u.userNo = idCard;
            }
            u.userInfoDeficient = 0;
            return StubServer.ok();
        });

        // ---- QR sign-in of a desktop: the phone occupies the code, then approves or rejects it
        s.route("GET", "services2/qrCode/occupyQrCode/{code}", r -> {
            QrLogin q = st.qrCodes.get(r.param("code"));
            if (q == null || q.expiresAt < System.currentTimeMillis() || !"pending".equals(q.status)) {
                return StubServer.nested(QR_EXPIRED);
            }
            q.status = "occupied";
            q.userId = r.user().id;
            return StubServer.nested(OK);
        });
        s.route("GET", "services2/qrCode/approveQrCode/{code}", r -> decideQr(st, r, "approved"));
        s.route("GET", "services2/qrCode/rejectQrCode/{code}", r -> decideQr(st, r, "rejected"));

        // ---- trial registration by phone: a 4-digit code, then the account
        s.open("GET", "services2/login/getTrailUserVerifyCodeByPhone/{phone}/{client}", r -> {
            String phone = r.param("phone", "");
            if (!phone.matches("\\d{6,15}")) return StubServer.fail(FAILED, "phone");
            if (st.trialCodesLeft <= 0) return StubServer.result(TRIAL_LIMIT);
            st.trialCodesLeft--;
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 4; i++) code.append(RANDOM.nextInt(10));
            st.trialCodes.put(phone, code.toString());
            return StubServer.ok(OK);
        });
        s.open("GET", "services2/login/getTrailUserByPhone/{phone}/{code}", r -> {
            String phone = r.param("phone", "");
            String expected = st.trialCodes.get(phone);
            if (expected == null || !expected.equals(r.param("code"))) return StubServer.result(NOT_EXIST);
            st.trialCodes.remove(phone);
            String account = "trial" + phone;
            for (int i = 2; s.user(account) != null; i++) account = "trial" + phone + "_" + i;
            String password = Long.toString(Math.abs(RANDOM.nextLong()), 36).substring(0, 8);
            StubServer.User u = s.addUser(account, password, account);
            u.mobile = phone;
            Date expire = new Date(System.currentTimeMillis() + st.trialDays * 24L * 60 * 60 * 1000);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("account", account);
            data.put("password", password);
            data.put("expireTime", new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(expire));
            data.put("state", 0);
            return StubServer.ok(data);
        });

        // ---- second factor: the dynamic token of the user's token app
        s.open("POST", "services2/dxgj/onlineTokenAuthenticate", r -> {
            StubServer.User u = s.user(r.jsonString("account"));
            String token = r.jsonString("token");
            Object expected = u == null ? null : u.extra.get(TOKEN);
            if (expected == null || token == null || !expected.equals(token.trim())) {
                return StubServer.result(ACCOUNT_PASSWORD);
            }
            u.extra.put(TOKEN, newToken());
            StubServer.Session session = s.signIn(u, null);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("tokenAstInfo", LoginCalls.tokenInfo(session));
            data.put("accountInfo", LoginCalls.accountInfo(s, u));
            return StubServer.ok(data);
        });

        // ---- extension web apps: a signed-in hand-over to the page (login.action?access_token=&redirect=)
        s.open("GET", "login.action", r -> {
            StubServer.Session session = s.session(r.param("access_token"));
            String target = r.param("redirect");
            if (session == null || target == null || target.isEmpty()) return StubServer.Reply.status(401, null);
            return StubServer.Reply.status(302, null).header("Location", target);
        });

        // ---- the administrators' contact list
        s.open("GET", "services2/system/getContactList", r -> StubServer.ok(new ArrayList<>(st.contacts)));
    }

    private static Object decideQr(State st, StubServer.Request r, String status) {
        QrLogin q = st.qrCodes.get(r.param("code"));
        if (q == null || q.expiresAt < System.currentTimeMillis() || !"occupied".equals(q.status)
                || q.userId == null || q.userId != r.user().id) {
            return StubServer.nested(QR_EXPIRED);
        }
        q.status = status;
        return StubServer.nested(OK);
    }

    // ------------------------------------------------------------------ used by the sign-in calls

    /** Whether the password matches the user's: the digest once it was changed, else the plain one. */
    public static boolean passwordMatches(StubServer.User u, String password) {
        if (password == null) return false;
        Object digest = u.extra.get(PASSWORD_MD5);
        return digest != null ? digest.equals(md5(password)) : password.equals(u.password);
    }

    /**
     * What a password sign-in of this (correct) user is answered instead of a session: -139 when
     * the user signs in with a dynamic token as well, -80 when the password has expired; null to go on.
     */
    static Object holdLogin(StubServer.User u) {
        if (u.extra.containsKey(TOKEN)) return StubServer.nested(SECOND_FACTOR);
        if (u.extra.containsKey(EXPIRED)) return StubServer.nested(PASSWORD_EXPIRED);
        return null;
    }

    // ------------------------------------------------------------------ for tests

    /** Opens a desktop sign-in and returns the URL its QR code shows (ends in the 32-character code). */
    public static String issueQrCode(StubServer s, long lifetimeMillis) {
        String code = UUID.randomUUID().toString().replace("-", "");
        state(s).qrCodes.put(code, new QrLogin(code, System.currentTimeMillis() + lifetimeMillis));
        return s.baseUrl() + "qrLogin/" + code + "?from=web";
    }

    /** The status of a desktop sign-in: pending, occupied, approved, rejected; null if unknown. */
    public static String qrStatus(StubServer s, String code) {
        QrLogin q = state(s).qrCodes.get(code);
        return q == null ? null : q.status;
    }

    /** Turns on the dynamic-token second factor for the user; returns the token the token app shows. */
    public static String requireSecondFactor(StubServer.User u) {
        String token = newToken();
        u.extra.put(TOKEN, token);
        return token;
    }

    /** Marks the user's password expired: sign-in answers -80 until it is changed. */
    public static void expirePassword(StubServer.User u) {
        u.extra.put(EXPIRED, Boolean.TRUE);
    }

    /** Adds an administrator contact (contactType 1 = phone, 2 = e-mail). */
    public static void addContact(StubServer s, String name, int type, String phone, String email) {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("contactId", s.nextId());
        c.put("contactName", name);
        c.put("contactType", type);
        c.put("phone", phone);
        c.put("email", email);
        state(s).contacts.add(c);
    }

    /** The verification code last sent to a phone, or null. */
    public static String trialCode(StubServer s, String phone) {
        return state(s).trialCodes.get(phone);
    }

    // ------------------------------------------------------------------ helpers

    private static String newToken() {
        return String.format("%06d", RANDOM.nextInt(1_000_000));
    }

    private static String passwordMd5(StubServer.User u) {
        Object digest = u.extra.get(PASSWORD_MD5);
        return digest != null ? (String) digest : md5(u.password);
    }

    static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static long size(File f) {
        if (f.isFile()) return f.length();
        long total = 0;
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) total += size(c);
        }
        return total;
    }
}
