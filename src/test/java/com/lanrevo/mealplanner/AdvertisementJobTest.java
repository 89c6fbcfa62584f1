/*
 * Starts the app against the stub server with a child stored, then checks the home screen's
 * advertisement banner for the loaded country: visible and opening its url, then gone once its end
 * date is past.
 */
package com.lanrevo.mealplanner;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.lanrevo.mealplanner.content.backend.BackendData;
import com.lanrevo.mealplanner.content.backend.bean.Country;
import com.lanrevo.mealplanner.content.local.bean.Child;
import com.lanrevo.mealplanner.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The country's advertisement under the screens, inside its date window only; a tap opens its url. */
@RunWith(RobolectricTestRunner.class)
public class AdvertisementJobTest {

	@Test
	public void shownInsideItsWindowHiddenOutside() {
		AppHost host = AppHost.refreshed();
		AppHost.child("Emma", AppHost.ago(9, 3), Child.Sex.FEMALE, Child.Feeding.NURSING);
		Country.Advertisement ad = BackendData.getData().getCountry().getAdvertisement();

		host.home();
		View banner = host.current.findViewById(R.id.advertisement);
		assertEquals(View.VISIBLE, banner.getVisibility());
		// performClick is called directly, not through host.click, so the started intent stays
		// queued for sent().
		banner.performClick();
		Intent view = AppHost.sent();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(ad.getUrl(), view.getDataString());

		// An end date in the past on the loaded object closes the window; the new home screen must
		// then hide the banner as GONE.
		ad.setDateEnd("2021-01-01T00:00:00Z");
		host.home();
		assertEquals(View.GONE, host.current.findViewById(R.id.advertisement).getVisibility());
	}
}
