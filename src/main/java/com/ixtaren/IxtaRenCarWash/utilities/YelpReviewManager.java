package com.ixtaren.IxtaRenCarWash.utilities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

//*************************************************************************************************************
// class YelpReviewManager contains logic/properties to manage the displaying of the Yelp Review screen
//*************************************************************************************************************
public class YelpReviewManager {

    //---------------------------------------------------------------------------------------------------------------
    // declare class variables
    //---------------------------------------------------------------------------------------------------------------
    Fragment fragment;
    Context context;

    // preference keys and review site name used by the prompts; GoogleReviewsManager sets its own
    String interactionCountKey = "com.ixtaren.IxtaRenCarWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT";
    String userRespondedKey = "com.ixtaren.IxtaRenCarWash.KEY_YELP_REVIEW_PROMPT_USER_RESPONDED";
    String reviewSiteName = "Yelp";

    //---------------------------------------------------------------------------------------------------------------
    // public constructor
    //---------------------------------------------------------------------------------------------------------------
    public YelpReviewManager(Fragment fragment,Context context) {

        // log entry
        Log.i("INFO","Creating Yelp Review Manager...");

        // set instance variables
        this.fragment = fragment;
        this.context = context;
    }

    //---------------------------------------------------------------------------------------------------------------
    // public method to check whether a Yelp Review prompt should be displayed
    //---------------------------------------------------------------------------------------------------------------
    public void checkDisplayYelpRatingsPrompt() {

        // get reference to shared preferences storage for app
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // get current record count from shared preferences
        int yelpReviewPromptInteractionCount = sharedPreferences.getInt("com.ixtaren.IxtaRenCarWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
        // The shown code only ever sets this flag to true, by giving feedback or by opening a
        // non-empty review page.
        boolean yelpReviewPromptUserResponded = sharedPreferences.getBoolean("com.ixtaren.IxtaRenCarWash.KEY_YELP_REVIEW_PROMPT_USER_RESPONDED", false);
        // optString gives an empty string when the key is absent, so the prompt is hidden only by
        // the exact, case-sensitive value "Y".
        String hideYelpRatingsPrompt = AppManager.getInstance().appContent.optJSONObject("styles").optString("hideYelpRatingsPrompt");

        // set threshold value that will determine when the prompt is displayed to the user
        int prompt_threshold = 5;
        // With a threshold of 5 the prompt is due at counts 5, 10, 15 and so on. A count of 0
        // never qualifies, and once the responded flag is true no count brings it back.
        Log.i("INFO","Check Display Yelp Ratings Prompt... Current Interaction Count [" + yelpReviewPromptInteractionCount + "], Threshold [" + prompt_threshold + "], User Responded [" + yelpReviewPromptUserResponded + "]");

        // if the prompt interaction count is ready for the next display and user has not responded to the previous prompt
        if(yelpReviewPromptInteractionCount > 0 && yelpReviewPromptInteractionCount % prompt_threshold == 0 && !yelpReviewPromptUserResponded && !hideYelpRatingsPrompt.equals("Y")) {

            // display prompt to the user
            displayYelpRatingsPrompt();
        }
    }

    //---------------------------------------------------------------------------------------------------------------
    // public method to display prompt asking how the user's experience has been so far
    //---------------------------------------------------------------------------------------------------------------
    public void displayYelpRatingsPrompt() {
        // Every call adds one to the interaction count, even when called directly without the
        // threshold check. With no stored first name the default "" selects the generic greeting.
        Log.i("INFO","Display Yelp Ratings Prompt...");

        // get reference to shared preferences storage for app
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // variable will store message for alert dialog
        String message = "";

        // get user's first name from shared preferences storage
        String userFirstName = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_USER_FIRST_NAME","");

        // if we have the user's first name (i.e. user has registered)
        if(!userFirstName.isEmpty()) {

            // set message for alert dialog
            message = "How has your experience been so far, " + userFirstName + "?";

        } else {

            // set message for alert dialog
            message = "How has your experience been so far?";
        }

        // get reference to shared preferences storage
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // update the yelp review prompt interaction count
        editor.putInt(interactionCountKey, sharedPreferences.getInt(interactionCountKey,0) + 1);
        // commit writes synchronously, so the new count is stored before the dialog appears.
        // Closing the dialog without a button still counts as an interaction and leaves the
        // responded flag false.
        editor.commit();

        // get reference to an alert dialog
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        // set the alert dialog's properties
        alertDialog.setTitle(message);

        // set up the click listener for the "It's OK" button
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "It's OK", new DialogInterface.OnClickListener() {

            //-------------------------------------------------------------------------------
            public void onClick(DialogInterface dialog, int buttonClicked) {

                // dismiss the dialog
                dialog.dismiss();

                // display the Negative Rating alert dialog
                displayNegativeRatingPrompt();
            }
        });

        // set up the click listener for the "It's Great!" button
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "It's Great!", new DialogInterface.OnClickListener() {

            //-------------------------------------------------------------------------------
            public void onClick(DialogInterface dialog, int buttonClicked) {

                // dismiss the dialog
                dialog.dismiss();

                // display the Positive Rating alert dialog
                displayPositiveRatingPrompt();
            }
        });

        // show the alert dialog
        alertDialog.show();
    }

    //---------------------------------------------------------------------------------------------------------------
    // private method to display prompt asking for user's feedback
    //---------------------------------------------------------------------------------------------------------------
    private void displayNegativeRatingPrompt() {
        // "Not Now" here leaves the responded flag false, so the prompt can come back at the next
        // multiple of the threshold.
        Log.i("INFO","Display Negative Rating Prompt...");

        // get reference to an alert dialog
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        // set the alert dialog's properties
        alertDialog.setTitle("We'd love to hear more");
        alertDialog.setMessage("Sorry to hear we're not quite meeting your expectations. Would you mind telling us how we can serve you better?");

        // set up the click listener for the "Not Now" button
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Not Now", new DialogInterface.OnClickListener() {

            //-------------------------------------------------------------------------------
            public void onClick(DialogInterface dialog, int buttonClicked) {

                // dismiss the dialog
                dialog.dismiss();

            }
        });

        // set up the listener for the "Give Feedback" button
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Give Feedback", new DialogInterface.OnClickListener() {

            //-------------------------------------------------------------------------------
            public void onClick(DialogInterface dialog, int buttonClicked) {

                // dismiss the dialog
                dialog.dismiss();

                // display the screen that prompts the user to Give Feedback
                displayFeedbackEmail();

            }
        });

        // show the alert dialog
        alertDialog.show();
    }

    //---------------------------------------------------------------------------------------------------------------
    // private method to display prompt asking if user would give Positive Rating
    //---------------------------------------------------------------------------------------------------------------
    private void displayPositiveRatingPrompt() {
        // As with the negative path, "Not Now" records nothing and the prompt can be offered again
        // later.
        Log.i("INFO","Display Positive Rating Prompt...");

        // get reference to an alert dialog
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        // set the alert dialog's properties
        alertDialog.setTitle("Excellent!");
        alertDialog.setMessage("So glad you've had a great experience so far!\n\nWould you mind doing us a small favor and rate us on " + reviewSiteName + "?\n\nYour positive feedback is really important and helps us to serve you better.");

        // set up the click listener for the "Not Now" button
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Not Now", new DialogInterface.OnClickListener() {

            //-------------------------------------------------------------------------------
            public void onClick(DialogInterface dialog, int buttonClicked) {

                // dismiss the dialog
                dialog.dismiss();

            }
        });

        // set up the click listener for the "Give Rating" button
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Give Rating", new DialogInterface.OnClickListener() {

            //-------------------------------------------------------------------------------
            public void onClick(DialogInterface dialog, int buttonClicked) {

                // dismiss the dialog
                dialog.dismiss();

                // display the screen that prompts the user to Rate Yelp
                displayYelpReviewPage();

            }
        });

        // show the alert dialog
        alertDialog.show();
    }

    //---------------------------------------------------------------------------------------------------------------
    // private method to display the screen that prompts a customer to provide feedback
    //---------------------------------------------------------------------------------------------------------------
    private void displayFeedbackEmail() {
        // The flag is committed before the chooser opens. Backing out of the email app still
        // counts as a response, and the prompt stops.
        Log.i("INFO","Display Feedback Email...");

        // get reference to shared preferences storage for app
        SharedPreferences.Editor editor = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();

        // update boolean value to indicate that user has responded to the previous prompt and to not display the prompt again for now
        editor.putBoolean(userRespondedKey, true);
        editor.commit();

        Intent i = new Intent(Intent.ACTION_SEND);

        i.setType("text/email");

        // EXTRA_EMAIL takes an array of addresses, not a single string.
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});

        String additionalFeedbackDeviceSections = "";

        // The blank lines leave room above the device details for the user's own message.
        additionalFeedbackDeviceSections += "\n\n\n\n\n\n\n\n\n\n\n\n";
        additionalFeedbackDeviceSections += "-------------------------------------\n";
        additionalFeedbackDeviceSections += "To help us debug issues:\n";
        // The version suffix is literal text and is not read from the installed app.
        additionalFeedbackDeviceSections += Build.MANUFACTURER + " " + Build.MODEL + ", Android OS " + Build.VERSION.RELEASE + ", v1.0";

        i.putExtra(Intent.EXTRA_TEXT, additionalFeedbackDeviceSections);

        //noinspection deprecation
        fragment.startActivity(Intent.createChooser(i, "Send Email"));
    }

    //---------------------------------------------------------------------------------------------------------------
    // public method to display the screen that prompts a customer to rate our car wash on Yelp
    //---------------------------------------------------------------------------------------------------------------
    public void displayYelpReviewPage() {
        // An empty configured URL makes this a no-op. The responded flag is then left unchanged
        // and no browser opens.
        Log.i("INFO","Display Yelp Review Page...");

        // get value of web address from app configurations
        String webAddress = AppManager.getInstance().appContent.optJSONObject("yelp").optString("yelpUrl");

        // if web address is not empty
        if(!webAddress.isEmpty()) {

            // get reference to shared preferences storage for app
            SharedPreferences.Editor editor = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();

            // update boolean value to indicate that user has responded to the previous prompt and do not need to display the prompt again
            editor.putBoolean("com.ixtaren.IxtaRenCarWash.KEY_YELP_REVIEW_PROMPT_USER_RESPONDED", true);
            // The flag is stored before the browser launches, so it is kept whatever happens in
            // the browser.
            editor.commit();

            // make sure web address contains "http"
            if(!webAddress.startsWith("http")) {
                webAddress = "http://" + webAddress;
            }

            // log the step about to be performed
            Log.i("INFO","Open Browser to Web Address [" + webAddress + "]");

            // create an intent to show the web address in a browser
            Intent urlIntent = new Intent(Intent.ACTION_VIEW);
            urlIntent.setData(Uri.parse(webAddress));

            // navigate to the desired screen
            fragment.startActivity(urlIntent);
        }
    }

}
