/*
 * Binds the main screen's views to typed fields under a ScrollView root: a RadioGroup, four
 * RadioButtons, a Button, seven TextViews, four ImageViews, a LinearLayout and a FrameLayout.
 * inflate creates the view tree from the layout and passes it to bind, and bind also accepts a
 * tree inflated elsewhere. bind checks nineteen child views one by one and constructs the binding
 * only when all are present, so callers can use every field without null checks.
 */
package com.garvilor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garvilor.R;

public final class ActivityAstarMainBinding implements ViewBinding {
  /**
   * Kept private and returned by getRoot; rootScrollView refers to the same object.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageView activityConfigImg;

  @NonNull
  public final TextView currentLine;

  @NonNull
  public final TextView demo;

  @NonNull
  public final TextView demo1;

  @NonNull
  public final ImageView ivWave;

  @NonNull
  public final ImageView ivWave1;

  @NonNull
  public final ImageView ivWave2;

  @NonNull
  public final RadioGroup kernelRadio;

  @NonNull
  public final TextView messageClose;

  @NonNull
  public final TextView messageShow;

  @NonNull
  public final TextView messageTitle;

  @NonNull
  public final TextView messageTitleBack;

  @NonNull
  public final RadioButton radioTrojan;

  @NonNull
  public final RadioButton radioVless;

  @NonNull
  public final RadioButton radioXhttpReal;

  @NonNull
  public final RadioButton radioXhttpTls;

  /**
   * Not a child lookup: bind fills this with the root view itself, so it is identical to what
   * getRoot returns.
   */
  @NonNull
  public final ScrollView rootScrollView;

  @NonNull
  public final LinearLayout routeSelect;

  @NonNull
  public final Button startStopButton;

  @NonNull
  public final FrameLayout testClickArea;

  /**
   * Private, so instances come only from bind, which has checked every argument first.
   */
  private ActivityAstarMainBinding(@NonNull ScrollView rootView,
      @NonNull ImageView activityConfigImg, @NonNull TextView currentLine, @NonNull TextView demo,
      @NonNull TextView demo1, @NonNull ImageView ivWave, @NonNull ImageView ivWave1,
      @NonNull ImageView ivWave2, @NonNull RadioGroup kernelRadio,
      @NonNull TextView messageClose, @NonNull TextView messageShow,
      @NonNull TextView messageTitle, @NonNull TextView messageTitleBack,
      @NonNull RadioButton radioTrojan, @NonNull RadioButton radioVless,
      @NonNull RadioButton radioXhttpReal, @NonNull RadioButton radioXhttpTls,
      @NonNull ScrollView rootScrollView, @NonNull LinearLayout routeSelect,
      @NonNull Button startStopButton, @NonNull FrameLayout testClickArea) {
    this.rootView = rootView;
    this.activityConfigImg = activityConfigImg;
    this.currentLine = currentLine;
    this.demo = demo;
    this.demo1 = demo1;
    this.ivWave = ivWave;
    this.ivWave1 = ivWave1;
    this.ivWave2 = ivWave2;
    this.kernelRadio = kernelRadio;
    this.messageClose = messageClose;
    this.messageShow = messageShow;
    this.messageTitle = messageTitle;
    this.messageTitleBack = messageTitleBack;
    this.radioTrojan = radioTrojan;
    this.radioVless = radioVless;
    this.radioXhttpReal = radioXhttpReal;
    this.radioXhttpTls = radioXhttpTls;
    this.rootScrollView = rootScrollView;
    this.routeSelect = routeSelect;
    this.startStopButton = startStopButton;
    this.testClickArea = testClickArea;
  }

  /**
   * The covariant return narrows ViewBinding's View to ScrollView, so callers need no cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAstarMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, so the root gets no layout parameters from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAstarMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; the parent, when given, only supplies layout parameters for the
    // root.
    View root = inflater.inflate(R.layout.activity_astar_main, parent, false);
    // Attaching requires a non-null parent, otherwise addView is invoked on null and throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAstarMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A break from any lookup skips the constructor call and lands after the block, where id still
    // holds the id that was not found; with nineteen lookups in a row, only the first missing view
    // is reported even if several are absent.
    missingId: {
      id = R.id.activity_config_img;
      ImageView activityConfigImg = ViewBindings.findChildViewById(rootView, id);
      if (activityConfigImg == null) {
        break missingId;
      }

      id = R.id.currentLine;
      TextView currentLine = ViewBindings.findChildViewById(rootView, id);
      if (currentLine == null) {
        break missingId;
      }

      id = R.id.demo;
      TextView demo = ViewBindings.findChildViewById(rootView, id);
      if (demo == null) {
        break missingId;
      }

      id = R.id.demo1;
      TextView demo1 = ViewBindings.findChildViewById(rootView, id);
      if (demo1 == null) {
        break missingId;
      }

      id = R.id.iv_wave;
      ImageView ivWave = ViewBindings.findChildViewById(rootView, id);
      if (ivWave == null) {
        break missingId;
      }

      id = R.id.iv_wave_1;
      ImageView ivWave1 = ViewBindings.findChildViewById(rootView, id);
      if (ivWave1 == null) {
        break missingId;
      }

      id = R.id.iv_wave_2;
      ImageView ivWave2 = ViewBindings.findChildViewById(rootView, id);
      if (ivWave2 == null) {
        break missingId;
      }

      id = R.id.kernel_radio;
      RadioGroup kernelRadio = ViewBindings.findChildViewById(rootView, id);
      if (kernelRadio == null) {
        break missingId;
      }

      id = R.id.message_close;
      TextView messageClose = ViewBindings.findChildViewById(rootView, id);
      if (messageClose == null) {
        break missingId;
      }

      id = R.id.message_show;
      TextView messageShow = ViewBindings.findChildViewById(rootView, id);
      if (messageShow == null) {
        break missingId;
      }

      id = R.id.message_title;
      TextView messageTitle = ViewBindings.findChildViewById(rootView, id);
      if (messageTitle == null) {
        break missingId;
      }

      id = R.id.message_title_back;
      TextView messageTitleBack = ViewBindings.findChildViewById(rootView, id);
      if (messageTitleBack == null) {
        break missingId;
      }

      id = R.id.radio_trojan;
      RadioButton radioTrojan = ViewBindings.findChildViewById(rootView, id);
      if (radioTrojan == null) {
        break missingId;
      }

      id = R.id.radio_vless;
      RadioButton radioVless = ViewBindings.findChildViewById(rootView, id);
      if (radioVless == null) {
        break missingId;
      }

      id = R.id.radio_xhttpReal;
      RadioButton radioXhttpReal = ViewBindings.findChildViewById(rootView, id);
      if (radioXhttpReal == null) {
        break missingId;
      }

      id = R.id.radio_xhttpTls;
      RadioButton radioXhttpTls = ViewBindings.findChildViewById(rootView, id);
      if (radioXhttpTls == null) {
        break missingId;
      }

      // The root needs no lookup and cannot be missing, so it is taken by casting rootView; a root
      // that is not a ScrollView throws ClassCastException here, after the earlier lookups have
      // already succeeded.
      ScrollView rootScrollView = (ScrollView) rootView;

      id = R.id.routeSelect;
      LinearLayout routeSelect = ViewBindings.findChildViewById(rootView, id);
      if (routeSelect == null) {
        break missingId;
      }

      id = R.id.startStopButton;
      Button startStopButton = ViewBindings.findChildViewById(rootView, id);
      if (startStopButton == null) {
        break missingId;
      }

      id = R.id.testClickArea;
      FrameLayout testClickArea = ViewBindings.findChildViewById(rootView, id);
      if (testClickArea == null) {
        break missingId;
      }

      // Arguments follow the constructor's parameter order, which is alphabetical by field name
      // with rootView first; adding a view means updating the field list, the constructor and this
      // call together.
      return new ActivityAstarMainBinding((ScrollView) rootView, activityConfigImg, currentLine,
          demo, demo1, ivWave, ivWave1, ivWave2, kernelRadio, messageClose, messageShow,
          messageTitle, messageTitleBack, radioTrojan, radioVless, radioXhttpReal, radioXhttpTls,
          rootScrollView, routeSelect, startStopButton, testClickArea);
    }
    // getResourceName turns the stored id into its resource name so the exception identifies which
    // view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
