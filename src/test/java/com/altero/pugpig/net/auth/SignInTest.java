/*
 * Signs in against a local feed server whose /signin answer is a failure. It checks that the
 * failure reaches the caller with its code and the server's message, and that it leaves neither a
 * login nor a subscription behind.
 */
package com.altero.pugpig.net.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.altero.pugpig.net.DocumentsTest;
import com.altero.pugpig.util.Dictionary;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

import stubs.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Test
    public void loginAtTheStandInFailsWithItsMessage() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the sign-in
        // URL.
        HttpServer server = FeedServer.start(0, new File("stubs/feed"));
        try {
            Dictionary provider = new Dictionary();
            // setObject takes the value first and the key second; the user and password parameter
            // entries match the keys of the credentials below.
            provider.setObject("Subscribers", "Name");
            provider.setObject("http://127.0.0.1:" + server.getAddress().getPort() + "/signin", "Sign In URL");
            provider.setObject("email", "User ID Parameter");
            provider.setObject("password", "Password Parameter");
            PPPugpigAuthorisation auth = new PPPugpigAuthorisation(provider);
            Dictionary credentials = new Dictionary();
            credentials.setObject("reader@example.com", "email");
            credentials.setObject("secret", "password");

            final ArrayList<AuthError> results = new ArrayList<>();
            // The result arrives asynchronously through the callback, so the test waits below
            // until the list is no longer empty.
            auth.loginWithSubscriberData(credentials, results::add);
            DocumentsTest.waitFor(() -> !results.isEmpty());
            assertEquals(-7, results.get(0).code());
            assertEquals("Unknown email address or wrong password", results.get(0).originalError().getMessage());
            assertFalse(auth.hasLoggedIn());
            assertFalse(PPPurchasesManager.sharedManager().isSubscriber());
        } finally {
            // Stops the server even when an assertion fails.
            server.stop(0);
        }
    }
}
