/*
 * Binds the login screen's views to typed fields: two EditText fields, a CheckBox, a Button, an
 * ImageView and three TextViews. Callers get an instance from inflate, which creates the layout
 * and then calls bind, or from bind on an existing view tree. bind looks up all eight views in a
 * fixed order and returns only when every one is found, so every field of a constructed instance
 * is non-null.
 */
package com.garvilor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garvilor.R;

public final class ActivityAstarLoginBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnLogin;

  @NonNull
  public final CheckBox cbDisplayPassword;

  @NonNull
  public final EditText etPsw;

  @NonNull
  public final EditText etUserName;

  @NonNull
  public final ImageView symbol;

  @NonNull
  public final TextView tvFindPsw;

  @NonNull
  public final TextView tvRegister;

  @NonNull
  public final TextView welComeLogin;

  private ActivityAstarLoginBinding(@NonNull LinearLayout rootView, @NonNull Button btnLogin,
      @NonNull CheckBox cbDisplayPassword, @NonNull EditText etPsw, @NonNull EditText etUserName,
      @NonNull ImageView symbol, @NonNull TextView tvFindPsw, @NonNull TextView tvRegister,
      @NonNull TextView welComeLogin) {
    this.rootView = rootView;
    this.btnLogin = btnLogin;
    this.cbDisplayPassword = cbDisplayPassword;
    this.etPsw = etPsw;
    this.etUserName = etUserName;
    this.symbol = symbol;
    this.tvFindPsw = tvFindPsw;
    this.tvRegister = tvRegister;
    this.welComeLogin = welComeLogin;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAstarLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAstarLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is always passed as false to the inflater so that the parent only supplies
    // layout parameters; the optional attach happens in the next step, which calls addView on
    // parent and so fails with NullPointerException if parent is null.
    View root = inflater.inflate(R.layout.activity_astar_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAstarLoginBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup first stores its resource id in id and breaks out of this block on a miss, so
    // the code after the block always knows which view was absent; for example, if et_psw is
    // missing, the first two lookups succeed, the third breaks, and the message names et_psw.
    missingId: {
      id = R.id.btn_login;
      Button btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.cbDisplayPassword;
      CheckBox cbDisplayPassword = ViewBindings.findChildViewById(rootView, id);
      if (cbDisplayPassword == null) {
        break missingId;
      }

      id = R.id.et_psw;
      EditText etPsw = ViewBindings.findChildViewById(rootView, id);
      if (etPsw == null) {
        break missingId;
      }

      id = R.id.et_user_name;
      EditText etUserName = ViewBindings.findChildViewById(rootView, id);
      if (etUserName == null) {
        break missingId;
      }

      id = R.id.symbol;
      ImageView symbol = ViewBindings.findChildViewById(rootView, id);
      if (symbol == null) {
        break missingId;
      }

      id = R.id.tv_find_psw;
      TextView tvFindPsw = ViewBindings.findChildViewById(rootView, id);
      if (tvFindPsw == null) {
        break missingId;
      }

      id = R.id.tv_register;
      TextView tvRegister = ViewBindings.findChildViewById(rootView, id);
      if (tvRegister == null) {
        break missingId;
      }

      id = R.id.welComeLogin;
      TextView welComeLogin = ViewBindings.findChildViewById(rootView, id);
      if (welComeLogin == null) {
        break missingId;
      }

      // The root cast requires the layout's top view to be a LinearLayout, otherwise
      // ClassCastException is thrown.
      return new ActivityAstarLoginBinding((LinearLayout) rootView, btnLogin, cbDisplayPassword,
          etPsw, etUserName, symbol, tvFindPsw, tvRegister, welComeLogin);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
