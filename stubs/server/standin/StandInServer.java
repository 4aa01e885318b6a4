/*
 * Stand-in for the company's web-service server that the app's jobs end at (the SOAP
 * "insert_query" services under AppState.wsUrl). It is NOT the real service. It is a small local
 * replacement for development and tests, written only from the app's own request and parse code.
 * It listens on 127.0.0.1 only, keeps what it receives in memory, and answers from a plain XML
 * data file of clients (see clients.xml next to this file). It sends no canned replies: every
 * answer is computed from that data, its stored state and the request.
 *
 * Run:   java stubs/server/standin/StandInServer.java <port> <data file>
 *        then point the app at it with pref BaseURL = "http://127.0.0.1:<port>" (or AppState.wsUrl).
 * Tests: StandInServer s = StandInServer.start(0, Path.of("stubs/server/standin/clients.xml"));
 *        AppState.wsUrl = s.wsUrl();  ...  s.events(); s.stop();
 *
 * Services (POST <anything>/<file>.php, SOAP 1.1 envelope, fields picked out by tag name; a body
 * that is not well-formed XML gets status 500):
 *   oRegistrationWS, oAuthenticationWS, oGetDeviceOrdersWS, oControlWS, oTransmitTriggerWS,
 *   MyLocationWS, oGetClientLinkWS.
 * Pages: POST/GET /forms/<name> (web-prompt form), GET /preprinted/<name> (generated form image),
 *   GET /web/<name> (tiny HTML page), GET /stored (what it stored, as plain text).
 * Authentication always sends the full configuration, whatever AppConfigVer the app reports.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class StandInServer {

    /** nusoap-style reply wrapper. WebPromptFunctions strips these two literals byte for byte. */
    static final String ENVELOPE_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\"><SOAP-ENV:Body><ns1:insert_queryResponse xmlns:ns1=\"http://www.fieldtrack.example/ws/\"><return xsi:type=\"xsd:string\">";
    static final String ENVELOPE_TAIL = "</return></ns1:insert_queryResponse></SOAP-ENV:Body></SOAP-ENV:Envelope>";

    // Wire order of the attribute fields of a data-file item (prompt groups follow).
    static final String[] EVENT_FIELDS = {"EventName", "wsEvent", "AppProcedure", "EventIcon",
            "EventBtnBkgroundClr", "EventBtnTxtClr", "BarcodeType"};
    static final String[] DOC_FIELDS = {"DocName", "DocType", "ImageLo", "PrePrinted"};
    static final String[] FORM_FIELDS = {"AppProcedure", "wsEvent", "BarcodeType", "BarcodeMask"};

    // Request fields per service, in the order the app sends them.
    static final String[] REGISTRATION = {"ClientId", "CallerId", "DeviceIMEI", "FirstName", "LastName",
            "MI", "Email", "DeviceType", "AppType", "AppVer", "Resolution", "Language", "TrustToken"};
    static final String[] AUTHENTICATION = {"ClientId", "DeviceIMEI", "AppConfigVer", "AppType", "AppVer",
            "Resolution", "Language", "TrustToken"};
    static final String[] ORDERS = {"ClientId", "DeviceIMEI"};
    static final String[] CONTROL = {"ClientId", "OrderId", "CallerId", "DeviceIMEI", "TimeStamp", "Lat",
            "Long", "Event", "DeviceImageType", "DocImage", "SignImage", "Name", "DocData", "DocRating",
            "Comments", "BarcodeValue", "OBD2", "AppField1Data", "AppField2Data", "AppField3Data",
            "AppField4Data", "AppField5Data", "AppField6Data", "AppField7Data", "AppField8Data"};
    static final String[] TRIGGER = {"ClientId", "DeviceIMEI", "OrderId", "BarcodeValue", "AppField1",
            "AppField2", "AppField3", "AppField4", "AppField5", "AppField6", "AppField7", "AppField8", "DocTotal"};
    static final String[] LOCATION = {"ClientId", "CallerId", "DeviceIMEI", "Lat", "Long"};
    static final String[] ADVERT = {"IdShipper", "Resolution", "lat", "lon", "Language"};
    static final String[] FORM_REQUEST = {"ClientId", "OrderId", "CallerId", "DeviceIMEI", "Lat", "Long",
            "Event", "Language", "AppField1Data", "AppField2Data", "AppField3Data", "AppField4Data",
            "AppField5Data", "AppField6Data", "AppField7Data", "AppField8Data"};
    static final String[] DEVICE = {"ClientId", "DeviceIMEI", "CallerId", "FirstName", "LastName", "MI",
            "Email", "TrustToken"};

    /** One client of the data file. Every item is a list of {tag, value} pairs in wire order. */
    static final class Client {
        final List<String[]> profile = new ArrayList<>();
        final List<List<String[]>> docs = new ArrayList<>();
        final List<List<String[]>> events = new ArrayList<>();
        String advert; // "<Base64 image>,<link>", or null for no advert
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final String host;
    private final Map<String, Client> clients = new LinkedHashMap<>();
    private final Map<String, List<String[]>> forms = new HashMap<>();
    private final Set<String> preprinted = new HashSet<>();
    private final byte[] formImage;

    // Stored state; every access holds the lock of this object.
    private final Map<String, Map<String, String>> devices = new LinkedHashMap<>();
    private final List<Map<String, String>> registrations = new ArrayList<>();
    private final List<Map<String, String>> authentications = new ArrayList<>();
    private final List<Map<String, String>> events = new ArrayList<>();
    private final List<byte[]> docImages = new ArrayList<>();
    private final List<byte[]> signImages = new ArrayList<>();
    private final List<Map<String, String>> triggers = new ArrayList<>();
    private final List<Map<String, String>> locations = new ArrayList<>();
    private final List<Map<String, String>> formRequests = new ArrayList<>();

    // ---------------------------------------------------------------- start, stop, Java API

    /** Starts a stand-in on 127.0.0.1:port (0 = any free port) serving the clients of dataFile. */
    public static StandInServer start(int port, Path dataFile) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        try {
            return new StandInServer(http, dataFile);
        } catch (IOException | RuntimeException e) {
            http.stop(0);
            throw e;
        }
    }

    private StandInServer(HttpServer http, Path dataFile) throws IOException {
        this.http = http;
        this.host = "127.0.0.1:" + http.getAddress().getPort();
        load(dataFile);
        formImage = drawForm();
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/server/standin/StandInServer.java <port> <data file>");
            System.exit(2);
        }
        StandInServer s = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Stand-in server (not the real service) on " + s.baseUrl()
                + "  clients " + s.clients.keySet() + "  app pref BaseURL=" + s.baseUrl()
                + "  stored records: GET " + s.baseUrl() + "/stored");
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
    }

    public int port() { return http.getAddress().getPort(); }
    /** "http://127.0.0.1:port": what {base} in the data file becomes. */
    public String baseUrl() { return "http://" + host; }
    /** The value for AppState.wsUrl (pref BaseURL "http://127.0.0.1:port" gives the same). */
    public String wsUrl() { return baseUrl() + "/ws/"; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public synchronized List<Map<String, String>> registrations() { return copy(registrations); }
    public synchronized List<Map<String, String>> authentications() { return copy(authentications); }
    /** oControlWS events. DocImage/SignImage are replaced by DocImageBytes/SignImageBytes (decoded length) and *Format. */
    public synchronized List<Map<String, String>> events() { return copy(events); }
    public synchronized List<Map<String, String>> triggers() { return copy(triggers); }
    public synchronized List<Map<String, String>> locations() { return copy(locations); }
    public synchronized List<Map<String, String>> formRequests() { return copy(formRequests); }
    /** Decoded DocImage of events().get(index); empty when none was sent, null when it was not Base64. */
    public synchronized byte[] docImage(int index) { return docImages.get(index); }
    public synchronized byte[] signImage(int index) { return signImages.get(index); }

    /** Marks a registered device active or inactive (inactive ones get &lt;active&gt;0 on authentication). */
    public synchronized void setActive(String clientId, String imei, boolean active) {
        Map<String, String> d = devices.get(clientId + "\n" + imei);
        if (d == null) throw new IllegalArgumentException("no device " + clientId + "/" + imei);
        d.put("Active", active ? "1" : "0");
    }

    /** Forgets every stored request (devices stay). */
    public synchronized void clearStored() {
        for (List<?> l : List.of(registrations, authentications, events, docImages, signImages, triggers,
                locations, formRequests)) l.clear();
    }

    private static List<Map<String, String>> copy(Iterable<Map<String, String>> records) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> r : records) out.add(new LinkedHashMap<>(r));
        return out;
    }

    // ---------------------------------------------------------------- data file

    private void load(Path file) throws IOException {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile()).getDocumentElement();
        } catch (Exception e) {
            throw new IOException("cannot read data file " + file + ": " + e, e);
        }
        Map<String, String> images = new HashMap<>();
        for (Element e : children(root, "Image")) images.put(e.getAttribute("name"), e.getTextContent().replaceAll("\\s", ""));
        for (Element c : children(root, "Client")) {
            Client client = new Client();
            for (Element p : children(c, "Profile"))
                for (Element e : children(p, null)) add(client.profile, e.getTagName(), e.getTextContent().trim());
            for (Element d : children(c, "Doc")) client.docs.add(item(d, DOC_FIELDS, images, true));
            for (Element ev : children(c, "Event")) client.events.add(item(ev, EVENT_FIELDS, images, true));
            if (client.events.size() > 49 || client.docs.size() > 49)
                throw new IllegalArgumentException("client " + c.getAttribute("id") + ": the app keeps at most 49 docs/events");
            for (Element f : children(c, "Form"))
                if (forms.put(f.getAttribute("name"), item(f, FORM_FIELDS, images, false)) != null)
                    throw new IllegalArgumentException("form " + f.getAttribute("name") + " defined twice");
            for (Element a : children(c, "Advert")) {
                String link = a.getAttribute("link");
                if (!images.containsKey(a.getAttribute("image")) || link.matches(".*[\\s,<>&].*"))
                    throw new IllegalArgumentException("advert needs a known image and a link without spaces , < > &");
                client.advert = images.get(a.getAttribute("image")) + "," + link;
            }
            for (List<String[]> doc : client.docs)
                for (String[] f : doc)
                    if (f[0].equals("PrePrinted") && f[1].startsWith("{base}")) preprinted.add(f[1].substring(6));
            clients.put(c.getAttribute("id"), client);
        }
    }

    /** Attribute fields in wire order, then the prompt groups (config: all three non-empty). */
    private static List<String[]> item(Element e, String[] fields, Map<String, String> images, boolean config) {
        List<String[]> out = new ArrayList<>();
        for (String f : fields) {
            String v = e.getAttribute(f);
            add(out, f, f.equals("EventIcon") ? images.getOrDefault(v, v) : v);
        }
        List<Element> prompts = children(e, "Prompt");
        String what = e.getTagName() + " " + e.getAttribute(fields[0]);
        if (prompts.size() > 5) throw new IllegalArgumentException("more than 5 prompts in " + what);
        for (Element p : prompts) {
            String prompt = p.getAttribute("Prompt"), text = p.getAttribute("PromptText"), mask = p.getAttribute("PromptMask");
            if (prompt.isEmpty() || config && (text.isEmpty() || mask.isEmpty()))
                throw new IllegalArgumentException("incomplete prompt in " + what
                        + " (empty Prompt/PromptText/PromptMask elements would shift the app's indexes)");
            out.add(new String[]{"Prompt", prompt});
            add(out, "PromptText", text);
            out.add(new String[]{"PromptMask", mask}); // a form always carries PromptMask
        }
        return out;
    }

    /** Leaves empty values out: an empty element gives the app's parser no text, only a shift. */
    private static void add(List<String[]> out, String tag, String value) {
        if (value.isEmpty()) return;
        if (tag.matches("ImageHi|ImageLo") && !value.matches("\\d+"))
            throw new IllegalArgumentException(tag + " must be a whole number: " + value);
        out.add(new String[]{tag, value});
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> out = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && (tag == null || ((Element) n).getTagName().equals(tag))) out.add((Element) n);
        return out;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean post = x.getRequestMethod().equals("POST");
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (path.equals("/stored")) {
                send(x, 200, "text/plain; charset=utf-8", stored());
            } else if (name.endsWith(".php") && post && !wellFormed(body)) {
                // A SOAP service parses the request first: one that is not well-formed XML gets no answer.
                System.out.println("[stand-in] rejected a request that is not well-formed XML: " + path);
                send(x, 500, "text/plain", "request is not well-formed XML: " + path);
            } else if (name.endsWith(".php")) {
                String payload = post ? soap(name, body) : null;
                if (payload == null) send(x, post ? 404 : 405, "text/plain", "no such service: " + path);
                else send(x, 200, "text/xml; charset=utf-8", ENVELOPE_HEAD + payload + ENVELOPE_TAIL);
            } else if (path.startsWith("/forms/") && forms.containsKey(name)) {
                Map<String, String> f = pick(body, FORM_REQUEST);
                f.put("Form", name);
                store(formRequests, "form", f);
                // WebPromptFunctions strips the wrapper and turns only &lt; &gt; back into markup.
                String inner = "<Root>" + fields(forms.get(name)) + "</Root>";
                send(x, 200, "text/xml; charset=utf-8",
                        ENVELOPE_HEAD + inner.replace("<", "&lt;").replace(">", "&gt;") + ENVELOPE_TAIL);
            } else if (path.startsWith("/preprinted/") && preprinted.contains(path)) {
                send(x, 200, "image/jpeg", formImage);
            } else if (path.startsWith("/web/") && !name.isEmpty()) {
                send(x, 200, "text/html; charset=utf-8", page(name, x.getRequestURI().getRawQuery()));
            } else {
                send(x, 404, "text/plain", "not found: " + path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(x, 500, "text/plain", e.toString());
        } finally {
            x.close();
        }
    }

    private static void send(HttpExchange x, int status, String type, String body) throws IOException {
        send(x, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) x.getResponseBody().write(body);
    }

    /** The escaped reply payload of one service, or null for an unknown one. */
    private String soap(String service, String body) {
        switch (service) {
            case "oRegistrationWS.php": return escape(register(pick(body, REGISTRATION)));
            case "oAuthenticationWS.php": return escape(authenticate(pick(body, AUTHENTICATION)));
            case "oGetDeviceOrdersWS.php": return escape(orders(pick(body, ORDERS)));
            case "oControlWS.php": return control(pick(body, CONTROL));
            case "oTransmitTriggerWS.php": return escape(trigger(pick(body, TRIGGER)));
            case "MyLocationWS.php":
                store(locations, "location", pick(body, LOCATION));
                return "0";
            case "oGetClientLinkWS.php": {
                Client c = clients.get(pick(body, ADVERT).getOrDefault("IdShipper", ""));
                return c == null || c.advert == null ? "" : c.advert.replace("{base}", baseUrl());
            }
            default: return null;
        }
    }

    // ---------------------------------------------------------------- services

    private synchronized String register(Map<String, String> f) {
        String id = f.getOrDefault("ClientId", ""), imei = f.getOrDefault("DeviceIMEI", "");
        Client c = clients.get(id);
        String reply;
        if (c == null) reply = error("Unknown client id " + id);
        else if (imei.isBlank()) reply = error("No device id was sent");
        else {
            Map<String, String> d = new LinkedHashMap<>();
            for (String k : DEVICE) d.put(k, f.getOrDefault(k, ""));
            d.put("Active", "1");
            devices.put(id + "\n" + imei, d);
            reply = configuration(c, false);
        }
        f.put("Result", reply.contains("<error>") ? "error" : "registered");
        store(registrations, "registration", f);
        return reply;
    }

    private synchronized String authenticate(Map<String, String> f) {
        String id = f.getOrDefault("ClientId", ""), imei = f.getOrDefault("DeviceIMEI", "");
        Client c = clients.get(id);
        Map<String, String> d = devices.get(id + "\n" + imei);
        String reply, result;
        if (c == null) { reply = error("Unknown client id " + id); result = "error"; }
        else if (d == null) { reply = error("This device is not registered for " + id); result = "error"; }
        else {
            d.put("TrustToken", f.getOrDefault("TrustToken", ""));
            boolean active = d.get("Active").equals("1");
            reply = active ? configuration(c, true) : "<Root><active>0</active></Root>";
            result = active ? "configuration" : "inactive";
        }
        f.put("Result", result);
        store(authentications, "authentication", f);
        return reply;
    }

    private String orders(Map<String, String> f) {
        Client c = clients.get(f.getOrDefault("ClientId", ""));
        if (c == null) return error("Unknown client id " + f.getOrDefault("ClientId", ""));
        List<String[]> appFields = new ArrayList<>();
        for (String[] p : c.profile) if (p[0].matches("AppField[1-8](mask|Text)?")) appFields.add(p);
        return "<Root>" + fields(appFields) + "</Root>";
    }

    private synchronized String control(Map<String, String> f) {
        if (f.getOrDefault("ClientId", "").isBlank() || f.getOrDefault("Event", "").isBlank()) {
            System.out.println("[stand-in] rejected event without ClientId or Event: " + f.keySet());
            return "1";
        }
        byte[] doc = decode(f.remove("DocImage")), sign = decode(f.remove("SignImage"));
        describe(f, "DocImage", doc);
        describe(f, "SignImage", sign);
        docImages.add(doc);
        signImages.add(sign);
        store(events, "event", f);
        return "0";
    }

    private synchronized String trigger(Map<String, String> f) {
        int n = 0;
        for (Map<String, String> e : events)
            if (!e.get("DocImageBytes").equals("0") && e.getOrDefault("OrderId", "").equals(f.getOrDefault("OrderId", ""))
                    && e.get("ClientId").equals(f.getOrDefault("ClientId", ""))) n++;
        f.put("Transmitting", Integer.toString(n));
        store(triggers, "trigger", f);
        return "<documentSend><transmitting>" + n + "</transmitting></documentSend>";
    }

    /** Profile, then DocumentSummary and EventSummary, as AppState's pull parsers read them. */
    private String configuration(Client c, boolean authentication) {
        StringBuilder sb = new StringBuilder("<Root>");
        if (authentication) sb.append("<active>1</active>");
        sb.append(fields(c.profile)).append("<DocumentSummary>");
        for (List<String[]> d : c.docs) sb.append("<DocDetails>").append(fields(d)).append("</DocDetails>");
        sb.append("</DocumentSummary><EventSummary>");
        for (List<String[]> e : c.events) sb.append("<EventDetails>").append(fields(e)).append("</EventDetails>");
        return sb.append("</EventSummary></Root>").toString();
    }

    private static String error(String text) {
        return "<Root><error>" + text(text) + "</error></Root>";
    }

    private synchronized void store(List<Map<String, String>> list, String kind, Map<String, String> record) {
        list.add(record);
        System.out.println("[stand-in] stored " + kind + " #" + (list.size() - 1) + " " + line(record));
    }

    // ---------------------------------------------------------------- XML in and out

    /** Picks each named field out of a request, tolerant of prefixes and namespaces. Missing ones are left out. */
    static Map<String, String> pick(String body, String... names) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String n : names) {
            Matcher open = Pattern.compile("<(?:[\\w.-]+:)?" + n + "(?:\\s[^>]*?)?(/?)>").matcher(body);
            if (!open.find()) continue;
            if (open.group(1).equals("/")) { out.put(n, ""); continue; }
            Matcher close = Pattern.compile("</(?:[\\w.-]+:)?" + n + "\\s*>").matcher(body);
            out.put(n, close.find(open.end()) ? unescape(body.substring(open.end(), close.start())) : "");
        }
        return out;
    }

    /** Undoes TextUtils.htmlEncode (AppState, ClearQueue3, WebPromptFunctions). */
    static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
    }

    /** Whether a request body parses as XML. */
    static boolean wellFormed(String body) {
        try {
            javax.xml.parsers.DocumentBuilder parser = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            parser.setErrorHandler(new org.xml.sax.helpers.DefaultHandler()); // no messages on stderr
            parser.parse(new org.xml.sax.InputSource(new java.io.StringReader(body)));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Inner XML with no whitespace between tags. */
    private String fields(List<String[]> pairs) {
        StringBuilder sb = new StringBuilder();
        for (String[] p : pairs) {
            String v = p[1].replace("{base}", baseUrl()).replace("{host}", host);
            sb.append('<').append(p[0]).append('>').append(text(v)).append("</").append(p[0]).append('>');
        }
        return sb.toString();
    }

    /** Text of an inner element. &lt; and &gt; are numeric so that WebPrompt's blanket unescape leaves them alone. */
    static String text(String s) {
        return s.replace("&", "&amp;").replace("<", "&#60;").replace(">", "&#62;");
    }

    /** The inner XML as the text of &lt;return&gt;. */
    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static byte[] decode(String base64) {
        if (base64 == null || base64.isBlank() || base64.trim().equals("null")) return new byte[0];
        try {
            return Base64.getMimeDecoder().decode(base64.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static void describe(Map<String, String> f, String field, byte[] b) {
        f.put(field + "Bytes", b == null ? "invalid" : Integer.toString(b.length));
        String format = b == null || b.length < 4 ? "none"
                : (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8 ? "jpeg"
                : (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G' ? "png" : "other";
        f.put(field + "Format", format);
    }

    // ---------------------------------------------------------------- pages

    /** A pre-printed form drawn at start-up: a white page with a frame, ruled lines and a signature box. */
    private static byte[] drawForm() throws IOException {
        BufferedImage im = new BufferedImage(480, 640, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 480, 640);
        g.setColor(Color.BLACK);
        g.setStroke(new BasicStroke(3));
        g.drawRect(20, 20, 440, 600);
        g.fillRect(40, 40, 220, 20);
        g.setStroke(new BasicStroke(1));
        for (int y = 100; y <= 460; y += 40) g.drawLine(40, y, 440, y);
        g.drawLine(200, 100, 200, 460);
        g.drawRect(260, 500, 180, 90);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(im, "jpg", out);
        return out.toByteArray();
    }

    /** A tiny page naming itself and the query it was opened with (WebLink sends Base64 values). */
    private static String page(String name, String query) {
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><title>" + html(name)
                + "</title></head><body><h1>" + html(name) + "</h1><p>Stand-in page (not the real service).</p><ul>");
        if (query != null)
            for (String kv : query.split("&")) {
                String[] p = kv.split("=", 2);
                String v = p.length > 1 ? p[1] : "";
                try {
                    v = new String(Base64.getMimeDecoder().decode(v.replace("%0A", "").replace("%3D", "=")), StandardCharsets.UTF_8);
                } catch (IllegalArgumentException e) { /* not Base64: show as sent */ }
                sb.append("<li>").append(html(p[0])).append(" = ").append(html(v)).append("</li>");
            }
        return sb.append("</ul></body></html>").toString();
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------- /stored

    private synchronized String stored() {
        StringBuilder sb = new StringBuilder("Stand-in server (not the real service) on " + baseUrl() + "\n");
        Map<String, List<Map<String, String>>> all = new LinkedHashMap<>();
        all.put("devices", new ArrayList<>(devices.values()));
        all.put("registrations", registrations);
        all.put("authentications", authentications);
        all.put("events", events);
        all.put("triggers", triggers);
        all.put("locations", locations);
        all.put("formRequests", formRequests);
        for (Map.Entry<String, List<Map<String, String>>> e : all.entrySet()) {
            sb.append(e.getKey()).append(" (").append(e.getValue().size()).append(")\n");
            for (int i = 0; i < e.getValue().size(); i++)
                sb.append("  #").append(i).append(' ').append(line(e.getValue().get(i))).append('\n');
        }
        return sb.toString();
    }

    private static String line(Map<String, String> record) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : record.entrySet()) {
            String v = e.getValue().replaceAll("\\s+", " ");
            sb.append(e.getKey()).append('=').append(v.length() > 60 ? v.substring(0, 60) + "..." : v).append(' ');
        }
        return sb.toString().trim();
    }
}
