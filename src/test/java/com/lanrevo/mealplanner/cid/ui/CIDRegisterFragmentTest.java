package com.lanrevo.mealplanner.cid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.AlertDialog;

import com.lanrevo.mealplanner.AppHost;
import com.lanrevo.mealplanner.NestleActivity;
import com.lanrevo.mealplanner.Steps;
import com.lanrevo.mealplanner.cid.backend.CIDManager;
import com.lanrevo.mealplanner.cid.backend.bean.CIDConsumer;
import com.lanrevo.mealplanner.cid.backend.callback.GetProfileCallback;
import com.lanrevo.mealplanner.content.local.ProfilePreferences;
import com.lanrevo.mealplanner.home.TermsConditionsFragment;
import com.lanrevo.mealplanner.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J43: register from the promo through the dynamic form. */
@RunWith(RobolectricTestRunner.class)
public class CIDRegisterFragmentTest {

	private final AppHost host = new AppHost();

	/** From the promo to the register form, its privacy dialog closed. */
	static void toRegisterForm(AppHost host) {
		Steps.trackTasks();
		AppHost.server();
		AppHost.runServices();
		host.launch();
		host.pass(host.current.getResources().getInteger(R.integer.splash_screen_duration));
		Steps.click(host.current, "Register");
		Steps.answer(AlertDialog.BUTTON_POSITIVE);
	}

	static void fillForm(AppHost host, String email) {
		Steps.field(host.current, "Title").setText("Mrs");
		Steps.field(host.current, "First name").setText("Sophie");
		Steps.field(host.current, "Last name").setText("Bernard");
		Steps.field(host.current, "Email").setText(email);
		Steps.field(host.current, "Phone number").setText("0698765432");
		Steps.field(host.current, "Address").setText("3 rue Oberkampf");
		Steps.field(host.current, "Postcode").setText("75011");
		Steps.field(host.current, "City").setText("Paris");
	}

	@Test
	public void registerCreatesTheAccountAndKeepsItsId() {
		toRegisterForm(host);
		Steps.field(host.current, "First name").setText("Sophie");
		Steps.click(host.current, "OK");
		assertEquals(host.current.getString(R.string.cid_register_error_empty_mandatory_field), Steps.dialogText());
		Steps.answer(AlertDialog.BUTTON_POSITIVE);

		String email = "sophie.bernard." + System.nanoTime() + "@example.com";
		fillForm(host, email);
		Steps.click(host.current, "OK");
		Steps.settle();
		assertEquals(host.current.getString(R.string.cid_register_success_description), Steps.dialogText());
		String cidId = ProfilePreferences.getPreferences(AppHost.app()).getString("CID.User.Id");
		final CIDConsumer[] kept = new CIDConsumer[1];
		CIDManager.getInstance().getProfile(cidId, new GetProfileCallback() {
			@Override
			public void onResult(CIDConsumer profile) {
				kept[0] = profile;
			}

			@Override
			public void onError(int errorCode, String errorLabel) {
			}
		});
		Steps.settle();
		assertEquals(email, kept[0].getEmail());
		assertEquals("75011", kept[0].getZipCode());

		Steps.answer(AlertDialog.BUTTON_POSITIVE);
		host.follow();
		assertSame(NestleActivity.class, host.current.getClass());
		assertSame(TermsConditionsFragment.class, host.fragment().getClass());
	}
}
