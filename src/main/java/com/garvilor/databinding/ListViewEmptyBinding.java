package com.garvilor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.garvilor.R;

/**
 * Holds the view of list_view_empty, a layout that is a single TextView; the binding has no child
 * lookups, only the root.
 */
public final class ListViewEmptyBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private ListViewEmptyBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ListViewEmptyBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes get no LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListViewEmptyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so bind() gets the layout root; attaching happens afterwards
    // only when asked for.
    View root = inflater.inflate(R.layout.list_view_empty, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListViewEmptyBinding bind(@NonNull View rootView) {
    // Checked despite @NonNull, because Java callers can still pass null. The message names the
    // argument.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    // The layout's root is the TextView itself; another root type gives a ClassCastException.
    return new ListViewEmptyBinding((TextView) rootView);
  }
}
