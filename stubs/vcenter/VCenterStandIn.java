/*
 * VCenterStandIn: a stand-in for a VMware vCenter Server 5.1, used for tests and tries.
 * It is NOT the real product and shares no code with it. It answers the vSphere SOAP API
 * (the part the app calls through vijava 5.1) over plain HTTP on the loopback address only
 * (127.0.0.1), keeps an inventory in memory (loaded from a small text file, see inventory.txt)
 * and changes it through the operations it is asked for: power, guest, snapshot, clone,
 * migrate, screenshot and host operations run as short-lived tasks, and every login and task is
 * recorded as an event. Screenshots are real PNG files written to a temporary datastore folder
 * and served back by GET /folder/<path>?dcPath=<dc>&dsName=<ds>.
 *
 * Run:        java stubs/vcenter/VCenterStandIn.java stubs/vcenter/inventory.txt <port> <user> <password>
 * In-process: VCenterStandIn s = VCenterStandIn.start(inventoryPath, 0, user, password);
 *             s.getPort(); ... s.stop();
 * Only the JDK is used (com.sun.net.httpserver, org.w3c.dom, javax.imageio).
 */
package vcenter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class VCenterStandIn {
    private static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";
    private static final Pattern COOKIE = Pattern.compile("vmware_soap_session=\"?([^\";]+)\"?");
    private static final Set<String> OPEN_METHODS = Set.of("RetrieveServiceContent", "Login", "CurrentTime");
    private static final int TASK_PROGRESS_MS = 80, TASK_END_MS = 220, WAIT_MAX_MS = 30_000;

    private final String user, password;
    private final Path dsRoot;
    private final HttpServer http;
    private final ExecutorService workers;
    private final ScheduledExecutorService timer;
    private final Map<String, MO> objects = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final List<Ev> events = new ArrayList<>();
    private final List<AState> alarmStates = new ArrayList<>();
    private int nextId = 1, nextEventKey = 1000;
    private Session caller;        // the session of the request being answered (under the lock)
    private TaskMo runningTask;    // the task whose effect is being applied (for event chains)
    private boolean stopped;

    private Plain serviceInstance, propertyCollector, sessionManager, eventManager, taskManager,
            perfManager, alarmManager;
    private Folder rootFolder;
    private Datacenter dc;

    // ------------------------------------------------------------------ public API

    public static VCenterStandIn start(String inventoryPath, int port, String user, String password) throws IOException {
        return new VCenterStandIn(Path.of(inventoryPath), port, user, password);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        synchronized (this) {
            if (stopped) return;
            stopped = true;
            notifyAll();
        }
        http.stop(0);
        timer.shutdownNow();
        workers.shutdownNow();
        try (Stream<Path> s = Files.walk(dsRoot)) {
            s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 4) {
            System.err.println("usage: java VCenterStandIn.java <inventory.txt> <port> <user> <password>");
            System.exit(2);
        }
        VCenterStandIn s = start(args[0], Integer.parseInt(args[1]), args[2], args[3]);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("vCenter stand-in listening on 127.0.0.1:" + s.getPort());
    }

    private VCenterStandIn(Path inventory, int port, String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        this.dsRoot = Files.createTempDirectory("vcenter-standin-");
        buildSkeleton();
        loadInventory(Files.readAllLines(inventory, StandardCharsets.UTF_8));
        ThreadFactory daemons = r -> {
            Thread t = new Thread(r, "vcenter-standin");
            t.setDaemon(true);
            return t;
        };
        workers = Executors.newCachedThreadPool(daemons);
        timer = Executors.newSingleThreadScheduledExecutor(daemons);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        http.createContext("/", this::handle);
        http.setExecutor(workers);
        http.start();
    }

    // ------------------------------------------------------------------ values written as XML

    /** A managed object reference. */
    record Mor(String type, String id) {}

    /** An enum value of the given vim type. */
    record En(String type, String v) {}

    /** An array; as a field it repeats the tag, as a property value it is wrapped in ArrayOfItem. */
    record Arr(String item, List<?> items) {}

    /** A data object: a vim type with ordered fields; null fields are left out. */
    record Obj(String type, Map<String, Object> f) {
        Obj(String type) {
            this(type, new LinkedHashMap<>());
        }

        Obj put(String k, Object v) {
            if (v != null) f.put(k, v);
            return this;
        }

        Object get(String k) {
            return f.get(k);
        }
    }

    static Obj o(String type, Object... kv) {
        Obj ob = new Obj(type);
        for (int i = 0; i < kv.length; i += 2) ob.put((String) kv[i], kv[i + 1]);
        return ob;
    }

    static Arr arr(String item, Collection<?> items) {
        return new Arr(item, new ArrayList<>(items));
    }

    static Arr mors(Collection<? extends MO> mos) {
        return arr("ManagedObjectReference", mos.stream().map(MO::mor).toList());
    }

    static En en(String type, String v) {
        return v == null ? null : new En(type, v);
    }

    static En status(String s) {
        return en("ManagedEntityStatus", s);
    }

    static En power(String s) {
        return en("VirtualMachinePowerState", s);
    }

    /** Property values that are arrays travel as ArrayOfX objects. */
    static Object wrap(Object v) {
        if (!(v instanceof Arr a)) return v;
        String item = a.item();
        return new Obj("ArrayOf" + Character.toUpperCase(item.charAt(0)) + item.substring(1)).put(item, a);
    }

    static void w(StringBuilder sb, String tag, Object v) {
        if (v == null) return;
        if (v instanceof Arr a) {
            for (Object i : a.items()) w(sb, tag, i);
            return;
        }
        if (v instanceof Mor m) {
            sb.append('<').append(tag).append(" type=\"").append(m.type()).append("\" xsi:type=\"ManagedObjectReference\">")
                    .append(esc(m.id())).append("</").append(tag).append('>');
            return;
        }
        if (v instanceof Obj ob) {
            sb.append('<').append(tag).append(" xsi:type=\"").append(ob.type).append("\">");
            ob.f.forEach((k, x) -> w(sb, k, x));
            sb.append("</").append(tag).append('>');
            return;
        }
        String xt, text = String.valueOf(v);
        if (v instanceof En e) {
            xt = e.type();
            text = e.v();
        } else if (v instanceof String) xt = "xsd:string";
        else if (v instanceof Integer) xt = "xsd:int";
        else if (v instanceof Long) xt = "xsd:long";
        else if (v instanceof Short) xt = "xsd:short";
        else if (v instanceof Boolean) xt = "xsd:boolean";
        else if (v instanceof Double) xt = "xsd:double";
        else if (v instanceof Instant t) {
            xt = "xsd:dateTime";
            text = t.truncatedTo(ChronoUnit.MILLIS).toString();
        } else throw new IllegalArgumentException("cannot write " + v.getClass());
        sb.append('<').append(tag).append(" xsi:type=\"").append(xt).append("\">").append(esc(text))
                .append("</").append(tag).append('>');
    }

    static String esc(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&' -> b.append("&amp;");
                case '<' -> b.append("&lt;");
                case '>' -> b.append("&gt;");
                case '"' -> b.append("&quot;");
                case '\'' -> b.append("&apos;");
                default -> b.append(c);
            }
        }
        return b.toString();
    }

    static String ser(Object v) {
        StringBuilder sb = new StringBuilder();
        w(sb, "v", wrap(v));
        return sb.toString();
    }

    // ------------------------------------------------------------------ faults

    static final class Fault extends Exception {
        final Obj detail;

        Fault(String message, Obj detail) {
            super(message, null, false, false);
            this.detail = detail;
        }
    }

    static Fault fault(String type, String message, Object... kv) {
        return new Fault(message, o(type, kv));
    }

    static Obj localized(Fault f) {
        return o("LocalizedMethodFault", "fault", f.detail, "localizedMessage", f.getMessage());
    }

    static Fault notFound(Mor m) {
        return fault("ManagedObjectNotFound", "The object has already been deleted or has not been completely created", "obj", m);
    }

    static Fault powerFault(String requested, String existing) {
        String shown = switch (existing) {
            case "poweredOn" -> "Powered on";
            case "poweredOff" -> "Powered off";
            default -> "Suspended";
        };
        return fault("InvalidPowerState", "The attempted operation cannot be performed in the current state (" + shown + ").",
                "requestedState", power(requested), "existingState", power(existing));
    }

    static Fault invalidArgument(String property) {
        return fault("InvalidArgument", "A specified parameter was not correct: " + property, "invalidProperty", property);
    }

    // ------------------------------------------------------------------ request XML

    /** A thin view of a request element, matched by local name. */
    record X(Element e) {
        String name() {
            return e.getLocalName() != null ? e.getLocalName() : e.getNodeName();
        }

        List<X> all(String n) {
            List<X> l = new ArrayList<>();
            for (Node k = e.getFirstChild(); k != null; k = k.getNextSibling())
                if (k instanceof Element el && (n == null || n.equals(new X(el).name()))) l.add(new X(el));
            return l;
        }

        X c(String n) {
            List<X> l = all(n);
            return l.isEmpty() ? null : l.get(0);
        }

        String text() {
            return e.getTextContent();
        }

        String t(String n) {
            X x = c(n);
            return x == null ? null : x.text();
        }

        List<String> texts(String n) {
            return all(n).stream().map(x -> x.text().trim()).toList();
        }

        Mor mor() {
            return new Mor(e.getAttribute("type"), text().trim());
        }

        Mor mor(String n) {
            X x = c(n);
            return x == null ? null : x.mor();
        }

        boolean bool(String n, boolean def) {
            String v = t(n);
            return v == null ? def : Boolean.parseBoolean(v.trim());
        }

        Integer integer(String n) {
            String v = t(n);
            return v == null ? null : Integer.valueOf(v.trim());
        }
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            if ("POST".equals(ex.getRequestMethod()) && path.startsWith("/sdk")) soap(ex);
            else if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/folder/")) serveFile(ex);
            else send(ex, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<soapenv:Envelope"
                + " xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\""
                + " xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"" + XSI_NS + "\">"
                + "<soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>";
    }

    private static String faultXml(Fault f) {
        String tag = f.detail.type + "Fault";
        StringBuilder sb = new StringBuilder("<soapenv:Fault><faultcode>ServerFaultCode</faultcode><faultstring>")
                .append(esc(f.getMessage())).append("</faultstring><detail><").append(tag)
                .append(" xmlns=\"urn:vim25\" xsi:type=\"").append(f.detail.type).append("\">");
        f.detail.f.forEach((k, v) -> w(sb, k, v));
        return sb.append("</").append(tag).append("></detail></soapenv:Fault>").toString();
    }

    private static X parseCall(byte[] body) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(body));
        X env = new X(doc.getDocumentElement());
        X bodyEl = env.c("Body");
        X call = bodyEl == null ? null : bodyEl.c(null);
        if (call == null) throw new IllegalArgumentException("no SOAP body");
        return call;
    }

    private void soap(HttpExchange ex) throws IOException {
        byte[] in = ex.getRequestBody().readAllBytes();
        String reply, setCookie = null;
        int code = 200;
        X call;
        try {
            call = parseCall(in);
        } catch (Exception e) {
            send(ex, 500, "text/xml; charset=utf-8", envelope(faultXml(fault("InvalidRequest", "Malformed request: " + e.getMessage())))
                    .getBytes(StandardCharsets.UTF_8));
            return;
        }
        String method = call.name();
        synchronized (this) {
            Session s = session(ex.getRequestHeaders().getFirst("Cookie"));
            if (s == null) {
                s = new Session(ex.getRemoteAddress().getAddress().getHostAddress(), ex.getRequestHeaders().getFirst("User-Agent"));
                sessions.put(s.key, s);
                setCookie = "vmware_soap_session=\"" + s.key + "\"; Path=/; HttpOnly";
            }
            try {
                Object r = dispatch(s, method, call);
                StringBuilder sb = new StringBuilder("<").append(method).append("Response xmlns=\"urn:vim25\">");
                w(sb, "returnval", r);
                reply = envelope(sb.append("</").append(method).append("Response>").toString());
            } catch (Fault f) {
                code = 500;
                reply = envelope(faultXml(f));
            } catch (RuntimeException e) {
                code = 500;
                reply = envelope(faultXml(fault("RuntimeFault", "Internal error in the stand-in: " + e)));
            } finally {
                caller = null;
            }
        }
        if (setCookie != null) ex.getResponseHeaders().add("Set-Cookie", setCookie);
        send(ex, code, "text/xml; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
    }

    private Session session(String cookie) {
        if (cookie == null) return null;
        Matcher m = COOKIE.matcher(cookie);
        return m.find() ? sessions.get(m.group(1)) : null;
    }

    private boolean fileAccessAllowed(HttpExchange ex) {
        Session s = session(ex.getRequestHeaders().getFirst("Cookie"));
        if (s != null && s.auth) return true;
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) return false;
        String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        return pair.equals(user + ":" + password);
    }

    /** GET /folder/<urlencoded path>?dcPath=<dc>&dsName=<ds>: a file from a datastore. */
    private void serveFile(HttpExchange ex) throws IOException {
        Path file = null;
        boolean allowed;
        synchronized (this) {
            allowed = fileAccessAllowed(ex);
            if (allowed) {
                String rel = URLDecoder.decode(ex.getRequestURI().getRawPath().substring("/folder/".length()), StandardCharsets.UTF_8);
                Map<String, String> q = new HashMap<>();
                String query = ex.getRequestURI().getRawQuery();
                if (query != null) for (String kv : query.split("&")) {
                    int i = kv.indexOf('=');
                    if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                            URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
                }
                Datastore ds = objectsOf(Datastore.class).stream().filter(d -> d.name.equals(q.get("dsName"))).findFirst().orElse(null);
                if (ds != null && dc.name.equals(q.get("dcPath"))) {
                    Path p = ds.dir.resolve(rel).normalize();
                    if (p.startsWith(ds.dir) && Files.isRegularFile(p)) file = p;
                }
            }
        }
        if (!allowed) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"VMware HTTP server\"");
            send(ex, 401, "text/plain", "Unauthorized\n".getBytes(StandardCharsets.UTF_8));
        } else if (file == null) {
            send(ex, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
        } else {
            String type = file.toString().endsWith(".png") ? "image/png" : "application/octet-stream";
            send(ex, 200, type, Files.readAllBytes(file));
        }
    }

    // ------------------------------------------------------------------ sessions, events, tasks

    final class Session {
        final String key = UUID.randomUUID().toString().toUpperCase();
        final String ip, agent;
        final List<Filter> filters = new ArrayList<>();
        String userName, locale = "en";
        boolean auth;
        Instant login;
        long calls;
        int version;

        Session(String ip, String agent) {
            this.ip = ip;
            this.agent = agent == null ? "unknown" : agent;
        }

        Obj userSession() {
            return o("UserSession", "key", key, "userName", userName, "fullName", userName, "loginTime", login,
                    "lastActiveTime", Instant.now(), "locale", locale, "messageLocale", locale, "extensionSession", false,
                    "ipAddress", ip, "userAgent", agent, "callCount", calls);
        }
    }

    /** An event; its entity arguments are captured when it happens. */
    final class Ev {
        final int key = nextEventKey++, chain;
        final Instant time = Instant.now();
        final String type, userName, message;
        final MO entity;
        final Obj extra;
        final String vmName, hostName;
        final VM vm;
        final Host host;
        TaskMo task;

        Ev(String type, String userName, String message, MO entity, Obj extra) {
            this.type = type;
            this.userName = userName;
            this.message = message;
            this.entity = entity;
            this.extra = extra;
            this.chain = runningTask != null ? runningTask.chain : key;
            this.vm = entity instanceof VM v ? v : null;
            this.host = entity instanceof Host h ? h : vm != null ? vm.host : null;
            this.vmName = vm == null ? null : vm.name;
            this.hostName = host == null ? null : host.name;
        }

        Obj obj() {
            Obj ob = o(type, "key", key, "chainId", chain, "createdTime", time, "userName", userName);
            if (entity != null) ob.put("datacenter", o("DatacenterEventArgument", "name", dc.name, "datacenter", dc.mor()));
            if (host != null) {
                ob.put("computeResource", o("ComputeResourceEventArgument", "name", host.cr.name, "computeResource", host.cr.mor()));
                ob.put("host", o("HostEventArgument", "name", hostName, "host", host.mor()));
            }
            if (vm != null) ob.put("vm", o("VmEventArgument", "name", vmName, "vm", vm.mor()));
            ob.put("fullFormattedMessage", message);
            if (type.startsWith("Vm")) ob.put("template", false);
            if (extra != null) extra.f.forEach(ob::put);
            if (task != null) ob.put("info", task.info());
            return ob;
        }
    }

    private Ev event(String type, String message, MO entity, Object... extra) {
        String who = caller != null && caller.userName != null ? caller.userName
                : runningTask != null ? runningTask.userName : "";
        Ev e = new Ev(type, who, message, entity, o("Extra", extra));
        events.add(e);
        return e;
    }

    interface Work {
        Object run() throws Fault;
    }

    /** Starts a task: running at once, some progress, then success (effect applied) or error. */
    private Mor task(Session s, MO entity, String method, String descriptionId, String label, Work work) {
        TaskMo t = new TaskMo(method, descriptionId, entity, s.userName);
        Ev started = event("TaskEvent", "Task: " + label, entity);
        started.task = t;
        t.chain = started.key;
        timer.schedule(() -> {
            synchronized (this) {
                if ("running".equals(t.state)) t.progress = 50;
                notifyAll();
            }
        }, TASK_PROGRESS_MS, TimeUnit.MILLISECONDS);
        timer.schedule(() -> finish(t, work), TASK_END_MS, TimeUnit.MILLISECONDS);
        return t.mor();
    }

    private synchronized void finish(TaskMo t, Work work) {
        runningTask = t;
        try {
            t.result = work.run();
            t.state = "success";
            t.progress = 100;
        } catch (Fault f) {
            t.state = "error";
            t.error = localized(f);
        } catch (RuntimeException e) {
            t.state = "error";
            t.error = localized(fault("RuntimeFault", "Internal error in the stand-in: " + e));
        } finally {
            runningTask = null;
            t.completed = Instant.now();
            notifyAll();
        }
    }

    // ------------------------------------------------------------------ managed objects

    abstract class MO {
        final String type, id;
        String name;
        MO parent;

        MO(String type, String id, String name) {
            this.type = type;
            this.id = id;
            this.name = name;
            objects.put(id, this);
        }

        Mor mor() {
            return new Mor(type, id);
        }

        Map<String, Object> props() {
            Map<String, Object> p = new LinkedHashMap<>();
            fill(p);
            return p;
        }

        abstract void fill(Map<String, Object> p);
    }

    /** Service objects (managers, the service instance): their properties come from a lambda. */
    final class Plain extends MO {
        final Consumer<Map<String, Object>> filler;

        Plain(String type, String id, Consumer<Map<String, Object>> filler) {
            super(type, id, id);
            this.filler = filler;
        }

        void fill(Map<String, Object> p) {
            filler.accept(p);
        }
    }

    abstract class Entity extends MO {
        Entity(String type, String prefix, String name) {
            super(type, prefix + nextId++, name);
        }

        String overall() {
            String worst = "green";
            for (AState a : alarmStates)
                if (a.entity == this && rank(a.status) > rank(worst)) worst = a.status;
            return worst;
        }

        void fill(Map<String, Object> p) {
            p.put("name", name);
            p.put("parent", parent == null ? null : parent.mor());
            p.put("overallStatus", status(overall()));
            p.put("configStatus", status("green"));
            p.put("alarmActionsEnabled", true);
            List<Obj> states = new ArrayList<>();
            for (AState a : alarmStates) if (a.entity == this || parents(a.entity).contains(this)) states.add(a.obj());
            p.put("triggeredAlarmState", arr("AlarmState", states));
            own(p);
        }

        abstract void own(Map<String, Object> p);
    }

    static int rank(String status) {
        return List.of("gray", "green", "yellow", "red").indexOf(status);
    }

    /** The inventory parents of an object, up to the root folder. */
    static List<MO> parents(MO m) {
        List<MO> l = new ArrayList<>();
        for (MO p = m.parent; p != null; p = p.parent) l.add(p);
        return l;
    }

    /** What an event or task filter with recursion counts as above an entity: its parents and, for a VM, its host side. */
    static List<MO> ancestors(MO m) {
        List<MO> l = parents(m);
        if (m instanceof VM v) {
            l.add(v.pool);
            l.add(v.host);
            l.addAll(parents(v.host));
        }
        return l;
    }

    final class Folder extends Entity {
        final List<MO> children = new ArrayList<>();
        final String childType;

        Folder(String prefix, String name, MO parent, String childType) {
            super("Folder", prefix, name);
            this.parent = parent;
            this.childType = childType;
        }

        void own(Map<String, Object> p) {
            p.put("childEntity", mors(children));
            p.put("childType", arr("string", List.of(childType.split(","))));
        }
    }

    final class Datacenter extends Entity {
        Folder vmFolder, hostFolder, datastoreFolder, networkFolder;

        Datacenter(String name) {
            super("Datacenter", "datacenter-", name);
        }

        void own(Map<String, Object> p) {
            p.put("vmFolder", vmFolder.mor());
            p.put("hostFolder", hostFolder.mor());
            p.put("datastoreFolder", datastoreFolder.mor());
            p.put("networkFolder", networkFolder.mor());
            p.put("datastore", mors(objectsOf(Datastore.class)));
        }
    }

    final class ComputeRes extends Entity {
        Host host;
        Pool pool;

        ComputeRes(String name) {
            super("ComputeResource", "domain-s", name);
        }

        void own(Map<String, Object> p) {
            p.put("host", mors(List.of(host)));
            p.put("resourcePool", pool.mor());
            p.put("datastore", mors(objectsOf(Datastore.class)));
        }
    }

    final class Pool extends Entity {
        final ComputeRes owner;

        Pool(ComputeRes owner) {
            super("ResourcePool", "resgroup-", "Resources");
            this.owner = owner;
            this.parent = owner;
        }

        void own(Map<String, Object> p) {
            p.put("owner", owner.mor());
            p.put("vm", mors(objectsOf(VM.class).stream().filter(v -> v.pool == this).toList()));
        }
    }

    final class Host extends Entity {
        final String vendor, model, cpuModel, cpuVendor, ip, uuid = UUID.randomUUID().toString();
        final int cpuMhz, sockets, cores, threads, memMB, nics, baseCpu, baseMem;
        final ComputeRes cr;
        boolean connected = true, maintenance;
        Instant bootTime;

        Host(String name, Map<String, String> kv) {
            super("HostSystem", "host-", name);
            vendor = kv.getOrDefault("vendor", "Dell Inc.");
            model = kv.getOrDefault("model", "PowerEdge R720");
            cpuModel = kv.getOrDefault("cpuModel", "Intel(R) Xeon(R) CPU E5-2650 0 @ 2.00GHz");
            cpuVendor = kv.getOrDefault("cpuVendor", "intel");
            ip = kv.get("ip");
            cpuMhz = num(kv, "cpuMhz", 2000);
            sockets = num(kv, "sockets", 2);
            cores = num(kv, "cores", 16);
            threads = num(kv, "threads", cores * 2);
            memMB = num(kv, "memoryMB", 65536);
            nics = num(kv, "nics", 4);
            baseCpu = num(kv, "baseCpuMhz", 600);
            baseMem = num(kv, "baseMemoryMB", 2048);
            bootTime = Instant.now().minus(Duration.ofDays(num(kv, "uptimeDays", 40)));
            cr = new ComputeRes(name);
            cr.parent = dc.hostFolder;
            cr.host = this;
            cr.pool = new Pool(cr);
            parent = cr;
            dc.hostFolder.children.add(cr);
        }

        List<VM> vms() {
            return objectsOf(VM.class).stream().filter(v -> v.host == this).toList();
        }

        int cpuUsed() {
            if (!connected) return 0;
            int mhz = baseCpu + vms().stream().filter(VM::on).mapToInt(v -> v.cpuMhz).sum();
            return Math.min(mhz, cores * cpuMhz);
        }

        int memUsed() {
            if (!connected) return 0;
            return Math.min(memMB, baseMem + vms().stream().filter(VM::on).mapToInt(v -> v.hostMem).sum());
        }

        @Override
        String overall() {
            if (!connected) return "gray";
            String s = super.overall();
            return maintenance && rank(s) < rank("yellow") ? "yellow" : s;
        }

        Obj product() {
            return o("AboutInfo", "name", "VMware ESXi", "fullName", "VMware ESXi 5.1.0 build-799733", "vendor", "VMware, Inc.",
                    "version", "5.1.0", "build", "799733", "localeVersion", "INTL", "localeBuild", "000", "osType", "vmnix-x86",
                    "productLineId", "embeddedEsx", "apiType", "HostAgent", "apiVersion", "5.1");
        }

        Obj runtime() {
            return o("HostRuntimeInfo", "connectionState", en("HostSystemConnectionState", connected ? "connected" : "disconnected"),
                    "powerState", en("HostSystemPowerState", connected ? "poweredOn" : "unknown"), "standbyMode", "none",
                    "inMaintenanceMode", maintenance, "bootTime", bootTime);
        }

        void own(Map<String, Object> p) {
            Obj hardware = o("HostHardwareSummary", "vendor", vendor, "model", model, "uuid", uuid,
                    "memorySize", memMB * 1024L * 1024L, "cpuModel", cpuModel, "cpuMhz", cpuMhz,
                    "numCpuPkgs", (short) sockets, "numCpuCores", (short) cores, "numCpuThreads", (short) threads,
                    "numNics", nics, "numHBAs", 2);
            Obj quick = o("HostListSummaryQuickStats", "overallCpuUsage", cpuUsed(), "overallMemoryUsage", memUsed(),
                    "distributedCpuFairness", 1000, "distributedMemoryFairness", 1000,
                    "uptime", connected ? (int) Duration.between(bootTime, Instant.now()).getSeconds() : null);
            p.put("summary", o("HostListSummary", "host", mor(), "hardware", hardware, "runtime", runtime(),
                    "config", o("HostConfigSummary", "name", name, "port", 443, "product", product(), "vmotionEnabled", true,
                            "faultToleranceEnabled", false),
                    "quickStats", quick, "overallStatus", status(overall()), "rebootRequired", false,
                    "managementServerIp", "127.0.0.1"));
            p.put("runtime", runtime());
            Obj vnic = o("HostVirtualNic", "device", "vmk0", "key", "key-vim.host.VirtualNic-vmk0", "portgroup", "Management Network",
                    "spec", o("HostVirtualNicSpec", "ip", o("HostIpConfig", "dhcp", false, "ipAddress", ip, "subnetMask", "255.255.255.0"),
                            "mac", mac(id), "mtu", 1500, "tsoEnabled", true));
            p.put("config", o("HostConfigInfo", "host", mor(), "product", product(),
                    "network", o("HostNetworkInfo", "vnic", arr("HostVirtualNic", List.of(vnic)), "ipV6Enabled", false)));
            p.put("vm", mors(vms()));
            p.put("datastore", mors(objectsOf(Datastore.class)));
        }
    }

    final class Datastore extends Entity {
        final String uuid;
        final long capacity, initialFree;
        final Path dir;
        long used;

        Datastore(String name, Map<String, String> kv) throws IOException {
            super("Datastore", "datastore-", name);
            uuid = kv.getOrDefault("uuid", UUID.randomUUID().toString());
            capacity = num(kv, "capacityGB", 1024) * (1L << 30);
            initialFree = num(kv, "freeGB", 512) * (1L << 30);
            dir = Files.createDirectories(dsRoot.resolve(name)).toAbsolutePath().normalize();
            parent = dc.datastoreFolder;
            dc.datastoreFolder.children.add(this);
        }

        String url() {
            return "ds:///vmfs/volumes/" + uuid + "/";
        }

        void own(Map<String, Object> p) {
            p.put("summary", o("DatastoreSummary", "datastore", mor(), "name", name, "url", url(), "capacity", capacity,
                    "freeSpace", Math.max(0, initialFree - used), "uncommitted", 0L, "accessible", true,
                    "multipleHostAccess", true, "type", "VMFS", "maintenanceMode", "normal"));
            p.put("vm", mors(objectsOf(VM.class).stream().filter(v -> v.ds == this).toList()));
        }
    }

    final class VM extends Entity {
        String guestName, guestId, powerState, ip, tools, toolsVersion, annotation;
        int cpus, memMB, cpuMhz, guestMem, hostMem, shots;
        Host host;
        Pool pool;
        Datastore ds;
        Instant bootTime, suspendTime, modified = Instant.now();
        final String uuid = UUID.randomUUID().toString(), instanceUuid = UUID.randomUUID().toString();
        final Map<String, String> extra = new LinkedHashMap<>();
        final List<Snap> roots = new ArrayList<>();
        Snap current;

        VM(String name) {
            super("VirtualMachine", "vm-", name);
            parent = dc.vmFolder;
            dc.vmFolder.children.add(this);
        }

        boolean on() {
            return "poweredOn".equals(powerState);
        }

        String toolsStatus() {
            if ("notInstalled".equals(tools)) return "toolsNotInstalled";
            if (!on() || "notRunning".equals(tools)) return "toolsNotRunning";
            return "old".equals(tools) ? "toolsOld" : "toolsOk";
        }

        boolean toolsRunning() {
            return on() && host.connected && Set.of("toolsOk", "toolsOld").contains(toolsStatus());
        }

        String vmPath() {
            return "[" + ds.name + "] " + name + "/" + name + ".vmx";
        }

        @Override
        String overall() {
            return host.connected ? super.overall() : "gray";
        }

        Obj runtime() {
            return o("VirtualMachineRuntimeInfo", "host", host.mor(),
                    "connectionState", en("VirtualMachineConnectionState", host.connected ? "connected" : "disconnected"),
                    "powerState", power(powerState), "toolsInstallerMounted", false, "bootTime", on() ? bootTime : null,
                    "suspendTime", "suspended".equals(powerState) ? suspendTime : null,
                    "maxCpuUsage", cpus * host.cpuMhz, "maxMemoryUsage", memMB, "numMksConnections", 0,
                    "consolidationNeeded", false);
        }

        Obj quickStats() {
            boolean live = on() && host.connected;
            return o("VirtualMachineQuickStats", "overallCpuUsage", live ? cpuMhz : 0, "overallCpuDemand", live ? cpuMhz : 0,
                    "guestMemoryUsage", live ? guestMem : 0, "hostMemoryUsage", live ? hostMem : 0,
                    "guestHeartbeatStatus", status(toolsRunning() ? "green" : "gray"),
                    "privateMemory", live ? hostMem * 9 / 10 : 0, "sharedMemory", live ? hostMem / 10 : 0,
                    "swappedMemory", 0, "balloonedMemory", 0, "consumedOverheadMemory", live ? 30 + memMB / 100 : 0,
                    "compressedMemory", 0L,
                    "uptimeSeconds", live ? (int) Duration.between(bootTime, Instant.now()).getSeconds() : null);
        }

        void own(Map<String, Object> p) {
            String versionStatus = switch (tools) {
                case "notInstalled" -> "guestToolsNotInstalled";
                case "old" -> "guestToolsNeedUpgrade";
                default -> "guestToolsCurrent";
            };
            String runningStatus = toolsRunning() ? "guestToolsRunning" : "guestToolsNotRunning";
            boolean installed = !"notInstalled".equals(tools);
            String family = guestId.startsWith("windows") ? "windowsGuest"
                    : guestId.contains("freebsd") ? "otherGuest" : "linuxGuest";
            String shownIp = toolsRunning() ? ip : null;
            p.put("guest", o("GuestInfo", "toolsStatus", en("VirtualMachineToolsStatus", toolsStatus()),
                    "toolsVersionStatus", versionStatus, "toolsVersionStatus2", versionStatus, "toolsRunningStatus", runningStatus,
                    "toolsVersion", installed ? toolsVersion : "0", "guestId", installed ? guestId : null,
                    "guestFamily", installed ? family : null, "guestFullName", installed ? guestName : null,
                    "hostName", toolsRunning() ? name + ".lab.local" : null, "ipAddress", shownIp,
                    "guestState", toolsRunning() ? "running" : "notRunning"));
            List<Obj> options = new ArrayList<>();
            extra.forEach((k, v) -> options.add(o("OptionValue", "key", k, "value", v)));
            String dir = "[" + ds.name + "] " + name + "/";
            p.put("config", o("VirtualMachineConfigInfo", "changeVersion", modified.toString(), "modified", modified, "name", name,
                    "guestFullName", guestName, "version", "vmx-09", "uuid", uuid, "instanceUuid", instanceUuid, "template", false,
                    "guestId", guestId, "annotation", annotation,
                    "files", o("VirtualMachineFileInfo", "vmPathName", vmPath(), "snapshotDirectory", dir, "suspendDirectory", dir,
                            "logDirectory", dir),
                    "hardware", o("VirtualHardware", "numCPU", cpus, "numCoresPerSocket", 1, "memoryMB", memMB),
                    "memoryHotAddEnabled", false, "cpuHotAddEnabled", false, "extraConfig", arr("OptionValue", options),
                    "firmware", "bios"));
            p.put("runtime", runtime());
            p.put("summary", o("VirtualMachineSummary", "vm", mor(), "runtime", runtime(),
                    "guest", o("VirtualMachineGuestSummary", "guestId", guestId, "guestFullName", guestName,
                            "toolsStatus", en("VirtualMachineToolsStatus", toolsStatus()), "toolsVersionStatus", versionStatus,
                            "toolsVersionStatus2", versionStatus, "toolsRunningStatus", runningStatus,
                            "hostName", toolsRunning() ? name + ".lab.local" : null, "ipAddress", shownIp),
                    "config", o("VirtualMachineConfigSummary", "name", name, "template", false, "vmPathName", vmPath(),
                            "memorySizeMB", memMB, "numCpu", cpus, "numEthernetCards", 1, "numVirtualDisks", 1, "uuid", uuid,
                            "instanceUuid", instanceUuid, "guestId", guestId, "guestFullName", guestName, "annotation", annotation),
                    "quickStats", quickStats(), "overallStatus", status(overall())));
            p.put("resourcePool", pool.mor());
            p.put("datastore", mors(List.of(ds)));
            if (!roots.isEmpty()) p.put("snapshot", o("VirtualMachineSnapshotInfo",
                    "currentSnapshot", current == null ? null : current.mor(),
                    "rootSnapshotList", arr("VirtualMachineSnapshotTree", roots.stream().map(Snap::tree).toList())));
            p.put("rootSnapshot", mors(roots));
        }
    }

    final class Snap extends MO {
        final VM vm;
        final String description, state;
        final boolean quiesced;
        final Instant created;
        final int number;
        final List<Snap> children = new ArrayList<>();
        Snap parentSnap;

        Snap(VM vm, Snap parentSnap, String name, String description, String state, boolean quiesced, Instant created) {
            super("VirtualMachineSnapshot", "snapshot-" + nextId, name);
            this.number = nextId++;
            this.vm = vm;
            this.parentSnap = parentSnap;
            this.description = description == null ? "" : description;
            this.state = state;
            this.quiesced = quiesced;
            this.created = created;
            (parentSnap == null ? vm.roots : parentSnap.children).add(this);
        }

        List<Snap> siblings() {
            return parentSnap == null ? vm.roots : parentSnap.children;
        }

        Obj tree() {
            return o("VirtualMachineSnapshotTree", "snapshot", mor(), "vm", vm.mor(), "name", name, "description", description,
                    "id", number, "createTime", created, "state", power(state), "quiesced", quiesced,
                    "childSnapshotList", arr("VirtualMachineSnapshotTree", children.stream().map(Snap::tree).toList()),
                    "replaySupported", false);
        }

        void fill(Map<String, Object> p) {
            p.put("vm", vm.mor());
            p.put("childSnapshot", mors(children));
        }
    }

    final class Alarm extends MO {
        final String description;
        final Instant modified = Instant.now().minus(Duration.ofDays(90));

        Alarm(String name, String description) {
            super("Alarm", "alarm-" + nextId++, name);
            this.description = description;
        }

        void fill(Map<String, Object> p) {
            p.put("info", o("AlarmInfo", "name", name, "systemName", null, "description", description, "enabled", true,
                    "setting", o("AlarmSetting", "toleranceRange", 0, "reportingFrequency", 300),
                    "key", id, "alarm", mor(), "entity", rootFolder.mor(), "lastModifiedTime", modified,
                    "lastModifiedUser", "", "creationEventId", 0));
        }
    }

    final class AState {
        final Alarm alarm;
        final Entity entity;
        final String status;
        final Instant time;
        boolean acknowledged;
        String ackUser;
        Instant ackTime;

        AState(Alarm alarm, Entity entity, String status, Instant time) {
            this.alarm = alarm;
            this.entity = entity;
            this.status = status;
            this.time = time;
        }

        Obj obj() {
            return o("AlarmState", "key", alarm.id + "." + entity.id, "entity", entity.mor(), "alarm", alarm.mor(),
                    "overallStatus", status(status), "time", time, "acknowledged", acknowledged,
                    "acknowledgedByUser", ackUser, "acknowledgedTime", ackTime);
        }
    }

    final class TaskMo extends MO {
        final String method, descriptionId, entityName, userName;
        final MO entity;
        final Instant queued = Instant.now();
        String state = "running";
        Integer progress = 0;
        Obj error;
        Object result;
        Instant completed;
        int chain;

        TaskMo(String method, String descriptionId, MO entity, String userName) {
            super("Task", "task-" + nextId++, method);
            this.method = method;
            this.descriptionId = descriptionId;
            this.entity = entity;
            this.entityName = entity.name;
            this.userName = userName;
        }

        Obj info() {
            return o("TaskInfo", "key", id, "task", mor(), "name", method, "descriptionId", descriptionId,
                    "entity", entity.mor(), "entityName", entityName, "state", en("TaskInfoState", state),
                    "cancelled", false, "cancelable", false, "error", error, "result", result,
                    "progress", "running".equals(state) ? progress : null,
                    "reason", o("TaskReasonUser", "userName", userName), "queueTime", queued, "startTime", queued,
                    "completeTime", completed, "eventChainId", chain);
        }

        void fill(Map<String, Object> p) {
            p.put("info", info());
        }
    }

    /** EventHistoryCollector / TaskHistoryCollector over the recorded events or tasks. */
    final class Collector extends MO {
        final X filter;
        int pageSize = 10;

        Collector(String type, X filter) {
            super(type, "session[" + caller.key + "]" + type + "-" + nextId++, type);
            this.filter = filter;
        }

        boolean about(MO primary) {
            X byEntity = filter == null ? null : filter.c("entity");
            if (byEntity == null || byEntity.mor("entity") == null) return true;
            if (primary == null) return false;
            String want = byEntity.mor("entity").id(), recursion = byEntity.t("recursion");
            if (primary.id.equals(want)) return true;
            return !"self".equals(recursion) && ancestors(primary).stream().anyMatch(a -> a.id.equals(want));
        }

        void fill(Map<String, Object> p) {
            List<Obj> page = new ArrayList<>();
            if (type.equals("EventHistoryCollector")) {
                List<String> types = filter == null ? List.of() : Stream.concat(filter.texts("type").stream(),
                        filter.texts("eventTypeId").stream()).toList();
                Integer chain = filter == null ? null : filter.integer("eventChainId");
                for (int i = events.size() - 1; i >= 0 && page.size() < pageSize; i--) {
                    Ev e = events.get(i);
                    if (about(e.entity) && (types.isEmpty() || types.contains(e.type)) && (chain == null || chain == e.chain))
                        page.add(e.obj());
                }
                p.put("latestPage", arr("Event", page));
            } else {
                List<String> states = filter == null ? List.of() : filter.texts("state");
                List<TaskMo> tasks = new ArrayList<>(objectsOf(TaskMo.class));
                for (int i = tasks.size() - 1; i >= 0 && page.size() < pageSize; i--) {
                    TaskMo t = tasks.get(i);
                    if (about(t.entity) && (states.isEmpty() || states.contains(t.state))) page.add(t.info());
                }
                p.put("latestPage", arr("TaskInfo", page));
            }
        }
    }

    /** A PropertyCollector filter; it remembers what it last reported, for WaitForUpdates. */
    final class Filter extends MO {
        final X spec;
        final Session owner;
        final Map<String, String> sent = new HashMap<>();
        final Set<String> entered = new HashSet<>();

        Filter(X spec, Session owner) {
            super("PropertyFilter", "session[" + owner.key + "]filter-" + nextId++, "filter");
            this.spec = spec;
            this.owner = owner;
        }

        Obj changes() {
            List<Obj> updates = new ArrayList<>();
            List<MO> found;
            try {
                found = collect(spec);
            } catch (Fault f) {
                return null;
            }
            for (MO mo : found) {
                List<String> paths = paths(mo, spec);
                if (paths == null) continue;
                Map<String, Object> props = mo.props();
                List<Obj> changes = new ArrayList<>();
                for (String path : paths) {
                    Object v = resolve(props, path);
                    String key = mo.id + "|" + path, now = ser(v);
                    if (!now.equals(sent.get(key))) {
                        sent.put(key, now);
                        changes.add(o("PropertyChange", "name", path, "op", en("PropertyChangeOp", "assign"), "val", wrap(v)));
                    }
                }
                boolean fresh = entered.add(mo.id);
                if (fresh || !changes.isEmpty())
                    updates.add(o("ObjectUpdate", "kind", en("ObjectUpdateKind", fresh ? "enter" : "modify"), "obj", mo.mor(),
                            "changeSet", arr("PropertyChange", changes)));
            }
            return updates.isEmpty() ? null
                    : o("PropertyFilterUpdate", "filter", mor(), "objectSet", arr("ObjectUpdate", updates));
        }

        void fill(Map<String, Object> p) {
            p.put("partialUpdates", false);
        }
    }

    <T> List<T> objectsOf(Class<T> k) {
        return objects.values().stream().filter(k::isInstance).map(k::cast).toList();
    }

    static int num(Map<String, String> kv, String key, int def) {
        String v = kv.get(key);
        return v == null ? def : Integer.parseInt(v);
    }

    static String mac(String seed) {
        int h = Math.abs(seed.hashCode());
        return String.format("00:50:56:%02x:%02x:%02x", (h >> 16) & 0x3f, (h >> 8) & 0xff, h & 0xff);
    }

    // ------------------------------------------------------------------ inventory

    private void buildSkeleton() {
        serviceInstance = new Plain("ServiceInstance", "ServiceInstance", p -> {
            p.put("content", serviceContent());
            p.put("serverClock", Instant.now());
        });
        propertyCollector = new Plain("PropertyCollector", "propertyCollector", p -> {
            if (caller != null) p.put("filter", mors(caller.filters));
        });
        sessionManager = new Plain("SessionManager", "SessionManager", p -> {
            if (caller != null && caller.auth) p.put("currentSession", caller.userSession());
            p.put("defaultLocale", "en");
            p.put("message", null);
        });
        eventManager = new Plain("EventManager", "EventManager", p -> {
            if (!events.isEmpty()) p.put("latestEvent", events.get(events.size() - 1).obj());
            p.put("maxCollector", 1000);
        });
        taskManager = new Plain("TaskManager", "TaskManager", p -> {
            Instant since = Instant.now().minus(Duration.ofMinutes(10));
            p.put("recentTask", mors(objectsOf(TaskMo.class).stream()
                    .filter(t -> t.completed == null || t.completed.isAfter(since)).toList()));
            p.put("maxCollector", 1000);
        });
        perfManager = new Plain("PerformanceManager", "PerfMgr", p -> p.put("perfCounter", arr("PerfCounterInfo",
                COUNTERS.stream().map(VCenterStandIn::counterInfo).toList())));
        alarmManager = new Plain("AlarmManager", "AlarmManager", p -> {});
        rootFolder = new Folder("group-d", "Datacenters", null, "Folder,Datacenter");
        dc = new Datacenter("Datacenter");
        dc.parent = rootFolder;
        rootFolder.children.add(dc);
        dc.vmFolder = new Folder("group-v", "vm", dc, "Folder,VirtualMachine,VirtualApp");
        dc.hostFolder = new Folder("group-h", "host", dc, "Folder,ComputeResource");
        dc.datastoreFolder = new Folder("group-s", "datastore", dc, "Folder,Datastore");
        dc.networkFolder = new Folder("group-n", "network", dc, "Folder,Network");
    }

    private Obj serviceContent() {
        Obj about = o("AboutInfo", "name", "VMware vCenter Server", "fullName", "VMware vCenter Server 5.1.0 build 799731",
                "vendor", "VMware, Inc.", "version", "5.1.0", "build", "799731", "localeVersion", "INTL", "localeBuild", "000",
                "osType", "linux-x64", "productLineId", "vpx", "apiType", "VirtualCenter", "apiVersion", "5.1",
                "instanceUuid", "6c1f2a9e-0d3b-4c5e-9a7f-5e1d2c3b4a50", "licenseProductName", "VMware VirtualCenter Server",
                "licenseProductVersion", "5.0");
        return o("ServiceContent", "rootFolder", rootFolder.mor(), "propertyCollector", propertyCollector.mor(), "about", about,
                "sessionManager", sessionManager.mor(), "perfManager", perfManager.mor(), "alarmManager", alarmManager.mor(),
                "eventManager", eventManager.mor(), "taskManager", taskManager.mor());
    }

    /** Splits a line into words; "quoted text" is one word, also as the value of key="...". */
    static List<String> words(String line) {
        List<String> out = new ArrayList<>();
        Matcher m = Pattern.compile("(\\w+=)?\"([^\"]*)\"|\\S+").matcher(line);
        while (m.find()) out.add(m.group(2) != null ? (m.group(1) == null ? "" : m.group(1)) + m.group(2) : m.group());
        return out;
    }

    private void loadInventory(List<String> lines) throws IOException {
        Map<String, Snap> snapsByName = new HashMap<>();
        int n = 0;
        for (String raw : lines) {
            n++;
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            List<String> ws = words(line);
            if (ws.size() < 2) throw new IllegalArgumentException("inventory line " + n + ": missing name");
            String kind = ws.get(0), name = ws.get(1);
            Map<String, String> kv = new LinkedHashMap<>();
            for (String word : ws.subList(2, ws.size())) {
                int i = word.indexOf('=');
                if (i <= 0) throw new IllegalArgumentException("inventory line " + n + ": expected key=value, got " + word);
                kv.put(word.substring(0, i), word.substring(i + 1));
            }
            switch (kind) {
                case "datacenter" -> dc.name = name;
                case "datastore" -> new Datastore(name, kv);
                case "host" -> new Host(name, kv);
                case "vm" -> loadVm(name, kv, n);
                case "alarm" -> {
                    Alarm a = new Alarm(name, kv.getOrDefault("description", name));
                    Entity target = entityNamed(kv.get("entity"), n);
                    Instant when = Instant.now().minus(Duration.ofMinutes(num(kv, "minutesAgo", 45)));
                    AState st = new AState(a, target, kv.getOrDefault("status", "red"), when);
                    st.acknowledged = Boolean.parseBoolean(kv.getOrDefault("acknowledged", "false"));
                    alarmStates.add(st);
                    event("AlarmStatusChangedEvent", "Alarm '" + a.name + "' on " + target.name + " changed from Green to "
                                    + capitalize(st.status), target, "alarm", o("AlarmEventArgument", "name", a.name, "alarm", a.mor()),
                            "source", o("ManagedEntityEventArgument", "name", rootFolder.name, "entity", rootFolder.mor()),
                            "entity", o("ManagedEntityEventArgument", "name", target.name, "entity", target.mor()),
                            "from", "green", "to", st.status);
                }
                case "snapshot" -> {
                    VM vm = (VM) entityNamed(name, n);
                    String parentName = kv.get("parent");
                    Snap parent = parentName == null ? null : snapsByName.get(name + "/" + parentName);
                    if (parentName != null && parent == null)
                        throw new IllegalArgumentException("inventory line " + n + ": unknown parent snapshot " + parentName);
                    Snap s = new Snap(vm, parent, kv.getOrDefault("name", "Snapshot"), kv.get("description"),
                            kv.getOrDefault("state", "poweredOff"), false,
                            Instant.now().minus(Duration.ofDays(num(kv, "daysAgo", 10))));
                    snapsByName.put(name + "/" + s.name, s);
                    if (vm.current == null || Boolean.parseBoolean(kv.getOrDefault("current", "false"))) vm.current = s;
                }
                default -> throw new IllegalArgumentException("inventory line " + n + ": unknown kind " + kind);
            }
        }
        if (objectsOf(Datastore.class).isEmpty()) throw new IllegalArgumentException("inventory has no datastore");
    }

    private void loadVm(String name, Map<String, String> kv, int line) {
        VM vm = new VM(name);
        MO h = entityNamed(kv.get("host"), line);
        if (!(h instanceof Host host)) throw new IllegalArgumentException("inventory line " + line + ": vm needs host=<host name>");
        vm.host = host;
        vm.pool = host.cr.pool;
        vm.ds = objectsOf(Datastore.class).stream().filter(d -> d.name.equals(kv.get("datastore"))).findFirst()
                .orElse(objectsOf(Datastore.class).get(0));
        vm.guestName = kv.getOrDefault("guest", "Other (64-bit)");
        vm.guestId = kv.getOrDefault("guestId", "otherGuest64");
        vm.powerState = kv.getOrDefault("power", "poweredOff");
        vm.cpus = num(kv, "cpus", 1);
        vm.memMB = num(kv, "memoryMB", 1024);
        vm.cpuMhz = num(kv, "cpuMhz", 200);
        vm.guestMem = num(kv, "guestMemoryMB", vm.memMB / 4);
        vm.hostMem = num(kv, "hostMemoryMB", vm.memMB * 3 / 4);
        vm.ip = kv.get("ip");
        vm.tools = kv.getOrDefault("tools", "ok");
        vm.toolsVersion = kv.getOrDefault("toolsVersion", "9221");
        vm.annotation = kv.get("annotation");
        vm.bootTime = Instant.now().minus(Duration.ofHours(num(kv, "uptimeHours", 72)));
        vm.suspendTime = Instant.now().minus(Duration.ofHours(6));
        vm.extra.put("svga.present", "TRUE");
        vm.extra.put("tools.syncTime", "FALSE");
        String vnc = kv.get("vnc");
        if (vnc != null) {
            String[] pp = vnc.split(":", 2);
            vm.extra.put("RemoteDisplay.vnc.enabled", "true");
            vm.extra.put("RemoteDisplay.vnc.port", pp[0]);
            if (pp.length > 1) vm.extra.put("RemoteDisplay.vnc.password", pp[1]);
        }
    }

    private Entity entityNamed(String name, int line) {
        for (MO m : objects.values()) if (m instanceof Entity e && e.name.equals(name) && !(m instanceof ComputeRes)) return e;
        throw new IllegalArgumentException("inventory line " + line + ": unknown entity " + name);
    }

    static String capitalize(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    // ------------------------------------------------------------------ property collector

    static boolean isA(String actual, String wanted) {
        if (actual.equals(wanted)) return true;
        return switch (wanted) {
            case "ManagedEntity" -> Set.of("Folder", "Datacenter", "ComputeResource", "ClusterComputeResource", "HostSystem",
                    "VirtualMachine", "ResourcePool", "VirtualApp", "Datastore", "Network").contains(actual);
            case "ComputeResource" -> actual.equals("ClusterComputeResource");
            case "ResourcePool" -> actual.equals("VirtualApp");
            case "ExtensibleManagedObject" -> true;
            default -> false;
        };
    }

    static Object resolve(Map<String, Object> top, String path) {
        String[] seg = path.split("\\.");
        Object v = top.get(seg[0]);
        for (int i = 1; i < seg.length && v != null; i++) v = v instanceof Obj ob ? ob.get(seg[i]) : null;
        if (v instanceof Arr a && a.items().isEmpty()) return null;
        return v;
    }

    private MO lookup(Mor m) throws Fault {
        MO mo = m == null ? null : objects.get(m.id());
        if (mo == null) throw notFound(m);
        return mo;
    }

    /** The objects a PropertyFilterSpec reaches: each start object (unless skipped) and its traversals. */
    private List<MO> collect(X spec) throws Fault {
        Map<String, X> named = new HashMap<>();
        var all = spec.e.getElementsByTagNameNS("*", "selectSet");
        for (int i = 0; i < all.getLength(); i++) {
            X s = new X((Element) all.item(i));
            if (s.c("path") != null && s.t("name") != null) named.put(s.t("name").trim(), s);
        }
        Set<MO> out = new LinkedHashSet<>();
        for (X os : spec.all("objectSet")) {
            MO start = lookup(os.mor("obj"));
            if (!os.bool("skip", false)) out.add(start);
            traverse(start, os.all("selectSet"), named, out, new HashSet<>());
        }
        return new ArrayList<>(out);
    }

    private void traverse(MO mo, List<X> selectSet, Map<String, X> named, Set<MO> out, Set<String> seen) {
        for (X sel : selectSet) {
            X ts = sel.c("path") != null ? sel : named.get(String.valueOf(sel.t("name")).trim());
            if (ts == null || !isA(mo.type, ts.t("type").trim())) continue;
            String path = ts.t("path").trim();
            if (!seen.add(mo.id + "|" + ts.t("type") + "|" + path)) continue;
            Object v = resolve(mo.props(), path);
            List<?> refs = v instanceof Arr a ? a.items() : v == null ? List.of() : List.of(v);
            for (Object r : refs) {
                if (!(r instanceof Mor m) || !objects.containsKey(m.id())) continue;
                MO child = objects.get(m.id());
                if (!ts.bool("skip", false)) out.add(child);
                traverse(child, ts.all("selectSet"), named, out, seen);
            }
        }
    }

    /** The property paths the spec asks of this object, or null when no PropertySpec names its type. */
    private static List<String> paths(MO mo, X spec) {
        List<String> paths = null;
        for (X ps : spec.all("propSet")) {
            if (!isA(mo.type, ps.t("type").trim())) continue;
            if (paths == null) paths = new ArrayList<>();
            List<String> want = ps.bool("all", false) ? new ArrayList<>(mo.props().keySet()) : ps.texts("pathSet");
            for (String p : want) if (!paths.contains(p)) paths.add(p);
        }
        return paths;
    }

    private List<Obj> retrieve(X spec) throws Fault {
        List<Obj> out = new ArrayList<>();
        for (MO mo : collect(spec)) {
            List<String> paths = paths(mo, spec);
            if (paths == null) continue;
            Map<String, Object> props = mo.props();
            List<Obj> set = new ArrayList<>();
            for (String path : paths) {
                Object v = resolve(props, path);
                if (v != null) set.add(o("DynamicProperty", "name", path, "val", wrap(v)));
            }
            out.add(o("ObjectContent", "obj", mo.mor(), "propSet", arr("DynamicProperty", set)));
        }
        return out;
    }

    private Obj waitForUpdates(Session s, Integer maxWaitSeconds) {
        long deadline = System.currentTimeMillis() + (maxWaitSeconds == null ? WAIT_MAX_MS : maxWaitSeconds * 1000L);
        while (true) {
            List<Obj> updates = new ArrayList<>();
            for (Filter f : s.filters) {
                Obj u = f.changes();
                if (u != null) updates.add(u);
            }
            if (!updates.isEmpty())
                return o("UpdateSet", "version", String.valueOf(++s.version), "filterSet", arr("PropertyFilterUpdate", updates));
            long left = deadline - System.currentTimeMillis();
            if (left <= 0 || stopped) return null;
            try {
                Session keep = caller;
                wait(Math.min(left, 1000));
                caller = keep;
            } catch (InterruptedException e) {
                return null;
            }
        }
    }

    // ------------------------------------------------------------------ performance

    record Counter(int key, String group, String name, String unit, String stats, String label) {}

    static final List<Counter> COUNTERS = List.of(
            new Counter(2, "cpu", "usage", "percent", "rate", "CPU usage as a percentage during the interval"),
            new Counter(6, "cpu", "usagemhz", "megaHertz", "rate", "CPU usage in megahertz during the interval"),
            new Counter(24, "mem", "usage", "percent", "absolute", "Memory usage as percentage of total configured or available memory"),
            new Counter(125, "disk", "usage", "kiloBytesPerSecond", "rate", "Aggregated disk I/O rate"),
            new Counter(143, "net", "usage", "kiloBytesPerSecond", "rate", "Network utilization (combined transmit and receive rates)"));

    static Obj counterInfo(Counter c) {
        return o("PerfCounterInfo", "key", c.key(),
                "nameInfo", o("ElementDescription", "label", capitalize(c.name()), "summary", c.label(), "key", c.name()),
                "groupInfo", o("ElementDescription", "label", c.group().toUpperCase(), "summary", c.group(), "key", c.group()),
                "unitInfo", o("ElementDescription", "label", c.unit(), "summary", c.unit(), "key", c.unit()),
                "rollupType", en("PerfSummaryType", "average"), "statsType", en("PerfStatsType", c.stats()), "level", 1,
                "perDeviceLevel", 3);
    }

    /** One sample of a counter for an entity, from its own figures with a deterministic wave over the index. */
    private long sample(MO e, int key, int i) {
        double x = i + Math.abs(e.id.hashCode() % 17);
        double wave = 1 + 0.15 * Math.sin(0.8 * x) + 0.05 * Math.sin(2.1 * x), slow = 1 + 0.04 * Math.sin(0.5 * x);
        double mhz, cap, memPct, io;
        if (e instanceof VM v) {
            if (!v.on() || !v.host.connected) return 0;
            mhz = v.cpuMhz * wave;
            cap = v.cpus * (double) v.host.cpuMhz;
            memPct = v.guestMem * slow / v.memMB;
            io = 20 + v.hostMem / 64.0;
        } else if (e instanceof Host h) {
            if (!h.connected) return 0;
            mhz = h.cpuUsed() * wave;
            cap = h.cores * (double) h.cpuMhz;
            memPct = h.memUsed() * slow / h.memMB;
            io = 100 + h.vms().stream().filter(VM::on).mapToInt(v -> v.hostMem).sum() / 64.0;
        } else return 0;
        return switch (key) {
            case 2 -> Math.min(10000, Math.round(mhz / cap * 10000));
            case 6 -> Math.round(mhz);
            case 24 -> Math.min(10000, Math.round(memPct * 10000));
            case 125 -> Math.round(io * wave);
            case 143 -> Math.round((10 + mhz / 25) * (2 - wave));
            default -> 0;
        };
    }

    private Obj queryPerf(X q) throws Fault {
        MO e = lookup(q.mor("entity"));
        Integer max = q.integer("maxSample"), interval = q.integer("intervalId");
        int n = max == null || max <= 0 ? 10 : Math.min(max, 360), step = interval == null || interval <= 0 ? 20 : interval;
        List<Integer> keys = new ArrayList<>();
        for (X id : q.all("metricId")) keys.add(Integer.parseInt(id.t("counterId").trim()));
        if (keys.isEmpty()) COUNTERS.forEach(c -> keys.add(c.key()));
        long now = Instant.now().getEpochSecond() / step * step;
        List<Obj> samples = new ArrayList<>();
        for (int i = 0; i < n; i++)
            samples.add(o("PerfSampleInfo", "timestamp", Instant.ofEpochSecond(now - (long) (n - 1 - i) * step), "interval", step));
        List<Obj> series = new ArrayList<>();
        for (int key : keys) {
            if (COUNTERS.stream().noneMatch(c -> c.key() == key)) continue;
            List<Long> values = new ArrayList<>();
            for (int i = 0; i < n; i++) values.add(sample(e, key, i));
            series.add(o("PerfMetricIntSeries", "id", o("PerfMetricId", "counterId", key, "instance", ""),
                    "value", arr("long", values)));
        }
        boolean measured = e instanceof VM || e instanceof Host;
        return o("PerfEntityMetric", "entity", e.mor(), "sampleInfo", arr("PerfSampleInfo", measured ? samples : List.of()),
                "value", arr("PerfMetricIntSeries", measured ? series : List.of()));
    }

    // ------------------------------------------------------------------ dispatch

    private <T> T as(MO me, Class<T> k, String method) throws Fault {
        if (k.isInstance(me)) return k.cast(me);
        throw fault("MethodNotFound", "Method " + method + " is not available on " + me.type, "receiver", me.mor(), "method", method);
    }

    private Object dispatch(Session s, String m, X c) throws Fault {
        caller = s;
        MO me = lookup(c.mor("_this"));
        if (!s.auth && !OPEN_METHODS.contains(m))
            throw fault("NotAuthenticated", "The session is not authenticated.", "object", me.mor(), "privilegeId", "System.View");
        s.calls++;
        switch (m) {
            case "RetrieveServiceContent": return serviceContent();
            case "CurrentTime": return Instant.now();
            case "Login": return login(s, c);
            case "Logout": {
                s.auth = false;
                s.filters.forEach(f -> objects.remove(f.id));
                s.filters.clear();
                event("UserLogoutSessionEvent", "User " + s.userName + "@" + s.ip + " logged out (login time: " + s.login
                                + ", number of API invocations: " + s.calls + ", user agent: " + s.agent + ")", null,
                        "ipAddress", s.ip, "userAgent", s.agent, "callCount", s.calls, "sessionId", s.key, "loginTime", s.login);
                return null;
            }
            case "RetrieveProperties": {
                List<Obj> out = new ArrayList<>();
                for (X spec : c.all("specSet")) out.addAll(retrieve(spec));
                return arr("ObjectContent", out);
            }
            case "CreateFilter": {
                collect(c.c("spec"));
                Filter f = new Filter(c.c("spec"), s);
                s.filters.add(f);
                return f.mor();
            }
            case "DestroyPropertyFilter": {
                Filter f = as(me, Filter.class, m);
                f.owner.filters.remove(f);
                objects.remove(f.id);
                return null;
            }
            case "WaitForUpdates": return waitForUpdates(s, null);
            case "WaitForUpdatesEx": {
                X opt = c.c("options");
                return waitForUpdates(s, opt == null ? null : opt.integer("maxWaitSeconds"));
            }
            case "CheckForUpdates": return waitForUpdates(s, 0);
            case "CancelWaitForUpdates": notifyAll(); return null;
            case "QueryPerfProviderSummary": {
                MO e = lookup(c.mor("entity"));
                boolean live = e instanceof VM || e instanceof Host;
                return o("PerfProviderSummary", "entity", e.mor(), "currentSupported", live, "summarySupported", true,
                        "refreshRate", live ? 20 : null);
            }
            case "QueryPerf": {
                List<Obj> out = new ArrayList<>();
                for (X q : c.all("querySpec")) out.add(queryPerf(q));
                return arr("PerfEntityMetric", out);
            }
            case "CreateCollectorForEvents": return new Collector("EventHistoryCollector", c.c("filter")).mor();
            case "CreateCollectorForTasks": return new Collector("TaskHistoryCollector", c.c("filter")).mor();
            case "QueryEvents": {
                Collector tmp = new Collector("EventHistoryCollector", c.c("filter"));
                tmp.pageSize = 1000;
                objects.remove(tmp.id);
                return tmp.props().get("latestPage");
            }
            case "SetCollectorPageSize": as(me, Collector.class, m).pageSize = Math.max(0, c.integer("maxCount")); return null;
            case "ResetCollector": case "RewindCollector": as(me, Collector.class, m); return null;
            case "DestroyCollector": objects.remove(as(me, Collector.class, m).id); return null;
            case "AcknowledgeAlarm": return acknowledge(c);
            case "QueryVMotionCompatibility": return vmotionCompatibility(c);
            default: break;
        }
        if (me instanceof VM vm) return vmCall(s, vm, m, c);
        if (me instanceof Snap snap) return snapshotCall(s, snap, m, c);
        if (me instanceof Host host) return hostCall(s, host, m, c);
        throw fault("MethodNotFound", "Method " + m + " is not available on " + me.type, "receiver", me.mor(), "method", m);
    }

    private Object login(Session s, X c) throws Fault {
        String u = c.t("userName"), pw = c.t("password");
        if (!user.equals(u) || !password.equals(pw))
            throw fault("InvalidLogin", "Cannot complete login due to an incorrect user name or password.");
        s.auth = true;
        s.userName = u;
        s.login = Instant.now();
        if (c.t("locale") != null && !c.t("locale").isBlank()) s.locale = c.t("locale").trim();
        event("UserLoginSessionEvent", "User " + u + "@" + s.ip + " logged in as " + s.agent, null,
                "ipAddress", s.ip, "userAgent", s.agent, "locale", s.locale, "sessionId", s.key);
        return s.userSession();
    }

    private Object acknowledge(X c) throws Fault {
        MO alarm = lookup(c.mor("alarm")), entity = lookup(c.mor("entity"));
        for (AState a : alarmStates) {
            if (a.alarm == alarm && a.entity == entity && !a.acknowledged) {
                a.acknowledged = true;
                a.ackUser = caller.userName;
                a.ackTime = Instant.now();
                event("AlarmAcknowledgedEvent", "Acknowledged alarm '" + alarm.name + "' on " + entity.name, entity,
                        "alarm", o("AlarmEventArgument", "name", alarm.name, "alarm", alarm.mor()),
                        "source", o("ManagedEntityEventArgument", "name", rootFolder.name, "entity", rootFolder.mor()),
                        "entity", o("ManagedEntityEventArgument", "name", entity.name, "entity", entity.mor()));
            }
        }
        return null;
    }

    private Object vmotionCompatibility(X c) throws Fault {
        VM vm = as(lookup(c.mor("vm")), VM.class, "QueryVMotionCompatibility");
        List<String> asked = c.texts("compatibility");
        if (asked.isEmpty()) asked = List.of("cpu", "software");
        List<Obj> out = new ArrayList<>();
        for (X hx : c.all("host")) {
            Host h = as(lookup(hx.mor()), Host.class, "QueryVMotionCompatibility");
            List<String> ok = new ArrayList<>(asked);
            if (!h.cpuVendor.equalsIgnoreCase(vm.host.cpuVendor)) ok.remove("cpu");
            if (!h.connected) ok.remove("software");
            out.add(o("HostVMotionCompatibility", "host", h.mor(), "compatibility", arr("string", ok)));
        }
        return arr("HostVMotionCompatibility", out);
    }

    private void needConnected(Host h) throws Fault {
        if (!h.connected) throw fault("HostNotConnected", "Unable to communicate with the remote host, since it is disconnected.");
    }

    private String where(VM vm) {
        return vm.name + " on " + vm.host.name + " in " + dc.name;
    }

    private void setPower(VM vm, String state, String eventType, String verb) {
        if ("poweredOn".equals(state) && !vm.on()) vm.bootTime = Instant.now();
        if ("suspended".equals(state)) vm.suspendTime = Instant.now();
        vm.powerState = state;
        event(eventType, where(vm) + " is " + verb, vm);
    }

    /** A power task; it fails unless the VM is in a state the target can be reached from. */
    private Mor powerTask(Session s, VM vm, String m, String op, String label, String target,
                          String eventType, String verb) {
        return task(s, vm, m, "VirtualMachine." + op, label + " virtual machine", () -> {
            needConnected(vm.host);
            boolean allowed = target.equals("poweredOn") ? !vm.on()
                    : target.equals("poweredOff") ? !"poweredOff".equals(vm.powerState) : vm.on();
            if (!allowed) throw powerFault(target, vm.powerState);
            setPower(vm, target, eventType, verb);
            return null;
        });
    }

    private Object vmCall(Session s, VM vm, String m, X c) throws Fault {
        switch (m) {
            case "PowerOnVM_Task":
                return powerTask(s, vm, m, "powerOn", "Power On", "poweredOn", "VmPoweredOnEvent", "powered on");
            case "PowerOffVM_Task":
                return powerTask(s, vm, m, "powerOff", "Power Off", "poweredOff", "VmPoweredOffEvent", "powered off");
            case "SuspendVM_Task":
                return powerTask(s, vm, m, "suspend", "Suspend", "suspended", "VmSuspendedEvent", "suspended");
            case "RebootGuest": case "ShutdownGuest": case "StandbyGuest": {
                needConnected(vm.host);
                if (!vm.on()) throw powerFault("poweredOn", vm.powerState);
                if (!vm.toolsRunning())
                    throw fault("ToolsUnavailable", "Cannot complete operation because VMware Tools is not running in this virtual machine.");
                if (m.equals("RebootGuest")) {
                    vm.bootTime = Instant.now();
                    event("VmGuestRebootEvent", "Guest OS reboot for " + where(vm), vm);
                } else if (m.equals("ShutdownGuest")) {
                    vm.powerState = "poweredOff";
                    event("VmGuestShutdownEvent", "Guest OS shut down for " + where(vm), vm);
                } else {
                    vm.powerState = "suspended";
                    vm.suspendTime = Instant.now();
                    event("VmGuestStandbyEvent", "Guest OS standby for " + where(vm), vm);
                }
                return null;
            }
            case "ReconfigVM_Task": {
                X spec = c.c("spec");
                return task(s, vm, m, "VirtualMachine.reconfigure", "Reconfigure virtual machine", () -> reconfigure(vm, spec));
            }
            case "CreateSnapshot_Task": {
                String name = c.t("name"), description = c.t("description");
                boolean memory = c.bool("memory", false), quiesce = c.bool("quiesce", false);
                return task(s, vm, m, "VirtualMachine.createSnapshot", "Create virtual machine snapshot", () -> {
                    needConnected(vm.host);
                    if (name == null || name.isBlank()) throw invalidArgument("name");
                    String state = vm.on() && !memory ? "poweredOff" : vm.powerState;
                    Snap snap = new Snap(vm, vm.current, name, description, state, quiesce && vm.toolsRunning(), Instant.now());
                    vm.current = snap;
                    return snap.mor();
                });
            }
            case "RevertToCurrentSnapshot_Task":
                return task(s, vm, m, "VirtualMachine.revertToCurrentSnapshot", "Revert to current snapshot", () -> {
                    if (vm.current == null) throw fault("NotFound", "The virtual machine has no current snapshot.");
                    revert(vm.current, c.bool("suppressPowerOn", false));
                    return null;
                });
            case "RemoveAllSnapshots_Task":
                return task(s, vm, m, "VirtualMachine.removeAllSnapshots", "Remove all snapshots", () -> {
                    needConnected(vm.host);
                    List<Snap> all = new ArrayList<>(vm.roots);
                    while (!all.isEmpty()) {
                        Snap sn = all.remove(0);
                        all.addAll(sn.children);
                        objects.remove(sn.id);
                    }
                    vm.roots.clear();
                    vm.current = null;
                    return null;
                });
            case "CloneVM_Task": {
                Mor folder = c.mor("folder");
                String name = c.t("name");
                X spec = c.c("spec");
                return task(s, vm, m, "VirtualMachine.clone", "Clone virtual machine", () -> cloneVm(vm, folder, name, spec));
            }
            case "MigrateVM_Task": {
                Mor pool = c.mor("pool"), host = c.mor("host");
                String state = c.t("state");
                return task(s, vm, m, "VirtualMachine.migrate", "Migrate virtual machine", () -> migrate(vm, pool, host, state));
            }
            case "CreateScreenshot_Task":
                return task(s, vm, m, "VirtualMachine.createScreenshot", "Create virtual machine screenshot", () -> screenshot(vm));
            default:
                throw fault("MethodNotFound", "Method " + m + " is not available on VirtualMachine", "receiver", vm.mor(), "method", m);
        }
    }

    private Object reconfigure(VM vm, X spec) throws Fault {
        needConnected(vm.host);
        if (spec == null) throw invalidArgument("spec");
        String newName = spec.t("name");
        if (newName != null && !newName.isBlank() && !newName.equals(vm.name)) {
            String old = vm.name;
            vm.name = newName;
            event("VmRenamedEvent", "Renamed " + old + " to " + newName + " in " + dc.name, vm, "oldName", old, "newName", newName);
        }
        Integer cpus = spec.integer("numCPUs");
        if (cpus != null) {
            if (cpus < 1) throw invalidArgument("numCPUs");
            vm.cpus = cpus;
        }
        String mem = spec.t("memoryMB");
        if (mem != null) {
            long mb = Long.parseLong(mem.trim());
            if (mb < 4) throw invalidArgument("memoryMB");
            vm.memMB = (int) mb;
            vm.guestMem = Math.min(vm.guestMem, vm.memMB);
            vm.hostMem = Math.min(vm.hostMem, vm.memMB);
        }
        if (spec.t("annotation") != null) vm.annotation = spec.t("annotation");
        for (X ov : spec.all("extraConfig")) {
            String key = ov.t("key"), value = ov.t("value");
            if (key == null || key.isBlank()) throw invalidArgument("extraConfig.key");
            if (value == null || value.isEmpty()) vm.extra.remove(key.trim());
            else vm.extra.put(key.trim(), value);
        }
        vm.modified = Instant.now();
        event("VmReconfiguredEvent", "Reconfigured " + where(vm), vm);
        return null;
    }

    private Object cloneVm(VM src, Mor folderRef, String name, X spec) throws Fault {
        needConnected(src.host);
        if (name == null || name.isBlank()) throw invalidArgument("name");
        for (VM v : objectsOf(VM.class))
            if (v.name.equals(name)) throw fault("DuplicateName", "The name '" + name + "' already exists.", "name", name, "object", v.mor());
        Folder folder = folderRef == null ? dc.vmFolder : as(lookup(folderRef), Folder.class, "CloneVM_Task");
        X location = spec == null ? null : spec.c("location");
        Host host = src.host;
        if (location != null && location.mor("host") != null) host = as(lookup(location.mor("host")), Host.class, "CloneVM_Task");
        needConnected(host);
        VM vm = new VM(name);
        dc.vmFolder.children.remove(vm);
        folder.children.add(vm);
        vm.parent = folder;
        vm.host = host;
        vm.pool = host.cr.pool;
        vm.ds = src.ds;
        vm.guestName = src.guestName;
        vm.guestId = src.guestId;
        vm.cpus = src.cpus;
        vm.memMB = src.memMB;
        vm.cpuMhz = src.cpuMhz;
        vm.guestMem = src.guestMem;
        vm.hostMem = src.hostMem;
        vm.tools = src.tools;
        vm.toolsVersion = src.toolsVersion;
        vm.annotation = src.annotation;
        vm.extra.putAll(src.extra);
        vm.powerState = "poweredOff";
        vm.bootTime = Instant.now();
        vm.ds.used += src.memMB * (1L << 20) + 8L * (1L << 30);
        event("VmClonedEvent", "Clone of " + src.name + " completed", vm,
                "sourceVm", o("VmEventArgument", "name", src.name, "vm", src.mor()));
        if (spec != null && spec.bool("powerOn", false)) setPower(vm, "poweredOn", "VmPoweredOnEvent", "powered on");
        return vm.mor();
    }

    private Object migrate(VM vm, Mor poolRef, Mor hostRef, String state) throws Fault {
        Host target = hostRef == null ? null : as(lookup(hostRef), Host.class, "MigrateVM_Task");
        Pool pool = poolRef == null ? null : as(lookup(poolRef), Pool.class, "MigrateVM_Task");
        if (target == null && pool == null) throw invalidArgument("host");
        if (target == null) target = pool.owner.host;
        if (pool == null || pool.owner.host != target) pool = target.cr.pool;
        needConnected(vm.host);
        needConnected(target);
        if (state != null && !state.isBlank() && !state.trim().equals(vm.powerState)) throw powerFault(state.trim(), vm.powerState);
        if (target.maintenance)
            throw fault("InvalidState", "The operation is not allowed in the current state: the target host is in maintenance mode.");
        if (vm.on() && !target.cpuVendor.equalsIgnoreCase(vm.host.cpuVendor))
            throw fault("CpuIncompatible", "The CPU of the target host " + target.name + " is not compatible with the CPU of the"
                    + " virtual machine's current host.", "level", 1, "registerName", "ecx", "host", target.mor());
        Host source = vm.host;
        vm.host = target;
        vm.pool = pool;
        event("VmMigratedEvent", "Migration of virtual machine " + vm.name + " from " + source.name + ", " + vm.ds.name + " to "
                        + target.name + ", " + vm.ds.name + " completed", vm,
                "sourceHost", o("HostEventArgument", "name", source.name, "host", source.mor()));
        return null;
    }

    private Object screenshot(VM vm) throws Fault {
        needConnected(vm.host);
        if (!vm.on()) throw powerFault("poweredOn", vm.powerState);
        int n = ++vm.shots;
        String rel = vm.name + "/" + vm.name + "-" + n + ".png";
        try {
            byte[] png = png(vm.name, n);
            Path file = vm.ds.dir.resolve(rel);
            Files.createDirectories(file.getParent());
            Files.write(file, png);
            vm.ds.used += png.length;
        } catch (IOException e) {
            throw fault("FileFault", "Unable to write the screenshot file: " + e.getMessage(), "file", rel);
        }
        return "/vmfs/volumes/" + vm.ds.uuid + "/" + rel;
    }

    /** A made-up desktop picture: a backdrop coloured from the VM name, a taskbar and a window that moves with n. */
    static byte[] png(String seed, int n) throws IOException {
        int width = 640, height = 400;
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        float hue = Math.floorMod(seed.hashCode(), 360) / 360f;
        g.setPaint(new GradientPaint(0, 0, Color.getHSBColor(hue, 0.55f, 0.95f), 0, height, Color.getHSBColor(hue, 0.8f, 0.35f)));
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(32, 32, 36));
        g.fillRect(0, height - 28, width, 28);
        int x = 40 + (n * 47) % 260, y = 30 + (n * 29) % 150;
        g.setColor(new Color(0, 0, 0, 80));
        g.fillRect(x + 6, y + 6, 300, 180);
        g.setColor(new Color(245, 245, 245));
        g.fillRect(x, y, 300, 180);
        g.setColor(Color.getHSBColor(hue, 0.6f, 0.6f));
        g.fillRect(x, y, 300, 22);
        g.setColor(new Color(200, 200, 205));
        for (int line = 0; line < 6; line++) g.fillRect(x + 14, y + 38 + line * 22, 120 + (line * 37 + n * 13) % 150, 10);
        g.setColor(Color.getHSBColor(hue, 0.3f, 1f));
        for (int i = 0; i < Math.min(n, 40); i++) g.fillRect(8 + i * 15, height - 20, 11, 12);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private void revert(Snap snap, boolean suppressPowerOn) throws Fault {
        VM vm = snap.vm;
        needConnected(vm.host);
        vm.current = snap;
        String state = snap.state;
        if (suppressPowerOn && "poweredOn".equals(state)) state = "suspended";
        if ("poweredOn".equals(state) && !vm.on()) vm.bootTime = Instant.now();
        if ("suspended".equals(state)) vm.suspendTime = Instant.now();
        vm.powerState = state;
    }

    private Object snapshotCall(Session s, Snap snap, String m, X c) throws Fault {
        VM vm = snap.vm;
        switch (m) {
            case "RevertToSnapshot_Task": {
                boolean suppress = c.bool("suppressPowerOn", false);
                return task(s, vm, m, "vm.Snapshot.revert", "Revert snapshot", () -> {
                    if (!objects.containsKey(snap.id)) throw notFound(snap.mor());
                    revert(snap, suppress);
                    return null;
                });
            }
            case "RemoveSnapshot_Task": {
                boolean removeChildren = c.bool("removeChildren", false);
                return task(s, vm, m, "vm.Snapshot.remove", "Remove snapshot", () -> {
                    if (!objects.containsKey(snap.id)) throw notFound(snap.mor());
                    needConnected(vm.host);
                    List<Snap> siblings = snap.siblings();
                    int at = siblings.indexOf(snap);
                    siblings.remove(snap);
                    objects.remove(snap.id);
                    List<Snap> gone = new ArrayList<>(List.of(snap));
                    if (removeChildren) {
                        for (int i = 0; i < gone.size(); i++) gone.addAll(gone.get(i).children);
                        gone.forEach(g -> objects.remove(g.id));
                    } else {
                        for (Snap child : snap.children) child.parentSnap = snap.parentSnap;
                        siblings.addAll(at, snap.children);
                    }
                    if (gone.contains(vm.current)) vm.current = snap.parentSnap;
                    return null;
                });
            }
            default:
                throw fault("MethodNotFound", "Method " + m + " is not available on VirtualMachineSnapshot", "receiver", snap.mor(), "method", m);
        }
    }

    private Object hostCall(Session s, Host h, String m, X c) throws Fault {
        String in = "Host " + h.name + " in " + dc.name;
        switch (m) {
            case "EnterMaintenanceMode_Task": case "ExitMaintenanceMode_Task": {
                boolean enter = m.startsWith("Enter");
                String what = enter ? "enter" : "exit";
                return task(s, h, m, "HostSystem." + what + "MaintenanceMode", capitalize(what) + " maintenance mode", () -> {
                    needConnected(h);
                    if (h.maintenance == enter) throw fault("InvalidState", "The operation is not allowed in the current state: the host is "
                            + (enter ? "already" : "not") + " in maintenance mode.");
                    h.maintenance = enter;
                    event(enter ? "EnteredMaintenanceModeEvent" : "ExitMaintenanceModeEvent", in + " has " + what + "ed maintenance mode", h);
                    return null;
                });
            }
            case "RebootHost_Task": {
                boolean force = c.bool("force", false);
                return task(s, h, m, "HostSystem.reboot", "Reboot host", () -> {
                    needConnected(h);
                    if (!h.maintenance && !force)
                        throw fault("InvalidState", "The operation is not allowed in the current state: the host is not in maintenance mode.");
                    for (VM vm : h.vms()) if (vm.on()) setPower(vm, "poweredOff", "VmPoweredOffEvent", "powered off");
                    h.bootTime = Instant.now();
                    event("HostShutdownEvent", in + " is rebooting", h, "reason", "Reboot requested by " + s.userName);
                    return null;
                });
            }
            case "DisconnectHost_Task":
                return task(s, h, m, "HostSystem.disconnect", "Disconnect host", () -> {
                    if (h.connected) {
                        h.connected = false;
                        event("HostDisconnectedEvent", "Disconnected from " + h.name + " in " + dc.name + ". Reason: User requested disconnect",
                                h, "reason", "userRequest");
                    }
                    return null;
                });
            case "ReconnectHost_Task":
                return task(s, h, m, "HostSystem.reconnect", "Reconnect host", () -> {
                    h.connected = true;
                    event("HostConnectedEvent", "Connected to " + h.name + " in " + dc.name, h);
                    return null;
                });
            default:
                throw fault("MethodNotFound", "Method " + m + " is not available on HostSystem", "receiver", h.mor(), "method", m);
        }
    }
}
