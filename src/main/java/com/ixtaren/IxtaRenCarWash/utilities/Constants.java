package com.ixtaren.IxtaRenCarWash.utilities;

import android.graphics.Color;

/**
 * App-wide settings: the payment processor this build uses and the colours the screens share.
 */
public class Constants {

    public enum PaymentProcessor { STRIPE, REALEX, MONERIS }

    public static final PaymentProcessor PAYMENT_PROCESSOR = PaymentProcessor.STRIPE;

    public static final int COLOR_WHITE = Color.WHITE;
    public static final int ONBOARDING_VIEW_BACKGROUND_COLOR = Color.rgb(240, 244, 248);
}
