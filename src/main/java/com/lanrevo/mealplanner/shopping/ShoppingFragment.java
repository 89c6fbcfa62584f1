/*
 * Shows the stored shopping list in a drag-sortable list whose header row opens
 * ShoppingAddFragment; the product it returns is stored through the DAO and the list is reloaded
 * from storage. Tapping an entry opens its product detail when it is linked to a backend product
 * and edit mode is off, and otherwise toggles its selected flag. Edit mode, switched by the edit
 * button and ended by back or either dialog button, enables drag reordering and the delete and
 * purge buttons. saveItems writes each entry back with its position as ordinal and runs after
 * reorders, toggles, key presses, pause and before leaving edit mode. The share item emails the
 * selected entries, or all of them when none are selected.
 */
package com.lanrevo.mealplanner.shopping;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrevo.mealplanner.ChildFragment;
import com.lanrevo.mealplanner.content.backend.BackendData;
import com.lanrevo.mealplanner.content.backend.bean.Country;
import com.lanrevo.mealplanner.content.backend.bean.Product;
import com.lanrevo.mealplanner.content.local.NestleDAO;
import com.lanrevo.mealplanner.content.local.bean.ShoppingProduct;
import com.lanrevo.mealplanner.content.utils.CountryUtils;
import com.lanrevo.mealplanner.dialogs.AlertDialogFragment;
import com.lanrevo.mealplanner.fragment_control_interfaces.FragmentResultCallback;
import com.lanrevo.mealplanner.fragment_control_interfaces.OnKeyEventListener;
import com.lanrevo.mealplanner.library.R;
import com.lanrevo.mealplanner.meals.DetailFragment;
import com.lanrevo.mealplanner.utils.IntentUtils;
import com.lanrevo.mealplanner.utils.UIUtils;
import com.lanrevo.mealplanner.widget.DragSortListView;

import java.util.Collections;
import java.util.List;

public class ShoppingFragment extends ChildFragment {

	/**
	 * The two dialog codes choose between purging everything and deleting selected entries in
	 * showAlertDialogFragment and deleteEntries; EMAIL_SEND_CODE links the share intent to
	 * onActivityResult.
	 */
	private static final int DELETE_ALL_DIALOG = 2;
	private static final int DELETE_ENTRY_DIALOG = 3;
	private static final int EMAIL_SEND_CODE = 4;

	private ViewGroup buttonsEdit;
	private ImageView shoppingEditIcon;

	private DragSortListView shoppingList;

	private ShoppingListAdapter listAdapter;

	/**
	 * Active only while editing, since showEdit installs it and hideEdit clears it. Example:
	 * entries A,B,C and drop(0,2) removes A giving B,C, reinserts it at 2 giving B,C,A, then
	 * stores ordinals 0,1,2.
	 */
	private DragSortListView.DropListener onItemDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			ShoppingProduct product = listAdapter.getItem(from);
			listAdapter.remove(product);
			listAdapter.insert(product, to);

			saveItems(listAdapter);
		}
	};

	public static ShoppingFragment instantiate(Bundle args) {
		ShoppingFragment fragment = new ShoppingFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		shoppingList = (DragSortListView) view.findViewById(R.id.list);
		shoppingList.setGrabberId(R.id.grabber);
		listAdapter = new ShoppingListAdapter(getActivity());
		// Resolved once per view creation from the country's stages and the child; its id becomes
		// the detail screen's default stage.
		final Country.Stage stage = CountryUtils.getStageDescription(BackendData.getData().getCountry().getStages(), child);
		shoppingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				// Reads through the list's wrapping adapter, so a position that counts the header
				// row still resolves to the right entry.
				ShoppingProduct product = (ShoppingProduct) adapter.getAdapter().getItem(position);
				final long productId = product.getProductId();
				System.out.println("product " + productId + " " + product.isSelected() + " " + product);
				// Entries added as free text or seeded from the must-have array carry id -1, so
				// they can only be toggled; in edit mode every tap toggles, marking entries for
				// delete.
				if (productId > 0 && !listAdapter.isEditEnabled()) {
					Bundle arguments = new Bundle();
					arguments.putLong(DetailFragment.EXTRA_START_ITEM_ID, productId);
					arguments.putLongArray(DetailFragment.EXTRA_ITEM_IDS, new long[]{productId});
					arguments.putInt(DetailFragment.EXTRA_DEFAULT_STAGE_ID, stage.getId());
					arguments.putString(DetailFragment.EXTRA_ITEM_TYPE, Product.class.getSimpleName());
					fragmentController.addFragmentToStack(DetailFragment.instantiate(arguments), null);
				} else {
					// Saved right away so the flag survives the next reload; notifyDataSetChanged
					// redraws the row.
					product.setSelected(!product.isSelected());
					saveItems(listAdapter);
					listAdapter.notifyDataSetChanged();
				}
			}
		});

		ViewGroup shoppingEditButton = (ViewGroup) view.findViewById(R.id.shopping_button_edit);
		shoppingEditButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleEdit();
			}
		});
		shoppingEditIcon = (ImageView) shoppingEditButton.findViewById(R.id.icon);

		ViewGroup header = (ViewGroup) getLayoutInflater(savedInstanceState).
				inflate(R.layout.shopping_list_header, null);
		header.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShoppingAddFragment fragment = new ShoppingAddFragment();
				// The result arrives before ShoppingAddFragment pops itself; the list is rebuilt
				// from storage rather than appended to.
				fragment.setCallback(new FragmentResultCallback() {
					@Override
					public void onFragmentResult(int resultCode, Bundle args) {
						if (resultCode == Activity.RESULT_OK) {
							ShoppingProduct shoppingProduct =
									args.getParcelable(ShoppingAddFragment.EXTRA_SHOPPING_PRODUCT);

							getGaTracker().sendEvent("data", "add_entry", null, null);
							NestleDAO.addShoppingProduct(shoppingProduct);
							reloadShoppingList();
						}
					}
				});
				fragmentController.addFragmentToStack(fragment, null);
			}
		});

		UIUtils.setTypeface(UIUtils.TYPEFACE_GENERIC,
				(TextView) shoppingEditButton.findViewById(R.id.text));
		UIUtils.setTypeface(UIUtils.TYPEFACE_GENERIC,
				(TextView) header.findViewById(R.id.text));

		shoppingList.addHeaderView(header);
		shoppingList.setAdapter(listAdapter);

		buttonsEdit = (ViewGroup) view.findViewById(R.id.button_group_edit);
		TextView deleteButton = (TextView) buttonsEdit.findViewById(R.id.button_delete);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showAlertDialogFragment(DELETE_ENTRY_DIALOG);
			}
		});
		TextView purgeButton = (TextView) buttonsEdit.findViewById(R.id.button_purge);
		purgeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showAlertDialogFragment(DELETE_ALL_DIALOG);
			}
		});

		// Saves on every key press; back is consumed only when it leaves edit mode, otherwise
		// false lets normal back handling go on.
		fragmentController.setOnKeyEventListener(new OnKeyEventListener() {
			@Override
			public boolean onKeyDown(int keyCode, KeyEvent event) {
				ShoppingListAdapter adapter = getAdapter();
				saveItems(listAdapter);
				boolean handled = false;
				if (keyCode == KeyEvent.KEYCODE_BACK && adapter.isEditEnabled()) {
					hideEdit(adapter);
					handled = true;
				}
				return handled;
			}
		});

		setHasOptionsMenu(true);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		getGaTracker().tagScreen("/shopping");
		// Reloading on each resume shows entries stored while away and re-seeds defaults if
		// storage is empty.
		reloadShoppingList();

		if (getResources().getBoolean(R.bool.has_products)) {
			BackendData.startUpdate(BackendData.ACTION_UPDATE_PRODUCTS);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Null when the view was never created.
		if (listAdapter != null) {
			saveItems(listAdapter);
		}
	}

	@Override
	protected void initStageColorBackground(View view) {
		initStageColorBackground(view, 0);
	}

	private void reloadShoppingList() {
		System.out.println("###reloadShoppingList");
		List<ShoppingProduct> products = NestleDAO.getShoppingProducts();
		// Orders by ShoppingProduct's own compareTo before the adapter is filled.
		Collections.sort(products);
		listAdapter.clear();
		for (ShoppingProduct product : products) {
			listAdapter.add(product);
			System.out.println("###product " + product.isSelected() + " " + product);
		}
		// An empty store is seeded from the must_have_products array as id -1 entries with the
		// fourth constructor flag true; because hideEdit reloads, purging everything brings these
		// defaults back.
		if (products.isEmpty()) {
            String[] mustHaveProducts = getResources().getStringArray(R.array.must_have_products);
            for (String title : mustHaveProducts) {
				ShoppingProduct product = new ShoppingProduct(-1, title, 1, true, false);
				NestleDAO.addShoppingProduct(product);
				listAdapter.add(product);
			}
		}
	}

	/**
	 * Both buttons act on the adapter captured here and both end edit mode; OK deletes first.
	 */
	private void showAlertDialogFragment(final int code) {
		final ShoppingListAdapter adapter = getAdapter();

		String message;
		if (code == DELETE_ALL_DIALOG) {
			message = composeDeleteDialog(adapter, true);
		} else {
			message = composeDeleteDialog(adapter, false);
		}

		AlertDialogFragment dialog = AlertDialogFragment.newInstance(
				getString(R.string.button_archive),
				message,
				R.string.button_ok,
				R.string.button_cancel);
		dialog.setOnPositiveClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteEntries(adapter, code);
				hideEdit(adapter);
			}
		});
		dialog.setOnNegativeClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				hideEdit(adapter);
			}
		});
		dialog.show(getChildFragmentManager(), AlertDialogFragment.TAG);

	}

	@Override
	public int getLayoutId() {
		return R.layout.shopping_layout;
	}

	@Override
	public String getTitleString() {
		return getString(R.string.shopping_list_title);
	}

	@Override
	public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu,
			com.actionbarsherlock.view.MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.share_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean handled = true;
		int itemId = item.getItemId();
		if (itemId == R.id.button_share) {
			shareViaEmail();
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	private void shareViaEmail() {
		// Each chosen entry becomes " - name " plus a newline. Example: only Milk selected gives
		// the intro text, " - Milk ", a newline, then the closing text.
		final String eLineMask = " - %s \n";
		Resources resources = getActivity().getResources();
		CharSequence title = resources.getString(R.string.shopping_list_title);

		StringBuilder body = new StringBuilder();
		CharSequence bloat = resources.getString(R.string.shopping_message_bloat_text);
		CharSequence outro = resources.getString(R.string.send_email_end_text);
		body.append(bloat);

		int i;
		ShoppingListAdapter adapter = getAdapter();

		int selected = 0;
		for (i=0; i<adapter.getCount(); i++) {
			ShoppingProduct item = adapter.getItem(i);
			if (item.isSelected()) {
				body.append(String.format(eLineMask, item.getName()));
				selected ++;
			}
		}
		// Nothing selected means the whole list is sent instead.
		if (selected == 0) {
			for (i=0; i<adapter.getCount(); i++) {
				ShoppingProduct item = adapter.getItem(i);
				body.append(String.format(eLineMask, item.getName()));
			}
		}

		body.append(outro);

		Intent intent = IntentUtils.getStartEmail(title.toString(), body.toString());
		// The request code lets onActivityResult count a share, only when the mail activity
		// returns RESULT_OK.
		startActivityForResult(intent, EMAIL_SEND_CODE);
	}

	@SuppressWarnings("deprecation")
	private void toggleEdit() {
		ShoppingListAdapter adapter = getAdapter();
		if (!adapter.isEditEnabled()) {
			showEdit(adapter);
		} else {
			hideEdit(adapter);
		}
	}

	/**
	 * With a header, the ListView returns a HeaderViewListAdapter around DragSortListView's
	 * AdapterWrapper around the ShoppingListAdapter, so two levels are unwrapped; without one, the
	 * adapter is cast directly.
	 */
	private ShoppingListAdapter getAdapter() {
		ShoppingListAdapter adapter;
		if (shoppingList.getHeaderViewsCount() > 0) {
			HeaderViewListAdapter headerViewListAdapter  = (HeaderViewListAdapter) shoppingList.getAdapter();
			DragSortListView.AdapterWrapper wrapper = (DragSortListView.AdapterWrapper) headerViewListAdapter.getWrappedAdapter();
			adapter = (ShoppingListAdapter) wrapper.getAdapter();
		} else {
			adapter = (ShoppingListAdapter) shoppingList.getAdapter();
		}
		return adapter;
	}

	@SuppressWarnings("deprecation")
	private void showEdit(ShoppingListAdapter adapter) {
		shoppingList.setDropListener(onItemDrop);
		shoppingList.setBackgroundDrawable(getResources().
				getDrawable(R.drawable.background_special_without_bottom_shadow));
		shoppingEditIcon.setImageDrawable(getResources().getDrawable(R.drawable.check_mark));
		buttonsEdit.setVisibility(View.VISIBLE);

		adapter.setEditEnabled(true);
	}

	@SuppressWarnings("deprecation")
	private void hideEdit(ShoppingListAdapter adapter) {
		// Clearing the drop listener turns off reordering until showEdit runs again.
		shoppingList.setDropListener(null);
		shoppingList.setBackgroundDrawable(getResources().
				getDrawable(R.drawable.background_special_without_paddings));
		shoppingEditIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_pen));
		buttonsEdit.setVisibility(View.GONE);

		// Stores order and flags before edit mode is turned off, then reloads so the screen shows
		// what was stored.
		saveItems(adapter);
		adapter.setEditEnabled(false);
		reloadShoppingList();
	}

	/**
	 * Each ordinal equals the entry's adapter position, so after a drop every row gets its new
	 * index; every entry is written, changed or not.
	 */
	private void saveItems(ShoppingListAdapter adapter) {
		System.out.println("###saveItems " + adapter.getCount());
		for (int i=0; i<adapter.getCount(); i++) {
			ShoppingProduct product = adapter.getItem(i);
			product.setOrdinal(i);
			int rows = NestleDAO.updateShoppingProduct(product);
			System.out.println("###" + rows + " product " + product.isSelected() + " " + product);
		}
	}

	/**
	 * When deleteAll is true, the text is the delete-all message. Otherwise it is a plural phrase for
	 * the number of selected entries.
	 */
	private String composeDeleteDialog(ShoppingListAdapter adapter, boolean deleteAll) {
		String eTypes = getString(R.string.dialog_entry_products);

		String eMessage;
		if (deleteAll) {
			eMessage = getString(R.string.dialog_delete_all_entries_fmt, eTypes);
		} else {
			// getQuantityString picks the plural form for count and fills it with count and the
			// entry noun, so one and three selected entries get different wording.
			int count = adapter.getSelectedItemsCount();
			String entry = getResources().getQuantityString(R.plurals.dialog_entry, count,
					count, eTypes);
			eMessage = String.format(getString(R.string.dialog_delete_entries_fmt), entry);
		}
		return eMessage;
	}

	/**
	 * Delete-all clears the adapter and storage wholesale; otherwise removeSelectedItems returns
	 * the removed entries, whose stored ids are deleted in one call.
	 */
	private void deleteEntries(ShoppingListAdapter adapter, int code) {
		if (code == DELETE_ALL_DIALOG) {
			adapter.clear();
			getGaTracker().sendEvent("data", "remove_all", null, null);
			NestleDAO.removeShoppingProducts();
		} else {
			List<ShoppingProduct> removed = adapter.removeSelectedItems();
			long[] ids = new long[removed.size()];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = removed.get(i).getId();
			}
			getGaTracker().sendEvent("data", "remove_entry", null, null);
			NestleDAO.removeShoppingProducts(ids);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == EMAIL_SEND_CODE && resultCode == Activity.RESULT_OK) {
			getGaTracker().sendEvent("share", "email", null, null);
		}
	}
}
