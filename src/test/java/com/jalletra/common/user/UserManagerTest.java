package com.jalletra.common.user;

import static org.junit.Assert.*;

import org.junit.Test;

import com.jalletra.cargomanager.AppTestCase;

/** The current user is the last one UserDao saved, and it outlives the UserManager that saved it. */
public class UserManagerTest extends AppTestCase {
	@Test
	public void lastLoggedInUserSurvivesRestartUntilLogout() throws Exception {
		login();
		String mobile = login();
		waitForReplies();
		String uid = UserManager.getInstance().getCurrentUser().getUserID();
		clearSingletons();

		UserManager restarted = UserManager.getInstance();
		assertTrue(restarted.isLogin());
		UserModel user = restarted.getCurrentUser();
		assertEquals(uid, user.getUserID());
		assertEquals(mobile, user.getPhone());

		restarted.logout();
		clearSingletons();
		assertFalse(UserManager.getInstance().isLogin());
		assertNull(UserManager.getInstance().getCurrentUser());
	}
}
