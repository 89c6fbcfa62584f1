/*
 * Keeps the app's locally stored profile and children in step with a remote CID consumer profile.
 * Each of the four request methods wraps one Backend call in an AsyncTask: the call runs in
 * doInBackground, and onPostExecute turns a null response, a non-empty error string or a missing
 * payload into callback.onError, or else passes the payload to callback.onResult. Error strings
 * are reduced to a numeric code by taking their first run of digits.
 * updateLocalProfileFromCIDProfile copies a fetched profile into ProfilePreferences and NestleDAO,
 * and mapLocalProfileToCIDProfile fills a profile from them. Both use the same preference keys, so
 * a key renamed in one must be renamed in the other.
 */
package com.lanrevo.mealplanner.cid.backend;

import android.app.AlarmManager;
import android.os.AsyncTask;
import android.util.Log;

import com.fasterxml.jackson.databind.util.ISO8601DateFormat;
import com.lanrevo.mealplanner.NestleApplication;
import com.lanrevo.mealplanner.cid.backend.bean.CIDBaby;
import com.lanrevo.mealplanner.cid.backend.bean.CIDConsumer;
import com.lanrevo.mealplanner.cid.backend.bean.CIDConsumerApplication;
import com.lanrevo.mealplanner.cid.backend.bean.CIDConsumerService;
import com.lanrevo.mealplanner.cid.backend.callback.AuthenticateCallback;
import com.lanrevo.mealplanner.cid.backend.callback.GetLastUpdateTimeCallback;
import com.lanrevo.mealplanner.cid.backend.callback.GetProfileCallback;
import com.lanrevo.mealplanner.cid.backend.callback.UpdateElseCreateCallback;
import com.lanrevo.mealplanner.cid.backend.response.AuthenticateResponse;
import com.lanrevo.mealplanner.cid.backend.response.GetLastUpdateTimeResponse;
import com.lanrevo.mealplanner.cid.backend.response.GetProfileResponse;
import com.lanrevo.mealplanner.cid.backend.response.UpdateElseCreateResponse;
import com.lanrevo.mealplanner.content.backend.Backend;
import com.lanrevo.mealplanner.content.local.NestleDAO;
import com.lanrevo.mealplanner.content.local.ProfilePreferences;
import com.lanrevo.mealplanner.content.local.bean.Child;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Maps the local profile to and from the CID profile and runs the CID backend requests in AsyncTasks, reporting results through callbacks.
 */
public class CIDManager {

	
	/** LOGCAT TAG */
	private static final String TAG = "CIDManager";

	/** This store the singleton instance that will be always returned. */
	private static CIDManager sharedManager = null;

	public static final String ACTION_CID_PROFILE_DELETED = "Action.CIDProfile.Deleted";

	/**
	 * Lazily created singleton.
	 * 
	 * @return The CIDManager instance
	 */
	public static CIDManager getInstance() {

		// Created on the first call; every later call returns that same object.
		if (sharedManager == null)
			sharedManager = new CIDManager();

		return sharedManager;
	}

	/**
	 * Private so that instances can only come from getInstance.
	 */
	private CIDManager() {

	}

	/**
	 * Resolves the credentials to a CID id; the callback runs in onPostExecute, after the
	 * background request has finished.
	 */
	public void authenticate(final String email, final String password, final AuthenticateCallback callback) {

		AsyncTask<String, Void, AuthenticateResponse> authenticateAsyncTask = new AsyncTask<String, Void, AuthenticateResponse>() {

			@Override
			protected AuthenticateResponse doInBackground(String... params) {
				AuthenticateResponse response;
				try {
					Backend backend = Backend.getBackend(NestleApplication.getContext());
					// params[0] and params[1] follow the argument order of the execute(email,
					// password) call below.
					response = backend.authenticateRequest(params[0], params[1]);
				} catch (Exception e) {
					Log.d(TAG, "-- Authenticate : Exception error %s" + e.getMessage());
					// A null response tells onPostExecute that the request failed before any reply
					// was parsed.
					response = null;
				}
				return response;
			}

			protected void onPostExecute(AuthenticateResponse result) {

				// The error string is checked before the id, so a reply that has both is reported
				// as an error.
				if (result == null) {
					callback.onError(0, "CIDManager-- Authenticate : Unknown error");
				} else if (result.getError() != null && result.getError().length() > 0) {
					// The code comes from the digits in the message, and the whole message is
					// passed on as the description.
					int errorCode = computeCIDErrorCode(result.getError());
					String errorDescription = computeCIDErrorDescription(result.getError());
					callback.onError(errorCode, errorDescription);
				} else if (result.getCIDId() != null && result.getCIDId().length() > 0) {
					callback.onResult(result.getCIDId());
				} else {
					// Reached when the reply has neither an error nor a non-empty id.
					callback.onError(0, "CIDManager-- Authenticate : Unknown error");
				}
			};
		};
		authenticateAsyncTask.execute(email, password);
	}

	/**
	 * Carries both arguments through the AsyncTask, whose varargs accept only one parameter type.
	 */
	private static class UpdateElseCreateBundle {
		public String profileId;
		public CIDConsumer cidProfile;

		public UpdateElseCreateBundle(CIDConsumer profile, String id) {
			this.profileId = id;
			this.cidProfile = profile;
		}

	}

	/**
	 * Sends the profile under profileId and reports the CID id that the backend returns.
	 */
	public void updateElseCreate(CIDConsumer cidProfile, final String profileId, final UpdateElseCreateCallback callback) {

		AsyncTask<UpdateElseCreateBundle, Void, UpdateElseCreateResponse> updateElseCreateResponseAsyncTask = new AsyncTask<UpdateElseCreateBundle, Void, UpdateElseCreateResponse>() {

			@Override
			protected UpdateElseCreateResponse doInBackground(UpdateElseCreateBundle... params) {
				UpdateElseCreateResponse response = null;
				try {
					UpdateElseCreateBundle bundle = params[0];
					Backend backend = Backend.getBackend(NestleApplication.getContext());
					response = backend.updateElseCreateRequest(bundle.cidProfile, bundle.profileId);
				} catch (Exception e) {

				}
				// An exception leaves response null, which onPostExecute reports as code 0 with an
				// unknown-error message.
				return response;
			}

			protected void onPostExecute(UpdateElseCreateResponse result) {

				if (result == null) {
					callback.onError(0, "CIDManager-- UpdateElseCreate : Unknown error");
				} else if (result.getError() != null && result.getError().length() > 0) {
					int errorCode = computeCIDErrorCode(result.getError());
					String errorDescription = computeCIDErrorDescription(result.getError());
					callback.onError(errorCode, errorDescription);
				} else if (result.getCIDId() != null && result.getCIDId().length() > 0) {
					callback.onResult(result.getCIDId());
				} else {
					callback.onError(0, "CIDManager-- UpdateElseCreate : Unknown error");
				}
			};
		};
		updateElseCreateResponseAsyncTask.execute(new UpdateElseCreateBundle(cidProfile, profileId));
	}

	/**
	 * Fetches the remote last-update timestamp as a string and hands it to the callback as a Date.
	 */
	public void getLastUpdateTime(String profileId, final GetLastUpdateTimeCallback callback) {

		AsyncTask<String, Void, GetLastUpdateTimeResponse> getLastUpdateTimeAsyncTask = new AsyncTask<String, Void, GetLastUpdateTimeResponse>() {

			@Override
			protected GetLastUpdateTimeResponse doInBackground(String... params) {
				GetLastUpdateTimeResponse response;
				try {
					Backend backend = Backend.getBackend(NestleApplication.getContext());
					response = backend.getLastUpdateTimeRequest(params[0]);
				} catch (Exception e) {
					Log.e(TAG, "Exception : " + e.getLocalizedMessage());
					response = null;
				}
				return response;
			}

			protected void onPostExecute(GetLastUpdateTimeResponse result) {
				if (result == null) {
					callback.onError(0, "CIDManager-- GetLastUpdateTime : Unknown error");
				} else if (result.getError() != null && result.getError().length() > 0) {
					int errorCode = computeCIDErrorCode(result.getError());
					String errorDescription = computeCIDErrorDescription(result.getError());
					callback.onError(errorCode, errorDescription);
				} else if (result.getLastUpdateTime() != null) {

					ISO8601DateFormat formatter;
					// Jackson's ISO8601DateFormat parses ISO-8601 timestamp strings into
					// java.util.Date.
					formatter = new ISO8601DateFormat();

					try {
						Date finalDate;
						// A string that cannot be parsed gets its own error message, still with
						// code 0, instead of the generic unknown error.
						finalDate = formatter.parse(result.getLastUpdateTime());
						callback.onResult(finalDate);
					} catch (Exception e) {
						callback.onError(0, "CIDManager-- GetLastUpdateTime : Could not parse lastUpdateTime");
					}
				} else {
					callback.onError(0, "CIDManager-- GetLastUpdateTime : Unknown error");
				}
			};
		};
		getLastUpdateTimeAsyncTask.execute(profileId);
	}

	/**
	 * Fetches the full CIDConsumer for profileId; the same null, error and empty checks as the
	 * other requests apply.
	 */
	public void getProfile(final String profileId, final GetProfileCallback callback) {
		AsyncTask<String, Void, GetProfileResponse> getProfileResponseAsyncTask = new AsyncTask<String, Void, GetProfileResponse>() {

			@Override
			protected GetProfileResponse doInBackground(String... params) {
				GetProfileResponse response = null;
				try {
					Backend backend = Backend.getBackend(NestleApplication.getContext());
					response = backend.getProfileRequest(params[0]);
				} catch (Exception e) {

				}
				return response;
			}

			protected void onPostExecute(GetProfileResponse result) {

				if (result == null) {
					callback.onError(0, "CIDManager-- GetProfile : Unknown error");
				} else if (result.getError() != null && result.getError().length() > 0) {
					int errorCode = computeCIDErrorCode(result.getError());
					String errorDescription = computeCIDErrorDescription(result.getError());
					callback.onError(errorCode, errorDescription);
				} else if (result.getConsumer() != null) {
					callback.onResult(result.getConsumer());
				} else {
					callback.onError(0, "CIDManager-- GetProfile : Unknown error");
				}
			};
		};
		getProfileResponseAsyncTask.execute(profileId);
	}

	/**
	 * Extract error code from error description where usually first numbers are the error code.
	 * 
	 * @param errorDescription
	 *            Description to parse, which will return first found group of digits
	 * @return parsed integer
	 */
	private int computeCIDErrorCode(String errorDescription) {

		// Returns 0 when the text has no digits. Example: "ERR 12a34" appends '1' and '2', stops
		// at 'a' and returns 12. A run of digits too long for an int makes Integer.parseInt throw
		// NumberFormatException, and nothing in this method catches it.
		int result = 0;

		StringBuilder builder = new StringBuilder();
		boolean foundFirstNumber = false;

		for (int i = 0; i < errorDescription.length(); ++i) {

			char c = errorDescription.charAt(i);

			if (c >= '0' && c <= '9') {
				builder.append(c);
				foundFirstNumber = true;
			} else if (foundFirstNumber) {
				break;
			}
		}

		if (builder.length() > 0)
			result = Integer.parseInt(builder.toString());

		return result;
	}

	/**
	 * Returns the text unchanged, so the callback receives the full raw error string.
	 */
	private String computeCIDErrorDescription(String errorDescription) {

		return errorDescription;
	}

	/**
	 * Each string field is passed to updateString exactly as the profile returns it, so any null
	 * values reach the preferences unchanged.
	 */
	public void updateLocalProfileFromCIDProfile(CIDConsumer cidProfile) {

		final ProfilePreferences prefs = ProfilePreferences.getPreferences(NestleApplication.getContext());

		String dataString;

		// Copy address information

		dataString = cidProfile.getAddressCountryCode();
		prefs.updateString(dataString, "address_country_code");

		dataString = cidProfile.getAddressLine1();
		prefs.updateString(dataString, "address_1");

		dataString = cidProfile.getAddressLine2();
		prefs.updateString(dataString, "address_2");

		dataString = cidProfile.getAddressLine3();
		prefs.updateString(dataString, "address_3");

		dataString = cidProfile.getCity();
		prefs.updateString(dataString, "city");

		// Copy basic information

		dataString = cidProfile.getEmail();
		prefs.updateString(dataString, "email");

		dataString = cidProfile.getFirstName();
		prefs.updateString(dataString, "first_name");

		dataString = cidProfile.getLastName();
		prefs.updateString(dataString, "last_name");

		dataString = cidProfile.getPhoneNum();
		prefs.updateString(dataString, "phone_number");

		// Copy title and zip code

		dataString = cidProfile.getTitle();
		prefs.updateString(dataString, "civility");

		dataString = cidProfile.getZipCode();
		prefs.updateString(dataString, "zipcode");

		List<CIDBaby> babies = cidProfile.getBabies();

		// Youngest babies first
		if (babies != null && babies.size() > 0)
			Collections.sort(babies, new Comparator<CIDBaby>() {
				@Override
				public int compare(CIDBaby lhs, CIDBaby rhs) {
					// Comparing rhs to lhs sorts by birth date in descending order, so the latest
					// birth date, the youngest baby, comes first. A baby with a null birth date
					// would throw here.
					return rhs.getBirthDate().compareTo(lhs.getBirthDate());
				}
			});

		if (babies != null && babies.size() > 0) {

			// Add babies not yet in the app, one per pass, until two children are stored
			while (NestleDAO.getChildrenCount() < 2) {

				// Records whether this pass stored a baby. Each pass scans again from the youngest
				// baby, so babies are imported in age order.
				boolean childFound = false;

				for (CIDBaby baby : babies) {

					boolean childAlreadyExists = false;

					// Children are reloaded for each baby, so a child added in an earlier pass
					// counts as existing.
					List<Child> children = NestleDAO.getChildren();

					for (Child existingChild : children) {

						// UUIDs are compared as strings without regard to case. A null baby uuid
						// never matches, and the check below then excludes it.
						if (existingChild.getUuid().toString().equalsIgnoreCase(baby.getUuid())) {
							childAlreadyExists = true;
							break;
						}
					}

					// A baby without a uuid cannot be linked to a child, so it is not imported.
					if (!childAlreadyExists && baby.getUuid() != null) {

						Child child = new Child();
						// UUID.fromString throws IllegalArgumentException if the baby's uuid
						// string is not in UUID form.
						child.setUuid(UUID.fromString(baby.getUuid()));
						child.setBirthDate(baby.getBirthDate().getTime());
						child.setName(baby.getFirstName());
						// true maps to MALE, the same meaning mapLocalProfileToCIDProfile gives
						// true.
						child.setSex(baby.isGender() ? Child.Sex.MALE : Child.Sex.FEMALE);

						// A feeding id outside these three cases leaves the feeding the new Child
						// already has.
						switch (baby.getFeedingId()) {
						case CIDFeedingBottle:
							child.setFeeding(Child.Feeding.FORMULA);
							break;
						case CIDFeedingBreast:
							child.setFeeding(Child.Feeding.NURSING);
							break;
						case CIDFeedingMixed:
							child.setFeeding(Child.Feeding.MIXED);
							break;
						}

						// An invalid child is not stored, and the scan moves on to the next baby
						// in the same pass.
						if (child.isValid()) {
							NestleDAO.addChild(child);
							childFound = true;
							break;
						}
					}

				}

				// A pass that stores nothing leaves the count unchanged. Without this break the
				// while loop would repeat forever below two children. Example: three new babies
				// and no children give two passes, the youngest first, and the loop ends at two.
				if (!childFound)
					break;
			}

		}

		// Copy opt-in information

		List<CIDConsumerService> consumerServices = cidProfile.getConsumerServices() == null
				? Collections.<CIDConsumerService>emptyList() : cidProfile.getConsumerServices();

		// A profile without services copies no opt-in. Services not listed below, such as general
		// conditions, are ignored.
		for (CIDConsumerService service : consumerServices) {

			// The accepted flag overwrites the local opt-in for each matching service.
			boolean isOptIn = service.isAccepted();

			switch (service.getServiceId()) {

			case CIDServicePostalMail:
				prefs.updateBoolean(isOptIn, "optin_postal");
				break;

			case CIDServicePhone:
				// The phone service is stored under the sms key, the same key that
				// mapLocalProfileToCIDProfile reads back for CIDServicePhone.
				prefs.updateBoolean(isOptIn, "optin_sms");
				break;

			case CIDServiceEmail:
				prefs.updateBoolean(isOptIn, "optin_email");
				break;

			}
		}

	}

	/**
	 * Copies the local profile, children and opt-ins into the given CID profile.
	 * 
	 * @param cidProfile
	 */
	public void mapLocalProfileToCIDProfile(CIDConsumer cidProfile) {

		// Overwrites the profile's contact fields from the preferences, and adds or updates
		// entries in its lists without removing any.
		final ProfilePreferences prefs = ProfilePreferences.getPreferences(NestleApplication.getContext());

		String dataString;

		// Copy address information

		dataString = prefs.getString("address_country_code");
		cidProfile.setAddressCountryCode(dataString);

		dataString = prefs.getString("address_1");
		cidProfile.setAddressLine1(dataString);

		dataString = prefs.getString("address_2");
		cidProfile.setAddressLine2(dataString);

		dataString = prefs.getString("address_3");
		cidProfile.setAddressLine3(dataString);

		dataString = prefs.getString("city");
		cidProfile.setCity(dataString);

		// Copy basic information

		dataString = prefs.getString("email");
		cidProfile.setEmail(dataString);

		dataString = prefs.getString("first_name");
		cidProfile.setFirstName(dataString);

		dataString = prefs.getString("last_name");
		cidProfile.setLastName(dataString);

		// Copy last local update time

		Date currDate = prefs.getLastLocallyUpdate();
		// The date is the local last-change time stored in the preferences.
		cidProfile.setLastUpdate(currDate);

		// Copy phone number

		dataString = prefs.getString("phone_number");
		cidProfile.setPhoneNum(dataString);

		// Copy preferred locale

		cidProfile.setPreferredLocale(NestleApplication.getContext().getResources().getConfiguration().locale.toString());

		// Copy title and zip code

		dataString = prefs.getString("civility");
		cidProfile.setTitle(dataString);

		dataString = prefs.getString("zipcode");
		cidProfile.setZipCode(dataString);

		// Add this app's consumer application if it's missing

		CIDConsumerApplication app = cidProfile.findConsumerApplication(CIDConsumerApplication.CIDChannelId.CIDChannelMobileAppMINNestleBebeAndroid);

		// The application entry is created only once, so an existing entry keeps its start date.
		if (app == null) {
			app = new CIDConsumerApplication();
			app.setChannelId(CIDConsumerApplication.CIDChannelId.CIDChannelMobileAppMINNestleBebeAndroid);
			app.setStartDate(new Date());
			app.setEndDate(null);

			if (cidProfile.getConsumerApplications() == null)
				cidProfile.setConsumerApplications(new ArrayList<CIDConsumerApplication>());

			cidProfile.getConsumerApplications().add(app);
		}

		// Make sure the babies list exists

		if (cidProfile.getBabies() == null)
			cidProfile.setBabies(new ArrayList<CIDBaby>());

		List<Child> children = NestleDAO.getChildren(2);

		// Invalid children are skipped. Babies already in the profile that have no local
		// counterpart are kept as they are.
		for (Child child : children) {

			if (!child.isValid())
				continue;

			// A baby with the same uuid is updated in place; otherwise a new baby is appended to
			// the profile's list.
			CIDBaby baby = cidProfile.findBaby(child.getUuid().toString());

			if (baby == null) {
				baby = new CIDBaby();
				cidProfile.getBabies().add(baby);
			}

			baby.setUuid(child.getUuid().toString());
			// 12 * AlarmManager.INTERVAL_HOUR is 12 * 3,600,000 = 43,200,000 ms added to the
			// stored birth time.
			baby.setBirthDate(new Date(child.getBirthDate().getTime() + 12 * AlarmManager.INTERVAL_HOUR)); // birth date shifted by 12 hours
			baby.setFirstName(child.getName());

			switch (child.getSex()) {

			// UNKNOWN is sent as male (true), and the import maps true back to MALE.
			case MALE:
			case UNKNOWN:
				baby.setGender(true);
				break;

			case FEMALE:
				baby.setGender(false);
				break;
			}

			switch (child.getFeeding()) {

			// UNKNOWN feeding is sent as breast feeding, the same as NURSING.
			case UNKNOWN:
			case NURSING:
				baby.setFeedingId(CIDBaby.CIDFeedingId.CIDFeedingBreast);
				break;

			case MIXED:
				baby.setFeedingId(CIDBaby.CIDFeedingId.CIDFeedingMixed);
				break;

			case FORMULA:
				baby.setFeedingId(CIDBaby.CIDFeedingId.CIDFeedingBottle);
				break;
			}
		}

		// Preset consumer services; general conditions are accepted once at least one child exists

		CIDConsumerService.CIDServiceId[] servicesId = new CIDConsumerService.CIDServiceId[] {

				CIDConsumerService.CIDServiceId.CIDServiceGeneralConditionsNestleBaby,

				CIDConsumerService.CIDServiceId.CIDServiceEmail, CIDConsumerService.CIDServiceId.CIDServicePhone, CIDConsumerService.CIDServiceId.CIDServicePostalMail

		};

		// Runs parallel to servicesId, so entry i is the acceptance value for servicesId[i];
		// reordering one array means reordering the other. General conditions count as accepted
		// only when at least one child is stored.
		boolean[] servicesDefaultOptIn = new boolean[] {

				NestleDAO.getChildrenCount() > 0, prefs.getBoolean("optin_email"), prefs.getBoolean("optin_sms"), prefs.getBoolean("optin_postal")

		};

		// We make sure all above services are set up in the profile

		for (int i = 0; i < servicesId.length; ++i) {

			CIDConsumerService.CIDServiceId serviceId = servicesId[i];
			CIDConsumerService service = cidProfile.findConsumerService(serviceId);

			// A missing service is created under this app's channel id and appended, and the list
			// is created first if the profile has none.
			if (service == null) {
				service = new CIDConsumerService();
				service.setApplicationId(CIDConsumerApplication.CIDChannelId.CIDChannelMobileAppMINNestleBebeAndroid);
				service.setServiceId(serviceId);

				if (cidProfile.getConsumerServices() == null)
					cidProfile.setConsumerServices(new ArrayList<CIDConsumerService>());

				cidProfile.getConsumerServices().add(service);
			}

			// Acceptance is set for all four services, including ones that already existed, so
			// local values replace remote ones.
			service.setAccepted(servicesDefaultOptIn[i]);
		}

	}

}
