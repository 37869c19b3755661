// Stand-in for the CAS sign-in server: a plain HTTPS server on this machine, not a sign-in service.
// It asks for a user name only (no password), issues one-time service tickets for it and answers
// ticket validation in the CAS 2.0 XML form. Start: java stubs.CasServer PORT KEYSTORE [PASSWORD]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CasServer {
    /** Ticket to {service, user}; a ticket is taken out when it is validated, so it serves once. */
    private final Map<String, String[]> tickets = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        HttpsServer server = start(Integer.parseInt(args[0]), args[1], args.length > 2 ? args[2] : "changeit");
        System.out.println("CAS stand-in at https://localhost:" + server.getAddress().getPort() + "/cas");
    }

    public static HttpsServer start(int port, String keystore, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keystore)) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        CasServer cas = new CasServer();
        server.createContext("/cas/login", cas::login);
        server.createContext("/cas/proxyValidate", cas::validate);
        // Logout only answers a fixed page and ends nothing, since no sign-in session is kept
        // here; a CAS server ends its single sign-on session on logout.
        server.createContext("/cas/logout", exchange -> reply(exchange, 200, "text/html",
                "<html><body>You are logged out.</body></html>"));
        server.start();
        return server;
    }

    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String service = query.get("service");
        String user = query.get("username");
        if (service != null && user != null && !user.isEmpty()) {
            String ticket = "ST-" + UUID.randomUUID();
            // Tickets stay valid until validated, with no time limit, unlike CAS, which expires
            // unused service tickets.
            tickets.put(ticket, new String[] {service, user});
            redirect(exchange, service + (service.contains("?") ? "&" : "?") + "ticket=" + ticket);
        } else if (service != null && "true".equals(query.get("gateway"))) {
            redirect(exchange, service);
        } else {
            reply(exchange, 200, "text/html", "<html><body><form action=\"login\">"
                    + "<input type=\"hidden\" name=\"service\" value=\"" + escape(service) + "\"/>"
                    + "User name <input name=\"username\"/> <input type=\"submit\" value=\"Sign in\"/>"
                    + "</form></body></html>");
        }
    }

    private void validate(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String ticket = query.get("ticket");
        String[] issued = ticket == null ? null : tickets.remove(ticket);
        String answer = issued != null && issued[0].equals(query.get("service"))
                ? "<cas:authenticationSuccess><cas:user>" + escape(issued[1]) + "</cas:user></cas:authenticationSuccess>"
                : "<cas:authenticationFailure code=\"INVALID_TICKET\">Ticket " + escape(ticket)
                        + " not recognized</cas:authenticationFailure>";
        reply(exchange, 200, "text/xml", "<cas:serviceResponse>" + answer + "</cas:serviceResponse>");
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
