package app.analytics2;

import android.content.Context;

import app.support.AppConfig;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Each method sends one event whose name and attribute keys are literal strings. All attribute
 * values are strings, so numbers and booleans are converted first.
 */
public class AnalyticsEvents {

    public enum LoginType {

        /**
         * Each constant's name is sent as a value through toString(), so renaming one, including
         * the spelling ByKeybord, changes what gets recorded.
         */
        BySwipe, ByKeybord, ByWeixin,
    }

    public enum PayType {

        /**
         * These names are sent as the "Pay Type" value through toString(), so renaming a constant
         * changes the recorded value.
         */
        ByZero, ByAlipay, ByWeixin, ByDeduct, ByTopPay, ByCard, ByDangBei , ByFengxing,
    }

    public enum BuySource {

        /**
         * Sent as the "BuyFrom" value through toString(), so renaming a constant changes the
         * recorded value.
         */
        FromDetail, FromOrder, FromPlayer, FromSubscribe
    }

    public static void init() {

        MobclickAgent.setDebugMode(AppConfig.getUmengTest());

        // Activity duration tracking is passed false, and pages are reported by class name through
        // onPageStart and onPageEnd instead.
        MobclickAgent.openActivityDurationTrack(false);
    }

    /**
     * 会话开始
     *
     * @param context 上下文
     */
    public static void onSessionStart(Context context) {

        MobclickAgent.onResume(context);
    }

    /**
     * 会话结束
     *
     * @param context 上下文
     */
    public static void onSessionEnd(Context context) {

        MobclickAgent.onPause(context);
    }

    /**
     * 页面开始
     *
     * @param o 对象
     */
    public static void onPageStart(Object o) {

        // The page is keyed by the fully qualified class name of o, so onPageEnd must get an
        // object of the same class. Moving or renaming the class changes the name, and a null o
        // throws.
        MobclickAgent.onPageStart(o.getClass().getName());
    }

    /**
     * 页面结束
     *
     * @param o 对象
     */
    public static void onPageEnd(Object o) {

        MobclickAgent.onPageEnd(o.getClass().getName());
    }

    /**
     * 登录
     *
     * @param context   上下文
     * @param loginType 类型
     */
    public static void onLogin(Context context, LoginType loginType) {

        Map<String, String> params = new HashMap<>();

        // A null loginType throws here before anything is sent.
        String type = loginType.toString();

        params.put("Type", type);

        MobclickAgent.onEvent(context, "Login", params);
    }

    /**
     * 注册
     *
     * @param context   上下文
     * @param loginType 类型
     */
    public static void onRegister(Context context, LoginType loginType) {

        Map<String, String> params = new HashMap<>();

        String type = loginType.toString();

        params.put("Type", type);

        MobclickAgent.onEvent(context, "Register", params);
    }

    /**
     * 登出
     *
     * @param context 上下文
     */
    public static void onLogout(Context context) {

        MobclickAgent.onEvent(context, "Logout");
    }

    /**
     * 更换昵称
     *
     * @param context 上下文
     */
    public static void onChangeNick(Context context) {

        MobclickAgent.onEvent(context, "ChangeNick");
    }

    /**
     * 点击充值
     *
     * @param context 上下文
     */
    public static void onClickCharge(Context context) {

        Map<String, String> params = new HashMap<>();

        // An empty map is sent, so this event carries no attributes. onLogout and onChangeNick use
        // the overload without a map.
        MobclickAgent.onEvent(context, "ClickCharge", params);
    }

    /**
     * 点击兑换卡充值
     *
     * @param context 上下文
     */
    public static void onClickCardCharge(Context context) {

        Map<String, String> params = new HashMap<>();

        MobclickAgent.onEvent(context, "ClickCardCharge", params);
    }

    /**
     * 充值成功
     *
     * @param context 上下文
     * @param payType 支付类型
     * @param total   总价
     */
    public static void onChargeSuccess(Context context, PayType payType, int total) {

        Map<String, String> params = new HashMap<>();

        String type = payType.toString();

        params.put("Pay Type", type);

        // total goes as a separate numeric argument rather than into the string map. The key "Pay
        // Type" has a space, unlike the "Type" key used by the login events.
        MobclickAgent.onEventValue(context, "ChargeSuccess", params, total);
    }

    /**
     * 兑换卡充值成功
     *
     * @param context 上下文
     * @param total   总价
     */
    public static void onCardChargeSuccess(Context context, int total) {

        Map<String, String> params = new HashMap<>();

        MobclickAgent.onEventValue(context, "CardChargeSuccess", params, total);
    }

    /**
     * 加入收藏课程
     *
     * @param context    上下文
     * @param courseId   课程 I D
     * @param courseName 课程名称
     */
    public static void onAddFavouriteCourse(Context context, String courseId, String courseName) {

        Map<String, String> params = new HashMap<>();

        params.put("Course Id", courseId);

        params.put("Course Name", courseName);

        MobclickAgent.onEvent(context, "AddFavouriteCourse", params);
    }

    /**
     * 删除收藏课程
     *
     * @param context    上下文
     * @param courseId   课程 I D
     * @param courseName 课程名称
     */
    public static void onDelFavouriteCourse(Context context, String courseId, String courseName) {

        Map<String, String> params = new HashMap<>();

        params.put("Course Id", courseId);

        params.put("Course Name", courseName);

        MobclickAgent.onEvent(context, "DelFavouriteCourse", params);
    }

    /**
     * 更换脸型
     *
     * @param context      上下文
     * @param facePosition 脸型位置
     */
    public static void onChangeFace(Context context, int facePosition) {

        Map<String, String> params = new HashMap<>();

        // The int becomes its decimal text, so 3 becomes "3".
        params.put("Face Position", String.valueOf(facePosition));

        MobclickAgent.onEvent(context, "ChangeFace", params);
    }

    /**
     * 点击购买课程
     *
     * @param context    上下文
     * @param courseId   课程 I D
     * @param courseName 课程名称
     */
    public static void onClickBuy(Context context, String courseId, String courseName) {

        Map<String, String> params = new HashMap<>();

        params.put("Course Id", courseId);

        params.put("Course Name", courseName);

        MobclickAgent.onEvent(context, "ClickBuy", params);
    }

    /**
     * 准备购买课程
     *
     * @param context    上下文
     * @param courseId   课程 I D
     * @param courseName 课程名称
     * @param buySource  购买来源
     * @param realCost   实付钱数
     */
    public static void onPrepareToBuy(Context context, String courseId, String courseName, BuySource buySource, int realCost) {

        Map<String, String> params = new HashMap<>();

        params.put("Course Id", courseId);

        params.put("Course Name", courseName);

        String buyFrom = buySource.toString();

        params.put("BuyFrom", buyFrom);

        MobclickAgent.onEventValue(context, "PrepareToBuy", params, realCost);
    }

    /**
     * 购买成功
     *
     * @param context    上下文
     * @param courseId   课程 I D
     * @param courseName 课程名称
     * @param payType    支付类型
     * @param realCost   实付钱数
     */
    public static void onBuySuccess(Context context, String courseId, String courseName, PayType payType, int realCost) {

        Map<String, String> params = new HashMap<>();

        params.put("Course Id", courseId);

        params.put("Course Name", courseName);

        String type = payType.toString();

        params.put("Pay Type", type);

        MobclickAgent.onEventValue(context, "BuySuccess", params, realCost);
    }

    /**
     * 开始播放课程
     *
     * @param context      上下文
     * @param courseId     课程 I D
     * @param courseName   课程名称
     * @param partId       小节 I D
     * @param partName     小节
     * @param partPosition 小节位置
     */
    public static void onStartPlayCourse(Context context, String courseId, String courseName, String partId, String partName, int partPosition) {

        Map<String, String> params = new HashMap<>();

        params.put("Course Id", courseId);

        params.put("Course Name", courseName);

        params.put("Part Id", partId);

        params.put("Part Name", partName);

        // The position is sent as decimal text, so 0 becomes "0".
        String position = String.valueOf(partPosition);

        params.put("Part Position", position);

        MobclickAgent.onEvent(context, "StartPlayCourse", params);
    }

    /**
     * 播放结束课程
     *
     * @param context      上下文
     * @param courseId     课程 I D
     * @param courseName   课程名称
     * @param duration     观看时长
     */
    public static void onEndPlayCourse(Context context, String courseId, String courseName, int duration) {

        Map<String, String> params = new HashMap<>();

        params.put("Course Id", courseId);

        params.put("Course Name", courseName);

        // duration is sent as the numeric argument. This event carries no part fields, unlike
        // onEndPlayCoursePart.
        MobclickAgent.onEventValue(context, "EndPlayCourse", params, duration);
    }

    /**
     * 开始播放课程
     *
     * @param context      上下文
     * @param courseId     课程 I D
     * @param courseName   课程名称
     * @param partId       小节 I D
     * @param partName     小节
     * @param partPosition 小节位置
     */
    public static void onStartPlayCoursePart(Context context, String courseId, String courseName, String partId, String partName, int partPosition) {

        Map<String, String> params = new HashMap<>();

        params.put("Course Id", courseId);

        params.put("Course Name", courseName);

        params.put("Part Id", partId);

        params.put("Part Name", partName);

        String position = String.valueOf(partPosition);

        params.put("Part Position", position);

        // Same attributes as onStartPlayCourse. Only the event name differs, so the two are
        // recorded separately.
        MobclickAgent.onEvent(context, "StartPlayCoursePart", params);
    }

    /**
     * 播放结束课程
     *
     * @param context      上下文
     * @param courseId     课程 I D
     * @param courseName   课程名称
     * @param partId       小节 I D
     * @param partName     小节
     * @param partPosition 小节位置
     * @param duration     观看时长
     */
    public static void onEndPlayCoursePart(Context context, String courseId, String courseName, String partId, String partName, int partPosition, int duration) {

        Map<String, String> params = new HashMap<>();

        params.put("Course Id", courseId);

        params.put("Course Name", courseName);

        params.put("Part Id", partId);

        params.put("Part Name", partName);

        String position = String.valueOf(partPosition);

        params.put("Part Position", position);

        // duration is the numeric argument here, as in onEndPlayCourse, and the part fields go
        // into the map as strings.
        MobclickAgent.onEventValue(context, "EndPlayCoursePart", params, duration);
    }

    /**
     * 切换弹幕状态
     *
     * @param context 上下文
     * @param enable  可用性
     */
    public static void onChangeBarrageStatus(Context context, boolean enable) {

        Map<String, String> params = new HashMap<>();

        String status = String.valueOf(enable);

        // The key is lower-case "status", and the value is "true" or "false".
        params.put("status", status);

        MobclickAgent.onEvent(context, "ChangeBarrageStatus", params);
    }

    /**
     * 做练习
     *
     * @param context 上下文
     */
    public static void onDoExerciseInitiative(Context context) {

        MobclickAgent.onEvent(context, "DoExerciseInitiative");
    }

    /**
     * @param context 上下文
     * @param done    是否完成
     */
    public static void onDoExercisePassive(Context context, boolean done) {

        Map<String, String> params = new HashMap<>();

        String result = String.valueOf(done);

        // Recorded as "true" or "false" under the lower-case key "done".
        params.put("done", result);

        MobclickAgent.onEvent(context, "DoExercisePassive", params);
    }

    /**
     * @param context 上下文
     * @param enable  使用状态
     */
    public static void onChangeExerciseStatus(Context context, boolean enable) {

        Map<String, String> params = new HashMap<>();

        String status = String.valueOf(enable);

        params.put("status", status);

        MobclickAgent.onEvent(context, "ChangeExerciseStatus", params);
    }

    /**
     * @param context   上下文
     * @param loginType 类型
     */
    public static void onSendVerifyCode(Context context, LoginType loginType) {

        Map<String, String> params = new HashMap<>();

        String type = loginType.toString();

        // Uses the same "Type" key and LoginType values as onLogin and onRegister.
        params.put("Type", type);

        MobclickAgent.onEvent(context, "SendVerifyCode", params);
    }
}
