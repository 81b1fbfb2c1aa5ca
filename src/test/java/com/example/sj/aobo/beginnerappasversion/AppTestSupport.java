/*
 * Base for Robolectric tests. Before each test it starts AppServer on a port the system picks and
 * points Api.baseUrl at it; after each test it stops the server and clears the camera system
 * properties. Helpers drive the main looper until a condition holds, find dialogs and views, log
 * in the shared UserService, read face files and fix the answer for a path.
 */
package com.example.sj.aobo.beginnerappasversion;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Base64;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.koin.java.KoinJavaComponent;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import server.AppServer;
import service.Api;
import service.UserService;

/**
 * Each test runs the app against its own stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTestSupport {
    protected static final String SFZMHM = "110101199001011234";
    protected HttpServer server;

    @Before
    public void startServer() throws IOException {
        server = AppServer.start(0);
        // The trailing slash is needed because Api.post appends paths directly.
        Api.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
        // Clearing these keeps one test's camera settings from reaching the next.
        System.clearProperty("camera.picture");
        System.clearProperty("camera.unavailable");
    }

    /** Runs the main looper, its clock too, until the condition holds. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each round. After 600 rounds of 100 ms of looper time
        // plus a 10 ms sleep, the test fails.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 600);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** Waits for a dialog of that type to show, and returns it. */
    protected static <T extends Dialog> T awaitDialog(Class<T> type) throws InterruptedException {
        await(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return type.cast(ShadowDialog.getLatestDialog());
    }

    /** The first view in the tree under view that matches. */
    protected static View find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        // Searches depth-first, parent before children, so the first match in layout order wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    protected static UserService login() {
        UserService users = KoinJavaComponent.get(UserService.class);
        // Blocks until the answer arrives. A successful one stores the user and token in the Koin
        // instance that the view models share.
        users.login(SFZMHM, "123456").blockingGet();
        return users;
    }

    protected static String face(String userId) throws IOException {
        return Base64.getEncoder().encodeToString(Files.readAllBytes(facePath(userId)));
    }

    protected static java.nio.file.Path facePath(String userId) {
        // The path is relative to the working directory; a missing file makes face throw.
        return Paths.get("stubs/server/faces/" + userId + ".jpg");
    }

    /** Makes the server answer every request to path with this code and message. */
    protected void answer(String path, int code, String message) {
        // HttpServer routes by the longest matching path prefix, so this also answers paths below
        // it.
        server.createContext(path, exchange -> {
            // The message is inserted as is, so it must not hold quotes or backslashes.
            byte[] body = ("{\"code\":" + code + ",\"message\":\"" + message + "\",\"data\":null}").getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }
}
