/*
 * Logs in, listens for UserManager events, then feeds literal reply bodies to ModelParser,
 * JSONModelParser and JSONListParser to check success, message and session effects. The second
 * test reads typed values by key path from the profile that the login stored.
 */
package com.alverel.json;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.alverel.http.ListResult;
import com.alverel.http.parser.ModelParser;
import com.alverel.http.parser.ModelResult;
import com.jalletra.cargomanager.AppTestCase;
import com.jalletra.common.user.UserEvent;
import com.jalletra.common.user.UserManager;

/** The reply envelope {code, msg, data} as the three parsers read it, and the key paths of a reply. */
public class ParserTest extends AppTestCase {

	@Test
	public void codeZeroSucceedsOthersCarryMsgAnd911Or401EndTheLogin() throws Exception {
		// The login comes first so that the later 911 and 401 replies have a session to end.
		login();
		List<UserEvent> events = new ArrayList<>();
		UserManager.getInstance().registerListener((event, user) -> events.add(event));

		// as PushManager parses /push/reg
		ModelResult<Void> pushed = new ModelParser<>(Void.class).parse("{\"code\":0,\"msg\":\"推送注册成功\",\"data\":null}");
		assertTrue(pushed.isSuccess());
		assertEquals("推送注册成功", pushed.getDesc());
		ModelResult<JSONModel> failed = new JSONModelParser().parse("{\"code\":1,\"msg\":\"手机号或密码错误\",\"data\":null}");
		assertFalse(failed.isSuccess());
		assertEquals("手机号或密码错误", failed.getDesc());
		ListResult<JSONModel> rows = new JSONListParser().parse("{\"code\":0,\"msg\":\"获取成功\",\"data\":[{\"id\":7},{\"id\":9}]}");
		assertEquals(9, rows.getModels().get(1).getInt("id"));
		// A plain failure such as code 1 fires no user event and keeps the session.
		assertTrue(events.isEmpty());
		assertTrue(UserManager.getInstance().isLogin());

		// Only parsing a code 911 envelope, with no request sent, is enough to end the login, as
		// the next assertion checks.
		assertEquals(911, new ModelParser<>(Void.class).parse("{\"code\":911,\"msg\":\"请重新登录\"}").getCode());
		assertFalse(UserManager.getInstance().isLogin());
		// A 401 read by the list parser also logs out, and msg is still read while data is null.
		// Each of the two codes fires one Logout event.
		ListResult<JSONModel> expired = new JSONListParser().parse("{\"code\":401,\"msg\":\"登录已失效\",\"data\":null}");
		assertEquals("登录已失效", expired.getDesc());
		assertEquals(Arrays.asList(UserEvent.Logout, UserEvent.Logout), events);
	}

	@Test
	public void keyPathsOfTheStoredProfile() {
		String mobile = login();
		// /myinfo as UserManager stored it, read back as CargoManagementContainerFragment reads it
		JSONModel me = UserManager.getInstance().getCurrentUser().getJsonModel();
		// getKeyPath follows dotted segments and converts the value to the requested type, so the
		// same company.status reads as Integer 1 or as String "1".
		assertEquals(Integer.valueOf(1), me.getKeyPath("company.status", Integer.class));
		assertEquals("未填写", me.getKeyPath("company.status_name", String.class));
		assertEquals("1", me.getKeyPath("company.status", String.class));
		// The mobile value comes back as a Long that equals the number used for the login.
		assertEquals(Long.valueOf(mobile), me.getKeyPath("mobile", Long.class));
		// A missing key, a path through a non-object such as mobile.area, and text read as Integer
		// all give null instead of throwing.
		assertNull(me.getKeyPath("company.license", String.class));
		assertNull(me.getKeyPath("mobile.area", String.class));
		assertNull(me.getKeyPath("company.status_name", Integer.class));
		// getInt on an absent top-level key gives 0, unlike the null that getKeyPath returns.
		assertEquals(0, me.getInt("license"));
	}
}
