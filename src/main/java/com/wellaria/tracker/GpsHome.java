package com.wellaria.tracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.osmdroid.util.GeoPoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The app's client of its GPS home server: the account, its session, its objects, their last
 * positions and tracks. Every call is an HTTP POST of form parameters to a path under the address
 * in R.string.gpshome_server; every reply is XML rooted at gpshome, holding either the data or an
 * error element whose code names one of the checked exceptions below. Blocking calls must run off
 * the main thread; the async ones call back on it.
 */
public class GpsHome {
    private static final Logger log = LoggerFactory.getLogger(GpsHome.class);

    static final String ACTION_DATA_UPDATED = "com.wellaria.tracker.GPSHOME_DATA_UPDATED";

    /** Tracker model id of this phone app on the server; 0 means "no tracker". */
    static final long PHONE_APP_MODEL_ID = 1;

    private static final int TIMEOUT_MILLIS = 20000;

    private static volatile String sServerUrl;
    private static volatile String sAppVersion = "";
    private static volatile String sUsername = "", sPassword = "";
    private static volatile String sSession;
    private static volatile CachedData sCachedData = new CachedData();

    /** Reads the server address; TrackerApplication calls it once at start. */
    static void init(Context context) {
        String url = context.getApplicationContext().getString(R.string.gpshome_server);
        sServerUrl = url.endsWith("/") ? url : url + "/";
    }

    public static void setAppVersion(String version) {
        sAppVersion = version != null ? version : "";
    }

    /** "" when nobody is set. */
    public static String getCurrentUsername() {
        return sUsername;
    }

    public static String getCurrentPassword() {
        return sPassword;
    }

    /** Sets the account the next login uses; the current session stays until then. */
    public static void updateCredentials(String username, String password) {
        sUsername = username != null ? username : "";
        sPassword = password != null ? password : "";
    }

    public static boolean isLoggedIn() {
        return sSession != null;
    }

    public static CachedData getCachedData() {
        return sCachedData;
    }

    /** Tells MonitoringActivity and others of this app that the cached data changed. */
    public static void notifyClients(Context context) {
        Intent intent = new Intent(ACTION_DATA_UPDATED);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    // Account

    public static void checkIfLoginIsAvailable(String login)
            throws InternalFailure, NetworkOrServerFailure, LoginAlreadyExists, InvalidLogin {
        try {
            post("login-available", false, "login", login);
        } catch (MalformedXml e) {
            throw new NetworkOrServerFailure(e.getMessage());
        } catch (ServerError e) {
            e.rethrow(LoginAlreadyExists.class);
            e.rethrow(InvalidLogin.class);
            throw e.internal();
        }
    }

    public static void register(String countryNameCode, String login, String password, String email)
            throws InternalFailure, NetworkOrServerFailure, InvalidPassword, InvalidLogin, InvalidEmail,
            LoginAlreadyExists {
        try {
            post("register", false, "country", countryNameCode, "login", login, "password", password,
                    "email", email);
        } catch (MalformedXml e) {
            throw new NetworkOrServerFailure(e.getMessage());
        } catch (ServerError e) {
            e.rethrow(InvalidPassword.class);
            e.rethrow(InvalidLogin.class);
            e.rethrow(InvalidEmail.class);
            e.rethrow(LoginAlreadyExists.class);
            throw e.internal();
        }
    }

    /**
     * Logs in with the current credentials and keeps the session; the cached data is emptied
     * because it may belong to another account.
     */
    public static void login()
            throws InternalFailure, NetworkOrServerFailure, LoginUsernameNotFound, LoginPasswordFailure {
        try {
            Element reply = post("login", false, "login", sUsername, "password", sPassword);
            String session = attr(child(reply, "session"), "id");
            synchronized (GpsHome.class) {
                sSession = session;
                sCachedData = new CachedData();
            }
            log.info("login(): logged in as " + sUsername);
        } catch (MalformedXml e) {
            throw new NetworkOrServerFailure(e.getMessage());
        } catch (ServerError e) {
            e.rethrow(LoginUsernameNotFound.class);
            e.rethrow(LoginPasswordFailure.class);
            throw e.internal();
        }
    }

    /** Failure callback of asyncLogin: the exception tells why, its message is the server's text. */
    public interface LoginFailureListener {
        void onFailure(Failure failure);
    }

    /** Logs in and loads the cached data off the main thread; a failure is shown in a dialog. */
    public static void asyncLogin(Activity activity, Runnable onSuccess) {
        asyncLogin(activity, onSuccess, failure -> showFailure(activity, failure, null));
    }

    /**
     * Logs in off the main thread, then loads grid, objects and user data so that screens can
     * show them at once; runs onSuccess or onFailure on the main thread. A failure to load the
     * data after a successful login still counts as success: the screens' refresh retries it.
     */
    public static void asyncLogin(Activity activity, Runnable onSuccess, LoginFailureListener onFailure) {
        new Thread(() -> {
            Failure failure = null;
            try {
                login();
                try {
                    updateGrid();
                    updateUserObjects();
                    updateUserData();
                } catch (Failure e) {
                    log.warn("asyncLogin(): loading data failed: " + e);
                }
            } catch (Failure e) {
                log.info("asyncLogin(): " + e);
                failure = e;
            }
            final Failure result = failure;
            activity.runOnUiThread(() -> {
                if (result == null) {
                    onSuccess.run();
                } else {
                    onFailure.onFailure(result);
                }
            });
        }, "GpsHome.asyncLogin").start();
    }

    /** Ends the session on the server (failures are only logged) and forgets it and the data. */
    public static void asyncLogout(Activity activity, Runnable onDone) {
        new Thread(() -> {
            try {
                post("logout", true);
            } catch (Exception e) {
                log.info("asyncLogout(): " + e);
            }
            synchronized (GpsHome.class) {
                sSession = null;
                sCachedData = new CachedData();
            }
            activity.runOnUiThread(onDone);
        }, "GpsHome.asyncLogout").start();
    }

    public static void showLoginPrompt(Activity activity, Runnable onSuccess) {
        showLoginPrompt(activity, null, onSuccess);
    }

    /**
     * Asks for username (prefilled when given) and password and logs in on OK. A failure is shown
     * and the prompt comes back; onSuccess runs after a successful login.
     */
    public static void showLoginPrompt(Activity activity, String username, Runnable onSuccess) {
        if (activity.isFinishing()) {
            return;
        }
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding / 2, padding, 0);

        EditText usernameEdit = new EditText(activity);
        usernameEdit.setHint(R.string.gpshome_username);
        usernameEdit.setSingleLine();
        usernameEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        layout.addView(usernameEdit);

        EditText passwordEdit = new EditText(activity);
        passwordEdit.setHint(R.string.gpshome_password);
        passwordEdit.setSingleLine();
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(passwordEdit);

        if (username != null && !username.isEmpty()) {
            usernameEdit.setText(username);
            passwordEdit.requestFocus();
        }

        new AlertDialog.Builder(activity)
                .setTitle(R.string.gpshome_login_title)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String newUsername = usernameEdit.getText().toString().trim();
                    updateCredentials(newUsername, passwordEdit.getText().toString());
                    asyncLogin(activity, onSuccess, failure -> showFailure(activity, failure,
                            () -> showLoginPrompt(activity, newUsername, onSuccess)));
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Shows why a login failed; then runs the optional follow-up. */
    private static void showFailure(Activity activity, Failure failure, Runnable then) {
        if (activity.isFinishing()) {
            return;
        }
        CharSequence message = failure instanceof NetworkOrServerFailure
                ? activity.getString(R.string.server_connection_problem)
                : TrackerUtils.fromHtml(failure.getMessage() != null ? failure.getMessage() : "");
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.gpshome_login_failed_title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        if (then != null) {
            dialog.setOnDismissListener(d -> then.run());
        }
        dialog.show();
    }

    // Data of the logged-in account

    public static Grid updateGrid() throws MalformedXml, NotLoggedIn, NetworkOrServerFailure, InternalFailure {
        try {
            Grid grid = new Grid(child(post("grid", true), "grid"));
            synchronized (GpsHome.class) {
                sCachedData = new CachedData(grid, sCachedData.userObjects, sCachedData.userData);
            }
            return grid;
        } catch (ServerError e) {
            throw sessionError(e);
        }
    }

    public static UserObjects updateUserObjects()
            throws MalformedXml, NotLoggedIn, NetworkOrServerFailure, InternalFailure {
        try {
            UserObjects userObjects = new UserObjects(post("objects", true));
            synchronized (GpsHome.class) {
                sCachedData = new CachedData(sCachedData.grid, userObjects, sCachedData.userData);
            }
            return userObjects;
        } catch (ServerError e) {
            throw sessionError(e);
        }
    }

    public static UserData updateUserData() throws MalformedXml, NotLoggedIn, NetworkOrServerFailure, InternalFailure {
        try {
            UserData userData = new UserData(post("userdata", true));
            synchronized (GpsHome.class) {
                sCachedData = new CachedData(sCachedData.grid, sCachedData.userObjects, userData);
            }
            return userData;
        } catch (ServerError e) {
            throw sessionError(e);
        }
    }

    /** The object's track from begin to end; null when the server cannot be reached or refuses. */
    public static Track getObjectTrack(long id, Date begin, Date end) throws NotLoggedIn, MalformedXml {
        try {
            return new Track(child(post("track", true, "object", id, "from", begin.getTime() / 1000,
                    "to", end.getTime() / 1000), "track"));
        } catch (NetworkOrServerFailure e) {
            log.warn("getObjectTrack(" + id + "): " + e);
            return null;
        } catch (ServerError e) {
            e.rethrow(NotLoggedIn.class);
            log.warn("getObjectTrack(" + id + "): " + e.failure);
            return null;
        }
    }

    /** Returns the pricing plans the object with this IMEI may have. */
    public static ArrayList<PricingPlan> verifyObject(String imei)
            throws InternalFailure, NetworkOrServerFailure, NotLoggedIn, MalformedXml, ImeiAlreadyExists,
            ImeiAlreadyExistsInTheSameAccount, ImeiAlreadyActivated, ObjectNotActivated {
        try {
            return new ArrayList<>(parsePricingPlans(child(post("object/verify", true, "imei", imei), "plans"))
                    .values());
        } catch (ServerError e) {
            e.rethrow(ImeiAlreadyExists.class);
            e.rethrow(ImeiAlreadyExistsInTheSameAccount.class);
            e.rethrow(ImeiAlreadyActivated.class);
            e.rethrow(ObjectNotActivated.class);
            throw sessionError(e);
        }
    }

    /** editObject for a new object. */
    public static long addObject(String imei, String name, Long modelId, Long groupId, String newGroupName,
                                 Long icon, String tz, Long pricingPlanId)
            throws InternalFailure, NetworkOrServerFailure, NotLoggedIn, MalformedXml, ImeiAlreadyExists,
            ImeiAlreadyExistsInTheSameAccount, ImeiAlreadyActivated, ObjectNotActivated, PermissionError,
            ObjLimitReached, NotEnoughMoney {
        return editObject(null, imei, name, modelId, groupId, newGroupName, icon, tz, pricingPlanId, false);
    }

    /**
     * Adds (objectId null) or changes an object and returns its id. A null argument leaves that
     * field as it is (or the server's default for a new object); groupId 0 means no group, and
     * newGroupName, when given, puts the object into that group, made if needed.
     */
    public static long editObject(Long objectId, String imei, String name, Long modelId, Long groupId,
                                  String newGroupName, Long icon, String tz, Long pricingPlanId, boolean switchNow)
            throws InternalFailure, NetworkOrServerFailure, NotLoggedIn, MalformedXml, ImeiAlreadyExists,
            ImeiAlreadyExistsInTheSameAccount, ImeiAlreadyActivated, ObjectNotActivated, PermissionError,
            ObjLimitReached, NotEnoughMoney {
        try {
            Element reply = post("object/edit", true, "id", objectId, "imei", imei, "name", name,
                    "model", modelId, "group", groupId, "newgroup", newGroupName, "icon", icon, "tz", tz,
                    "plan", pricingPlanId, "switchnow", switchNow ? "1" : "0");
            return longAttr(child(reply, "object"), "id");
        } catch (ServerError e) {
            e.rethrow(ImeiAlreadyExists.class);
            e.rethrow(ImeiAlreadyExistsInTheSameAccount.class);
            e.rethrow(ImeiAlreadyActivated.class);
            e.rethrow(ObjectNotActivated.class);
            e.rethrow(PermissionError.class);
            e.rethrow(ObjLimitReached.class);
            e.rethrow(NotEnoughMoney.class);
            throw sessionError(e);
        }
    }

    public static void deleteObject(long id)
            throws PermissionError, InternalFailure, NetworkOrServerFailure, NotLoggedIn, MalformedXml {
        try {
            post("object/delete", true, "id", id);
        } catch (ServerError e) {
            e.rethrow(PermissionError.class);
            throw sessionError(e);
        }
    }

    // Requests

    /**
     * POSTs the non-null parameter values (name, value, name, value...) to path and returns the
     * reply's root element; an error reply becomes a ServerError. Without a session, calls that
     * need one fail with NotLoggedIn before sending anything.
     */
    private static Element post(String path, boolean withSession, Object... params)
            throws NetworkOrServerFailure, MalformedXml, ServerError {
        String session = sSession;
        if (withSession && session == null) {
            throw new ServerError(new NotLoggedIn("Not logged in"));
        }
        if (sServerUrl == null) {
            throw new NetworkOrServerFailure("GpsHome.init() was not called");
        }

        byte[] reply;
        HttpURLConnection connection = null;
        try {
            StringBuilder body = new StringBuilder();
            if (withSession) {
                appendParam(body, "session", session);
            }
            for (int i = 0; i + 1 < params.length; i += 2) {
                if (params[i + 1] != null) {
                    appendParam(body, (String) params[i], String.valueOf(params[i + 1]));
                }
            }
            byte[] bodyBytes = body.toString().getBytes("UTF-8");

            connection = (HttpURLConnection) new URL(sServerUrl + path).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setRequestProperty("User-Agent", "WellariaTracker/" + sAppVersion);
            connection.setFixedLengthStreamingMode(bodyBytes.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bodyBytes);
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new NetworkOrServerFailure("HTTP " + status + " from " + path);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, n);
                }
                reply = bytes.toByteArray();
            }
        } catch (IOException e) {
            log.info("post(" + path + "): " + e);
            throw new NetworkOrServerFailure(e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(reply)).getDocumentElement();
        } catch (SAXException | IOException | ParserConfigurationException e) {
            throw new MalformedXml("Malformed reply to " + path + ": " + e.getMessage());
        }
        if (!"gpshome".equals(root.getTagName())) {
            throw new MalformedXml("Unexpected reply to " + path + ": " + root.getTagName());
        }
        Element error = firstChild(root, "error");
        if (error != null) {
            Failure failure = failureFor(error.getAttribute("code"), error.getTextContent());
            if (failure instanceof NotLoggedIn) {
                synchronized (GpsHome.class) {
                    if (session != null && session.equals(sSession)) {
                        sSession = null;
                    }
                }
            }
            throw new ServerError(failure);
        }
        return root;
    }

    private static void appendParam(StringBuilder body, String name, String value)
            throws UnsupportedEncodingException {
        if (body.length() > 0) {
            body.append('&');
        }
        body.append(name).append('=').append(URLEncoder.encode(value, "UTF-8"));
    }

    /** The exception of each error code of the protocol; unknown codes are internal failures. */
    private static Failure failureFor(String code, String message) {
        switch (code) {
            case "not_logged_in": return new NotLoggedIn(message);
            case "login_not_found": return new LoginUsernameNotFound(message);
            case "wrong_password": return new LoginPasswordFailure(message);
            case "login_exists": return new LoginAlreadyExists(message);
            case "invalid_login": return new InvalidLogin(message);
            case "invalid_password": return new InvalidPassword(message);
            case "invalid_email": return new InvalidEmail(message);
            case "imei_exists": return new ImeiAlreadyExists(message);
            case "imei_exists_same_account": return new ImeiAlreadyExistsInTheSameAccount(message);
            case "imei_activated": return new ImeiAlreadyActivated(message);
            case "object_not_activated": return new ObjectNotActivated(message);
            case "permission": return new PermissionError(message);
            case "object_limit": return new ObjLimitReached(message);
            case "not_enough_money": return new NotEnoughMoney(message);
            default: return new InternalFailure(message);
        }
    }

    /** The exceptions of calls that need a session: NotLoggedIn, else an internal failure. */
    private static InternalFailure sessionError(ServerError e) throws NotLoggedIn {
        e.rethrow(NotLoggedIn.class);
        return e.internal();
    }

    /** An error reply; each call rethrows the failures it declares. */
    private static class ServerError extends Exception {
        final Failure failure;

        ServerError(Failure failure) {
            super(failure.getMessage());
            this.failure = failure;
        }

        <E extends Failure> void rethrow(Class<E> type) throws E {
            if (type.isInstance(failure)) {
                throw type.cast(failure);
            }
        }

        InternalFailure internal() {
            return failure instanceof InternalFailure ? (InternalFailure) failure
                    : new InternalFailure(failure.getMessage());
        }
    }

    // XML helpers

    private static Element firstChild(Element parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(((Element) node).getTagName())) {
                return (Element) node;
            }
        }
        return null;
    }

    private static Element child(Element parent, String name) throws MalformedXml {
        Element element = firstChild(parent, name);
        if (element == null) {
            throw new MalformedXml("No " + name + " in " + parent.getTagName());
        }
        return element;
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element && name.equals(((Element) nodes.item(i)).getTagName())) {
                list.add((Element) nodes.item(i));
            }
        }
        return list;
    }

    private static String attr(Element element, String name) throws MalformedXml {
        if (!element.hasAttribute(name)) {
            throw new MalformedXml("No " + name + " in " + element.getTagName());
        }
        return element.getAttribute(name);
    }

    private static long longAttr(Element element, String name) throws MalformedXml {
        try {
            return Long.parseLong(attr(element, name));
        } catch (NumberFormatException e) {
            throw new MalformedXml("Bad " + name + " in " + element.getTagName());
        }
    }

    private static double doubleAttr(Element element, String name) throws MalformedXml {
        try {
            return Double.parseDouble(attr(element, name));
        } catch (NumberFormatException e) {
            throw new MalformedXml("Bad " + name + " in " + element.getTagName());
        }
    }

    private static int intAttr(Element element, String name) throws MalformedXml {
        return (int) longAttr(element, name);
    }

    /** Seconds since 1970 as a Date; null when the attribute is missing or empty. */
    private static Date dateAttr(Element element, String name) throws MalformedXml {
        return element.getAttribute(name).isEmpty() ? null : new Date(longAttr(element, name) * 1000);
    }

    private static Map<Long, PricingPlan> parsePricingPlans(Element plans) throws MalformedXml {
        Map<Long, PricingPlan> map = new LinkedHashMap<>();
        for (Element element : children(plans, "plan")) {
            PricingPlan plan = new PricingPlan(longAttr(element, "id"));
            plan.name = attr(element, "name");
            plan.order = intAttr(element, "order");
            plan.shortDescription = child(element, "short").getTextContent();
            plan.fullDescription = child(element, "full").getTextContent();
            String color = element.getAttribute("bgcolor");
            if (color.matches("#[0-9a-fA-F]{6}")) {
                plan.bgcolor = 0xFF000000 | Integer.parseInt(color.substring(1), 16);
            }
            map.put(plan.id, plan);
        }
        return map;
    }

    private static String formatTime(Date time) {
        return time != null ? TrackerUtils.formatDateTime(time.getTime()) : "-";
    }

    // Exceptions

    /** Base of the failures below; the message is the server's text (may be HTML) or the cause. */
    public abstract static class Failure extends Exception {
        Failure(String message) {
            super(message);
        }
    }

    /** The server failed inside, or answered something this client does not know. */
    public static class InternalFailure extends Failure {
        InternalFailure(String message) { super(message); }
    }

    /** No connection, a timeout or an HTTP error. */
    public static class NetworkOrServerFailure extends Failure {
        NetworkOrServerFailure(String message) { super(message); }
    }

    /** The reply is not well-formed XML or lacks a part it must have. */
    public static class MalformedXml extends Failure {
        MalformedXml(String message) { super(message); }
    }

    /** The server does not know the session (or there is none); the client has forgotten it. */
    public static class NotLoggedIn extends Failure {
        NotLoggedIn(String message) { super(message); }
    }

    public static class LoginUsernameNotFound extends Failure {
        LoginUsernameNotFound(String message) { super(message); }
    }

    public static class LoginPasswordFailure extends Failure {
        LoginPasswordFailure(String message) { super(message); }
    }

    public static class LoginAlreadyExists extends Failure {
        LoginAlreadyExists(String message) { super(message); }
    }

    public static class InvalidLogin extends Failure {
        InvalidLogin(String message) { super(message); }
    }

    public static class InvalidPassword extends Failure {
        InvalidPassword(String message) { super(message); }
    }

    public static class InvalidEmail extends Failure {
        InvalidEmail(String message) { super(message); }
    }

    /** The IMEI belongs to an object of another account. */
    public static class ImeiAlreadyExists extends Failure {
        ImeiAlreadyExists(String message) { super(message); }
    }

    /** The IMEI belongs to another object of this account. */
    public static class ImeiAlreadyExistsInTheSameAccount extends Failure {
        ImeiAlreadyExistsInTheSameAccount(String message) { super(message); }
    }

    public static class ImeiAlreadyActivated extends Failure {
        ImeiAlreadyActivated(String message) { super(message); }
    }

    /** The server cannot take a tracker with this IMEI. */
    public static class ObjectNotActivated extends Failure {
        ObjectNotActivated(String message) { super(message); }
    }

    /** The object or group is not the account's. */
    public static class PermissionError extends Failure {
        PermissionError(String message) { super(message); }
    }

    public static class ObjLimitReached extends Failure {
        ObjLimitReached(String message) { super(message); }
    }

    /** The chosen pricing plan costs more than the account has. */
    public static class NotEnoughMoney extends Failure {
        NotEnoughMoney(String message) { super(message); }
    }

    // Data

    /**
     * What the server names by a numeric id: equal by kind and id, so that adapters find it with
     * getPosition(new X(id)), and shown by its name.
     */
    public abstract static class Item {
        public final long id;
        public String name = "";

        Item(long id) {
            this.id = id;
        }

        @Override
        public String toString() {
            return name;
        }

        @Override
        public boolean equals(Object o) {
            return o != null && o.getClass() == getClass() && ((Item) o).id == id;
        }

        @Override
        public int hashCode() {
            return Long.valueOf(id).hashCode();
        }
    }

    /** One snapshot of what the last updates loaded; every part is there, empty at first. */
    public static class CachedData {
        public final Grid grid;
        public final UserObjects userObjects;
        public final UserData userData;

        CachedData() {
            this(new Grid(), new UserObjects(), new UserData());
        }

        CachedData(Grid grid, UserObjects userObjects, UserData userData) {
            this.grid = grid;
            this.userObjects = userObjects;
            this.userData = userData;
        }
    }

    /** The account's objects that have a last position, by id. */
    public static class Grid {
        public final Map<Long, GridObj> objects = new LinkedHashMap<>();

        Grid() {
        }

        Grid(Element grid) throws MalformedXml {
            for (Element element : children(grid, "object")) {
                GridObj obj = new GridObj(longAttr(element, "id"));
                obj.name = attr(element, "name");
                obj.lat = doubleAttr(element, "lat");
                obj.lon = doubleAttr(element, "lon");
                obj.time = dateAttr(element, "time");
                obj.speed = doubleAttr(element, "speed");
                obj.mapiconstate = stateIconResourceId(attr(element, "state"));
                obj.mapiconstatetext = attr(element, "statetext");
                objects.put(obj.id, obj);
            }
        }
    }

    public static class GridObj extends Item {
        /** Null only in placeholders made with GridObj(id). */
        public Double lat, lon;
        public Date time;
        /** km/h. */
        public double speed;
        /** Drawable of the state. */
        public int mapiconstate;
        public String mapiconstatetext;

        public GridObj(long id) {
            super(id);
        }

        public int getStateIconResourceId() {
            return mapiconstate;
        }

        /** Bubble text: state, time of the last position and speed. */
        public String formatStatus(Context context) {
            return context.getString(R.string.gpshome_status_format,
                    mapiconstatetext != null ? mapiconstatetext : "", formatTime(time),
                    Math.round(speed));
        }
    }

    /** Drawable of a state the server reports; unknown states look offline. */
    static int stateIconResourceId(String state) {
        switch (state) {
            case "moving": return R.drawable.state_moving;
            case "stopped": return R.drawable.state_stopped;
            default: return R.drawable.state_offline;
        }
    }

    /** The account's objects by id, and the pricing plans they may have. */
    public static class UserObjects {
        public final Map<Long, UserObj> objects = new LinkedHashMap<>();
        public final Map<Long, PricingPlan> pricingPlans;

        UserObjects() {
            pricingPlans = new LinkedHashMap<>();
        }

        UserObjects(Element reply) throws MalformedXml {
            for (Element element : children(child(reply, "objects"), "object")) {
                UserObj obj = new UserObj(longAttr(element, "id"));
                obj.name = attr(element, "name");
                obj.imei = attr(element, "imei");
                obj.icon = longAttr(element, "icon");
                obj.modelId = longAttr(element, "model");
                obj.groupId = longAttr(element, "group");
                obj.groupName = attr(element, "groupname");
                obj.tz = attr(element, "tz");
                obj.currentPricingPlanId = longAttr(element, "plan");
                obj.currentPricingPlan = attr(element, "planname");
                obj.currentPricingPlanValidUntil = dateAttr(element, "planuntil");
                obj.nextPricingPlan = element.getAttribute("nextplanname");
                objects.put(obj.id, obj);
            }
            pricingPlans = parsePricingPlans(child(reply, "plans"));
        }
    }

    public static class UserObj extends Item {
        public String imei = "";
        public long icon;
        public long modelId;
        /** 0 when the object is in no group; groupName is then "". */
        public Long groupId = 0L;
        public String groupName = "";
        public String tz;
        public long currentPricingPlanId;
        public String currentPricingPlan = "";
        public Date currentPricingPlanValidUntil;
        /** "" when no change is planned. */
        public String nextPricingPlan = "";

        UserObj(long id) {
            super(id);
        }

        public int getIconResourceId(Context context) {
            return UserData.getIconResourceId(context, icon);
        }
    }

    /** What the account's objects may be given: groups, time zones, tracker models, icons. */
    public static class UserData {
        public final Map<Long, ObjGroup> groups = new LinkedHashMap<>();
        /** By the zone's id. */
        public final Map<String, TimeZone> timeZones = new LinkedHashMap<>();
        public final Map<Long, TrackerModel> trackerModels = new LinkedHashMap<>();
        public final List<Long> icons = new ArrayList<>();

        UserData() {
        }

        UserData(Element reply) throws MalformedXml {
            for (Element element : children(child(reply, "groups"), "group")) {
                ObjGroup group = new ObjGroup(longAttr(element, "id"), attr(element, "name"));
                groups.put(group.id, group);
            }
            for (Element element : children(child(reply, "timezones"), "timezone")) {
                TimeZone tz = new TimeZone(attr(element, "id"));
                tz.name = attr(element, "name");
                tz.order = intAttr(element, "order");
                timeZones.put(tz.id, tz);
            }
            for (Element element : children(child(reply, "models"), "model")) {
                TrackerModel model = new TrackerModel(longAttr(element, "id"));
                model.name = attr(element, "name");
                model.order = intAttr(element, "order");
                trackerModels.put(model.id, model);
            }
            for (Element element : children(child(reply, "icons"), "icon")) {
                icons.add(longAttr(element, "id"));
            }
        }

        /** The group of that name, case ignored, or null. */
        public ObjGroup findGroup(String name) {
            for (ObjGroup group : groups.values()) {
                if (group.name.equalsIgnoreCase(name)) {
                    return group;
                }
            }
            return null;
        }

        /** Drawable of an object icon id; unknown ids get the first icon. */
        public static int getIconResourceId(Context context, Long icon) {
            int id = icon != null ? context.getResources().getIdentifier("object_icon_" + icon, "drawable",
                    context.getPackageName()) : 0;
            return id != 0 ? id : R.drawable.object_icon_1;
        }
    }

    public static class ObjGroup extends Item {
        public ObjGroup(long id) {
            super(id);
        }

        public ObjGroup(long id, String name) {
            super(id);
            this.name = name;
        }
    }

    public static class TrackerModel extends Item {
        public int order;

        /** The default model: this phone app. */
        public TrackerModel() {
            this(PHONE_APP_MODEL_ID);
        }

        public TrackerModel(long id) {
            super(id);
        }
    }

    public static class TimeZone {
        public final String id;
        public String name;
        public int order;

        public TimeZone(String id) {
            this.id = id;
            this.name = id;
        }

        /** The zone as the device knows it, named like the server's, e.g. "(UTC+01:00) Europe/Berlin". */
        public static TimeZone getSystem(String id) {
            java.util.TimeZone zone = id != null ? java.util.TimeZone.getTimeZone(id) : java.util.TimeZone.getDefault();
            TimeZone tz = new TimeZone(zone.getID());
            int minutes = zone.getRawOffset() / 60000;
            tz.name = String.format(Locale.US, "(UTC%s%02d:%02d) %s", minutes < 0 ? "-" : "+",
                    Math.abs(minutes) / 60, Math.abs(minutes) % 60, zone.getID());
            return tz;
        }

        @Override
        public String toString() {
            return name;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof TimeZone && (id == null ? ((TimeZone) o).id == null : id.equals(((TimeZone) o).id));
        }

        @Override
        public int hashCode() {
            return id != null ? id.hashCode() : 0;
        }
    }

    public static class PricingPlan extends Item {
        public int order;
        /** HTML. */
        public String shortDescription = "", fullDescription = "";
        /** Row colour, or null for none. */
        public Integer bgcolor;

        public PricingPlan(long id) {
            super(id);
        }
    }

    /** An object's positions from one time to another, in segments. */
    public static class Track {
        public Date from;
        public final List<Segment> segments = new ArrayList<>();

        Track(Element track) throws MalformedXml {
            from = dateAttr(track, "from");
            for (Element segmentElement : children(track, "segment")) {
                Segment segment = new Segment();
                segment.type = attr(segmentElement, "type");
                segment.from = dateAttr(segmentElement, "from");
                segment.to = dateAttr(segmentElement, "to");
                for (Element pointElement : children(segmentElement, "point")) {
                    Point point = new Point();
                    point.lat = doubleAttr(pointElement, "lat");
                    point.lon = doubleAttr(pointElement, "lon");
                    point.time = dateAttr(pointElement, "time");
                    point.speed = doubleAttr(pointElement, "speed");
                    point.message = pointElement.getTextContent();
                    segment.points.add(point);
                }
                segments.add(segment);
            }
        }

        /** True when some point has a position (lat and lon not 0). */
        public boolean hasValidPoints() {
            for (Segment segment : segments) {
                for (Point point : segment.points) {
                    if (point.lat != 0.0 && point.lon != 0.0) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /** Points of one kind: "move", "stop" (one point, from..to is the stay), "message" or "gap". */
    public static class Segment {
        public String type;
        public Date from, to;
        public final List<Point> points = new ArrayList<>();
    }

    public static class Point {
        public double lat, lon;
        public Date time;
        /** km/h. */
        public double speed;
        /** The text of a message point, else "". */
        public String message = "";
        /** What the marker shows; set by updateCalculatedFields. */
        public String text = "";

        /** Sets text for a point of that segment: time, and speed, stay or message text. */
        public void updateCalculatedFields(Context context, Segment segment) {
            String timeText = formatTime(time);
            if ("move".equals(segment.type)) {
                text = context.getString(R.string.gpshome_move_format, timeText, Math.round(speed));
            } else if ("stop".equals(segment.type) && segment.from != null && segment.to != null) {
                long minutes = (segment.to.getTime() - segment.from.getTime()) / 60000;
                text = context.getString(R.string.gpshome_stop_format, formatTime(segment.from),
                        formatTime(segment.to), minutes / 60, minutes % 60);
            } else if ("message".equals(segment.type)) {
                text = timeText + "\n" + message;
            } else {
                text = timeText;
            }
        }

        public GeoPoint toGeoPoint() {
            return new GeoPoint(lat, lon);
        }
    }
}
