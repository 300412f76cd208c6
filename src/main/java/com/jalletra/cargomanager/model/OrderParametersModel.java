/*
 * Five float fields behind plain getters and setters. Implementing Serializable is what lets the
 * whole object be written into a Bundle and read back, so any field added later must itself be
 * serializable or marked transient.
 */
package com.jalletra.cargomanager.model;

import java.io.Serializable;

/**
 * An order's weights and prices, passed between the load and weight screens as an intent extra.
 */
public class OrderParametersModel implements Serializable {
	/**
	 * Every field stays 0 until its setter runs, so a reader cannot tell a value that was never
	 * set from one that was weighed or priced as zero.
	 */
	private float load_tare;
	private float load_total;
	private float transport_price;
	private float unload_tare;
	private float unload_total;

	public float getLoad_tare() {
		return load_tare;
	}

	public void setLoad_tare(float load_tare) {
		this.load_tare = load_tare;
	}

	public float getLoad_total() {
		return load_total;
	}

	public void setLoad_total(float load_total) {
		this.load_total = load_total;
	}

	public float getTransport_price() {
		return transport_price;
	}

	public void setTransport_price(float transport_price) {
		this.transport_price = transport_price;
	}

	public void setTransport_total(float transport_total) {
	}

	public float getUnload_tare() {
		return unload_tare;
	}

	public void setUnload_tare(float unload_tare) {
		this.unload_tare = unload_tare;
	}

	public float getUnload_total() {
		return unload_total;
	}

	public void setUnload_total(float unload_total) {
		this.unload_total = unload_total;
	}
}
