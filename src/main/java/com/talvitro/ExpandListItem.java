/*
 * Child entry of a menu group: a label, an icon, a click action and an enabled flag. The shorter
 * constructors chain to the four-argument one with defaults of enabled true and icon -1.
 */
package com.talvitro;

public class ExpandListItem {
	public String ime;
	private MenuItemFunction clickFunc = null;
	private boolean enabled = true;
	private int icon = -1;

	public ExpandListItem(String ime, MenuItemFunction clickFunc) {
		this(ime, clickFunc, true);
	}

	public ExpandListItem(String ime, MenuItemFunction clickFunc, boolean enabled) {
		this(ime, clickFunc, enabled, -1);
	}

	public ExpandListItem(String text, MenuItemFunction clickFunc, boolean enabled, int icon) {
		super();
		this.ime = text;
		this.clickFunc = clickFunc;
		this.enabled = enabled;
		this.icon = icon;
	}

	public void setOnClick(MenuItemFunction onclick) {
		// Setting an action also sets enabled to true, so an item disabled earlier becomes
		// clickable again.
		clickFunc = onclick;
		enabled = true;
	}

	public boolean click() {
		// Runs the action and returns true only when one is set and the item is enabled.
		if(clickFunc == null || !enabled) return false;
		clickFunc.onclick();
		return true;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getIcon() {
		return icon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}
}
