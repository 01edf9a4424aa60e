/*
 * Shows a dialog of checkable categories, built on a multi-select adapter that the caller
 * supplies, and reports back through two callback interfaces. The caller must set the adapter and
 * listeners before showing the dialog, because onCreateDialog reads those fields when it builds
 * the list. Each tap asks the selection listener whether the toggle is allowed before the adapter
 * flips the item. Pressing the positive button hands the fragment to the dismiss listener, which
 * reads the final choice from the adapter.
 */
package com.welledex.qmf.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.welledex.qmf.R;
import com.welledex.qmf.model.AbstractModelGroupingInterface;
import com.welledex.qmf.widget.adapter.CategoryMultiSelectAdapter;

public class CategoryFilterFragment<T extends AbstractModelGroupingInterface>
  extends DialogFragment
{
  private CategoryMultiSelectAdapter<T> listAdapter;
  private ItemSelectionListener<T> itemSelectionListener;
  private OnDialogDismissListener onDialogDismissListener;

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    // Construct the dialog box
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle("Filter");
    builder.setPositiveButton("Done", new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        // Only the positive button reaches this call; closing the dialog any other way never calls
        // the dismiss listener, so no selection is reported.
        if (onDialogDismissListener != null)
          onDialogDismissListener.onDialogDismiss(CategoryFilterFragment.this);
      }
    });
    View fragContentView = getActivity().getLayoutInflater().inflate(R.layout.frag_category_filter, null);

    // Set up the list content
    final ListView listView = fragContentView.findViewById(R.id.list_view);
    listView.setAdapter(listAdapter);

    // Intercept any list item clicks and handle them as selections/de-selections
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
      {
        // Make sure we're allowed to perform this change - only can change checkbox if listener allows
        boolean isCurrentlySelected = listAdapter.isItemSelected(position);
        // With no listener set, every tap toggles the item; with one, a false return from the
        // matching callback leaves the checkbox as it was.
        if (itemSelectionListener != null)
        {
          T affectedItem = listAdapter.getItem(position);
          // The callback asked depends on the current state: a selected item asks about
          // deselection, an unselected one asks about selection.
          if (isCurrentlySelected)
          {
            if (!itemSelectionListener.onFilterItemDeselected(CategoryFilterFragment.this, affectedItem))
              return;
          }
          else
          {
            if (!itemSelectionListener.onFilterItemSelected(CategoryFilterFragment.this, affectedItem))
              return;
          }
        }
        // The item's selection flips only after any listener has agreed to the change.
        listAdapter.setItemSelected(position, view, !isCurrentlySelected);
      }
    });

    builder.setView(fragContentView);

    // Construct and return the dialog
    return builder.create();
  }

  public CategoryMultiSelectAdapter<T> getListAdapter()
  {
    return listAdapter;
  }

  public void setListAdapter(CategoryMultiSelectAdapter<T> listAdapter)
  {
    this.listAdapter = listAdapter;
  }

  public ItemSelectionListener<T> getItemSelectionListener()
  {
    return itemSelectionListener;
  }

  public void setItemSelectionListener(ItemSelectionListener<T> itemSelectionListener)
  {
    this.itemSelectionListener = itemSelectionListener;
  }

  public OnDialogDismissListener getOnDialogDismissListener()
  {
    return onDialogDismissListener;
  }

  public void setOnDialogDismissListener(OnDialogDismissListener onDialogDismissListener)
  {
    this.onDialogDismissListener = onDialogDismissListener;
  }

  /**
   * Callbacks that can veto a single toggle: returning false keeps the item in its current state.
   */
  public interface ItemSelectionListener<T2 extends AbstractModelGroupingInterface>
  {
    public boolean onFilterItemSelected(CategoryFilterFragment<T2> filterFragment, T2 itemToSelect);
    public boolean onFilterItemDeselected(CategoryFilterFragment<T2> filterFragment, T2 itemToDeselect);
  }

  public interface OnDialogDismissListener
  {
    public void onDialogDismiss(DialogFragment dialogFragment);
  }
}
