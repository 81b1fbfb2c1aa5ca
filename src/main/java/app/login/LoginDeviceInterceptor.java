/*
 * OkHttp interceptor that copies each request, adds a loginDevice header holding a fixed version
 * string, and sends the copy down the chain, so later interceptors and the server see the header.
 */
package app.login;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class LoginDeviceInterceptor implements Interceptor {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static MessageDigest digest = null;

    // Adds the loginDevice version to every outgoing request.
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();

        HttpUrl rebuilt = request.url().newBuilder().build();

        Request.Builder builder = request.newBuilder();
        // addHeader appends rather than replaces, so a request that already has loginDevice ends
        // up with two values.
        builder.addHeader("loginDevice", loginDeviceVersion());
        builder.url(rebuilt);

        return chain.proceed(builder.build());
    }

    private String loginDeviceVersion() {
        // Hard-coded, so every request carries the same value.
        return "1.2.20";
    }
}
