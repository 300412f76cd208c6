package cargoapi;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.alverel.core.ContextProvider;
import com.alverel.http.HttpRequest;
import com.alverel.http.ListResult;
import com.alverel.http.RequestDispatcher;
import com.alverel.http.URLConnectionDispatcher;
import com.alverel.http.parser.ModelResult;
import com.alverel.http.volley.VolleyDispatcher;
import com.alverel.json.JSONListParser;
import com.alverel.json.JSONModel;
import com.alverel.json.JSONModelParser;
import com.jalletra.cargomanager.AppTestCase;
import com.jalletra.common.user.UserManager;

/** The replacement server through the app's own HTTP classes, from registering to a driver's order. */
public class CargoFlowTest extends AppTestCase {
	private Object reply;
	private File image;

	@Test
	public void ownerPublishesCargoThatADriverAppliesFor() throws Exception {
		assertEquals(401, model(HttpRequest.GET, "/myinfo").getCode());
		String mobile = newMobile();
		assertTrue(model(HttpRequest.POST, "/getcode", "mobile", mobile, "op", "1").isSuccess());
		assertEquals("注册成功", model(HttpRequest.POST, "/register", "mobile", mobile, "password", "123456",
				"code", server.lastSmsCode(mobile), "identity", "1").getDesc());
		UserManager.getInstance().login(mobile, "123456");
		waitFor(() -> UserManager.getInstance().isLogin());
		// /myinfo answers only with the cookie /login set
		assertEquals(mobile, UserManager.getInstance().getCurrentUser().getPhone());

		// multipart upload, with the same cookie
		image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "id.jpg");
		byte[] bytes = {(byte) 0xff, (byte) 0xd8, 0, '\r', '\n', '-', '-', (byte) 0xd9};
		Files.write(image.toPath(), bytes);
		assertEquals("上传成功", send(URLConnectionDispatcher.getInstance(), HttpRequest.POST, "/owner/auth",
				new JSONModelParser(), "realname", "张三", "idcard", "35030519900101123X").getDesc());
		server.reviewOwner(mobile, true, "");
		image = null;
		JSONModel me = model(HttpRequest.GET, "/myinfo").getModel();
		assertEquals("张三", me.getString("realname"));
		assertEquals(4, me.getInt("status"));
		assertArrayEquals(bytes, new URL(me.getString("idcard")).openStream().readAllBytes());

		String start = LocalDate.now().plusDays(1).toString(), end = LocalDate.now().plusDays(5).toString();
		assertEquals("发布成功，等待审核", model(HttpRequest.POST, "/cargo/store", "send_city_id", "350300",
				"send_county_id", "350305", "send_address", "秀屿港1号", "send_lng", "119.09", "send_lat", "25.31",
				"consignor", "李四", "consignor_mobile", mobile, "take_city_id", "350100", "take_county_id", "350102",
				"take_address", "五一路1号", "take_lng", "119.29", "take_lat", "26.08", "consignee", "王五",
				"consignee_mobile", "13900000002", "start_time", start, "end_time", end, "type", "1", "weight", "30",
				"transport_price", "100", "vehicle_required", "2", "load_price", "5", "unload_price", "6").getDesc());
		int cargo = server.pendingCargo().get(0);
		server.reviewCargo(cargo, true);
		int driver = server.addDriver("王师傅", "13900000003", "", "闽B12345", "厢式货车", "9.6", "2.5", "30");
		int order = server.driverApply(driver, cargo, "20");

		List<JSONModel> cargos = list("/cargo/manage", "page", "1", "pagenum", "8");
		assertEquals(1, cargos.size());
		assertEquals(cargo, cargos.get(0).getInt("id"));
		assertEquals(3, cargos.get(0).getInt("status"));
		assertEquals("秀屿港1号", cargos.get(0).getString("send_address"));
		assertEquals(1, cargos.get(0).getInt("notice_amount"));
		List<JSONModel> orders = list("/order/manage", "cargo_id", "" + cargo, "cargo_status", "1");
		assertEquals(1, orders.size());
		assertEquals("王师傅", orders.get(0).getKeyPath("user.realname", String.class));
		assertEquals(Integer.valueOf(1), orders.get(0).getKeyPath("order.status", Integer.class));
		assertEquals(server.baseUrl() + "/order/" + order + "/detail", orders.get(0).getString("detail_url"));
	}

	private ModelResult<JSONModel> model(int method, String path, String... params) {
		return send(VolleyDispatcher.getInstance(), method, path, new JSONModelParser(), params);
	}

	private List<JSONModel> list(String path, String... params) {
		ListResult<JSONModel> result = send(VolleyDispatcher.getInstance(), HttpRequest.GET, path, new JSONListParser(), params);
		assertTrue(result.getDesc(), result.isSuccess());
		return result.getModels();
	}

	@SuppressWarnings("unchecked")
	private <T> T send(RequestDispatcher dispatcher, int method, String path, HttpRequest.Parser<T, String> parser,
			String... params) {
		reply = null;
		HttpRequest<T> req = new HttpRequest<>(ContextProvider.getBaseURL() + path, (r, data) -> reply = data);
		req.setMethod(method);
		for (int i = 0; i < params.length; i += 2) {
			req.addParam(params[i], params[i + 1]);
		}
		if (image != null) {
			req.addFile("image", image);
		}
		req.setParser(parser);
		req.setErrorListener((r, error) -> fail(error.toString()));
		dispatcher.dispatch(req);
		waitFor(() -> reply != null);
		return (T) reply;
	}
}
