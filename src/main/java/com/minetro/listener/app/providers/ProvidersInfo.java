package com.minetro.listener.app.providers;

import android.content.Intent;

import java.util.ArrayList;

/**
 * Per-provider state; count goes down with each item removed from allitem, and vis 0 makes a tap
 * launch the app. For weather, count is the current temperature, and reading tells that there is
 * one, as 0 degrees is a reading too.
 */
public class ProvidersInfo
{
	public String name;
	public String empty;
	public int color;
	public boolean active;
	public ArrayList<ProvidersUtil.Order> allitem;
	public int vis;
	public int position;
	public String icon;
	public Intent launcher;
	public boolean error;
	public int count;
	public boolean reading;
	public String error_msg;

}
