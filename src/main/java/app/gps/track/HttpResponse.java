package app.gps.track;

import kotlin.jvm.internal.Intrinsics;

public final class HttpResponse {
    public final int code;
    public final String body;

    /**
     * Body comes first and code second, the reverse of the field order.
     */
    public HttpResponse(String body, int code) {
        this.code = code;
        this.body = body;
    }

    /** Lets Kotlin destructure a response as (code, body). */
    public final int component1() {
        return this.code;
    }

    public final String component2() {
        return this.body;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof HttpResponse)) {
            return false;
        }
        HttpResponse httpResponse = (HttpResponse) other;
        if (this.code != httpResponse.code) {
            return false;
        }
        return Intrinsics.areEqual(this.body, httpResponse.body);
    }

    @Override
    public final int hashCode() {
        // This throws if body is null, so callers must pass a non-null body.
        return this.body.hashCode() + (Integer.hashCode(this.code) * 31);
    }

    @Override
    public final String toString() {
        return "Response(code=" + this.code + ", body=" + this.body + ")";
    }
}
