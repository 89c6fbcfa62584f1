/*
 * Lists the current country's FAQ questions under the second tab of the questions header; tapping
 * a row pushes a FAQItemFragment for that FAQ. Each row carries its FAQ id as a tag, which becomes
 * the EXTRA_FAQ_ID argument of the answer screen.
 */
package com.lanrevo.mealplanner.faq;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lanrevo.mealplanner.adapter.IllustrativeAdapter;
import com.lanrevo.mealplanner.adapter.IllustrativeItem;
import com.lanrevo.mealplanner.content.backend.BackendData;
import com.lanrevo.mealplanner.content.backend.bean.Country;
import com.lanrevo.mealplanner.library.R;

import java.util.ArrayList;
import java.util.List;

public class FAQListFragment extends AbstractQuestionsFragment {

	/**
	 * The args are ignored; the fragment needs no arguments.
	 */
	public static FAQListFragment instantiate(Bundle args) {
		return new FAQListFragment();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Sends the screen path to the tracker on every resume, not only on first display.
		getGaTracker().tagScreen("/info/faq");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate runs before onCreateView, so the header built by the parent class highlights
		// the second tab.
		tabState = TabState.SECOND_TAB_SELECTED;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = super.onCreateView(inflater, container, savedInstanceState);
		Country country = BackendData.getData().getCountry();
		List<Country.FAQ> faqs = country.getFaqs();

		ArrayList<IllustrativeItem> items = new ArrayList<>();
		for (Country.FAQ faq : faqs) {
			// getId is autoboxed into the tag and cast back to Integer in the click handler.
			items.add(new IllustrativeItem(faq.getQuestion(), null).setTag(faq.getId()));
		}

		ListView list = (ListView) layout.findViewById(R.id.list);
		list.setAdapter(new IllustrativeAdapter(getActivity(), R.layout.faq_list_item, 0, R.id.title, 0, items, false));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row is fetched from the adapter by position, so its tag matches the clicked
				// FAQ.
				IllustrativeItem item = (IllustrativeItem) parent.getAdapter().getItem(position);
				Bundle args = new Bundle();
				args.putInt(FAQItemFragment.EXTRA_FAQ_ID, (Integer) item.getTag());
				fragmentController.addFragmentToStack(FAQItemFragment.instantiate(args), null);
			}
		});

		return layout;
	}

	@Override
	protected void initStageColorBackground(View root) {
		initStageColorBackground(root, 0);
	}

	@Override
	public int getLayoutId() {
		return R.layout.generic_list_layout_with_tab;
	}

	@Override
	public String getTitleString() {
		return getString(R.string.faq_action_bar_title);
	}
}
