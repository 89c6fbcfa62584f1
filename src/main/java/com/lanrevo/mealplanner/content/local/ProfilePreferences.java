/*
 * Stores profile data in a private SharedPreferences file: the selected child's id, plus parent
 * profile fields that callers name with server-style field names. Those names are translated into
 * local keys by computeKey. Each update method commits its value and then records the current time
 * under LAST_LOCALLY_MODIFIED, so getLastLocallyUpdate reflects the latest edit made through those
 * methods. Instances come only from getPreferences, since the constructor is private.
 */
package com.lanrevo.mealplanner.content.local;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.fasterxml.jackson.databind.util.ISO8601DateFormat;
import com.generic.android.content.SharedPreferencesWrapper;
import com.generic.android.utils.ExtraTextUtils;
import com.lanrevo.mealplanner.content.local.bean.Child;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

public final class ProfilePreferences extends SharedPreferencesWrapper {

  public static final String CHILD_CURRENT = "Child.Current";
  public static final String CHILD_CURRENT_WINDOW = "Child.CurrentWindow";
  public static final String NB_LAUNCH = "NB.Launch";
  public static final String CID_USER_ID = "CID.User.Id";
  public static final String PARENT_EXISTENCE="Parent.Existence";
  public static final String IS_OLD_USER = "User.Is.Old.User";
  public static final String PARENT_FIRST_NAME="Parent.FirstName";
  public static final String PARENT_BIRTHDATE="Parent.Birthdate";
  public static final String PARENT_SURNAME="Parent.SurName";
  public static final String PARENT_EMAIL="Parent.Email";
  public static final String PARENT_HONORIFIC_PREFIX="Parent.HonorificPrefix";
  public static final String PARENT_PHONE="Parent.Phone";
  public static final String PARENT_OPT_IN_EMAIL="Parent.OptIn.Email";
  public static final String PARENT_OPT_IN_PHONE="Parent.OptIn.Phone";
  public static final String PARENT_OPT_IN_POST="Parent.OptIn.Post";
  /**
   * Format for the postal address keys; computeKey fills it with an index from 0 to 6.
   */
  public static final String PARENT_POST_FMT = "Parent.Post.%d";
  public static final String LAST_LOCALLY_MODIFIED = "Last.locally.modified";

  /**
   * A single formatter, shared by every instance, both writes and parses the last-modified
   * timestamp, so the stored strings are always in the form it parses back.
   */
  private static final ISO8601DateFormat dateFormat = new ISO8601DateFormat();

  private static final String TAG = "ProfilePreferences";
  private static final String PREFERENCES = "Nestle.Profiles";

  public static ProfilePreferences getPreferences(Context context) {
    // Switching to the application context means any Activity or Service context reaches the same
    // preferences file.
    context = context.getApplicationContext();
    return new ProfilePreferences(context.getSharedPreferences(PREFERENCES,
        Context.MODE_PRIVATE));
  }

  private ProfilePreferences(SharedPreferences src) {
    super(src);
  }

  public long getCurrentChildId() {
    // Returns -1 when no child has been selected yet.
    return getLong(CHILD_CURRENT, -1);
  }

  public void setCurrentChildId(long value) {
    edit().putLong(CHILD_CURRENT, value).commit();
  }

  /**
   * Finds where the selected child sits in the list. It falls back to 0 when the list is null or
   * empty, no id is stored, or no child matches. For example, with stored id 7 and children with
   * ids 3, 7 and 9 it returns 1, while a stored id of 12 returns 0. Null entries are skipped.
   */
  public int getCurrentChildIndex(List<Child> children) {
    int found = 0;
    if (children != null && !children.isEmpty()) {
      long current_id = getCurrentChildId();
      if (current_id >= 0) {
        for (int i = 0; i < children.size(); ++i) {
          Child child = children.get(i);
          if (child != null && current_id == child.getId()) {
            found = i;
            break;
          }
        }
      }
    }
    return found;
  }

  /**
   * Writes under the translated key, commits, then stamps the last-modified time; updateInt and
   * updateString follow the same order.
   */
  public void updateBoolean(boolean value, String s) {
	  String key=computeKey(s);
		edit().putBoolean(key, value).commit();
		updateLastLocallyUpdate();
	}
	public void updateInt(int value,String s) {
		String key=computeKey(s);
		edit().putInt(key, value).commit();
		updateLastLocallyUpdate();
	}
	public void updateString(String value,String s) {
		String key=computeKey(s);
		edit().putString(key, value).commit();
		updateLastLocallyUpdate();
	}
  /**
   * Reads use the same key translation as the updates, so a value stored with
   * updateString("email") is read back with getString("email"). Missing values give null here, 0
   * from getInt and false from getBoolean.
   */
  public String getString(String ket){
		String key=computeKey(ket);
		return super.getString(key, null);
	}
	public int getInt(String ket){
		String key = computeKey(ket);
		return super.getInt(key, 0);
	}
	public boolean getBoolean(String ket){
		String key=computeKey(ket);
		return super.getBoolean(key, false);
	}

	/**
	 * Stores the current time as an ISO 8601 string; the overload below stores the given date
	 * instead, through the same formatter and key.
	 */
	public void updateLastLocallyUpdate(){
		Date date=new Date();
		 String lastUpdate=dateFormat.format(date);
	    Log.d(TAG,"LastLocallyUpdate = "+lastUpdate);
	    edit().putString(LAST_LOCALLY_MODIFIED, lastUpdate).commit();
	}

  public void updateLastLocallyUpdate(Date date){
		 String lastUpdate=dateFormat.format(date);
	    Log.d(TAG,"LastLocallyUpdate = "+lastUpdate);
	    edit().putString(LAST_LOCALLY_MODIFIED, lastUpdate).commit();
	}

  /**
   * Returns null when no value is stored or it cannot be parsed. Parse failures are logged, not thrown.
   */
  public Date getLastLocallyUpdate(){
    Date date=null;
    // LAST_LOCALLY_MODIFIED matches no field name in computeKey, so it reaches the stored key
    // unchanged.
    String strTime =getString(LAST_LOCALLY_MODIFIED);
    try {
      date=strTime == null ? null : dateFormat.parse(strTime);
    }catch (ParseException e) {
      Log.d(TAG, "Could not retrieve LastLocallyUpdate = "+e.getMessage());
    }
    return date;
  }

  // Maps server field names to local preference keys; unknown keys are used as is
  private String computeKey(String key){

    if(key.equalsIgnoreCase("first_name")){
      key = PARENT_FIRST_NAME;
    }else if(key.equalsIgnoreCase("birth_date")){
      key=PARENT_BIRTHDATE;
    }else if(key.equalsIgnoreCase("last_name")){
      key=PARENT_SURNAME;
    }else if(key.equalsIgnoreCase("email")){
      key=PARENT_EMAIL;
    }else if(key.equalsIgnoreCase("civility")){
      key=PARENT_HONORIFIC_PREFIX;
    }else if(key.equalsIgnoreCase("phone_number")){
      key=PARENT_PHONE;
    }else if(key.equalsIgnoreCase("optin_email")){
      key=PARENT_OPT_IN_EMAIL;
    }else if(key.equalsIgnoreCase("optin_sms")){
      key=PARENT_OPT_IN_PHONE;
    }else if(key.equalsIgnoreCase("optin_postal")){
      key=PARENT_OPT_IN_POST;
    }else if(key.equalsIgnoreCase("name_complement")){
      key = ExtraTextUtils.format(PARENT_POST_FMT, 0);
    }else if(key.equalsIgnoreCase("address_1")){
      key = ExtraTextUtils.format(PARENT_POST_FMT, 1);
    }else if(key.equalsIgnoreCase("address_2")){
      key = ExtraTextUtils.format(PARENT_POST_FMT, 2);
    }else if(key.equalsIgnoreCase("address_3")){
      key = ExtraTextUtils.format(PARENT_POST_FMT, 3);
    }else if(key.equalsIgnoreCase("zipcode")){
      key = ExtraTextUtils.format(PARENT_POST_FMT, 4);
    }else if(key.equalsIgnoreCase("city")){
      key = ExtraTextUtils.format(PARENT_POST_FMT, 5);
    }else if(key.equalsIgnoreCase("address_country_code")){
      key = ExtraTextUtils.format(PARENT_POST_FMT, 6);
    }

    return key;
  }
}
