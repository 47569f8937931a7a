/*
 * Holds one app's display name and package name, plus a selection flag that always starts false in
 * the constructor; the accessors store and return values as given, with no checks, so null passes
 * through.
 */
package com.dradelor.hkthememanager;

public class Model {

	private String nameapp;
	private String packapp;
	private boolean selected;

	public Model(String names, String packs) {
		nameapp = names;
		packapp = packs;
		selected = false;
	}

	public String getnameapp() {
		return nameapp;
	}

	public void setnameapp(String nameapp) {
		this.nameapp = nameapp;
	}

	public String getpackapp() {
		return packapp;
	}

	public void setpackapp(String packapp) {
		this.packapp = packapp;
	}
	
	public boolean isSelected() {
		return selected;
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

}
