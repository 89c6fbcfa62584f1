/*
 * Offers a searchable picker that turns typed text or a matching backend product into a
 * ShoppingProduct and returns it to the caller. Each keystroke rebuilds the suggestion rows: the
 * typed text first, then every loaded product whose name contains it, ignoring case. Tapping a row
 * maps the name back to a product id where one matches, passes the result to the callback set
 * through setCallback, and pops this fragment. The product list is read from the DAO when the view
 * is created and read again when a successful update broadcast arrives, which the receiver only
 * gets between onResume and onPause.
 */
package com.lanrevo.mealplanner.shopping;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.lanrevo.mealplanner.NestleBaseFragment;
import com.lanrevo.mealplanner.content.backend.BackendData;
import com.lanrevo.mealplanner.content.backend.bean.Product;
import com.lanrevo.mealplanner.content.local.bean.ShoppingProduct;
import com.lanrevo.mealplanner.fragment_control_interfaces.FragmentResultCallback;
import com.lanrevo.mealplanner.library.R;
import com.lanrevo.mealplanner.utils.UIUtils;

import java.util.List;

public class ShoppingAddFragment extends NestleBaseFragment {

	/**
	 * Bundle key for the chosen ShoppingProduct; ShoppingFragment reads the result back with this
	 * same key.
	 */
	public static final String EXTRA_SHOPPING_PRODUCT = "Shopping.Product";

	private final IntentFilter updateFilter = new IntentFilter(BackendData.ACTION_UPDATE_FOOD);

	/**
	 * On a successful update it reloads the products and hands them to the watcher, so the next
	 * keystroke filters fresh data; rows already shown stay until the text changes.
	 */
	private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BackendData.isSuccessful(intent)) {
				products = updateProducts();
				listener.setProducts(products);
				editor.addTextChangedListener(listener);
			}
		}
	};

	private EditText editor;
	/**
	 * Shared by the watcher, which filters on it, and by the click handler, which maps a tapped
	 * name back to a product id.
	 */
	private List<Product> products;
	private ArrayAdapter<String> adapter;

	private ProductInputListener listener;
	private FragmentResultCallback callback;

	private List<Product> updateProducts() {
		return BackendData.getData().getDAO().getProducts();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		ListView list = (ListView) view.findViewById(R.id.list);

		editor = (EditText) view.findViewById(R.id.input_text_search);

		// Starts empty, so no rows exist until the first text change.
		adapter = new ArrayAdapter<String>(getActivity(), R.layout.shopping_add_list_item, R.id.text);

		products = updateProducts();
		listener = new ProductInputListener(adapter, products);
		editor.addTextChangedListener(listener);

		editor.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) UIUtils.hideKeyboard(editor);
				}
			});

		// Asks for a product refresh only where the resource flag is set; the outcome comes back
		// asynchronously through the broadcast receiver.
		if (getResources().getBoolean(R.bool.has_products)) {
			BackendData.startUpdate(BackendData.ACTION_UPDATE_PRODUCTS);
		}

		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// When text is present, row 0 is the raw typed text, which may match no product.
				String name = adapter.getItem(position);
				ShoppingProduct shoppingProduct = null;
				// Match is exact and case-sensitive, and the first equal name wins. Example:
				// typing "milk" offers "milk" then "Milk"; tapping "milk" finds no equal name and
				// becomes a free entry, tapping "Milk" carries that product's id.
				if (!TextUtils.isEmpty(name)) {
					for (Product product : products) {
						if (name.equals(product.getName())) {
							shoppingProduct = new ShoppingProduct(product.getId(), name, 1, false, false);
							break;
						}
					}
				}

				if (shoppingProduct == null) {
					// Id -1 marks a free-text entry not linked to a backend product; quantity is
					// 1.
					shoppingProduct = new ShoppingProduct(-1, name, 1, false, false);
				}

				Bundle result = new Bundle();
				result.putParcelable(EXTRA_SHOPPING_PRODUCT, shoppingProduct);

				System.out.println("Shopping.Product " + shoppingProduct);

				// With no callback set, the tap still closes the fragment and the choice is
				// dropped.
				if (callback != null) {
					callback.onFragmentResult(Activity.RESULT_OK, result);
					System.out.println(callback + " " + callback);
				}
				hideKeyboard();

				// Pops at once so the caller is back on top right after it has received the
				// result.
				fragmentController.popBackStackImmediate();
			}
		});
		hideEmptyList(list);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		getGaTracker().tagScreen("/shopping/add_product");

		LocalBroadcastManager.getInstance(getActivity()).
				registerReceiver(updateReceiver, updateFilter);
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity()).
				unregisterReceiver(updateReceiver);
	}

	@Override
	public int getLayoutId() {
		return R.layout.shopping_add_layout;
	}

	@Override
	public String getTitleString() {
		return getString(R.string.shopping_list_title_new_product);
	}

	public void setCallback(FragmentResultCallback callback) {
		this.callback = callback;
	}

	@Override
	protected void initStageColorBackground(View view) {
		initStageColorBackground(view, 0);
	}

	/**
	 * OnLayoutChangeListener exists only from API 11, so on older levels the list just stays
	 * visible; from API 11 it is shown after a layout pass only while the adapter has rows.
	 */
	private void hideEmptyList(final ListView list) {
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			list.setVisibility(View.INVISIBLE);
			list.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
						int oldTop, int oldRight, int oldBottom) {
					if (list.getAdapter().getCount() > 0) {
						list.setVisibility(View.VISIBLE);
					} else {
						list.setVisibility(View.INVISIBLE);
					}
				}
			});
		}
	}

	/**
	 * Keeps one adapter for its lifetime, while setProducts can swap the list it filters against.
	 */
	private static class ProductInputListener implements TextWatcher {

		private final ArrayAdapter<String> adapter;

		private List<Product> products;

		public ProductInputListener(ArrayAdapter<String> adapter, List<Product> products) {
			this.adapter = adapter;
			this.products = products;
		}

		public void setProducts(List<Product> products) {
			this.products = products;
		}

		@Override
		public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
			// Clearing first means an emptied field leaves no rows, which hideEmptyList then hides
			// on the next layout.
			adapter.clear();
			if (!TextUtils.isEmpty(charSequence)) {
				// The typed text comes first so a name outside the product list can still be
				// picked; a product whose name equals the text also shows below it.
				adapter.add(charSequence.toString());

				for (Product product : products) {
					// Both sides are lower-cased, so typing "MIL" matches "Semi-skimmed milk".
					if (product.getName().toLowerCase().contains(charSequence.toString().toLowerCase())) {
						adapter.add(product.getName());
					}
				}
			}
		}

		@Override
		public void afterTextChanged(Editable editable) {

		}

	}

}
