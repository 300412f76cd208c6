/*
 * Kinds of push message, each with a Chinese display text returned by getText.
 */
package com.jalletra.common.manager;

public enum PushEvent {
	CargoCheckPass("审核成功"), CargoUpdate("货物状态更新"), CargoNewOrder("新抢单"), OrderUpdate("订单状态更新"), OnValidationChange(
			"认证状态更新");
	private Class content;
	private String text;

	public String getText() {
		return text;
	}

	private PushEvent(String text) {
		this.text = text;
	}
}
