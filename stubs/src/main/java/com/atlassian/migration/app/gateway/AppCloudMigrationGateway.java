/*
 * Stand-in for the host's gateway that carries a plug-in's data to the cloud in a migration. Nothing
 * leaves the machine: what is written for each transfer is kept, and can be read back.
 */
package com.atlassian.migration.app.gateway;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class AppCloudMigrationGateway {

    private final Map<String, ByteArrayOutputStream> appData = new LinkedHashMap<>();

    public synchronized OutputStream createAppData(String transferId) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        appData.put(transferId, data);
        return data;
    }

    /** What was written for the transfer, as text; null when nothing was. */
    public synchronized String getAppData(String transferId) {
        ByteArrayOutputStream data = appData.get(transferId);
        return data == null ? null : new String(data.toByteArray(), StandardCharsets.UTF_8);
    }
}
