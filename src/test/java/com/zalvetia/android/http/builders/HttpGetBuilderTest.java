/*
 * These tests check HttpGetBuilder's fluent chain. Path segments are joined under the base URI,
 * and parameters are percent-encoded in call order. A null value passed with false as the third
 * argument is left out, while the two-argument form sends it as "null". reset() drops the
 * parameters and URI but keeps the paths and headers.
 */
package com.zalvetia.android.http.builders;

import static org.junit.Assert.assertEquals;

import org.apache.http.client.methods.HttpGet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The query building that every backend call goes through. */
@RunWith(RobolectricTestRunner.class)
public class HttpGetBuilderTest {

	@Test
	public void buildsPathQueryAndHeaders() {
		// page is 2 and kept; since is null with false, so it is omitted; "a b&c" is encoded.
		HttpGet get = new HttpGetBuilder().uri("https://localhost:18443/").header("Accept-Language", "en")
				.path("api").path("recipes").param("page", 2, false).param("since", null, false)
				.param("q", "a b&c").build();
		// The space becomes %20 rather than "+", and the "&" becomes %26, so it cannot split the
		// query.
		assertEquals("https://localhost:18443/api/recipes?page=2&q=a%20b%26c", get.getURI().toString());
		assertEquals("en", get.getFirstHeader("Accept-Language").getValue());
	}

	@Test
	public void requiredNullIsSentAndResetKeepsPathsAndHeaders() {
		HttpGetBuilder builder = new HttpGetBuilder().uri("https://localhost:18443/").path("api").header("X", "1")
				.param("lat", null);
		// The two-argument param sends a null value as the literal "null".
		assertEquals("https://localhost:18443/api?lat=null", builder.build().getURI().toString());
		// After reset the URI is set again; the query is gone, but the "api" path and the header
		// remain.
		HttpGet again = builder.reset().uri("https://localhost:18443/").build();
		assertEquals("https://localhost:18443/api", again.getURI().toString());
		// The header appears once, so reset does not duplicate headers.
		assertEquals(1, again.getHeaders("X").length);
	}
}
