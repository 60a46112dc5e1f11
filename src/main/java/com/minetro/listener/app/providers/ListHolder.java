/*
 * Row tag read by ListItemClick: type and id pick the tap action and the provcont row.
 */
package com.minetro.listener.app.providers;

import android.widget.TextView;

public class ListHolder
{
	TextView bt;
	String id;
	TextView tt;
	String type;
	TextView wi;

}
