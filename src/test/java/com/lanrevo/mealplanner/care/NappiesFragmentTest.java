package com.lanrevo.mealplanner.care;

import static org.junit.Assert.assertEquals;

import com.lanrevo.mealplanner.ChildWalk;
import com.lanrevo.mealplanner.content.local.NestleDAO;
import com.lanrevo.mealplanner.content.local.bean.Child;
import com.lanrevo.mealplanner.content.local.bean.Nappy;
import com.lanrevo.mealplanner.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NappiesFragmentTest extends ChildWalk {

	@Test
	public void enterStoresANappyForTheChild() {
		startHome(8, Child.Feeding.FORMULA);
		click("Nappy");
		click("Enter");
		click("Enter");

		assertEquals("2", text(R.id.quantity));
		assertEquals("2 nappies today", text(R.id.care_total_value_field));
		List<Nappy> nappies = NestleDAO.getNappies(child);
		assertEquals(2, nappies.size());
		assertEquals(-1, nappies.get(1).getBumpId());
	}
}
