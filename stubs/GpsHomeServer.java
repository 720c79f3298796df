/*
 * A stand-in for the GPS home server, which cannot be had here. It was written from the app's
 * client code (GpsHome.java for the HTTP calls, TrackerService.java and ReportsDbHelper.java for
 * the reports), not from the real server, and keeps everything in memory: accounts, sessions,
 * objects, groups, tracker models, time zones, icons, pricing plans (an account has no money, so
 * only a free plan can be chosen; the free trial lasts TRIAL_DAYS, and a change away from it waits
 * for its end unless asked for at once) and the positions the trackers report, by IMEI.
 *
 * Run: java stubs/GpsHomeServer.java [httpPort] [reportPort] [debugReportPort]
 * (defaults 20180, 20100, 20130). Tests start it in-process with new GpsHomeServer(...).start()
 * and end it with stop().
 *
 * HTTP: every call is a POST of form parameters to one of the paths in dispatch(); the reply is
 * <gpshome>...</gpshome>, or <gpshome><error code="...">message</error></gpshome>.
 * Reports: ASCII text ending in *XX! (XX: XOR of the characters before '*', two upper-case hex
 * digits), several per connection; each one with a good checksum is acked with "<id> <server
 * time in seconds>\n".
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The stub server: HTTP API for GpsHome and the report ports for TrackerService. */
public class GpsHomeServer {
    private static final Logger log = Logger.getLogger(GpsHomeServer.class.getName());

    /** The tracker model of the phone app, as GpsHome.TrackerModel() has it; 0 is "no tracker". */
    static final long PHONE_APP_MODEL_ID = 1;
    static final int MAX_OBJECTS = 5;
    static final long FREE_PLAN_ID = 1, TRIAL_PLAN_ID = 4;
    static final long TRIAL_DAYS = 30;
    /** A longer pause between two positions is a gap; an older last position is offline. */
    static final long GAP_MILLIS = 15 * 60 * 1000;

    private final int httpPort, reportPort, debugReportPort;
    private HttpServer http;
    private ExecutorService httpExecutor;
    private final List<ServerSocket> reportSockets = new ArrayList<>();
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();

    // State; all of it is guarded by this.
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, List<Position>> positions = new HashMap<>();
    private final Map<Long, Model> models = new LinkedHashMap<>();
    private final Map<Long, Plan> plans = new LinkedHashMap<>();
    private final List<String> timeZones = new ArrayList<>();
    private final List<Long> icons = new ArrayList<>();
    private long nextObjectId = 1, nextGroupId = 1;

    public GpsHomeServer(int httpPort, int reportPort, int debugReportPort) {
        this.httpPort = httpPort;
        this.reportPort = reportPort;
        this.debugReportPort = debugReportPort;

        addModel(0, "No tracker");
        addModel(PHONE_APP_MODEL_ID, "This phone (tracker app)");
        addModel(2, "Vehicle tracker");
        addModel(3, "Personal tracker");

        addPlan(FREE_PLAN_ID, "Free", 0, "#E8F5E9", "Positions and one week of history.");
        addPlan(2, "Standard", 300, "#E3F2FD", "Positions, one year of history and e-mail alerts.");
        addPlan(3, "Premium", 900, "#FFF3E0", "Everything of Standard, unlimited history and SMS alerts.");
        addPlan(TRIAL_PLAN_ID, "Trial", 0, "#F3E5F5", "Everything of Premium for " + TRIAL_DAYS
                + " days, then the plan chosen next or Free.");

        for (long icon = 1; icon <= 6; icon++) {
            icons.add(icon);
        }

        timeZones.add("UTC");
        for (String id : TimeZone.getAvailableIDs()) {
            if (id.matches("(Africa|America|Asia|Atlantic|Australia|Europe|Indian|Pacific)/[A-Za-z_]+")) {
                timeZones.add(id);
            }
        }
        timeZones.sort((a, b) -> {
            int offsets = Integer.compare(TimeZone.getTimeZone(a).getRawOffset(), TimeZone.getTimeZone(b).getRawOffset());
            return offsets != 0 ? offsets : a.compareTo(b);
        });
    }

    public static void main(String[] args) throws Exception {
        // One line per record, and the traffic (logged as FINE) shown too.
        System.setProperty("java.util.logging.SimpleFormatter.format", "%1$tT %5$s%6$s%n");
        log.setLevel(Level.FINE);
        for (Handler handler : Logger.getLogger("").getHandlers()) {
            handler.setLevel(Level.FINE);
        }
        GpsHomeServer server = new GpsHomeServer(args.length > 0 ? Integer.parseInt(args[0]) : 20180,
                args.length > 1 ? Integer.parseInt(args[1]) : 20100,
                args.length > 2 ? Integer.parseInt(args[2]) : 20130);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        new CountDownLatch(1).await();
    }

    public synchronized void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(httpPort), 50);
        httpExecutor = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "GpsHomeServer-http");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(httpExecutor);
        http.createContext("/", this::handle);
        http.start();

        listenForReports(reportPort, true);
        listenForReports(debugReportPort, false);
        log.info("GpsHomeServer: HTTP on port " + httpPort + ", reports on ports " + reportPort + " and "
                + debugReportPort);
    }

    public void stop() {
        HttpServer server;
        List<ServerSocket> sockets;
        synchronized (this) {
            server = http;
            http = null;
            sockets = new ArrayList<>(reportSockets);
            reportSockets.clear();
        }
        if (server != null) {
            server.stop(0);
            httpExecutor.shutdownNow();
        }
        for (ServerSocket socket : sockets) {
            closeQuietly(socket);
        }
        for (Socket socket : connections) {
            closeQuietly(socket);
        }
        connections.clear();
    }

    /** The country the account was registered with (null: no such account), for tests. */
    public synchronized String country(String login) {
        Account account = accounts.get(login);
        return account == null ? null : account.country;
    }

    // HTTP

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String reply;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
            reply = "POST only";
        } else {
            Map<String, String> params = parseForm(readAll(exchange.getRequestBody()));
            try {
                String content;
                synchronized (this) {
                    content = dispatch(path, params);
                }
                if (content == null) {
                    status = 404;
                    reply = "No such call: " + path;
                } else {
                    reply = "<gpshome>" + content + "</gpshome>";
                }
            } catch (ApiError e) {
                reply = "<gpshome><error code=\"" + e.code + "\">" + xml(e.getMessage()) + "</error></gpshome>";
            } catch (RuntimeException e) {
                reply = "<gpshome><error code=\"internal\">" + xml("Internal error: " + e) + "</error></gpshome>";
            }
            log.fine("HTTP " + path + " (" + exchange.getRequestHeaders().getFirst("User-Agent") + "): "
                    + (reply.length() > 200 ? reply.substring(0, 200) + "..." : reply));
        }
        byte[] bytes = (status == 200 ? "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + reply : reply)
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "text/xml; charset=utf-8" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The content of the reply to a call, or null for an unknown path. */
    private String dispatch(String path, Map<String, String> p) {
        switch (path) {
            case "/login-available": return loginAvailable(p);
            case "/register": return register(p);
            case "/login": return login(p);
            case "/logout": return logout(p);
            case "/grid": return grid(p);
            case "/objects": return objects(p);
            case "/userdata": return userData(p);
            case "/track": return track(p);
            case "/object/verify": return verifyObject(p);
            case "/object/edit": return editObject(p);
            case "/object/delete": return deleteObject(p);
            default: return null;
        }
    }

    // Accounts and sessions

    private String loginAvailable(Map<String, String> p) {
        checkNewLogin(param(p, "login"));
        return "";
    }

    private String register(Map<String, String> p) {
        String login = param(p, "login");
        checkNewLogin(login);
        if (param(p, "password").length() < 6) {
            throw new ApiError("invalid_password", "The password must have at least 6 characters.");
        }
        if (!param(p, "email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new ApiError("invalid_email", "The e-mail address is not valid.");
        }
        Account account = new Account();
        account.login = login;
        account.password = param(p, "password");
        account.email = param(p, "email");
        account.country = param(p, "country");
        accounts.put(login, account);
        return "";
    }

    private void checkNewLogin(String login) {
        if (!login.matches("[a-zA-Z0-9_\\-.@]{3,32}")) {
            throw new ApiError("invalid_login",
                    "A username has 3 to 32 characters: letters, digits, _ - . or @.");
        }
        if (accounts.containsKey(login)) {
            throw new ApiError("login_exists", "The username " + login + " is taken.");
        }
    }

    private String login(Map<String, String> p) {
        Account account = accounts.get(param(p, "login"));
        if (account == null) {
            throw new ApiError("login_not_found", "There is no user " + param(p, "login") + ".");
        }
        if (!account.password.equals(param(p, "password"))) {
            throw new ApiError("wrong_password", "The password is wrong.");
        }
        String session = String.format(Locale.US, "%016x%016x", random.nextLong(), random.nextLong());
        sessions.put(session, account.login);
        return "<session id=\"" + session + "\"/>";
    }

    private String logout(Map<String, String> p) {
        sessions.remove(param(p, "session"));
        return "";
    }

    private Account account(Map<String, String> p) {
        String login = sessions.get(param(p, "session"));
        if (login == null || !accounts.containsKey(login)) {
            throw new ApiError("not_logged_in", "The session has ended; please sign in again.");
        }
        return accounts.get(login);
    }

    // The account's data

    private String grid(Map<String, String> p) {
        Account account = account(p);
        long now = System.currentTimeMillis();
        StringBuilder out = new StringBuilder("<grid>");
        for (Obj obj : sortedObjects(account)) {
            Position last = lastPosition(obj.imei);
            if (last == null) {
                continue;
            }
            String state = now - last.time > GAP_MILLIS ? "offline" : last.isMoving() ? "moving" : "stopped";
            String stateText = state.equals("offline") ? "Offline" : state.equals("moving") ? "Moving" : "Stopped";
            out.append("<object id=\"").append(obj.id).append("\" name=\"").append(xml(obj.name))
                    .append("\" lat=\"").append(last.lat).append("\" lon=\"").append(last.lon)
                    .append("\" time=\"").append(last.time / 1000).append("\" speed=\"").append(last.speed)
                    .append("\" state=\"").append(state).append("\" statetext=\"").append(stateText).append("\"/>");
        }
        return out.append("</grid>").toString();
    }

    private String objects(Map<String, String> p) {
        Account account = account(p);
        StringBuilder out = new StringBuilder("<objects>");
        for (Obj obj : sortedObjects(account)) {
            if (obj.planUntil != 0 && obj.planUntil < System.currentTimeMillis()) {
                setPlan(obj, obj.nextPlan != 0 ? obj.nextPlan : FREE_PLAN_ID);
            }
            Group group = account.groups.get(obj.groupId);
            out.append("<object id=\"").append(obj.id).append("\" name=\"").append(xml(obj.name))
                    .append("\" imei=\"").append(xml(obj.imei)).append("\" icon=\"").append(obj.icon)
                    .append("\" model=\"").append(obj.model).append("\" group=\"").append(obj.groupId)
                    .append("\" groupname=\"").append(group != null ? xml(group.name) : "")
                    .append("\" tz=\"").append(xml(obj.tz)).append("\" plan=\"").append(obj.plan)
                    .append("\" planname=\"").append(xml(plans.get(obj.plan).name))
                    .append("\" planuntil=\"").append(obj.planUntil != 0 ? String.valueOf(obj.planUntil / 1000) : "")
                    .append("\" nextplanname=\"").append(obj.nextPlan != 0 ? xml(plans.get(obj.nextPlan).name) : "")
                    .append("\"/>");
        }
        return out.append("</objects>").append(plansXml()).toString();
    }

    private String userData(Map<String, String> p) {
        Account account = account(p);
        StringBuilder out = new StringBuilder("<groups>");
        for (Group group : account.groups.values()) {
            out.append("<group id=\"").append(group.id).append("\" name=\"").append(xml(group.name)).append("\"/>");
        }
        out.append("</groups><timezones>");
        for (int i = 0; i < timeZones.size(); i++) {
            out.append("<timezone id=\"").append(timeZones.get(i)).append("\" name=\"")
                    .append(xml(timeZoneName(timeZones.get(i)))).append("\" order=\"").append(i).append("\"/>");
        }
        out.append("</timezones><models>");
        for (Model model : models.values()) {
            out.append("<model id=\"").append(model.id).append("\" name=\"").append(xml(model.name))
                    .append("\" order=\"").append(model.order).append("\"/>");
        }
        out.append("</models><icons>");
        for (long icon : icons) {
            out.append("<icon id=\"").append(icon).append("\"/>");
        }
        return out.append("</icons>").toString();
    }

    /**
     * The object's positions from..to (seconds) in segments: messages (report type 13), moves
     * (speed or movement) and stops (one point; from..to is the stay), with a gap segment holding
     * the two ends of each pause longer than GAP_MILLIS.
     */
    private String track(Map<String, String> p) {
        Obj obj = ownObject(account(p), longParam(p, "object"));
        long from = longParam(p, "from") * 1000, to = longParam(p, "to") * 1000;
        List<Segment> segments = new ArrayList<>();
        Segment current = null;
        Position previous = null;
        for (Position position : positions(obj.imei)) {
            if (position.time < from || position.time >= to) {
                continue;
            }
            String type = position.message != null ? "message" : position.isMoving() ? "move" : "stop";
            if (previous != null && position.time - previous.time > GAP_MILLIS) {
                Segment gap = new Segment("gap", previous.time);
                gap.points.add(previous);
                gap.points.add(position);
                gap.to = position.time;
                segments.add(gap);
                current = null;
            }
            if (current == null || !current.type.equals(type)) {
                if (current != null) {
                    current.to = position.time;
                }
                current = new Segment(type, position.time);
                segments.add(current);
            }
            if (!type.equals("stop") || current.points.isEmpty()) {
                current.points.add(position);
            }
            current.to = Math.max(current.to, position.time);
            previous = position;
        }

        StringBuilder out = new StringBuilder("<track object=\"" + obj.id + "\" from=\"" + from / 1000
                + "\" to=\"" + to / 1000 + "\">");
        for (Segment segment : segments) {
            out.append("<segment type=\"").append(segment.type).append("\" from=\"").append(segment.from / 1000)
                    .append("\" to=\"").append(segment.to / 1000).append("\">");
            for (Position position : segment.points) {
                out.append("<point lat=\"").append(position.lat).append("\" lon=\"").append(position.lon)
                        .append("\" time=\"").append(position.time / 1000).append("\" speed=\"")
                        .append(position.speed).append("\">")
                        .append(segment.type.equals("message") ? xml(position.message) : "").append("</point>");
            }
            out.append("</segment>");
        }
        return out.append("</track>").toString();
    }

    // Objects

    private String verifyObject(Map<String, String> p) {
        checkImei(account(p), param(p, "imei"), 0);
        return plansXml();
    }

    /**
     * Adds (no id) or changes an object. A missing parameter leaves the field (or takes the
     * default of a new object); everything is checked before anything changes.
     */
    private String editObject(Map<String, String> p) {
        Account account = account(p);
        boolean add = p.get("id") == null;
        Obj obj = add ? new Obj() : ownObject(account, longParam(p, "id"));
        if (add && account.objects.size() >= MAX_OBJECTS) {
            throw new ApiError("object_limit", "The account has " + MAX_OBJECTS + " objects, the most it may have.");
        }

        long model = p.get("model") != null ? longParam(p, "model") : add ? PHONE_APP_MODEL_ID : obj.model;
        if (!models.containsKey(model)) {
            throw new ApiError("internal", "There is no tracker model " + model + ".");
        }
        String imei = p.get("imei") != null ? param(p, "imei").trim() : obj.imei;
        if (!imei.isEmpty() || model != 0) {
            checkImei(account, imei, obj.id);
        }

        long groupId = p.get("group") != null ? longParam(p, "group") : obj.groupId;
        if (groupId != 0 && !account.groups.containsKey(groupId)) {
            throw new ApiError("permission", "The group " + groupId + " is not one of this account.");
        }
        String newGroupName = p.get("newgroup") != null ? param(p, "newgroup").trim() : "";

        long icon = p.get("icon") != null ? longParam(p, "icon") : obj.icon;
        if (!icons.contains(icon)) {
            throw new ApiError("internal", "There is no icon " + icon + ".");
        }
        String tz = p.get("tz") != null ? param(p, "tz") : obj.tz;
        if (!timeZones.contains(tz)) {
            throw new ApiError("internal", "There is no time zone " + tz + ".");
        }
        long planId = p.get("plan") != null ? longParam(p, "plan") : obj.plan;
        Plan plan = plans.get(planId);
        if (plan == null) {
            throw new ApiError("internal", "There is no pricing plan " + planId + ".");
        }
        if (plan.price > 0 && planId != obj.plan) {
            throw new ApiError("not_enough_money", String.format(Locale.US,
                    "Not enough money: the plan %s costs %.2f a month and the account has %.2f.",
                    plan.name, plan.price / 100.0, 0.0));
        }

        if (add) {
            obj.id = nextObjectId++;
            account.objects.put(obj.id, obj);
        }
        if (p.get("name") != null || add) {
            String name = p.get("name") != null ? param(p, "name").trim() : "";
            obj.name = !name.isEmpty() ? name : "Object " + obj.id;
        }
        obj.model = model;
        obj.imei = imei;
        obj.icon = icon;
        obj.tz = tz;
        if (planId != obj.plan && obj.planUntil != 0 && !"1".equals(p.get("switchnow"))) {
            obj.nextPlan = planId;
        } else if (planId != obj.plan) {
            setPlan(obj, planId);
        }
        obj.groupId = groupId;
        if (!newGroupName.isEmpty()) {
            Group group = null;
            for (Group existing : account.groups.values()) {
                if (existing.name.equalsIgnoreCase(newGroupName)) {
                    group = existing;
                }
            }
            if (group == null) {
                group = new Group();
                group.id = nextGroupId++;
                group.name = newGroupName;
                account.groups.put(group.id, group);
            }
            obj.groupId = group.id;
        }
        return "<object id=\"" + obj.id + "\"/>";
    }

    private String deleteObject(Map<String, String> p) {
        Account account = account(p);
        account.objects.remove(ownObject(account, longParam(p, "id")).id);
        return "";
    }

    private Obj ownObject(Account account, long id) {
        Obj obj = account.objects.get(id);
        if (obj == null) {
            throw new ApiError("permission", "The object " + id + " is not one of this account.");
        }
        return obj;
    }

    /** A tracker's IMEI: valid and not the IMEI of another object (objectId is the one edited). */
    private void checkImei(Account account, String imei, long objectId) {
        if (!imei.matches("[0-9A-Fa-f]{14,17}")) {
            throw new ApiError("object_not_activated",
                    "The IMEI \"" + imei + "\" cannot be activated: an IMEI has 15 digits.");
        }
        for (Account other : accounts.values()) {
            for (Obj obj : other.objects.values()) {
                if (obj.id != objectId && obj.imei.equalsIgnoreCase(imei)) {
                    if (other == account) {
                        throw new ApiError("imei_exists_same_account",
                                "The object " + obj.name + " of this account has the IMEI " + imei + ".");
                    }
                    throw new ApiError("imei_exists", "The IMEI " + imei + " belongs to an object of another account.");
                }
            }
        }
    }

    private List<Obj> sortedObjects(Account account) {
        List<Obj> list = new ArrayList<>(account.objects.values());
        list.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
        return list;
    }

    private String plansXml() {
        StringBuilder out = new StringBuilder("<plans>");
        for (Plan plan : plans.values()) {
            out.append("<plan id=\"").append(plan.id).append("\" name=\"").append(xml(plan.name))
                    .append("\" order=\"").append(plan.order).append("\" bgcolor=\"").append(plan.bgcolor)
                    .append("\"><short>").append(xml(plan.shortHtml())).append("</short><full>")
                    .append(xml(plan.fullHtml())).append("</full></plan>");
        }
        return out.append("</plans>").toString();
    }

    private static String timeZoneName(String id) {
        int minutes = TimeZone.getTimeZone(id).getRawOffset() / 60000;
        return String.format(Locale.US, "(UTC%s%02d:%02d) %s", minutes < 0 ? "-" : "+",
                Math.abs(minutes) / 60, Math.abs(minutes) % 60, id);
    }

    // Reports

    private void listenForReports(int port, boolean keep) throws IOException {
        ServerSocket serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(port));
        synchronized (this) {
            reportSockets.add(serverSocket);
        }
        Thread thread = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    connections.add(socket);
                    Thread reader = new Thread(() -> readReports(socket, port, keep), "GpsHomeServer-reports-" + port);
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) {
                    if (!serverSocket.isClosed()) {
                        log.warning("Reports on " + port + ": " + e);
                    }
                }
            }
        }, "GpsHomeServer-accept-" + port);
        thread.setDaemon(true);
        thread.start();
    }

    /** Reads reports (each ends at '!') until the tracker closes the connection. */
    private void readReports(Socket socket, int port, boolean keep) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            StringBuilder frame = new StringBuilder();
            int c;
            while ((c = in.read()) >= 0) {
                if (c != '!') {
                    frame.append((char) c);
                    continue;
                }
                String ack = handleReport(frame.toString().trim(), keep);
                log.fine("Report on " + port + ": " + frame.toString().trim() + " -> " + (ack != null ? ack : "ignored"));
                frame.setLength(0);
                if (ack != null) {
                    out.write((ack + "\n").getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                }
            }
        } catch (IOException e) {
            log.fine("Reports on " + port + ": " + e);
        } finally {
            connections.remove(socket);
        }
    }

    /** The ack line for one report (without its '!'), or null when it is to be ignored. */
    String handleReport(String report, boolean keep) {
        int star = report.lastIndexOf('*');
        if (star < 0 || !checksum(report.substring(0, star)).equals(report.substring(star + 1))) {
            return null;
        }
        String[] fields = report.substring(0, star).split(",", -1);
        if (!fields[0].equals("GHA01r")) {
            return null;
        }
        String serverTime = " " + System.currentTimeMillis() / 1000;
        if (fields.length == 4) {
            return "0" + serverTime;
        }
        if (fields.length < 34) {
            return null;
        }
        if (keep) {
            try {
                addPosition(fields[1], parsePosition(fields));
            } catch (ParseException | RuntimeException e) {
                log.warning("Unreadable position in report " + fields[28] + ": " + e);
            }
        }
        return fields[28] + serverTime;
    }

    static String checksum(String text) {
        int checksum = 0;
        for (int i = 0; i < text.length(); i++) {
            checksum ^= text.charAt(i);
        }
        return String.format(Locale.US, "%02X", checksum & 0xFF);
    }

    /** The position of a full report (fields as TrackerService.queueReport writes them). */
    private static Position parsePosition(String[] f) throws ParseException {
        SimpleDateFormat utc = new SimpleDateFormat("ddMMyyHHmmss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        Position position = new Position();
        position.reportId = f[28];
        boolean message = f[3].equals("13");
        // A message is at the time it was written, a position at the time of its fix.
        position.time = utc.parse(message ? f[31] + f[32] : f[7] + f[8]).getTime();
        position.lon = degrees(f[9]);
        position.lat = degrees(f[10]);
        position.speed = Double.parseDouble(f[12]) * 1.852;
        position.moving = f[33].equals("move");
        position.message = message ? unescape(f[30]) : null;
        return position;
    }

    /** "N04807.8458" or "E01134.5294" (hemisphere, 3 digits of degrees, minutes) to degrees. */
    private static double degrees(String field) {
        double value = Integer.parseInt(field.substring(1, 4)) + Double.parseDouble(field.substring(4)) / 60;
        return field.charAt(0) == 'S' || field.charAt(0) == 'W' ? -value : value;
    }

    private static String unescape(String text) {
        Matcher matcher = Pattern.compile("&#(\\d+);").matcher(text);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(out, Matcher.quoteReplacement(
                    String.valueOf((char) Integer.parseInt(matcher.group(1)))));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    private synchronized void addPosition(String imei, Position position) {
        List<Position> list = positions.computeIfAbsent(imei, k -> new ArrayList<>());
        for (Position known : list) {
            if (known.reportId.equals(position.reportId) && known.time == position.time) {
                return;
            }
        }
        list.add(position);
        list.sort((a, b) -> Long.compare(a.time, b.time));
    }

    private List<Position> positions(String imei) {
        List<Position> list = positions.get(imei);
        return list != null ? list : Collections.<Position>emptyList();
    }

    private Position lastPosition(String imei) {
        List<Position> list = positions(imei);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    // Helpers

    private void addModel(long id, String name) {
        Model model = new Model();
        model.id = id;
        model.name = name;
        model.order = models.size();
        models.put(id, model);
    }

    private static void setPlan(Obj obj, long planId) {
        obj.plan = planId;
        obj.planUntil = planId == TRIAL_PLAN_ID ? System.currentTimeMillis() + TRIAL_DAYS * 24 * 3600 * 1000 : 0;
        obj.nextPlan = 0;
    }

    private void addPlan(long id, String name, int price, String bgcolor, String features) {
        Plan plan = new Plan();
        plan.id = id;
        plan.name = name;
        plan.order = plans.size();
        plan.price = price;
        plan.bgcolor = bgcolor;
        plan.features = features;
        plans.put(id, plan);
    }

    private static String param(Map<String, String> params, String name) {
        String value = params.get(name);
        return value != null ? value : "";
    }

    private static long longParam(Map<String, String> params, String name) {
        try {
            return Long.parseLong(param(params, name));
        } catch (NumberFormatException e) {
            throw new ApiError("internal", "The parameter " + name + " is not a number.");
        }
    }

    private static Map<String, String> parseForm(String body) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                params.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    /** An error reply: code and message. */
    private static class ApiError extends RuntimeException {
        final String code;

        ApiError(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static class Account {
        String login, password, email, country;
        final Map<Long, Obj> objects = new LinkedHashMap<>();
        final Map<Long, Group> groups = new LinkedHashMap<>();
    }

    private static class Obj {
        long id, model, icon = 1, groupId, plan = FREE_PLAN_ID;
        /** End of the current plan (ms, 0: none) and the plan that follows it (0: Free). */
        long planUntil, nextPlan;
        String name = "", imei = "", tz = "UTC";
    }

    private static class Group {
        long id;
        String name;
    }

    private static class Model {
        long id;
        String name;
        int order;
    }

    private static class Plan {
        long id;
        String name, bgcolor, features;
        int order;
        /** Cents a month. */
        int price;

        String priceText() {
            return price == 0 ? "free" : String.format(Locale.US, "%.2f a month", price / 100.0);
        }

        String shortHtml() {
            return "<b>" + name + "</b>, " + priceText();
        }

        String fullHtml() {
            return "<b>" + name + "</b>, " + priceText() + "<br/>" + features;
        }
    }

    private static class Position {
        String reportId;
        long time;
        double lat, lon;
        /** km/h. */
        double speed;
        boolean moving;
        /** The text of a message report, else null. */
        String message;

        boolean isMoving() {
            return moving || speed > 0;
        }
    }

    private static class Segment {
        final String type;
        final long from;
        long to;
        final List<Position> points = new ArrayList<>();

        Segment(String type, long from) {
            this.type = type;
            this.from = from;
            this.to = from;
        }
    }
}
