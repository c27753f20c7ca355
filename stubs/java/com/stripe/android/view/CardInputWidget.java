// Stand-in for the Stripe Android SDK: the card entry view, a row of three fields (card number,
// expiry MM/YY, CVC). getCard() gives the card once all three are complete and valid.
package com.stripe.android.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.stripe.android.model.Card;

import java.util.Calendar;

public class CardInputWidget extends LinearLayout {

    public interface CardInputListener {
        void onFocusChange(String focusField);
        void onCardComplete();
        void onExpirationComplete();
        void onCvcComplete();
    }

    /**
     * The three focus names are this stub's own; Stripe's CardInputListener reports focus_card,
     * focus_expiry and focus_cvc, so code that compares against those constants will never match
     * here.
     */
    private static final String FOCUS_CARD_NUMBER = "card_number";
    private static final String FOCUS_EXPIRY = "expiry";
    private static final String FOCUS_CVC = "cvc";

    private final EditText numberField;
    private final EditText expiryField;
    private final EditText cvcField;
    private CardInputListener cardInputListener;

    public CardInputWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        numberField = addField(context, "Card number", 3f, InputType.TYPE_CLASS_NUMBER, FOCUS_CARD_NUMBER);
        expiryField = addField(context, "MM/YY", 1.5f, InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE, FOCUS_EXPIRY);
        cvcField = addField(context, "CVC", 1f, InputType.TYPE_CLASS_NUMBER, FOCUS_CVC);
    }

    public void setCardInputListener(CardInputListener listener) {
        cardInputListener = listener;
    }

    /** The entered card, or null while any field is incomplete or invalid. */
    public Card getCard() {
        String number = digits(numberField);
        int[] expiry = expiry();
        if (!numberComplete(number) || expiry == null || digits(cvcField).length() != Card.cvcLength(number))
            return null;
        return new Card(number, expiry[0], expiry[1], digits(cvcField));
    }

    private EditText addField(Context context, String hint, float weight, int inputType, final String focusField) {
        final EditText field = new EditText(context);
        field.setHint(hint);
        field.setInputType(inputType);
        field.setSingleLine(true);
        addView(field, new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
        field.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus && cardInputListener != null)
                    cardInputListener.onFocusChange(focusField);
            }
        });
        field.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                fieldChanged(field);
            }
        });
        return field;
    }

    /**
     * When a field completes, this stub only notifies the listener and leaves focus where it is,
     * whereas Stripe's widget moves focus on to the next field itself.
     */
    private void fieldChanged(EditText field) {
        if (cardInputListener == null)
            return;
        String number = digits(numberField);
        if (field == numberField && numberComplete(number))
            cardInputListener.onCardComplete();
        else if (field == expiryField && expiry() != null)
            cardInputListener.onExpirationComplete();
        else if (field == cvcField && digits(cvcField).length() == Card.cvcLength(number))
            cardInputListener.onCvcComplete();
    }

    private static String digits(EditText field) {
        return field.getText().toString().replaceAll("[^0-9]", "");
    }

    /** Complete when it has its brand's length and passes the Luhn check. */
    private static boolean numberComplete(String number) {
        if (number.isEmpty() || number.length() != Card.numberLength(number))
            return false;
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9)
                    digit -= 9;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    /** {month, four-digit year} of an MM/YY expiry that has not passed, else null. */
    private int[] expiry() {
        String text = digits(expiryField);
        if (text.length() != 4)
            return null;
        int month = Integer.parseInt(text.substring(0, 2));
        int year = 2000 + Integer.parseInt(text.substring(2));
        Calendar now = Calendar.getInstance();
        int currentYear = now.get(Calendar.YEAR);
        int currentMonth = now.get(Calendar.MONTH) + 1;
        if (month < 1 || month > 12 || year < currentYear || (year == currentYear && month < currentMonth))
            return null;
        return new int[] {month, year};
    }
}
