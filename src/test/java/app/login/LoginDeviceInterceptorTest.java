/*
 * Checks that a request sent through Api's shared client reaches the server with the loginDevice
 * header value asserted below. The /echo handler records the header and answers 204 with no body,
 * so only the request matters.
 */
package app.login;

import static org.junit.Assert.assertEquals;

import com.example.sj.aobo.beginnerappasversion.AppTestSupport;

import org.junit.Test;

import okhttp3.Request;
import service.Api;

public class LoginDeviceInterceptorTest extends AppTestSupport {
    @Test
    public void requestsThroughTheAppsClientCarryTheLoginDevice() throws Exception {
        String[] seen = new String[1];
        server.createContext("/echo", exchange -> {
            seen[0] = exchange.getRequestHeaders().getFirst("loginDevice");
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        Api.INSTANCE.getClient().newCall(new Request.Builder().url(Api.baseUrl + "echo?a=1").build()).execute().close();
        assertEquals("1.2.20", seen[0]);
    }
}
