/*
 * Drives the GpsHome client against the stub server and against a throwaway HTTP server. It checks
 * that each error the server reports surfaces as its own GpsHome.Failure subclass carrying the
 * server's text, and that replies which are not the expected XML are rejected. Each test ends by
 * starting a new stub, because the base class's @After stops whatever the server field holds.
 */
package com.wellaria.tracker;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules of the app's client: error codes to exceptions with the server's text, malformed replies. */
@RunWith(RobolectricTestRunner.class)
public class GpsHomeTest extends GpsHomeTestBase {

    /**
     * Lets expect take method references such as GpsHome::updateGrid as well as lambdas, since
     * both may throw anything.
     */
    interface Call {
        void run() throws Exception;
    }

    /**
     * Passes only when the call throws a GpsHome.Failure whose class equals type exactly, so a
     * subclass fails; a null message skips the text check. A call that returns normally reaches
     * fail, whose AssertionError is not a Failure and escapes the catch.
     */
    static void expect(Class<? extends GpsHome.Failure> type, String message, Call call) throws Exception {
        try {
            call.run();
            fail("No " + type.getSimpleName());
        } catch (GpsHome.Failure failure) {
            assertEquals(type, failure.getClass());
            if (message != null) {
                assertEquals(message, failure.getMessage());
            }
        }
    }

    @Test
    public void errorCodesBecomeTheirExceptionsWithTheServersText() throws Exception {
        expect(GpsHome.NotLoggedIn.class, null, GpsHome::updateGrid);
        expect(GpsHome.InvalidLogin.class, "A username has 3 to 32 characters: letters, digits, _ - . or @.",
                () -> GpsHome.checkIfLoginIsAvailable("x"));
        expect(GpsHome.InvalidPassword.class, "The password must have at least 6 characters.",
                () -> GpsHome.register("DE", "xena", "12345", "xena@example.com"));
        expect(GpsHome.InvalidEmail.class, "The e-mail address is not valid.",
                () -> GpsHome.register("DE", "xena", PASSWORD, "xena"));
        account("yves");
        expect(GpsHome.LoginAlreadyExists.class, "The username yves is taken.",
                () -> GpsHome.checkIfLoginIsAvailable("yves"));
        GpsHome.updateCredentials("nobody", PASSWORD);
        expect(GpsHome.LoginUsernameNotFound.class, "There is no user nobody.", GpsHome::login);
        GpsHome.updateCredentials("yves", "wrong-password");
        expect(GpsHome.LoginPasswordFailure.class, "The password is wrong.", GpsHome::login);
        // The two failed logins above leave the session opened by account in place.
        assertTrue(GpsHome.isLoggedIn());

        long car = GpsHome.addObject("350000000000091", "Car", 1L, null, null, null, null, null);
        expect(GpsHome.ImeiAlreadyExistsInTheSameAccount.class,
                "The object Car of this account has the IMEI 350000000000091.",
                () -> GpsHome.verifyObject("350000000000091"));
        expect(GpsHome.ObjectNotActivated.class, null, () -> GpsHome.verifyObject("1"));
        // An IMEI the account does not hold is accepted; only the size of the returned collection,
        // 4, is checked.
        assertEquals(4, GpsHome.verifyObject("350000000000092").size());
        expect(GpsHome.PermissionError.class, "The object 99 is not one of this account.",
                () -> GpsHome.deleteObject(99));
        expect(GpsHome.NotEnoughMoney.class, null,
                () -> GpsHome.editObject(car, null, null, null, null, null, null, null, 2L, true));
        expect(GpsHome.InternalFailure.class, "There is no tracker model 9.",
                () -> GpsHome.editObject(car, null, null, 9L, null, null, null, null, null, false));
        // With Car already added, i from 2 to 5 adds IMEIs ending 093, 094, 095 and 096, five
        // objects in all, so the sixth add must hit the limit.
        for (int i = 2; i <= 5; i++) {
            GpsHome.addObject("35000000000009" + (i + 1), "Object " + i, 1L, null, null, null, null, null);
        }
        expect(GpsHome.ObjLimitReached.class, null,
                () -> GpsHome.addObject("350000000000099", "Sixth", 1L, null, null, null, null, null));
        // An unknown object's track comes back as null, not as a thrown failure.
        assertNull(GpsHome.getObjectTrack(99, new Date(0), new Date()));

        // A fresh stub knows nothing of the current session, so the next call is refused as signed
        // out and the client drops its logged-in state.
        server.stop();
        server = startStub();
        expect(GpsHome.NotLoggedIn.class, "The session has ended; please sign in again.", GpsHome::updateUserData);
        assertFalse(GpsHome.isLoggedIn());
        server.stop();
        // With no server listening the failure is a network one; the stub is restarted afterwards
        // for the base class's @After.
        expect(GpsHome.NetworkOrServerFailure.class, null, () -> GpsHome.register("DE", "zoe", PASSWORD, "z@x.org"));
        server = startStub();
    }

    @Test
    public void malformedRepliesAreRejected() throws Exception {
        server.stop();
        // Takes port 20180, which the stub held, and answers by path: a well-formed login reply, a
        // bad object id, an HTML page, a gpshome element without plans, or for any other path a
        // document cut off; /track alone gets status 500.
        HttpServer fake = HttpServer.create(new InetSocketAddress(20180), 10);
        fake.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String reply = path.equals("/login") ? "<gpshome><session id=\"s1\"/></gpshome>"
                    : path.equals("/grid") ? "<gpshome><grid><object id=\"x\" name=\"Car\"/></grid></gpshome>"
                    : path.equals("/objects") ? "<html><body>Sign in</body></html>"
                    : path.equals("/object/verify") ? "<gpshome/>" : "<gpshome><groups>";
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(path.equals("/track") ? 500 : 200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        fake.start();
        try {
            expect(GpsHome.NetworkOrServerFailure.class, null, () -> GpsHome.checkIfLoginIsAvailable("anna"));
            GpsHome.updateCredentials("anna", PASSWORD);
            GpsHome.login();
            expect(GpsHome.MalformedXml.class, "Bad id in object", GpsHome::updateGrid);
            expect(GpsHome.MalformedXml.class, "Unexpected reply to objects: html", GpsHome::updateUserObjects);
            expect(GpsHome.MalformedXml.class, null, GpsHome::updateUserData);
            expect(GpsHome.MalformedXml.class, "No plans in gpshome",
                    () -> GpsHome.verifyObject("350000000000001"));
            // The rejected grid reply left no objects in the cached data, and the track request
            // yields null.
            assertNull(GpsHome.getObjectTrack(1, new Date(0), new Date()));
            assertTrue(GpsHome.getCachedData().grid.objects.isEmpty());
            logout();
        } finally {
            fake.stop(0);
        }
        // Restored so the base class's @After has a server to stop.
        server = startStub();
    }
}
