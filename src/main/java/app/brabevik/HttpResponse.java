package app.brabevik;

/** Outcome of one HTTP request: status code, response body, and the error text when no response came. */
public final class HttpResponse {
    public final int code;
    public final String body;
    public final String error;

    public HttpResponse(int code, String body, String error) {
        this.code = code;
        this.body = body;
        this.error = error;
    }
}
