/*
 * Drives the login screen from the promo through each check in turn. An empty password keeps
 * connect disabled and reports an empty field, a malformed email reports a format error, and a
 * wrong password reveals the forgot-password link. The right password then stores the user id, the
 * parent fields and the two youngest children. It also switches navigation to Standard and opens
 * CIDRegisterFragment.
 */
package com.lanrevo.mealplanner.cid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.lanrevo.mealplanner.AppHost;
import com.lanrevo.mealplanner.NavigationMode;
import com.lanrevo.mealplanner.NestleApplication;
import com.lanrevo.mealplanner.content.local.NestleDAO;
import com.lanrevo.mealplanner.content.local.ProfilePreferences;
import com.lanrevo.mealplanner.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Log in with an account the stand-in was seeded with (accounts made by registration have no password: the
 * app sends none when it registers).
 */
@RunWith(RobolectricTestRunner.class)
public class CIDLoginFragmentTest {

	private final AppHost host = new AppHost();

	@Test
	public void loginChecksItsFieldsThenImportsTheProfile() {
		host.launch();
		host.click("Log in");
		EditText email = (EditText) host.current.findViewById(R.id.cid_login_email_edit_text);
		EditText password = (EditText) host.current.findViewById(R.id.cid_login_password_edit_text);
		View connect = host.current.findViewById(R.id.cid_login_connect_button);
		TextView error = (TextView) host.current.findViewById(R.id.cid_login_error_textview);

		email.setText("lucie.petit@example.com");
		// Connect stays disabled while the password field is empty.
		assertFalse(connect.isEnabled());
		// The keyboard's Done action on the password field still runs validation, which reports
		// the empty mandatory field.
		password.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(host.current.getString(R.string.cid_register_error_empty_mandatory_field), error.getText().toString());

		email.setText("lucie-at-example");
		password.setText("secret456");
		// A plain performClick is enough here, because the format error is shown without any host
		// step.
		connect.performClick();
		assertEquals(host.current.getString(R.string.cid_error_wrong_format_email), error.getText().toString());

		email.setText("lucie.petit@example.com");
		password.setText("secret45");
		host.click(connect);
		// A wrong password leaves the user signed out and shows the forgot-password container.
		assertEquals(View.VISIBLE, host.current.findViewById(R.id.cid_login_forgot_password_container).getVisibility());

		password.setText("secret456");
		host.click(connect);
		ProfilePreferences preferences = ProfilePreferences.getPreferences(AppHost.app());
		assertEquals("cid-lucie", preferences.getString("CID.User.Id"));
		assertEquals("Lucie", preferences.getString("first_name"));
		assertEquals("Bordeaux", preferences.getString("city"));
		// Three babies on the account: the two youngest are imported.
		assertEquals(2, NestleDAO.getChildrenCount());
		assertEquals("Jules", NestleDAO.getChildren().get(0).getName());
		assertEquals("Rose", NestleDAO.getChildren().get(1).getName());
		assertSame(NavigationMode.Standard, NestleApplication.navigationMode);
		assertSame(CIDRegisterFragment.class, host.fragment().getClass());
	}
}
