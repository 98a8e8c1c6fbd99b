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
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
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
    /** How many event, and how many task, history collectors one session may keep at a time. */
    public static final int COLLECTORS_PER_SESSION = 32;

    private final String user, password;
    private final Path dsRoot;
    private final HttpServer http;
    private final ExecutorService workers;
    private final ScheduledExecutorService timer;
    private final Map<String, MO> objects = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final List<Ev> events = new ArrayList<>();
    private final List<AState> alarmStates = new ArrayList<>();
    private int nextId = 1;
    private boolean stopped;

    private Plain propertyCollector, sessionManager, eventManager, taskManager, perfManager, alarmManager;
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

    static Fault notAvailable(MO me, String method) {
        return fault("MethodNotFound", "Method " + method + " is not available on " + me.type, "receiver", me.mor(), "method", method);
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

    /** GET /folder/<urlencoded path>?dcPath=<dc>&dsName=<ds>: a file from a datastore. */
    private void serveFile(HttpExchange ex) throws IOException {
        Path file = null;
        boolean allowed;
        synchronized (this) {
            Session s = session(ex.getRequestHeaders().getFirst("Cookie"));
            allowed = s != null && s.auth;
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
        String userName;
        boolean auth;
        int version;

        Session(String ip, String agent) {
            this.ip = ip;
            this.agent = agent == null ? "unknown" : agent;
        }
    }

    /** An event about an entity (or none). */
    record Ev(String type, String message, MO entity, Instant time) {
        Obj obj() {
            return o(type, "createdTime", time, "fullFormattedMessage", message);
        }
    }

    private void event(String type, String message, MO entity) {
        events.add(new Ev(type, message, entity, Instant.now()));
    }

    interface Work {
        Object run() throws Fault;
    }

    /** Starts a task: running at once, some progress, then success (effect applied) or error. */
    private Mor task(MO entity, String method, String label, Work work) {
        TaskMo t = new TaskMo(method, entity);
        event("TaskEvent", "Task: " + label, entity);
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
        try {
            t.result = work.run();
            t.state = "success";
        } catch (Fault f) {
            t.state = "error";
            t.error = localized(f);
        } catch (RuntimeException e) {
            t.state = "error";
            t.error = localized(fault("RuntimeFault", "Internal error in the stand-in: " + e));
        } finally {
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
            p.put("triggeredAlarmState", arr("AlarmState", alarmStates.stream().filter(a -> a.entity == this).map(AState::obj).toList()));
            own(p);
        }

        abstract void own(Map<String, Object> p);
    }

    static int rank(String status) {
        return List.of("gray", "green", "yellow", "red").indexOf(status);
    }

    final class Folder extends Entity {
        final List<MO> children = new ArrayList<>();

        Folder(String prefix, String name, MO parent) {
            super("Folder", prefix, name);
            this.parent = parent;
        }

        void own(Map<String, Object> p) {
            p.put("childEntity", mors(children));
        }
    }

    final class Datacenter extends Entity {
        Folder vmFolder, hostFolder;

        Datacenter(String name) {
            super("Datacenter", "datacenter-", name);
        }

        void own(Map<String, Object> p) {
            p.put("vmFolder", vmFolder.mor());
            p.put("hostFolder", hostFolder.mor());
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
        }
    }

    final class Pool extends Entity {
        Pool(ComputeRes owner) {
            super("ResourcePool", "resgroup-", "Resources");
            this.parent = owner;
        }

        void own(Map<String, Object> p) {
            p.put("vm", mors(objectsOf(VM.class).stream().filter(v -> v.pool == this).toList()));
        }
    }

    final class Host extends Entity {
        final String vendor, model, cpuModel, cpuVendor, ip;
        final int cpuMhz, cores, memMB, nics, baseCpu, baseMem;
        final ComputeRes cr;
        boolean connected = true, maintenance;

        Host(String name, Map<String, String> kv) {
            super("HostSystem", "host-", name);
            vendor = kv.getOrDefault("vendor", "Dell Inc.");
            model = kv.getOrDefault("model", "PowerEdge R720");
            cpuModel = kv.getOrDefault("cpuModel", "Intel(R) Xeon(R) CPU E5-2650 0 @ 2.00GHz");
            cpuVendor = kv.getOrDefault("cpuVendor", "intel");
            ip = kv.get("ip");
            cpuMhz = num(kv, "cpuMhz", 2000);
            cores = num(kv, "cores", 16);
            memMB = num(kv, "memoryMB", 65536);
            nics = num(kv, "nics", 4);
            baseCpu = num(kv, "baseCpuMhz", 600);
            baseMem = num(kv, "baseMemoryMB", 2048);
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

        void own(Map<String, Object> p) {
            Obj hardware = o("HostHardwareSummary", "vendor", vendor, "model", model, "cpuModel", cpuModel,
                    "numCpuCores", (short) cores, "numNics", nics);
            Obj quick = o("HostListSummaryQuickStats", "overallCpuUsage", cpuUsed(), "overallMemoryUsage", memUsed());
            p.put("summary", o("HostListSummary", "host", mor(), "hardware", hardware, "quickStats", quick,
                    "overallStatus", status(overall())));
            p.put("runtime", o("HostRuntimeInfo", "connectionState", en("HostSystemConnectionState", connected ? "connected" : "disconnected"),
                    "powerState", en("HostSystemPowerState", connected ? "poweredOn" : "unknown"), "inMaintenanceMode", maintenance));
            Obj vnic = o("HostVirtualNic", "portgroup", "Management Network",
                    "spec", o("HostVirtualNicSpec", "ip", o("HostIpConfig", "ipAddress", ip)));
            p.put("config", o("HostConfigInfo", "product", o("AboutInfo", "productLineId", "embeddedEsx"),
                    "network", o("HostNetworkInfo", "vnic", arr("HostVirtualNic", List.of(vnic)))));
            p.put("vm", mors(vms()));
        }
    }

    final class Datastore extends Entity {
        final String uuid;
        final Path dir;

        Datastore(String name, Map<String, String> kv) throws IOException {
            super("Datastore", "datastore-", name);
            uuid = kv.getOrDefault("uuid", UUID.randomUUID().toString());
            dir = Files.createDirectories(dsRoot.resolve(name)).toAbsolutePath().normalize();
        }

        void own(Map<String, Object> p) {
            // The summary has only url and type; vCenter also fills name, capacity, freeSpace and
            // accessible, which stay unset here.
            p.put("summary", o("DatastoreSummary", "url", "ds:///vmfs/volumes/" + uuid + "/", "type", "VMFS"));
        }
    }

    final class VM extends Entity {
        String guestName, powerState, ip, tools, toolsVersion;
        int cpus, memMB, cpuMhz, guestMem, hostMem, shots;
        Host host;
        Pool pool;
        Datastore ds;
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

        @Override
        String overall() {
            return host.connected ? super.overall() : "gray";
        }

        void own(Map<String, Object> p) {
            String versionStatus = switch (tools) {
                case "notInstalled" -> "guestToolsNotInstalled";
                case "old" -> "guestToolsNeedUpgrade";
                default -> "guestToolsCurrent";
            };
            boolean installed = !"notInstalled".equals(tools), live = on() && host.connected;
            p.put("guest", o("GuestInfo", "toolsStatus", en("VirtualMachineToolsStatus", toolsStatus()),
                    "toolsVersionStatus", versionStatus, "toolsRunningStatus", toolsRunning() ? "guestToolsRunning" : "guestToolsNotRunning",
                    "toolsVersion", installed ? toolsVersion : "0", "guestFullName", installed ? guestName : null,
                    "ipAddress", toolsRunning() ? ip : null));
            List<Obj> options = new ArrayList<>();
            extra.forEach((k, v) -> options.add(o("OptionValue", "key", k, "value", v)));
            p.put("config", o("VirtualMachineConfigInfo", "guestFullName", guestName,
                    "hardware", o("VirtualHardware", "numCPU", cpus, "memoryMB", memMB), "extraConfig", arr("OptionValue", options)));
            p.put("runtime", o("VirtualMachineRuntimeInfo", "host", host.mor(), "powerState", power(powerState)));
            p.put("summary", o("VirtualMachineSummary", "vm", mor(),
                    "quickStats", o("VirtualMachineQuickStats", "overallCpuUsage", live ? cpuMhz : 0,
                            "guestMemoryUsage", live ? guestMem : 0, "hostMemoryUsage", live ? hostMem : 0),
                    "overallStatus", status(overall())));
            p.put("resourcePool", pool.mor());
            p.put("datastore", mors(List.of(ds)));
            if (!roots.isEmpty()) p.put("snapshot", o("VirtualMachineSnapshotInfo",
                    "currentSnapshot", current == null ? null : current.mor(),
                    "rootSnapshotList", arr("VirtualMachineSnapshotTree", roots.stream().map(Snap::tree).toList())));
        }
    }

    final class Snap extends MO {
        final VM vm;
        final String description, state;
        final Instant created;
        final List<Snap> children = new ArrayList<>();
        Snap parentSnap;

        Snap(VM vm, Snap parentSnap, String name, String description, String state, Instant created) {
            super("VirtualMachineSnapshot", "snapshot-" + nextId++, name);
            this.vm = vm;
            this.parentSnap = parentSnap;
            this.description = description == null ? "" : description;
            this.state = state;
            this.created = created;
            (parentSnap == null ? vm.roots : parentSnap.children).add(this);
        }

        List<Snap> siblings() {
            return parentSnap == null ? vm.roots : parentSnap.children;
        }

        Obj tree() {
            return o("VirtualMachineSnapshotTree", "snapshot", mor(), "name", name, "description", description,
                    "createTime", created, "childSnapshotList", arr("VirtualMachineSnapshotTree", children.stream().map(Snap::tree).toList()));
        }

        /**
         * A snapshot exposes no properties here, so asking for its config or childSnapshot, which
         * vCenter provides, gives an empty propSet.
         */
        void fill(Map<String, Object> p) {
        }
    }

    final class Alarm extends MO {
        final String description;
        final Instant modified;

        Alarm(String name, String description, Instant modified) {
            super("Alarm", "alarm-" + nextId++, name);
            this.description = description;
            this.modified = modified;
        }

        void fill(Map<String, Object> p) {
            p.put("info", o("AlarmInfo", "name", name, "description", description, "lastModifiedTime", modified));
        }
    }

    final class AState {
        final Alarm alarm;
        final Entity entity;
        final String status;
        boolean acknowledged;

        AState(Alarm alarm, Entity entity, String status) {
            this.alarm = alarm;
            this.entity = entity;
            this.status = status;
        }

        Obj obj() {
            return o("AlarmState", "alarm", alarm.mor(), "overallStatus", status(status), "acknowledged", acknowledged);
        }
    }

    final class TaskMo extends MO {
        final MO entity;
        final Instant queued = Instant.now();
        String state = "running";
        Integer progress = 0;
        Obj error;
        Object result;

        TaskMo(String method, MO entity) {
            super("Task", "task-" + nextId++, method);
            this.entity = entity;
        }

        /**
         * The info has no key, task reference or queueTime, which vCenter always sets. The
         * creation instant goes out as startTime, and progress is sent only while the state is
         * running.
         */
        Obj info() {
            return o("TaskInfo", "name", name, "entity", entity.mor(), "entityName", entity.name,
                    "state", en("TaskInfoState", state), "error", error, "result", result,
                    "progress", "running".equals(state) ? progress : null, "startTime", queued);
        }

        void fill(Map<String, Object> p) {
            p.put("info", info());
        }
    }

    /** EventHistoryCollector / TaskHistoryCollector over the recorded events or tasks. */
    final class Collector extends MO {
        final X filter;
        final Session owner;
        int pageSize = 10;

        Collector(String type, X filter, Session owner) {
            super(type, type + "-" + nextId++, type);
            this.filter = filter;
            this.owner = owner;
        }

        /** Whether the filter takes this entity's records: all, or those of its one entity (recursion self). */
        boolean about(MO primary) {
            // Only the filter's entity is read; its recursion and every other criterion, such as
            // event types, time or user, are ignored, though vCenter applies them. For example, a
            // filter on a host with recursion all gets only that host's own records here, not
            // those of its VMs.
            X byEntity = filter == null ? null : filter.c("entity");
            if (byEntity == null || byEntity.mor("entity") == null) return true;
            return primary != null && primary.id.equals(byEntity.mor("entity").id());
        }

        void fill(Map<String, Object> p) {
            List<Obj> page = new ArrayList<>();
            if (type.equals("EventHistoryCollector")) {
                for (int i = events.size() - 1; i >= 0 && page.size() < pageSize; i--) {
                    Ev e = events.get(i);
                    if (about(e.entity())) page.add(e.obj());
                }
                p.put("latestPage", arr("Event", page));
            } else {
                List<TaskMo> tasks = new ArrayList<>(objectsOf(TaskMo.class));
                for (int i = tasks.size() - 1; i >= 0 && page.size() < pageSize; i--) {
                    TaskMo t = tasks.get(i);
                    if (about(t.entity)) page.add(t.info());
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
                // Objects that stop matching the spec get no leave update, which vCenter would
                // send; their ids stay in entered and their values stay in sent.
                boolean fresh = entered.add(mo.id);
                if (fresh || !changes.isEmpty())
                    updates.add(o("ObjectUpdate", "kind", en("ObjectUpdateKind", fresh ? "enter" : "modify"), "obj", mo.mor(),
                            "changeSet", arr("PropertyChange", changes)));
            }
            return updates.isEmpty() ? null
                    : o("PropertyFilterUpdate", "filter", mor(), "objectSet", arr("ObjectUpdate", updates));
        }

        /**
         * A filter exposes no properties here; vCenter gives it spec and partialUpdates.
         */
        void fill(Map<String, Object> p) {
        }
    }

    <T> List<T> objectsOf(Class<T> k) {
        return objects.values().stream().filter(k::isInstance).map(k::cast).toList();
    }

    static int num(Map<String, String> kv, String key, int def) {
        String v = kv.get(key);
        return v == null ? def : Integer.parseInt(v);
    }

    // ------------------------------------------------------------------ inventory

    private void buildSkeleton() {
        new Plain("ServiceInstance", "ServiceInstance", p -> {});
        propertyCollector = new Plain("PropertyCollector", "propertyCollector", p -> {});
        sessionManager = new Plain("SessionManager", "SessionManager", p -> {});
        eventManager = new Plain("EventManager", "EventManager", p -> {});
        taskManager = new Plain("TaskManager", "TaskManager", p -> {});
        perfManager = new Plain("PerformanceManager", "PerfMgr", p -> p.put("perfCounter", arr("PerfCounterInfo",
                COUNTERS.stream().map(VCenterStandIn::counterInfo).toList())));
        alarmManager = new Plain("AlarmManager", "AlarmManager", p -> {});
        rootFolder = new Folder("group-d", "Datacenters", null);
        dc = new Datacenter("Datacenter");
        dc.parent = rootFolder;
        rootFolder.children.add(dc);
        dc.vmFolder = new Folder("group-v", "vm", dc);
        dc.hostFolder = new Folder("group-h", "host", dc);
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
                    Instant when = Instant.now().minus(Duration.ofMinutes(num(kv, "minutesAgo", 45)));
                    Alarm a = new Alarm(name, kv.getOrDefault("description", name), when);
                    Entity target = entityNamed(kv.get("entity"), n);
                    AState st = new AState(a, target, kv.getOrDefault("status", "red"));
                    st.acknowledged = Boolean.parseBoolean(kv.getOrDefault("acknowledged", "false"));
                    alarmStates.add(st);
                    event("AlarmStatusChangedEvent", "Alarm '" + a.name + "' on " + target.name + " changed from Green to "
                            + capitalize(st.status), target);
                }
                case "snapshot" -> {
                    VM vm = (VM) entityNamed(name, n);
                    String parentName = kv.get("parent");
                    Snap parent = parentName == null ? null : snapsByName.get(name + "/" + parentName);
                    if (parentName != null && parent == null)
                        throw new IllegalArgumentException("inventory line " + n + ": unknown parent snapshot " + parentName);
                    Snap s = new Snap(vm, parent, kv.getOrDefault("name", "Snapshot"), kv.get("description"),
                            kv.getOrDefault("state", "poweredOff"), Instant.now().minus(Duration.ofDays(num(kv, "daysAgo", 10))));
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
        vm.powerState = kv.getOrDefault("power", "poweredOff");
        vm.cpus = num(kv, "cpus", 1);
        vm.memMB = num(kv, "memoryMB", 1024);
        vm.cpuMhz = num(kv, "cpuMhz", 200);
        vm.guestMem = num(kv, "guestMemoryMB", vm.memMB / 4);
        vm.hostMem = num(kv, "hostMemoryMB", vm.memMB * 3 / 4);
        vm.ip = kv.get("ip");
        vm.tools = kv.getOrDefault("tools", "ok");
        vm.toolsVersion = kv.getOrDefault("toolsVersion", "9221");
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
            if (ts == null || !mo.type.equals(ts.t("type").trim())) continue;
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
            if (!mo.type.equals(ps.t("type").trim())) continue;
            if (paths == null) paths = new ArrayList<>();
            for (String p : ps.texts("pathSet")) if (!paths.contains(p)) paths.add(p);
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
                // An unknown path resolves to null and is simply left out, and resolve drops empty
                // arrays the same way; vCenter faults with InvalidProperty for a path that the
                // type does not have.
                if (v != null) set.add(o("DynamicProperty", "name", path, "val", wrap(v)));
            }
            out.add(o("ObjectContent", "obj", mo.mor(), "propSet", arr("DynamicProperty", set)));
        }
        return out;
    }

    private Obj waitForUpdates(Session s) {
        // Returns null once WAIT_MAX_MS passes with no change, whereas vCenter's WaitForUpdates
        // waits until a change arrives. The version argument is never read: each filter's sent map
        // decides what is new, so two calls with the same version do not replay the same changes.
        long deadline = System.currentTimeMillis() + WAIT_MAX_MS;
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
                wait(Math.min(left, 1000));
            } catch (InterruptedException e) {
                return null;
            }
        }
    }

    // ------------------------------------------------------------------ performance

    record Counter(int key, String group, String name) {}

    static final List<Counter> COUNTERS = List.of(new Counter(2, "cpu", "usage"), new Counter(6, "cpu", "usagemhz"),
            new Counter(24, "mem", "usage"), new Counter(125, "disk", "usage"), new Counter(143, "net", "usage"));

    static Obj counterInfo(Counter c) {
        return o("PerfCounterInfo", "key", c.key(), "nameInfo", o("ElementDescription", "key", c.name()),
                "groupInfo", o("ElementDescription", "key", c.group()), "rollupType", en("PerfSummaryType", "average"));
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
        } else {
            Host h = (Host) e;
            if (!h.connected) return 0;
            mhz = h.cpuUsed() * wave;
            cap = h.cores * (double) h.cpuMhz;
            memPct = h.memUsed() * slow / h.memMB;
            io = 100 + h.vms().stream().filter(VM::on).mapToInt(v -> v.hostMem).sum() / 64.0;
        }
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
        Integer max = q.integer("maxSample");
        // Time range and interval are ignored. An unset or non-positive maxSample gives 10
        // samples, and 500 gives 360, always counted from index 0. vCenter returns the samples of
        // the asked range with a sampleInfo of timestamps, which these metrics lack.
        int n = max == null || max <= 0 ? 10 : Math.min(max, 360);
        List<Integer> keys = new ArrayList<>();
        for (X id : q.all("metricId")) keys.add(Integer.parseInt(id.t("counterId").trim()));
        List<Obj> series = new ArrayList<>();
        for (int key : keys) {
            if (COUNTERS.stream().noneMatch(c -> c.key() == key)) continue;
            List<Long> values = new ArrayList<>();
            for (int i = 0; i < n; i++) values.add(sample(e, key, i));
            series.add(o("PerfMetricIntSeries", "id", o("PerfMetricId", "counterId", key, "instance", ""),
                    "value", arr("long", values)));
        }
        return o("PerfEntityMetric", "entity", e.mor(), "value", arr("PerfMetricIntSeries", series));
    }

    // ------------------------------------------------------------------ dispatch

    private <T> T as(MO me, Class<T> k, String method) throws Fault {
        if (k.isInstance(me)) return k.cast(me);
        throw notAvailable(me, method);
    }

    /** A new history collector, unless the session already keeps as many of its type as it may. */
    private Mor collector(Session s, String type, X filter) throws Fault {
        if (objectsOf(Collector.class).stream().filter(k -> k.owner == s && k.type.equals(type)).count() >= COLLECTORS_PER_SESSION)
            throw fault("InvalidState", "The session already keeps " + COLLECTORS_PER_SESSION + " collectors of type " + type + ".");
        return new Collector(type, filter, s).mor();
    }

    private Object dispatch(Session s, String m, X c) throws Fault {
        MO me = lookup(c.mor("_this"));
        if (!s.auth && !OPEN_METHODS.contains(m))
            throw fault("NotAuthenticated", "The session is not authenticated.", "object", me.mor(), "privilegeId", "System.View");
        switch (m) {
            case "RetrieveServiceContent": return serviceContent();
            case "CurrentTime": return Instant.now();
            case "Login": return login(s, c);
            case "Logout": {
                // The session stays in the map, only unauthenticated, and its history collectors
                // stay too; vCenter ends the session and drops its session-bound objects. A new
                // Login on the same cookie therefore still counts the old collectors against
                // COLLECTORS_PER_SESSION.
                s.auth = false;
                s.filters.forEach(f -> objects.remove(f.id));
                s.filters.clear();
                event("UserLogoutSessionEvent", "User " + s.userName + "@" + s.ip + " logged out (user agent: " + s.agent + ")", null);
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
            case "WaitForUpdates": return waitForUpdates(s);
            // Only entity and refreshRate are sent; vCenter also always gives the currentSupported
            // and summarySupported flags.
            case "QueryPerfProviderSummary": return o("PerfProviderSummary", "entity", lookup(c.mor("entity")).mor(), "refreshRate", 20);
            case "QueryPerf": {
                List<Obj> out = new ArrayList<>();
                for (X q : c.all("querySpec")) out.add(queryPerf(q));
                return arr("PerfEntityMetric", out);
            }
            case "CreateCollectorForEvents": return collector(s, "EventHistoryCollector", c.c("filter"));
            case "CreateCollectorForTasks": return collector(s, "TaskHistoryCollector", c.c("filter"));
            case "SetCollectorPageSize": as(me, Collector.class, m).pageSize = Math.max(0, c.integer("maxCount")); return null;
            case "DestroyCollector": objects.remove(as(me, Collector.class, m).id); return null;
            case "AcknowledgeAlarm": return acknowledge(c);
            case "QueryVMotionCompatibility": return vmotionCompatibility(c);
            default: break;
        }
        if (me instanceof VM vm) return vmCall(vm, m, c);
        if (me instanceof Snap snap) return snapshotCall(snap, m);
        if (me instanceof Host host) return hostCall(host, m);
        throw notAvailable(me, m);
    }

    private Object login(Session s, X c) throws Fault {
        String u = c.t("userName"), pw = c.t("password");
        if (!user.equals(u) || !password.equals(pw))
            throw fault("InvalidLogin", "Cannot complete login due to an incorrect user name or password.");
        s.auth = true;
        s.userName = u;
        event("UserLoginSessionEvent", "User " + u + "@" + s.ip + " logged in as " + s.agent, null);
        // The session leaves out loginTime, locale and messageLocale, which vCenter fills.
        return o("UserSession", "key", s.key, "userName", u, "fullName", u, "lastActiveTime", Instant.now(),
                "extensionSession", false, "ipAddress", s.ip, "userAgent", s.agent);
    }

    private Object acknowledge(X c) throws Fault {
        MO alarm = lookup(c.mor("alarm")), entity = lookup(c.mor("entity"));
        for (AState a : alarmStates) {
            if (a.alarm == alarm && a.entity == entity && !a.acknowledged) {
                a.acknowledged = true;
                event("AlarmAcknowledgedEvent", "Acknowledged alarm '" + alarm.name + "' on " + entity.name, entity);
            }
        }
        return null;
    }

    private Object vmotionCompatibility(X c) throws Fault {
        VM vm = as(lookup(c.mor("vm")), VM.class, "QueryVMotionCompatibility");
        List<String> asked = c.texts("compatibility");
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
        vm.powerState = state;
        event(eventType, where(vm) + " is " + verb, vm);
    }

    /** A power task; it fails unless the VM is in a state the target can be reached from. */
    private Mor powerTask(VM vm, String m, String label, String target, String eventType, String verb) {
        return task(vm, m, label + " virtual machine", () -> {
            needConnected(vm.host);
            boolean allowed = target.equals("poweredOn") ? !vm.on()
                    : target.equals("poweredOff") ? !"poweredOff".equals(vm.powerState) : vm.on();
            if (!allowed) throw powerFault(target, vm.powerState);
            setPower(vm, target, eventType, verb);
            return null;
        });
    }

    private Object vmCall(VM vm, String m, X c) throws Fault {
        switch (m) {
            case "PowerOnVM_Task":
                return powerTask(vm, m, "Power On", "poweredOn", "VmPoweredOnEvent", "powered on");
            case "PowerOffVM_Task":
                return powerTask(vm, m, "Power Off", "poweredOff", "VmPoweredOffEvent", "powered off");
            case "SuspendVM_Task":
                return powerTask(vm, m, "Suspend", "suspended", "VmSuspendedEvent", "suspended");
            case "RebootGuest": case "ShutdownGuest": case "StandbyGuest": {
                needConnected(vm.host);
                if (!vm.on()) throw powerFault("poweredOn", vm.powerState);
                if (!vm.toolsRunning())
                    throw fault("ToolsUnavailable", "Cannot complete operation because VMware Tools is not running in this virtual machine.");
                if (m.equals("RebootGuest")) {
                    event("VmGuestRebootEvent", "Guest OS reboot for " + where(vm), vm);
                } else if (m.equals("ShutdownGuest")) {
                    // The power state changes at once here; vCenter's ShutdownGuest and
                    // StandbyGuest return once the request reaches the guest, and the VM's state
                    // changes later.
                    vm.powerState = "poweredOff";
                    event("VmGuestShutdownEvent", "Guest OS shut down for " + where(vm), vm);
                } else {
                    vm.powerState = "suspended";
                    event("VmGuestStandbyEvent", "Guest OS standby for " + where(vm), vm);
                }
                return null;
            }
            case "ReconfigVM_Task": {
                X spec = c.c("spec");
                return task(vm, m, "Reconfigure virtual machine", () -> reconfigure(vm, spec));
            }
            case "CreateSnapshot_Task": {
                String name = c.t("name"), description = c.t("description");
                boolean memory = c.bool("memory", false);
                return task(vm, m, "Create virtual machine snapshot", () -> {
                    needConnected(vm.host);
                    if (name == null || name.isBlank()) throw invalidArgument("name");
                    String state = vm.on() && !memory ? "poweredOff" : vm.powerState;
                    Snap snap = new Snap(vm, vm.current, name, description, state, Instant.now());
                    vm.current = snap;
                    return snap.mor();
                });
            }
            case "RemoveAllSnapshots_Task":
                return task(vm, m, "Remove all snapshots", () -> {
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
                return task(vm, m, "Clone virtual machine", () -> cloneVm(vm, folder, name));
            }
            case "MigrateVM_Task": {
                Mor pool = c.mor("pool"), host = c.mor("host");
                String state = c.t("state");
                return task(vm, m, "Migrate virtual machine", () -> migrate(vm, pool, host, state));
            }
            case "CreateScreenshot_Task":
                return task(vm, m, "Create virtual machine screenshot", () -> screenshot(vm));
            default:
                throw notAvailable(vm, m);
        }
    }

    private Object reconfigure(VM vm, X spec) throws Fault {
        needConnected(vm.host);
        if (spec == null) throw invalidArgument("spec");
        // Only extraConfig is applied; other spec fields such as numCPUs or memoryMB are ignored
        // here, though vCenter applies them.
        for (X ov : spec.all("extraConfig")) {
            String key = ov.t("key"), value = ov.t("value");
            if (key == null || key.isBlank()) throw invalidArgument("extraConfig.key");
            if (value == null || value.isEmpty()) vm.extra.remove(key.trim());
            else vm.extra.put(key.trim(), value);
        }
        event("VmReconfiguredEvent", "Reconfigured " + where(vm), vm);
        return null;
    }

    private Object cloneVm(VM src, Mor folderRef, String name) throws Fault {
        needConnected(src.host);
        if (name == null || name.isBlank()) throw invalidArgument("name");
        // Names are checked across all VMs here; vCenter requires a name to be unique only within
        // the target folder.
        for (VM v : objectsOf(VM.class))
            if (v.name.equals(name)) throw fault("DuplicateName", "The name '" + name + "' already exists.", "name", name, "object", v.mor());
        Folder folder = folderRef == null ? dc.vmFolder : as(lookup(folderRef), Folder.class, "CloneVM_Task");
        VM vm = new VM(name);
        dc.vmFolder.children.remove(vm);
        folder.children.add(vm);
        vm.parent = folder;
        vm.host = src.host;
        vm.pool = src.host.cr.pool;
        vm.ds = src.ds;
        vm.guestName = src.guestName;
        vm.cpus = src.cpus;
        vm.memMB = src.memMB;
        vm.cpuMhz = src.cpuMhz;
        vm.guestMem = src.guestMem;
        vm.hostMem = src.hostMem;
        vm.tools = src.tools;
        vm.toolsVersion = src.toolsVersion;
        vm.extra.putAll(src.extra);
        // The clone spec is not read, so the clone is always powered off and always takes the
        // source's host, pool and datastore; vCenter follows the spec's location and powerOn.
        vm.powerState = "poweredOff";
        event("VmClonedEvent", "Clone of " + src.name + " completed", vm);
        return vm.mor();
    }

    private Object migrate(VM vm, Mor poolRef, Mor hostRef, String state) throws Fault {
        // Both pool and host must be given, because a null reference faults with
        // ManagedObjectNotFound; vCenter keeps the VM's current pool when pool is unset. The
        // priority argument is not read.
        Host target = as(lookup(hostRef), Host.class, "MigrateVM_Task");
        Pool pool = as(lookup(poolRef), Pool.class, "MigrateVM_Task");
        needConnected(vm.host);
        needConnected(target);
        if (state != null && !state.isBlank() && !state.trim().equals(vm.powerState)) throw powerFault(state.trim(), vm.powerState);
        if (target.maintenance)
            throw fault("InvalidState", "The operation is not allowed in the current state: the target host is in maintenance mode.");
        Host source = vm.host;
        vm.host = target;
        vm.pool = pool;
        event("VmMigratedEvent", "Migration of virtual machine " + vm.name + " from " + source.name + ", " + vm.ds.name + " to "
                + target.name + ", " + vm.ds.name + " completed", vm);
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

    private Object snapshotCall(Snap snap, String m) throws Fault {
        VM vm = snap.vm;
        switch (m) {
            case "RevertToSnapshot_Task":
                return task(vm, m, "Revert snapshot", () -> {
                    if (!objects.containsKey(snap.id)) throw notFound(snap.mor());
                    needConnected(vm.host);
                    vm.current = snap;
                    vm.powerState = snap.state;
                    return null;
                });
            case "RemoveSnapshot_Task":
                return task(vm, m, "Remove snapshot", () -> {
                    if (!objects.containsKey(snap.id)) throw notFound(snap.mor());
                    needConnected(vm.host);
                    // removeChildren is not read: children always move up into the removed
                    // snapshot's place, which vCenter does only when removeChildren is false. For
                    // example, removing B from A→B→{C,D} leaves A→{C,D}, with C and D at B's
                    // index.
                    List<Snap> siblings = snap.siblings();
                    int at = siblings.indexOf(snap);
                    siblings.remove(snap);
                    objects.remove(snap.id);
                    for (Snap child : snap.children) child.parentSnap = snap.parentSnap;
                    siblings.addAll(at, snap.children);
                    if (vm.current == snap) vm.current = snap.parentSnap;
                    return null;
                });
            default:
                throw notAvailable(snap, m);
        }
    }

    private Object hostCall(Host h, String m) throws Fault {
        String in = "Host " + h.name + " in " + dc.name;
        switch (m) {
            case "EnterMaintenanceMode_Task": case "ExitMaintenanceMode_Task": {
                boolean enter = m.startsWith("Enter");
                String what = enter ? "enter" : "exit";
                return task(h, m, capitalize(what) + " maintenance mode", () -> {
                    needConnected(h);
                    if (h.maintenance == enter) throw fault("InvalidState", "The operation is not allowed in the current state: the host is "
                            + (enter ? "already" : "not") + " in maintenance mode.");
                    // The host enters at once, even with powered-on VMs; vCenter's task waits
                    // until those VMs are powered off or moved away.
                    h.maintenance = enter;
                    event(enter ? "EnteredMaintenanceModeEvent" : "ExitMaintenanceModeEvent", in + " has " + what + "ed maintenance mode", h);
                    return null;
                });
            }
            case "RebootHost_Task":
                return task(h, m, "Reboot host", () -> {
                    // The force argument is not read and maintenance mode is not required, whereas
                    // vCenter refuses without force unless the host is in maintenance mode; the
                    // host also stays connected throughout.
                    needConnected(h);
                    for (VM vm : h.vms()) if (vm.on()) setPower(vm, "poweredOff", "VmPoweredOffEvent", "powered off");
                    event("HostShutdownEvent", in + " is rebooting", h);
                    return null;
                });
            case "DisconnectHost_Task":
                return task(h, m, "Disconnect host", () -> {
                    if (h.connected) {
                        h.connected = false;
                        event("HostDisconnectedEvent", "Disconnected from " + h.name + " in " + dc.name + ". Reason: User requested disconnect", h);
                    }
                    return null;
                });
            case "ReconnectHost_Task":
                return task(h, m, "Reconnect host", () -> {
                    h.connected = true;
                    event("HostConnectedEvent", "Connected to " + h.name + " in " + dc.name, h);
                    return null;
                });
            default:
                throw notAvailable(h, m);
        }
    }
}
