/*
 * Static facade for reading notification fields across Android versions. A static initialiser
 * picks one NotificationImpl by SDK level when the class loads, checking the newest level first.
 * Each getter forwards to that implementation, so results per field depend on which one was
 * chosen. Two private helpers apply a list of actions, or one of three style types, to a builder.
 */
package com.elvatro;

import android.app.Notification;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;

public class NotificationUtils {

 /**
  * Adds actions in list order, and a null list throws NullPointerException.
  */
 private static void addActions(NotificationBuilderCompat nb,
         ArrayList<NotificationAction> actions) {
 for(NotificationAction action : actions)
     nb.addAction(action);
 }

	/**
	 * Set by the static block during class initialisation, before any outside call to a getter can
	 * run.
	 */
	static NotificationImpl impl;
	
	public static Bundle getExtras(Notification notification) {
        return impl.getExtras(notification);
    }
	
	public static int getActionCount(Notification notification) {
	    return impl.getActionCount(notification);
	}
	public static NotificationAction getAction(Notification notification, int index) {
	    return impl.getAction(notification, index);
	}
	public static String getCategory(Notification notification) {
	    return impl.getCategory(notification);	
	}
	public static boolean getLocalOnly(Notification notification) {
	    return impl.getLocalOnly(notification);   	
	}
	public static String getGroup(Notification notification) {
	    return impl.getGroup(notification); 
	}
	public static boolean isGroupSummary(Notification notification) {
	    return impl.isGroupSummary(notification);
	}
	public static String getSortKey(Notification notification) {
	    return impl.getSortKey(notification); 
	}

	static {
		// Checks run from the highest level down, so a device at API 23 gets the API 21
		// implementation and anything below Gingerbread gets the base one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	        impl = new NotificationImplApi21();
	    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
	        impl = new NotificationImplApi20();
	    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	        impl = new NotificationImplApi19();
	    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
	        impl = new NotificationImplApi16();
	    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	        impl = new NotificationImplApi14();
	    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        impl = new NotificationImplApi11();
	    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
	        impl = new NotificationImplApi9();
	    } else {
	        impl = new NotificationImplBase();
	    }
	}
	
	/**
	 * Null or unrecognised style types are ignored. Each known type passes its title, summary
	 * flag, summary text and content to NotificationStyleHelper.
	 */
	private static void addStyle(NotificationBuilderExt b, NotificationStyle style) {
	    if(style != null) {
	        if(style instanceof BigTextStyle) {
	            BigTextStyle ns = (BigTextStyle)style;
	            NotificationStyleHelper.addBigTextStyle(b, ns.contentTitle, ns.summaryTextPresent, ns.summaryText, ns.bigText);
	        } else if(style instanceof InboxStyle) {
	            InboxStyle ns = (InboxStyle)style;
	            NotificationStyleHelper.addInboxStyle(b, ns.contentTitle, ns.summaryTextPresent, ns.summaryText, ns.texts);
	        } else if(style instanceof BigPictureStyle) {
	            BigPictureStyle ns = (BigPictureStyle)style;
	            // The big picture style also passes the big large icon and whether one was set.
	            NotificationStyleHelper.addBigPictureStyle(b, ns.contentTitle, ns.summaryTextPresent, ns.summaryText, ns.bigPicture, ns.bigLargeIcon, ns.hasLargeIcon);
	        }
	    }
	    
	}
}
