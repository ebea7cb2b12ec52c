/*
 * Stand-in for the server that the request queue sends to, for the tests: on the JDK's own HTTP
 * server, on a free loopback port. POST /auth with the right app_id and app_secret gives a new
 * token, else 401. Any other path wants "Authorization: Bearer <token>" with a token it issued,
 * else 401; /events then answers 200 with the request's body turned back to front, and other
 * paths 404. expireTokens() forgets every token issued.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ServerStub {
    private final String _appId;
    private final String _appSecret;
    private final Set<String> _tokens = ConcurrentHashMap.newKeySet();
    private HttpServer _server;

    public ServerStub(String appId, String appSecret) {
        _appId = appId;
        _appSecret = appSecret;
    }

    /**
     * @return the server's URL
     */
    public String start() throws IOException {
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        _server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
                String body = scanner.hasNext() ? scanner.next() : "";
                String path = exchange.getRequestURI().getPath();
                if (path.equals("/auth")) {
                    if (Arrays.asList(body.split("&")).containsAll(Arrays.asList("app_id=" + URLEncoder.encode(_appId, "UTF-8"),
                            "app_secret=" + URLEncoder.encode(_appSecret, "UTF-8")))) {
                        String token = UUID.randomUUID().toString();
                        _tokens.add(token);
                        answer(exchange, 200, token);
                    } else {
                        answer(exchange, 401, "wrong app id or secret");
                    }
                } else if (!_tokens.contains(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replace("Bearer ", ""))) {
                    answer(exchange, 401, "no valid token");
                } else if (path.equals("/events")) {
                    answer(exchange, 200, new StringBuilder(body).reverse().toString());
                } else {
                    answer(exchange, 404, "no such path " + path);
                }
            }
        });
        _server.start();
        return "http://127.0.0.1:" + _server.getAddress().getPort();
    }

    public void expireTokens() {
        _tokens.clear();
    }

    public void stop() {
        _server.stop(0);
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
