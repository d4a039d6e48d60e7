/*
 * Copies the views of a DeviceFragment2 layout into that fragment's fields and sends taps on the
 * share and cancel buttons to its onClickShare and onClickCancel methods. The constructor does
 * every lookup in one pass, so it has to run after the fragment's view hierarchy exists. unbind
 * undoes this: it clears the same fields and detaches both listeners so the views can be released.
 */
package com.lanlera.shareapps.device;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.filetransfer.copydata.cloneit.R;

public class DeviceFragment2_ViewBinding implements Unbinder {
  /**
   * unbind sets this to null, which is how a second unbind call is detected.
   */
  private DeviceFragment2 target;

  /**
   * Kept only so unbind can detach the click listener from the cancel button.
   */
  private View viewCancel;

  private View viewShare;

  @UiThread
  public DeviceFragment2_ViewBinding(final DeviceFragment2 target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the layout has no view with this id. The description string names
    // the field and the method in that error.
    view = Utils.findRequiredView(source, R.id.btnShare, "field 'btnShare' and method 'onClickShare'");
    target.btnShare = Utils.castView(view, R.id.btnShare, "field 'btnShare'", Button.class);
    viewShare = view;
    // DebouncingOnClickListener drops a repeat click that arrives before the previous one is
    // handled, so a double tap calls onClickShare once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickShare();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnCancel, "field 'btnCancel' and method 'onClickCancel'");
    target.btnCancel = Utils.castView(view, R.id.btnCancel, "field 'btnCancel'", Button.class);
    viewCancel = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickCancel();
      }
    });
    // findRequiredViewAsType also checks the view's class and throws on a mismatch. The target
    // fields must be non-private, because they are assigned directly.
    target.llShare = Utils.findRequiredViewAsType(source, R.id.llShare, "field 'llShare'", LinearLayout.class);
    target.llPath = Utils.findRequiredViewAsType(source, R.id.llPath, "field 'llPath'", LinearLayout.class);
    target.horizontalScrollView = Utils.findRequiredViewAsType(source, R.id.horizontalScrollView, "field 'horizontalScrollView'", HorizontalScrollView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DeviceFragment2 target = this.target;
    // target is cleared first, so any later call fails here rather than touching fields that are
    // already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnShare = null;
    target.btnCancel = null;
    target.llShare = null;
    target.llPath = null;
    target.horizontalScrollView = null;

    viewShare.setOnClickListener(null);
    viewShare = null;
    viewCancel.setOnClickListener(null);
    viewCancel = null;
  }
}
