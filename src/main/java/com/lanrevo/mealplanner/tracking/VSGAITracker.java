package com.lanrevo.mealplanner.tracking;

import android.content.Context;

import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.lanrevo.mealplanner.library.R;

/**
 * Process-wide wrapper around a Google Analytics tracker. Every screen and event is also forwarded
 * to VSGlobalTracker.
 */
public class VSGAITracker {

    /************************* CONSTANTS **********************************************************/
	// The prefix to track sections
	static private final String prefix = "VSSection";
    // The separator to track sections
	static private final String separator = "/";

    /************************* PRIVATE MEMBERS ****************************************************/
	static private VSGAITracker singleton = null;
    private Tracker mTracker = null;
    private VSGlobalTracker globalTracker = null;
    /**
     * Toggle the tracking on or off
     */
    private boolean isTrackingEnabled;
    
    /************************* CONSTRUCTORS *******************************************************/
	/**
     * The constructor of VSGAITracker. Used internally
     */
    private VSGAITracker() {
    	super();
    	mTracker = null;
    	globalTracker = null;
    	isTrackingEnabled = false;
    }

	/**
	 * The constructor of VSGAITracker. Used internally
	 * @param c The context.
	 */
	private VSGAITracker(Context c, String gaId, boolean isTrackingEnabled) {
		super();
		this.isTrackingEnabled = isTrackingEnabled;
        if(this.isTrackingEnabled)
        {
    	    // Init the tracker using the GAI-related api.
            GoogleAnalytics mGaInstance = GoogleAnalytics.getInstance(c);
        
    		// This line is used to set the interval in seconds.
    		GAServiceManager.getInstance().setDispatchPeriod(30);
    		
    		// Initialisation of the gateway
    		mTracker = mGaInstance.getTracker(gaId);

            // Init the global tracker
            globalTracker = VSGlobalTracker.getInstance(c);
            
        }        
    }
    
    
    /************************* PUBLIC METHODS *****************************************************/
    /**
     * Tags a screen in Google Analytics when user nagivates to the related activity or fragment.
     * The name of the tracked screen is the given one.<br/>
     * @param screenName - String. The name of the screen as seen in Google Analytics reports.
     */
    public void tagScreen(String screenName) {
    	
    	// Checks mTracker first because it stays null whenever tracking was disabled at
    	// construction.
    	if(mTracker != null && this.isTrackingEnabled) {
	        // Send a screen view hit to Google Analytics.
	        mTracker.sendView(screenName);
	        trackSections(screenName);
	        globalTracker.tagScreen(screenName);
            
    	}
    }
    
    /**
     * Tags the path of a screen in Google Analytics when user nagivates to the related activity or fragment.
     * The previous part's names of the tracked screen 
     * will be "paths" (Site/path(optional)/path(optional)/screen) in GA Reports.
     * @param screenName The name of the screen as seen in Google Analytics reports.
     */
    public void trackSections(String screenName) {
    	
    	// Finds the portions of the screen name from "screenName" parameter using the separator constant.
    	String[] components = screenName.split(VSGAITracker.separator);
    	
    	// Creates a StringBuffer to store the name of a section
    	StringBuffer sb = new StringBuffer();
    	sb.append(VSGAITracker.prefix);
    	sb.append(VSGAITracker.separator);
    	// Numbers only non-empty parts. For "Home/Recipes/Detail" this sends "VSSection1/Home/"
    	// and "VSSection2/Home/Recipes/". A name with no "/" sends nothing, and split drops
    	// trailing empty parts.
    	int myCount = 1;
    	// Tracks each section as a screen view
    	for(int i = 0;i<components.length-1;i++) {
    		String component = components[i];
    		if(component !=null && component.length()>0) {
            	sb.append(component);
            	sb.append(VSGAITracker.separator);
            	// replace() rewrites every occurrence of the prefix in the accumulated string, not
            	// just the leading one.
            	String result = sb.toString().replace(VSGAITracker.prefix, VSGAITracker.prefix + myCount); 
            	mTracker.sendView(result);
            	myCount++;          
    		}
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
    	
    	if(mTracker != null && this.isTrackingEnabled) {
    	    mTracker.sendEvent(category, action, label, value);
    	    globalTracker.sendEvent(category, action, label, value);
    	}
    }
    
    /**
     * Sets the interval of time at which the tracking data are sent to the server.
     * @param timePeriod Time in seconds.
     */
    public void setDispatchPeriod(int timePeriod) {
    	// Changes the shared dispatcher, so it affects both trackers.
    	GAServiceManager.getInstance().setDispatchPeriod(timePeriod);
    }

    /**
	 * Returns the shared instance of VSGAITracker
	 * @param c The context.
	 */
	static public VSGAITracker getInstance(Context c) {
		synchronized (VSGAITracker.class) {

			String id = c.getString(R.string.ga_id);

			boolean isTrackingEnabled = false;
			if (id != null && id.length() > 0) {
				isTrackingEnabled = true;
			}

            // getIdentifier returns 0 when vs_build_revision is absent. getString(0) then throws,
            // and the catch disables tracking.
            int vsBuildNumberId = c.getResources().getIdentifier("vs_build_revision","string",c.getPackageName());
            // An absent or empty vs_build_revision also disables tracking; otherwise the id
            // check above decides.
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
        
			// Only the first call's context and flag are used. Later calls recompute the flag but
			// return the existing instance unchanged.
			if(singleton == null)
            {
                singleton = new VSGAITracker(c, id, isTrackingEnabled);
                GoogleAnalytics.getInstance(c).setDebug(c.getResources().getBoolean(R.bool.ga_debug));
            }
		}
		return singleton;
	}
}
