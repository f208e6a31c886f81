package rta.taxis;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app in its host, Robolectric: MainActivity as Android's launcher would, then the
 * Conn service that it asks for, pointed at the centre on this machine. It runs for -Dseconds
 * (60 unless given): mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ServiceController<Conn> conn = Robolectric.buildService(Conn.class, shadowOf(main).getNextStartedService()).create();
		conn.get().IP = "127.0.0.1";
		conn.startCommand(0, 1);
		long end = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 60);
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		conn.destroy();
	}
}
