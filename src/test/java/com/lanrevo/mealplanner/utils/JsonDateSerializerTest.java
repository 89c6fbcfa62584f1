package com.lanrevo.mealplanner.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanrevo.mealplanner.cid.backend.bean.CIDBaby;
import com.lanrevo.mealplanner.cid.backend.bean.CIDConsumer;
import com.lanrevo.mealplanner.cid.backend.response.GetProfileResponse;

import org.junit.Test;

import java.util.Collections;
import java.util.Date;

/** The CID beans' date format: written as ISO 8601 in UTC, read back from it and from an offset form with milliseconds. */
public class JsonDateSerializerTest {

	// 2014-03-01T12:00:00Z
	private static final Date NOON = new Date(1393675200000L);

	@Test
	public void profileDatesGoOutAsIsoUtcAndComeBack() throws Exception {
		// The mapper as Backend sets it up.
		ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		CIDConsumer consumer = new CIDConsumer();
		consumer.setLastUpdate(NOON);
		CIDBaby baby = new CIDBaby();
		baby.setBirthDate(NOON);
		consumer.setBabies(Collections.singletonList(baby));

		String sent = mapper.writeValueAsString(consumer);
		assertTrue(sent, sent.contains("\"LAST_UPDATE\":\"2014-03-01T12:00:00Z\""));
		assertTrue(sent, sent.contains("\"BIRTHDATE\":\"2014-03-01T12:00:00Z\""));

		// The server hands the profile back with lower-case keys.
		String back = "{\"error\":null,\"consumer\":" + sent.replace("LAST_UPDATE", "last_update")
				.replace("BIRTHDATE", "birthdate").replace("Babies", "babies") + "}";
		CIDConsumer read = mapper.readValue(back, GetProfileResponse.class).getConsumer();
		assertEquals(NOON, read.getLastUpdate());
		assertEquals(NOON, read.getBabies().get(0).getBirthDate());

		read = mapper.readValue("{\"last_update\":\"2014-03-01T13:00:00.000+01:00\"}", CIDConsumer.class);
		assertEquals(NOON, read.getLastUpdate());
	}
}
