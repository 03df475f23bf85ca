package org.ellaria.common.cli;

import java.io.File;
import java.util.Map;

import javax.activation.MimetypesFileTypeMap;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * Multipart bodies for uploads and the mime type of files.
 */
public class HttpUtilities {

    private HttpUtilities() {
    }

    /** The mime type the file's name suggests, or the default when it suggests only octet-stream. */
    public static String getMimeType(File file, String defaultType) {
        String type = new MimetypesFileTypeMap().getContentType(file);
        // The map answers octet-stream for names it does not know, so only then is the default
        // used. A null default keeps octet-stream.
        return "application/octet-stream".equals(type) && defaultType != null ? defaultType : type;
    }

    /** A multipart body with the field's data taken from the text, or else from the file, plus the parameters. */
    public static HttpEntity getPostDataEntity(String field, String data, File file, ContentType contentType, String name,
            Map<String, String> parameters, CliClient client) {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        // Text wins over the file when both are given. With no text, the file must not be null.
        if (data != null) {
            // Text whose content type names no charset is sent as UTF-8.
            builder.addBinaryBody(field, data.getBytes(contentType.getCharset() == null ? java.nio.charset.StandardCharsets.UTF_8
                    : contentType.getCharset()), contentType, name);
        } else {
            // The file part is named after the file unless a name is given.
            builder.addBinaryBody(field, file, contentType, name == null ? file.getName() : name);
        }
        return addParameters(builder, parameters);
    }

    public static HttpEntity getPostDataEntity(String field, byte[] data, ContentType contentType, String name,
            Map<String, String> parameters, CliClient client) {
        return addParameters(MultipartEntityBuilder.create().addBinaryBody(field, data, contentType, name), parameters);
    }

    protected static HttpEntity addParameters(MultipartEntityBuilder builder, Map<String, String> parameters) {
        if (parameters != null) {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                // Each parameter is a UTF-8 text part, added after the data part.
                builder.addTextBody(entry.getKey(), entry.getValue(), ContentType.TEXT_PLAIN.withCharset("UTF-8"));
            }
        }
        return builder.build();
    }
}
