/*
 * The test dumps a POST with no entity and a 204 response with no entity into a temporary
 * directory under exchange id "1". It checks that the returned response keeps its status. It also
 * checks that header files named "<id>-request-header" and "<id>-response-header" exist.
 */
package com.zalvetia.android.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The sniffer's dump of an exchange, as HttpEngine writes it when a sniffer directory is set. */
@RunWith(RobolectricTestRunner.class)
public class HttpEngineUtilsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void messagesWithoutABodyAreDumped() throws Exception {
		File dir = folder.getRoot();
		// The HttpPost has no entity, so only its headers can be dumped.
		HttpEngineUtils.dumpHttpRequest("1", new HttpPost("https://localhost:18443/api/cid/authenticate"), dir);
		// The response is returned after dumping, and callers keep using it.
		HttpResponse response = HttpEngineUtils.dumpHttpResponse("1", new BasicHttpResponse(HttpVersion.HTTP_1_1, 204, "No Content"), dir);

		assertEquals(204, response.getStatusLine().getStatusCode());
		assertTrue(new File(dir, "1-request-header").exists());
		assertTrue(new File(dir, "1-response-header").exists());
	}
}
