/*
 * Stand-in for the score upload server, a game's server that is not rebuilt here. It answers
 * GET /weiqi/upload.jsp?score=S&mobileid=ID with one line of UTF-8 text made from the score and id
 * it received, and keeps nothing. It is not part of the MIDlet suite.
 * Run: java stubs/UploadServer.java [port] (port 8080 when none is given), and start the game with
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port> so the game's requests reach it.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class UploadServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/weiqi/upload.jsp", exchange -> {
            String score = "", id = "";
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                int eq = pair.indexOf('=');
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                if (pair.startsWith("score=")) {
                    score = value;
                } else if (pair.startsWith("mobileid=")) {
                    id = value;
                }
            }
            byte[] reply = ("\u624b\u673a" + id + "\u7684\u5f97\u5206" + score + "\u5df2\u4e0a\u4f20\n")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }
}
