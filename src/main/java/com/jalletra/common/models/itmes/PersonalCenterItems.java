/*
 * Row data for a personal-center list: an icon, name, content and right-image row, or a spacer
 * when isSpace is true.
 */
package com.jalletra.common.models.itmes;

public class PersonalCenterItems {
	public int iconImage;
	public String name;
	public int rightImage;
	public boolean isSpace;
	public String content;

	public PersonalCenterItems(int iconImage, String name, String content, int rightImage) {
		this.iconImage = iconImage;
		this.name = name;
		this.rightImage = rightImage;
		this.content = content;
	}

	public PersonalCenterItems(boolean isSpace) {
		this.isSpace = isSpace;
	}
}
