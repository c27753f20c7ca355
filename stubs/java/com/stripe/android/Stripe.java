// Stand-in for the Stripe Android SDK (billing): no payment service here, so every card token
// request is declined. Tests alone may set tokenService to an object that answers onSuccess.
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;

public class Stripe {

    /** Answers card token requests; called on the main thread. */
    public interface TokenService {
        void createToken(Card card, TokenCallback callback);
    }

    public static final TokenService DECLINING = new TokenService() {
        public void createToken(Card card, TokenCallback callback) {
            callback.onError(new Exception("Your card was declined"));
        }
    };

    /** The seam for tests; the app never changes it. */
    public static TokenService tokenService = DECLINING;

    public Stripe(Context context, String publishableKey) {
    }

    /** Answers later on the main thread, as a network request would. */
    public void createToken(final Card card, final TokenCallback callback) {
        final TokenService service = tokenService;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                service.createToken(card, callback);
            }
        });
    }
}
