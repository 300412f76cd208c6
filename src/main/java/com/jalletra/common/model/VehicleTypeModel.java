package com.jalletra.common.model;

/**
 * A cargo (or vehicle) type: the id sent to the server and the name shown.
 */
public class VehicleTypeModel {
	private int id;
	private String name;

	public VehicleTypeModel(int id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * A new object on every call, because callers change the one they get. Id 0 with no name
	 * means no type has been picked yet.
	 */
	public static VehicleTypeModel getDefault() {
		return new VehicleTypeModel(0, "");
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
