/*
 * Holds what a server reports about itself. Its fields are set one at a time through the setters
 * and printed by appendFormattedOutput as aligned PrettyUtils lines.
 */
package org.ellaria.common.cli;

/**
 * What a server says about itself.
 */
public class ServerInfo {

    protected String product;
    protected String baseUrl;
    protected String build;
    protected String version;
    protected boolean connectorAvailable;
    protected boolean cloud;
    protected String licenseMessage;
    protected long responseTime;

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getBuild() {
        return build;
    }

    public void setBuild(String build) {
        this.build = build;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isConnectorAvailable() {
        return connectorAvailable;
    }

    public void setConnectorAvailable(boolean connectorAvailable) {
        this.connectorAvailable = connectorAvailable;
    }

    public boolean isCloud() {
        return cloud;
    }

    public void setCloud(boolean cloud) {
        this.cloud = cloud;
    }

    public String getLicenseMessage() {
        return licenseMessage;
    }

    public void setLicenseMessage(String licenseMessage) {
        this.licenseMessage = licenseMessage;
    }

    public long getResponseTime() {
        return responseTime;
    }

    public void setResponseTime(long responseTime) {
        this.responseTime = responseTime;
    }

    /**
     * Seven lines in a fixed order; connectorAvailable is not among them. Null strings print as an
     * empty value, cloud as Yes or No, and the long response time is boxed and goes through the
     * Object overload of appendLine.
     */
    public void appendFormattedOutput(StringBuilder builder) {
        PrettyUtils.appendLine(builder, "Product", product);
        PrettyUtils.appendLine(builder, "Version", version);
        PrettyUtils.appendLine(builder, "Build", build);
        PrettyUtils.appendLine(builder, "Base URL", baseUrl);
        PrettyUtils.appendLine(builder, "Cloud", CliUtils.getYesNo(cloud));
        PrettyUtils.appendLine(builder, "License", licenseMessage);
        PrettyUtils.appendLine(builder, "Response time (ms)", responseTime);
    }
}
