// Stands in for the wiki server's system services for the command-line client: what the server
// is (getServerInfo), the websudo confirmation of an administrator's password, which the
// administration pages (/admin/...) need first, and the search index queue flush.
package org.ellaria.stubs.server;

import java.io.IOException;

import org.json.simple.JSONObject;

public class SystemArea implements StandInWikiServer.Area {

    public static final String VERSION = "7.19.0";

    private final StandInWikiServer server;

    @SuppressWarnings("unchecked")
    public SystemArea(StandInWikiServer server) {
        this.server = server;
        server.getRpc().register("confluenceservice-v2/getServerInfo", (request, args) -> {
            String[] parts = VERSION.split("\\.");
            JSONObject json = new JSONObject();
            json.put("baseUrl", request.getBaseUrl());
            // The build number and version are fixed here, whereas a real server reports the ones
            // it runs.
            json.put("buildId", "8804");
            json.put("majorVersion", parts[0]);
            json.put("minorVersion", parts[1]);
            json.put("patchLevel", parts[2]);
            return json;
        });
    }

    @Override
    public boolean handle(Request request) throws IOException {
        if (request.getPath().equals("/doauthenticate.action")) {
            // the password must be the signed-in user's own
            if (server.getStore().checkPassword(request.getUser().name, request.parameter("password", ""))) {
                server.setWebSudo(request);
                request.html("<html><body>Administration</body></html>");
            } else {
                request.html("<html><body><form class=\"websudo\">Password</form></body></html>");
            }
            return true;
        }
        if (request.getPath().startsWith("/admin/") && !server.hasWebSudo(request)) {
            request.error(403, "Administrator access needs the password confirmed again (websudo) first.");
            return true;
        }
        if (request.getPath().equals("/admin/flushindexqueue.action")) {
            // the stand-in's index is never behind, so flushing its queue changes nothing
            request.html("<html><body>Index queue flushed.</body></html>");
            return true;
        }
        return false;
    }
}
