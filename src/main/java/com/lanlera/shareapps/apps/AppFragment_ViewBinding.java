/*
 * Binds AppFragment's share bar: it finds btnShare, btnCancel and llShare in the inflated view,
 * failing if any is missing, and routes button clicks through debouncing listeners to onClickShare
 * and onClickCancel. unbind undoes this by clearing the fields and listeners, and it may run only
 * once.
 */
package com.lanlera.shareapps.apps;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.filetransfer.copydata.cloneit.R;

public class AppFragment_ViewBinding implements Unbinder {
  private AppFragment target;

  private View viewBtnShare;

  private View viewBtnCancel;

  @UiThread
  public AppFragment_ViewBinding(final AppFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btnShare, "field 'btnShare' and method 'onClickShare'");
    target.btnShare = Utils.castView(view, R.id.btnShare, "field 'btnShare'", Button.class);
    viewBtnShare = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickShare();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnCancel, "field 'btnCancel' and method 'onClickCancel'");
    target.btnCancel = Utils.castView(view, R.id.btnCancel, "field 'btnCancel'", Button.class);
    viewBtnCancel = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickCancel();
      }
    });
    target.llShare = Utils.findRequiredViewAsType(source, R.id.llShare, "field 'llShare'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AppFragment target = this.target;
    // A second call finds target null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnShare = null;
    target.btnCancel = null;
    target.llShare = null;

    // Removing the listeners stops the buttons from keeping the fragment reachable.
    viewBtnShare.setOnClickListener(null);
    viewBtnShare = null;
    viewBtnCancel.setOnClickListener(null);
    viewBtnCancel = null;
  }
}
