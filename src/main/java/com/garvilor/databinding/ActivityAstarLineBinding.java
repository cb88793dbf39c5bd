/*
 * Binds the line-list screen, a list with a separate empty-state layout, to typed fields. inflate
 * creates the view tree and hands it to bind, which looks up the list and then the empty-state
 * view and nests a ListViewEmptyBinding for the latter. The first missing view ends the search and
 * raises a NullPointerException naming its id.
 */
package com.garvilor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garvilor.R;

public final class ActivityAstarLineBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout lineListActivity;

  @NonNull
  public final ListView listView;

  @NonNull
  public final ListViewEmptyBinding listViewEmpty;

  private ActivityAstarLineBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout lineListActivity, @NonNull ListView listView,
      @NonNull ListViewEmptyBinding listViewEmpty) {
    this.rootView = rootView;
    this.lineListActivity = lineListActivity;
    this.listView = listView;
    this.listViewEmpty = listViewEmpty;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAstarLineBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAstarLineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_astar_line, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAstarLineBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // The outer LinearLayout is the root itself, so it needs no lookup and lineListActivity and
      // rootView refer to the same object; a root of another type throws ClassCastException here.
      LinearLayout lineListActivity = (LinearLayout) rootView;

      id = R.id.list_view;
      ListView listView = ViewBindings.findChildViewById(rootView, id);
      if (listView == null) {
        break missingId;
      }

      id = R.id.list_view_empty;
      View listViewEmpty = ViewBindings.findChildViewById(rootView, id);
      if (listViewEmpty == null) {
        break missingId;
      }
      // The found view is the root of an included layout, so its own binding is built from it; any
      // view missing inside it fails within ListViewEmptyBinding.bind instead of here.
      ListViewEmptyBinding binding_listViewEmpty = ListViewEmptyBinding.bind(listViewEmpty);

      return new ActivityAstarLineBinding((LinearLayout) rootView, lineListActivity, listView,
          binding_listViewEmpty);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
