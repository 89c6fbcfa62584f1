/*
 * Walks the first-use path from launch: leave the sign-in promo, confirm the dialog that follows,
 * and land on the terms screen, whose text must equal the loaded country's privacy text; OK there
 * opens the child profile form.
 */
package com.lanrevo.mealplanner.home;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.widget.TextView;

import com.lanrevo.mealplanner.AppHost;
import com.lanrevo.mealplanner.content.backend.BackendData;
import com.lanrevo.mealplanner.library.R;
import com.lanrevo.mealplanner.profile.child.ChildProfileFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** From the start, a first user skips the sign-in, reads the country's privacy text and goes on to the first child. */
@RunWith(RobolectricTestRunner.class)
public class TermsJobTest {

	@Test
	public void termsShowThePrivacyTextAndOkOpensTheFirstChild() {
		AppHost host = new AppHost();
		host.launch();
		host.current.findViewById(R.id.cid_promo_exit_button).performClick();
		// The promo's exit shows a dialog; its positive answer is what leads on to the terms
		// screen.
		host.answer(AlertDialog.BUTTON_POSITIVE);

		assertEquals(TermsConditionsFragment.class, host.fragment().getClass());
		assertEquals(BackendData.getData().getCountry().getPrivacyText(),
				((TextView) host.current.findViewById(R.id.text)).getText().toString());
		// OK is clicked through the host so the resulting fragment change has run before the
		// check.
		host.click(host.current.findViewById(R.id.button_ok));
		assertEquals(ChildProfileFragment.class, host.fragment().getClass());
	}
}
