package com.altero.pugpig.net.auth;

/**
 * A login with the publisher's own subscriber accounts.
 */
public abstract class PugpigAuthorisation extends Authorisation {
    public interface PugpigAuthorisationLoginCompletionHandler {
        /**
         * Null on success.
         */
        void run(AuthError authError);
    }
}
