/*
 * Opens Confirm the way MainActivity starts it: service_data gets the offer, and regreso records
 * the intent for a result, from which Confirm is built. Confirm's countdown follows MainActivity's
 * static confirm_min and confirm_sec, which ConfirmTimerMethod moves on by one second. result
 * hands Confirm's answer back to MainActivity, which puts the reply into Conn's static send
 * fields. Test, the screen for incoming data, is checked here too.
 */
package rta.taxis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 18 and 19: the screens started with the extras their callers put in. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	MainActivity main;
	Intent started;
	Confirm confirm;

	@Before
	public void open() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.service_data = ConnTest.OFFER;
		main.regreso(null);
		// regreso records an intent for a result, and Confirm is built from that intent.
		started = shadowOf(main).getNextStartedActivityForResult().intent;
		confirm = Robolectric.buildActivity(Confirm.class, started).setup().get();
	}

	@After
	public void close() {
		// Puts back the 12:00 default that some tests overwrite.
		MainActivity.confirm_min = 12;
		MainActivity.confirm_sec = 0;
		Conn.data_to_send = "";
		Conn.sending = false;
	}

	String text(int id) { return ((TextView) confirm.findViewById(id)).getText().toString(); }

	void key(String key) { ((EditText) confirm.findViewById(R.id.editText1)).setText(key); }

	/** What the screen hands back to MainActivity, which passes the reply to Conn. */
	Intent result() {
		// Succeeds only once Confirm has called finish.
		assertTrue(confirm.isFinishing());
		Intent data = shadowOf(confirm).getResultIntent();
		shadowOf(main).receiveResult(started, shadowOf(confirm).getResultCode(), data);
		return data;
	}

	// Job 18.
	@Test
	public void confirmShowsTheServiceAndTakesTheRightKey() {
		assertEquals("Calle 72 # 10-20", text(R.id.textView1));
		assertEquals("Pedro Perez", text(R.id.textView2));
		// The default countdown shows 12 and a seconds field of "00".
		assertEquals("12:00", text(R.id.textView4) + ":" + text(R.id.textView5));
		// Each call moves the countdown on by one second, so 12:00 becomes 11:59 and then 11:58.
		main.ConfirmTimerMethod();
		main.ConfirmTimerMethod();
		assertEquals("11:58", text(R.id.textView4) + ":" + text(R.id.textView5));
		key("1234");
		confirm.Confirm(null);
		assertEquals("Servicio confirmado.", result().getStringExtra("reply"));
		assertEquals("Servicio confirmado.", Conn.data_to_send);
		assertTrue(Conn.sending);
	}

	@Test
	public void confirmShowsTheTimeItIsGiven() {
		// The "min" and "sec" extras replace the countdown. Seconds are shown with two digits, so
		// 7 becomes "07".
		started.putExtra("min", 3).putExtra("sec", 7);
		confirm = Robolectric.buildActivity(Confirm.class, started).setup().get();
		assertEquals("3:07", text(R.id.textView4) + ":" + text(R.id.textView5));
	}

	@Test
	public void confirmRunningOutRepliesNotConfirmed() {
		// With 0:02 left, one tick is enough to finish Confirm with the not-confirmed reply.
		MainActivity.confirm_min = 0;
		MainActivity.confirm_sec = 2;
		main.ConfirmTimerMethod();
		assertEquals("Servicio no confirmado.", result().getStringExtra("reply"));
		assertEquals("Servicio no confirmado.", Conn.data_to_send);
		assertTrue(Conn.sending);
	}

	@Test
	public void confirmRefusesAWrongKey() {
		key("12345");
		confirm.Confirm(null);
		// A wrong key keeps Confirm open and shows a dialog. delete then empties the field.
		assertFalse(confirm.isFinishing());
		AlertDialog wrong = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Clave Incorrecta. Intente de nuevo.", shadowOf(wrong).getMessage().toString());
		confirm.delete(null);
		assertEquals("", text(R.id.editText1));
	}

	@Test
	public void confirmAborts() {
		confirm.Abort(null);
		assertEquals("Servicio abortado.", result().getStringExtra("reply"));
		assertEquals("Servicio abortado.", Conn.data_to_send);
	}

	@Test
	public void confirmSendsTheTimeLeft() {
		main.ConfirmTimerMethod();
		confirm.send(null);
		Intent data = result();
		// send gives no reply, only the time left as "11:59". MainActivity keeps its minutes and
		// seconds as strings.
		assertEquals("", data.getStringExtra("reply"));
		assertEquals("11:59", data.getStringExtra("time"));
		assertEquals("11", main.service_min);
		assertEquals("59", main.service_sec);
	}

	@Test
	public void confirmPassesOnMessagingsReply() {
		confirm.msging(null);
		Intent compose = shadowOf(confirm).getNextStartedActivityForResult().intent;
		assertEquals(Messaging.class.getName(), compose.getComponent().getClassName());
		// Messaging's reply passes through Confirm unchanged to MainActivity and Conn.
		shadowOf(confirm).receiveResult(compose, Confirm.RESULT_OK, new Intent().putExtra("reply", "msg hola"));
		assertEquals("msg hola", result().getStringExtra("reply"));
		assertEquals("msg hola", Conn.data_to_send);
		assertTrue(Conn.sending);
	}

	// Job 19.
	@Test
	public void testScreenShowsTheMessage() {
		// The screen shows whatever its "msg data" extra holds.
		Intent in = new Intent(main, rta.taxis.Test.class).putExtra("msg data", "Hola desde la central");
		rta.taxis.Test screen = Robolectric.buildActivity(rta.taxis.Test.class, in).setup().get();
		assertEquals("Hola desde la central", ((TextView) screen.findViewById(R.id.textView1)).getText().toString());
	}
}
