package com.jalletra.common.user;

import com.alverel.json.JSONModel;

/**
 * The signed-in user. jsonModel holds the whole /myinfo answer; the other fields are copied out
 * of it by UserManager.
 */
public class UserModel {
	private String userID;
	private String name;
	private String phone;
	private String avatar;
	private JSONModel jsonModel;

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public JSONModel getJsonModel() {
		return jsonModel;
	}

	public void setJsonModel(JSONModel jsonModel) {
		this.jsonModel = jsonModel;
	}
}
