// Stand-in for the Stripe Android SDK: a card as entered in CardInputWidget.
package com.stripe.android.model;

public class Card {

    private final String number;
    private final int expMonth;
    private final int expYear;
    private final String cvc;

    public Card(String number, int expMonth, int expYear, String cvc) {
        this.number = number;
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvc = cvc;
    }

    /** The card network, from the number's leading digits. */
    public String getBrand() {
        return brandOf(number);
    }

    public String getLast4() {
        return number.substring(number.length() - 4);
    }

    static String brandOf(String number) {
        if (number.startsWith("4"))
            return "Visa";
        if (number.startsWith("34") || number.startsWith("37"))
            return "American Express";
        if (number.length() >= 2 && number.charAt(0) == '5' && number.charAt(1) >= '1' && number.charAt(1) <= '5')
            return "MasterCard";
        if (number.length() >= 4 && Integer.parseInt(number.substring(0, 4)) >= 2221 && Integer.parseInt(number.substring(0, 4)) <= 2720)
            return "MasterCard";
        if (number.startsWith("6011") || number.startsWith("65"))
            return "Discover";
        return "Unknown";
    }

    /** Digits a complete number of this brand has. */
    public static int numberLength(String number) {
        return brandOf(number).equals("American Express") ? 15 : 16;
    }

    /** Digits a complete CVC of this brand has. */
    public static int cvcLength(String number) {
        return brandOf(number).equals("American Express") ? 4 : 3;
    }
}
