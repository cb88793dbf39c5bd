/*
 * Binds the user screen, whose root is a RelativeLayout, to typed fields for two TextViews, a
 * nested RelativeLayout and an ExpandableListView. inflate builds the tree and delegates to bind,
 * which finds the four views in order and fails on the first one absent.
 */
package com.garvilor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garvilor.R;

public final class ActivityAstarUserBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView chrage;

  @NonNull
  public final TextView chrageMes;

  @NonNull
  public final RelativeLayout chrageMessContent;

  @NonNull
  public final ExpandableListView lvExp1;

  private ActivityAstarUserBinding(@NonNull RelativeLayout rootView, @NonNull TextView chrage,
      @NonNull TextView chrageMes, @NonNull RelativeLayout chrageMessContent,
      @NonNull ExpandableListView lvExp1) {
    this.rootView = rootView;
    this.chrage = chrage;
    this.chrageMes = chrageMes;
    this.chrageMessContent = chrageMessContent;
    this.lvExp1 = lvExp1;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAstarUserBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root receives no layout parameters from a container and is not
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAstarUserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_astar_user, parent, false);
    // Requires a non-null parent, otherwise addView is called on null and throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAstarUserBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is updated before every lookup, so after a break it identifies the missing view; for
    // example, a layout without chrageMessContent passes the first two lookups, breaks on the
    // third, and the message names that id.
    missingId: {
      id = R.id.chrage;
      TextView chrage = ViewBindings.findChildViewById(rootView, id);
      if (chrage == null) {
        break missingId;
      }

      id = R.id.chrageMes;
      TextView chrageMes = ViewBindings.findChildViewById(rootView, id);
      if (chrageMes == null) {
        break missingId;
      }

      id = R.id.chrageMessContent;
      RelativeLayout chrageMessContent = ViewBindings.findChildViewById(rootView, id);
      if (chrageMessContent == null) {
        break missingId;
      }

      id = R.id.lvExp1;
      ExpandableListView lvExp1 = ViewBindings.findChildViewById(rootView, id);
      if (lvExp1 == null) {
        break missingId;
      }

      // rootView must be a RelativeLayout or the cast throws ClassCastException.
      return new ActivityAstarUserBinding((RelativeLayout) rootView, chrage, chrageMes,
          chrageMessContent, lvExp1);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
