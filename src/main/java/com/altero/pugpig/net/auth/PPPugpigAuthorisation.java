/*
 * Signs a subscriber in against one configured provider and keeps the result in its own
 * preferences file. loginWithSubscriberData() checks the network, then runs signIn() on a new
 * thread. signIn() posts the credentials, reads the JSON answer and, on success, stores the token,
 * expiry, subscriber flag and message. Back on the main thread, a login change is posted and the
 * completion is called. The query methods read only that stored state, and logout() wipes it and
 * posts a logout change.
 */
package com.altero.pugpig.net.auth;

import android.content.SharedPreferences;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.PPJSONSerialization;
import com.altero.pugpig.util.URLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * An existing subscriber's login at the sign-in endpoint of a "Pugpig Authorisation Providers"
 * entry of Config.plist ("Name", "Sign In URL", "User ID Parameter", "Password Parameter",
 * "Parameter Formatting"). The credentials are posted as a form; the answer is JSON: a "token",
 * with "expires" (seconds since 1970, optional), "subscriber" and "message", or an "error".
 * The login is kept in the preferences.
 */
public class PPPugpigAuthorisation extends PugpigAuthorisation {
    public String userIDParameter;
    public String passwordParameter;
    public String parameterFormatting;

    private final String name;
    private final URL signInURL;

    PPPugpigAuthorisation(Dictionary provider) {
        name = (String) provider.objectForKey("Name");
        signInURL = URLUtils.URLWithString((String) provider.objectForKey("Sign In URL"));
        userIDParameter = (String) provider.objectForKey("User ID Parameter");
        passwordParameter = (String) provider.objectForKey("Password Parameter");
        parameterFormatting = (String) provider.objectForKey("Parameter Formatting");
    }

    /**
     * One preferences file per provider name, in private mode (0); two providers with the same
     * Name would share it.
     */
    private SharedPreferences store() {
        return Application.context().getSharedPreferences("PPPugpigAuthorisation." + name, 0);
    }

    @Override
    public String name() {
        return name;
    }

    public boolean hasLoggedIn() {
        return store().getString("token", null) != null;
    }

    /**
     * expires is in seconds and 0 means no expiry; e.g. a stored 100 becomes 100000 ms, and the
     * token is valid while the clock reads less than that.
     */
    public boolean hasValidToken() {
        long expires = store().getLong("expires", 0);
        return hasLoggedIn() && (expires == 0 || System.currentTimeMillis() < expires * 1000);
    }

    /**
     * The subscriber flag counts only while the token is valid, so an expired login stops counting
     * as a subscription without a logout.
     */
    public boolean hasPurchasedSubscription() {
        return hasValidToken() && store().getBoolean("subscriber", false);
    }

    public String subscriptionMessage() {
        return store().getString("message", null);
    }

    public void logout() {
        // Clears every stored key, token included, before observers hear of the logout.
        store().edit().clear().apply();
        postChange(ChangeType.logout, null, null);
    }

    /**
     * The completion runs on the main thread: null on success, else the error.
     */
    public void loginWithSubscriberData(final Dictionary credentials, final PugpigAuthorisationLoginCompletionHandler completion) {
        // Without a network, the completion runs at once on the caller's thread with -9, not
        // through the main queue.
        if (!NetworkReachability.isNetworkReachable()) {
            completion.run(new AuthError(-9));
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread because signIn() blocks on the connection.
                final AuthError error = signIn(credentials);
                Dispatch.mainQueue().post(new Runnable() {
                    @Override
                    public void run() {
                        if (error == null) {
                            // The login change is posted before the completion runs, and only on
                            // success.
                            postChange(ChangeType.login, null, null);
                        }
                        completion.run(error);
                    }
                });
            }
        }, "Sign in").start();
    }

    private AuthError signIn(Dictionary credentials) {
        try {
            StringBuilder form = new StringBuilder();
            for (String key : credentials.allKeys()) {
                // Each key and value is URL-encoded and the pairs are joined with &, in allKeys()
                // order. E.g. user "a b" and pass "x&y" give user=a+b&pass=x%26y.
                form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(key, "UTF-8"))
                        .append('=').append(URLEncoder.encode(String.valueOf(credentials.objectForKey(key)), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) signInURL.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            byte[] body;
            // A status of 400 or more reads the error stream, which can be null; the body is then
            // empty.
            try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                body = in == null ? new byte[0] : DataUtils.dataWithContentsOfStream(in);
            }
            Dictionary answer = PPJSONSerialization.deserializeDictionary(new String(body, StandardCharsets.UTF_8));
            // A body that does not parse gives a null answer, and so no token.
            String token = answer == null ? null : (String) answer.objectForKey("token");
            // A failing status, or a success without a token, is a refusal (-7). It carries the
            // server's "error" text or, without one, the status, e.g. "Sign-in refused (403)".
            if (status >= 400 || token == null) {
                String message = answer != null && answer.objectForKey("error") != null ? (String) answer.objectForKey("error") : "Sign-in refused (" + status + ")";
                return new AuthError(-7, new Exception(message));
            }
            Object expires = answer.objectForKey("expires");
            // expires is stored only when it is a number, else 0 (no expiry); subscriber is true
            // only for a JSON true.
            store().edit()
                    .putString("token", token)
                    .putLong("expires", expires instanceof Number ? ((Number) expires).longValue() : 0)
                    .putBoolean("subscriber", Boolean.TRUE.equals(answer.objectForKey("subscriber")))
                    .putString("message", (String) answer.objectForKey("message"))
                    .apply();
            return null;
        } catch (IOException e) {
            // Connection and stream failures become -2 with the cause kept.
            return new AuthError(-2, e);
        }
    }
}
