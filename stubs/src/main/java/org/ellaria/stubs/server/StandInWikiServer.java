// Stands in for the wiki server that the command-line client (003_cli) drives over HTTP: REST under
// /rest/api, action URLs and JSON-RPC under /rpc/json-rpc. Bound to localhost, basic
// authentication, state in memory. Each area of the server is one Area class registered here.
package org.ellaria.stubs.server;

import java.io.IOException;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StandInWikiServer {

    private static final Logger log = LoggerFactory.getLogger(StandInWikiServer.class);

    /** One area of the server: answers the requests it knows and returns false for the others. */
    public interface Area {
        boolean handle(Request request) throws IOException;
    }

    private final WikiStore store = new WikiStore();
    private final RpcArea rpc = new RpcArea();
    private final LongTaskArea longTasks = new LongTaskArea(store);
    private final List<Area> areas = new ArrayList<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /**
     * Sessions and their websudo confirmation last until this server stops, whereas the real
     * server lets both lapse after a time without activity.
     */
    private final Set<String> webSudoSessions = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    public StandInWikiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        addArea(rpc);
        addArea(new SystemArea(this));
        addArea(new SpaceArea(store, rpc, longTasks));
        addArea(new CommentArea(store));
        AttachmentArea attachments = new AttachmentArea(store);
        addArea(attachments);
        addArea(new ContentArea(store, rpc, attachments, longTasks));
        addArea(new LabelArea(store, rpc));
        addArea(longTasks);
        addArea(new ExportArea(this));
        addArea(new QuestionArea(store));
        addArea(new UserArea(this));
        addArea(new PermissionArea(this));
        addArea(new WatchArea(this));
        addArea(new ShortcutArea(store));
    }

    public void addArea(Area area) {
        areas.add(area);
    }

    public WikiStore getStore() {
        return store;
    }

    public RpcArea getRpc() {
        return rpc;
    }

    public LongTaskArea getLongTasks() {
        return longTasks;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public StandInWikiServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** Checks the basic authentication or the session cookie, then hands the request to the areas. */
    private void serve(HttpExchange exchange) throws IOException {
        try {
            Request request = new Request(exchange, store.getBaseUrl(getPort()));
            String user = authenticate(exchange, request);
            if (user == null) {
                request.error(401, "Login failed: user or password not valid.");
                return;
            }
            request.setUser(store.getUser(user));
            log.debug("{} {} by {}", request.getMethod(), request.getPath(), user);
            for (Area area : areas) {
                if (area.handle(request)) {
                    return;
                }
            }
            request.error(404, "No resource at " + request.getPath());
        } catch (RuntimeException e) {
            log.warn("Request failed", e);
            new Request(exchange, "").error(500, e.toString());
        } finally {
            exchange.close();
        }
    }

    /** Marks the session of the request as confirmed by the user's password again (websudo). */
    public void setWebSudo(Request request) {
        webSudoSessions.add(request.getSession());
    }

    /** Administration pages need a session confirmed by websudo. */
    public boolean hasWebSudo(Request request) {
        return webSudoSessions.contains(request.getSession());
    }

    /**
     * The user of the request, or null; a good basic authentication starts a session unless the
     * request's session cookie is already one of that user.
     */
    private String authenticate(HttpExchange exchange, Request request) {
        String session = null;
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("JSESSIONID") && sessions.containsKey(pair[1])) {
                    session = pair[1];
                }
            }
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Basic ")) {
            String pair = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
            int pos = pair.indexOf(':');
            String user = pos < 0 ? pair : pair.substring(0, pos);
            if (pos < 0 || !store.checkPassword(user, pair.substring(pos + 1))) {
                return null;
            }
            if (session == null || !user.equals(sessions.get(session))) {
                session = UUID.randomUUID().toString();
                sessions.put(session, user);
                exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/; HttpOnly");
            }
        }
        request.setSession(session);
        return session == null ? null : sessions.get(session);
    }

    /** StandInWikiServer PORT [user:password ...]: without users, admin:admin is the one user. */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("Usage: StandInWikiServer PORT [user:password ...]");
            System.exit(2);
        }
        StandInWikiServer server = new StandInWikiServer(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split(":", 2);
            server.getStore().addUser(pair[0], pair.length > 1 ? pair[1] : "");
        }
        if (args.length < 2) {
            server.getStore().addUser("admin", "admin");
        }
        server.start();
        System.out.println("Stand-in wiki server at http://localhost:" + server.getPort());
    }
}
