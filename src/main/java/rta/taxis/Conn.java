/*
 * Runs as a foreground service that keeps a TCP connection to a dispatch server, reports the
 * device position over it and reacts to text the server pushes. onStartCommand starts two
 * AsyncTasks: networking owns the socket loop, and GPS_Get listens for locations and geocodes the
 * first fix to choose the server host for the city. The two tasks share state only through static
 * fields: lat, lon and fixed_GPS from the listener, send from a 10 s timer, sending with
 * data_to_send for outgoing text, and IP, which the socket loop waits on while it is empty.
 * Results reach the UI as local broadcasts with action rta.taxis.Conn.REQUEST_PROCESSED, carrying
 * one of the extras status, add, msg, time, not_time or gps_status.
 */
package rta.taxis;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Conn extends Service  {

	/**
	 * Built once in onCreate and passed to startForeground in onStartCommand, so it relies on
	 * onCreate having run first.
	 */
	static Notification notification;
	
	LocalBroadcastManager broadcastManager;
	static Timer serv_timer;
	static Timer not_timer;
	static Timer timercon;
	AsyncTask<Void, String, Void> networking_2;
	AsyncTask<Void, String, Void> GPS_Get_2;
	AsyncTask<Void, String, Void> networking1;
	/**
	 * Set true as soon as a socket opens and false on any I/O failure or in onDestroy; the timer,
	 * the socket loop and onDestroy all read it.
	 */
	static Boolean connected=false;
	/**
	 * Position-report request: set by the 10 s timer and after every (re)connect, and cleared by
	 * the socket loop when it writes a report, which it does only while fixed_GPS is true.
	 */
	static Boolean send=false;
	static String dataread="";
	/**
	 * One-slot outbox with data_to_send: a writer sets the text and then this flag, and the loop
	 * clears the flag before writing, so a second request before the next poll replaces the first
	 * text.
	 */
	static Boolean sending=false;
	static String data_to_send="";
	static Double lat=0.0;
	static Double lon=0.0;
	static Boolean fixed_GPS=false;
	static Boolean band=true;
	Integer time1=10;
	Integer time2=10;
	Integer time3=10;
	static String IMSI="";
	/**
	 * Seconds left on a pending service offer; 10 means no offer is counting down, and TimerMethod
	 * counts it to 0 and back to 10.
	 */
	static Integer time=10;
	/**
	 * Same idle value of 10 for the message-end countdown run by TimerMethod2.
	 */
	static Integer not_time=10;
	Integer timer=0;
	static String city="";
	static String dep="";
	ImageView imageView01;
	static Integer timecon=10;
	/**
	 * Server host, used with the fixed port 12000 only when a socket is opened; GPS_Get rewrites
	 * it from the first geocoded address, and empty means the city is not served.
	 */
	String IP="203.0.113.10";
	
	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}
    
	@Override
    public void onCreate() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // Sent in every position report to identify the device.
        IMSI =  tm.getSubscriberId();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NotificationCompat.Builder builder=new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.d_ico_s);
        builder.setContentTitle("RTA Taxista");
        builder.setContentText("");
        builder.setTicker("RTA Taxista");
        Intent result = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, result, PendingIntent.FLAG_UPDATE_CURRENT); 
        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        builder.setContentIntent(pendingIntent);
        notification=builder.build();

    }

	private ImageView findViewById(int id) {
		return null;
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Going to the foreground before starting work keeps the service alive, and START_STICKY
		// below asks the system to restart it if it is killed.
		startForeground(1, notification);
		networking_2 =new networking().execute();
		// The thread-pool executor lets GPS_Get run beside networking; with plain execute() both
		// would share the serial executor, and networking's endless loop would keep GPS_Get from
		// ever starting.
		GPS_Get_2 =new GPS_Get().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		timercon=new Timer();
		// Request a position report every 10 seconds while connected
		timercon.schedule(new TimerTask(){
			@Override
			public void run() {
				if(connected){
					send=true;
				}
				
			}

		}, 0, 10000);
		
        return Service.START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		// Clearing connected ends networking's inner loop; cancel(true) also interrupts it, and
		// the loop checks isCancelled every 50 ms.
		connected=false;
		networking_2.cancel(true);
		GPS_Get_2.cancel(true);
		timercon.cancel();
	}

	/**
	 * Socket loop run off the main thread: it connects, then every 50 ms checks for incoming text,
	 * queued outgoing text and a due position report, and reconnects in place after any failure.
	 * UI work happens in onProgressUpdate on the main thread.
	 */
	public class networking extends AsyncTask<Void, String, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			Socket s = null;
			DataOutputStream dos = null;
			DataInputStream dis = null;
			BufferedReader br = null;
			
			// First connection: an IOException retries after 1 s, an UnknownHostException retries
			// at once.
			while(!connected){
				if (isCancelled()){
					
					return null;
				}
				// Blocks while no served city has set a host.
				while(IP.equals("") && !isCancelled()){
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				try {
					s = new Socket(IP, 12000);
					connected = true;
					// Forces a position report as soon as a fix exists after connecting.
					send=true;
					publishProgress("connected");
					dos=new DataOutputStream(s.getOutputStream());
					dis=new DataInputStream(s.getInputStream());
					br =  new BufferedReader(new InputStreamReader(dis));
				
				} 
				catch (UnknownHostException e) {} 
				catch (IOException e) {connected = false; try {Thread.sleep(1000);} catch (InterruptedException ie) {}}
			}
			while(connected){
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				if(isCancelled()){
					
					break;
				}	
				
				try {
					// ready() avoids a blocking read so the send checks below still run each pass;
					// at most 1024 chars are read at once, so longer server text arrives as
					// several chunks, each handled on its own.
					if(br.ready()){
						char[] chars=new char[1024];
						int read =br.read(chars);
						if (read==0){
							connected=false;
						}
						String received="";
						
						for (int b=0;b<read;b++){
							received =received+chars[b];
						}
						dataread=received;
						publishProgress(received);
					}
				}catch(Exception e1){
					// Any read failure closes the socket and retries every second until connected
					// or cancelled; the same pass then continues to the send checks with the new
					// streams.
					connected = false;
					publishProgress("disconnected");
					if (s!=null) try {s.close();} catch (IOException e) {}
					while(!connected && !isCancelled()){
						try {
							s = new Socket(IP, 12000);
							connected = true;
							send=true;
							publishProgress("connected");
							dos=new DataOutputStream(s.getOutputStream());
							dis=new DataInputStream(s.getInputStream());
							br =  new BufferedReader(new InputStreamReader(dis));
						
						} 
						catch (UnknownHostException e) {e1.printStackTrace();} 
						catch (IOException e) {connected = false; try {Thread.sleep(1000);} catch (InterruptedException ie) {}}
					}
					
				}
					
				if (sending)
				{
					// Cleared before writing, so text whose write fails is dropped and not resent
					// after the reconnect.
					sending=false;
					try {
						dos.writeBytes(data_to_send);
						publishProgress("Mensaje Enviado");
					} catch (IOException e) {
						connected = false;
						publishProgress("disconnected");
						if (s!=null) try {s.close();} catch (IOException eio) {}
						while(!connected && !isCancelled()){
							try {
								s = new Socket(IP, 12000);
								connected = true;
								send=true;
								publishProgress("connected");
								dos=new DataOutputStream(s.getOutputStream());
								dis=new DataInputStream(s.getInputStream());
								br =  new BufferedReader(new InputStreamReader(dis));
							
							} 
							catch (UnknownHostException eno) {eno.printStackTrace();} 
							catch (IOException eio) {connected = false; try {Thread.sleep(1000);} catch (InterruptedException ie) {}}
						}
					}
					
				}
				if (send && fixed_GPS){
					send=false;
					try {
						// Report is a space, the IMSI, then latitude and longitude, e.g. " <IMSI>
						// 4.65 -74.05", with no line terminator.
						dos.writeBytes(" "+IMSI+" "+lat.toString()+" "+lon.toString());
					} catch (IOException e) {
						connected = false;
						publishProgress("disconnected");
						if (s!=null) try {s.close();} catch (IOException eio) {}
						while(!connected && !isCancelled()){
							try {
								s = new Socket(IP, 12000);
								connected = true;
								send=true;
								publishProgress("connected");
								dos=new DataOutputStream(s.getOutputStream());
								dis=new DataInputStream(s.getInputStream());
								br =  new BufferedReader(new InputStreamReader(dis));
							
							} 
							catch (UnknownHostException eno) {eno.printStackTrace();} 
							catch (IOException eio) {connected = false; try {Thread.sleep(1000);} catch (InterruptedException ie) {}}
						}
					}

				}
			}

			// Reached on cancel or when connected goes false; closes the socket and every stream
			// that was opened.
			connected = false;
			if (s!=null){
				try {s.close();} 
				catch (IOException e) {e.printStackTrace();}}
			
			if (dos!=null){
				try {dos.close();} 
				catch (IOException e) {e.printStackTrace();}}
			
			if (dis!=null){
				try {dis.close();} 
				catch (IOException e) {e.printStackTrace();}}
			
			if (br!=null){
				try {br.close();} 
				catch (IOException e) {e.printStackTrace();}}
	       
	        return null;
		}

		/**
		 * "Mensaje Enviado" is ignored; "connected" and "disconnected" are forwarded as status;
		 * any other non-empty text is server data that wakes the screen, brings MainActivity to
		 * the front and is then parsed.
		 */
		protected void onProgressUpdate(String... data) {
		       
	        if(!data[0].equals("Mensaje Enviado")){
	        	if(data[0].equals("disconnected")){
	        		Intent bci=new Intent("rta.taxis.Conn.REQUEST_PROCESSED");
	        		bci.putExtra("status", data[0]);
	        		broadcastManager.sendBroadcast(bci);
	        	}else if(data[0].equals("connected")){
	        		Intent bci=new Intent("rta.taxis.Conn.REQUEST_PROCESSED");
	        		bci.putExtra("status", data[0]);
	        		broadcastManager.sendBroadcast(bci);	        	
	        	}else{
	        		if (!data[0].equals("")){
	        		
	        			MainActivity.screenWakeLock.acquire();
	        			KeyguardManager kM =(KeyguardManager) getSystemService(KEYGUARD_SERVICE);
	        			KeyguardManager.KeyguardLock kL = kM.newKeyguardLock("TAG");
	        			kL.disableKeyguard();
	        			Intent i =new Intent(getApplication().getBaseContext(),MainActivity.class);
	        			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        			i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	        			getApplication().getBaseContext().startActivity(i);
	        		
	        			// A "goto" offer is taken only when both countdowns are idle at 10 and
	        			// MainActivity reports no service or message in progress; then the whole
	        			// text goes out as the add extra and a 1 s timer starts the 10 s
	        			// acceptance countdown, otherwise a refusal is queued.
	        			if (data[0].split("\\ ")[0].equals("goto")){
	        				String primeraLinea=data[0].split("\\r?\\n")[0];
	        				String mostrar=primeraLinea.length()>=5 ? primeraLinea.substring(5) : "";
		        		
	        				if (time==10 && not_time==10 && MainActivity.service_on==false && MainActivity.service_msg==false){
	        					// no hay servicio iniciar el auto destruccion
	        					Intent bci=new Intent("rta.taxis.Conn.REQUEST_PROCESSED");
	        					bci.putExtra("add", data[0]);
	        					broadcastManager.sendBroadcast(bci);
	        					serv_timer=new Timer();
	        					serv_timer.schedule(new TimerTask(){
	        						@Override
	        						public void run() {
	        							TimerMethod();
	        						}

	        					}, 0, 1000);
	        					MediaPlayer mp= MediaPlayer.create(Conn.this.getBaseContext(), R.raw.up);
	        					mp.start();	
	        					mp.setOnCompletionListener(MediaPlayer::release);
			        		
	        				}else{// hay servicio enviar denegar mensaje
			        		
	        					data_to_send="Servicio no aceptado.";
	        					sending=true;
			        		
	        				}
	        			}
	        			String[]data_split=data[0].split("\\r?\\n");
	        			// A "msg" block needs at least three lines, and its third line is
	        			// broadcast as msg; e.g. "msg\nx\nNingun mensaje" marks the end of
	        			// messages and, when idle, plays the up sound and starts the message
	        			// countdown, while any other third line only beeps.
	        			if (data_split[0].equals("msg") && data_split.length>=3){
	        				if (data_split[2].split("\\ ")[0].equals("Ningun")){
	        					// fin de los mensajes: sonido y temporizador
	        					if (not_time==10 && time==10 && MainActivity.service_on==false && MainActivity.service_msg==false){
		        				
	        						MediaPlayer mp= MediaPlayer.create(Conn.this.getBaseContext(), R.raw.up);
	        						mp.start();
	        						mp.setOnCompletionListener(MediaPlayer::release);
	        						not_timer=new Timer();
	        						not_timer.schedule(new TimerTask(){
	        							@Override
	        							public void run() {
	        								TimerMethod2();
	        							}

	        						}, 0, 1000);
		        				
	        					}
	        				}else{
	        					MediaPlayer mp= MediaPlayer.create(Conn.this.getBaseContext(), R.raw.beep);
	        					mp.start();
	        					mp.setOnCompletionListener(MediaPlayer::release);
	        				}
		        		
	        				Intent bci=new Intent("rta.taxis.Conn.REQUEST_PROCESSED");
	        				bci.putExtra("msg", data_split[2]);
	        				broadcastManager.sendBroadcast(bci);
		        	
	        			}
	        			// Cleared once the chunk is handled.
	        			dataread="";
	        		}
	        	}
	        }
	        
	    }
		
	}
	/**
	 * Runs once a second on the timer thread: starting from 10 it beeps and broadcasts 10, 9, …,
	 * 1, then on the eleventh tick broadcasts 0, resets to 10, queues "Servicio caducado." and
	 * stops its timer.
	 */
	public void TimerMethod()
	{
	
		if (time!=0){
		
			MediaPlayer mp= MediaPlayer.create(Conn.this.getBaseContext(), R.raw.beep);
			mp.start();	
			mp.setOnCompletionListener(MediaPlayer::release);
		
			Intent bci=new Intent("rta.taxis.Conn.REQUEST_PROCESSED");
			bci.putExtra("time", time.toString());
			broadcastManager.sendBroadcast(bci);
			time=time-1;}
		else{
			// The extra is built while time is still 0, before the reset.
			Intent bci=new Intent("rta.taxis.Conn.REQUEST_PROCESSED");
			bci.putExtra("time", time.toString());
			time=10;
			data_to_send="Servicio caducado.";
			sending=true;
			broadcastManager.sendBroadcast(bci);
			serv_timer.cancel();
		}
	}
	/**
	 * Beeps ten times, then broadcasts not_time as 0 on the eleventh tick, resets it to 10 and
	 * stops its timer; nothing is broadcast on the beeping ticks.
	 */
	public void TimerMethod2()
	{
	
		if (not_time!=0){
			MediaPlayer mp= MediaPlayer.create(Conn.this.getBaseContext(), R.raw.beep);
			mp.start();
			mp.setOnCompletionListener(MediaPlayer::release);
			not_time=not_time-1;}
		else{
			Intent bci=new Intent("rta.taxis.Conn.REQUEST_PROCESSED");
			bci.putExtra("not_time", not_time.toString());
			broadcastManager.sendBroadcast(bci);
			not_time=10;
			not_timer.cancel();
		}
	}
	/**
	 * Keeps lat, lon and fixed_GPS current and geocodes the first fix to set city, dep and IP.
	 */
	public class GPS_Get extends AsyncTask<Void, String, Void> {
		LocationManager locationManager;
		LocationListener locationListener;
		/**
		 * 0 means a geocode is still needed; it is set to 1 before an attempt and reset to 0 on
		 * failure, so the loop retries.
		 */
		Integer count=0;
		
		List<Address> address;
		/**
		 * Runs on the main thread, so the listener's callbacks come through the main looper; the
		 * network provider is always used, GPS only when MainActivity.GPS_on is set.
		 */
		protected void onPreExecute() {
			
			locationManager = (LocationManager) Conn.this.getSystemService(Context.LOCATION_SERVICE);
			locationListener = new myLocationListener();
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
			if (MainActivity.GPS_on) {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);}	
		
		}

		@Override
		protected Void doInBackground(Void... params) {

			// Loops until cancelled and makes at most one geocode attempt at a time, starting once
			// a fix exists.
			while(true){
	    		if (isCancelled()){
					break;
				}
	    		if(fixed_GPS && count==0){
	    			
	    			count=1;
			    	Geocoder geocoder=new Geocoder(Conn.this.getBaseContext());
			    	try {
						// The platform Geocoder is tried first for one result; an IOException
						// falls back to the web geocoding request below.
						address = geocoder.getFromLocation(lat, lon, 1);
				    	publishProgress("geocoder");
			    	} catch (IOException e) {
			    		// Geocoder unavailable: fall back to the web geocoding service
			    		HttpGet hpg = new HttpGet("http://maps.google.com/maps/api/geocode/json?latlng="+lat+","+lon+"&sensor=false");
			    		HttpClient client =new DefaultHttpClient();
			    		StringBuilder sb = new StringBuilder();
			    		try {
							HttpResponse response = client.execute(hpg);
							HttpEntity entity= response.getEntity();
							InputStreamReader reader =new InputStreamReader(entity.getContent(), "UTF-8");
							int bread=0;
							while(true){
								bread = reader.read();
								if (bread==-1){
									// The full body is passed as "http~" followed by the body,
									// which onProgressUpdate splits on the tilde.
									publishProgress("http~"+sb.toString());
									reader.close();
									break;
								}
								sb.append((char) bread);
							}
						} catch (ClientProtocolException e1) {
							e1.printStackTrace();
							count=0;
						} catch (IOException e1) {
							count=0;
						}	
			    	}
					
			    }
	    	}
			locationManager.removeUpdates(locationListener);
			return null;
	    }
		
		protected void onProgressUpdate(String... params) {
			if (params[0].equals("geocoder"))
			{

				if (address == null || address.isEmpty()) return;
				// Splits the address's string form on double quotes, taking the first quoted value
				// and the second quoted value split on ", " as city and department.
				String[] addsplit=String.valueOf(address.get(0)).split("\"");
				if (addsplit.length<4) return;
				String barrio=addsplit[1].split("\\-")[0];
				String[] ct=addsplit[3].split("\\, ");
				String country;
				try {
					country=addsplit[6].split("\\,")[2].split("\\ ")[0].split("\\=")[0];
				} catch (Exception e) {
					e.printStackTrace();
				}
			
				// Only the first successful lookup sets city, dep and IP; the department picks the
				// host, and any other department leaves IP empty, which keeps networking waiting.
				if (city.equals("")){
					city=ct[0];
					if (ct.length>=2){dep=ct[1];}
					if(dep.equals("Cundinamarca")){
						city="Bogotá";
						IP="203.0.113.10";
					}else if(dep.equals("Atlántico")){
						city="Barranquilla";
						IP="203.0.113.20";
					}else{IP="";}//-------------FINALIZA : COLOMBIA----------------
					if(!IP.equals("")){
						CharSequence text = "Está conectad@ con la Ciudad de "+city+".";
						int duration = Toast.LENGTH_LONG;

						Toast toast = Toast.makeText(Conn.this.getBaseContext(), text, duration);
						toast.show();
					}else{
						CharSequence text = "Su Ciudad no está habilitada en el momento. Lamentamos los inconvenientes causados.";
						int duration = Toast.LENGTH_LONG;

						Toast toast = Toast.makeText(Conn.this.getBaseContext(), text, duration);
						toast.show();
					}
				}
			
	    	}else{String[] http_reply=params[0].split("\\~");
	    	
	    		JSONObject jObject = new JSONObject();
	    		try {
	    			jObject = new JSONObject(http_reply[1]);
	    			// Uses results[0].formatted_address, e.g. "Cra 7, Bogotá, Cundinamarca,
	    			// Colombia" gives ct[1] "Bogotá" as city and ct[2] "Cundinamarca" as
	    			// department.
	    			String dir = ((JSONArray) jObject.get("results")).getJSONObject(0).getString("formatted_address");
	    			String pais = ((JSONArray) ((JSONArray) jObject.get("results")).getJSONObject(0).get("address_components")).getJSONObject(2).getString("short_name");
	    			String[] ct=dir.split("\\, ");
	    			ct[1].split("\\ ");
		    	
	    			if (city.equals("")){
		    		
	    				city=ct[1];
	    				if (ct.length>=3){dep=ct[2];}
	    				if(dep.equals("Cundinamarca")){
	    					city="Bogotá";
	    					IP="203.0.113.10";
	    				}else if(dep.equals("Atlántico")){
	    					city="Barranquilla";
	    					IP="203.0.113.30";
	    				}else{IP="";}//-------------FINALIZA : COLOMBIA----------------
	    				if(!IP.equals("")){
	    					CharSequence text = "Está conectad@ con la Ciudad de "+city+".";
	    					int duration = Toast.LENGTH_LONG;

	    					Toast toast = Toast.makeText(Conn.this.getBaseContext(), text, duration);
	    					toast.show();
	    				}else{CharSequence text = "Su Ciudad no está habilitada en el momento. Lamentamos los inconvenientes causados.";
	    					int duration = Toast.LENGTH_LONG;

	    					Toast toast = Toast.makeText(Conn.this.getBaseContext(), text, duration);
	    					toast.show();
	    				}
	    			}
				
	    		} catch (JSONException e) {
	    			// A reply that fails to parse resets count so the background loop geocodes
	    			// again.
	    			count=0;
	    		}
	    		catch (ArrayIndexOutOfBoundsException e){count=0;}
	    	}
		}
		
		/**
		 * Fixes with an accuracy from the network or GPS provider update the shared position, and
		 * the gps_status broadcast names the source.
		 */
		public class myLocationListener implements LocationListener {

			@Override
			public void onLocationChanged(Location location) {
				String Provider= location.getProvider();
				if (Provider.equals("network") && location.hasAccuracy()){
					
					lat= location.getLatitude();
					lon= location.getLongitude();
					fixed_GPS=true;
					
					Intent bci=new Intent("rta.taxis.Conn.REQUEST_PROCESSED");
	        		bci.putExtra("gps_status", "NET");
	        		broadcastManager.sendBroadcast(bci);
					
				}else if (Provider.equals("gps") && location.hasAccuracy()){
					
					lat= location.getLatitude();
					lon= location.getLongitude();
					fixed_GPS=true;
					Intent bci=new Intent("rta.taxis.Conn.REQUEST_PROCESSED");
	        		bci.putExtra("gps_status", "GPS");
	        		broadcastManager.sendBroadcast(bci);
					
				}
				else if (!location.hasAccuracy()){
					
					// Without a fix, the socket loop stops sending position reports.
					fixed_GPS=false;
					Intent bci=new Intent("rta.taxis.Conn.REQUEST_PROCESSED");
	        		bci.putExtra("gps_status", "NO_FIX");
	        		broadcastManager.sendBroadcast(bci);

				}
				
			}

			@Override
			public void onProviderDisabled(String provider) {
				
			}

			@Override
			public void onProviderEnabled(String provider) {
				
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
				
			} 
			
		}   
		//------------End of GPS-----------------
	}

}
