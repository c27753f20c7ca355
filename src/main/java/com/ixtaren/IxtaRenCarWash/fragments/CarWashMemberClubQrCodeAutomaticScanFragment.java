/*
 * Runs a camera preview that scans QR codes. On the first code it reads, it sends that code,
 * together with the program, plan and vehicle chosen earlier, to a wash-activation web service,
 * then shows the outcome in a modal dialog. The Vision barcode detector gets frames from the
 * CameraSource and passes them to a processor on a background thread. That processor hands the
 * extracted code to the UI thread, where the POS type in the fragment's argument map picks a
 * synchronous or an asynchronous flow. The synchronous flow reads its result from a single Volley
 * reply, while the asynchronous flow stores a transaction ID and polls a status service on a Timer
 * until the transaction is reported complete. Both flows open the status dialog first, because
 * their reply handlers write into its views, and closing the dialog navigates through
 * TabsActivity.
 */
package com.ixtaren.IxtaRenCarWash.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.ixtaren.IxtaRenCarWash.R;
import com.ixtaren.IxtaRenCarWash.activities.TabsActivity;
import com.ixtaren.IxtaRenCarWash.utilities.AppManager;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the scan, dialog and polling state for one scan session; its fields are shared by the
 * detector thread, the UI thread and the Timer thread that runs status polls.
 */
public class CarWashMemberClubQrCodeAutomaticScanFragment extends Fragment {
	
	/**
	 * Set on attach and cleared on detach; it builds the detector, camera source and dialog, and
	 * it is the lock object in receiveDetections, so it has to be non-null while frames are being
	 * processed.
	 */
	Context context;
	private BarcodeDetector barcodeDetector;
	private CameraSource cameraSource;
	private SurfaceView cameraView;
	TextView qrCodeValue;
	/**
	 * Latches to true once a scanned code is accepted, so later frames neither open a second
	 * dialog nor send a second activation request; nothing in this fragment sets it back to false.
	 */
	private boolean displayedModalDialog = false;
	Button closeDialogButton;
	TextView responseMessage;
	ProgressBar progressBar;
	/**
	 * Read by the dialog's Close button to pick the next screen; the synchronous flow sets it from
	 * the reply's error flag, the asynchronous flow from the final status poll.
	 */
	boolean washActivationSuccess = false;
	/**
	 * Non-null only while status polling runs; startTimer creates it at most once and stopTimer
	 * cancels and clears it.
	 */
	Timer timer;
	/**
	 * Transaction ID returned by the asynchronous activation request and sent as the id on every
	 * status poll; it stays empty until that request succeeds.
	 */
	String sTransactionId = "";
	/**
	 * Created together with the fragment at full volume on the music stream, sounded on detections
	 * and released in onDetach.
	 */
	ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
	
	
	@Override
    public void onAttach(Context context) {
		super.onAttach(context);
		Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onAttach(Context)...");
		// Either onAttach(Context) or onAttach(Activity) depending on API Level
		onAttachToContext(context);
    }

	@SuppressWarnings("deprecation")
	@Override
    public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onAttach(Activity)...");
		// Either onAttach(Activity) or onAttach(Context) depending on API Level
		onAttachToContext(activity);
    }
	
	private void onAttachToContext(Context context) {
		
		this.context = context;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onCreate...");
	}


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
    	Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onCreateView...");
        View view = inflater.inflate(R.layout.fragment_car_wash_member_club_qr_code_automatic_scan, container, false);

        return view;
    }
    


    /**
     * Reads the argument map, wires the Close button, builds the detector and camera source,
     * installs the frame processor and only then calls configureCamera, so the processor is in
     * place before the camera can start delivering frames.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstance) {
    	
    	Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onViewCreated...");
    	
    	// Retrieve Values From the Fragment's argument bundle
    	final HashMap<Object,Object> parametersMap = (HashMap<Object,Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
    	
    	// Initializing The Close Button On the QR Code Scan Screen
		Button closeButton = (Button) view.findViewById(R.id.button_close);
		// Leaves the scan screen by asking TabsActivity to show the automatic QR code screen,
		// passing the same argument map so the earlier selections carry over.
		closeButton.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View view) {

	    		Log.i("INFO", "Pressed CLOSE...");
				view.playSoundEffect(SoundEffectConstants.CLICK);
				((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeAutomatic", "", false, parametersMap);
			}
		});
    	
    	
    	// The availability result only goes into the cameraLogging text; it does not gate any of
    	// the setup that follows.
    	int googlePlayServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    	String cameraLogging = "Inside CarWashMemberClubQrCodeAutomaticScanFragment (onCreate)... Google Play Services Available [" + (googlePlayServicesAvailable == ConnectionResult.SUCCESS) + "]... ";
		
    	cameraView = (SurfaceView) view.findViewById(R.id.live_camera_view); // contains Surface Holder
    	qrCodeValue = (TextView) view.findViewById(R.id.text_qrcodevalue);
    	// The preview starts hidden; displayCameraPreview makes it visible after registering its
    	// surface callback, so the surface is created, and the camera started, only once
    	// permission is confirmed.
    	cameraView.setVisibility(View.INVISIBLE);
    	
    	// Settings for Barcode Detector
        barcodeDetector =
                new BarcodeDetector.Builder(context)
                        .setBarcodeFormats(Barcode.QR_CODE)
                        .build();
        
        // Creating camera preview 
        
        // Getting Screen height and width
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // The display's pixel dimensions are handed to the camera source as the requested preview
        // size, from which the camera source picks a supported size.
        this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenHeight = displayMetrics.heightPixels;
        int screenWidth = displayMetrics.widthPixels;

        // The camera source pulls preview frames and passes each one to barcodeDetector, so the
        // processor installed below only receives detections after cameraSource.start runs in
        // surfaceCreated.
        cameraSource = new CameraSource
                .Builder(context, barcodeDetector)
                .setRequestedPreviewSize(screenHeight, screenWidth)
                .setAutoFocusEnabled(true)
                .build();
        
        cameraLogging += "Camera Window Height [" + screenHeight + " px]... Camera Window Width [" + screenWidth + " px]... ";

        // Adding Callback listener
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            // Runs on the detector's background thread once per processed frame; frames with no QR
            // code in them are ignored.
            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {

                final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                if (barcodes.size() != 0) {
                    
                    // Locking on the context makes detections run one at a time. The 150 ms beep
                    // and the code extraction happen for every frame that holds a code, even after
                    // the dialog is already up.
                    synchronized (context) {
                    	
                    	toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 150);
                        // When a frame holds several codes, only the one at index 0 of the
                        // detector's array is used.
                        String qrCodeData = barcodes.valueAt(0).rawValue;
                        Log.i("INFO", "QR Code Detected... Value [" + qrCodeData + "]");
                        
                        // Get only Digits - QR Codes may be encoded as URLs
                        if (qrCodeData.contains("carwashqrcode_")) {
                        	// A value such as abc/carwashqrcode_12345 splits into abc/ and 12345,
                        	// and the last part, 12345, becomes the code; a value without the
                        	// marker is used unchanged.
                        	String[] qrCodeValueData = qrCodeData.split("carwashqrcode_");
                        	qrCodeData = qrCodeValueData[qrCodeValueData.length - 1];  // Get Last Index
                        	Log.i("INFO", "Extracted Numeric QR Code from URL [" + qrCodeData + "]");
                        }
                        
						// This check only stops posting for frames after the dialog is shown;
						// getActivity returns null once the fragment is detached, which also stops
						// posting.
						if ((getActivity() != null) && (!displayedModalDialog)) {

							final String sQrCodeValue = qrCodeData;
							// The dialog and its views can only be touched on the main thread, so
							// the rest of the handling, including starting the web request, is
							// posted there.
							getActivity().runOnUiThread(new Runnable() {
						        public void run() {
						        	Log.i("INFO", "Execute Code on Main Thread");
									// Frames detected before the first Runnable ran posted their
									// own Runnables; only the first of them goes on.
									if (displayedModalDialog) {
										return;
									}
						        	qrCodeValue.setText("QR Code Detected");
									displayedModalDialog = true;
		                            // Determine POS Type For Processing and Start Process
									final String sSelectedPosType = (String) parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_POS_TYPE");
		                            
		                            // Two POS types share the asynchronous flow, which returns a
		                            // transaction ID to poll; every other value, including an
		                            // unrecognised one, takes the synchronous flow, whose single
		                            // reply carries the result.
		                            if (sSelectedPosType.equals("exacta")) {
										processAutomaticWashQrCodeMemberAsynchronous(sQrCodeValue);
									}
		                            else if (sSelectedPosType.equals("unitec")) {
										processAutomaticWashQrCodeMemberAsynchronous(sQrCodeValue);
									}
									else if (sSelectedPosType.equals("washddi")) {
										processAutomaticWashQrCodeMemberSynchronous(sQrCodeValue);
									}
									else {
										processAutomaticWashQrCodeMemberSynchronous(sQrCodeValue);
									}
						        }
						    });
						}
                    }
                }
            }
        });
        
        cameraLogging += "Barcode Detector Is Operational [" + barcodeDetector.isOperational() + "]... ";
        // A detector whose native dependencies are not yet available reports not operational and
        // returns no detections; the only reaction here is the low-storage check and its toast,
        // and setup carries on.
        if (!barcodeDetector.isOperational()) {
            Log.i("INFO", "Barcode Detector Dependencies Are Not Yet Available");
            // Check for low Storage. If there is low storage, the native library will not be downloaded, so detection will not become operational.
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Registering a null receiver registers nothing and returns the current sticky
            // broadcast matching the filter, so a non-null result means the low-storage broadcast
            // is in effect.
            boolean hasLowStorage = getActivity().registerReceiver(null, lowstorageFilter) != null;
            cameraLogging += "Has Low Storage [" + hasLowStorage + "]... ";

            if (hasLowStorage) {
                Toast.makeText(context, "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage", Toast.LENGTH_LONG).show();
                Log.i("INFO", "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage");
            }
        }
        
        // Check camera permission, then show the camera preview
        configureCamera();
        
    }
    
    
    @Override
    public void onStart() {
    	
    	Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onStart...");
        super.onStart();
    }
    
    
    @Override
    public void onStop() {
    	
    	Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onStop...");
    	super.onStop();
    }
    
    
    /**
     * Releases the camera source and the tone generator and cancels any polling timer when the
     * fragment leaves its activity, so no status poll keeps running after it.
     */
    @Override
    public void onDetach() {
    	
    	Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onDetach...");
    	super.onDetach();
    	context = null;
    	cameraSource.release();
    	stopTimer();
    	toneGenerator.release();
    }
    
    
    /**
     * Chooses between starting the preview and asking for the camera permission. Before API 23 the
     * permission is granted at install, so it counts as held; from API 23 on, the runtime check
     * against the AppManager context decides.
     */
    private void configureCamera() {
        
    	boolean permissionCamera;
    	
    	// Must have API Level 23 (Marshmallow) to handle runtime permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        	
        	if (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) { 
        		permissionCamera = false; 
        	}
        	else {
        		permissionCamera = true;
        	}
        }
        else {
        	permissionCamera = true;
        }
        
        Log.i("INFO", "Configure Camera... Camera Permission Granted [" + permissionCamera + "]");
        
        if (permissionCamera) {
        	displayCameraPreview();
        }
        else {
        	// The request code 50000 is matched in onRequestPermissionsResult, which calls this
        	// method again after a grant; the preview stays hidden until then.
        	requestPermissions(new String[]{Manifest.permission.CAMERA}, 50000);
        }
    }
    
    
    /**
     * Registers the callback that ties the camera to the surface's lifetime, then shows the view,
     * which lets the surface be created and surfaceCreated start the camera.
     */
    private void displayCameraPreview() {
    	
    	Log.i("INFO", "Display Camera Preview");
    	cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
            	Log.i("INFO", "Camera Surface Created...");
            	try {
                    
            		// Check for Camera Permissions
            		boolean permission = true;
                	// Permission is checked again here because CameraSource.start needs the camera
                	// permission; without it the surface simply stays blank.
                	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                		if (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) { 
                			permission = false; 
                		}
                	}
                	
                    if (permission) {
                    	// start throws IOException when the holder cannot be used as the preview
                    	// display; that exception is only printed, leaving the preview empty.
                    	cameraSource.start(cameraView.getHolder());
                    }
                    
                } catch (IOException ie) {
                    ie.printStackTrace();
                } 
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                       int height) {
            	Log.i("INFO", "Camera Surface Changed...");
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            	Log.i("INFO", "Camera Surface Destroyed...");
                // Stopping when the surface is destroyed keeps the camera from drawing into a gone
                // surface; a later surfaceCreated starts the same source again, and only onDetach
                // releases it.
                cameraSource.stop();
            }
        }); 
    	
    	cameraView.setVisibility(View.VISIBLE);
    }
    
    
    /**
     * Builds and shows the status dialog and points the responseMessage, progressBar and
     * closeDialogButton fields at its views, which the web-service handlers update later; it opens
     * with a spinner and no Close button.
     */
    private void displayQrCodeStatusDialog() {
    	
    	Log.i("INFO", "Display QR Code Status Dialog");
    	getView().playSoundEffect(SoundEffectConstants.CLICK);
    	// Displays Dialog with the QR Code activation status
		final AlertDialog qrCodeStatusDialog = new AlertDialog.Builder(context).create(); 
		LayoutInflater layoutInflaterQrCodeStatus = getActivity().getLayoutInflater();
		View viewQrCodeStatus = layoutInflaterQrCodeStatus.inflate(R.layout.dialog_qr_code_status, null);
		qrCodeStatusDialog.setView(viewQrCodeStatus);
		// Back presses and taps outside are ignored, so the dialog can only be left through its
		// Close button.
		qrCodeStatusDialog.setCancelable(false);
		qrCodeStatusDialog.setCanceledOnTouchOutside(false);
		
		responseMessage = (TextView) viewQrCodeStatus.findViewById(R.id.qr_code_status_description);
		progressBar = (ProgressBar) viewQrCodeStatus.findViewById(R.id.progress_spinner_qr_code_status);
		progressBar.setVisibility(View.VISIBLE);
		
		closeDialogButton = (Button) viewQrCodeStatus.findViewById(R.id.button_qr_code_status_close);
		// Hidden until a request ends or a status poll reports completion, so the dialog cannot be
		// closed while a result is still pending.
		closeDialogButton.setVisibility(View.GONE);
		closeDialogButton.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View view) {

	    		Log.i("INFO", "Pressed CLOSE");
				view.playSoundEffect(SoundEffectConstants.CLICK);
				qrCodeStatusDialog.dismiss();
				
				// Success goes to the summary screen with no arguments; a failure or error returns
				// to the automatic QR code screen with the original argument map.
				if (washActivationSuccess) {
	            	// Go to Car Wash Member Club Summary
					((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
				}
				else {
					// Retrieve Values From the Fragment's argument bundle
					HashMap<Object,Object> parametersMap = (HashMap<Object,Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                	((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeAutomatic", "", false, parametersMap);
				}
			}
		});
		
		qrCodeStatusDialog.show();
    }
    
    
    /**
     * Clears the stored automatic-activation selections after a successful activation by writing
     * empty strings under each key instead of removing the keys, so getString returns the empty
     * string rather than a caller's default.
     */
    private void resetStoredParameters() {
    	
    	Log.i("INFO", "Reset Stored Parameters");
		// Reset Stored Preferences
    	SharedPreferences settings = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("com.ixtaren.IxtaRenCarWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_ID", "");
		editor.putString("com.ixtaren.IxtaRenCarWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_NAME", "");
		editor.putString("com.ixtaren.IxtaRenCarWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PLAN_ID", "");
		editor.putString("com.ixtaren.IxtaRenCarWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_VEHICLE_ID", "");
		editor.putString("com.ixtaren.IxtaRenCarWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "");
		editor.putString("com.ixtaren.IxtaRenCarWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_POS_TYPE", "");
		editor.putString("com.ixtaren.IxtaRenCarWash.KEY_QR_CODE_AUTOMATIC_MEMBER_EXTRAS_ORDER_REFERENCE_ID", "");
		// commit writes to storage before it returns, so the cleared values are saved by the time
		// the Close button is shown.
		editor.commit();
    }
    
    
    /**
     * Polls the transaction status every 1500 ms, starting 1500 ms after this call; the null check
     * keeps a second call from creating a second timer.
     */
    private void startTimer() {
    	
    	Log.i("INFO", "Start Timer");
    	if (timer == null) {
    		
    		timer = new Timer();
			TimerTask timerTask = new TimerTask(){
			   public void run(){
				   // Runs on the Timer's own thread and only queues a Volley request, so polls
				   // follow the fixed schedule without waiting for earlier replies, and several
				   // can be in flight at once.
				   getTransactionStatus();
			   }
			};

			// Poll the transaction status at a fixed interval
			int repeatTimeout = 1500;
			timer.schedule(timerTask, (long)repeatTimeout, (long)repeatTimeout);
    	}
    }
    
    
    /**
     * With no timer it does nothing, so the completion path and onDetach can both call it.
     */
    private void stopTimer() {
    	
    	Log.i("INFO", "Stop Timer");
    	if (timer != null) {
    		timer.cancel();
    		timer = null;
    	}
    }
    
    
    /**
     * Applies one status reply on the UI thread: the message is shown on every reply, but the
     * outcome, spinner, Close button, stored-value reset and timer stop only change once
     * transactionComplete is "Y".
     */
    private void processTransactionStatusUpdate(final JSONObject jsonResponse) {
    	
    	Log.i("INFO", "Process Transaction Status Update");
    	if ((getActivity() != null)) {
    		getActivity().runOnUiThread(new Runnable() {
		        public void run() {
		        	Log.i("INFO", "UI Thread Run Method");
		        	// optString returns an empty string for a missing key, so a reply without
		        	// transactionComplete counts as not complete and polling continues, and only
		        	// an exact "Y" for washActivationSuccess counts as success.
		        	String transactionComplete = jsonResponse.optString("transactionComplete");
					String sResponseMessage = jsonResponse.optString("responseMessage");
					boolean bSuccess = jsonResponse.optString("washActivationSuccess").equals("Y");
        			responseMessage.setText(sResponseMessage);
        			
					if (transactionComplete.equals("Y")) {
						washActivationSuccess = bSuccess;
						progressBar.setVisibility(View.GONE);
	    				closeDialogButton.setVisibility(View.VISIBLE);
	    				if (washActivationSuccess) {
	    					resetStoredParameters();
	    				}
	    				stopTimer();
					}
		        }
		    });
    	}
    }
    
    
    /**
     * Handles only the camera request code 50000; a grant runs configureCamera again, which now
     * finds the permission and shows the preview, while a denial or an empty result array from a
     * cancelled request is only logged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        Log.i("INFO", "Got Request Permission Result");
        
        if (requestCode == 50000) {
        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        		Log.i("INFO", "Permission for CAMERA Granted");
        		
        		// configureCamera is posted to the UI thread when an activity is attached; without
        		// one it runs directly on the calling thread.
        		if ((getActivity() != null)) {
        			getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                        	Log.i("INFO", "Call Configure Camera on Main UI Thread");
                        	configureCamera();
                        }
                    });
        		}
        		else {
        			Log.i("INFO", "Call Configure Camera on NOT on Main UI Thread");
        			configureCamera();
        		}
            } else {
            	Log.i("INFO", "Permission for CAMERA Denied");
            }
        }
    }
    
    
    /**
     * Sends one activation request whose reply carries the final result. It opens the status
     * dialog first because the listeners write into its views, then reads the selections from the
     * argument map, picks the endpoint by POS type and queues a POST on AppManager's Volley queue.
     */
    private void processAutomaticWashQrCodeMemberSynchronous(final String sQrCodeID) {
    	
    	Log.i("INFO", "Process Automatic Wash QR Code Member (Synchronous)... QR Code ID [" + sQrCodeID + "]");
    	
    	displayQrCodeStatusDialog();
		
		// Retrieve Vehicle Information From the Fragment's argument bundle
		HashMap<Object,Object> parametersMap = (HashMap<Object,Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
		final String sCarWashProgramId = (String) parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_ID");
		final String sSelectedPlanID = (String) parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PLAN_ID");
		final String sVehiclePlanID = (String) parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_VEHICLE_PLAN_ID");
		final String sVehicleID = (String) parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_VEHICLE_ID");
		final String sDiscountClub = (String) parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB");
		// Both order reference IDs become an empty string when they are absent from the map, so
		// the request body always carries them with a string value.
		final String sDiscountClubOrderReferenceID = (parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID") == null) ? "" : (String) parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID");
		final String sPosType = (String) parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_POS_TYPE");
		final String sExtrasOrderReferenceID = (parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID") == null) ? "" : (String) parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID");


		// POS types that match neither named value fall through to the last endpoint.
		String url = "";
		// DetermineWeb Service based on POS Type selected
		if (sPosType.equals("mobilepos")) {
			url = "https://www.carwash-api.example/ws/tunneldevice/processrequestmember.php"; // Use Tunnel Device WebService (Synchronous)
		}
		else if (sPosType.equals("washddi")) {
			url = "https://www.carwash-api.example/ws/washddi/automaticwashactivation/processrequestmember.php"; // Use WASHDDI WebService (Synchronous)
		}
		else {
			url = "https://www.carwash-api.example/ws/iotdevice/automaticwashactivation/processrequestmember.php"; // Use iOTDevice WebService (Synchronous)
		}

		// Getting Date & Time
		String localeTime = new SimpleDateFormat("yyyy-MM-dd").format(new Date()); 
		// Get parameters from configuration
		SharedPreferences settings = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		// Location and e-mail come from shared preferences and are sent as empty strings if they
		// were never saved; the localtime value holds only the date, with no time of day.
		String locationId = settings.getString("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_ID", "");
		String email = settings.getString("com.ixtaren.IxtaRenCarWash.KEY_USER_EMAIL_ADDRESS", "");

		// These keys form the JSON body; unlike the asynchronous flow, this one also sends
		// extrasorderid.
		final Map<String,String> requestParameters = new HashMap<>();
		requestParameters.put("appid", AppManager.getInstance().getAppId());
		requestParameters.put("locationid", locationId);
		requestParameters.put("email", email);
		requestParameters.put("programid", sCarWashProgramId);
		requestParameters.put("qrcodeid", sQrCodeID);
		requestParameters.put("localtime", localeTime);
		requestParameters.put("planid", sSelectedPlanID);
		requestParameters.put("vehicleid", sVehicleID);
		requestParameters.put("discountclub", sDiscountClub);
		requestParameters.put("discountcluborderid", sDiscountClubOrderReferenceID); 
		requestParameters.put("vehicleplanid", sVehiclePlanID);
		requestParameters.put("postype", sPosType);
		requestParameters.put("extrasorderid", sExtrasOrderReferenceID);
		
		Response.Listener<JSONObject> listener = new Response.Listener <JSONObject>() {

			@Override
			public void onResponse(JSONObject jsonResponse) {
				
				Log.i("INFO", "Web Service Response (Process Automatic Wash QR Code Member (Synchronous)) = [" + jsonResponse.toString() + "]");
				try {		

					// A reply with error false marks success and clears the stored selections
					// before the message is read; a reply with no error key throws and shows the
					// generic failure text instead.
					boolean bError = jsonResponse.getBoolean("error");
					if (!bError) {
						// Wash was able to be activated. Reset Stored Values, & assume yelp prompt interaction
						washActivationSuccess = true;
						resetStoredParameters();
						
						// Program IDs containing "vacuum" leave the counters untouched; any other
						// success adds one to both review-prompt counters, starting from 0 when a
						// counter is absent, so a stored 2 becomes 3.
						if (!sCarWashProgramId.contains("vacuum")) {
							SharedPreferences.Editor editor = settings.edit();
							editor.putInt("com.ixtaren.IxtaRenCarWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", settings.getInt("com.ixtaren.IxtaRenCarWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0) + 1);
							editor.putInt("com.ixtaren.IxtaRenCarWash.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", settings.getInt("com.ixtaren.IxtaRenCarWash.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0) + 1);
							editor.commit();
						}
					}
					
					// Shown for both success and error replies; the Close button that appears next
					// leads on according to washActivationSuccess.
					String sResponseMessage = jsonResponse.getString("responseMessage");
					responseMessage.setText(sResponseMessage);
					progressBar.setVisibility(View.GONE);
    				closeDialogButton.setVisibility(View.VISIBLE);
				}
				catch (JSONException e) {

					Log.i("INFO", "Error Parsing JSON (Process Automatic Wash QR Code Member (Synchronous))... Message [" + e.getMessage() + "]");
					responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
					progressBar.setVisibility(View.GONE);
    				closeDialogButton.setVisibility(View.VISIBLE);
				}
			}
		};

		// Network, timeout and HTTP failures all end the same way: the generic message and the
		// Close button, with washActivationSuccess left unchanged.
		Response.ErrorListener errorListener = new Response.ErrorListener() {

    		@Override
            public void onErrorResponse(VolleyError error) {
        		
    			Log.i("INFO", "Error in Web Service Response (Process Automatic Wash QR Code Member (Synchronous))... Error Message [" + error.getMessage() + "]");
    			responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
				progressBar.setVisibility(View.GONE);
				closeDialogButton.setVisibility(View.VISIBLE);
            }
        };
        
        // Request will be made using a POST request but in the form of a JSONObject Request
        JsonObjectRequest request = new JsonObjectRequest(url, new JSONObject(requestParameters), listener, errorListener) {
        	
			// Each request sends the access token from AppManager in a custom header, read when
			// Volley asks for the headers.
			public Map<String,String> getHeaders() throws AuthFailureError {
				
				Map<String,String> headers = new HashMap<>();
				String token = AppManager.getInstance().getAccessToken();
				headers.put("X-Beacon-Mobile-Access-Token", token);
				
				return headers;
			}
		};
		
		// Disable Caching
		request.setShouldCache(false);
		
		// Disable Retries
		request.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        
		// Add request to Volley's request queue
		AppManager.getInstance().httpRequestQueue.add(request);
		// Queuing returns at once, so this line logs before any reply arrives while the dialog
		// shows its spinner.
		Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + requestParameters.toString() + "]");
    }
    
        
    /**
     * Starts an activation that completes later: the first reply holds either an error or a
     * transaction ID, and success is learned only from the status polls that follow. It opens the
     * status dialog first and sends the same selections as the synchronous flow, without the
     * extras order ID.
     */
    private void processAutomaticWashQrCodeMemberAsynchronous(final String sQrCodeID) {
    	
    	Log.i("INFO", "Process Automatic Wash QR Code Member (Asynchronous)... QR Code ID [" + sQrCodeID + "]");
		
		displayQrCodeStatusDialog();
		
		// Retrieve Data To Start iOT Process From Bundle
		HashMap<Object,Object> parametersMap = (HashMap<Object,Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
		final String sCarWashProgramId = (String) parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_ID");
		final String sSelectedPlanID = (String) parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PLAN_ID");
		final String sVehiclePlanID = (String) parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_VEHICLE_PLAN_ID");
		final String sVehicleID = (String) parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_VEHICLE_ID");
		final String sDiscountClub = (String) parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB");
		final String sDiscountClubOrderReferenceID = (parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID") == null) ? "" : (String) parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID");
		final String sPosType = (String) parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_POS_TYPE");

		// Only the first of the two asynchronous POS types gets its own endpoint; any other value
		// uses the last one.
		String url = "";
		// Determine Web Service based on POS Type selected
		if (sPosType.equals("exacta")) {
			url = "https://www.carwash-api.example/ws/exacta/washbaytriggermember.php";
		}
		else {
			url = "https://www.carwash-api.example/ws/unitec/washbaytriggermember.php";
		}

		// Getting Date & Time
		String localeTime = new SimpleDateFormat("yyyy-MM-dd").format(new Date()); 
		// Get parameters from configuration
		SharedPreferences settings = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		String locationId = settings.getString("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_ID", "");
		String email = settings.getString("com.ixtaren.IxtaRenCarWash.KEY_USER_EMAIL_ADDRESS", "");

		final Map<String,String> requestParameters = new HashMap<>();
		requestParameters.put("appid", AppManager.getInstance().getAppId());
		requestParameters.put("locationid", locationId);
		requestParameters.put("email", email);
		requestParameters.put("programid", sCarWashProgramId);
		requestParameters.put("qrcodeid", sQrCodeID);
		requestParameters.put("localtime", localeTime);
		requestParameters.put("planid", sSelectedPlanID);
		requestParameters.put("vehicleid", sVehicleID);
		requestParameters.put("discountclub", sDiscountClub);
		requestParameters.put("discountcluborderid", sDiscountClubOrderReferenceID); 
		requestParameters.put("vehicleplanid", sVehiclePlanID);
		requestParameters.put("postype", sPosType);
		
		Response.Listener<JSONObject> listener = new Response.Listener <JSONObject>() {

			@Override
			public void onResponse(JSONObject jsonResponse) {
				
				Log.i("INFO", "Web Service Response (Process Automatic Wash QR Code Member (Asynchronous)) = [" + jsonResponse.toString() + "]");
				try {		

					// The message is shown for every parseable reply. An error reply ends the flow
					// with Close visible, while a good reply leaves the spinner up and starts
					// polling; a missing transactionId throws, shows the generic text and starts
					// no timer.
					boolean bError = jsonResponse.getBoolean("error");
					String sResponseMessage = jsonResponse.getString("responseMessage");
					responseMessage.setText(sResponseMessage);
					if (bError) {
						progressBar.setVisibility(View.GONE);
	    				closeDialogButton.setVisibility(View.VISIBLE);
					}
					else {
						// Get Transaction ID
						String sTransId = jsonResponse.getString("transactionId");
						// Stored before startTimer runs, so the first poll, 1500 ms later, already
						// sends this ID.
						sTransactionId = sTransId;
						
						// Start The Time Interval at this point to check for transaction completion
						startTimer();
					}
				}
				catch (JSONException e) {

					Log.i("INFO", "Error Parsing JSON (Process Automatic Wash QR Code Member (Asynchronous))... Message [" + e.getMessage() + "]");
					responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
					progressBar.setVisibility(View.GONE);
    				closeDialogButton.setVisibility(View.VISIBLE);
				}
			}
		};

		// A failed activation request never starts the timer, so no polling follows and the dialog
		// just offers Close.
		Response.ErrorListener errorListener = new Response.ErrorListener() {

    		@Override
            public void onErrorResponse(VolleyError error) {
        		
    			Log.i("INFO", "Error in Web Service Response (Process Automatic Wash QR Code Member (Asynchronous))... Error Message [" + error.getMessage() + "]");
    			responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
				progressBar.setVisibility(View.GONE);
				closeDialogButton.setVisibility(View.VISIBLE);
            }
        };
        
        // Request will be made using a POST request but in the form of a JSONObject Request
        JsonObjectRequest request = new JsonObjectRequest(url, new JSONObject(requestParameters), listener, errorListener) {
        	
			public Map<String,String> getHeaders() throws AuthFailureError {
				
				Map<String,String> headers = new HashMap<>();
				String token = AppManager.getInstance().getAccessToken();
				headers.put("X-Beacon-Mobile-Access-Token", token);
				
				return headers;
			}
		};
		
		// Disable Caching
		request.setShouldCache(false);
		
		// Disable Retries
		request.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        
		// Add request to Volley's request queue
		AppManager.getInstance().httpRequestQueue.add(request);
		Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + requestParameters.toString() + "]");
    }
    

    /**
     * Sends one status query for sTransactionId, picking the endpoint by POS type the same way the
     * activation did; it runs on the Timer thread and reads the argument map again on each call.
     */
    private void getTransactionStatus() {
    	
    	Log.i("INFO", "Get Transaction Status");
    	
    	// Retrieve Data To Start iOT Process From Bundle
		HashMap<Object,Object> parametersMap = (HashMap<Object,Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
		final String sPosType = (String) parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_POS_TYPE");
    	
		// Use exacta specific web service for exacta - will handle the Wash Bay Trigger status (transaction status) specifically
		String url = "";
		if (sPosType.equals("exacta")) {
			url = "https://www.carwash-api.example/ws/exacta/getwashbaytriggertransactionstatus.php";
		}
		else {
			url = "https://www.carwash-api.example/ws/unitec/gettransactionstatus.php";
		}
		
    	Map<String,String> requestParameters = new HashMap<>();
		requestParameters.put("id", sTransactionId);
    	
    	Response.Listener<JSONObject> listener = new Response.Listener <JSONObject>() {

    		@Override
    		public void onResponse(JSONObject jsonResponse) {
        		
    			Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + jsonResponse.toString() + "]");
    			// Each reply goes to processTransactionStatusUpdate, which switches to the UI
    			// thread and does nothing once the fragment has no activity.
    			processTransactionStatusUpdate(jsonResponse);
    		}
    	};

		Response.ErrorListener errorListener = new Response.ErrorListener() {

    		@Override
            public void onErrorResponse(VolleyError error) {
        		
    			// A failed poll is only logged; the timer keeps running, so the next poll tries
    			// again and the dialog keeps its spinner until a poll reports completion.
    			Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "]");
            }
        };
        
        // Request will be made using a POST request but in the form of a JSONObject Request
        JsonObjectRequest request = new JsonObjectRequest(url, new JSONObject(requestParameters), listener, errorListener) {
        	
			public Map<String,String> getHeaders() throws AuthFailureError {
				
				Map<String,String> headers = new HashMap<>();
				String token = AppManager.getInstance().getAccessToken();
				headers.put("X-Beacon-Mobile-Access-Token", token);
				
				return headers;
			}
		};
		
		// Disable Caching
		request.setShouldCache(false);
		
		// Disable Retries
		request.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        
		// Add request to Volley's request queue
		AppManager.getInstance().httpRequestQueue.add(request);
		Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + requestParameters.toString() + "]");
    }
}
