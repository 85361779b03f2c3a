/*
 * Builds every server address as a string from a path and ordered key/value pairs, with the
 * session passed in by the caller and placed last. Callers only get URLs; nothing here performs a
 * request. The local folder names are kept here too, as plain names. Every value goes through one
 * encoder, so ints, longs and doubles arrive as their Java decimal text.
 */
package app.support;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import tv.galsania.edu.art.R;

/**
 * 接口地址
 * Every address starts from the base in R.string.api_base (res/values/api.xml), read when the URL
 * is built. All values are URL-encoded as UTF-8 (null is sent empty), and the session goes last as
 * PHPSESSID.
 */
public class ApiUrls {

    /**
     * Needs PrefsStore.appRef to return a context whenever a URL is built; the base is not cached
     * here.
     */
    private static String getBase() {
        return PrefsStore.appRef.get().getString(R.string.api_base);
    }

    /**
     * Builds base + path + "?k1=v1&k2=v2..." from key/value pairs.
     */
    private static String build(String path, Object... keyValues) {
        // Example: build("/ad", "PHPSESSID", "ab c") gives base + "/ad?PHPSESSID=ab+c". The first
        // pair takes '?' and later ones '&', and a path with no pairs gets no '?'. Keys are
        // appended unencoded, so they must already be URL-safe.
        StringBuilder sb = new StringBuilder(getBase()).append(path);
        // The i + 1 bound means a trailing key with no value is left out.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            sb.append(i == 0 ? '?' : '&').append(keyValues[i]).append('=').append(encode(keyValues[i + 1]));
        }
        return sb.toString();
    }

    private static String encode(Object value) {
        // A null value, such as a missing session, still sends its key, as "PHPSESSID=".
        if (value == null) {
            return "";
        }
        try {
            // String.valueOf turns an int 20 into "20" and a double 5.0 into "5.0".
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            throw new IllegalStateException(e);
        }
    }

    private static String pay(boolean byWeixin) {
        // true and false pick the only two pay values; no third channel can be expressed.
        return byWeixin ? "weixin" : "alipay";
    }

    // ---- local directory names (under the app's storage, see FileUtil) ----

    public static String getImageDir() {
        // These are plain relative names with no separators, not full paths.
        return "image";
    }

    public static String getAdDir() {
        return "ad";
    }

    public static String getApkDir() {
        return "apk";
    }

    public static String getAutoBgDir() {
        return "autobg";
    }

    // ---- start-up, config, update ----

    /**
     * The body is the session id in quotes, not JSON.
     */
    public static String getSessionUrl() {
        return build("/session");
    }

    public static String loginTvUrl(String deviceId, String session) {
        // Both values are encoded, so a colon-separated MAC used as deviceId has each colon sent
        // as %3A.
        return build("/login/tv", "device_id", deviceId, "PHPSESSID", session);
    }

    public static String getAd(String session) {
        return build("/ad", "PHPSESSID", session);
    }

    public static String getConfig(String session) {
        return build("/config", "PHPSESSID", session);
    }

    public static String getUpdateUrl(String session) {
        return build("/update", "PHPSESSID", session);
    }

    /**
     * Redirects to the apk file.
     */
    public static String getApkUrl() {
        return build("/apk");
    }

    // ---- home, categories, courses ----

    public static String homeNewUrl(String session) {
        // homeNewUrl and homeUrl differ only in path; both take just the session.
        return build("/home/new", "PHPSESSID", session);
    }

    public static String homeUrl(String session) {
        return build("/home", "PHPSESSID", session);
    }

    public static String getRecentUrl(String session) {
        return build("/recent", "PHPSESSID", session);
    }

    public static String forecastUrl(String session) {
        return build("/forecast", "PHPSESSID", session);
    }

    public static String getTypeUrl(String session) {
        return build("/types", "PHPSESSID", session);
    }

    public static String getCategory(String session) {
        return build("/categories", "PHPSESSID", session);
    }

    public static String getCourseList(int type, int page, int pageSize, String session) {
        // Example: type 3, page 1, pageSize 20 and session s give
        // "/courses?type_id=3&page=1&pagesize=20&PHPSESSID=s" after the base; page counts from 1,
        // as BaseList requests it.
        return build("/courses", "type_id", type, "page", page, "pagesize", pageSize, "PHPSESSID", session);
    }

    public static String myCourseUrl(int page, int pageSize, String session) {
        return build("/my/courses", "page", page, "pagesize", pageSize, "PHPSESSID", session);
    }

    public static String myCourseLargeUrl(int page, int pageSize, String session) {
        // Same path as myCourseUrl; only the extra large=1 pair, placed first, differs.
        return build("/my/courses", "large", 1, "page", page, "pagesize", pageSize, "PHPSESSID", session);
    }

    public static String getCourse(String id, String session) {
        // The course id is sent under the key tvid, as in the play, favourite and card addresses.
        return build("/course", "tvid", id, "PHPSESSID", session);
    }

    // ---- playback, exercises, barrages ----

    public static String getPlayUrl(String tvid, String videoId, String session) {
        return build("/play/url", "tvid", tvid, "vid", videoId, "PHPSESSID", session);
    }

    public static String getExercise(String tvid, String vid, String session) {
        return build("/exercise", "tvid", tvid, "vid", vid, "PHPSESSID", session);
    }

    /**
     * duration and position in seconds; section is the seconds watched since the last report.
     */
    public static String addPlayTime(String tvid, String vid, int duration, int playPosition, int watchTimeSection, String session) {
        // Example: duration 600, position 120 and section 30 become
        // duration=600&position=120&section=30.
        return build("/play/time", "tvid", tvid, "vid", vid, "duration", duration, "position", playPosition,
                "section", watchTimeSection, "PHPSESSID", session);
    }

    public static String addPlayHit(String tvid, String session) {
        return build("/play/hit", "tvid", tvid, "PHPSESSID", session);
    }

    /**
     * start and end are player positions in ms.
     */
    public static String getBarrage(String videoId, int start, int end, String session) {
        return build("/barrage", "vid", videoId, "start", start, "end", end, "PHPSESSID", session);
    }

    public static String addBarrage(String videoId, String content, int time, String session) {
        // content is encoded, so barrage text with spaces, ampersands or non-ASCII characters
        // stays one value; time goes out as ts.
        return build("/barrage/add", "vid", videoId, "content", content, "ts", time, "PHPSESSID", session);
    }

    // ---- favourites, notices ----

    public static String favouriteUrl(int page, int pageSize, String session) {
        return build("/favourite", "page", page, "pagesize", pageSize, "PHPSESSID", session);
    }

    public static String addFavourite(String id, String session) {
        return build("/favourite/add", "tvid", id, "PHPSESSID", session);
    }

    public static String delFavourite(String id, String session) {
        return build("/favourite/del", "tvid", id, "PHPSESSID", session);
    }

    public static String noticeUrl(int page, int pageSize, String session) {
        // Paged like the favourite, order and course lists: page, pagesize, then the session.
        return build("/notice", "page", page, "pagesize", pageSize, "PHPSESSID", session);
    }

    // ---- account ----

    public static String loginUrl(String username, String password, String session) {
        return build("/login", "username", username, "password", password, "PHPSESSID", session);
    }

    /**
     * A PNG of the QR code whose confirm address logs this session in.
     */
    public static String getQrLoginUrl(String session) {
        return build("/login/qr", "PHPSESSID", session);
    }

    public static String loginCheckUrl(String session) {
        return build("/login/check", "PHPSESSID", session);
    }

    public static String loginTopUrl(String openId, String phone, String email, String nick, long timeStamp, String sign, String session) {
        // timestamp is a long written in full decimal; sign is passed through as given, and
        // nothing here computes it.
        return build("/login/top", "openid", openId, "phone", phone, "email", email, "nick", nick,
                "timestamp", timeStamp, "sign", sign, "PHPSESSID", session);
    }

    /**
     * The body is a quoted URL, not JSON.
     */
    public static String weixinLoginUrl(String session) {
        return build("/login/weixin", "PHPSESSID", session);
    }

    public static String logoutUrl(String session) {
        return build("/logout", "PHPSESSID", session);
    }

    public static String checkUsername(String phone, String session) {
        return build("/user/check", "phone", phone, "PHPSESSID", session);
    }

    public static String getVerifyCodeUrl(String serial, String phone, String session) {
        return build("/verify-code", "serial", serial, "phone", phone, "PHPSESSID", session);
    }

    public static String getRegisterByPhoneUrl(String phone, String password, String verify, String session) {
        return build("/register", "phone", phone, "password", password, "code", verify, "PHPSESSID", session);
    }

    public static String getUserDetailUrl(String session) {
        return build("/user/detail", "PHPSESSID", session);
    }

    public static String getUserVipTimeUrl(String session) {
        return build("/user/vip", "PHPSESSID", session);
    }

    public static String modifyUserinfoUrl(String nick, String session) {
        // A null nick sends nick= with an empty value.
        return build("/user/modify", "nick", nick, "PHPSESSID", session);
    }

    // ---- VIP, orders, payment ----

    /**
     * Sent without a session.
     */
    public static String getVipListUrl() {
        return build("/vip/list");
    }

    public static String qrCodeUrl(String id, boolean byWeixin, String session) {
        return build("/vip/qrcode", "id", id, "pay", pay(byWeixin), "PHPSESSID", session);
    }

    /**
     * Sent without a session.
     */
    public static String getQueryVipOrderUrl(String orderId) {
        // Unlike getQueryOrderUrl, this looks the order up by order_id alone.
        return build("/vip/order", "order_id", orderId);
    }

    public static String getOrderListUrl(int page, int pageSize, String session) {
        return build("/orders", "page", page, "pagesize", pageSize, "PHPSESSID", session);
    }

    /**
     * deduct is the part of the price paid from the account balance.
     */
    public static String buy(String id, double deduct, boolean byWeixin, String session) {
        // buy sends id as tvid while repay sends it as order_id; a deduct of 12.5 appears as
        // deduct=12.5.
        return build("/buy", "tvid", id, "deduct", deduct, "pay", pay(byWeixin), "PHPSESSID", session);
    }

    public static String repay(String id, double deduct, boolean byWeixin, String session) {
        return build("/repay", "order_id", id, "deduct", deduct, "pay", pay(byWeixin), "PHPSESSID", session);
    }

    public static String charge(int amount, boolean byWeixin, String session) {
        // amount is an int, so a charge can only be a whole number.
        return build("/charge", "amount", amount, "pay", pay(byWeixin), "PHPSESSID", session);
    }

    public static String getQueryOrderUrl(String orderId, String session) {
        return build("/order/query", "order_id", orderId, "PHPSESSID", session);
    }

    public static String cardCharge(String id, String pwd, String session) {
        // The card number and password go out as card_no and card_pwd.
        return build("/card/charge", "card_no", id, "card_pwd", pwd, "PHPSESSID", session);
    }

    public static String addOrderCard(String tvid, String session) {
        return build("/card/order", "tvid", tvid, "PHPSESSID", session);
    }

    public static String getPayOrderCardUrl(String orderId, String session) {
        return build("/card/pay", "order_id", orderId, "PHPSESSID", session);
    }

    public static String getToppayGoodsUrl(String tvid, String session) {
        return build("/toppay/goods", "tvid", tvid, "PHPSESSID", session);
    }

    public static String addOrderToppay(String tvid, String param, String session) {
        // param is encoded as one value, so a string that already holds pairs is not split into
        // separate parameters.
        return build("/toppay/order", "tvid", tvid, "param", param, "PHPSESSID", session);
    }

    public static String getDangbeiGoodPid(String id, String session) {
        // The id is sent under the plain key id, not tvid.
        return build("/dangbei/goods", "id", id, "PHPSESSID", session);
    }
}
