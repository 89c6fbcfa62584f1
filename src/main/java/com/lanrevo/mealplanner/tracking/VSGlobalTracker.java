package com.lanrevo.mealplanner.tracking;

import android.content.Context;

import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.lanrevo.mealplanner.library.R;

/**
 * Second Google Analytics tracker. Every hit carries nine fixed custom dimensions read from string
 * resources.
 */
public class VSGlobalTracker {

	/************************* PRIVATE MEMBERS ****************************************************/
	static private VSGlobalTracker singleton = null;
	/**
	 * Holds the context passed to the first getInstance. setCustomDimensions reads resources
	 * through it.
	 */
	private static Context context = null;
    private Tracker globalTracker = null;
    /**
     * Toggle the tracking on or off
     */
    private boolean isTrackingEnabled;
    
    /************************* CONSTRUCTORS *******************************************************/
	/**
     * The constructor of VSGlobalTracker. Used internally
     */
    private VSGlobalTracker() {
    	super();
    	globalTracker = null;
    	isTrackingEnabled = false;
    }

	/**
     * The constructor of VSGlobalTracker. Used internally
     * @param c The context.
     */
    private VSGlobalTracker(Context c, String globalTrackerId, boolean isTrackingEnabled) {
		super();
		this.isTrackingEnabled = isTrackingEnabled;
        if(this.isTrackingEnabled)
        {
    	    // Init the tracker using the GAI-related api.
            GoogleAnalytics mGaInstance = GoogleAnalytics.getInstance(c);
        
    		// This line is used to set the interval in seconds.
    		GAServiceManager.getInstance().setDispatchPeriod(30);
    		
            // Stays null when tracking is disabled, which the public methods check.
            globalTracker = mGaInstance.getTracker(globalTrackerId);

        }        
    }
    
    
    /************************* PUBLIC METHODS *****************************************************/
    /**
     * Tags a screen in Google Analytics when user nagivates to the related activity or fragment.
     * The name of the tracked screen is the given one.<br/>
     * @param screenName - String. The name of the screen as seen in Google Analytics reports.
     */
    public void tagScreen(String screenName) {
    	
    	if(globalTracker != null && this.isTrackingEnabled) {
    		// Dimensions are set again before each hit so every screen view carries indices 1 to
    		// 9.
    		setCustomDimensions();
    		// Send a screen view hit to Google Analytics.
    		globalTracker.sendView(screenName);
    	}
    }
    
    /**
     * Allows to send events to Google Analytics. The Category and Action parameters are mandatory.
     * The order of the parameters is the one required for an "Event" in Google Analytics reports.<br/>
     * The first is the first event's parameter (<b>category</b>).<br/>
     * The second is the second event's parameter (<b>action</b>).<br/>
     * The third is the third event's parameter (<b>label</b>).<br/>
     * The last is the last event's parameter (<b>value</b>).<br/>
     * @param category - String. The category of the event.
     * @param action - String. The action to be recorded for the event.
     * @param label - String. The label to be sent with the event.
     * @param value - Long. The value to be sent with the event. Allows to aggregate the impact of the event.
     */
    public void sendEvent(String category, String action, String label, Long value) {
    	
    	if(globalTracker != null && this.isTrackingEnabled) {
    		// Same dimensions as screen views, applied before the event is sent.
    		setCustomDimensions();
    		globalTracker.sendEvent(category, action, label, value);
    	}
    }
    
    /**
     * Set 9 CustomDimension
     */
    private void setCustomDimensions() {
		//zone
		globalTracker.setCustomDimension(1, context.getString(R.string.global_tracker_cd1_zone));
		//country
		globalTracker.setCustomDimension(2, context.getString(R.string.global_tracker_cd2_country));
		//business
		globalTracker.setCustomDimension(3, context.getString(R.string.global_tracker_cd3_business));
		//brand
		globalTracker.setCustomDimension(4, context.getString(R.string.global_tracker_cd4_brand));
		//site
		globalTracker.setCustomDimension(5, context.getString(R.string.global_tracker_cd5_site));
		//properties
		globalTracker.setCustomDimension(6, context.getString(R.string.global_tracker_cd6_properties));
		//type
		globalTracker.setCustomDimension(7, context.getString(R.string.global_tracker_cd7_type));
		//u
		globalTracker.setCustomDimension(8, context.getString(R.string.global_tracker_cd8_u));
		//language
		globalTracker.setCustomDimension(9, context.getString(R.string.global_tracker_cd9_language));
    }

    /**
     * Sets the interval of time at which the tracking data are sent to the server.
     * @param timePeriod Time in seconds.
     */
    public void setDispatchPeriod(int timePeriod) {
    	GAServiceManager.getInstance().setDispatchPeriod(timePeriod);
    }

    /**
	 * Returns the shared instance of VSGlobalTracker
	 * @param c The context.
	 */
	static public VSGlobalTracker getInstance(Context c) {
		synchronized (VSGlobalTracker.class) {

            String id = c.getString(R.string.global_tracker_id);
			boolean isTrackingEnabled = false;
            if (id != null && id.length() > 0) {
                isTrackingEnabled = true;
            }

            // Absent resource means getIdentifier returns 0; the resulting exception disables
            // tracking.
            int vsBuildNumberId = c.getResources().getIdentifier("vs_build_revision","string",c.getPackageName());
            try {
            	String vsBuildNumber = c.getString(vsBuildNumberId);
            	if( (vsBuildNumber == null) || (vsBuildNumber.length() == 0) ) {
                	isTrackingEnabled = false;
            	}
            	else {
            		isTrackingEnabled = (id != null && id.length() > 0);
            	}
            }
            catch(Exception e) {
            	isTrackingEnabled = false;
            }
        
			// Only the first caller constructs the instance and sets the context. Both happen
			// inside the class lock, before any tagScreen can run on the instance.
			if(singleton == null)
            {
                singleton = new VSGlobalTracker(c, id, isTrackingEnabled);
        		context = c;
                GoogleAnalytics.getInstance(c).setDebug(c.getResources().getBoolean(R.bool.ga_debug));
            }
		}
		return singleton;
	}
}
