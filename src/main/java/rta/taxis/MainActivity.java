/*
 * Runs the driver's main screen. It shows dispatched addresses and reservation offers, and lets
 * the driver accept them, confirm them with a client code or cancel them, and send free or
 * predefined messages. Most updates arrive as local broadcasts from the Conn service;
 * statusReceiver turns them into widget changes, and button handlers answer by writing a payload
 * to Conn.data_to_send and raising Conn.sending. The service_on, service_msg and auto_client flags
 * record what is active and decide which widgets each handler shows or hides. The networking and
 * GPS_Get tasks share the static connected, sending, data_to_send and fixed_GPS fields and the lat
 * and lon fields, and widget state survives recreation through matching keys in
 * onSaveInstanceState and onCreate.
 */
package rta.taxis;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Single activity holding all screen logic, with the socket and location tasks as inner classes
 * that read and write its fields directly.
 */
public class MainActivity extends Activity {
	
	/**
	 * connected, sending and data_to_send form the handshake with the networking task: a caller
	 * stores text in data_to_send and sets sending, and the task's loop writes that text to the
	 * socket and clears the flag. fixed_GPS gates position reports and is set or cleared by the
	 * location listener.
	 */
	public static Boolean connected = false, fixed_GPS = false, sending = false;
	/**
	 * Raised on every successful connection or reconnection so that networking writes one position
	 * report as soon as fixed_GPS is true; the loop then clears it, giving one report per
	 * connection.
	 */
	static Boolean send = false;
	public static String data_to_send = "",  button_text = "Iniciar";
	public static Double speed = null , old_speed = null;
	/**
	 * confirm_min and confirm_sec hold the service-confirmation countdown that ConfirmTimerMethod
	 * decrements once per second. It starts at 12:00, and both are put back to 12 and 0 whenever
	 * the countdown is stopped or runs out.
	 */
	public static Integer tax_count = 0 , uni = 5 , dec = 2, units = 25 , confirm_min = 12 , confirm_sec = 0;
	public static Double distance = null; 
	public static Integer distance_acc = 0;
	public static String cost_text = "";
	public static Boolean tax_start = false;
	/**
	 * Hold the two tasks started by GPS_read; both share the AsyncTask<Void, String, Void>
	 * signature, so one field type fits both.
	 */
	AsyncTask <Void , String , Void> networking, GPS_Get_2;
	
	/**
	 * Static wake locks, created in onCreate. The screen lock is acquired when networking
	 * publishes incoming data, and onResume releases whichever lock is held.
	 */
	static PowerManager.WakeLock screenWakeLock = null;
	static PowerManager.WakeLock partialWakeLock = null;
	
	/**
	 * IMSI, SIM_ID and SIM_number are read from TelephonyManager in onCreate. IMSI starts every
	 * position report written by networking, and IMSI and SIM_ID are shown by the options-menu
	 * dialog.
	 */
	String nmea_data = null, IMSI = null , SIM_ID = null , SIM_number = "";
	/**
	 * Written by the location listener and by parse_GPRMC, and read by networking to build a
	 * position report; both stay null until the first fix, which is why reports wait for
	 * fixed_GPS.
	 */
	Double lat = null, lon = null;
	Integer count = 0; 
	/**
	 * dataread holds the last chunk networking read from the socket; show_data and
	 * onProgressUpdate empty it after use.
	 */
	String dataread = "" , signal_fix = "" ;
	Boolean first_fix = false;
	String reply = "";
	Boolean user_active = false ;
	AlertDialog alertDialog = null;
	AlertDialog.Builder builder = null;
	/**
	 * Registered in onCreate for the Conn broadcast action and unregistered with the same
	 * reference in onDestroy.
	 */
	BroadcastReceiver statusReceiver;
	/**
	 * service_data is handed to the Confirm activity; service_min and service_sec are refreshed
	 * from the "time" extra returned under request code 1 and sent back joined as "m:s".
	 */
	String service_data = "" , service_min = "" , service_sec = "";
	/**
	 * Both histories grow as semicolon-prefixed entries, so after messages "a" and "b"
	 * received_msgs reads ";a;b". inbox and previous_serv pass them to Inbox.
	 */
	String received_msgs = "" , received_serv = "";
	Boolean last_found = false , first_look = true;
	/**
	 * full_address, client, code and phone are filled from the "add" broadcast. confirm compares
	 * the driver's input with code, and a non-empty phone makes the call-client button appear.
	 */
	String speedtest = "" , full_address = "" , client = "" , phone = "" , code ="";
	/**
	 * A java.util.Timer cannot schedule new tasks once cancelled, so onActivityResult cancels this
	 * one and replaces it with a fresh Timer before scheduling ConfirmTimerTask.
	 */
	Timer conf_time = new Timer ();
	/**
	 * Countdown used by TimerMethod: it starts at 10 and goes back to 10 when it has run out.
	 */
	Integer not_time = 10 ;
	/**
	 * True when the current service or reservation came with a phone number, so that messg and the
	 * message receiver know to hide and reshow callClientButton along with the other client
	 * widgets.
	 */
	Boolean auto_client =  false;
	/**
	 * Records the host that networking picked from Conn.dep on its latest connection attempt.
	 */
	String IP = "";
	Boolean band = true;
	int x = 1;
	int contb = 0;
	int dirc = 3;
	Integer timecon1 = 66;
	NotificationCompat.Builder notificationBuilder;
	/**
	 * GPS_on is set in onCreate when the device has GPS hardware, and makes GPS_Get also request
	 * GPS-provider updates. service_on marks an accepted dispatched service and service_msg an
	 * accepted reservation; together they choose what the receiver and messg hide or restore.
	 */
	static Boolean GPS_on = false, service_on = false , service_msg = false;
	TextToSpeech mTts;
	Button callButton , clientMessageButton , callClientButton , toggleMessagesButton ;
	Button acceptButton , acceptButton2 , acceptButton3 , fiveMinuteButton , msgConfirmButton , msgCancelButton , tenMinuteButton , reserveButton ;
	Button fifteenMinuteButton, hideTimerButton ;
	TextView dir1 , dir2 , dir3 , l ;
	ImageView iv1 , min , deci , cent , companyLogo;
	public Intent service;
	Timer not_timer;
	TextView clientLabel , messagesText ;
    /**
     * Builds the screen, defines and registers the Conn broadcast receiver, prepares the wake
     * locks and reads the SIM identifiers. It then either restores widget state from a saved
     * bundle or, on first launch, checks the location providers and starts the Conn service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_main);
	    
		
		//  Force landscape screen orientation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		//  Widgets and buttons.
		dir1 = (TextView) findViewById(R.id.dir1);
		// These field lookups must happen before the receiver is registered, because onReceive
		// uses the fields directly.
		acceptButton = (Button) findViewById (R.id.accept1);
		// Held as final locals so that the anonymous receiver can capture them; later code that
		// needs them looks them up again by id.
		final ImageView gpsStatusIcon = (ImageView) findViewById (R.id.imageView6);
		final ImageView connectionStatusIcon = (ImageView) findViewById (R.id.imageView7);
		
		
		fiveMinuteButton = (Button) findViewById (R.id.button14);
		tenMinuteButton = (Button) findViewById (R.id.button15);
		fifteenMinuteButton = (Button) findViewById (R.id.button16);
		hideTimerButton = (Button) findViewById (R.id.button3);
		msgConfirmButton = (Button) findViewById (R.id.button17);
		msgCancelButton = (Button) findViewById (R.id.button18);
		clientLabel = (TextView) findViewById (R.id.textView3);
		callButton = (Button) findViewById (R.id.button9);
		callClientButton = (Button) findViewById (R.id.button10);
		clientMessageButton = (Button) findViewById (R.id.button11);
		toggleMessagesButton = (Button) findViewById (R.id.button13);
		reserveButton = (Button) findViewById (R.id.button19);
		
		messagesText = (TextView) findViewById (R.id.textView4);
		// Makes the messages view scroll once prepended messages grow past its height.
		messagesText.setMovementMethod(ScrollingMovementMethod.getInstance());
		reserveButton.setVisibility(View.INVISIBLE);
		
		// Each broadcast may carry any subset of the extras handled below. Every extra has its own
		// try block, so a missing one only skips its own block and the rest are still processed.
		statusReceiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {
		    	
		        // Swaps in the regional logo on every broadcast while Conn.dep names that
		        // department, in either spelling (with or without the accent).
		        if (Conn.dep.equals("Atlantico") || Conn.dep.equals("Atlántico")){
		        	ImageView companyLogo = (ImageView) findViewById (R.id.imageView4);
		        	Resources res = getResources();
	    			companyLogo.setImageDrawable(res.getDrawable(R.drawable.rta_barranquilla));
		        }
		    	
		    	//Get fast connection notifier.
		    	String status = intent.getStringExtra("status");
		    	// When the "status" extra is absent, getStringExtra returns null and the equals
		    	// call throws a NullPointerException, which the catch swallows. Any non-null value
		    	// passes the combined test, so only "disconnected" and "connected" change the
		    	// icon.
		    	try{
		    		if (!status.equals("") || !status.equals(null)){
		    			if (status.equals("disconnected")){
		    				connectionStatusIcon.setImageResource(R.drawable.x_red_thin_shadow);
		    			}
		    			else if(status.equals("connected")){
		    				connectionStatusIcon.setImageResource(R.drawable.tick_48);
		    			}
		    		}
		    	}
		    	catch (Exception e){
		    		e.printStackTrace();
		    	}
		    	
		    	//Get fast GPS notifier.
		    	String gps_status = intent.getStringExtra("gps_status");
		    	// Same pattern for gps_status: "GPS" and "NET" both count as a fix and show the
		    	// tick, "NO_FIX" shows the cross, and any other value leaves the icon as it is.
		    	try{
		    		if (!gps_status.equals("") || !gps_status.equals(null)){
		    			if (gps_status.equals("GPS")){
		    				gpsStatusIcon.setImageResource(R.drawable.tick_48);
		    			}
		    			else if(gps_status.equals("NET")){
		    				gpsStatusIcon.setImageResource(R.drawable.tick_48);
		    			}
		    			else if(gps_status.equals("NO_FIX")){
		    				gpsStatusIcon.setImageResource(R.drawable.x_red_thin_shadow);
		    			}
		    		}
		    	}
		    	catch (Exception e){
		    		e.printStackTrace();
		    	}
		    	
		    	//Get notification to register address.
		    	String add = intent.getStringExtra("add");
		    	try{
		    		// A new address is taken only while neither a service nor a reservation is in
		    		// progress, so a dispatch already accepted is not overwritten.
		    		if ((!add.equals("") || !add.equals(null)) && !service_msg && !service_on){
		    			TextView messagesText = (TextView) findViewById (R.id.textView4);
	        			messagesText.setVisibility(View.INVISIBLE);
	        			toggleMessagesButton.setVisibility(View.VISIBLE);
	        			toggleMessagesButton.setText("MOSTRAR\nMENSAJES");
		        		toggleMessagesButton.setEnabled(false);
		    			// The payload is split into lines: a command word plus the address, then
		    			// the client name, then the client code, and a sixth line carries the
		    			// phone. For "GOTO Calle 1\nCliente\n42", full_address is "Calle 1",
		    			// client "Cliente", code "42" and phone "". With fewer than three lines
		    			// the split throws, after the message view has already been hidden.
		    			String add_split [] = add.split("\\r?\\n");
			    		// substring(5) drops a four-letter command word and its space.
			    		full_address = add_split[0].substring(5); // Remove GOTO and get the address
			    		client = add_split[1];// Get the client name
			    		code = add_split[2]; //Get the client code.
				    	if (add_split.length == 6) // If phone number is given.
				    		phone = add_split[5];
				    	else
				    		phone = "";
				    	
				    	/*
				    	 * Set the address on the main screen.
				    	 */
				    	dir1.setVisibility(TextView.VISIBLE);
				    	acceptButton.setVisibility(TextView.VISIBLE);
				    	dir1.setText(full_address);
		    		}
		    	}
		    	catch (Exception e){
		    		e.printStackTrace();
		    	}
		    	
		    	//Pass timer update from Conn class to MainActivity class.
		    	String time = intent.getStringExtra("time");
		    	try{
		    		if(time.equals("0"))
		    		{
		    			/*
		    			 * Hide direction buttons, as timer has expired.
		    			 * 
		    			 */
		    			dir1.setVisibility(TextView.INVISIBLE);
		    			acceptButton.setVisibility(TextView.INVISIBLE);
		    			Button toggleMessagesButton = (Button) findViewById (R.id.button13);
		    			toggleMessagesButton.setEnabled(true);
		    			Button reserveButton = (Button) findViewById (R.id.button19);
		    			reserveButton.setEnabled(true);
		    		}
		    		else
		    		{
		    			acceptButton.setText("Aceptar (" + time + ")");
		    			toggleMessagesButton.setVisibility(View.VISIBLE);
	    				toggleMessagesButton.setText("MOSTRAR\nMENSAJES");
		    			
	    				// The reserve button is blanked and hidden while a dispatch countdown is
	    				// running.
	    				reserveButton.setText(".");
	        			reserveButton.setVisibility(View.INVISIBLE);
		    		}
		    	}
		    	catch(Exception e)
		    	{
		    		e.printStackTrace ();
		    	}
		    	
		    	// This local shadows the not_time field. A "0" from Conn ends a reservation offer
		    	// by hiding its reply buttons and address and re-enabling the message and reserve
		    	// buttons.
		    	String not_time = intent.getStringExtra("not_time");
		    	try{
		    		if(not_time.equals("0"))
		    		{
		    			fiveMinuteButton.setVisibility(Button.INVISIBLE);
		    			tenMinuteButton.setVisibility(Button.INVISIBLE);
		    			fifteenMinuteButton.setVisibility(Button.INVISIBLE);
		    			hideTimerButton.setVisibility(Button.INVISIBLE);
		    			dir1.setVisibility(TextView.INVISIBLE);
		    			
		    			Button toggleMessagesButton = (Button) findViewById (R.id.button13);
		    			toggleMessagesButton.setEnabled(true);
		    			Button reserveButton = (Button) findViewById (R.id.button19);
		    			reserveButton.setEnabled(true);
		    		}
		    	}
		    	catch(Exception e)
		    	{
		    		e.printStackTrace ();
		    	}
		    	
		    	//Get incoming message notification.
		    	String msg = intent.getStringExtra("msg");
		    	try{
		    		if (!msg.equals("") || !msg.equals(null)){
		    			received_msgs = received_msgs + ";" + msg;
		    			String msg_split[] = msg.split("\\ ");
		    			EditText text = (EditText) findViewById(R.id.editText2);
		    			Button callButton = (Button)findViewById(R.id.button9);
				        Button callClientButton = (Button)findViewById(R.id.button10);
				        Button clientMessageButton = (Button)findViewById(R.id.button11);
				        Button toggleMessagesButton = (Button) findViewById (R.id.button13);
				        TextView clientLabel = (TextView) findViewById (R.id.textView3);
				        
				        /*
				         * Hide Client buttons and textview.
				         */
				        if(service_on)
				        {
				        	dir1.setVisibility(TextView.INVISIBLE);
				        	clientLabel.setVisibility(TextView.INVISIBLE);
				    		callButton.setVisibility(Button.INVISIBLE);
				    		clientMessageButton.setVisibility(Button.INVISIBLE);
				        }
				        
				        if (auto_client)
				        {
				        	callClientButton.setVisibility(Button.INVISIBLE);
				        }
				        
				        /*
				    	 * Hide reservation buttons if a reservation has been viewed.
				    	 */
				    	if (service_msg)
				    	{
				    		dir1.setVisibility(View.INVISIBLE);
				    		msgConfirmButton.setVisibility(View.INVISIBLE);
				    		msgCancelButton.setVisibility(View.INVISIBLE);
				    	}
				    	
		    			// A reservation offer is shown only when nothing is in progress; otherwise
		    			// the offer is recorded in received_msgs but not displayed.
		    			if (msg_split[0].equals("Ningun")){
		    				if (!service_on && !service_msg)
		    				{
		    					TextView messagesText = (TextView) findViewById (R.id.textView4);
		    					messagesText.setVisibility(View.INVISIBLE);
		    					toggleMessagesButton.setText("MOSTRAR\nMENSAJES");
		    					toggleMessagesButton.setEnabled(false);
		    					toggleMessagesButton.setVisibility(View.VISIBLE);
		    					
		    					reserveButton.setVisibility(View.INVISIBLE);
		    					reserveButton.setEnabled(false);
		    					
		    					// The address is the text between the first and second asterisk,
		    					// so "Ningun ... *Calle 2" shows "Calle 2". A message with no
		    					// asterisk throws here, after the message view has been hidden and
		    					// the reserve button disabled.
		    					String address = msg.split("\\*")[1];
					    		
					    		/*
					    		 * Set the address on the main screen.
					    		 */
		    					
					    		dir1.setVisibility(TextView.VISIBLE);
					    		dir1.setText(address);
					    		// The three reply buttons each accept the reservation with a
					    		// different arrival time; the hide-timer button stays hidden.
					    		fiveMinuteButton.setVisibility(Button.VISIBLE);
				    			tenMinuteButton.setVisibility(Button.VISIBLE);
				    			fifteenMinuteButton.setVisibility(Button.VISIBLE);
				    			hideTimerButton.setVisibility(Button.INVISIBLE);
		    				}
		    			}
		    			else
		    			{
		    				TextView messagesText = (TextView) findViewById (R.id.textView4);
		    				
		    				/*
		    				 * If the address view is hidden, show messages.
		    				 */
		    				if(dir1.getVisibility() == TextView.INVISIBLE)
		    				{
		    					messagesText.setVisibility(View.VISIBLE);
		    					toggleMessagesButton.setText("OCULTAR\nMENSAJES");
		    				}
		    				
		    				// The placeholder text is replaced by the first message; after that,
		    				// each new message is prepended with a blank line so the newest sits
		    				// on top.
		    				if (messagesText.getText().toString().equals("No hay Mensajes Nuevos"))
		    				{
		    					messagesText.setText(msg);
		    				}
		    				else
		    				{
		    					messagesText.setText(msg + "\n\n" + messagesText.getText().toString());
		    				}
		    			}
		    		}
		    	}
		    	catch (Exception e){
		    		e.printStackTrace();
		    	}
		    }
		};
	    
	    //  Set screen always on.
	    getWindow().setFlags  (  WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
	    
	    // These flags let the activity appear over the lock screen when networking brings it to
	    // the front on incoming data.
	    this.getWindow().setFlags  (  WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD, WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD );
	    this.getWindow().setFlags  (  WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED );
	    
	    PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
	    // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquisition and ON_AFTER_RELEASE keeps it
	    // lit for a moment after release. The tags are just labels.
	    screenWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |PowerManager.ACQUIRE_CAUSES_WAKEUP |PowerManager.ON_AFTER_RELEASE, "full");
	    partialWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "partial");
		//  Register LocalBroadcastManager.
	    LocalBroadcastManager.getInstance(this).registerReceiver( (statusReceiver) , new IntentFilter("rta.taxis.Conn.REQUEST_PROCESSED"));
	    // Set keyboard to remain invisible until used.
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	    
	    //  Message Dialog.
	    builder = new AlertDialog.Builder(this);
	    TelephonyManager mtelephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
	    // These telephony getters need phone-state permission and can return null, for example
	    // without a SIM; a null IMSI would appear as "null" in position reports and in the SIM
	    // dialog.
	    IMSI = mtelephonyManager.getSubscriberId();
		SIM_ID = mtelephonyManager.getSimSerialNumber();
		SIM_number = mtelephonyManager.getLine1Number();
		TextView tv1 = (TextView) findViewById (R.id.textView11);
    	tv1.setText("");
	    
	    //  Set user as active.
	    user_active = true;
	    
	    // A non-null bundle means the activity is being recreated. Texts, visibilities and the
	    // enabled state saved in onSaveInstanceState are read back under the same keys, so both
	    // methods must change together. The two status icons are recomputed from Conn's static
	    // flags instead of being saved.
	    if(savedInstanceState != null){
	    	dir1.setText(savedInstanceState.getString( "dir1" ));
	    	dir1.setVisibility(savedInstanceState.getInt( "dir1vis" ));
	    	clientLabel.setText(savedInstanceState.getString( "tv3" ));
	    	clientLabel.setVisibility(savedInstanceState.getInt( "tv3vis" ));
	    	callButton.setVisibility(savedInstanceState.getInt( "b9vis" ));
	    	clientMessageButton.setVisibility(savedInstanceState.getInt("b11vis"));
	    	callClientButton.setVisibility(savedInstanceState.getInt("b10vis"));
	    	messagesText.setText(savedInstanceState.getString("tv4"));
	    	messagesText.setVisibility(savedInstanceState.getInt("tv4vis"));
	    	tenMinuteButton.setVisibility(savedInstanceState.getInt("b15vis"));
	    	msgConfirmButton.setVisibility(savedInstanceState.getInt("b17vis"));
	    	acceptButton.setVisibility(savedInstanceState.getInt("acc1vis"));
	    	acceptButton.setText(savedInstanceState.getString("acc1"));
	    	
	    	fiveMinuteButton.setVisibility(savedInstanceState.getInt("b14vis"));
	    	fifteenMinuteButton.setVisibility(savedInstanceState.getInt("b16vis"));
	    	msgCancelButton.setVisibility(savedInstanceState.getInt("b18vis"));
	    	toggleMessagesButton.setEnabled(savedInstanceState.getBoolean("b13en"));
	    	toggleMessagesButton.setText(savedInstanceState.getString("b13"));
	    	
	    	hideTimerButton.setVisibility(savedInstanceState.getInt("b3vis"));
	    	
	    	if(!Conn.fixed_GPS)
	    	{
	    		gpsStatusIcon.setImageResource(R.drawable.x_red_thin_shadow);
	    	}
	    	else
	    	{
	    		gpsStatusIcon.setImageResource(R.drawable.tick_48);
	    	}
	    	
	    	if(!Conn.connected)
	    	{
	    		connectionStatusIcon.setImageResource(R.drawable.x_red_thin_shadow);
	    	}
	    	else
	    	{
	    		connectionStatusIcon.setImageResource(R.drawable.tick_48);
	    	}
	    	
	    	// The intent is only built here so that exit can stop the service; startService is
	    	// called only in the first-launch branch.
	    	service = new Intent(this, Conn.class);
	    }
	    else{
	    	//  Check if GPS Is Enabled
		    LocationManager LM = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		    PackageManager pm_GPS = MainActivity.this.getPackageManager();
		    // With GPS hardware, at most one of three dialogs appears, depending on which of the
		    // GPS and network providers are off; without GPS hardware, only the network provider
		    // is checked.
		    if (pm_GPS.hasSystemFeature("android.hardware.location.gps")){
		    	GPS_on = true;
		    	// Both providers off is tested first; the two else-if branches then cover the
		    	// cases where exactly one is off.
		    	if ( !LM.isProviderEnabled( LocationManager.GPS_PROVIDER ) && !LM.isProviderEnabled( LocationManager.NETWORK_PROVIDER )) {
			    	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			        // Each dialog cannot be dismissed by back or outside taps; its single button
			        // opens the system location settings.
			        dialog.setCancelable(false);
			        dialog.setTitle("Atención");
			        dialog.setMessage("No cuenta con ningún método de Localización habilitado. Por favor, active Satélites GPS y Localización de Google.");
			        dialog.setNeutralButton("Habilitar", new DialogInterface.OnClickListener() {
			        	public void onClick(DialogInterface arg0, int arg1) {
			            	startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			            }
			        });
			        dialog.show();
		    	}
		        else if (  !LM.isProviderEnabled(LocationManager.GPS_PROVIDER)  ){
		        	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			        dialog.setCancelable(false);
			        dialog.setTitle("Atención");
			        dialog.setMessage("Para mayor precisión, es necesario habilitar Satélites GPS.");
			        dialog.setNeutralButton("Habilitar", new DialogInterface.OnClickListener() {
			        	public void onClick(DialogInterface arg0, int arg1) {
			            	startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			            }
			        });
			        dialog.show();
		        }
		        else if (  !LM.isProviderEnabled(LocationManager.NETWORK_PROVIDER)  ){
		        	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			        dialog.setCancelable(false);
			        dialog.setTitle("Atención");
			        dialog.setMessage("Para mayor rapidez, es necesario habilitar Localización de Google.");
			        dialog.setNeutralButton("Habilitar", new DialogInterface.OnClickListener() {
			        	public void onClick(DialogInterface arg0, int arg1) {
			            	startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			            }
			        });
			        dialog.show();
		        }
		    }
		    else{
		    	if ( !LM.isProviderEnabled( LocationManager.NETWORK_PROVIDER ) ) {
			    	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			        dialog.setCancelable(false);
			        dialog.setTitle("Atención");
			        dialog.setMessage("Por favor, habilite la Localización de Google para poder conocer su ubicación.");
			        dialog.setNeutralButton("Habilitar", new DialogInterface.OnClickListener() {
			        	public void onClick(DialogInterface arg0, int arg1) {
			            	startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			            }
			        });
			        dialog.show();
		    	}
		    }
		    //  Start networking service on the background.
			service = new Intent(this, Conn.class);
			startService(service);
	    }
    }

    @Override
    protected void onStart(){
    	super.onStart();
    }
    
    @Override
    protected void onPause(){
    	super.onPause();
    }
    
    /**
     * Coming to the foreground releases whichever wake lock is held. The isHeld checks matter
     * because releasing a reference-counted wake lock that is not held throws.
     */
    @Override
    protected void onResume(){
    	super.onResume();
    	if (screenWakeLock.isHeld())
        {
            screenWakeLock.release();
        }
        if (partialWakeLock.isHeld())
        {
            partialWakeLock.release();
        }
    }
    
    @Override
    protected void onStop(){
    	super.onStop();
    }
    
    /**
     * Unregisters the receiver registered in onCreate. mTts stays null unless the TTS check
     * returned a result, in which case shutdown throws and the catch ignores it.
     */
    @Override
    protected void onDestroy(){
    	super.onDestroy();
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
    	try {
    	    mTts.shutdown();
    	} catch (Exception e) {
    	  // ignore
    	}
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.test_menu, menu);
        return true;
    }
    
    /**
     * Back sends the task to the background instead of finishing, so the activity and its state
     * survive; the exit button is the way to quit.
     */
    @Override
    public void onBackPressed()  { moveTaskToBack(true); }
    
    /**
     * Every menu item opens the same SIM information dialog; the selected item is not inspected.
     */
    public boolean onOptionsItemSelected(MenuItem item){
 	    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
 	    dialog.setTitle("Información de Sim");
	    dialog.setMessage("Id No. " + SIM_ID + "\n" + "IMSI: " + IMSI);
	    dialog.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface arg0, int arg1) {
            	arg0.dismiss();
            }
        });
        dialog.show(); 
    	return true;
    }
    
    /**
     * Saves visibility ints and texts under short keys that onCreate reads back. A widget added
     * here needs the same key there, and the reverse.
     */
    public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString( "dir1", dir1.getText().toString() );
		savedInstanceState.putInt( "dir1vis", dir1.getVisibility() );
		savedInstanceState.putString( "tv3", clientLabel.getText().toString() );
		savedInstanceState.putInt( "tv3vis", clientLabel.getVisibility() );
		savedInstanceState.putInt( "b9vis", callButton.getVisibility() );
		savedInstanceState.putInt("b11vis", clientMessageButton.getVisibility());
		savedInstanceState.putInt("b10vis", callClientButton.getVisibility());
		savedInstanceState.putString("tv4", messagesText.getText().toString() );
		savedInstanceState.putInt("tv4vis", messagesText.getVisibility() );
		savedInstanceState.putInt("b15vis", tenMinuteButton.getVisibility());
		savedInstanceState.putInt("b17vis", msgConfirmButton.getVisibility());
		savedInstanceState.putInt("acc1vis", acceptButton.getVisibility());
		savedInstanceState.putString("acc1", acceptButton.getText().toString());
		
		savedInstanceState.putInt("b14vis", fiveMinuteButton.getVisibility());
		savedInstanceState.putInt("b16vis", fifteenMinuteButton.getVisibility());
		savedInstanceState.putInt("b3vis", hideTimerButton.getVisibility());
		
		savedInstanceState.putInt("b18vis", msgCancelButton.getVisibility());
		savedInstanceState.putBoolean("b13en", toggleMessagesButton.isEnabled());
		savedInstanceState.putString("b13", toggleMessagesButton.getText().toString());
	}
    
    /**
     * setContentView inflates new views, so the two status icons are looked up again and set from
     * Conn's static flags. The widget fields assigned in onCreate keep referring to the views from
     * the earlier inflation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);
        this.setContentView(R.layout.activity_main);
        final ImageView gpsStatusIcon = (ImageView) findViewById (R.id.imageView6);
        if(!Conn.fixed_GPS)
    	{
    		gpsStatusIcon.setImageResource(R.drawable.x_red_thin_shadow);
    	}
    	else
    	{
    		gpsStatusIcon.setImageResource(R.drawable.tick_48);
    	}
        
        final ImageView connectionStatusIcon = (ImageView) findViewById (R.id.imageView7);
        if(!Conn.connected)
    	{
    		connectionStatusIcon.setImageResource(R.drawable.x_red_thin_shadow);
    	}
    	else
    	{
    		connectionStatusIcon.setImageResource(R.drawable.tick_48);
    	}
    }
    
    /**
     * After a Yes, stops the Conn service and ends the whole process with System.exit; No just
     * closes the dialog.
     */
    public void exit(View v){
    	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Atención");
        dialog.setMessage("Desea salir de la aplicación?");
        dialog.setPositiveButton("Si", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface arg0, int arg1) {
        		stopService(service);
        		System.exit(0);
            }
        });
        dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {            		 
            	dialog.dismiss();
            }
        });
        dialog.show();
    }
    
    /**
     * Each call counts not_time down by one. On the call after it reaches 0 it goes back to 10,
     * hides the reservation reply buttons and address, and cancels not_timer. Starting from 10,
     * the eleventh call is the one that hides.
     */
    public void TimerMethod()
    {
       if(not_time != 0)
       {
    	   not_time--;
       }
       else
       {
    	   not_time = 10;
    	   fiveMinuteButton.setVisibility(Button.INVISIBLE);
	    	tenMinuteButton.setVisibility(Button.INVISIBLE);
	    	fifteenMinuteButton.setVisibility(Button.INVISIBLE);
	    	hideTimerButton.setVisibility(Button.INVISIBLE);
	    	dir1.setVisibility(TextView.INVISIBLE);
       
	       not_timer.cancel();
       }
    }
    
    /**
     * Clears connected before starting a new networking task, so its first loop makes a fresh
     * connection attempt.
     */
    public void Connect (View v){
    	
    	connected = false;
    	networking g = new networking ();
    	g.execute ();
    				
    }
    
    /*
     *  Sends a free-format message to the centre.
     */
    public void send (View v){
    	
    	if(Conn.connected && Conn.fixed_GPS){
    	
	    	final EditText input = new EditText(this);
	    	input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
			AlertDialog.Builder dg = new AlertDialog.Builder(this);
		    dg.setTitle("Redactar Mensaje");
		    dg.setView(input);
			dg.setNeutralButton("Enviar", new DialogInterface.OnClickListener() {
		    	   public void onClick(DialogInterface dialog, int which) {
		    		   // Typed text gets the "msg " prefix that marks a free message, e.g. "msg
		    		   // LLEGANDO". It is handed over through Conn.data_to_send and Conn.sending.
		    		   Conn.data_to_send = "msg " + input.getText().toString();
			    	   Conn.sending = true;
			    	   CharSequence alert = "Mensaje Enviado.";
			    	   int duration = Toast.LENGTH_LONG;
			    	   Toast toast = Toast.makeText(MainActivity.this, alert, duration);
			    	   toast.show();
		    		   dialog.dismiss();
		    		   
		    	   }
		    	});
		    dg.show();
    	}
    }
    
    /*
     *  Clears the message input field.
     */
    public void delete (View v){
    	
    	// Empties the first text input.
    	EditText in = (EditText) findViewById(R.id.editText1);
    	in.setText("");
    }
    
    /*
     *  Binds the generic-message activity.
     */
    public void msging (View v){
    	
    	Intent in = new Intent (this , Messaging.class);
    	// Request code 2 routes the result to the onActivityResult branch that forwards the
    	// returned "reply" to Conn.
    	startActivityForResult (in , 2);
    	
    }
    
    /*
     *  Binds inbox activity.
     */
    public void inbox (View v){
    	
    	Intent in = new Intent (this , Inbox.class);
    	// The semicolon-separated message history goes to Inbox under the "msg data" key.
    	in.putExtra("msg data", received_msgs);
    	startActivity (in);
    	
    }
    /*
     *  Queues the service confirmation message.
     */
    public void Confirmar (View v){
    	
    	data_to_send = "Servicio confirmado.";
		sending = true;
    }
    
    
    /**
     * Opens Confirm with the service data and the remaining time as "m:s", e.g. "11:30"; request
     * code 1 brings its reply back to onActivityResult.
     */
    public void regreso (View v){
    	
    	Intent in = new Intent (this , Confirm.class);
    	in.putExtra("service data", service_data);
    	in.putExtra("time" , service_min + ":" + service_sec);
    	startActivityForResult(in , 1);
    }
    
    @Override
    protected void onActivityResult(int requestCode , int resultCode , Intent data){
    	
    	// A null result intent, such as when the child activity is closed with back, is ignored
    	// for every request code.
    	if (data != null){
    		
    		// Request code 0 forwards the returned reply to Conn. When that reply is the
    		// acceptance text, it also opens Confirm and starts the one-second confirmation
    		// countdown.
    		if (requestCode == 0){
    		
		    	Bundle Data = data.getExtras();
		    	Conn.data_to_send = Data.getString("reply");
		    	Conn.sending = true;
		    	/*
		    	 * If service was accepted, start the confirmation timer:
		    	 */
		    	if (Conn.data_to_send.equals("Servicio aceptado.") == true){
		    		
		    		Intent in = new Intent (this , Confirm.class);
		    		in.putExtra("service data", service_data);
		    		startActivityForResult(in , 1);
		    		// The old Timer is cancelled and replaced because a cancelled Timer rejects
		    		// new tasks; the first tick comes after one second, then one per second.
		    		conf_time.cancel();
		    		conf_time = new Timer();
		    		conf_time.schedule(new ConfirmTimerTask() , 1000, 1000);
		    	}
		    	
	    	}
	    	
	    	else if(requestCode == 1){
	    		
	    		Bundle Data = data.getExtras();
		    	Conn.data_to_send = Data.getString("reply");
	
		    	/*
		    	 *  Confirm service confirmation.
		    	 */
		    	if ( Conn.data_to_send.equals("") == false  ){
		    		
		    		Button b1 = (Button) findViewById(R.id.button1);
		    		b1.setVisibility(View.INVISIBLE);
		    		conf_time.cancel();
		    		confirm_sec = 0;
			    	confirm_min = 12;
		    		Conn.sending = true;
		    	
		    	}
		    	
		    	 /*Update confirm timer duration. */
		    	 
		    	if ( data.getExtras().getString("time").equals("") == false ){
		    		
		    		String data_split [] = data.getExtras().getString("time").split("\\:");
		    		
		    		Button b1 = (Button) findViewById(R.id.button1);
					b1.setVisibility(View.VISIBLE);
		    		service_min = data_split[0];
				    service_sec = data_split[1];
		    	}
	    		
	    	}
	    	else if(requestCode == 2){
	    		
	    		Bundle Data = data.getExtras();
		    	Conn.data_to_send = Data.getString("reply");
		    	Conn.sending = true;
		    	
	    	}
	    	else if (requestCode == 100){
		    	/* Check for TTS capability. */
		    	if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
		    	    // success, create the TTS instance
		    	    mTts = new TextToSpeech  (this, new TextToSpeech.OnInitListener() {
		    	        public void onInit(int status) {
		    	        	Locale loc = new Locale("spa", "ESP");
		    			      	mTts.setLanguage(loc);
		    			      	mTts.speak("Bienvenido a Digitax", 
		    			      	TextToSpeech.QUEUE_FLUSH, 
		    			      	null);
		    			    }
		    	    });
		    	    
		    	} else {
		    	    Intent installIntent = new Intent();
		    	    installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
		    	    startActivity(installIntent);
		    	}
	    	}
    	}
    }
    /**
     * Timer tasks run on the Timer's own thread, so each tick is posted to the UI thread, where
     * ConfirmTimerMethod may touch views.
     */
    private class ConfirmTimerTask extends TimerTask {
	        @Override
	        public void run() {

	        runOnUiThread(new Runnable(){
	            public void run() {
	                ConfirmTimerMethod ();
	            }
	        });
	        }
    	}
    /**
     * One tick of the confirmation countdown. A zero seconds value borrows a minute (12:00 becomes
     * 11:59). At 0:01 the tick sends the not-confirmed message, stops the timer, hides button1 and
     * goes back to 12:00. From 12:00 that is 719 decrements plus the expiry tick, 720 seconds in
     * all.
     */
    public void ConfirmTimerMethod(){
    	
    	Button b1 = (Button) findViewById(R.id.button1);
    	
    	if (confirm_sec == 0){
    		
    		confirm_min --;
    		confirm_sec = 59;
    		// After each change, Confirm is told through its static time_update so that its
    		// display can follow.
    		Confirm.time_update();
    		
    	}
    	else if (confirm_min == 0 && confirm_sec == 1){
    		
    		data_to_send = "Servicio no confirmado.";
    		sending = true;
    		conf_time.cancel();
    		b1.setVisibility(View.INVISIBLE);
    		confirm_sec = 0;
	    	confirm_min = 12;
    		
    	}
    	else{
    		
    		confirm_sec --;
    		Confirm.time_update();
    	}
    	
    }
    
    public void conftest(View v){
    	
    	Intent in = new Intent (this , Confirm.class);
    	startActivity (in);
    	
    }
    
    /*Display the received data in a TextView on the main thread. */
    public void show_data(View v){
    	
    	// Copies the last received chunk into the messages view, then empties it so the same data
    	// is not shown twice.
    	TextView tv1 = (TextView) findViewById (R.id.textView4);
    	tv1.setText(dataread);
    	dataread = "";
    }
    
    /*Stop networking thread. */
    public void dc (View v ){
    	
    	// Clearing connected ends the networking task's main loop on its next 50 ms pass, which
    	// then closes the socket and streams.
    	connected = false;
    	
    }
    
    public void nonsense (View v){
    } 
    
 
    /*Start the networking and GPS tasks. */
    public void GPS_read(View v){
    	
    	// onPreExecute runs at execute time on this thread, so GPS_Get registers its location
    	// listener right away.
    	networking = new networking ().execute();
    	GPS_Get_2 = new GPS_Get ().execute();
    	
    }
    
    /*Parses the received GPRMC sentences into latitude and longitude. */
     public void parse_GPRMC (View v){
    	 
    	 TextView t2 = (TextView) findViewById(R.id.textView1);
    	 DecimalFormat df = new DecimalFormat("#.######");
    	 String [] sentences = nmea_data.split ("\\$");
    	 String [] fields;
    	 for (int i=0 ; i<sentences.length ; i ++){
    		 
    		 // Comma fields of GPRMC: 1 time, 2 status, 3 latitude, 4 N/S, 5 longitude, 6 E/W. An
    		 // empty piece before the first "$" fails the name test before index 2 is read.
    		 fields = sentences[i].split ("\\,");
    		 if (fields[0].equals("GPRMC") && fields[2].equals("A")){
    			 
    			 try{
	    			 lat = Double.parseDouble (fields[3])/100;
	    			 /*Express latitude in degrees.*/
	    			 String [] lat_parts = String.valueOf(lat).split("\\.");
	    			 // Dividing the raw value by 100 splits degrees from minutes. For "4807.038":
	    			 // 48.07038 splits into "48" and "07038", and 7038 / (6 × 10^4) = 0.1173,
	    			 // giving 48.1173, which is 48 + 7.038/60.
	    			 double min = ( Double.parseDouble(lat_parts[1])  /  (6 * (Math.pow(10, lat_parts[1].length()-1)))  );
	    			 lat = ( Double.parseDouble ( lat_parts[0] )) + min;
	    			 lat = Double.parseDouble(df.format(lat));
	    			 
	    			 if (fields[4].equals("S")){lat = -lat;};
	    			 lon = Double.parseDouble (fields[5])/100;
	    			 /*Express longitude in degrees.*/
	    			 String[] lon_parts = String.valueOf(lon).split("\\.");
	    			 // Same conversion for longitude: "01131.000" becomes 11.31, and 31 / 60 gives
	    			 // 11.516667 after six-decimal formatting.
	    			 double min_2 = ( Double.parseDouble(lon_parts[1])  /  (6 * (Math.pow(10, lon_parts[1].length()-1)))  );
	    			 lon = ( Double.parseDouble ( lon_parts[0] )) + min_2;
	    			 lon = Double.parseDouble(df.format(lon));
	    			 
	    			 
	    			 if (fields[6].equals("W")){lon = -lon;};
	    			 
	    			 t2.setText( lat + " " + lon );
				 }
				catch( NumberFormatException e ){
					t2.setText( fields[3] + " " + fields[5]);
					e.printStackTrace();
				}
    		 }
    	 }
    	 
    	 // Clearing the buffer means the next call needs fresh NMEA data.
    	 nmea_data = null;
     }
     
     /**
      * Accepts the dispatched address. It marks service_on, restores the accept label for next
      * time, resets Conn.time to 10, cancels Conn.serv_timer, sends the acceptance, shows the
      * client widgets, and then asks for an arrival time.
      */
     public void acc1(View v){
     	   acceptButton.setText("Aceptar (10)");
     	   acceptButton.setVisibility(TextView.INVISIBLE);
     	  
     	   service_on = true;
     	   Button toggleMessagesButton = (Button) findViewById (R.id.button13);
     	   toggleMessagesButton.setVisibility(Button.VISIBLE);
     	   toggleMessagesButton.setText("MOSTRAR\nMENSAJES");
     	   toggleMessagesButton.setEnabled(true);
     	   
     	   Button reserveButton = (Button) findViewById (R.id.button19);
     	   reserveButton.setEnabled(true);
     	   reserveButton.setVisibility(Button.INVISIBLE);
     	  
     	   Conn.time = 10;
     	   Conn.data_to_send = "Servicio aceptado.";
		   Conn.sending = true;
		   Conn.serv_timer.cancel();
		   TextView clientLabel = (TextView) findViewById (R.id.textView3);
		   clientLabel.setVisibility(TextView.VISIBLE);
		   clientLabel.setText(client);
		   Button callButton = (Button)findViewById(R.id.button9);
	       callButton.setVisibility(Button.VISIBLE);
	       Button clientMessageButton = (Button)findViewById(R.id.button11);
	       clientMessageButton.setVisibility(Button.VISIBLE);
	       
	       TextView view = (TextView) findViewById(R.id.dir1);
		   
	       
	       
	       // phone holds either the "" literal or a line from the add payload, so a phone from a
	       // six-line payload shows the call-client button and sets auto_client for later toggles.
	       if (phone != ""){
	        	Button callClientButton = (Button)findViewById(R.id.button10);
	        	callClientButton.setVisibility(Button.VISIBLE);
	        	auto_client = true;
	       }
	       else
	        	auto_client = false;
		   
		   AlertDialog.Builder dialog = new AlertDialog.Builder(this);
	    	dialog.setCancelable(false);
	        dialog.setTitle("Elija un Tiempo de Llegada Aproximado:");
	        dialog.setCancelable(false);
	        // The button roles do not follow the order of the values: positive sends 15 minutes,
	        // negative 5 and neutral 10, each as "msg N min". The dialog cannot be dismissed
	        // without choosing.
	        dialog.setPositiveButton(" 15 ", new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int which){
	        		Conn.data_to_send = "msg 15 min";
	        		Conn.sending = true;
	        	}
	        });
	        dialog.setNegativeButton(" 5 ", new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int which) {            		 
	        		Conn.data_to_send = "msg 5 min";
	        		Conn.sending = true;
	            }
	        });
	        dialog.setNeutralButton(" 10 ", new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int which) {            		 
	        		Conn.data_to_send = "msg 10 min";
	        		Conn.sending = true;
	            }
	        });
	        dialog.show();
     }
     
     /*Cancel service if driver withdraws from assigned address.*/
     public void cancel(View v){
    	 
    	 service_msg = false;
     	fiveMinuteButton.setVisibility(Button.INVISIBLE);
     	tenMinuteButton.setVisibility(Button.INVISIBLE);
     	fifteenMinuteButton.setVisibility(Button.INVISIBLE);
     	hideTimerButton.setVisibility(Button.INVISIBLE);
     	
    	 AlertDialog.Builder dialo = new AlertDialog.Builder(this);
	    	dialo.setTitle("Atención");
	    	dialo.setMessage("Está seguro/a de cancelar el Servicio?");
		    dialo.setCancelable(false);
		    dialo.setPositiveButton("Si", new DialogInterface.OnClickListener(){
		    	public void onClick(DialogInterface arg0, int arg1){
		    		Conn.data_to_send = "Servicio abortado.";
		    		Conn.sending = true;
		    		CharSequence[] items = {"Varado",
		    								"Estrellado" ,
		    								"No encontó la dirección",
		    								"Cliente cancele el servicio"};
		    		AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
		        	dialog.setTitle("Motivo por el que cancelo el servicio:");
		        	dialog.setSingleChoiceItems(items , -1, new DialogInterface.OnClickListener() {
		        		public void onClick(DialogInterface dialog, int which){
		        			dir1.setVisibility(TextView.INVISIBLE);
		        			TextView clientLabel = (TextView) findViewById (R.id.textView3);
		        			clientLabel.setVisibility(TextView.INVISIBLE);
		        			Button callButton = (Button)findViewById(R.id.button9);
		        			callButton.setVisibility(Button.INVISIBLE);
		        			Button callClientButton = (Button)findViewById(R.id.button10);
		        			callClientButton.setVisibility(Button.INVISIBLE);
		        			Button clientMessageButton = (Button)findViewById(R.id.button11);
		        			clientMessageButton.setVisibility(Button.INVISIBLE);
		        			
		        			service_on = false;
		        			auto_client = false;
		        			// The address is read from dir1 before the dialog is closed; the
		        			// reason text is upper-cased.
		        			Conn.data_to_send = "msg " + dir1.getText().toString() + " CANCELADO:" + items[which].toString().toUpperCase() ;
				    		Conn.sending = true;
				    		CharSequence alert = "Su Servicio ha sido Cancelado.";
				    		int duration = Toast.LENGTH_LONG;
				    		Toast toast = Toast.makeText(MainActivity.this, alert, duration);
				    		toast.show();
				    		dialog.dismiss();
		        		}
		        	});
		        	dialog.show();
		        }
		    });
		    
		    dialo.setNegativeButton("No", new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int which) {            		 
		        	dialog.dismiss();
		    	}
		    });
		    dialo.show();
    	
     }
     
     /*Confirm service loading/unloading.*/
     public void confirm(View v){
    	 
    	 final EditText input = new EditText(this);
    	input.setInputType(InputType.TYPE_CLASS_PHONE);
		AlertDialog.Builder dg = new AlertDialog.Builder(this);
	    dg.setTitle("Por Favor Confirme la Clave:");
	    dg.setView(input);
		dg.setNeutralButton("Enviar", new DialogInterface.OnClickListener() {
	    	   public void onClick(DialogInterface dialog, int which) {
	    		   if(input.getText().toString().equals(code)){
	    			   received_serv = received_serv + ";" + full_address;
	    			   dir1.setVisibility(TextView.INVISIBLE);
	    			   TextView clientLabel = (TextView) findViewById (R.id.textView3);
		        		clientLabel.setVisibility(TextView.INVISIBLE);
		        		Button callButton = (Button)findViewById(R.id.button9);
		        		callButton.setVisibility(Button.INVISIBLE);
		        		Button callClientButton = (Button)findViewById(R.id.button10);
		        		callClientButton.setVisibility(Button.INVISIBLE);
		        		Button clientMessageButton = (Button)findViewById(R.id.button11);
		        		clientMessageButton.setVisibility(Button.INVISIBLE);
		        		
		        		service_on = false;
		        		auto_client = false;
	    			   Conn.data_to_send = "Servicio confirmado.";
		    		   Conn.sending = true;
		    		   CharSequence alert = "Su Servicio ha sido Confirmado.";
		    		   int duration = Toast.LENGTH_LONG;
		    		   Toast toast = Toast.makeText(MainActivity.this, alert, duration);
		    		   toast.show();
	    		   }
	    		   else{
	    			   CharSequence alert = "Clave Incorrecta. Por favor verifique e intente de nuevo.";
		    		   int duration = Toast.LENGTH_LONG;
		    		   Toast toast = Toast.makeText(MainActivity.this, alert, duration);
		    		   toast.show();
	    		   }
	    	   }
	    	});
		    dg.show();
	    	
     }
     
     public void call(View v){
     		
    		// ACTION_DIAL opens the dialer with the number filled in and needs no call permission.
    		// An empty phone opens it with "tel:" alone.
    		Intent calling = new Intent(Intent.ACTION_DIAL);
    		calling.setData(Uri.parse("tel:" + phone + ""));
    		startActivity(calling);
     }
     
     /*
      *  Sends a predefined message to the centre.
      */
     public void msg_list(View v){
     	
     	if(Conn.connected && Conn.fixed_GPS){
     		
	    	final CharSequence[] items = {"QAP",
									      "QNC" ,
									      "QNP",
									      "QRX",
									      "QSD"};
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
	    	dialog.setTitle("Elija el Mensaje que desea enviar:");
	    	dialog.setSingleChoiceItems(items , -1, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int which){
	    			Conn.data_to_send = "msg " + items[which].toString().toUpperCase();
		    		Conn.sending = true;
		    		CharSequence alert = "Mensaje Enviado.";
		    		int duration = Toast.LENGTH_LONG;
		    		Toast toast = Toast.makeText(MainActivity.this, alert, duration);
		    		toast.show();
		    		dialog.dismiss();
	    		}
	    	});
	    	dialog.show();
    	}
     }
     
     /**
      * Toggles between the messages view and the service or reservation widgets. The button label
      * is the state, so the strings compared here must match exactly those set elsewhere; any
      * other label does nothing.
      */
     public void messg(View v){
     		
     		EditText text = (EditText) findViewById(R.id.editText2);
     		Button callButton = (Button)findViewById(R.id.button9);
	        Button callClientButton = (Button)findViewById(R.id.button10);
	        Button clientMessageButton = (Button)findViewById(R.id.button11);
	        Button toggleMessagesButton = (Button) findViewById (R.id.button13);
	        TextView clientLabel = (TextView) findViewById (R.id.textView3);
	        TextView messagesText = (TextView) findViewById (R.id.textView4);
     		
	        if (toggleMessagesButton.getText().equals("MOSTRAR\nMENSAJES"))
	        {
	        	toggleMessagesButton.setText("OCULTAR\nMENSAJES");
	        	messagesText.setVisibility(View.VISIBLE);
	        	/*
				 * Hide Client buttons and textview.
				 */
				if(service_on)
				{
					dir1.setVisibility(TextView.INVISIBLE);
					clientLabel.setVisibility(TextView.INVISIBLE);
					callButton.setVisibility(Button.INVISIBLE);
					clientMessageButton.setVisibility(Button.INVISIBLE);
				}
				
				if (auto_client)
				{
					callClientButton.setVisibility(Button.INVISIBLE);
				}
				
				/*
		    	 * Hide reservation buttons if a reservation has been viewed.
		    	 */
		    	if (service_msg)
		    	{
		    		dir1.setVisibility(View.INVISIBLE);
		    		msgConfirmButton.setVisibility(View.INVISIBLE);
		    		msgCancelButton.setVisibility(View.INVISIBLE);
		    	}
	        	
				
	        }
	        else if (toggleMessagesButton.getText().equals("OCULTAR\nMENSAJES"))
	        {
	        	toggleMessagesButton.setText("MOSTRAR\nMENSAJES");
	        	messagesText.setVisibility(View.INVISIBLE);
	        	
	        	// Hiding messages restores whatever service_on, auto_client and service_msg say is
	        	// active, reversing the hide branch above.
	        	if(service_on)
				{
					dir1.setVisibility(TextView.VISIBLE);
					clientLabel.setVisibility(TextView.VISIBLE);
					callButton.setVisibility(Button.VISIBLE);
					clientMessageButton.setVisibility(Button.VISIBLE);
				}
				
				if (auto_client)
				{
					callClientButton.setVisibility(Button.VISIBLE);
				}
				
				/*
		    	 * Show reservation buttons again if a reservation is active.
		    	 */
		    	if (service_msg)
		    	{
		    		dir1.setVisibility(View.VISIBLE);
		    		msgConfirmButton.setVisibility(View.VISIBLE);
		    		msgCancelButton.setVisibility(View.VISIBLE);
		    	}
	        }
	        
     }
     
     /**
      * Accepts the reservation on screen with a five-minute arrival. It resets Conn.not_time to
      * 10, cancels Conn.not_timer, marks service_msg, swaps the reply buttons for confirm and
      * cancel, and sends "msg <address> en 5 min". ten, fifteen and twenty differ only in the
      * minutes.
      */
     public void five(View v)
     {
     	Conn.not_time = 10;
 		Conn.not_timer.cancel();
 		
     	service_msg = true;
    	fiveMinuteButton.setVisibility(Button.INVISIBLE);
    	tenMinuteButton.setVisibility(Button.INVISIBLE);
    	fifteenMinuteButton.setVisibility(Button.INVISIBLE);
    	hideTimerButton.setVisibility(Button.INVISIBLE);
    	msgConfirmButton.setVisibility(Button.VISIBLE);
    	msgCancelButton.setVisibility(Button.VISIBLE);
    	
    	Conn.data_to_send = "Servicio aceptado.";
    	//5 min
    	Conn.data_to_send = "msg " + dir1.getText().toString() + " en 5 min"  ;
    	Conn.sending = true;
    	CharSequence alert = "Mensaje Enviado.";
		int duration = Toast.LENGTH_LONG;
		Toast toast = Toast.makeText(this, alert, duration);
		toast.show();
		Button toggleMessagesButton = (Button) findViewById (R.id.button13);
    	toggleMessagesButton.setEnabled(true);
    	
    	Button reserveButton = (Button) findViewById (R.id.button19);
    	reserveButton.setEnabled(true);
	    
    	// As in acc1, a phone from the add payload shows the call-client button and sets
    	// auto_client.
    	if (phone != ""){
        	Button callClientButton = (Button)findViewById(R.id.button10);
        	callClientButton.setVisibility(Button.VISIBLE);
        	auto_client = true;
    	}
    	else
        	auto_client = false;
     }
     
     /**
      * Same steps as five, sending "msg <address> en 10 min".
      */
     public void ten(View v)
     {
     	Conn.not_time = 10;
 		Conn.not_timer.cancel();
     	service_msg = true;
    	fiveMinuteButton.setVisibility(Button.INVISIBLE);
    	tenMinuteButton.setVisibility(Button.INVISIBLE);
    	fifteenMinuteButton.setVisibility(Button.INVISIBLE);
    	hideTimerButton.setVisibility(Button.INVISIBLE);
    	msgConfirmButton.setVisibility(Button.VISIBLE);
    	msgCancelButton.setVisibility(Button.VISIBLE);
    	
    	Conn.data_to_send = "Servicio aceptado.";
    	//10 min
    	Conn.data_to_send = "msg " + dir1.getText().toString() + " en 10 min"  ;
    	Conn.sending = true;
    	CharSequence alert = "Mensaje Enviado.";
		int duration = Toast.LENGTH_LONG;
		Toast toast = Toast.makeText(this, alert, duration);
		toast.show();
		Button toggleMessagesButton = (Button) findViewById (R.id.button13);
    	toggleMessagesButton.setEnabled(true);
    	
    	Button reserveButton = (Button) findViewById (R.id.button19);
    	reserveButton.setEnabled(true);
	    
    	if (phone != ""){
        	Button callClientButton = (Button)findViewById(R.id.button10);
        	callClientButton.setVisibility(Button.VISIBLE);
        	auto_client = true;
    	}
    	else
        	auto_client = false;
     }
     
     /**
      * Same steps as five, sending "msg <address> en 15 min".
      */
     public void fifteen(View v)
     {
     	Conn.not_time = 10;
 		Conn.not_timer.cancel();
     	service_msg = true;
    	fiveMinuteButton.setVisibility(Button.INVISIBLE);
    	tenMinuteButton.setVisibility(Button.INVISIBLE);
    	fifteenMinuteButton.setVisibility(Button.INVISIBLE);
    	hideTimerButton.setVisibility(Button.INVISIBLE);
    	msgConfirmButton.setVisibility(Button.VISIBLE);
    	msgCancelButton.setVisibility(Button.VISIBLE);
    	
    	Conn.data_to_send = "Servicio aceptado.";
    	//15 min
    	Conn.data_to_send = "msg " + dir1.getText().toString() + " en 15 min"  ;
    	Conn.sending = true;
    	CharSequence alert = "Mensaje Enviado.";
		int duration = Toast.LENGTH_LONG;
		Toast toast = Toast.makeText(this, alert, duration);
		toast.show();
		Button toggleMessagesButton = (Button) findViewById (R.id.button13);
    	toggleMessagesButton.setEnabled(true);
    	
    	Button reserveButton = (Button) findViewById (R.id.button19);
    	reserveButton.setEnabled(true);
	    
    	if (phone != ""){
        	Button callClientButton = (Button)findViewById(R.id.button10);
        	callClientButton.setVisibility(Button.VISIBLE);
        	auto_client = true;
    	}
    	else
        	auto_client = false;
     }
     
     /**
      * Same steps as five, sending "msg <address> en 20 min".
      */
     public void twenty(View v)
     {
     	Conn.not_time = 10;
 		Conn.not_timer.cancel();
     	service_msg = true;
    	fiveMinuteButton.setVisibility(Button.INVISIBLE);
    	tenMinuteButton.setVisibility(Button.INVISIBLE);
    	fifteenMinuteButton.setVisibility(Button.INVISIBLE);
    	hideTimerButton.setVisibility(Button.INVISIBLE);
    	msgConfirmButton.setVisibility(Button.VISIBLE);
    	msgCancelButton.setVisibility(Button.VISIBLE);
    	
    	Conn.data_to_send = "Servicio aceptado.";
    	//20 min
    	Conn.data_to_send = "msg " + dir1.getText().toString() + " en 20 min"  ;
    	Conn.sending = true;
    	CharSequence alert = "Mensaje Enviado.";
		int duration = Toast.LENGTH_LONG;
		Toast toast = Toast.makeText(this, alert, duration);
		toast.show();
		Button toggleMessagesButton = (Button) findViewById (R.id.button13);
    	toggleMessagesButton.setEnabled(true);
    	
    	Button reserveButton = (Button) findViewById (R.id.button19);
    	reserveButton.setEnabled(true);
	    
    	if (phone != ""){
        	Button callClientButton = (Button)findViewById(R.id.button10);
        	callClientButton.setVisibility(Button.VISIBLE);
        	auto_client = true;
    	}
    	else
        	auto_client = false;
     }
     
     /*Cancel service if driver withdraws from assigned address.*/
     public void msg_cancel(View v){
    	
    	 service_msg = false;
    	 dir1.setVisibility(TextView.INVISIBLE);
    	 msgConfirmButton.setVisibility(Button.INVISIBLE);
    	 msgCancelButton.setVisibility(Button.INVISIBLE);
    	 AlertDialog.Builder dialo = new AlertDialog.Builder(this);
	    	dialo.setTitle("Atención");
	    	dialo.setMessage("Está seguro/a de cancelar el Servicio?");
		    dialo.setCancelable(false);
		    dialo.setPositiveButton("Si", new DialogInterface.OnClickListener(){
		    	public void onClick(DialogInterface arg0, int arg1){
		    		Conn.data_to_send = "Servicio abortado.";
		    		Conn.sending = true;
		    		CharSequence[] items = {"Varado",
		    								"Estrellado" ,
		    								"No encontró la dirección"};
		    		AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
		        	dialog.setTitle("Motivo por el que cancelo el servicio:");
		        	dialog.setSingleChoiceItems(items , -1, new DialogInterface.OnClickListener() {
		        		public void onClick(DialogInterface dialog, int which){
		        			dir1.setVisibility(TextView.INVISIBLE);
		        			TextView clientLabel = (TextView) findViewById (R.id.textView3);
		        			clientLabel.setVisibility(TextView.INVISIBLE);
		        			Button callButton = (Button)findViewById(R.id.button9);
		        			callButton.setVisibility(Button.INVISIBLE);
		        			Button callClientButton = (Button)findViewById(R.id.button10);
		        			callClientButton.setVisibility(Button.INVISIBLE);
		        			Button clientMessageButton = (Button)findViewById(R.id.button11);
		        			clientMessageButton.setVisibility(Button.INVISIBLE);
		        			
		        			service_on = false;
		        			auto_client = false;
		        			// dir1 is hidden but keeps its text, so the address still goes into
		        			// the cancellation message.
		        			Conn.data_to_send = "msg " + dir1.getText().toString() + " CANCELADO:" + items[which].toString().toUpperCase() ;
				    		Conn.sending = true;
				    		CharSequence alert = "Su Servicio ha sido Cancelado.";
				    		int duration = Toast.LENGTH_LONG;
				    		Toast toast = Toast.makeText(MainActivity.this, alert, duration);
				    		toast.show();
				    		dialog.dismiss();
		        		}
		        	});
		        	dialog.show();
		        }
		    });
		    
		    dialo.setNegativeButton("No", new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int which) {            		 
		        	dialog.dismiss();
		    	}
		    });
		    dialo.show();
    	
     }
     
     /*Confirm service loading/unloading.*/
     public void msg_confirm(View v){
    	 
    	 service_msg = false;
    	 final EditText input = new EditText(this);
    	input.setInputType(InputType.TYPE_CLASS_PHONE);
		AlertDialog.Builder dg = new AlertDialog.Builder(this);
	    dg.setTitle("Por Favor Confirme la Clave:");
	    dg.setView(input);
		dg.setNeutralButton("Enviar", new DialogInterface.OnClickListener() {
	    	   public void onClick(DialogInterface dialog, int which) {
	    		   if(input.getText().toString().equals(code)){
	    			   received_serv = received_serv + ";" + dir1.getText().toString();
	    			   dir1.setVisibility(TextView.INVISIBLE);
	    			   TextView clientLabel = (TextView) findViewById (R.id.textView3);
		        		clientLabel.setVisibility(TextView.INVISIBLE);
		        		Button msgConfirmButton = (Button)findViewById(R.id.button17);
		        		msgConfirmButton.setVisibility(Button.INVISIBLE);
		        		Button callClientButton = (Button)findViewById(R.id.button10);
		        		callClientButton.setVisibility(Button.INVISIBLE);
		        		Button msgCancelButton = (Button)findViewById(R.id.button18);
		        		msgCancelButton.setVisibility(Button.INVISIBLE);
		        		
		        		service_on = false;
		        		auto_client = false;
	    			   Conn.data_to_send = "Servicio confirmado.";
		    		   Conn.sending = true;
		    		   CharSequence alert = "Su Servicio ha sido Confirmado.";
		    		   int duration = Toast.LENGTH_LONG;
		    		   Toast toast = Toast.makeText(MainActivity.this, alert, duration);
		    		   toast.show();
	    		   }
	    		   else{
	    			   CharSequence alert = "Clave Incorrecta. Por favor verifique e intente de nuevo.";
		    		   int duration = Toast.LENGTH_LONG;
		    		   Toast toast = Toast.makeText(MainActivity.this, alert, duration);
		    		   toast.show();
	    		   }
	    	   }
	    	});
		    dg.show();
	    	
     }
     
     public void previous_serv(View v){
     	
    	//  Inbox activity.
    	Intent in = new Intent (this , Inbox.class);
     	// The semicolon-separated history of confirmed services goes to Inbox under "serv_data".
     	in.putExtra("serv_data", received_serv);
     	startActivity (in);
    	
     }
     
    /*
     *  Keeps a socket connection to the centre, reading incoming data and
     *  sending queued messages and the current position. */
    
    public class networking extends AsyncTask <Void, String, Void>{
    	
    	/**
    	 * The field initializer runs when the task is constructed, on the UI thread, so the icon
    	 * lookup happens there.
    	 */
    	ImageView connectionStatusIcon = (ImageView) findViewById (R.id.imageView7);
    	/*Connection maker. */
    	@Override
	    protected Void doInBackground(Void... params) {
	    	
	    	Socket socket = null;
	        DataOutputStream dataOutputStream = null;
	        DataInputStream dataInputStream = null;
	        BufferedReader br = null;
	        
	        /*
	         *  Try to connect until success.
	         */
	        while(connected == false) {
	        	// Cancellation is checked before each connection attempt, so a task that never
	        	// connects can still stop.
	        	if (isCancelled()) {return null;}
	        	try {
	        		// Only these two department values map to a host, and only the accented
	        		// spelling of the second one matches here. Any other value throws
	        		// UnknownHostException, which is printed, and the attempt repeats after a
	        		// second.
	        		if (Conn.dep.equals("Cundinamarca"))
	        		{
	        			IP = "203.0.113.10";
	        			socket = new Socket ( IP , 12000);
	        		}
	        		else if (Conn.dep.equals("Atlántico"))
	        		{
	        			IP = "203.0.113.20";
	        			socket = new Socket ( IP , 12000);
	        		}
	        		else
	        		{
	        			throw new UnknownHostException(Conn.dep);
	        		}
					// connected is set before the streams are opened. If getting a stream throws
					// IOException, the catch puts connected back to false and the loop retries.
					connected = true;
					// A new connection asks for a position report, which the main loop writes once
					// fixed_GPS is true.
					send = true;
					
					publishProgress("connected");
					//Connection established. Get socket to number 12000 server.
					
						dataOutputStream = new DataOutputStream(socket.getOutputStream());
						dataInputStream = new DataInputStream(socket.getInputStream());
						br = new BufferedReader (  new InputStreamReader (dataInputStream)  );
						
					
					
				}
	        	catch (UnknownHostException e) {
	        		e.printStackTrace();
				} 
	        	catch (IOException e) {
					connected = false;
				}
	        	try {
	        		if (connected == false) {Thread.sleep(1000);}
	        	} catch (InterruptedException e) {}
	        	
	        }
			
			/*
			 *  If connection was successful.
			 */
	        
			while (connected){

				try {
					// The 50 ms sleep sets the polling rate for both reading and writing, and
					// keeps the loop from spinning.
					Thread.sleep(50);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				/*Stop function. */
				if (isCancelled()) {
					
					return null;
				}
				
				 /*Data Stream Incoming.
			    	 * Buffer message maker. */
				
				try {
					// ready() is true only when buffered input exists, so the read does not block
					// the loop. One read takes at most 1024 chars, so longer input arrives over
					// several publishes.
					if (br.ready()){
						char [] buf = new char [1024];
						int read = br.read(buf);
						if (read == 0) {
							connected = false;
							
						}
						String received = "";
						for (int i=0 ; i < read ;  i++ ){
							received += buf[i];
						}
						dataread = received;
						publishProgress	(received);
					}
						
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			    
			    /* If there is something to send to server and we have permission to send. */
			    
				if (sending == true){
					sending = false;
					try {
						dataOutputStream.writeBytes( data_to_send );
						publishProgress	( "Mensaje Enviado" );
						/* Error sending, communication stopped on the other end. */
					} catch (IOException e1) {
						connected = false;
						publishProgress	("disconnected");
						try {socket.close();} catch (IOException e) {}
						// Re-connect.
						while(connected == false) {
				        	try {
				        		if (Conn.dep.equals("Cundinamarca"))
				        		{
				        			IP = "203.0.113.10";
				        			socket = new Socket ( IP , 12000);
				        		}
				        		else if (Conn.dep.equals("Atlántico"))
				        		{
				        			IP = "203.0.113.20";
				        			socket = new Socket ( IP , 12000);
				        		}
				        		else
				        		{
				        			throw new UnknownHostException(Conn.dep);
				        		}
								connected = true;
								send = true;
								publishProgress("connected");
								//Connection established. Get socket to number 12000 server.
								
									dataOutputStream = new DataOutputStream(socket.getOutputStream());
									dataInputStream = new DataInputStream(socket.getInputStream());
									br = new BufferedReader (  new InputStreamReader (dataInputStream)  );
									
								
								
							}
				        	catch (UnknownHostException e) {
				        		/*Error message. */
								e.printStackTrace();
								try {Thread.sleep(1000);} catch (InterruptedException ie) {}
							} 
				        	catch (IOException e) {
								connected = false;
								try {Thread.sleep(1000);} catch (InterruptedException ie) {}
							}
				        	
				        }
					}
				}
				
				/*Send position. */
				
				if (send){
					// A report is written once per connection, when a fix exists. The format is a
					// space, IMSI, latitude and longitude, so IMSI "X" at 10.5, -74.8 gives " X
					// 10.5 -74.8". send stays true until a fix arrives.
					if(fixed_GPS){
					send = false;
					try {
						dataOutputStream.writeBytes( " " + IMSI + " " + lat.toString() + " " + lon.toString() );
						/* Error sending position, communication stopped on the other end. */
					} catch (IOException e1) {
						// A failed position write takes the same reconnect path as a failed
						// message write.
						connected = false;
						publishProgress("disconnected");
						try {socket.close();} catch (IOException e) {}
						while(connected == false) {
				        	try {
				        		if (Conn.dep.equals("Cundinamarca"))
				        		{
				        			IP = "203.0.113.10";
				        			socket = new Socket ( IP , 12000);
				        		}
				        		else if (Conn.dep.equals("Atlántico"))
				        		{
				        			IP = "203.0.113.20";
				        			socket = new Socket ( IP , 12000);
				        		}
				        		else
				        		{
				        			throw new UnknownHostException(Conn.dep);
				        		}
				        		
								connected = true;
								send = true;
							    publishProgress("connected");
								//Connection established. Get socket to number 12000 server.
								
									dataOutputStream = new DataOutputStream(socket.getOutputStream());
									dataInputStream = new DataInputStream(socket.getInputStream());
									br = new BufferedReader (  new InputStreamReader (dataInputStream)  );
									
								
								
							}
				        	catch (UnknownHostException e) {
				        		/*Error message. */ e.printStackTrace();
								try {Thread.sleep(1000);} catch (InterruptedException ie) {}
							} 
				        	catch (IOException e) {
								connected = false;
								try {Thread.sleep(1000);} catch (InterruptedException ie) {}
							}
				        	
				        }
					}
				}
				}
			}
			
			/*Connection has been stopped, close all streams and release resources. */
			connected = false;
			if ( socket != null ){
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
	        if ( dataOutputStream != null ){
	        	try {
	        		dataOutputStream.close();
					
				} catch (IOException e) {
					e.printStackTrace();
				}
	        }
	        if ( dataInputStream != null ){
	        	try {
	        		dataInputStream.close();
					
				} catch (IOException e) {
					e.printStackTrace();
				}
	        }
	        if ( br != null ){
	        	try {
	        		br.close();
					return null;
				} 
	        	catch (IOException e) {
					e.printStackTrace();
				}
	        }
	        
			return null;
	    }
    	
    	/**
    	 * Runs on the UI thread. The three fixed status strings published by doInBackground change
    	 * the label or the connection icon; any other non-empty text is server data.
    	 */
    	@Override
    	protected void onProgressUpdate(String... data){
    		
    	    //  Check if received data is centre's response.
    		if(data[0].equals("Mensaje Enviado")){
    			TextView tv1 = (TextView) findViewById (R.id.textView11);
                tv1.setText("Mensaje Enviado");
    		}
    		else if (data[0].equals("disconnected")){
    			connectionStatusIcon.setImageResource(R.drawable.x_red_thin_shadow);
    		}
    		else if (data[0].equals("connected")){
    			connectionStatusIcon.setImageResource(R.drawable.tick_48);
    		}
    		else{
	    		if (  data[0].equals("") == false   ){
	    			
	    			/*
	    			 *  Wake screen and bring up activity if completely off.
	    			 */
	    			screenWakeLock.acquire();
	    			KeyguardManager mKeyGuardManager = (KeyguardManager) getSystemService(Activity.KEYGUARD_SERVICE);
	    			KeyguardManager.KeyguardLock mLock = mKeyGuardManager.newKeyguardLock("TAG");
	    			mLock.disableKeyguard();
	    			Intent i = new Intent (getApplication().getBaseContext() , MainActivity.class);
			    	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    	i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			    	getApplication().getBaseContext().startActivity(i);
	    			
		    		String data_split [] = data[0].split("\\ ");
		    		
		    		if(data_split[0].equals("goto")){
		    			
		    			// A "goto" payload puts the rest of its first line on screen as the
		    			// address, so "goto Calle 3\n..." shows "Calle 3", with a sound. The
		    			// player releases itself when playback completes.
		    			String joining = data[0].split("\\r?\\n")[0].substring(5);
		    			MediaPlayer mp = MediaPlayer.create(MainActivity.this.getBaseContext(), R.raw.up);
	        			mp.start();
	        			mp.setOnCompletionListener(MediaPlayer::release);
		    			
		    	    	dir1.setVisibility(TextView.VISIBLE);
		    			acceptButton.setVisibility(TextView.VISIBLE);
		    			dir1.setText(joining);
		    	    	
		    		}
		    		
		    		String data_split_2 [] = data[0].split("\\r?\\n");
		    		
		    		// A payload whose first line is exactly "msg" carries the message text on its
		    		// third line, e.g. "msg\nX\nHola" gives "Hola". It is added to received_msgs,
		    		// beeped, and passed to the Test activity.
		    		if(data_split_2[0].equals("msg")){
		    			
		    			/* Save previously received messages. */
		    			received_msgs = received_msgs + ";" + data_split_2[2];
		    			//Make notification beep.
		    			MediaPlayer mp = MediaPlayer.create(MainActivity.this.getBaseContext(), R.raw.beep);
	        			mp.start();
	        			mp.setOnCompletionListener(MediaPlayer::release);
	        			 
	        			// A message whose first word is "Ningun" replaces the whole received_serv
	        			// history with "1".
	        			if (data_split_2[2].split("\\ ")[0].equals("Ningun")){
	        				
	        				received_serv = "1";
	        				
	        			}
	        			
		    			Intent in = new Intent (MainActivity.this , Test.class);
		    	    	in.putExtra("msg data", data_split_2[2]);
		    	    	
		    	    	/*
		    	    	 * Start Test acitivity.
		    	    	 */
		    	    	MainActivity.this.startActivity (in);
		    	    	
		    			
		    		}
		    		// Empties the buffer, since its content has been handled.
		    		dataread = "";
	    		}
	    	
    		}	    		
    	}
    	
    }
    
    
    /**
     * Location task. onPreExecute registers a listener on the UI thread, whose Looper delivers the
     * callbacks. doInBackground waits until the task is cancelled and then removes the listener.
     */
    public class GPS_Get extends AsyncTask <Void, String, Void>{
    	
    	LocationListener LL;
    	LocationManager LM;
    	ImageView gpsStatusIcon = (ImageView) findViewById (R.id.imageView6);
    	
    	/*  Initialize location manager and register for updates.*/
    	@Override
		protected  void onPreExecute (){
			
			/*
			 *  Location service. Get latitude and longitude.
			 */
			LM = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			LL = new myLocationListener();
			// A zero minimum time and distance ask for every update the network provider produces.
			LM.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 0, 0, LL);
			
			/*
			 *  If GPS is available. Poll GPS for fix.
			 */
			
			if (MainActivity.GPS_on){
				// GPS updates are added only when onCreate found GPS hardware; both providers feed
				// the same listener.
				LM.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, LL);
			}
		}

		/* Wait until cancelled, then stop location updates.
    	 */
    	
    	@Override
	    protected Void doInBackground(Void... params) {
	    	
	    	// Keeps the task alive until cancel is called, so removeUpdates runs only after that.
	    	while (isCancelled() == false){
	    		
	    		
	    	}
	    	
	    	LM.removeUpdates(LL);
	    	
	        return null;
	    	
    	}
    	
    	@Override
    	protected void onProgressUpdate(String... fix){
    		
    	    // Maps the two fix tokens to the status icon; any other value leaves it unchanged.
    	    if ( fix[0].equals("gps") )
    	    {

    	    	gpsStatusIcon.setImageResource(R.drawable.tick_48);
    	    }
    	    else if ( fix[0].equals("no_gps") )
    	    {

    	    	gpsStatusIcon.setImageResource(R.drawable.x_red_thin_shadow);
    	    }
    	    
    	}
    	
    	/**
    	 * A network or GPS location that carries an accuracy sets fixed_GPS, stores lat and lon
    	 * and shows the tick. A location without accuracy clears the fix and shows the cross. A
    	 * location from another provider that has accuracy changes nothing.
    	 */
    	public class myLocationListener implements LocationListener{
    		
    		@Override
    		public void onLocationChanged (Location location){

    			String locationProvider = location.getProvider();
    			
    			if (locationProvider.equals(LocationManager.NETWORK_PROVIDER) && location.hasAccuracy()  )
    			{
    				fixed_GPS = true;
        			lat = location.getLatitude(); //get latitude
        			lon = location.getLongitude(); //get longitude
        			gpsStatusIcon.setImageResource(R.drawable.tick_48);
    				
    			}
    			else if (locationProvider.equals(LocationManager.GPS_PROVIDER) && location.hasAccuracy()  )
    			{
    				fixed_GPS = true;
        			lat = location.getLatitude(); //get latitude
        			lon = location.getLongitude(); //get longitude
        			gpsStatusIcon.setImageResource(R.drawable.tick_48);
    			}
    			else if( !location.hasAccuracy()  )
    			{
    				fixed_GPS = false;
    				gpsStatusIcon.setImageResource(R.drawable.x_red_thin_shadow);
    			}
    		}
    		
    		/**
    		 * Empty, but required by the LocationListener interface; provider changes do not
    		 * affect the fix state.
    		 */
    		public void onStatusChanged (String provider, int status, Bundle extras){}  
        
    		public void onProviderEnabled(String provider){}

		    public void onProviderDisabled(String provider){} 
    		
    	}
    	
    }
    
    
    
}
