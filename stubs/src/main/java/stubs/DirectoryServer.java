// Stand-in for the directory's name list CGI (/cgi-prot/short_numlist): a plain HTTP server on this
// machine that serves the name list file it is given when the request's Basic credentials match the
// ones it is given, and answers 401 otherwise.
// Start: java stubs.DirectoryServer PORT NAME_LIST_FILE USER:PASSWORD
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

public class DirectoryServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]), args[2]);
        System.out.println("Directory stand-in at http://localhost:" + server.getAddress().getPort() + "/cgi-prot/short_numlist");
    }

    public static HttpServer start(int port, Path nameList, String credentials) throws IOException {
        String expected = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/cgi-prot/short_numlist", exchange -> {
            if (expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                CasServer.reply(exchange, 200, "text/plain", Files.readString(nameList));
            } else {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"directory\"");
                CasServer.reply(exchange, 401, "text/plain", "Unauthorized");
            }
        });
        server.start();
        return server;
    }
}
