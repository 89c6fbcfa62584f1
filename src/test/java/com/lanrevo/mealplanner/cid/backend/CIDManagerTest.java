/*
 * Checks CIDManager in two ways: the error code that each of four server calls reports through its
 * callback, and the mapping between a consumer profile and the local profile in both directions.
 * Each test builds an AppHost before it uses the shared CIDManager.getInstance(). The read helper
 * turns single-quoted JSON into a CIDConsumer. In the first test every asynchronous call is
 * followed by AppHost.settle(), so its callback has run before the next call starts and the
 * recorded codes follow the order of the calls.
 */
package com.lanrevo.mealplanner.cid.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanrevo.mealplanner.AppHost;
import com.lanrevo.mealplanner.cid.backend.bean.CIDBaby;
import com.lanrevo.mealplanner.cid.backend.bean.CIDConsumer;
import com.lanrevo.mealplanner.cid.backend.bean.CIDConsumerService.CIDServiceId;
import com.lanrevo.mealplanner.cid.backend.callback.AuthenticateCallback;
import com.lanrevo.mealplanner.cid.backend.callback.GetProfileCallback;
import com.lanrevo.mealplanner.cid.backend.callback.UpdateElseCreateCallback;
import com.lanrevo.mealplanner.content.local.NestleDAO;
import com.lanrevo.mealplanner.content.local.ProfilePreferences;
import com.lanrevo.mealplanner.content.local.bean.Child;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the sign-in jobs rest on: the server's error codes and the profile mapping both ways. */
@RunWith(RobolectricTestRunner.class)
public class CIDManagerTest {

	/**
	 * Holds error codes in the order they arrive. It is shared by profileError and the anonymous
	 * callbacks, so the final assertion checks the order of the codes as well as their values.
	 */
	private final List<Integer> codes = new ArrayList<Integer>();

	/**
	 * Used for both getProfile calls. Results are ignored and only error codes are recorded.
	 */
	private final GetProfileCallback profileError = new GetProfileCallback() {
		@Override
		public void onResult(CIDConsumer profile) {
		}

		@Override
		public void onError(int errorCode, String errorLabel) {
			codes.add(errorCode);
		}
	};

	/**
	 * Swapping quotes lets the tests write JSON inside Java strings without escapes. Unknown
	 * properties are not fatal, so a profile with only a few fields still parses.
	 */
	private static CIDConsumer read(String json) throws Exception {
		return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
				.readValue(json.replace('\'', '"'), CIDConsumer.class);
	}

	@Test
	public void theServersErrorsReachTheCallersAsTheirLeadingCode() throws Exception {
		new AppHost();
		CIDManager manager = CIDManager.getInstance();
		manager.authenticate("lucie.petit@example.com", "secret", new AuthenticateCallback() {
			@Override
			public void onResult(String userId) {
			}

			@Override
			public void onError(int errorCode, String errorLabel) {
				codes.add(errorCode);
			}
		});
		// Settling here records the authenticate error before getProfile runs, which keeps the
		// list in call order.
		AppHost.settle();
		manager.getProfile("cid-nobody", profileError);
		AppHost.settle();
		manager.getProfile("cid-paul", profileError);
		AppHost.settle();
		// The consumer carries only an email address, and the second argument is null.
		manager.updateElseCreate(read("{'email_address': 'lucie.petit@example.com'}"), null, new UpdateElseCreateCallback() {
			@Override
			public void onResult(String userID) {
			}

			@Override
			public void onError(int errorCode, String errorLabel) {
				codes.add(errorCode);
			}
		});
		AppHost.settle();
		// Each code is paired with its call in order: authenticate gives 101, the two getProfile
		// calls give 201 and 303, and updateElseCreate gives 302.
		assertEquals(Arrays.asList(101, 201, 303, 302), codes);
	}

	@Test
	public void aCidProfileGivesTheParentFieldsOptInsAndTheTwoYoungestBabies() throws Exception {
		new AppHost();
		// Three babies come in, and only the two with the latest birth dates are stored, youngest
		// first; the oldest is dropped. One consumer service is accepted and the other carries a
		// revocation date. The assertions expect email on and SMS off.
		CIDManager.getInstance().updateLocalProfileFromCIDProfile(read("{'firstname': 'Claire', 'zipcode': '69003',"
				+ " 'babies': ["
				+ " {'baby_id': '0b6c2a4e-3f51-4d8e-9a7b-1c2d3e4f5a61', 'firstname': 'Ana', 'birthdate': '2023-01-10T12:00:00Z', 'gender': false, 'feeding_id': 1},"
				+ " {'baby_id': '7d1e9f20-5a3b-4c6d-8e9f-a0b1c2d3e4f5', 'firstname': 'Ben', 'birthdate': '2025-03-10T12:00:00Z', 'gender': true, 'feeding_id': 2},"
				+ " {'baby_id': '3c2b1a09-8f7e-4d6c-9b5a-0f1e2d3c4b5a', 'firstname': 'Cleo', 'birthdate': '2024-05-10T12:00:00Z', 'gender': false, 'feeding_id': 3}],"
				+ " 'consumer_services': ["
				+ " {'service_id': 2, 'application_id': 1, 'acceptance_date': '2024-05-01T10:00:00Z'},"
				+ " {'service_id': 6, 'application_id': 1, 'acceptance_date': '2024-05-01T10:00:00Z', 'revocation_date': '2024-06-01T10:00:00Z'}]}"));

		ProfilePreferences preferences = ProfilePreferences.getPreferences(AppHost.app());
		assertEquals("Claire", preferences.getString("first_name"));
		assertEquals("69003", preferences.getString("zipcode"));
		assertTrue(preferences.getBoolean("optin_email"));
		assertFalse(preferences.getBoolean("optin_sms"));
		// The assertions show gender true maps to MALE, feeding_id 2 to FORMULA and feeding_id 3
		// to MIXED.
		List<Child> children = NestleDAO.getChildren();
		assertEquals(2, children.size());
		assertEquals("Ben", children.get(0).getName());
		assertEquals(Child.Sex.MALE, children.get(0).getSex());
		assertEquals(Child.Feeding.FORMULA, children.get(0).getFeeding());
		// The birth date is compared as epoch milliseconds, so the ISO instant must survive import
		// without any shift.
		assertEquals(Instant.parse("2025-03-10T12:00:00Z").toEpochMilli(), children.get(0).getBirthDate().getTime());
		assertEquals("Cleo", children.get(1).getName());
		assertEquals(Child.Feeding.MIXED, children.get(1).getFeeding());
	}

	@Test
	public void theLocalProfileUpdatesItsCidBabyBornTwelveHoursLaterAndItsServices() throws Exception {
		new AppHost();
		ProfilePreferences preferences = ProfilePreferences.getPreferences(AppHost.app());
		preferences.updateString("Nina", "first_name");
		preferences.updateBoolean(true, "optin_email");
		// The profile's single child gets a known birth time in epoch milliseconds. Its UUID, in
		// upper case, becomes the CID baby's id below, so the mapping updates that baby instead of
		// adding one.
		Child lea = AppHost.child("Lea", 1746057600000L, Child.Sex.FEMALE, Child.Feeding.NURSING);
		CIDConsumer consumer = read("{'firstname': 'Old', 'babies': [{'baby_id': '" + lea.getUuid().toString().toUpperCase()
				+ "', 'firstname': 'Lena', 'birthdate': '2020-01-01T12:00:00Z', 'gender': true, 'feeding_id': 2}]}");

		CIDManager.getInstance().mapLocalProfileToCIDProfile(consumer);
		// Mapping a second time must leave the same result: one baby and one consumer application,
		// with no duplicates.
		CIDManager.getInstance().mapLocalProfileToCIDProfile(consumer);

		assertEquals("Nina", consumer.getFirstName());
		assertEquals(1, consumer.getBabies().size());
		CIDBaby baby = consumer.getBabies().get(0);
		assertEquals("Lea", baby.getFirstName());
		// The baby is sent 12 hours after the local birth time (43,200,000 ms), so 1746057600000
		// becomes 1746100800000.
		assertEquals(1746057600000L + 12 * 3600000L, baby.getBirthDate().getTime());
		// FEMALE is sent as gender false, and NURSING as CIDFeedingBreast.
		assertFalse(baby.isGender());
		assertEquals(CIDBaby.CIDFeedingId.CIDFeedingBreast, baby.getFeedingId());
		assertEquals(1, consumer.getConsumerApplications().size());
		// Accepted services carry an acceptance date; general conditions count as accepted once a child is stored.
		assertNotNull(consumer.findConsumerService(CIDServiceId.CIDServiceGeneralConditionsNestleBaby).getAcceptanceDate());
		assertNotNull(consumer.findConsumerService(CIDServiceId.CIDServiceEmail).getAcceptanceDate());
		// The phone service is present but has no acceptance date, because the SMS opt-in was
		// never set locally.
		assertNull(consumer.findConsumerService(CIDServiceId.CIDServicePhone).getAcceptanceDate());
	}

	@Test
	public void aProfileWithABabyWithoutIdAndNoServicesIsImportedAndSentBack() throws Exception {
		new AppHost();
		// The first baby has no baby_id, and the second has a lower-case id.
		CIDConsumer consumer = read("{'firstname': 'Claire', 'babies': ["
				+ " {'firstname': 'Emma', 'birthdate': '2026-07-20T00:00:00Z', 'gender': false, 'feeding_id': 2},"
				+ " {'baby_id': '7d1e9f20-5a3b-4c6d-8e9f-a0b1c2d3e4f5', 'firstname': 'Louis', 'birthdate': '2025-10-05T00:00:00Z', 'gender': true, 'feeding_id': 3}]}");

		CIDManager.getInstance().updateLocalProfileFromCIDProfile(consumer);
		assertEquals("Claire", ProfilePreferences.getPreferences(AppHost.app()).getString("first_name"));
		// Only the baby with an id is stored, even though the id-less one was born later and would
		// otherwise come first.
		assertEquals(1, NestleDAO.getChildrenCount());
		assertEquals("Louis", NestleDAO.getChildren().get(0).getName());

		// Mapping back keeps the id-less baby at the head of the list and updates the baby with
		// the id, giving two babies.
		CIDManager.getInstance().mapLocalProfileToCIDProfile(consumer);
		assertEquals(2, consumer.getBabies().size());
		assertEquals("Emma", consumer.getBabies().get(0).getFirstName());
		// The lookup uses the id in upper case. That baby's feeding_id 3 becomes MIXED locally and
		// is sent back as CIDFeedingMixed.
		assertEquals(CIDBaby.CIDFeedingId.CIDFeedingMixed, consumer.findBaby("7D1E9F20-5A3B-4C6D-8E9F-A0B1C2D3E4F5").getFeedingId());
	}
}
