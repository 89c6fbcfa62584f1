/*
 * Wraps the A4S SDK for one activity, and when the has_user_tracking resource is false it never
 * calls the SDK at all. The constructor then leaves ad4screen null, and each method checks
 * isTrackingOff before touching the SDK or the mapping arrays. Click methods turn an integer
 * resource (the module) and a string resource (the action) into a trackEvent call.
 * sendProfileUpdate fills a static Bundle from profile preferences and stored children, then hands
 * it to updateUserPreferences. onResume and onPause start and stop the SDK session for the
 * activity and should be called from the matching lifecycle callbacks.
 */
package com.lanrevo.mealplanner.tracking;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;

import com.ad4screen.sdk.A4S;
import com.generic.android.utils.DateUtils;
import com.generic.android.utils.ExtraTextUtils;
import com.lanrevo.mealplanner.content.backend.BackendData;
import com.lanrevo.mealplanner.content.local.NestleDAO;
import com.lanrevo.mealplanner.content.local.ProfilePreferences;
import com.lanrevo.mealplanner.content.local.bean.Child;
import com.lanrevo.mealplanner.content.utils.CountryUtils;
import com.lanrevo.mealplanner.library.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class Ad4ScreenHelper {

  private Activity activity;
  private A4S ad4screen;
  
  /**
   * Static, so one bundle is shared by every helper for the life of the process; keys written by
   * an earlier send stay in it, which setupBundleChildren relies on to find and remove slots of
   * children that are gone.
   */
  private static Bundle profileBundle = null;

  /**
   * These arrays are loaded only when tracking is on and are null otherwise, so code that reads
   * them must first check isTrackingOff.
   */
  private String[] arrayPostAddress;
  private String[] a4sArrayChildSexes;
  private String[] a4sArrayChildFeedings;
  private String[] a4sArrayHonorifics;
  private String[] a4sArrayRecipesByStage;
  private String[] a4sArrayRecipes;

  public Ad4ScreenHelper(Activity activity) {
    this.activity = activity;

    Resources res = activity.getResources();
    // When the flag is false ad4screen stays null, which is what isTrackingOff tests.
    if (res.getBoolean(R.bool.has_user_tracking)) {
      ad4screen = A4S.get(activity);
      arrayPostAddress = res.getStringArray(R.array.profile_parent_post);
      a4sArrayChildSexes = res.getStringArray(R.array.ad4screen_profile_child_sexes);
      a4sArrayChildFeedings = res.getStringArray(R.array.ad4screen_profile_child_feedings);
      a4sArrayHonorifics = res.getStringArray(R.array.ad4screen_profile_parent_honorifics_mapping);
      a4sArrayRecipesByStage = res.getStringArray(R.array.ad4screen_tracking_recipes_by_stage);
      a4sArrayRecipes = res.getStringArray(R.array.ad4screen_tracking_recipes);
    }
  }

  /**
   * One flag locks both push notifications and in-app display.
   */
  public void setPushNotificationLocked(boolean locked) {
    if (ad4screen != null) {
    	System.out.println("####ad4ScreenHelper.setPushNotificationLocked = " + locked);
    	ad4screen.setPushNotificationLocked(locked);
    	System.out.println("####ad4ScreenHelper.setInAppDisplayLocked = " + locked);
    	ad4screen.setInAppDisplayLocked(locked);
    }
  }
  
  public boolean isTrackingOff() {
    return ad4screen == null;
  }
  
  public void onResume() {
    if (!isTrackingOff()) {
    	System.out.println("####ad4ScreenHelper.startActivity();");
      ad4screen.startActivity(activity);
    }
  }
  
  public void onPause() {
    if (!isTrackingOff()) {
    	System.out.println("####ad4ScreenHelper.stopActivity();");
      ad4screen.stopActivity(activity);
    }
  }
  
  private void trackEvent(long eventId, String ... values) {
    if (!isTrackingOff()) {
      ad4screen.trackEvent(eventId, values);
    }
  }
  
  private void trackSimpleClick(int moduleIntId, int actionStrId) {
    if (!isTrackingOff()) {
      trackEvent(activity.getResources().getInteger(moduleIntId),
        activity.getResources().getString(actionStrId));
    }
  }
  
  /**
   * The format string resource is filled with additionalValue through Resources.getString(id,
   * formatArgs) before being sent as the event value.
   */
  private void trackValueChangeFmt(int valueChangedModuleIntId, int newValueStrFmtId, Object additionalValue) {
    if (!isTrackingOff()) {
      trackEvent(activity.getResources().getInteger(valueChangedModuleIntId),
        activity.getResources().getString(newValueStrFmtId, additionalValue));
    }
  }
  
  // Start of home module
  
  public void trackHomeGrowingStrong() {
    trackSimpleClick(R.integer.ad4screen_tracking_home,
      R.string.ad4screen_tracking_growing);
  }
  
  public void trackHomeCareFeedingBreasts() {
    trackSimpleClick(R.integer.ad4screen_tracking_home,
      R.string.ad4screen_tracking_care_feeding_breasts);
  }
  
  public void trackHomeCareFeedingBottles() {
    trackSimpleClick(R.integer.ad4screen_tracking_home,
      R.string.ad4screen_tracking_care_feeding_bottles);
  }
  
  public void trackHomeCareNappies() {
    trackSimpleClick(R.integer.ad4screen_tracking_home,
      R.string.ad4screen_tracking_care_nappies);
  }
  
  public void trackHomeCareScrapes() {
    trackSimpleClick(R.integer.ad4screen_tracking_home,
      R.string.ad4screen_tracking_care_scrapes);
  }
  
  public void trackHomeShopping() {
    trackSimpleClick(R.integer.ad4screen_tracking_home,
      R.string.ad4screen_tracking_shopping);
  }
  
  public void trackHomeRecipes() {
    trackSimpleClick(R.integer.ad4screen_tracking_home,
      R.string.ad4screen_tracking_recipes);
  }
  
  public void trackHomeFaq() {
    trackSimpleClick(R.integer.ad4screen_tracking_home,
      R.string.ad4screen_tracking_faq);
  }
  
  public void trackHomeService() {
    trackSimpleClick(R.integer.ad4screen_tracking_home,
      R.string.ad4screen_tracking_service);
  }
  
  public void trackHomeCarnet() {
    trackSimpleClick(R.integer.ad4screen_tracking_home,
      R.string.ad4screen_tracking_carnet);
  }
  
  // End of home module
  
  // Start of feeding module
  
  public void trackFeedingCarnet() {
    trackSimpleClick(R.integer.ad4screen_tracking_care_feeding,
      R.string.ad4screen_tracking_carnet);
  }
  
  // End of feeding module
  
  // Start of poops module
  
  public void trackPoopsCarnet() {
    trackSimpleClick(R.integer.ad4screen_tracking_care_nappies,
      R.string.ad4screen_tracking_carnet);
  }
  
  // End of poops module
  
  // Start of bump module
  
  public void trackBumpCarnet() {
    trackSimpleClick(R.integer.ad4screen_tracking_care_scrapes, 
      R.string.ad4screen_tracking_carnet);
  }
  
  // End of bump module

  // Start of profile helpers
  
  private Bundle getProfileBundle(boolean create) {
    // With create false this can return null before the first send; every caller here passes true.
    if (create && (profileBundle == null)) {
      profileBundle = new Bundle();
    }
    return profileBundle;
  }
  
  /**
   * Sends an update to a4screen of profile data changed.
   */
  public boolean sendProfileUpdate() {

    boolean result = false;
    if (!isTrackingOff()) {

      // Getting the bundle with create true makes sure it exists before the setup methods write to
      // it.
      Bundle bundle = getProfileBundle(true);
      
      System.out.println("### bundle of " + bundle.size() + " keys");

      setupBundleParent();
      setupBundleChildren();
      
      // The bundle is sent only when it holds at least one key; the result then reports true.
      if ((bundle != null) && !bundle.isEmpty()) {
        ad4screen.updateUserPreferences(bundle);
        result = true;
      }
    }
    return result;
  }
  
  private void putString(int keyId, String value) {
    getProfileBundle(true).putString(activity.getString(keyId), value);
  }
  
  private void putBoolean(int keyId, boolean value) {
    // Booleans are stored as the strings "1" and "0".
    putString(keyId, value ? "1" : "0");
  }
  
  private void removeString(int keyId) {
    getProfileBundle(true).remove(activity.getString(keyId));
  }
  
  /**
   * The key is the format string resource filled with orderedId, so each child index or address
   * line gets its own key.
   */
  private void putOrderedString(int keyId, int orderedId, String value) {
    getProfileBundle(true).putString(
      activity.getString(keyId, orderedId), value);
  }
  
  private void removeOrderedString(int keyId, int orderedId) {
    getProfileBundle(true).remove(
      activity.getString(keyId, orderedId));
  }
  
  private void setChildName(int index, String name) {
    putOrderedString(R.string.ad4screen_profile_child_name_fmt,
      index, name);
  }
  
  private void removeChildName(int index) {
    removeOrderedString(R.string.ad4screen_profile_child_name_fmt,
      index);
  }
  
  private void setChildBirthDate(int index, Date date) {
    // Formatted as year-month-day in the default time zone; a null date stores a null value under
    // the key.
    SimpleDateFormat iso8601df = new SimpleDateFormat("yyyy-MM-dd");
    String iso8601Date = (date != null) ? iso8601df.format(date) : null;
    putOrderedString(R.string.ad4screen_profile_child_birth_date_fmt,
      index, iso8601Date);
  }
  
  private void removeChildBirthDate(int index) {
    removeOrderedString(R.string.ad4screen_profile_child_birth_date_fmt,
      index);
  }
  
  private void setChildSex(int index, String sex) {
    // The first child uses a key without an index, later children use the indexed format, and an
    // index of 0 or less writes nothing.
    if (index == 1) {
      putString(R.string.ad4screen_profile_child_sex, sex);
    } else if (index > 1) {
      putOrderedString(R.string.ad4screen_profile_child_sex_fmt,
        index, sex);
    }
  }
  
  private void removeChildSex(int index) {
    if (index == 1) {
      removeString(R.string.ad4screen_profile_child_sex);
    } else if (index > 1) {
      removeOrderedString(R.string.ad4screen_profile_child_sex_fmt,
        index);
    }
  }
  
  private void setChildFeeding(int index, String feeding) {
    putOrderedString(R.string.ad4screen_profile_child_feeding_fmt,
      index, feeding);
  }
  
  private void removeChildFeeding(int index) {
    removeOrderedString(R.string.ad4screen_profile_child_feeding_fmt,
      index);
  }
  
  private void setParentHonorifics(String honorifics) {
    String a4sHonorifics = null;
    // Matching ignores case; any other value, including the empty default read in
    // setupBundleParent, maps to element 0, so the mapping array needs at least four entries.
    if (honorifics.equalsIgnoreCase("mr")) {
      a4sHonorifics = a4sArrayHonorifics[1];
    } else if (honorifics.equalsIgnoreCase("miss")) {
      a4sHonorifics = a4sArrayHonorifics[2];
    } else if (honorifics.equalsIgnoreCase("mrs")) {
      a4sHonorifics = a4sArrayHonorifics[3];
    } else {
      a4sHonorifics = a4sArrayHonorifics[0];
    }
    putString(R.string.ad4screen_profile_parent_honorifics, a4sHonorifics);
  }
  
  private void setParentFirstName(String firstName) {
    putString(R.string.ad4screen_profile_parent_first_name, firstName);
  }
  
  private void setParentLastName(String lastName) {
    putString(R.string.ad4screen_profile_parent_last_name, lastName);
  }
  
  private void setParentEmail(boolean enabled, String email) {
    // The opt-in flag and the address are written together, so the value is sent even when the
    // opt-in is false.
    putBoolean(R.string.ad4screen_profile_parent_notification_email, enabled);
    putString(R.string.ad4screen_profile_parent_notification_email_value, email);
  }
  
  private void setParentPhone(boolean enabled, String phone) {
    putBoolean(R.string.ad4screen_profile_parent_notification_phone, enabled);
    putString(R.string.ad4screen_profile_parent_notification_phone_value, phone);
  }
  
  private void setParentPost(boolean enabled, String[] values) {
    putBoolean(R.string.ad4screen_profile_parent_notification_post, enabled);
    // Element 0 is skipped; elements 1 to 3 go to indexed line keys, 4 to zip, 5 to city, 6 to
    // country, and anything past 6 is dropped. Example: a 7-element address array yields three
    // lines plus zip, city and country.
    for (int i = 1; i < values.length; i++) {
      if (i < 4) {
        putOrderedString(R.string.ad4screen_profile_parent_notification_post_value_fmt, i, values[i]);
      } else if (i == 4) {
        putString(R.string.ad4screen_profile_parent_notification_post_zip, values[i]);
      } else if (i == 5) {
        putString(R.string.ad4screen_profile_parent_notification_post_city, values[i]);
      } else if (i == 6) {
        putString(R.string.ad4screen_profile_parent_notification_post_country, values[i]);
      }
    }
  }
  
  // End of profile helpers
  
  // Start of growing section
  
  public void trackGrowingDnr() {
    trackSimpleClick(R.integer.ad4screen_tracking_growing,
      R.string.ad4screen_tracking_growing_dnr);
  }
  
  public void trackGrowingTodayMenu() {
    trackSimpleClick(R.integer.ad4screen_tracking_growing,
      R.string.ad4screen_tracking_growing_today_menu);
  }
  
  public void trackGrowingDykCategory(int categoryIdx) {
    if (!isTrackingOff()) {
      int actionId = 0;
      // Any index other than 0, 1 or 2 leaves actionId at 0, and nothing is sent.
      switch (categoryIdx) {
        case 0: actionId = R.string.ad4screen_tracking_growing_dyk_development; break;
        case 1: actionId = R.string.ad4screen_tracking_growing_dyk_new_menu; break;
        case 2: actionId = R.string.ad4screen_tracking_growing_dyk_nutritional_advices; break;
      }
      if (actionId != 0) {
        trackSimpleClick(R.integer.ad4screen_tracking_growing, actionId);
      }
    }
  }
  
  // End of growing section
  
  // Start of scrapes section
  
  public void trackCareScrapesAdd() {
    trackSimpleClick(R.integer.ad4screen_tracking_care_scrapes,
      R.string.ad4screen_tracking_care_scrapes_new);
  }
  
  // End of scrapes section
  
  // Start of nappies section
  
  public void trackCareNappiesAdd() {
    trackSimpleClick(R.integer.ad4screen_tracking_care_nappies,
      R.string.ad4screen_tracking_care_nappies_new);
  }
  
  // End of nappies section

  // Start of feeding section
  
  public void trackCareFeedingBottlesNewVolume(int value) {
    trackValueChangeFmt(R.integer.ad4screen_tracking_care_feeding,
      R.string.ad4screen_tracking_care_feeding_bottles_new_volume_fmt, value);
  }
  
  public void trackCareFeedingBottlesNewRecord() {
    trackSimpleClick(R.integer.ad4screen_tracking_care_feeding,
      R.string.ad4screen_tracking_care_feeding_bottles_new_entered);
  }
  
  public void trackCareFeedingBreastsNewTiming() {
    trackValueChangeFmt(R.integer.ad4screen_tracking_care_feeding,
      R.string.ad4screen_tracking_care_feeding_breasts_new_timing_fmt,
      DateUtils.getIso8601StampUtc());
  }
  
  public void trackCareFeedingBreastsNewRecord() {
    trackValueChangeFmt(R.integer.ad4screen_tracking_care_feeding,
      R.string.ad4screen_tracking_care_feeding_breasts_new_entered_fmt,
      DateUtils.getIso8601StampUtc());
  }
  
  // End of feeding section
  
  // Start of services section
  
  public void trackServiceCall() {
    trackSimpleClick(R.integer.ad4screen_tracking_service,
      R.string.ad4screen_tracking_service_call);
  }
  
  // End of services section
  
  // Start of recipes section
  
  public void trackRecipes(String key) {
    // No guard here: the resource is read even with tracking off, but trackEvent then sends
    // nothing.
    trackEvent(activity.getResources().getInteger(R.integer.ad4screen_tracking_recipes), key);
  }
  
  public void trackRecipesSelectorMeals() {
    // The guard is needed because a4sArrayRecipes is null when tracking is off.
    if (!isTrackingOff()) {
      trackRecipes(a4sArrayRecipes[0]);
    }
  }
  
  public void trackRecipesSelectorStages() {
    if (!isTrackingOff()) {
      trackRecipes(a4sArrayRecipes[1]);
    }
  }
  
  public void trackRecipesSelectorAll() {
    if (!isTrackingOff()) {
      trackRecipes(a4sArrayRecipes[2]);
    }
  }
  
  public void trackRecipesByStage(int swaId) {
    if (!isTrackingOff()) {
      // The index returned for the country is reduced by one before lookup; for example 3 selects
      // element 2, while results below 1 or past the array end send nothing.
      int stageIdx = CountryUtils.getStageIndexById(BackendData.getData().getCountry(), swaId) - 1;
      if ((stageIdx >= 0) && (stageIdx < a4sArrayRecipesByStage.length)) {
        trackEvent(activity.getResources().getInteger(R.integer.ad4screen_tracking_recipes_by_stage),
          a4sArrayRecipesByStage[stageIdx]);
      }
    }
  }
  
  // End of recipes section
  
  // Start of today menu section
  
  public void trackTodayMenuSendEmail() {
    trackSimpleClick(R.integer.ad4screen_tracking_today_menu,
      R.string.ad4screen_tracking_today_menu_send_email);
  }
  
  public void trackTodayMenuShoppingAddToCart() {
    trackSimpleClick(R.integer.ad4screen_tracking_today_menu,
      R.string.ad4screen_tracking_today_menu_shopping_add_to_cart);
  }
  
  public void trackTodayMenuShoppingAddToList() {
    trackSimpleClick(R.integer.ad4screen_tracking_today_menu,
      R.string.ad4screen_tracking_today_menu_shopping_add_to_list);
  }
  
  // End of today menu section
  
  private void setupBundleParent() {
    if (!isTrackingOff()) {
      SharedPreferences prefs = ProfilePreferences.getPreferences(activity);
      String firstName = prefs.getString(ProfilePreferences.PARENT_FIRST_NAME, "");
      String lastName = prefs.getString(ProfilePreferences.PARENT_SURNAME, "");
      String honorifics = prefs.getString(ProfilePreferences.PARENT_HONORIFIC_PREFIX, "");
      String email = prefs.getString(ProfilePreferences.PARENT_EMAIL, "");
      String phone = prefs.getString(ProfilePreferences.PARENT_PHONE, "");
      // One element per entry in the address resource array, each read from a key made by filling
      // PARENT_POST_FMT with its index.
      String[] post = new String[arrayPostAddress.length];
      for (int i = 0; i < arrayPostAddress.length; i++) {
        post[i] = prefs.getString(ExtraTextUtils.format(ProfilePreferences.PARENT_POST_FMT, i), "");
      }
      // Handle first/last name
      setParentFirstName(firstName);
      setParentLastName(lastName);
      // Handle honorifics
      setParentHonorifics(honorifics);
      // And profile contact
      setParentEmail(prefs.getBoolean(ProfilePreferences.PARENT_OPT_IN_EMAIL, false), email);
      setParentPhone(prefs.getBoolean(ProfilePreferences.PARENT_OPT_IN_PHONE, false), phone);
      setParentPost(prefs.getBoolean(ProfilePreferences.PARENT_OPT_IN_POST, false), post);
    }
  }
  
  private void setupBundleChildren() {
    if (!isTrackingOff()) {
      // Integer.MAX_VALUE is passed as the limit for getChildren; the loop ends through the break
      // below, not through this bound.
      int childrenMax = Integer.MAX_VALUE;
      List<Child> children = NestleDAO.getChildren(childrenMax);
      // Children fill 1-based slots. Past the list, a slot whose name key is still in the shared
      // bundle is cleared and the next slot is checked, and the first slot without a name stops
      // the loop. Example: 3 children stored before and 1 now fills slot 1, clears slots 2 and 3,
      // then stops at slot 4.
      for (int i = 0; i < childrenMax; i++) {
        if (i < children.size()) {
          setupBundleChild(children.get(i), (i + 1));
        } else {
          // Check if there is already bundle entries and clear them
          String childName = 
            getProfileBundle(true).getString(activity.getString(
              R.string.ad4screen_profile_child_name_fmt, (i + 1)));
          if (childName != null) {
            // There was a child data but no more
            clearBundleChild(i + 1);
          } else {
            // We won't find more
            break;
          }
        }
      }
    }
  }

  private void setupBundleChild(Child child, int childIdx) {
    // A null child gets null name and date and element 0 of the feeding and sex arrays.
    setChildName(childIdx, (child != null) ? child.getName() : null);
    setChildBirthDate(childIdx, (child != null) ? child.getBirthDate() : null);
    setChildFeeding(childIdx, (child != null) ? getFeedingName(child) : a4sArrayChildFeedings[0]);
    setChildSex(childIdx, (child != null) ? getSexName(child) : a4sArrayChildSexes[0]);
  }

  private String getFeedingName(Child child) {
    // The arrays are indexed by enum ordinal, so their order must match the order in which the
    // enum constants are declared.
    return a4sArrayChildFeedings[child.getFeeding().ordinal()];
  }
  
  private String getSexName(Child child) {
    return a4sArrayChildSexes[child.getSex().ordinal()];
  }

  private void clearBundleChild(int childIdx) {
    // All four keys of the slot are removed, so the next send no longer lists that child.
    removeChildName(childIdx);
    removeChildBirthDate(childIdx);
    removeChildFeeding(childIdx);
    removeChildSex(childIdx);
  }
}
