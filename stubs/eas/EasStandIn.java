// Stand-in of the EAS server. EAS is a whole ERP and is not rebuilt here: this plain replacement, a
// JDK HttpServer on loopback, takes the SOAP calls the task facade makes, keeps what it is sent in
// memory, answers from that, and prints each call it takes.
package eas;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class EasStandIn {

    private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** The arguments of each dealTaskResult call: job JSON, handler JSON, pass flag, opinion, write-back JSON. */
    public final List<List<String>> dealtTasks = new CopyOnWriteArrayList<>();

    public final Map<String, byte[]> attachments = new ConcurrentHashMap<>();

    /** The EAS person of each assignment whose performer was changed. */
    public final Map<String, String> performers = new ConcurrentHashMap<>();

    private final Set<String> sessions = ConcurrentHashMap.newKeySet();

    private final String user;

    private final String password;

    private final HttpServer server;

    private record Opinion(String handler, String isPass, String opinion) {
    }

    public EasStandIn(int port, String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ormrpc/services/", this::handle);
        server.start();
    }

    /** Arguments: port, user, password. */
    public static void main(String[] args) throws IOException {
        EasStandIn eas = new EasStandIn(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("EAS stand-in listening on port " + eas.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document request = factory.newDocumentBuilder().parse(exchange.getRequestBody());
            Element operation = children(request.getElementsByTagNameNS(SOAP_ENV, "Body").item(0)).get(0);
            List<String> args = new ArrayList<>();
            children(operation).forEach(arg -> args.add(text(arg)));
            String path = exchange.getRequestURI().getPath();
            String call = path.substring(path.lastIndexOf('/') + 1) + "." + operation.getLocalName();
            System.out.println("EAS stand-in: " + call + " " + args);
            Element session = (Element) request.getElementsByTagNameNS("*", "SessionId").item(0);
            body = returnElement(operation.getLocalName(), call(call, args, session == null ? null : text(session)));
        } catch (Exception e) {
            status = 500;
            body = "<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
                    + "</faultstring></soapenv:Fault>";
        }
        byte[] response = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + SOAP_ENV
                + "\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"" + XSI + "\"><soapenv:Body>" + body
                + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, response.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response);
        }
    }

    private Object call(String call, List<String> args, String session) throws IOException {
        if (call.equals("EASLogin.login")) {
            if (!user.equals(args.get(0)) || !password.equals(args.get(1))) {
                return "";
            }
            String sessionId = UUID.randomUUID().toString();
            sessions.add(sessionId);
            return sessionId;
        }
        if (!sessions.contains(session)) {
            throw new IllegalStateException("not logged in: session " + session);
        }
        switch (call) {
            case "WSIntegrateBillFacade.dealTaskResult":
                MAPPER.readTree(args.get(1));
                dealtTasks.add(args);
                return null;
            case "WSIntegrateBillFacade.getApprove":
                List<Opinion> opinions = new ArrayList<>();
                for (List<String> dealt : dealtTasks) {
                    if (args.get(0).equals(MAPPER.readTree(dealt.get(4)).path("billId").asText(null))) {
                        opinions.add(new Opinion(MAPPER.readTree(dealt.get(1)).path("id").asText(), dealt.get(2), dealt.get(3)));
                    }
                }
                return MAPPER.writeValueAsString(opinions);
            case "WSIntegrateBillFacade.getAttachmentSize":
                byte[] content = attachments.get(args.get(0));
                return content == null ? null : Integer.toString(content.length);
            case "WSIntegrateBillFacade.addAttachment":
                attachments.put(args.get(1), Base64.getMimeDecoder().decode(args.get(3)));
                return null;
            case "WSIntegrateBillFacade.deleteAttachment":
                attachments.remove(args.get(1));
                return null;
            case "WSIntegrateBillFacade.getAttachment":
                if (!attachments.containsKey(args.get(0))) {
                    throw new IllegalArgumentException("no attachment " + args.get(0));
                }
                return attachments.get(args.get(0));
            case "MultiapproveOpertationWebService.updateAssignmentPerformer":
                performers.put(args.get(2), args.get(3));
                return null;
            default:
                throw new IllegalArgumentException("unknown call " + call);
        }
    }

    private static String returnElement(String operation, Object value) {
        String content = value instanceof byte[] ? Base64.getEncoder().encodeToString((byte[]) value) : (String) value;
        String type = value instanceof byte[] ? "xsd:base64Binary" : "xsd:string";
        return "<ns1:" + operation + "Response soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:ns1=\"urn:eas\"><"
                + operation + "Return " + (value == null ? "xsi:nil=\"true\"/>" : "xsi:type=\"" + type + "\">" + escape(content)
                + "</" + operation + "Return>") + "</ns1:" + operation + "Response>";
    }

    private static String text(Element element) {
        return "true".equals(element.getAttributeNS(XSI, "nil")) ? null : element.getTextContent();
    }

    private static List<Element> children(Node parent) {
        List<Element> children = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                children.add((Element) node);
            }
        }
        return children;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
