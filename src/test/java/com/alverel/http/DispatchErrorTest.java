/*
 * Points the app at a server that was started and stopped at once, so every connection is refused.
 * It then checks that both dispatchers report the failure only through error listeners: the Volley
 * path shows exactly one toast, and the multipart path delivers the error text later, without
 * calling the result listener.
 */
package com.alverel.http;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.alverel.core.ContextProvider;
import com.jalletra.cargomanager.AppTestCase;
import com.jalletra.common.user.UserManager;

import cargoapi.CargoServer;

public class DispatchErrorTest extends AppTestCase {

	@Test
	public void aRefusedConnectionReachesOnlyTheErrorListener() throws Exception {
		// Port 0 lets the system pick a free port. Stopping the server leaves a base URL that
		// nothing listens on.
		CargoServer gone = CargoServer.start(0);
		gone.stop();
		ContextProvider.setBaseURL(gone.baseUrl());
		// Volley: the login POST shows the error listener's toast; /myinfo has no error listener
		UserManager.getInstance().login("13900000009", "123456");
		UserManager.getInstance().getUserInfo();
		waitForReplies();
		assertEquals("网络连接失败，请检查网络", ShadowToast.getTextOfLatestToast());
		// One toast for two failed requests shows that the failed /myinfo call shows none of its
		// own.
		assertEquals(1, ShadowToast.shownToastCount());

		// the multipart dispatcher
		List<Object> replies = new ArrayList<>();
		HttpRequest<String> upload = new HttpRequest<>(gone.baseUrl() + "/uploadavatar", (r, data) -> replies.add(data));
		upload.addFile("avatar", File.createTempFile("avatar", ".jpg", RuntimeEnvironment.getApplication().getCacheDir()));
		upload.setParser(body -> body);
		upload.setErrorListener((r, error) -> replies.add(error.getErrorMsg()));
		URLConnectionDispatcher.getInstance().dispatch(upload);
		// Nothing has arrived right after dispatch, so the reply is delivered asynchronously and
		// the test has to wait for it.
		assertTrue(replies.isEmpty());
		waitFor(() -> !replies.isEmpty());
		// The list holds only the error message, so the result listener, which would have added
		// the body, never ran.
		assertEquals("[网络连接失败，请检查网络]", replies.toString());
	}
}
