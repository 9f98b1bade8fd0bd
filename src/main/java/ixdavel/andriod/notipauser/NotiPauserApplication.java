package ixdavel.andriod.notipauser;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

/**
 * Sends Google Analytics hits. Each method gets the shared GoogleAnalytics instance and creates a
 * new tracker for GA_PROPERTY_ID on every call.
 */
public class NotiPauserApplication extends Application {

	// The following line should be changed to include the correct property id.
	private static final String GA_PROPERTY_ID = "UA-00000000-0";
	
	/*
	 * Tracker service - To log an event of user behavior from the application
	 * 
	 * The method needs -
	 * 1. Category - The event category to be logged
	 * 2. Action - The event to be logged
	 * 
	 * The user needs to plug in the corresponding event name as needed and call this method
	 * from the calling activity, the method will handle the generic sent method specifically.
	 *                 
	 */
	synchronized void sendEvent(String category, String action) {
		
		// The methods are synchronized on the application object, so hits from different threads
		// are built and sent one at a time.
		GoogleAnalytics gaInstance = GoogleAnalytics.getInstance(this);
		
		// Logging is set to verbose on every call, not once at startup.
		gaInstance.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
		
		HitBuilders.EventBuilder tb = new HitBuilders.EventBuilder();
		tb.setCategory(category);
		tb.setAction(action);
		
		gaInstance.newTracker(GA_PROPERTY_ID).send(tb.build());
		
	}
	
	/*
	 * Tracker service - To log a screen that the user is visiting.
	 * 
	 * The user needs to plug in the corresponding screen name and call this method
	 * from the calling activity, the method will handle the generic sent method specifically.
	 * 
	 */
	synchronized void sendScreenName(String screenName) {
		
		GoogleAnalytics gaInstance = GoogleAnalytics.getInstance(this);
		
		gaInstance.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
		
		Tracker gaTracker = gaInstance.newTracker(GA_PROPERTY_ID);
		
	    
	    // The screen name must be set on the tracker before send, because the screen-view hit
	    // takes it from the tracker.
	    gaTracker.setScreenName(screenName);
	    
	    gaTracker.send(new HitBuilders.ScreenViewBuilder().build());
		
	}
	
	/*
	 * Tracker service - To log an Exception that is caught on the application
	 * 
	 * The method needs -
	 * 1. Description - Description of the Exception 
	 * 
	 * The user needs to plug in the corresponding description details and call this method
	 * from the catch block of the try-catch, the method will handle the generic sent method specifically.
	 */
	synchronized void sendException(String description) {
		
		GoogleAnalytics gaInstance = GoogleAnalytics.getInstance(this);
		
		gaInstance.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
		
		HitBuilders.ExceptionBuilder tb = new HitBuilders.ExceptionBuilder();
		tb.setDescription(description);
		gaInstance.newTracker(GA_PROPERTY_ID).send(tb.build());
		
	}
	
}
