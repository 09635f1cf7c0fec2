// Stand-in for the host program's HTTP response class, which no registry serves. It holds only
// what this library and its example call: the status code and the body of one response.
package com.xpolog.plugins.common.interfaces.services.http;

public class XpoLogHttpResponse {

    private final int statusCode;
    private final String content;

    public XpoLogHttpResponse(int statusCode, String content) {
        this.statusCode = statusCode;
        this.content = content;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getContent() {
        return content;
    }
}
