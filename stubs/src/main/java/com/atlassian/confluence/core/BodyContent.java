// Stand-in for the host's body of a content entity: its text and kind (storage format here).
package com.atlassian.confluence.core;

public class BodyContent {

    private String body;
    private BodyType bodyType = BodyType.XHTML;

    public BodyContent(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setBodyType(BodyType bodyType) {
        this.bodyType = bodyType;
    }
}
