package stubs.phone;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;

import com.lorverio.vpn.R;
import com.lorverio.vpn.ui.AdvancedActivity_;
import com.lorverio.vpn.ui.MainActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Stand-in for switching the phone on and opening the app (tools/start.sh): boots the phone,
 * launches the app's launcher screen, runs its main looper and writes a PNG of what the screen
 * shows, printing its path. With -Dserver, -Dport, -Duser and -Dpassword it agrees to the privacy
 * notice, types them into the login form, taps login and, once connected, pings the server's
 * tunnel address through the tun device (-Dping) before writing the PNG.
 */
@RunWith(PhoneRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h820dp")
public class StartApp {

	@Test
	public void start() throws Exception {
		Activity main = Phone.launch(MainActivity_.class);
		String server = System.getProperty("server");
		if (server != null) {
			ShadowDialog.getLatestDialog().findViewById(R.id.privacy_btn_agree).performClick();
			type(main, R.id.loginServer, server);
			type(main, R.id.loginPort, System.getProperty("port", "8443"));
			type(main, R.id.loginName, System.getProperty("user", ""));
			type(main, R.id.loginPassword, System.getProperty("password", ""));
			Phone.tap(R.id.loginBtn);
			boolean up = Phone.waitFor(() -> Phone.top() instanceof AdvancedActivity_ && Phone.tun != null, 60000);
			System.out.println(up ? "connected, tun " + Phone.tun.addresses : "not connected");
			if (up) {
				ping(System.getProperty("ping", "10.8.0.1"));
			}
		}
		Phone.run(Long.getLong("wait", 1000));
		File png = new File(System.getProperty("png", "target/screen.png")).getAbsoluteFile();
		write(png);
		System.out.println("screen: " + png);
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private static void ping(String target) throws Exception {
		byte[] from = TunDevice.address(Phone.tun.addresses.get(0).split("/")[0]);
		Phone.tun.write(TunDevice.echoRequest(from, TunDevice.address(target), 1));
		byte[] reply = Phone.tun.read(5000);
		System.out.println(reply != null && reply[20] == 0 ? "ping " + target + ": reply" : "ping " + target + ": no reply");
	}

	/** The top screen, with a dialog that shows over it drawn centred on top. */
	private static void write(File png) throws Exception {
		View screen = Phone.top().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		screen.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View view = dialog.getWindow().getDecorView();
			canvas.drawColor(0x80000000);
			canvas.translate((screen.getWidth() - view.getWidth()) / 2f, (screen.getHeight() - view.getHeight()) / 2f);
			view.draw(canvas);
		}
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
