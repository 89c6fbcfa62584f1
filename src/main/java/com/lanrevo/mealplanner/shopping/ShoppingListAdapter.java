/*
 * Backs a shopping list view with ShoppingProduct rows and keeps must-have products together at
 * the top. countMustHaveItems is kept in step by add, insert, remove and clear, and insert uses it
 * to move each new product to its side of that boundary. getView binds rows through a recycled
 * ViewHolder, and a checkbox toggle writes the selected flag into the product and persists it
 * through updateShoppingProduct. getSelectedItemsCount and removeSelectedItems then read that
 * flag, while edit mode only shows or hides each row's grabber.
 */
package com.lanrevo.mealplanner.shopping;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrevo.mealplanner.content.local.NestleDAO;
import com.lanrevo.mealplanner.content.local.bean.ShoppingProduct;
import com.lanrevo.mealplanner.library.R;
import com.lanrevo.mealplanner.utils.UIUtils;

import java.util.ArrayList;

public class ShoppingListAdapter extends ArrayAdapter<ShoppingProduct> {

  private LayoutInflater inflater;
  private boolean isEditEnabled = false;
  /**
   * Number of must-have products, which is also the position of the first other product; it stays
   * correct only if every change goes through the overridden add, insert, remove and clear.
   */
  private int countMustHaveItems = 0;

  public ShoppingListAdapter(Context context) {
    // The resource id is never used, because getView inflates its own row layout.
    super(context, -1);
    inflater = LayoutInflater.from(context);
  }

  public View getView(int position, View convertView, ViewGroup parent) {

    ViewHolder holder;
    ShoppingProduct entity = getItem(position);

    // Rows are recycled, so a holder is created only for a fresh view and read back from the tag
    // otherwise.
    if(convertView == null){
      convertView = inflater.inflate(R.layout.shopping_list_item, null);
      holder = new ViewHolder();

      holder.text = (TextView) convertView.findViewById(R.id.text);
      holder.check = (CheckBox) convertView.findViewById(R.id.check);
      holder.grabber = (ImageView) convertView.findViewById(R.id.grabber);

      convertView.setTag(holder);
      convertView.setMinimumHeight(
        getContext().getResources().getDimensionPixelSize(R.dimen.shopping_list_item_height));
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    if (entity != null) {
      holder.text.setText(entity.toString());
      UIUtils.setTypeface(UIUtils.TYPEFACE_GENERIC, holder.text);

      // The checkbox tag holds the row's current product, so the listeners below read the product
      // bound now, not the one bound when the view was created.
      holder.check.setTag(entity);

      final ViewHolder capturedHolder = holder;
      
      // Returning true for every touch stops the checkbox's own click handling, so it toggles only
      // on ACTION_UP; that setChecked call then fires the checked-change listener.
      holder.check.setOnTouchListener(new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
		    if ( event.getAction() == MotionEvent.ACTION_UP){
		    	capturedHolder.check.setChecked(!capturedHolder.check.isChecked());
		    }
		    return true; // consume touch event
		}
      });
      
      
      // This listener is set before setChecked below, so binding a recycled checkbox whose state
      // differs fires it once and re-stores the product's current flag.
      holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          
          final ShoppingProduct element = (ShoppingProduct) capturedHolder.check.getTag();
          element.setSelected(isChecked);
          // The returned count is only printed.
          int nb = NestleDAO.updateShoppingProduct(element);

          System.out.println("###"+ nb + " element " + element.isSelected() + " " + element);
        }
      });

      ShoppingProduct item = (ShoppingProduct) holder.check.getTag();
      holder.check.setChecked(item.isSelected());

      // The grabber is GONE, not INVISIBLE, outside edit mode, so it takes no space in the row.
      if (isEditEnabled) {
        holder.grabber.setVisibility(View.VISIBLE);
      } else {

        holder.grabber.setVisibility(View.GONE);
      }
    }

    return convertView;
  }

  public void setEditEnabled(boolean isEnabled) {
    isEditEnabled = isEnabled;
    // Redraws every visible row so the grabber visibility follows the new mode.
    notifyDataSetChanged();
  }

  public boolean isEditEnabled() {
    return isEditEnabled;
  }

  @Override
  public void add(ShoppingProduct object) {
    // add appends at the end without reordering, so a must-have added after other products sits
    // below the boundary that countMustHaveItems describes.
    super.add(object);
    if (object.isMustHave()) {
      countMustHaveItems++;
    }
  }

  /**
   * Gets product IDs.
   * @return array representing product IDs in the current order
   */
  public long[] getProductIds() {
    ArrayList<Long> ids = new ArrayList<Long>();
    for (int i = 0; i < getCount(); i++) {
      long id = getItem(i).getProductId();
      // Negative product ids are skipped, so the result can be shorter than getCount().
      if (id >= 0) {
        ids.add(id);
      }
    }
    long[] result = new long[ids.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = ids.get(i);
    }
    return result;
  }
  
  @Override
  public void insert(ShoppingProduct object, int index) {
    // Example: with 2 must-haves, a must-have inserted at 5 goes to 2 and the count becomes 3;
    // another product inserted at 1 is moved to 2, just below the must-have block.
    if (object.isMustHave()) {
      if (index > countMustHaveItems) {
        index = countMustHaveItems; // must-have goes up
      }
      ++countMustHaveItems;
    } else {
      if (index <= countMustHaveItems) {
        index = countMustHaveItems; // extra goes down
      }
    }
    super.insert(object, index);
  }

  @Override
  public void remove(ShoppingProduct object) {
    super.remove(object);
    if (object.isMustHave()) {
      // The count drops for any must-have argument, whether or not it was in the list.
      --countMustHaveItems;
    }
  }

  @Override
  public void clear() {
    super.clear();
    countMustHaveItems = 0;
  }

  /**
   * Gets the count of selected items in this adapter.
   * @return count of selected items
   */
  public int getSelectedItemsCount() {
    int result = 0;
    for (int i = 0; i < getCount(); i++) {
      ShoppingProduct item = getItem(i);
      if (item.isSelected()) {
        ++result;
      }
    }
    return result;
  }

  /**
   * Removes selected items and returns them as result.
   * @return list of removed items
   */
  public ArrayList<ShoppingProduct> removeSelectedItems() {
    ArrayList<ShoppingProduct> items = new ArrayList<ShoppingProduct>();
    // Items are gathered first and removed afterwards, because removing inside the index loop
    // would shift later items and skip some; remove is the override, so the must-have count stays
    // right.
    for (int i = 0; i < getCount(); i++) {
      ShoppingProduct item = getItem(i);
      if (item.isSelected()) {
        items.add(item);
      }
    }
    // remove each item
    for (ShoppingProduct item : items) {
      remove(item);
    }
    // return removed items
    return items;
  }

  static class ViewHolder {
    public TextView text;
    public CheckBox check;
    public ImageView grabber;
  }
}
