/*
 * Static helpers for a broadcast protocol that requests and announces accessibility modes.
 * requestMode sends a request broadcast carrying the mode, delivered only to receivers holding the
 * request permission. registerReceiver listens for the changed broadcast. The two validators
 * confirm that an incoming intent has the expected action, the category and the mode extra.
 */
package com.solralio.device;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.solralio.utilities.Log;

public final class AccessibilityManager
{
	public static final String MODE_STANDARD = "com.solralio.device.accessibility.mode.STANDARD";
	public static final String MODE_ACCESSIBILITY = "com.solralio.device.accessibility.mode.ACCESSIBILITY";
	public static final String MODE_ASSISTANCE = "com.solralio.device.accessibility.mode.ASSISTANCE";
	public static final String MODE_TRAINING = "com.solralio.device.accessibility.mode.TRAINING";
	
	public static final String COLOR_SCHEME_USER_SELECT = "com.solralio.device.accessibility.color.USER_SELECT";
	
	public static final String ACTION_REQUEST_ACCESSIBILITY_CHANGE = "com.solralio.intent.action.REQUEST_ACCESSIBILITY_CHANGE";
	public static final String ACTION_ACCESSIBILITY_CHANGED = "com.solralio.intent.action.ACCESSIBILITY_CHANGED";
	
	public static final String EXTRA_MODE = "com.solralio.intent.extras.ACCESSIBILITY_MODE";
	public static final String EXTRA_COLOR_SCHEME = "";
	public static final String EXTRA_INTERFACE_TYPE = "";
	
	public static final String CATEGORY_ACCESSIBILITY = "com.solralio.intent.category.ACCESSIBILITY";
	
	public static final String PERMISSION_ACCESSIBILITY_CHANGE_RECEIVER = "com.solralio.permission.ACCESSIBILITY_CHANGE_RECEIVER";
	public static final String PERMISSION_REQUEST_ACCESSIBILITY_CHANGE_RECEIVER = "com.solralio.permission.ACCESSIBILITY_REQUEST_RECEIVER";
	
	/**
	 * The fully qualified class name is used as the log tag.
	 */
	private static final String TAG = AccessibilityManager.class.getName();
	
	/**
	 * Only COLOR_SCHEME_USER_SELECT is recognised among colorSchemes, and it is attached only for
	 * MODE_ASSISTANCE; any other value is ignored. For example, requestMode(ctx, MODE_STANDARD,
	 * COLOR_SCHEME_USER_SELECT) sends only the mode and logs a warning.
	 */
	public static void requestMode( Context context, String mode, String ... colorSchemes )
	{
		// Logging is initialised on every call; the cast needs the application context to be an
		// Application.
		Log.initialize( (Application) context.getApplicationContext() );
		Log.i( TAG, "requestMode " + mode + " from " + context.getPackageName() + "." );
		
		Intent intent = new Intent( ACTION_REQUEST_ACCESSIBILITY_CHANGE );
		intent.addCategory( CATEGORY_ACCESSIBILITY );
		intent.putExtra( EXTRA_MODE, mode );
		
		if( colorSchemes != null && colorSchemes.length > 0 )
		{
			for( String scheme : colorSchemes )
			{
				if( COLOR_SCHEME_USER_SELECT.equals( scheme ) )
				{
					if( MODE_ASSISTANCE.equals( mode ) )
					{
						intent.putExtra( EXTRA_COLOR_SCHEME, scheme );
					}
					else
					{
						Log.w( TAG, "requestMode Setting the color scheme for invalid mode " + mode + "." );
					}
				}
			}
		}
		
		// Because a receiver permission is given, only receivers holding it get this broadcast.
		context.sendBroadcast( intent, PERMISSION_REQUEST_ACCESSIBILITY_CHANGE_RECEIVER );
	}
	
	public static Intent registerReceiver( Context context, BroadcastReceiver receiver, Handler handler )
	{
		Log.initialize( (Application) context.getApplicationContext() );
		Log.i( TAG, "registerReceiver from " + context.getPackageName() + "." );
		
		IntentFilter intentFilter = new IntentFilter( ACTION_ACCESSIBILITY_CHANGED );
		intentFilter.addCategory( CATEGORY_ACCESSIBILITY );
		
		// Returns a matching sticky intent or null. The permission limits which broadcasters can
		// reach the receiver, and onReceive runs on the handler's thread, or the main thread if
		// the handler is null.
		return context.registerReceiver( receiver, intentFilter, PERMISSION_REQUEST_ACCESSIBILITY_CHANGE_RECEIVER, handler );
	}
	
	public static boolean requestIntentHasRequiredFields( Intent intent )
	{
		// Calling equals on the constant keeps a null action from throwing; a null intent would
		// still throw.
		return ( ACTION_REQUEST_ACCESSIBILITY_CHANGE.equals( intent.getAction() ) ) && ( intent.hasCategory( CATEGORY_ACCESSIBILITY ) ) && ( intent.hasExtra( EXTRA_MODE ) );
	}
	
	public static boolean accessibilityChangedIntentHasRequiredFields( Intent intent )
	{
		return ( ACTION_ACCESSIBILITY_CHANGED.equals( intent.getAction() ) ) && ( intent.hasCategory( CATEGORY_ACCESSIBILITY ) ) && ( intent.hasExtra( EXTRA_MODE ) );
	}
}
