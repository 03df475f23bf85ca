/*
 * Stand-in for the web server's HTTP requests and responses: a request that answers from the method,
 * path, parameters and body it is given, and a response that keeps its status, headers and what is
 * written to it. Methods not named here answer null, 0 or false.
 */
package org.ellaria.stubs;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

/**
 * Builds the request and response as dynamic proxies that answer from plain maps and fields, so
 * paths, cookies, headers and encoding behave unlike a servlet container in the places noted
 * below.
 */
public final class StandInHttp {

    private StandInHttp() {
    }

    public static HttpServletRequest request(String method, String path, Map<String, String> params, String body) {
        Map<String, Object> attributes = new HashMap<>();
        byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
        return (HttpServletRequest) Proxy.newProxyInstance(StandInHttp.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, call, args) -> {
                    switch (call.getName()) {
                    case "getMethod": return method;
                    // Each gives the whole path, where a container splits the request URI between
                    // servlet path and path info.
                    case "getRequestURI": case "getServletPath": case "getPathInfo": return path;
                    case "getRequestURL": return new StringBuffer("http://localhost" + path);
                    case "getContextPath": return "";
                    case "getQueryString": return query(params);
                    case "getParameter": return params.get((String) args[0]);
                    case "getParameterValues": return params.containsKey(args[0]) ? new String[] {params.get(args[0])} : null;
                    case "getParameterNames": return Collections.enumeration(params.keySet());
                    case "getParameterMap": {
                        Map<String, String[]> map = new LinkedHashMap<>();
                        params.forEach((key, value) -> map.put(key, new String[] {value}));
                        return map;
                    }
                    case "getAttribute": return attributes.get((String) args[0]);
                    case "setAttribute": attributes.put((String) args[0], args[1]); return null;
                    case "removeAttribute": attributes.remove((String) args[0]); return null;
                    case "getAttributeNames": return Collections.enumeration(attributes.keySet());
                    case "getHeaderNames": return Collections.emptyEnumeration();
                    case "getHeaders": return Collections.emptyEnumeration();
                    // An empty array, where the servlet API gives null when no cookies came.
                    case "getCookies": return new javax.servlet.http.Cookie[0];
                    case "getRemoteUser": return AuthenticatedUserThreadLocal.get() == null ? null : AuthenticatedUserThreadLocal.get().getName();
                    case "getCharacterEncoding": return "UTF-8";
                    case "getContentType": return body == null ? null : "application/json";
                    case "getContentLength": return bytes.length;
                    case "getReader": return new BufferedReader(new StringReader(new String(bytes, StandardCharsets.UTF_8)));
                    case "getInputStream": return inputStream(bytes);
                    case "getScheme": return "http";
                    case "getServerName": case "getRemoteAddr": case "getRemoteHost": return "localhost";
                    case "getServerPort": return 8090;
                    case "getIntHeader": return -1;
                    case "getDateHeader": return -1L;
                    case "toString": return method + " " + path;
                    case "hashCode": return System.identityHashCode(proxy);
                    case "equals": return proxy == args[0];
                    default: return defaultValue(call.getReturnType());
                    }
                });
    }

    private static String query(Map<String, String> params) {
        StringBuilder query = new StringBuilder();
        params.forEach((key, value) -> query.append(query.length() == 0 ? "" : "&").append(key).append('=')
                .append(java.net.URLEncoder.encode(value, StandardCharsets.UTF_8)));
        return query.length() == 0 ? null : query.toString();
    }

    private static ServletInputStream inputStream(byte[] bytes) {
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        return new ServletInputStream() {
            public int read() {
                return in.read();
            }

            public boolean isFinished() {
                return in.available() == 0;
            }

            public boolean isReady() {
                return true;
            }

            public void setReadListener(ReadListener listener) {
            }
        };
    }

    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class) {
            return false;
        }
        if (type == int.class || type == long.class || type == short.class || type == byte.class) {
            return type == long.class ? (Object) 0L : (Object) 0;
        }
        return null;
    }

    /** What a servlet or action wrote back. */
    public static class Response {

        private final ByteArrayOutputStream body = new ByteArrayOutputStream();
        private final PrintWriter writer = new PrintWriter(body, true, StandardCharsets.UTF_8);
        private final Map<String, String> headers = new LinkedHashMap<>();
        private int status = 200;
        private String contentType;

        public int getStatus() {
            return status;
        }

        public String getContentType() {
            return contentType;
        }

        public Map<String, String> getHeaders() {
            return headers;
        }

        public byte[] getBytes() {
            writer.flush();
            return body.toByteArray();
        }

        public String getText() {
            return new String(getBytes(), StandardCharsets.UTF_8);
        }

        public HttpServletResponse asServletResponse() {
            ServletOutputStream out = new ServletOutputStream() {
                public void write(int b) {
                    body.write(b);
                }

                public boolean isReady() {
                    return true;
                }

                public void setWriteListener(WriteListener listener) {
                }
            };
            return (HttpServletResponse) Proxy.newProxyInstance(StandInHttp.class.getClassLoader(), new Class<?>[] {HttpServletResponse.class},
                    (proxy, call, args) -> {
                        switch (call.getName()) {
                        case "getWriter": return writer;
                        case "getOutputStream": return out;
                        case "setStatus": status = (Integer) args[0]; return null;
                        case "getStatus": return status;
                        // Writes the message into the body and leaves the response uncommitted,
                        // where a container commits it and usually serves its own error page.
                        case "sendError":
                            status = (Integer) args[0];
                            if (args.length > 1) {
                                writer.print(args[1]);
                            }
                            return null;
                        case "sendRedirect": status = 302; headers.put("Location", (String) args[0]); return null;
                        case "setContentType": contentType = (String) args[0]; return null;
                        case "getContentType": return contentType;
                        // addHeader replaces the earlier value, where the servlet API keeps both;
                        // setIntHeader and setDateHeader reach the default and are dropped.
                        case "setHeader": case "addHeader": headers.put((String) args[0], String.valueOf(args[1])); return null;
                        case "getHeader": return headers.get((String) args[0]);
                        // Fixed, even after setCharacterEncoding, which reaches the default and is
                        // ignored.
                        case "getCharacterEncoding": return "UTF-8";
                        case "toString": return "response " + status;
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                        default: return defaultValue(call.getReturnType());
                        }
                    });
        }
    }
}
