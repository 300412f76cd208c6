package com.jalletra.cargomanager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.alverel.ui.FragmentContainerActivity;
import com.alverel.util.SingletonFactory;
import com.jalletra.common.ui.ContainerActivity;
import com.jalletra.common.user.UserManager;

import cargoapi.CargoServer;

/**
 * Runs the app under Robolectric against the replacement server, which one test class shares.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected static CargoServer server;
	private static int mobiles;

	@BeforeClass
	public static void startServer() throws IOException {
		server = CargoServer.start(0);
		System.setProperty("cargo.baseUrl", server.baseUrl());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Singletons outlive one test's Application in the sandbox: the next test starts without them. */
	@After
	public void clearSingletons() throws Exception {
		Field instances = SingletonFactory.class.getDeclaredField("sInstances");
		instances.setAccessible(true);
		((Map<?, ?>) instances.get(null)).clear();
	}

	/** Runs the main looper, where replies arrive, until the condition holds; fails after 10 s. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** A mobile number no earlier test of this run has used. */
	protected static String newMobile() {
		return String.format("138%08d", ++mobiles);
	}

	/** Registers a new owner on the server as RegisterFragment does, and logs in through UserManager. */
	protected static String login() {
		String mobile = newMobile();
		post("/getcode", "mobile", mobile, "op", "1");
		post("/register", "mobile", mobile, "password", "123456", "code", server.lastSmsCode(mobile), "identity", "1");
		UserManager.getInstance().login(mobile, "123456");
		waitFor(() -> UserManager.getInstance().isLogin());
		return mobile;
	}

	/** A form POST to the server outside the app, for the setup of a test. */
	protected static void post(String path, String... params) {
		try {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < params.length; i += 2) {
				body.append(i == 0 ? "" : "&").append(params[i]).append('=')
						.append(URLEncoder.encode(params[i + 1], "UTF-8"));
			}
			HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			c.getInputStream().readAllBytes();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Opens a BaseFragment as the app does: FragmentContainerActivity with key.FragmentClass. */
	protected static FragmentActivity startFragment(Class<?> fragment, Bundle extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentContainerActivity.class);
		intent.putExtra("key.FragmentClass", fragment);
		if (extras != null) {
			intent.putExtras(extras);
		}
		return Robolectric.buildActivity(FragmentContainerActivity.class, intent).setup().get();
	}

	/** Opens a view controller as the app does: ContainerActivity with viewControllerClass. */
	protected static FragmentActivity openController(Class<?> controller, Bundle extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class);
		intent.putExtra("viewControllerClass", controller);
		if (extras != null) {
			intent.putExtras(extras);
		}
		return Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
	}

	/** The next activity the app started, or null. */
	protected static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
