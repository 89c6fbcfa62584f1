package com.lanrevo.mealplanner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.lanrevo.mealplanner.content.backend.BackendData;
import com.lanrevo.mealplanner.content.backend.bean.Country;
import com.lanrevo.mealplanner.content.local.bean.Child;
import com.lanrevo.mealplanner.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job J3: the country's advertisement under the screens, inside its date window only; a tap opens its url. */
@RunWith(RobolectricTestRunner.class)
public class AdvertisementJobTest {

	@Test
	public void shownInsideItsWindowHiddenOutside() throws InterruptedException {
		AppHost.server();
		AppHost host = new AppHost();
		JobSteps.refresh();
		JobSteps.child("Emma", 9, Child.Sex.FEMALE, Child.Feeding.NURSING);
		Country.Advertisement ad = BackendData.getData().getCountry().getAdvertisement();

		JobSteps.home(host);
		View banner = host.current.findViewById(R.id.advertisement);
		assertEquals(View.VISIBLE, banner.getVisibility());
		banner.performClick();
		Intent view = shadowOf(AppHost.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(ad.getUrl(), view.getDataString());

		String end = ad.getDateEnd();
		ad.setDateEnd("2021-01-01T00:00:00Z");
		try {
			JobSteps.home(host);
			assertEquals(View.GONE, host.current.findViewById(R.id.advertisement).getVisibility());
		} finally {
			ad.setDateEnd(end);
		}
	}
}
