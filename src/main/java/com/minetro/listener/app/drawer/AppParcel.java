package com.minetro.listener.app.drawer;

import java.util.ArrayList;

/**
 * Carries the drawer list into the saved instance state.
 */
public class AppParcel {

	private ArrayList<ApplicationInfo> arrList = new ArrayList<ApplicationInfo>();

	public void setArrList(ArrayList<ApplicationInfo> arr) {
		arrList = arr;
	}

	public ArrayList<ApplicationInfo> getArrList() {
		return arrList;
	}
}
