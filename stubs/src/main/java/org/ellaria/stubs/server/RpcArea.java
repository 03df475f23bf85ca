// Stands in for the wiki server's JSON-RPC services (/rpc/json-rpc/SERVICE/METHOD, the arguments
// a JSON array in the body). Areas register the methods they answer; a failure answers
// {"error":{"message":...}}.
package org.ellaria.stubs.server;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class RpcArea implements StandInWikiServer.Area {

    /** A remote procedure: its answer is a map, list, string, number or boolean. */
    public interface Method {
        Object call(Request request, JSONArray args) throws RpcException;
    }

    /** The error a procedure answers with. */
    public static class RpcException extends Exception {
        private static final long serialVersionUID = 1L;

        public RpcException(String message) {
            super(message);
        }
    }

    private final Map<String, Method> methods = new HashMap<>();

    /** Registers a method under SERVICE/METHOD, e.g. confluenceservice-v2/getServerInfo. */
    public void register(String serviceAndMethod, Method method) {
        methods.put(serviceAndMethod, method);
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean handle(Request request) throws IOException {
        if (!request.is("POST", "/rpc/json-rpc/[^/]+/[^/]+")) {
            return false;
        }
        Method method = methods.get(request.segment(2) + "/" + request.segment(3));
        if (method == null) {
            request.error(404, "No method " + request.segment(3));
            return true;
        }
        Object body = request.getJsonBody();
        try {
            request.json(200, method.call(request, body instanceof JSONArray ? (JSONArray) body : new JSONArray()));
        } catch (RpcException | RuntimeException e) {
            JSONObject error = new JSONObject();
            error.put("message", e.getMessage());
            JSONObject json = new JSONObject();
            json.put("error", error);
            request.json(200, json);
        }
        return true;
    }

    /** The argument at the index as text. */
    public static String arg(JSONArray args, int index) throws RpcException {
        if (index >= args.size()) {
            throw new RpcException("Missing argument " + (index + 1));
        }
        return String.valueOf(args.get(index));
    }
}
