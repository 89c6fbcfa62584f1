/*
 * Tests the nappy screen. Each Enter stores a nappy for the child. A photo picked before Enter is
 * stored as a bump linked to that nappy, and opening it from the history reuses that same bump.
 */
package com.lanrevo.mealplanner.care;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanrevo.mealplanner.AppHost;
import com.lanrevo.mealplanner.content.local.NestleDAO;
import com.lanrevo.mealplanner.content.local.bean.Bump;
import com.lanrevo.mealplanner.content.local.bean.Child;
import com.lanrevo.mealplanner.content.local.bean.Nappy;
import com.lanrevo.mealplanner.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NappiesFragmentTest {

	@Test
	public void enterStoresANappyForTheChild() {
		AppHost host = AppHost.home(8, 0, Child.Feeding.FORMULA);
		host.click("Nappy");
		host.click("Enter");
		host.click("Enter");

		assertEquals("2", host.text(R.id.quantity));
		assertEquals("2 nappies today", host.text(R.id.care_total_value_field));
		List<Nappy> nappies = NestleDAO.getNappies(host.child);
		assertEquals(2, nappies.size());
		// A bump id of -1 marks a nappy without a photo.
		assertEquals(-1, nappies.get(1).getBumpId());
	}

	@Test
	public void aPhotoIsStoredWithTheNextNappyAndOpensFromTheHistory() throws Exception {
		AppHost host = AppHost.home(8, 0, Child.Feeding.FORMULA);
		host.click("Nappy");
		BumpEditFragmentTest.photo(host, "nappy.jpg");
		host.click("Enter");
		host.click("Enter");

		List<Nappy> nappies = NestleDAO.getNappies(host.child);
		// Only the first Enter takes the photo; the second nappy is stored without one.
		assertEquals(-1, nappies.get(1).getBumpId());
		Bump photo = NestleDAO.getBump(nappies.get(0).getBumpId());
		assertTrue(new File(photo.getPicturePath()).isFile());

		host.click("History");
		host.layout();
		// Opening the photo from the history and confirming with OK still leaves one bump with the
		// same id.
		host.click("Open");
		host.click("OK");
		List<Bump> bumps = NestleDAO.getBumps(host.child);
		assertEquals(1, bumps.size());
		assertEquals(photo.getId(), bumps.get(0).getId());
	}
}
