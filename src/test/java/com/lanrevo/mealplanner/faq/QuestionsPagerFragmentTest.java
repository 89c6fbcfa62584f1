/*
 * Drives the questions section through AppHost. It opens the FAQ tab, reads an answer, closes the
 * answer screen on an unknown question id, and dials the hotline only while service hours are
 * open. The hotline test shifts the default time zone so that the local clock reads a chosen
 * weekday and time. The after hook restores the zone so later tests see the real one.
 */
package com.lanrevo.mealplanner.faq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrevo.mealplanner.AppHost;
import com.lanrevo.mealplanner.NestleActivity;
import com.lanrevo.mealplanner.content.local.bean.Child;
import com.lanrevo.mealplanner.library.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class QuestionsPagerFragmentTest {

	/**
	 * Captured when the test instance is created, before a test changes the default zone.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	@Test
	public void faqTabListsTheQuestionsAndOpensTheirAnswers() {
		AppHost host = AppHost.home(8, 0, Child.Feeding.MIXED);
		host.pick(R.id.questions_menu_item);
		// the tab titles at their size, 16sp (32 pixels on this screen, not scaled twice)
		assertEquals(host.current.getResources().getDimension(R.dimen.questions_tab_title_text_size),
				((TextView) host.view(R.id.second_tab_name)).getTextSize(), 0.5f);
		host.layout();
		host.click("FAQ");
		// Item 1 is the FAQ page, and its list lives in the second child fragment.
		assertEquals(1, ((ViewPager) host.view(R.id.faq_view_pager)).getCurrentItem());
		ListView questions = (ListView) host.fragment().getChildFragmentManager().getFragments().get(1).getView()
				.findViewById(R.id.list);
		assertEquals(3, questions.getCount());
		// ListView.getChildAt only returns a row once the list has been laid out, hence this
		// layout before the click.
		host.layout();
		// Position 2 is the third of the three questions.
		questions.performItemClick(questions.getChildAt(2), 2, 2);
		AppHost.idle(0);
		assertTrue(host.fragment() instanceof FAQItemFragment);
		assertEquals("Can I freeze home-made purees?", host.text(R.id.title));
		assertEquals("Yes, in small portions, for up to one month. Thaw them in the fridge.", host.text(R.id.text));

		host.back();
		assertTrue(host.fragment() instanceof QuestionsPagerFragment);
		Bundle unknown = new Bundle();
		// 42 matches no question: the answer screen closes itself and the pager shows again.
		unknown.putInt(FAQItemFragment.EXTRA_FAQ_ID, 42);
		((NestleActivity) host.current).addFragmentToStack(FAQItemFragment.instantiate(unknown), null);
		host.pass(0);
		assertTrue(host.fragment() instanceof QuestionsPagerFragment);
	}

	@Test
	public void hotlineDialsInsideServiceHoursOnly() {
		AppHost host = AppHost.home(8, 0, Child.Feeding.MIXED);
		// Wednesday at 10:25 lies inside service hours; the clock is set before the screen opens
		// and its button is checked.
		NestleServiceFragmentTest.localNow(Calendar.WEDNESDAY, 10, 25);
		host.pick(R.id.questions_menu_item);
		View contact = host.view(R.id.button_contact);
		assertTrue(contact.isEnabled());
		host.click("Call the hotline");
		assertEquals("Call the hotline at +441234567890?", AppHost.dialogText());
		// Confirming the dialog sends a dial intent with the number as a tel: URI; the call itself
		// is not placed.
		host.answer(AlertDialog.BUTTON_POSITIVE);
		Intent dial = AppHost.sent();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+441234567890", dial.getDataString());

		host.back();
		// Saturday is outside service hours, so the reopened screen shows the button disabled.
		NestleServiceFragmentTest.localNow(Calendar.SATURDAY, 11, 0);
		host.pick(R.id.questions_menu_item);
		assertFalse(((View) host.view(R.id.button_contact)).isEnabled());
	}
}
