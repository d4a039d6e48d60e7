/*
 * Binds views from an inflated hierarchy to the fields of a WifiMainFragment2 and routes btnFinish
 * clicks to its onClickFinish. The constructor looks up each view by id and casts it, throwing if
 * one is missing or of the wrong type. unbind() then clears the same fields and the click
 * listener. Construct it once per view hierarchy and call unbind() once, because a second call
 * throws.
 */
package com.lanlera.shareapps.wifi;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.filetransfer.copydata.cloneit.R;
import com.skyfishjy.library.RippleBackground;

public class WifiMainFragment2_ViewBinding implements Unbinder {
  private WifiMainFragment2 target;

  /**
   * Held separately so unbind() can still remove the click listener after target.btnFinish has
   * been set to null.
   */
  private View btnFinishView;

  @UiThread
  public WifiMainFragment2_ViewBinding(final WifiMainFragment2 target, View source) {
    this.target = target;

    View view;
    target.rippleAnimation = Utils.findRequiredViewAsType(source, R.id.rippleAnimation, "field 'rippleAnimation'", RippleBackground.class);
    target.llInfo = Utils.findRequiredViewAsType(source, R.id.llInfo, "field 'llInfo'", LinearLayout.class);
    target.llFiles = Utils.findRequiredViewAsType(source, R.id.llFiles, "field 'llFiles'", LinearLayout.class);
    target.llSuccess = Utils.findRequiredViewAsType(source, R.id.llSuccess, "field 'llSuccess'", LinearLayout.class);
    target.llTransferInfo = Utils.findRequiredViewAsType(source, R.id.llTransferInfo, "field 'llTransferInfo'", LinearLayout.class);
    target.tvTips = Utils.findRequiredViewAsType(source, R.id.tvTips, "field 'tvTips'", TextView.class);
    target.tvCount = Utils.findRequiredViewAsType(source, R.id.tvCount, "field 'tvCount'", TextView.class);
    target.tvSize = Utils.findRequiredViewAsType(source, R.id.tvSize, "field 'tvSize'", TextView.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    // Fetched as a plain View first because the same view both fills the btnFinish field and
    // receives the listener. The description names both, for the error message if the id is
    // absent.
    view = Utils.findRequiredView(source, R.id.btnFinish, "field 'btnFinish' and method 'onClickFinish'");
    target.btnFinish = Utils.castView(view, R.id.btnFinish, "field 'btnFinish'", Button.class);
    btnFinishView = view;
    // DebouncingOnClickListener ignores a click that arrives while an earlier one is still being
    // handled, so a double tap runs onClickFinish once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickFinish();
      }
    });
    target.tvTotalInfo = Utils.findRequiredViewAsType(source, R.id.tvTotalInfo, "field 'tvTotalInfo'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    WifiMainFragment2 target = this.target;
    // target doubles as the bound flag: it is read into a local and nulled before anything is
    // cleared, so a repeated unbind() stops at this check.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rippleAnimation = null;
    target.llInfo = null;
    target.llFiles = null;
    target.llSuccess = null;
    target.llTransferInfo = null;
    target.tvTips = null;
    target.tvCount = null;
    target.tvSize = null;
    target.recyclerView = null;
    target.btnFinish = null;
    target.tvTotalInfo = null;

    btnFinishView.setOnClickListener(null);
    btnFinishView = null;
  }
}
