/*
 * Singleton that tracks the signed-in user. login posts credentials; on success it fetches
 * /myinfo, saves a UserModel through UserDao and sends Login. getUserInfo runs the same fetch but
 * sends Refresh. The last record in UserDao is the current user. logout posts to /logout and
 * clears the DAO at once. An accessTokenExpired HTTP event deletes the last user and sends Logout.
 */
package com.jalletra.common.user;

import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.alverel.core.ContextProvider;
import com.alverel.core.ModelManager;
import com.alverel.core.ModelStatusListener;
import com.alverel.http.HttpError;
import com.alverel.http.HttpEvent;
import com.alverel.http.HttpManager;
import com.alverel.http.HttpRequest;
import com.alverel.http.HttpResult;
import com.alverel.http.parser.ModelResult;
import com.alverel.http.volley.VolleyDispatcher;
import com.alverel.json.JSONModel;
import com.alverel.json.JSONModelParser;
import com.alverel.util.SingletonFactory;
import com.jalletra.common.manager.PushManager;
import com.jalletra.common.util.ToastUtil;

public class UserManager extends ModelManager<UserEvent, UserModel> {
	private UserDao userDao;
	
	public UserManager() {
		userDao = new UserDao();
		// Registered for the manager's lifetime; every HTTP event except accessTokenExpired is
		// ignored.
		ModelStatusListener<HttpEvent, HttpResult<?>> httpEventListener = new ModelStatusListener<HttpEvent, HttpResult<?>>() {

			@Override
			public void onModelEvent(HttpEvent event, HttpResult<?> model) {
				switch (event) {
					case accessTokenExpired:
						UserModel user = userDao.getLast();
						if(user != null) {
							userDao.delete(user);
						}
						// If no user was stored, Logout is sent with a null model.
						notifyEvent(UserEvent.Logout, user);
						break;
					default:
						break;
				}
			}
		};
		HttpManager.getInstance().registerListener(httpEventListener);
	}
	
	public static UserManager getInstance() {
		return SingletonFactory.getInstance(UserManager.class);
	}
	
	private HttpRequest.ResultListener<ModelResult<JSONModel>> listener = new HttpRequest.ResultListener<ModelResult<JSONModel>>() {

		@Override
		public void onResult(HttpRequest<ModelResult<JSONModel>> request, ModelResult<JSONModel> data) {
			if(data.isSuccess()) {
				Log.e("xx", "user:" + data.getModel());
				JSONModel model = data.getModel();
				UserModel user = new UserModel();
				// uid arrives as an int and is stored as its decimal string; isLogin later treats
				// an empty ID as logged out.
				user.setUserID(model.getInt("uid") + "");
				user.setName(model.getString("realname"));
				user.setPhone(model.getString("mobile"));
				user.setAvatar(model.getString("avatar"));

				user.setJsonModel(model);
				userDao.save(user);

				// The attachment is the notifyLogin flag from loadData: true on the login path
				// sends Login, and false from getUserInfo sends Refresh.
				if(!request.getAttachment(Boolean.class)) {
					notifyEvent(UserEvent.Refresh, user);
				} else {
					notifyEvent(UserEvent.Login, user);
				}

				// This runs after every successful profile fetch, refreshes included. On login it
				// also runs in loginListener, so it is called twice.
				PushManager.getInstance().registerPush();
			}
		}
	};
	
	private void loadData(boolean notifyLogin) {
		String url;
		
		url = ContextProvider.getBaseURL() + "/myinfo";
		
		HttpRequest<ModelResult<JSONModel>> req = new HttpRequest<ModelResult<JSONModel>>(url, listener);
		req.setParser(new JSONModelParser());
		req.setAttachment(notifyLogin);
		VolleyDispatcher.getInstance().dispatch(req);
	}

	public void getUserInfo() {
		loadData(false);
	}
	
	/**
	 * Sent as the identity parameter on login, so it should be set with setUserType beforehand; it
	 * defaults to 0.
	 */
	private int userType ;

	private HttpRequest.ResultListener<ModelResult<JSONModel>> loginListener = new HttpRequest.ResultListener<ModelResult<JSONModel>>() {
		@Override
		public void onResult(HttpRequest<ModelResult<JSONModel>> request, ModelResult<JSONModel> data) {
			if(data.isSuccess()) {
				// The login response body itself isn't read; the profile comes from a second
				// request whose result sends Login.
				loadData(true);
				PushManager.getInstance().registerPush();
			} else {
				// Only a server-side failure reaches here; transport errors go to the error
				// listener set in login and send no LoginFailed event.
				notifyEvent(UserEvent.LoginFailed, null);
				Toast.makeText(ContextProvider.getContext(), data.getDesc(), Toast.LENGTH_SHORT).show();
			}
		}
		
	};

	public void login(String userName, String password) {
		String url = ContextProvider.getBaseURL() + "/login";
		HttpRequest<ModelResult<JSONModel>> req = new HttpRequest<ModelResult<JSONModel>>(url, loginListener);
		req.setMethod(Request.Method.POST);
		req.addParam("mobile", userName);
		req.addParam("password", password);
		// Reads the singleton's userType, which is this instance's field when called through
		// getInstance().
		req.addParam("identity", getInstance().getUserType() + "");
		
		req.setParser(new JSONModelParser());

		req.setErrorListener(new HttpRequest.ErrorListener() {
			
			@Override
			public void onError(HttpRequest<?> request, HttpError error) {
				ToastUtil.showLong(error.getErrorMsg());
			}
		});
		VolleyDispatcher.getInstance().dispatch(req);
	}

	public int getUserType() {
		return userType;
	}

	public void setUserType(int userType) {
		this.userType = userType;
	}

	public boolean isLogin() {
		UserModel userModel = userDao.getLast();
		return userModel != null && !TextUtils.isEmpty(userModel.getUserID());
	}

	public UserModel getCurrentUser() {
		return userDao.getLast();
	}

	public void saveUser(UserModel user) {
		userDao.save(user);
	}

	private HttpRequest.ResultListener<ModelResult<JSONModel>> logoutListener = new HttpRequest.ResultListener<ModelResult<JSONModel>>() {

		@Override
		public void onResult(HttpRequest<ModelResult<JSONModel>> request, ModelResult<JSONModel> data) {
			if(data.isSuccess()) {
				// Unlike the token-expiry path, Logout here carries no user model.
				notifyEvent(UserEvent.Logout, null);
			} else {
				ToastUtil.showShort(data.getDesc());
			}
		}
	};

	public void logout() {
		String url = ContextProvider.getBaseURL() + "/logout";
		HttpRequest<ModelResult<JSONModel>> req = new HttpRequest<ModelResult<JSONModel>>(url, logoutListener);
		req.setMethod(Request.Method.POST);
		req.setParser(new JSONModelParser());
		VolleyDispatcher.getInstance().dispatch(req);

		// Runs without waiting for the response, so local user data is gone even if the server
		// reports failure and only a toast follows.
		userDao.clear();
	}
	
}
