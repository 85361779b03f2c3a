/*
 * Runs a NanoHTTPD web server on a fixed port inside an Android service, and draws QR codes that
 * point phones at its pages by this device's IPv4 address. A GET on login, register, code or
 * barrage answers an HTML form, and a POST parses the body and hands the fields to handle. A
 * barrage post becomes an app-local broadcast at once. Login, register and code posts become a
 * PendingRequest: the server thread posts it to the main looper, where the struct is built and
 * requested, then blocks on a latch until the struct's callback arrives or TIMEOUT passes.
 */
package tv.galsania.edu.art.service;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import app.list.RequestStruct;
import app.support.AppLog;
import app.support.QrCode;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import tv.galsania.edu.art.struct.impl.StructLogin;
import tv.galsania.edu.art.struct.impl.StructRegisterByPhone;
import tv.galsania.edu.art.struct.impl.StructVerifyCode;

/**
 * 手机遥控服务: a web server on the TV that a phone reaches by scanning a QR code shown on the TV.
 * The phone logs in or registers for the TV, or sends a barrage to the playing video.
 */
public class HttpServer extends Service {

    public static final String TAG = HttpServer.class.getName();
    /**
     * WebServer's constructor and every URL from getUrl both use this port, so the QR codes and
     * the listener always agree.
     */
    public static final int PORT = 8761;
    /**
     * Seconds a phone request waits for its struct result.
     */
    public static final long TIMEOUT = 60;

    /**
     * Each page name is used as a URL path, as a form action and as the key that serve and handle
     * switch on.
     */
    public static final String PAGE_LOGIN = "login";
    public static final String PAGE_REGISTER = "register";
    public static final String PAGE_CODE = "code";
    public static final String PAGE_BARRAGE = "barrage";

    /**
     * Created and started in onCreate and stopped in onDestroy; if start throws, the failure is
     * only logged and the object is still stopped on destroy.
     */
    public NanoHTTPD server;

    /**
     * The login QR.
     */
    public static void showLoginQrCode(Context context, ImageView view) {
        view.setImageBitmap(QrCode.encode(getUrl(PAGE_LOGIN)));
    }

    /**
     * The register QR.
     */
    public static void showRegisterQrCode(Context context, ImageView view) {
        view.setImageBitmap(QrCode.encode(getUrl(PAGE_REGISTER)));
    }

    /**
     * The barrage QR of the players.
     */
    public static void showQrCode(Activity activity, ImageView view) {
        view.setImageBitmap(QrCode.encode(getUrl(PAGE_BARRAGE)));
    }

    /**
     * The barrage QR of PlayerFragment, the same page as showQrCode.
     */
    public static void loadQrCode(Activity activity, ImageView view) {
        showQrCode(activity, view);
    }

    public static String getUrl(String page) {
        return "http://" + getIpAddress() + ":" + PORT + "/" + page;
    }

    /**
     * The first IPv4 address of an interface that is up and not loopback, or 127.0.0.1.
     */
    public static String getIpAddress() {
        try {
            // Interfaces are scanned in the order the platform lists them, so when several are up
            // the first one listed wins; IPv6 addresses are skipped.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while listing interfaces, including a null interface list reaching
            // Collections.list, ends the scan and falls through to the loopback address.
            e.printStackTrace();
        }
        return "127.0.0.1";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        server = new WebServer();
        try {
            // If the port is already in use, start throws and the failure lands in the catch,
            // leaving the service running without a listener.
            server.start();
        } catch (IOException e) {
            AppLog.error(TAG, "start failed: " + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        server.stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    /**
     * Wraps a body in a minimal UTF-8 page whose title also appears as its heading; the viewport
     * meta sizes the page for a phone screen.
     */
    public static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + title + "</title></head>"
                + "<body><h3>" + title + "</h3>" + body + "</body></html>";
    }

    public static String form(String page, String fields, String submit) {
        // The action is the page path, so a submitted form posts back to this server and serve
        // routes it by that same path.
        return "<form method=\"post\" action=\"/" + page + "\" accept-charset=\"utf-8\">" + fields
                + "<input type=\"submit\" value=\"" + submit + "\"></form>";
    }

    public static String input(String label, String name, String type) {
        return "<p>" + label + "<br><input name=\"" + name + "\" type=\"" + type + "\"></p>";
    }

    /**
     * The first value of a query or form field, or "" when it is missing.
     */
    public static String param(NanoHTTPD.IHTTPSession session, String name) {
        List<String> values = session.getParameters().get(name);
        // Only the first value counts, so a repeated field such as phone=1&phone=2 yields 1.
        return values == null || values.isEmpty() ? "" : values.get(0);
    }

    public class WebServer extends NanoHTTPD {

        public WebServer() {
            super(PORT);
        }

        /**
         * GET shows the page's form, POST handles it and answers the result. The code form is
         * part of the register page.
         */
        @Override
        public Response serve(IHTTPSession session) {
            // Stripping leading and trailing slashes makes /login, login/ and //login/ all match
            // PAGE_LOGIN; a path with inner slashes matches nothing and gets 404.
            String page = session.getUri().replaceAll("^/+|/+$", "");
            String title;
            String formHtml;
            if (PAGE_LOGIN.equals(page)) {
                title = "Login";
                formHtml = form(PAGE_LOGIN, input("Phone", "phone", "tel")
                        + input("Password", "password", "password"), "Login");
            } else if (PAGE_REGISTER.equals(page) || PAGE_CODE.equals(page)) {
                // Register and code show the same two forms: one posts only the phone to code to
                // get a verification code, the other posts phone, password and code to register.
                title = "Register";
                formHtml = form(PAGE_CODE, input("Phone", "phone", "tel"), "Send code")
                        + form(PAGE_REGISTER, input("Phone", "phone", "tel")
                        + input("Password", "password", "password")
                        + input("Code", "code", "text"), "Register");
            } else if (PAGE_BARRAGE.equals(page)) {
                title = "Barrage";
                formHtml = form(PAGE_BARRAGE, input("Barrage", "barrage", "text"), "Send");
            } else {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
            }

            String body = formHtml;
            if (session.getMethod() == Method.POST) {
                String result;
                try {
                    // parseBody must run before handle reads parameters, because a form-encoded
                    // POST body only joins getParameters once it is parsed; the map receives
                    // upload data and is thrown away.
                    session.parseBody(new HashMap<String, String>());
                    result = handle(page, session);
                } catch (Exception e) {
                    // Any exception, from parsing or from the struct path, becomes the page text;
                    // a null message is shown as the word null by String.valueOf.
                    result = e.getMessage();
                }
                // The result is HTML-escaped before output, and the Back link sends a code post
                // back to the register page, where the code form lives.
                body = "<p>" + TextUtils.htmlEncode(String.valueOf(result)) + "</p>"
                        + "<a href=\"/" + (PAGE_CODE.equals(page) ? PAGE_REGISTER : page) + "\">Back</a>";
            }
            // Every known page answers 200, failed posts included; only unknown paths get 404.
            return newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8", html(title, body));
        }
    }

    /**
     * Runs on a server thread. Returns the text shown to the phone.
     */
    public String handle(String page, NanoHTTPD.IHTTPSession session) {
        // A barrage needs no struct and no main-thread work, so it is answered as soon as the
        // broadcast is sent, without waiting for any receiver.
        if (PAGE_BARRAGE.equals(page)) {
            String barrage = param(session, "barrage").trim();
            if (barrage.isEmpty()) {
                return "Enter the barrage";
            }
            Intent intent = new Intent("tv.galsania.edu.art.SEND_BARRAGE");
            // setPackage limits delivery to receivers in this app.
            intent.setPackage(getPackageName());
            intent.putExtra("barrage", barrage);
            sendBroadcast(intent);
            return "Barrage sent";
        }

        // Phone and code are trimmed but the password is not, so spaces in it are kept.
        PendingRequest request = new PendingRequest(page, param(session, "phone").trim(),
                param(session, "password"), param(session, "code").trim());
        // Blocks this server thread for up to TIMEOUT seconds.
        String error = request.await();
        if (error != null) {
            return error;
        }
        // Any page that reaches this line and is neither code nor login is register.
        return PAGE_CODE.equals(page) ? "Code sent" : PAGE_LOGIN.equals(page) ? "Logged in" : "Registered";
    }

    /**
     * A struct request made for the phone. The struct is built and requested on the main thread,
     * where its callbacks arrive; the server thread waits for the result in await.
     */
    public class PendingRequest implements Runnable, RequestStruct.OnResultListener {
        public final String page;
        public final String phone;
        public final String password;
        public final String code;
        /**
         * Counted down once, by onResult. await reads resultCode and message only after the latch
         * opens, and the latch makes the main thread's writes visible to the server thread.
         */
        public final CountDownLatch latch = new CountDownLatch(1);
        public RequestStruct.ResultCode resultCode;
        public String message;

        public PendingRequest(String page, String phone, String password, String code) {
            this.page = page;
            this.phone = phone;
            this.password = password;
            this.code = code;
        }

        @Override
        public void run() {
            RequestStruct struct;
            if (PAGE_LOGIN.equals(page)) {
                StructLogin login = new StructLogin();
                login.setLoginInfo(phone, password);
                struct = login;
            } else if (PAGE_REGISTER.equals(page)) {
                StructRegisterByPhone register = new StructRegisterByPhone();
                register.setRegisterInfo(phone, password, code);
                struct = register;
            } else {
                StructVerifyCode verifyCode = new StructVerifyCode();
                verifyCode.setPhone(phone);
                struct = verifyCode;
            }
            // The listener is added before request so the struct's result reaches onResult.
            struct.addOnResultListener(this);
            struct.request();
        }

        /**
         * The struct has already stored the session on success, so the TV can request the user
         * detail when it hears LOGIN_SUCCESS; this holds even after the phone's wait timed out.
         */
        @Override
        public void onResult(RequestStruct request, RequestStruct.ResultCode result, String text) {
            // Removing itself means the struct holds no reference to this request once it has
            // answered.
            request.removeOnResultListener(this);
            // Only login and register announce LOGIN_SUCCESS; sending a code signs no one in.
            if (result == RequestStruct.ResultCode.Success && !PAGE_CODE.equals(page)) {
                Intent intent = new Intent("tv.galsania.edu.art.LOGIN_SUCCESS");
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
            }
            resultCode = result;
            message = text;
            // If await has already timed out, no one reads these fields and the countdown changes
            // nothing.
            latch.countDown();
        }

        /**
         * Null on success, otherwise the message for the phone.
         */
        public String await() {
            // The struct is created and requested on the main looper, so the work is posted there
            // while this thread waits on the latch.
            new Handler(Looper.getMainLooper()).post(this);
            try {
                // Example: with no result within 60 seconds the phone sees Timed out, though the
                // struct may still finish later and broadcast.
                if (!latch.await(TIMEOUT, TimeUnit.SECONDS)) {
                    return "Timed out";
                }
            } catch (InterruptedException e) {
                return "Interrupted";
            }
            if (resultCode == RequestStruct.ResultCode.Success) {
                return null;
            }
            // A failure that carries no text from the struct is shown as Failed.
            return message != null ? message : "Failed";
        }
    }
}
