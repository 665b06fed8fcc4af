package com.obdelia.customerservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application.ActivityLifecycleCallbacks;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obdelia.customerservice.activity.LoginActivity;
import com.obdelia.customerservice.activity.SetingActivity;
import com.obdelia.customerservice.util.HttpUtil;
import com.obdelia.customerservice.util.Utils;

import java.lang.reflect.Proxy;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;

import server.StandInServer;

/** Shared by the tests: the stand-in server on 127.0.0.1 and waiting for the app's background work. */
public class TestSupport {

	private static StandInServer server;

	/** Starts the stand-in server once for the whole run. */
	public static synchronized StandInServer server() throws Exception {
		if (server == null) {
			server = new StandInServer(Paths.get("stubs/server/data.json"));
			server.start("127.0.0.1", 8080, 5469);
		}
		return server;
	}

	private static int users = 0;

	/** Registers a new user on the stand-in server, through the app's own HTTP call; returns the name. */
	public static String newUser(String prefix) throws Exception {
		server();
		// The name is the prefix, then millis mod 100000, then a counter, for example "news" +
		// 42137 + 0 = "news421370". The counter keeps names apart within a run. A 4-letter prefix
		// stays within the 6 to 16 name rule, since even "news" + 7 + 0 is 6 characters.
		String name = prefix + System.currentTimeMillis() % 100000 + (users++);
		Map<String, String> p = new HashMap<String, String>();
		p.put("method", "register");
		p.put("username", name);
		p.put("nickName", "");
		// The server is given the MD5, as the app's sign-in sends it.
		p.put("password", Utils.MD5Encrypt(PASSWORD));
		HttpUtil.httpPost("http://127.0.0.1:8080/aerial/cell.action", p);
		return name;
	}

	public static final String PASSWORD = "abc123";

	/** The server's login reply for a user, through the app's own HTTP call. */
	public static String login(String name) throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		p.put("method", "login");
		p.put("username", name);
		p.put("password", Utils.MD5Encrypt(PASSWORD));
		return HttpUtil.httpPost("http://127.0.0.1:8080/aerial/cell.action", p);
	}

	/** Saves the server setting 127.0.0.1 as a user does, on the server-setting screen. */
	public static void pointAtStandIn() throws Exception {
		server();
		SetingActivity seting = Robolectric.buildActivity(SetingActivity.class).setup().get();
		((EditText) seting.findViewById(R.id.shuruipId)).setText("127.0.0.1");
		seting.findViewById(R.id.btn).performClick();
	}

	/** Opens the sign-in screen and waits for its update check (the stand-in offers 1.1). */
	public static LoginActivity openLogin() throws Exception {
		// The server setting is saved first so LoginActivity uses 127.0.0.1.
		pointAtStandIn();
		// The previous dialog is kept so a dialog left from an earlier screen does not end the
		// wait.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		waitFor(() -> newDialog(before, "软件版本更新"));
		return login;
	}

	/** Whether a dialog with this title was shown after the one given. */
	public static boolean newDialog(AlertDialog before, String title) {
		AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
		// String.valueOf turns a null title into "null" instead of throwing.
		return latest != null && latest != before && title.equals(String.valueOf(shadowOf(latest).getTitle()));
	}

	/**
	 * One test's session: the screens it opens and the services it runs are destroyed when it
	 * ends, as Android destroys them, and its sockets are closed, so that no thread or timer of
	 * theirs reaches the next test.
	 */
	public static class Session extends ExternalResource {
		private final List<Activity> screens = new ArrayList<Activity>();
		private final List<ServiceController<?>> services = new ArrayList<ServiceController<?>>();

		/**
		 * The proxy returns null for every callback, which suits the interface's void methods.
		 * Only creation and destruction are tracked.
		 */
		@Override
		protected void before() {
			// keeps the screens between their creation and their destruction
			RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks((ActivityLifecycleCallbacks) Proxy
					.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ActivityLifecycleCallbacks.class },
							(proxy, method, args) -> {
								if (method.getName().equals("onActivityCreated")) {
									screens.add((Activity) args[0]);
								} else if (method.getName().equals("onActivityDestroyed")) {
									screens.remove(args[0]);
								}
								return null;
							}));
		}

		/** Runs a service as Android does for an intent that the app started it with. */
		@SuppressWarnings("unchecked")
		public ServiceController<?> startService(Intent intent) throws Exception {
			Class<? extends Service> service = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			// The service is created, then started with flags 0 and start id 1.
			services.add(Robolectric.buildService(service, intent).create().startCommand(0, 1));
			return services.get(services.size() - 1);
		}

		/** Destroys a service as Android does when it is stopped. */
		public void stopService(ServiceController<?> service) {
			// It is removed so after() does not destroy it a second time.
			services.remove(service);
			service.destroy();
		}

		@Override
		protected void after() {
			Constant.LoginFlag = false; // the session is over: nothing signs in again
			for (ServiceController<?> service : services) {
				service.destroy();
			}
			// This works on a copy because each destroy fires onActivityDestroyed, which removes
			// from screens during the loop.
			for (Activity screen : new ArrayList<Activity>(screens)) {
				ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(screen);
			}
			// Closing these sockets makes blocked reads on them throw. Nulling them then means the
			// next test finds no socket left over.
			for (Socket socket : new Socket[] { Constant.Login_S, Constant.Chat_S }) {
				try {
					if (socket != null) {
						socket.close();
					}
				} catch (Exception e) {
					// already closed
				}
			}
			Constant.Login_S = null;
			Constant.Chat_S = null;
		}
	}

	/** Signs in as the user would and returns the intent that opens the main screen. */
	public static Intent signIn(String name) throws Exception {
		// the device has a notification sound for the app's alerts and its storage is mounted
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		// Every media source reports a 100 ms duration and no preparation delay, so the alert
		// sound can be prepared.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		LoginActivity login = openLogin();
		// This skips the update prompt.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		((EditText) login.findViewById(R.id.login_input_name)).setText(name);
		((EditText) login.findViewById(R.id.login_input_password)).setText(PASSWORD);
		login.findViewById(R.id.login_comfirm_button).performClick();
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(login).getNextStartedActivity()) != null);
		return started[0];
	}

	/** Runs the main looper until the condition holds (the app's tasks run on real threads). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// The looper is idled before every check, so the check just after the 30-second deadline
		// still counts. The 20 ms sleep leaves the background threads time to run.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/**
	 * A socket server on 127.0.0.1 that answers one request with these objects and then closes the
	 * connection, as a server that fails or drops would; returns its port.
	 */
	public static int station(Object... replies) throws Exception {
		// Port 0 takes a free port, with a backlog of 1. Try-with-resources accepts one
		// connection, then closes both sockets.
		ServerSocket station = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Thread answer = new Thread(() -> {
			try (ServerSocket listening = station; Socket s = listening.accept()) {
				// The client's request is read before anything is answered.
				new ObjectInputStream(s.getInputStream()).readObject();
				// All replies share one ObjectOutputStream, so the client reads them as one
				// stream.
				ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
				for (Object reply : replies) {
					out.writeObject(reply);
				}
				out.flush();
			} catch (Exception e) {
				// the client went away
			}
		});
		answer.setDaemon(true);
		answer.start();
		return station.getLocalPort();
	}

	/** A JPEG picture of one colour, as a camera or the server would hand it over. */
	public static byte[] jpeg(int width, int height, int color) {
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(width, height,
				android.graphics.Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** What a screen shows: the text (or hint) of every visible text view, one per line. */
	public static String screen(View view) {
		StringBuilder out = new StringBuilder();
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			String text = tv.getText().toString();
			if (text.isEmpty() && tv.getHint() != null) {
				text = "[" + tv.getHint() + "]";
			}
			if (!text.isEmpty()) {
				out.append(view instanceof EditText ? "field " : "").append(text).append('\n');
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.append(screen(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out.toString();
	}
}
