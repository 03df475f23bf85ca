/*
 * Static helpers with no shared state: quoting and CSV field writing, URL and HTML encoding, query
 * strings, request type and parameter handling, download of a URL to a file, lenient number
 * parsing and date formatting. Any order of calls works. getRequestType turns user text into a
 * RequestType. getPostData and getRequestParameters take that type and split one parameter string
 * between a POST body and a map of query values. generateParameterString builds such a string from
 * a map.
 */
package org.ellaria.common.cli;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper.RequestType;

/**
 * Static helpers for quoting, encoding, URL and request building used across the client.
 */
public class CliUtils {

    /**
     * No instances: every member is static.
     */
    private CliUtils() {
    }

    /** 'value' style quoting used in messages. */
    public static String quoteString(String value) {
        // A null value gives two quotes with nothing between, ''.
        return "'" + (value == null ? "" : value) + "'";
    }

    /** "value" style quoting used in CSV and in action lines; inner double quotes are doubled. */
    public static String doubleQuoteString(String value) {
        // For a"b the result is "a""b"; null gives "".
        return '"' + (value == null ? "" : value.replace("\"", "\"\"")) + '"';
    }

    public static void appendDoubleQuoteString(StringBuilder builder, Object value) {
        // Any object is written by its toString; null gives an empty quoted field.
        builder.append(doubleQuoteString(value == null ? "" : value.toString()));
    }

    public static void appendDoubleQuoteStringWithComma(StringBuilder builder, Object value) {
        appendDoubleQuoteString(builder, value);
        // The comma comes after the field, so the caller writes the last field of a row without
        // this method.
        builder.append(',');
    }

    /** Appends count empty CSV fields, each preceded by a comma. */
    public static void appendEmptyFields(StringBuilder builder, int count) {
        // A count of zero or below appends nothing; a count of 2 appends ,"","".
        for (int i = 0; i < count; i++) {
            builder.append(",\"\"");
        }
    }

    public static String getYesNo(boolean value) {
        return value ? "Yes" : "No";
    }

    public static String endWithPeriod(String message) {
        // A null message stays null; Done becomes Done. and Done. is left as it is.
        return message == null || message.endsWith(".") ? message : message + ".";
    }

    public static String listToSeparatedString(Collection<String> list) {
        return listToSeparatedString(list, ",");
    }

    public static String listToSeparatedString(Collection<String> list, String separator) {
        // A null collection gives an empty string, as an empty one does.
        return list == null ? "" : String.join(separator, list);
    }

    /** 'a','b' style list, as CQL takes in "label in (...)". */
    public static String listToSeparatedStringSingleQuoted(Collection<String> list, String separator) {
        StringBuilder builder = new StringBuilder();
        // The list and its entries must not be null. The separator goes only between entries, and
        // an inner single quote is escaped with a backslash, so it's gives 'it\'s'.
        for (String entry : list) {
            builder.append(builder.length() == 0 ? "" : separator).append('\'').append(entry.replace("'", "\\'")).append('\'');
        }
        return builder.toString();
    }

    /** Turns the two characters \n in an option value into a new line. */
    public static String convertNewLine(String value) {
        return value == null ? null : value.replace("\\n", "\n");
    }

    public static String hidePassword(String value) {
        // Masks what follows a password key, in any case, up to the next &, double quote or comma:
        // user=a&password=x1&y=2 becomes user=a&password=*****&y=2, and in JSON "password":"x1"
        // becomes "password":"*****", because the run of ", = and : stays in the kept group.
        return value == null ? null : value.replaceAll("(?i)(password[\"=:]+)[^&\",]*", "$1*****");
    }

    public static String encode(String value) {
        try {
            // Null is encoded as an empty string; spaces come out as + and other reserved
            // characters as %XX of their UTF-8 bytes.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /** Like encode, but a plus sign comes out as %20 so that servers don't read it as a space. */
    public static String encodeHandlePlus(String value) {
        // URLEncoder has already turned a literal plus into %2B, so only the + standing for spaces
        // change: a b+c becomes a%20b%2Bc.
        return encode(value).replace("+", "%20");
    }

    public static String htmlEncode(String value) {
        // Ampersands go first, so the & of the entities added after them is not escaped again;
        // single quotes are left as they are.
        return value == null ? null : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static String htmlDecode(String value) {
        // &amp; is replaced last, so &amp;lt; decodes once to the text &lt; and not on to <.
        return value == null ? null : value.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    }

    public static String xmlDecodeAmpersand(String value) {
        return value == null ? null : value.replace("&amp;", "&");
    }

    public static String escapeRegex(String value) {
        return Pattern.quote(value);
    }

    public static String escapeRegexReplacement(String value) {
        // Escapes $ and \ so replaceAll inserts the value literally rather than reading group
        // references.
        return Matcher.quoteReplacement(value);
    }

    public static String stripQuotes(String value, char quote) {
        // The length check keeps a lone quote character from counting as both ends; a value quoted
        // at one end only is returned unchanged.
        if (value != null && value.length() >= 2 && value.charAt(0) == quote && value.charAt(value.length() - 1) == quote) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    public static byte[] hexStringToByteArray(String hex) {
        // Two hex digits make one byte, so 0aff gives {10, -1}; a trailing odd digit is dropped,
        // and a pair that is not hex throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static void validateEncoding(String encoding) throws CliClient.ClientException {
        // A blank encoding passes; a non-blank one must be a charset this JVM supports.
        if (StringUtils.isNotBlank(encoding) && !Charset.isSupported(encoding)) {
            throw new CliClient.ParameterClientException("Encoding " + quoteString(encoding) + " is not supported.");
        }
    }

    /** a=1&b=2 from a map, values URL encoded when asked. */
    public static String generateParameterString(Map<String, String> parameters, boolean encode) {
        StringBuilder builder = new StringBuilder();
        if (parameters != null) {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                // Only values are encoded, keys are written as they are, pairs follow the map's
                // iteration order, and a null map gives an empty string.
                builder.append(builder.length() == 0 ? "" : "&").append(entry.getKey()).append('=')
                        .append(encode ? encode(entry.getValue()) : entry.getValue());
            }
        }
        return builder.toString();
    }

    /** a=1&b=2 from a map, values URL encoded in the encoding given (UTF-8 when blank). */
    public static String generateParameterString(Map<String, String> parameters, String encoding) {
        StringBuilder builder = new StringBuilder();
        if (parameters != null) {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                try {
                    // Separator, key and = are appended before URLEncoder runs, so when the
                    // encoding is unsupported the catch adds only the raw value and the pair still
                    // reads key=value. A null value is encoded as empty.
                    builder.append(builder.length() == 0 ? "" : "&").append(entry.getKey()).append('=')
                            .append(URLEncoder.encode(StringUtils.defaultString(entry.getValue()), StringUtils.defaultIfBlank(encoding, "UTF-8")));
                } catch (UnsupportedEncodingException e) {
                    builder.append(entry.getValue());
                }
            }
        }
        return builder.toString();
    }

    public static String concatenateUrlSegments(String first, String second) {
        // When either side is null or empty, the two are joined with no slash added, null read as
        // empty.
        if (StringUtils.isEmpty(first) || StringUtils.isEmpty(second)) {
            return StringUtils.defaultString(first) + StringUtils.defaultString(second);
        }
        return StringUtils.removeEnd(first, "/") + "/" + StringUtils.removeStart(second, "/");
    }

    /** Blank is GET. */
    public static RequestType getRequestType(String type) throws CliClient.ClientException {
        if (StringUtils.isBlank(type)) {
            return RequestType.GET;
        }
        try {
            // Surrounding spaces and case are ignored, so " post" gives POST; a name the enum
            // lacks becomes a ParameterClientException.
            return RequestType.valueOf(type.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new CliClient.ParameterClientException("Invalid request type: " + quoteString(type) + ". Valid types: GET, POST, PUT, DELETE.");
        }
    }

    /** A POST carries its parameters in the body; other types carry them in the query. */
    public static String getPostData(RequestType type, String parameters) {
        // For POST the whole string is the body and getRequestParameters returns an empty map; for
        // other types the body is null and the string goes into that map.
        return type == RequestType.POST ? parameters : null;
    }

    public static Map<String, String> getRequestParameters(RequestType type, String parameters) {
        Map<String, String> map = new LinkedHashMap<>();
        if (type != RequestType.POST && StringUtils.isNotBlank(parameters)) {
            // Pairs split at the first =, so a=1&b&c=x=y gives a:1, b:"" and c:x=y. Values are not
            // URL decoded, and a repeated key keeps its last value at its first position.
            for (String pair : parameters.split("&")) {
                int pos = pair.indexOf('=');
                map.put(pos < 0 ? pair : pair.substring(0, pos), pos < 0 ? "" : pair.substring(pos + 1));
            }
        }
        return map;
    }

    /**
     * Downloads a URL into a file with the client's credentials. The target is the file itself or,
     * for a directory, the file name within it.
     */
    public static File copyUrlToFile(CliClient client, String url, File target, String fileName, String encoding)
            throws CliClient.ClientException {
        return copyUrlToFile(true, client, url, target, fileName, encoding);
    }

    public static File copyUrlToFile(boolean useAuthorization, CliClient client, String url, File target, String fileName,
            String encoding) throws CliClient.ClientException {
        // A directory target with a file name gets the file inside it; otherwise the target itself
        // is written, replacing its content.
        File file = target.isDirectory() && fileName != null ? new File(target, fileName) : target;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Only AbstractRemoteClient instances supply a user and password; for other clients,
            // or when useAuthorization is false, the request goes without credentials.
            if (useAuthorization && client instanceof AbstractRemoteClient) {
                AbstractRemoteClient remote = (AbstractRemoteClient) client;
                // HTTP Basic authentication: user:password as UTF-8 bytes, Base64 encoded.
                connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                        (remote.getUser() + ":" + remote.getPasswordNoException()).getBytes(StandardCharsets.UTF_8)));
            }
            // A code of 400 or more is reported with the code in the message before any body is
            // read.
            if (connection.getResponseCode() >= 400) {
                throw new CliClient.ClientException("Could not get " + url + ". Response code: " + connection.getResponseCode());
            }
            // Try-with-resources closes both streams even when the copy fails part way.
            try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(file)) {
                in.transferTo(out);
            }
        } catch (IOException e) {
            // Any I/O failure, from a malformed URL to a failed write, is rethrown naming both the
            // URL and the file.
            throw new CliClient.ClientException("Could not copy " + url + " to " + file + ". Error: " + e.toString());
        }
        return file;
    }

    public static long getLong(String value, long defaultValue) {
        // Null or blank reads as empty and gives defaultValue, as does text that is no long: " 42
        // " gives 42, 4x gives defaultValue.
        return NumberUtils.toLong(StringUtils.trimToEmpty(value), defaultValue);
    }

    public static Long getLong(String value, Long defaultValue) {
        // isDigits accepts only the digits 0 to 9, so -5 or 1.0 gives defaultValue. A digit string
        // beyond Long.MAX_VALUE passes the check, and Long.valueOf then throws
        // NumberFormatException.
        return NumberUtils.isDigits(StringUtils.trimToEmpty(value)) ? Long.valueOf(value.trim()) : defaultValue;
    }

    public static Integer getInteger(String value, Integer defaultValue) {
        // isCreatable also accepts forms such as 1.5, 1e3 or 0x10 that toInt cannot parse; those
        // give 0, not defaultValue, as does a value outside the int range.
        return NumberUtils.isCreatable(StringUtils.trimToEmpty(value)) ? Integer.valueOf(NumberUtils.toInt(value.trim())) : defaultValue;
    }

    public static void sleep(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the interrupt flag, so it is set again for code
            // up the stack; the sleep ends early.
            Thread.currentThread().interrupt();
        }
    }

    public static boolean isWindows() {
        // A missing os.name property reads as empty and gives false.
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    public static void debugStackTrace() {
        new Exception("debug").printStackTrace();
    }

    public static String getCalendarAsString(Calendar calendar, String pattern) {
        // A new SimpleDateFormat on each call, as that class is not thread-safe; it uses the
        // default locale and time zone.
        return calendar == null ? "" : new SimpleDateFormat(pattern).format(calendar.getTime());
    }

    public static String getDateAsString(Date date, String pattern) {
        return date == null ? "" : new SimpleDateFormat(pattern).format(date);
    }
}
