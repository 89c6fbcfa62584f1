/*
 * Builds a parent-and-children profile report from stored preferences and the local child list,
 * then posts it as a form body to a report server on a background thread. A random per-install
 * UUID and a "profile updated" flag live in a private preferences file. The UUID becomes the udid
 * that is sent, so initUUID should run before any send. sendNewProfile posts only when the
 * tracking resource flag is on and the updated flag is set or was never written. The background
 * task clears that flag after a successful send and sets it again on any exception, so a later
 * call retries.
 */
package com.lanrevo.mealplanner.tracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.generic.android.utils.DateUtils;
import com.generic.android.utils.ExtraTextUtils;
import com.lanrevo.mealplanner.content.local.NestleDAO;
import com.lanrevo.mealplanner.content.local.ProfilePreferences;
import com.lanrevo.mealplanner.content.local.bean.Child;
import com.lanrevo.mealplanner.library.R;
import com.zalvetia.android.http.ResponseHandler;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpResponse;

public final class TrackingUtils {

  private static final String TAG = "Nestle.Tracking";
  private static final String PREFERENCES = "Backend.Tracking";
  private static final String KEY_CURRENT_UUID = "UUID";
  private static final String KEY_PROFILE_UPDATED = "IsUpdated";

  /**
   * The constructor throws, so the class is never instantiated and is used only through its static
   * methods.
   */
  private TrackingUtils() {
    throw new UnsupportedOperationException();
  }

  /**
   * A UUID is generated only when none is stored, so repeated calls keep the same id across
   * launches; commit writes it synchronously before returning.
   */
  public static void initUUID(Context context) {
    SharedPreferences prefs = getTrackingPreferences(context);
    if (getCurrentUUID(prefs) == null) {
      putCurrentUUID(prefs, UUID.randomUUID().toString());
    }
  }

  public static String getCurrentUUID(Context context) {
    return getCurrentUUID(getTrackingPreferences(context));
  }

  /**
   * When tracking is off, nothing is written, so isProfileUpdated keeps returning the stored value
   * or its default of true.
   */
  public static void setProfileUpdated(Context context, boolean isUpdated) {
    if (!isTrackingOff(context)) {
      SharedPreferences prefs = getTrackingPreferences(context);
      prefs.edit().putBoolean(KEY_PROFILE_UPDATED, isUpdated).commit();
    }
  }

  public static void sendNewProfile(Context context) {
    if (!isTrackingOff(context)) {
      if (isProfileUpdated(context)) {
        performProfileUpdate(context);
      }
    }
  }

  private static void refreshApplicationInfo(Context context, TrackingData data) {
    data.uuid = getCurrentUUID(context);
    // udid repeats the stored UUID, so both fields are null if initUUID has never run.
    data.udid = data.uuid;
    data.supplierId = context.getResources().getString(R.string.report_supplier_id);
  }

  private static void refreshParentInfo(Context context, TrackingData data) {
    SharedPreferences prefs = ProfilePreferences.getPreferences(context);
    // Each stored boolean is sent as 1 or 0. Coupon opt-in has no stored preference and is always
    // sent as 0.
    data.optInEmail = prefs.getBoolean(ProfilePreferences.PARENT_OPT_IN_EMAIL, false) ? 1 : 0;
    data.optInPhone = prefs.getBoolean(ProfilePreferences.PARENT_OPT_IN_PHONE, false) ? 1 : 0;
    data.optInPostal = prefs.getBoolean(ProfilePreferences.PARENT_OPT_IN_POST, false) ? 1 : 0;
    data.optInCoupon = 0;
    data.firstName = prefs.getString(ProfilePreferences.PARENT_FIRST_NAME, null);
    data.lastName = prefs.getString(ProfilePreferences.PARENT_SURNAME, null);
    data.honorifics = prefs.getString(ProfilePreferences.PARENT_HONORIFIC_PREFIX, null);
    data.email = prefs.getString(ProfilePreferences.PARENT_EMAIL, null);
    data.phoneNumber = prefs.getString(ProfilePreferences.PARENT_PHONE, null);
    // The postal lines share one format key with indexes 0 to 5: 0 is the name complement, 1 to 3
    // are address lines, 4 is the zip code and 5 is the city.
    data.nameComplement = prefs.getString(ExtraTextUtils.format(ProfilePreferences.PARENT_POST_FMT, 0), null);
    data.address1 = prefs.getString(ExtraTextUtils.format(ProfilePreferences.PARENT_POST_FMT, 1), null);
    data.address2 = prefs.getString(ExtraTextUtils.format(ProfilePreferences.PARENT_POST_FMT, 2), null);
    data.address3 = prefs.getString(ExtraTextUtils.format(ProfilePreferences.PARENT_POST_FMT, 3), null);
    data.zipCode = prefs.getString(ExtraTextUtils.format(ProfilePreferences.PARENT_POST_FMT, 4), null);
    data.city = prefs.getString(ExtraTextUtils.format(ProfilePreferences.PARENT_POST_FMT, 5), null);
  }

  private static String getHonorificsKey(Context context, int index) {
    // A negative index returns null before the resource array is read; getReportKey handles
    // indexes at or past the array end.
    if (index < 0) {
      return null;
    }

    String[] keys = context.getResources().getStringArray(R.array.report_profile_honorifics);
    return getReportKey(keys, index);
  }

  private static String getReportKey(String[] keys, int index) {
    // Maps a stored choice index to its report key. For example, with a 3-key array, index 1 gives
    // keys[1], while -1 or 3 give null; paramString later sends null as an empty value.
    return (index > -1 && index < keys.length) ? keys[index] : null;
  }

  private static void refreshChildrenInfo(Context context, TrackingData data) {
    List<Child> children = NestleDAO.getChildren(Integer.MAX_VALUE);

    String[] keysSex = context.getResources().getStringArray(R.array.report_profile_gender);
    String[] keysFeeding = context.getResources().getStringArray(R.array.report_profile_feeding);

    // Rows are added in the order the list returns them, and that order sets the baby_N numbering
    // in performProfileUpdate.
    for (Child child : children) {
      TrackingData.ChildData row = new TrackingData.ChildData();
      row.name = child.getName();
      row.birthDate = DateUtils.getIso8601DateStamp(child.getBirthDate());
      row.sex = getReportKey(keysSex, child.getSexChoice());
      row.feeding = getReportKey(keysFeeding, child.getFeedingChoice());
      data.children.add(row);
    }
  }

  private static boolean doesParentExist(Context context) {
    return ProfilePreferences.getPreferences(context).getBoolean(ProfilePreferences.PARENT_EXISTENCE, false);
  }

  private static boolean isProfileUpdated(Context context) {
    // Defaults to true, so the first call sends a profile before any flag has been written.
    return getTrackingPreferences(context).getBoolean(KEY_PROFILE_UPDATED, true);
  }

  private static void performProfileUpdate(final Context context) {
    if (!isTrackingOff(context)) {
      TrackingData data = new TrackingData();
      refreshApplicationInfo(context, data);
      refreshParentInfo(context, data);
      refreshChildrenInfo(context, data);

      TrackingMap query = new TrackingMap();
      query
        .paramString("user[udid]", data.udid)
        .paramString("user[supplier_id]", data.supplierId)
        .paramString("user[first_name]", data.firstName)
        .paramString("user[last_name]", data.lastName)
        .paramString("user[email]", data.email)
        .paramString("user[phone_number]", data.phoneNumber)
        .paramString("user[civility]", data.honorifics)
        .paramString("user[optin_email]", String.valueOf(data.optInEmail))
        .paramString("user[optin_coupon]", String.valueOf(data.optInCoupon))
        .paramString("user[optin_sms]", String.valueOf(data.optInPhone))
        .paramString("user[optin_postal]", String.valueOf(data.optInPostal))
        .paramString("user[name_complement]", data.nameComplement)
        .paramString("user[address_1]", data.address1)
        .paramString("user[address_2]", data.address2)
        .paramString("user[address_3]", data.address3)
        .paramString("user[zipcode]", data.zipCode)
        .paramString("user[city]", data.city)
      ;
      // Children are numbered from 1: the first child gives user[baby_1_name], the second
      // user[baby_2_name], and so on.
      for (int i = 0; i < data.children.size(); i++) {
        TrackingData.ChildData child = data.children.get(i);
        query
          .paramString(ExtraTextUtils.format("user[baby_%d_name]", i + 1), child.name)
          .paramString(ExtraTextUtils.format("user[baby_%d_gender]", i + 1), child.sex)
          .paramString(ExtraTextUtils.format("user[baby_%d_birthdate]", i + 1), child.birthDate)
          .paramString(ExtraTextUtils.format("user[baby_%d_suckling]", i + 1), child.feeding)
        ;
      }

      StringBuilder result = new StringBuilder();
      // Only values are URL-encoded; the bracketed keys are appended as they are. HashMap
      // iteration order is unspecified, so the order of parameters can vary, and the body ends
      // with a trailing '&'.
      for (String key : query.keySet()) {
        result
          .append(key)
          .append('=')
          .append(encodeValue(query.get(key)))
          .append('&');
      }
      // The body is built on the calling thread, so the background task only reads this final
      // string and posts it unchanged on every hop.
      final String urlParameters = result.toString();

      // The network work runs in an AsyncTask, off the calling thread. The updated flag is written
      // only from inside the task once delivery ends.
      new AsyncTask<Void, Void, Void>() {

        @Override
        protected Void doInBackground(Void... params) {
          try {
            String url = getReportUri(context).toString();
            // origin stays fixed at the first URL, so every redirect target is compared with the
            // starting host rather than the latest hop.
            final URL origin = new URL(url);
            // follow redirects manually, re-posting the parameters to each new location on the report server
            while (url != null)
            {
              URL obj = new URL(url);
              HttpURLConnection con = (HttpURLConnection) obj.openConnection();

              //add request header
              con.setRequestMethod("POST");
              con.setRequestProperty("Accept", "application/json");
              con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;");
              // The loop below follows redirects itself, re-posting and checking the server.
              con.setInstanceFollowRedirects(false);

              // Send post request
              con.setDoOutput(true);
              // Opening the output stream and writing the bytes starts the request. The parameter
              // string is plain ASCII after encoding, so writeBytes does not lose characters.
              DataOutputStream wr = new DataOutputStream(con.getOutputStream());
              wr.writeBytes(urlParameters);
              wr.flush();
              wr.close();

              int responseCode = con.getResponseCode();
              Log.d(TAG, "\nSending 'POST' request to URL : " + url);

              Log.d(TAG, "Response Code : " + responseCode);

              // For response codes of 400 and above, getInputStream throws IOException. That lands
              // in the catch, which marks the profile as still pending.
              BufferedReader in = new BufferedReader(
                      new InputStreamReader(con.getInputStream()));
              String inputLine;
              StringBuffer response = new StringBuffer();

              while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
              }
              in.close();

              //print result
              Log.d(TAG, response.toString());

              // Only 3xx responses can continue the loop. Any other code sets url to null and ends
              // it after one hop.
              if (responseCode >= 300 && responseCode < 400)
              {
                url = con.getHeaderField("Location");
                Log.d(TAG, "redirected url: " + url);
                if (url != null) {
                  URL target = new URL(obj, url);
                  if (isSameServer(origin, obj, target)) {
                    url = target.toString();
                  } else {
                    Log.w(TAG, "Redirect to another server not followed: " + target.getHost());
                    url = null;
                  }
                }
              }
              else
              {
                url = null;
              }
            }

            // Reached after the final hop without an exception. This includes a 3xx without a
            // Location header and a redirect that was refused.
            setProfileUpdated(context, false);
          }
          catch (Exception e) {
            Log.e(TAG, "Failed to deliver profile update", e);
            // Any failure, such as a bad URL, an I/O error or an error response code, leaves the
            // flag set so the next sendNewProfile sends again.
            setProfileUpdated(context, true);
          }
          return null;
        }
      }.execute((Void)null);
    }
  }

  /**
   * The host must match the original host, ignoring case. An https target is then always accepted,
   * and any other protocol only if it equals the current hop's protocol. For example, https to
   * http gives false, and http to http on the same host gives true.
   */
  private static boolean isSameServer(URL origin, URL current, URL target) {
    if (target.getHost() == null || !target.getHost().equalsIgnoreCase(origin.getHost())) {
      return false;
    }
    return "https".equalsIgnoreCase(target.getProtocol())
        || current.getProtocol().equalsIgnoreCase(target.getProtocol());
  }

  /**
   * value is never null here, because paramString stores null as "". Spaces become '+', and
   * reserved characters become %XX escapes.
   */
  private static String encodeValue(String value) {
    try {
      return URLEncoder.encode(value, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      return value;
    }
  }

  private static Uri getReportUri(Context context) {
    // The configured server URL is kept, but its path is replaced with the report path resource.
    Uri.Builder builder = Uri.parse(context.getString(R.string.backend_server_post)).buildUpon();
    builder.path(context.getString(R.string.report_path));
    return builder.build();
  }

  private static ResponseHandler<Object, Object> getEmptyHandler() {
    return new ResponseHandler<Object, Object>() {

      @Override
      public Object handleResponse(HttpResponse response, Object result) throws IOException {
        return null;
      }
    };
  }

  private static boolean isTrackingOff(Context context) {
    // A build resource decides tracking. When it is false, every public entry point that checks it
    // does nothing.
    return !context.getResources().getBoolean(R.bool.has_user_tracking);
  }

  private static String getCurrentUUID(SharedPreferences prefs) {
    return prefs.getString(KEY_CURRENT_UUID, null);
  }

  private static void putCurrentUUID(SharedPreferences prefs, String uuid) {
    prefs.edit().putString(KEY_CURRENT_UUID, uuid).commit();
  }

  /**
   * The tracking preferences file holds only the UUID and the updated flag, separate from the
   * profile preferences.
   */
  private static SharedPreferences getTrackingPreferences(Context context) {
    return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
  }

  /**
   * A mutable holder filled by the three refresh methods and then read field by field to build the
   * query.
   */
  private static class TrackingData {
    private String uuid;
    private String udid;
    private String supplierId;
    private String firstName;
    private String lastName;
    private String email;
    private String phoneNumber;
    private String honorifics;
    private int optInEmail;
    private int optInCoupon;
    private int optInPhone;
    private int optInPostal;
    private String nameComplement;
    private String address1;
    private String address2;
    private String address3;
    private String zipCode;
    private String city;

    /**
     * Starts empty for each report, and refreshChildrenInfo appends one row per child.
     */
    private List<ChildData> children = new LinkedList<ChildData>();

    @SuppressWarnings("unused")
    private static class ChildData {

      private String name;
      private String sex;
      private String birthDate;
      private String feeding;
    }
  }

  private static class TrackingMap extends HashMap<String, String> {

    // leave return type as TrackingMap to allow chain calls like X.paramString().paramString()
    // despite our base class already has method named 'put' which does same job
    public TrackingMap paramString(String key, String value) {
      // A null value is stored as an empty string, so every key is still sent, and encodeValue
      // never receives null.
      if (value == null) {
        super.put(key, "");
      } else {
        super.put(key, value);
      }
      return this;
    }
  }
}
