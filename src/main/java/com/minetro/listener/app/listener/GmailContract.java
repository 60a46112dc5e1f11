package com.minetro.listener.app.listener;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.minetro.listener.app.Manifest;

/**
 * What this app knows of the Gmail and K-9 providers: whether they can be read, and the labels URI.
 */
public final class GmailContract {
	private static final String AUTHORITY = "com.google.android.gm";
	private static final String GMAIL_PACKAGE = "com.google.android.gm";
	private static final String K9_PACKAGE = "com.fsck.k9";

	/**
	 * True when Gmail is installed and this app holds its provider permission.
	 */
	public static boolean canReadLabels(Context con)
	{
		return canRead(con, GMAIL_PACKAGE, Manifest.permission.READ_CONTENT_PROVIDER);
	}

	/**
	 * True when K-9 is installed and this app holds its read-messages permission.
	 */
	public static boolean canReadK9(Context con)
	{
		return canRead(con, K9_PACKAGE, Manifest.permission.READ_MESSAGES);
	}

	private static boolean canRead(Context con, String pack, String permission)
	{
		try {
			con.getPackageManager().getPackageInfo(pack, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return con.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static final class Labels {
		public static final String CANONICAL_NAME = "canonicalName";
		public static final String NUM_UNREAD_CONVERSATIONS = "numUnreadConversations";

		// System labels start with "^"; the user's own labels carry their name.
		private static final String[][] SYSTEM_LABELS = {
			{"^i", "Inbox"},
			{"^iim", "Priority Inbox"},
			{"^t", "Starred"},
			{"^io_im", "Important"},
			{"^f", "Sent"},
			{"^r", "Drafts"},
			{"^s", "Spam"},
			{"^k", "Trash"},
			{"^b", "Chats"},
			{"^all", "All mail"},
		};

		public static Uri getLabelsUri(String account)
		{
			return Uri.parse("content://" + AUTHORITY + "/" + account + "/labels");
		}

		public static String getLabelName(String canonicalName)
		{
			for (int i = 0; i < SYSTEM_LABELS.length; i++)
			{
				if (SYSTEM_LABELS[i][0].equals(canonicalName))
				{
					return SYSTEM_LABELS[i][1];
				}
			}
			return canonicalName;
		}
	}
}
