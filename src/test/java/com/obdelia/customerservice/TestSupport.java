package com.obdelia.customerservice;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.file.Paths;
import java.util.concurrent.Callable;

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

	/** Runs the main looper until the condition holds (the app's tasks run on real threads). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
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
