/*
 * Drives the account screens through their views the way a user would, against the stub server
 * started before and stopped after each test. Agents are registered on the server directly first,
 * and results are checked in the app's stored properties, the toasts, the started activities and
 * through app calls to the server. Replies from the server arrive asynchronously, so every step
 * that depends on one polls with waitFor instead of asserting at once. Local field checks give
 * their toast synchronously and are asserted directly.
 */
package com.bravofen.broker.jobs;

import static com.bravofen.broker.JobTestSupport.app;
import static com.bravofen.broker.JobTestSupport.launch;
import static com.bravofen.broker.JobTestSupport.next;
import static com.bravofen.broker.JobTestSupport.server;
import static com.bravofen.broker.JobTestSupport.toast;
import static com.bravofen.broker.JobTestSupport.type;
import static com.bravofen.broker.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.bravofen.broker.JobTestSupport;
import com.bravofen.broker.R;
import com.bravofen.broker.bean.ReturnIntBean;
import com.bravofen.broker.ui.ContactsActivity;
import com.bravofen.broker.ui.FindPwdActivity;
import com.bravofen.broker.ui.LoginActivity;
import com.bravofen.broker.ui.MainActivity;
import com.bravofen.broker.ui.RegisterActivity;
import com.igexin.sdk.PushManager;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Logging in, registering and resetting a forgotten password, from the login screen the launcher opens. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	@Before
	public void setUp() throws Exception {
		JobTestSupport.startServer();
	}

	@After
	public void tearDown() {
		JobTestSupport.stopServer();
	}

	@Test
	public void logIn() throws Exception {
		String key = JobTestSupport.registerAgent("张三", "13800000002", "abc123");
		final LoginActivity login = launch(LoginActivity.class);
		// With both fields empty only the user-name check fires; each later click fills one more
		// field, so each rule is shown to run before the next.
		login.findViewById(R.id.btn_login).performClick();
		assertEquals("用户名/手机号码不能为空", toast());
		type(login, R.id.edt_user, "13800000002");
		login.findViewById(R.id.btn_login).performClick();
		assertEquals("密码不能为空", toast());

		type(login, R.id.edt_password, "abc123");
		login.findViewById(R.id.btn_login).performClick();
		// Success shows up only after the server replies, so the toast is polled instead of read
		// once.
		waitFor(() -> "登录成功".equals(toast()));
		assertEquals(key, app().getProperty("api_key"));
		assertEquals("13800000002", app().getProperty("tel"));
		// Logging in also sends the device's push client id to the server, which records it
		// against the phone number.
		assertEquals(PushManager.getInstance().getClientid(app()), server.clientIdOf("13800000002"));
		next(login, MainActivity.class);
		assertTrue(login.isFinishing());
	}

	@Test
	public void aWrongPasswordShowsTheServersMessageAndStoresNoKey() throws Exception {
		JobTestSupport.registerAgent("张三", "13800000002", "abc123");
		LoginActivity login = launch(LoginActivity.class);
		type(login, R.id.edt_user, "13800000002");
		type(login, R.id.edt_password, "abc124");
		login.findViewById(R.id.btn_login).performClick();
		waitFor(() -> "密码错误".equals(toast()));
		assertNull(app().getProperty("api_key"));
		// A refused login starts no other screen.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void register() throws Exception {
		JobTestSupport.registerAgent("王五", "13900000009", "abc123");
		LoginActivity login = launch(LoginActivity.class);
		// An agent with the phone later returned by the contacts picker is registered first, so
		// that number exists on the server when it is used as the invite code.
		login.findViewById(R.id.txt_register).performClick();
		RegisterActivity register = next(login, RegisterActivity.class);

		register.findViewById(R.id.txt_phone).performClick();
		Intent dial = shadowOf(register).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The help number is dialled, not called, so only a dial intent with that tel: URI is
		// started.
		assertEquals("tel:4000000000", dial.getDataString());

		type(register, R.id.edt_phone, "13800000003");
		final Button send = (Button) register.findViewById(R.id.btn_send_code);
		send.performClick();
		waitFor(() -> "验证码发送成功".equals(toast()));
		// The send button stays disabled while the countdown runs.
		assertFalse(send.isEnabled());
		// Looper time is advanced by hand: after 2.5 seconds the label reads 57, and after 60 more
		// the countdown has ended and the original label and enabled state are back.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertEquals("重新发送(57)", send.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals("获取验证码", send.getText().toString());
		assertTrue(send.isEnabled());

		register.findViewById(R.id.btn_contacts).performClick();
		Intent picker = shadowOf(register).getNextStartedActivityForResult().intent;
		assertEquals(ContactsActivity.class.getName(), picker.getComponent().getClassName());
		// The picked contact's phone comes back with spaces and goes into the invite-code field
		// with them removed.
		shadowOf(register).receiveResult(picker, ReturnIntBean.RETURN_CONTACTS, new Intent().putExtra("name", "王五").putExtra("phone", "139 0000 0009"));
		assertEquals("13900000009", ((EditText) register.findViewById(R.id.edt_code)).getText().toString());

		type(register, R.id.edt_user, "李四");
		// The code must be the one the server last sent to this phone.
		type(register, R.id.edt_validatecode, server.lastCode("13800000003"));
		type(register, R.id.edt_pwd, "abc123");
		register.findViewById(R.id.btn_done).performClick();
		waitFor(() -> "注册成功".equals(toast()));
		String key = app().getProperty("api_key");
		// The real name typed on the screen is the one the server stored for the new key.
		assertEquals("李四", new JSONObject(app().getAgentInfo(key)).getJSONObject("Result").getString("RealNm"));
		next(register, MainActivity.class);
	}

	/** Each field rule refuses with its own toast, and nothing is sent. */
	@Test
	public void registerRefusesEachBadField() throws Exception {
		LoginActivity login = launch(LoginActivity.class);
		login.findViewById(R.id.txt_register).performClick();
		RegisterActivity register = next(login, RegisterActivity.class);
		String[][] cases = {
				// name, phone, code, password, invite, toast
				{ "", "13800000003", "123456", "abc123", "", "真实姓名不能空" },
				{ "Tom", "13800000003", "123456", "abc123", "", "真实姓名必须是中文名字" },
				{ "李四", "", "123456", "abc123", "", "手机号码不能为空" },
				{ "李四", "1380000000", "123456", "abc123", "", "手机号码位数不对" },
				{ "李四", "13800000003", "", "abc123", "", "验证码不能为空" },
				{ "李四", "13800000003", "123456", "abc 123", "", "密码格式不对" },
				{ "李四", "13800000003", "123456", "abc123", "23800000003", "邀请码为11位手机号码" } };
		for (String[] c : cases) {
			type(register, R.id.edt_user, c[0]);
			type(register, R.id.edt_phone, c[1]);
			type(register, R.id.edt_validatecode, c[2]);
			type(register, R.id.edt_pwd, c[3]);
			type(register, R.id.edt_code, c[4]);
			// Clearing old toasts before each click means each assertion reads only the toast from
			// that click.
			ShadowToast.reset();
			register.findViewById(R.id.btn_done).performClick();
			// The message names the case's fields, so a failure shows which row of the table
			// broke.
			assertEquals(c[0] + "/" + c[1] + "/" + c[3] + "/" + c[4], c[5], toast());
		}
		// The same ten-digit phone that the register button refuses is refused by the send-code
		// button too.
		type(register, R.id.edt_phone, "1380000000");
		register.findViewById(R.id.btn_send_code).performClick();
		assertEquals("手机号码位数不对", toast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(app().getProperty("api_key"));
		// No code reached the server for the refused number and no key was stored, so the refusals
		// happened before any request.
		assertNull(server.lastCode("1380000000"));
	}

	@Test
	public void resetAForgottenPassword() throws Exception {
		JobTestSupport.registerAgent("张三", "13800000004", "abc123");
		LoginActivity login = launch(LoginActivity.class);
		login.findViewById(R.id.txt_forget_password).performClick();
		FindPwdActivity find = next(login, FindPwdActivity.class);
		type(find, R.id.edt_phone, "13800000004");
		find.findViewById(R.id.btn_send_code).performClick();
		waitFor(() -> "验证码发送成功".equals(toast()));
		assertFalse(find.findViewById(R.id.btn_send_code).isEnabled());

		type(find, R.id.edt_validatecode, server.lastCode("13800000004"));
		type(find, R.id.edt_pwd, "xyz789");
		find.findViewById(R.id.btn_done).performClick();
		waitFor(() -> "密码重置成功".equals(toast()));
		assertTrue(find.isFinishing());
		// Only the reset screen closes; the login screen is still there to go back to.
		assertFalse(login.isFinishing());
		// Logging in directly shows the new password works and the old one no longer does.
		assertTrue(new JSONObject(app().login("13800000004", "xyz789", "")).getBoolean("Success"));
		assertFalse(new JSONObject(app().login("13800000004", "abc123", "")).getBoolean("Success"));
	}
}
