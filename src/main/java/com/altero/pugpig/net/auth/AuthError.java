package com.altero.pugpig.net.auth;

/**
 * Why a login failed: -1 unknown, -2 network failure, -4 subscription expired, -7 sign-in
 * refused, -9 no internet.
 */
public class AuthError {
    private final int code;
    private final Throwable originalError;

    public AuthError(int code) {
        this(code, null);
    }

    public AuthError(int code, Throwable originalError) {
        this.code = code;
        this.originalError = originalError;
    }

    public int code() {
        return code;
    }

    public Throwable originalError() {
        return originalError;
    }
}
