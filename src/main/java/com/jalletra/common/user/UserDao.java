package com.jalletra.common.user;

import android.database.Cursor;
import android.util.Pair;

import com.alverel.core.BaseDao;
import com.alverel.json.JSONModel;
import com.alverel.json.JSONModelMapper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Users in their own database file, with the whole /myinfo JSON of each. Saving a uid again
 * replaces its row, and the row saved last is the current user.
 */
public class UserDao extends BaseDao<UserModel> {

	public UserDao() {
		getDb().execSQL("CREATE TABLE IF NOT EXISTS [user] ([uid] TEXT PRIMARY KEY, [name] TEXT, [phone] TEXT, [avatar] TEXT, [json] TEXT);");
	}

	public void save(UserModel user) {
		// REPLACE gives the row a new rowid, so getLast finds the user saved most recently.
		getDb().execSQL("INSERT OR REPLACE INTO [user] ([uid], [name], [phone], [avatar], [json]) VALUES (?, ?, ?, ?, ?);",
				new Object[]{user.getUserID(), user.getName(), user.getPhone(), user.getAvatar(), user.getJsonModel().toJsonString()});
	}

	/**
	 * Returns null when no user is stored.
	 */
	public UserModel getLast() {
		Cursor c = getDb().rawQuery("SELECT * FROM [user] ORDER BY rowid DESC LIMIT 1;", null);
		UserModel user = null;
		if (c.moveToNext()) {
			user = new UserModel();
			fillFields(user, c);
		}
		c.close();
		return user;
	}

	public void delete(UserModel user) {
		Pair<String, String> key = getPrimaryKeyAndValue(user);
		getDb().delete(getTableName(), "[" + key.first + "] = ?", new String[]{key.second});
	}

	public void clear() {
		getDb().delete(getTableName(), null, null);
	}

	@Override
	protected void fillFields(UserModel user, Cursor c) {
		user.setUserID(c.getString(c.getColumnIndex("uid")));
		user.setName(c.getString(c.getColumnIndex("name")));
		user.setPhone(c.getString(c.getColumnIndex("phone")));
		user.setAvatar(c.getString(c.getColumnIndex("avatar")));
		JSONModel model = new JSONModel();
		try {
			JSONModelMapper.mapObject(new JSONObject(c.getString(c.getColumnIndex("json"))), model);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		user.setJsonModel(model);
	}

	@Override
	protected String getDatabaseFileName() {
		return "user.db";
	}

	@Override
	protected String getTableName() {
		return "user";
	}

	@Override
	protected Pair<String, String> getPrimaryKeyAndValue(UserModel user) {
		return new Pair<>("uid", user.getUserID());
	}
}
