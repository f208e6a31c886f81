package rta.taxis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2 to 13: MainActivity and Conn as the app joins them, with a centre on 127.0.0.1:12000. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConnTest.CityGeocoder.class)
public class ConnTest {

	/**
	 * After "goto " the offer carries, one per line: the address that dir1 shows, the client name
	 * that textView3 shows, the key that confirms the service, two empty lines, and the number
	 * that the call button dials.
	 */
	static final String OFFER = "goto Calle 72 # 10-20\nPedro Perez\n1234\n\n\n3001234567";

	/** The platform's geocoder here: it names the city that a test chooses. */
	@Implements(Geocoder.class)
	public static class CityGeocoder {
		/**
		 * Becomes the second address line. Tests expect Conn.city to be the text before the comma,
		 * for example "Barranquilla" from "Barranquilla, Atlántico". A null value makes the lookup
		 * return no address, and reset restores this default.
		 */
		static String cityLine = "Bogotá, Cundinamarca";

		/**
		 * Replaces Geocoder.getFromLocation for every call and ignores the coordinates and max. It
		 * returns either one address with two lines or an empty list.
		 */
		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			if (cityLine == null) return new ArrayList<>();
			Address a = new Address(new Locale("es", "CO"));
			a.setAddressLine(0, "Calle 80 - 20");
			a.setAddressLine(1, cityLine);
			return Arrays.asList(a);
		}
	}

	/**
	 * The listening socket. centreGoesDown closes it and then rebinds it through listen.
	 */
	ServerSocket centre;
	/**
	 * The centre's end of the app's current connection. Each test reads and writes through it.
	 */
	Socket link;
	/**
	 * Grows with everything the centre reads during one test. Nothing clears it, and the idleUntil
	 * failure message quotes it.
	 */
	StringBuilder received = new StringBuilder();
	MainActivity main;
	ServiceController<Conn> service;
	LocationManager locations;

	@Before
	public void start() throws Exception {
		// Clears static state that an earlier test, or another test class, may have left in Conn
		// or MainActivity.
		reset();
		// Every media source the app opens gets a 100 ms duration and no preparation delay, so
		// playback can run under Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		Context app = RuntimeEnvironment.getApplication();
		// The subscriber id is the value that reportsThePosition expects at the start of a
		// position report.
		shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId("732101234567890");
		locations = app.getSystemService(LocationManager.class);
		// Only the network provider is enabled, so the locations that fix simulates on it reach
		// the app.
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// The port is bound before the service starts, so the service's first connection attempt
		// finds a listener.
		listen();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The service is built from the exact intent MainActivity started during setup. Only
		// create runs here, so IP can be changed before the connection is opened.
		service = Robolectric.buildService(Conn.class, shadowOf(main).getNextStartedService()).create();
		// Must be set between create and startCommand. The test detectsTheCity shows that the
		// service later changes IP once it knows the city.
		service.get().IP = "127.0.0.1";
		service.startCommand(0, 1);
		// Blocks for up to 5 s until the service's connection is accepted and Conn reports itself
		// connected.
		link = connection();
	}

	@After
	public void stop() throws Exception {
		// The service is destroyed before the sockets close. The pause lets its background work
		// end before the connection and the listener disappear.
		service.destroy();
		Thread.sleep(300);
		link.close();
		centre.close();
		reset();
	}

	/**
	 * Cancels both Conn timers when they exist and returns every static flag, buffer and countdown
	 * to its starting value, with time and not_time back at 10.
	 */
	static void reset() {
		if (Conn.serv_timer != null) Conn.serv_timer.cancel();
		if (Conn.not_timer != null) Conn.not_timer.cancel();
		Conn.connected = false; Conn.sending = false; Conn.send = false; Conn.data_to_send = "";
		Conn.dataread = ""; Conn.time = 10; Conn.not_time = 10; Conn.city = ""; Conn.dep = "";
		Conn.fixed_GPS = false;
		MainActivity.service_on = false; MainActivity.service_msg = false;
		CityGeocoder.cityLine = "Bogotá, Cundinamarca";
	}

	void listen() throws Exception {
		centre = new ServerSocket();
		// Address reuse lets the port be bound again right after the previous test, or
		// centreGoesDown, has closed it.
		centre.setReuseAddress(true);
		centre.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 12000));
	}

	Socket connection() throws Exception {
		// If the app does not connect within 5 s, accept throws SocketTimeoutException and the
		// test fails.
		centre.setSoTimeout(5000);
		Socket s = centre.accept();
		// The 50 ms read timeout lets centreGets poll the socket without stalling the main-looper
		// loop in idleUntil.
		s.setSoTimeout(50);
		// An accepted socket only shows that TCP connected. This waits until Conn has also set its
		// connected flag.
		idleUntil(() -> Conn.connected);
		return s;
	}

	void idleUntil(BooleanSupplier done) throws Exception { idleUntil(done, 5000); }

	/**
	 * Each round drains the main looper and only then checks the condition, so UI updates posted
	 * by background threads are seen. It fails once ms milliseconds have passed, sleeping 20 ms
	 * between rounds.
	 */
	void idleUntil(BooleanSupplier done, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			assertTrue("timed out; centre got: " + received, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Waits until the centre has received the text, keeping the app's main thread running. */
	void centreGets(String text) throws Exception { centreGets(text, 5000); }

	/**
	 * Each round reads at most 1024 bytes, and a 50 ms timeout counts as no data. Other read
	 * errors end the wait as a RuntimeException. The match is searched in all of received, so text
	 * the centre got earlier in the test also satisfies a later call.
	 */
	void centreGets(String text, long ms) throws Exception {
		InputStream in = link.getInputStream();
		byte[] buf = new byte[1024];
		idleUntil(() -> {
			try {
				int n = in.read(buf);
				if (n > 0) received.append(new String(buf, 0, n, "UTF-8"));
			} catch (SocketTimeoutException e) {
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return received.indexOf(text) >= 0;
		}, ms);
	}

	/**
	 * Writes exactly the string's UTF-8 bytes with no terminator. Lines inside one message are
	 * separated by "\n".
	 */
	void centreSends(String message) throws Exception {
		link.getOutputStream().write(message.getBytes("UTF-8"));
		link.getOutputStream().flush();
	}

	/**
	 * Simulates a location at 4.65, -74.05. Accuracy is set to 20 only when accurate is true;
	 * otherwise the location carries no accuracy. Tests show that Conn sets fixed_GPS to match,
	 * and this waits for that.
	 */
	void fix(String provider, boolean accurate) throws Exception {
		Location l = new Location(provider);
		l.setLatitude(4.65);
		l.setLongitude(-74.05);
		if (accurate) l.setAccuracy(20f);
		shadowOf(locations).simulateLocation(l);
		idleUntil(() -> Conn.fixed_GPS == accurate);
	}

	<T extends View> T view(int id) { return main.findViewById(id); }

	/**
	 * Fails unless the view had a click listener that ran.
	 */
	void click(int id) { assertTrue(view(id).performClick()); }

	/** Clicks the button of the screen that carries the text. */
	static void click(Activity screen, String text) {
		// findViewsWithText matches any view whose text contains the label, ignoring case. The
		// loop therefore clicks the first Button whose text equals the label exactly, and fails
		// when there is none.
		ArrayList<View> found = new ArrayList<>();
		screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found)
			if (v instanceof Button && ((Button) v).getText().toString().equals(text)) {
				assertTrue(v.performClick());
				return;
			}
		fail("no button " + text);
	}

	/**
	 * Returns the most recently created dialog, even if it has already been dismissed.
	 */
	static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestDialog(); }

	/**
	 * Expects the newest dialog's custom view to be an EditText. It types the text and presses the
	 * neutral button, which these prompts use to accept.
	 */
	static void key(String text) {
		AlertDialog d = dialog();
		((EditText) shadowOf(d).getView()).setText(text);
		press(d, AlertDialog.BUTTON_NEUTRAL);
	}

	/**
	 * Idles after the click so that work the listener posted also runs before the test goes on.
	 */
	static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the resource id that the view's drawable was created from, or 0 when the view has no
	 * drawable, so that tests can compare it with R.drawable ids.
	 */
	int icon(int id) {
		ImageView v = view(id);
		return v.getDrawable() == null ? 0 : shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	void offer() throws Exception {
		centreSends(OFFER);
		// The offer has been handled once the accept button becomes visible.
		idleUntil(() -> view(R.id.accept1).getVisibility() == View.VISIBLE);
	}

	void acceptOffer() throws Exception {
		offer();
		click(R.id.accept1);
		// Waits until the app's acceptance reply has reached the centre.
		centreGets("Servicio aceptado.");
	}

	/** Closes the centre and waits until a send finds it gone and the cross shows. */
	void centreGoesDown() throws Exception {
		// Closing the listener makes reconnection attempts fail until a test calls listen again.
		centre.close();
		// A linger time of 0 makes close reset the connection, so the app's next write fails
		// instead of seeming to go through.
		link.setSoLinger(true, 0);
		link.close();
		// A single send can go out before the reset is noticed, so every round queues "hola"
		// again, until the status icon shows the red cross.
		idleUntil(() -> {
			Conn.data_to_send = "hola";
			Conn.sending = true;
			return icon(R.id.imageView7) == R.drawable.x_red_thin_shadow;
		});
	}

	// Job 2, with what job 1 leaves to Conn.
	@Test
	public void connectsInTheForegroundAndShowsTheTick() throws Exception {
		// Conn runs as a foreground service, and its notification has this title.
		Notification n = shadowOf(service.get()).getLastForegroundNotification();
		assertEquals("RTA Taxista", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(R.drawable.tick_48, icon(R.id.imageView7));
	}

	@Test
	public void aDisconnectShowsTheCrossAndReconnects() throws Exception {
		centreGoesDown();
		// A new listener is bound on the same port, then the test waits for the reconnect and for
		// the tick to return.
		listen();
		link = connection();
		idleUntil(() -> icon(R.id.imageView7) == R.drawable.tick_48);
	}

	@Test
	public void stoppingWhileTheCentreIsDownEndsTheConnection() throws Exception {
		centreGoesDown();
		// Destroying the service while the centre is down must let the networking_2 task reach
		// FINISHED instead of retrying without end.
		service.destroy();
		idleUntil(() -> service.get().networking_2.getStatus() == AsyncTask.Status.FINISHED);
	}

	// Job 3.
	@Test
	public void reportsThePosition() throws Exception {
		fix(LocationManager.NETWORK_PROVIDER, true);
		centreGets(" 732101234567890 4.65 -74.05");
		// startsWith checks that the report begins with a space, then the subscriber id, then the
		// coordinates, and that it is the first text the centre received.
		assertTrue(received.toString().startsWith(" 732101234567890 4.65 -74.05"));
	}

	// Job 4.
	@Test
	public void gpsIconFollowsTheFix() throws Exception {
		// The gps icon, imageView6, follows the accuracy of the latest location: the tick when
		// accuracy is present, the cross when it is absent.
		fix(LocationManager.NETWORK_PROVIDER, true);
		assertEquals(R.drawable.tick_48, icon(R.id.imageView6));
		fix(LocationManager.NETWORK_PROVIDER, false);
		assertEquals(R.drawable.x_red_thin_shadow, icon(R.id.imageView6));
	}

	// Job 5.
	@Test
	public void detectsTheCity() throws Exception {
		CityGeocoder.cityLine = "Barranquilla, Atlántico";
		fix(LocationManager.NETWORK_PROVIDER, true);
		// Conn.city holds the text before the comma of the second address line.
		idleUntil(() -> Conn.city.equals("Barranquilla"));
		assertEquals("Está conectad@ con la Ciudad de Barranquilla.", ShadowToast.getTextOfLatestToast());
		// Knowing the city changes the service's IP to the address for that city.
		assertEquals("203.0.113.20", service.get().IP);
		// The city's logo in imageView4 is waited for only after a message has arrived, so this
		// sends one.
		centreSends("msg\nCentral\nHola");
		idleUntil(() -> icon(R.id.imageView4) == R.drawable.rta_barranquilla);
	}

	@Test
	public void aCityThatIsNotServedIsTold() throws Exception {
		CityGeocoder.cityLine = "Medellín, Antioquia";
		fix(LocationManager.NETWORK_PROVIDER, true);
		idleUntil(() -> Conn.city.equals("Medellín"));
		// A city without service still sets Conn.city, but the toast tells the driver that the
		// city is not enabled.
		assertEquals("Su Ciudad no está habilitada en el momento. Lamentamos los inconvenientes causados.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noAddressLeavesTheCityUnknown() throws Exception {
		CityGeocoder.cityLine = null;
		fix(LocationManager.NETWORK_PROVIDER, true);
		// The GPS_Get task has finished its lookup once its address field is set. The pause and
		// the final idle give any late update the chance to reach Conn.city before the assertion.
		Conn.GPS_Get lookup = (Conn.GPS_Get) service.get().GPS_Get_2;
		idleUntil(() -> lookup.address != null);
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", Conn.city);
	}

	@Test
	public void detectsBogota() throws Exception {
		fix(LocationManager.NETWORK_PROVIDER, true);
		idleUntil(() -> Conn.city.equals("Bogotá"));
		assertEquals("Está conectad@ con la Ciudad de Bogotá.", ShadowToast.getTextOfLatestToast());
	}

	// Job 6.
	@Test
	public void showsAnOfferCountingDown() throws Exception {
		offer();
		assertEquals("Calle 72 # 10-20", ((TextView) view(R.id.dir1)).getText().toString());
		// The number on the accept button falls over time. Waiting for 8 shows that the countdown
		// is running after the offer.
		idleUntil(() -> ((Button) view(R.id.accept1)).getText().toString().equals("Aceptar (8)"));
	}

	@Test
	public void anOfferLeftAloneExpires() throws Exception {
		offer();
		// The offer expires without a click. The 15 s limit covers the countdown, and the app
		// reports the expiry to the centre.
		centreGets("Servicio caducado.", 15000);
		idleUntil(() -> view(R.id.accept1).getVisibility() == View.INVISIBLE);
		assertEquals(View.INVISIBLE, view(R.id.dir1).getVisibility());
	}

	@Test
	public void anOfferWhileBusyIsRefused() throws Exception {
		acceptOffer();
		centreSends(OFFER);
		// While an accepted service is running, a new offer is answered with a refusal.
		centreGets("Servicio no aceptado.");
	}

	// Job 7.
	@Test
	public void acceptsTheOffer() throws Exception {
		acceptOffer();
		assertEquals("Pedro Perez", ((TextView) view(R.id.textView3)).getText().toString());
		// After acceptance, the confirm, cancel and call buttons all show.
		for (int id : new int[] {R.id.button9, R.id.button11, R.id.button10})
			assertEquals(View.VISIBLE, view(id).getVisibility());
		// Acceptance opens a dialog, and its negative button sends the message "msg 5 min".
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		centreGets("msg 5 min");
	}

	// Job 8.
	@Test
	public void confirmsWithTheClientsKey() throws Exception {
		acceptOffer();
		// button9 opens the key prompt. The key matches the one in OFFER.
		click(R.id.button9);
		key("1234");
		centreGets("Servicio confirmado.");
		assertEquals("Su Servicio ha sido Confirmado.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, view(R.id.button9).getVisibility());
		// A confirmed service is recorded in received_serv as ";" followed by its address.
		assertEquals(";Calle 72 # 10-20", main.received_serv);
	}

	@Test
	public void aWrongKeyKeepsTheService() throws Exception {
		acceptOffer();
		click(R.id.button9);
		key("9999");
		assertEquals("Clave Incorrecta. Por favor verifique e intente de nuevo.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, view(R.id.button9).getVisibility());
		assertTrue(MainActivity.service_on);
		// A wrong key leaves received_serv empty and keeps the service on.
		assertEquals("", main.received_serv);
	}

	// Job 9.
	@Test
	public void cancelsTheServiceWithAReason() throws Exception {
		acceptOffer();
		click(R.id.button11);
		// The positive answer on the cancel dialog sends the aborted reply. A list dialog of
		// reasons then opens, and item 0 sends a "CANCELADO:VARADO" message that carries the
		// address.
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		centreGets("Servicio abortado.");
		shadowOf(dialog()).clickOnItem(0);
		centreGets("msg Calle 72 # 10-20 CANCELADO:VARADO");
		assertFalse(MainActivity.service_on);
		assertEquals(View.INVISIBLE, view(R.id.textView3).getVisibility());
	}

	@Test
	public void answeringNoKeepsTheService() throws Exception {
		acceptOffer();
		click(R.id.button11);
		AlertDialog sure = dialog();
		press(sure, AlertDialog.BUTTON_NEGATIVE);
		// Answering no only closes the dialog. The client's name stays on screen and service_on
		// stays true.
		assertFalse(sure.isShowing());
		assertTrue(MainActivity.service_on);
		assertEquals(View.VISIBLE, view(R.id.textView3).getVisibility());
	}

	// Job 10.
	@Test
	public void callsTheClient() throws Exception {
		acceptOffer();
		click(R.id.button10);
		// The call button starts a dial intent, not a call, using the number from the last line of
		// the offer.
		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:3001234567", dial.getDataString());
	}

	// Job 11.
	@Test
	public void showsIncomingMessagesNewestFirst() throws Exception {
		TextView messages = view(R.id.textView4);
		centreSends("msg\nCentral\nPrimero");
		idleUntil(() -> messages.getText().toString().equals("Primero"));
		centreSends("msg\nCentral\nSegundo");
		// A new message is put before older ones, with a blank line between them. button13 hides
		// and shows the message view.
		idleUntil(() -> messages.getText().toString().equals("Segundo\n\nPrimero"));
		click(R.id.button13);
		assertEquals(View.INVISIBLE, messages.getVisibility());
		click(R.id.button13);
		assertEquals(View.VISIBLE, messages.getVisibility());
	}

	@Test
	public void twoMessagesReadTogetherAreBothShown() throws Exception {
		centreSends("msg\nCentral\nPrimero");
		// The first message's arrival is waited for through Conn.dataread on the test thread
		// without idling the looper, so both messages are read before the UI handles any of them.
		// The later idleUntil checks that both are still shown.
		for (int i = 0; i < 500 && !Conn.dataread.endsWith("Primero"); i++) Thread.sleep(10);
		centreSends("msg\nCentral\nSegundo");
		for (int i = 0; i < 500 && !Conn.dataread.endsWith("Segundo"); i++) Thread.sleep(10);
		TextView messages = view(R.id.textView4);
		idleUntil(() -> messages.getText().toString().equals("Segundo\n\nPrimero"));
	}

	// Job 12.
	@Test
	public void takesAReservation() throws Exception {
		// A message with "*" carries a reservation. The text after "*" becomes the address in
		// dir1, and button14 appears.
		centreSends("msg\nCentral\nNingun movil cerca*Calle 80 # 20-30");
		idleUntil(() -> view(R.id.button14).getVisibility() == View.VISIBLE);
		assertEquals("Calle 80 # 20-30", ((TextView) view(R.id.dir1)).getText().toString());
		click(R.id.button14);
		centreGets("msg Calle 80 # 20-30 en 5 min");
		click(R.id.button17);
		// The reservation is confirmed with an empty key.
		key("");
		centreGets("Servicio confirmado.");
		assertEquals(View.INVISIBLE, view(R.id.button17).getVisibility());
		assertEquals(";Calle 80 # 20-30", main.received_serv);
	}

	@Test
	public void aReservationLeftAloneHides() throws Exception {
		centreSends("msg\nCentral\nNingun movil cerca*Calle 80 # 20-30");
		idleUntil(() -> view(R.id.button14).getVisibility() == View.VISIBLE);
		// A reservation nobody takes hides button14 within 15 s, together with its address.
		idleUntil(() -> view(R.id.button14).getVisibility() == View.INVISIBLE, 15000);
		assertEquals(View.INVISIBLE, view(R.id.dir1).getVisibility());
	}

	// Job 13.
	@Test
	public void sendsMessages() throws Exception {
		// Both message actions need a location with accuracy first.
		fix(LocationManager.NETWORK_PROVIDER, true);
		click(main, "Mensaje");
		key("EN CAMINO");
		centreGets("msg EN CAMINO");
		assertEquals("Mensaje Enviado.", ShadowToast.getTextOfLatestToast());
		click(main, "Claves");
		// The first entry in the "Claves" list sends "msg QAP".
		shadowOf(dialog()).clickOnItem(0);
		centreGets("msg QAP");
	}

	@Test
	public void noMessageWithoutAFix() throws Exception {
		// Without a location, neither button opens a dialog, so the newest dialog is still the one
		// from before the clicks.
		AlertDialog before = dialog();
		click(main, "Mensaje");
		click(main, "Claves");
		assertSame(before, dialog());
	}
}
