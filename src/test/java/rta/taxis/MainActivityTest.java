/*
 * Exercises MainActivity and the screens it starts, without a running Conn or any socket. Setup
 * clears the static service flags, fakes SIM and subscriber data, and disables both location
 * providers. What the screen would send shows up in Conn's static data_to_send and sending fields.
 * What Conn would report arrives as local broadcasts with one extra each. Screens that
 * MainActivity starts are built from the intents it recorded, and their results are handed back
 * through receiveResult.
 */
package rta.taxis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.security.Permission;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs 1, 14 to 17 and 20: the main screen and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	ActivityController<MainActivity> controller;
	MainActivity main;

	@Before
	public void open() {
		// Static flags can outlive an activity, so they are cleared before each test builds a new
		// one.
		MainActivity.service_on = false;
		MainActivity.service_msg = false;
		Context app = RuntimeEnvironment.getApplication();
		TelephonyManager tm = app.getSystemService(TelephonyManager.class);
		shadowOf(tm).setSubscriberId("732101234567890");
		// The SIM serial number appears together with the subscriber id in the SIM info dialog.
		shadowOf(tm).setSimSerialNumber("8957101234567890123");
		// The device reports GPS hardware, but both providers are off, so opening the screen shows
		// the location dialog.
		shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.location.gps", true);
		LocationManager lm = app.getSystemService(LocationManager.class);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
	}

	@After
	public void close() {
		// Clears what tests that make the screen reply have queued in Conn's statics.
		Conn.data_to_send = "";
		Conn.sending = false;
	}

	void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	/** Hands the screen what Conn would broadcast. */
	void broadcast(String key, String value) {
		// The key chooses the event: "msg" for a message, "add" for an offer, "time" for the
		// countdown. Idling lets the receiver run before the test continues.
		LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("rta.taxis.Conn.REQUEST_PROCESSED").putExtra(key, value));
		idle();
	}

	void click(String text) { ConnTest.click(main, text); }

	String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

	// Job 1.
	@Test
	public void opensLandscapeAsksForLocationAndStartsConn() {
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
		// setup alone starts the Conn service.
		assertEquals(Conn.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
		AlertDialog location = ConnTest.dialog();
		assertTrue(location.isShowing());
		// The neutral button of the location dialog opens the location settings.
		ConnTest.press(location, AlertDialog.BUTTON_NEUTRAL);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
	}

	// Job 14.
	@Test
	public void composesAMessageForConn() {
		click("Redactar");
		// "Redactar" starts Messaging for a result.
		Intent compose = shadowOf(main).getNextStartedActivityForResult().intent;
		Messaging messaging = Robolectric.buildActivity(Messaging.class, compose).setup().get();
		EditText field = messaging.findViewById(R.id.editText1);
		field.setText("borrar");
		// delete empties the field.
		messaging.delete(null);
		assertEquals("", field.getText().toString());
		field.setText("VOY EN CAMINO");
		messaging.send(null);
		assertTrue(messaging.isFinishing());
		// MainActivity puts "msg " before the text that Messaging returns and queues it for Conn.
		shadowOf(main).receiveResult(compose, shadowOf(messaging).getResultCode(), shadowOf(messaging).getResultIntent());
		assertEquals("msg VOY EN CAMINO", Conn.data_to_send);
		assertTrue(Conn.sending);
	}

	Inbox inbox(String button) {
		click(button);
		// Inbox is built from the intent MainActivity started, so that intent has to carry the
		// list it shows.
		return Robolectric.buildActivity(Inbox.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	// Job 15.
	@Test
	public void inboxListsMessagesAndServices() {
		// Both lists show "<vacío>" while empty.
		assertEquals("<vacío>", text(inbox("Entrantes"), R.id.textView1));
		assertEquals("<vacío>", text(inbox("Servicios"), R.id.textView1));
		broadcast("msg", "Hola");
		broadcast("msg", "Adios");
		Inbox messages = inbox("Entrantes");
		assertEquals("Mensajes Entrantes:", text(messages, R.id.textView2));
		// Messages are listed in arrival order, each followed by a blank line, unlike the main
		// screen, which shows the newest first.
		assertEquals("Hola\n\nAdios\n\n", text(messages, R.id.textView1));
		broadcast("add", ConnTest.OFFER);
		// An offer appears in the services list only after it has been confirmed with its key.
		main.findViewById(R.id.button9).performClick();
		ConnTest.key("1234");
		Inbox services = inbox("Servicios");
		assertEquals("Servicios Recibidos:", text(services, R.id.textView2));
		assertEquals("Calle 72 # 10-20\n\n", text(services, R.id.textView1));
	}

	// Job 16.
	@Test
	public void showsTheSimInfo() {
		// The sim_info menu item opens a dialog with the serial number and the subscriber id set
		// in open.
		shadowOf(main).clickMenuItem(R.id.sim_info);
		AlertDialog sim = ConnTest.dialog();
		assertEquals("Id No. 8957101234567890123\nIMSI: 732101234567890", shadowOf(sim).getMessage().toString());
		assertEquals("Información de Sim", shadowOf(sim).getTitle().toString());
	}

	// Job 17.
	@Test
	public void exitAsksThenStopsConnAndEnds() {
		click("Salir");
		AlertDialog ask = ConnTest.dialog();
		assertEquals("Desea salir de la aplicación?", shadowOf(ask).getMessage().toString());
		// Answering no closes the dialog and stops nothing.
		ConnTest.press(ask, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(ask.isShowing());
		assertNull(shadowOf(main).getNextStoppedService());

		click("Salir");
		// This manager turns System.exit into a SecurityException, so the test JVM keeps running.
		// Every other permission check is allowed, which also lets finally remove the manager.
		System.setSecurityManager(new SecurityManager() {
			@Override public void checkPermission(Permission p) {}
			@Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
		});
		try {
			ConnTest.press(ConnTest.dialog(), AlertDialog.BUTTON_POSITIVE);
			fail("the process should end");
		} catch (SecurityException e) {
			// The exit status is 0.
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
		// The Conn service is stopped before the process ends.
		assertEquals(Conn.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
	}

	// Job 20.
	@Test
	public void rotationKeepsTheScreen() {
		broadcast("add", ConnTest.OFFER);
		broadcast("time", "7");
		// recreate rebuilds the activity as a rotation does.
		controller.recreate();
		MainActivity again = controller.get();
		assertNotSame(main, again);
		// The offer's address, the countdown on the accept button, the hidden message view and the
		// button13 label all come back after recreation.
		assertEquals("Calle 72 # 10-20", text(again, R.id.dir1));
		assertEquals(View.VISIBLE, again.findViewById(R.id.dir1).getVisibility());
		assertEquals("Aceptar (7)", text(again, R.id.accept1));
		assertEquals(View.VISIBLE, again.findViewById(R.id.accept1).getVisibility());
		assertEquals(View.INVISIBLE, again.findViewById(R.id.textView4).getVisibility());
		assertEquals("MOSTRAR\nMENSAJES", text(again, R.id.button13));
	}
}
