/*
 * Shows the confirmation screen for a timer wash paid by QR code. It reads order details from the
 * fragment arguments, saves them to shared preferences under timer-specific keys, shows the app
 * logo and program name, and animates the screen in. Tapping the scan button asks the host
 * activity to show the scan screen with the same parameter map. The context stored at attach time
 * is used for image and animation loading and is cleared on detach.
 */
package com.ixtaren.IxtaRenCarWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtaren.IxtaRenCarWash.R;
import com.ixtaren.IxtaRenCarWash.activities.TabsActivity;
import com.ixtaren.IxtaRenCarWash.utilities.AppManager;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

public class CarWashServicesQrCodeTimerFragment extends Fragment
{
  
  /**
   * Set by onAttachToContext and reset to null in onDetach, so it is only valid between attach and
   * detach.
   */
  Context context;
  FrameLayout frameLayout;

  
  /**
   * Both attach overloads route to the same helper, so the context is stored whichever one the
   * platform calls; if both run, the second call stores the same object again.
   */
  @Override
  public void onAttach(Context context)
  {
    super.onAttach(context);
    Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onAttach(Context)...");
    
    onAttachToContext(context);
  }

  
  @SuppressWarnings("deprecation")
  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onAttach(Activity)...");
    
    onAttachToContext(activity);
  }
  
  
  private void onAttachToContext(Context context)
  {
    this.context = context;
  }
  
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onCreate...");
  }
  
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onCreateView...");

    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    return inflater.inflate(R.layout.fragment_car_wash_services_qr_code_timer, container, false);
  }


  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onViewCreated...");
    
    // The arguments must hold a serializable map under this key. The map is final so the click
    // listener below can capture it and forward it unchanged.
    final HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
    String orderReferenceId = parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_ORDER_REFERENCE_ID");
    String programId = parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_ID");
    String programName = parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_NAME");
    String transactionId = parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_TRANSACTION_ID");
    String posType = parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_POS_TYPE");
    // The order values are copied under timer-specific keys, so later code can read them from
    // preferences without this fragment's arguments.
    SharedPreferences.Editor editor = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();
    
    editor.putString("com.ixtaren.IxtaRenCarWash.KEY_QR_CODE_TIMER_ORDER_REFERENCE_ID", orderReferenceId);
    editor.putString("com.ixtaren.IxtaRenCarWash.KEY_QR_CODE_TIMER_PROGRAM_ID", programId);
    editor.putString("com.ixtaren.IxtaRenCarWash.KEY_QR_CODE_TIMER_PROGRAM_NAME", programName);
    editor.putString("com.ixtaren.IxtaRenCarWash.KEY_QR_CODE_TIMER_PREAUTHORIZATION_TRANSACTION_ID", transactionId);
    editor.putString("com.ixtaren.IxtaRenCarWash.KEY_QR_CODE_TIMER_POS_TYPE", posType);
    // commit() writes synchronously, so the values are stored before the screen is built and
    // before the user can move on to scanning.
    editor.commit();

    // The logo URL comes from the carwashservices section of the app content JSON held by
    // AppManager.
    String logoUrl = AppManager.getInstance().appContent.optJSONObject("carwashservices").optString("carWashLogoImageUrl");
    ImageView appLogoImageView = (ImageView)view.findViewById(R.id.img_car_wash_services_app_logo);
    // Picasso loads the image asynchronously and sets it into the view when ready.
    Picasso.with(context).load(logoUrl).into(appLogoImageView);

    TextView programNameTextView = (TextView)view.findViewById(R.id.text_car_wash_services_program_name);
    programNameTextView.setText(programName);

    
    Button scanQrCodeButton = (Button)view.findViewById(R.id.button_car_wash_services_scan_qr_code);
    scanQrCodeButton.setOnClickListener(new View.OnClickListener()
      {    
        @Override
        public void onClick(View view)
        {
          // Plays the click sound explicitly, then casts the host to TabsActivity and passes the
          // original parameter map, so the scan screen receives the same order data.
          Log.i("INFO", "Pressed SCAN QR CODE...");
          
          view.playSoundEffect(SoundEffectConstants.CLICK);

          ((TabsActivity)getActivity()).displayFragment("CarWashServicesQrCodeTimerScan", "", false, parametersMap);    
        }
      });


    // Load and initialize animations...
    Animation topFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
    // One Animation instance is started on three text views below, so they slide in together with
    // the same timing.
    Animation leftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
    Animation bottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

    // Find the UI elements and assign animations...
    TextView thankYouTextView = (TextView)view.findViewById(R.id.text_car_wash_services_thank_you);
    TextView instructionsTextView = (TextView)view.findViewById(R.id.text_car_wash_services_instructions);
    appLogoImageView.startAnimation(topFadeInAnimation);
    thankYouTextView.startAnimation(leftFadeInAnimation);
    programNameTextView.startAnimation(leftFadeInAnimation);
    instructionsTextView.startAnimation(leftFadeInAnimation);
    scanQrCodeButton.startAnimation(bottomFadeInAnimation);
  }
  
  
  @Override
  public void onStart()
  {
    Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onStart...");
    
    super.onStart();
  }
  
  
  @Override
  public void onStop()
  {
    Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onStop...");
    
    super.onStop();
  }
  
 
  @Override
  public void onDetach()
  {
    Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onDetach...");
    
    super.onDetach();

    // Dropping the reference stops the fragment from holding the host after detach; code running
    // after this sees a null context.
    context = null;
  }
  
  
}
