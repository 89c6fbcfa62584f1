package com.lanrevo.mealplanner.growing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.lanrevo.mealplanner.AppHost;
import com.lanrevo.mealplanner.ChildWalk;
import com.lanrevo.mealplanner.content.backend.BackendData;
import com.lanrevo.mealplanner.content.local.bean.Child;
import com.lanrevo.mealplanner.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DNRFragmentTest extends ChildWalk {

	@Test
	public void foodRowsOpenTheirRecommendation() {
		startHome(8, Child.Feeding.MIXED);
		menu(R.id.growing_strong_menu_item);
		click("Daily nutrition recommendations");
		assertNotNull(find("Vegetables"));
		assertNotNull(find("Meat and fish"));
		click("Milk");

		assertTrue(host.fragment() instanceof DNRInfoFragment);
		assertEquals("Milk", text(R.id.title));
		assertEquals(BackendData.getData().getCountry().getCmsBadText(), text(R.id.caution));
		assertEquals("Follow-on milk, about 500 ml a day.", text(R.id.text));
	}

	@Test
	public void newbornOnFormulaGetsTheBottleTableAndANoticeThatBackCloses() {
		startHome(2, Child.Feeding.FORMULA);
		menu(R.id.growing_strong_menu_item);
		click("Daily nutrition recommendations");
		assertNotNull(find("6 to 7 bottles of 90 ml"));
		assertNotNull(find("Months 3 to 4"));
		host.pass(200);
		assertNotNull(find(BackendData.getData().getCountry().getCmsBadText()));
		assertEquals("Important notice", text(R.id.action_bar_title));

		host.current.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppHost.idle(0);
		assertTrue(host.fragment() instanceof DNRFragment);
		assertEquals("Daily nutrition recommendations", text(R.id.action_bar_title));
		host.pass(500);
		assertNull(find(BackendData.getData().getCountry().getCmsBadText()));
	}
}
