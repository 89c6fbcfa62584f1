package com.lanrevo.mealplanner.care;

import static org.junit.Assert.assertEquals;

import com.lanrevo.mealplanner.AppHost;
import com.lanrevo.mealplanner.content.local.NestleDAO;
import com.lanrevo.mealplanner.content.local.bean.Child;
import com.lanrevo.mealplanner.content.local.bean.Nappy;
import com.lanrevo.mealplanner.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
		assertEquals(-1, nappies.get(1).getBumpId());
	}
}
