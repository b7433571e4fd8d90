/*
 * Helpers shared by the job tests. They start the local BrokerServer on a free port and point the
 * JVM's HTTP proxy properties at it, so the app's requests reach it unchanged. startServer must
 * run before any helper that talks to the server, and stopServer after; the server sits in a
 * static field. Other helpers pump the main looper until a condition holds, step through screens
 * by the intents they start, and create logged-in agents.
 */
package com.bravofen.broker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.bravofen.broker.ui.StartActivity;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.BrokerServer;

/**
 * Test helper for the job tests: the broker server's stand-in, reached through the JVM's proxy settings as the
 * app reaches it, and waiting for the app's worker threads, whose answers come back through the main looper.
 */
public class JobTestSupport {

	public static BrokerServer server;

	public static void startServer() throws Exception {
		// Port 0 lets the server pick a free port; getPort() reports the one in use.
		server = BrokerServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
	}

	public static void stopServer() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop();
	}

	/** Sends the app's requests to a closed port (they fail), or back to the server. */
	public static void offline(boolean off) throws Exception {
		// Binding a socket and closing it at once yields a port with nothing listening, so
		// requests sent through it are refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("http.proxyPort", String.valueOf(off ? closed.getLocalPort() : server.getPort()));
	}

	public static AppContext app() {
		return (AppContext) RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds (the app's threads answer through it), failing after 20 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Each round first runs the main looper's pending messages, where the worker threads'
		// answers land, then checks the condition; the 20 ms sleeps give those threads time to
		// work.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("condition not met in 20 s");
			}
			Thread.sleep(20);
		}
	}

	/** Opens the app from its launcher, as a user does, and returns the first screen it leads to. */
	public static <T extends Activity> T launch(Class<T> expected) {
		// setup() creates, starts and resumes the launcher screen, which must then start the
		// expected one.
		return next(Robolectric.buildActivity(StartActivity.class).setup().get(), expected);
	}

	/** Opens the screen that the given one started last, with the intent it was started with. */
	public static <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails when the screen started nothing; the class check compares names only.
		assertNotNull("no screen started", intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** Hands the result a screen finished with back to the screen (or tab) that opened it for a result. */
	public static void returnResult(Activity caller, Activity screen) {
		// The screen's own starting intent is passed as the request, together with whatever result
		// code and data it set.
		shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/** Types the text into the field with that id. */
	public static void type(Activity screen, int id, String text) {
		((android.widget.EditText) screen.findViewById(id)).setText(text);
	}

	public static String toast() {
		// Null when no toast has been shown.
		return ShadowToast.getTextOfLatestToast();
	}

	/** Registers an agent through the server (SMS code from its gateway) and returns the key. */
	public static String registerAgent(String realname, String tel, String pwd) throws Exception {
		// The code requested here is read back with server.lastCode(tel) and passed to register;
		// the last two register arguments are empty strings.
		app().getRegisterCode(tel);
		JSONObject answer = new JSONObject(app().register(realname, tel, pwd, server.lastCode(tel), "", ""));
		return answer.getString("Result");
	}

	/** An agent that is logged in as the app stores it. */
	public static String loggedInAgent(String tel) throws Exception {
		// Fixed name and password; api_key and tel are stored under the same keys the app reads
		// for a logged-in agent.
		String key = registerAgent("张三", tel, "abc123");
		app().setProperty("api_key", key);
		app().setProperty("tel", tel);
		return key;
	}
}
