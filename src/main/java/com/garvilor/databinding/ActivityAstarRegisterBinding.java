/*
 * Binds the registration screen's views, a Button, three EditText fields, an ImageView and two
 * TextViews, to typed fields. Both inflate methods create the layout and pass it to bind. bind,
 * which also works on an existing tree, finds all seven views before constructing the binding, so
 * no field of an instance is null.
 */
package com.garvilor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garvilor.R;

public final class ActivityAstarRegisterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnRegister;

  @NonNull
  public final EditText erPsw;

  @NonNull
  public final EditText erPswR;

  @NonNull
  public final EditText erUserName;

  @NonNull
  public final ImageView symbolR;

  @NonNull
  public final TextView tvLogin;

  @NonNull
  public final TextView welComeLoginR;

  /**
   * Only stores its arguments; being private, it is reached only from bind after every view has
   * been found.
   */
  private ActivityAstarRegisterBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnRegister, @NonNull EditText erPsw, @NonNull EditText erPswR,
      @NonNull EditText erUserName, @NonNull ImageView symbolR, @NonNull TextView tvLogin,
      @NonNull TextView welComeLoginR) {
    this.rootView = rootView;
    this.btnRegister = btnRegister;
    this.erPsw = erPsw;
    this.erPswR = erPswR;
    this.erUserName = erUserName;
    this.symbolR = symbolR;
    this.tvLogin = tvLogin;
    this.welComeLoginR = welComeLoginR;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAstarRegisterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAstarRegisterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, contributes layout parameters but is not attached by the inflater;
    // attachment is done explicitly below and needs parent to be non-null when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.activity_astar_register, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAstarRegisterBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in a fixed order, each saving its id before searching; for instance, if er_psw_r
    // is absent, btn_register and er_psw succeed, the third lookup breaks out, and the error names
    // er_psw_r while the remaining views are never searched.
    missingId: {
      id = R.id.btn_register;
      Button btnRegister = ViewBindings.findChildViewById(rootView, id);
      if (btnRegister == null) {
        break missingId;
      }

      id = R.id.er_psw;
      EditText erPsw = ViewBindings.findChildViewById(rootView, id);
      if (erPsw == null) {
        break missingId;
      }

      id = R.id.er_psw_r;
      EditText erPswR = ViewBindings.findChildViewById(rootView, id);
      if (erPswR == null) {
        break missingId;
      }

      id = R.id.er_user_name;
      EditText erUserName = ViewBindings.findChildViewById(rootView, id);
      if (erUserName == null) {
        break missingId;
      }

      id = R.id.symbolR;
      ImageView symbolR = ViewBindings.findChildViewById(rootView, id);
      if (symbolR == null) {
        break missingId;
      }

      id = R.id.tv_login;
      TextView tvLogin = ViewBindings.findChildViewById(rootView, id);
      if (tvLogin == null) {
        break missingId;
      }

      id = R.id.welComeLoginR;
      TextView welComeLoginR = ViewBindings.findChildViewById(rootView, id);
      if (welComeLoginR == null) {
        break missingId;
      }

      // Casting the root to LinearLayout throws ClassCastException if the layout's top view has
      // another type.
      return new ActivityAstarRegisterBinding((LinearLayout) rootView, btnRegister, erPsw, erPswR,
          erUserName, symbolR, tvLogin, welComeLoginR);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
