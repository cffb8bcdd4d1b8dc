/*
 * Menu group with a label, an icon, expanded and expandable flags, an optional click action and an
 * ordered list of child items. The addItem overloads build ExpandListItem children through the
 * matching constructor. click runs the action only when one is set and the group is enabled.
 */
package com.talvitro;

import java.util.ArrayList;

public class ExpandListGroup {
	public String ime;
	/**
	 * Stays -1 until setIcon is called.
	 */
	private int icon = -1;
	private boolean expanded = false;
	public boolean expandable = false;	// može li se expandati
	private MenuItemFunction clickFunc = null;
	private boolean enabled = true;
	private ArrayList<ExpandListItem> items = null;

	public ExpandListGroup(String ime, MenuItemFunction clickFunc, boolean enabled) {
		super();
		this.ime = ime;
		this.clickFunc = clickFunc;
		this.enabled = enabled;
		items = new ArrayList<ExpandListItem>();
	}

	public ExpandListGroup(String ime, MenuItemFunction clickFunc) {
		this(ime, clickFunc, true);
	}
	
	public void addItem(ExpandListItem item) {
		items.add(item);
	}

	public void addItem(String text, MenuItemFunction onclick) {
		ExpandListItem it = new ExpandListItem(text, onclick);
		items.add(it);
	}

	public void addItem(String text, MenuItemFunction onclick, boolean enabled) {
		ExpandListItem it = new ExpandListItem(text, onclick, enabled);
		items.add(it);
	}

	public void addItem(String text, MenuItemFunction onclick, boolean enabled, int icon) {
		ExpandListItem it = new ExpandListItem(text, onclick, enabled, icon);
		items.add(it);
	}

	/**
	 * Returns the live list, so changes made by callers change the group's items.
	 */
	public ArrayList<ExpandListItem> getItems() {
		return items;
	}

	public MenuItemFunction getOnClick() { return clickFunc; }

	/**
	 * Unlike ExpandListItem.setOnClick, this leaves the enabled flag unchanged.
	 */
	public void setOnClick(MenuItemFunction click) { clickFunc = click; }

	public boolean click() {
		// Returns true only after the action has run.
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

	public boolean getExpanded() {
		return this.expanded;
	}

	public void setExpanded(boolean expanded) { this.expanded = expanded; }
}
