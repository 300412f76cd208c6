/*
 * Row data for a settings list: a named row with content and a right icon, or a spacer.
 */
package com.jalletra.common.models.itmes;

public class SettingItems{
	public String name;
	public int rightIcon;
	public boolean isSpace;
	public String content;

	public SettingItems(String name, int rightIcon,String content){
		this.name = name;
		this.rightIcon = rightIcon;
		this.content = content;
	}

	public SettingItems(boolean isSpace){
		this.isSpace = isSpace;
	}
}
