/*
 * Binds the WifiMainFragment layout's views by id to the fragment's fields, routes btnFinish
 * clicks to onClickFinish, and undoes both in unbind(). Each lookup is required: a missing id or a
 * view of another type throws during construction, so the layout must contain every id used here.
 * viewTransferIndicator and dashLine are bound as plain View with no cast. unbind() may run once
 * per binding; it clears each field bound in the constructor, then detaches the click listener.
 */
package com.lanlera.shareapps.wifi;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.filetransfer.copydata.cloneit.R;
import com.skyfishjy.library.RippleBackground;

public class WifiMainFragment_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind(), which uses the null value to detect a second call.
   */
  private WifiMainFragment target;

  /**
   * Kept because unbind() nulls target.btnFinish before it removes the listener, so it needs its
   * own reference to the button.
   */
  private View btnFinishView;

  @UiThread
  public WifiMainFragment_ViewBinding(final WifiMainFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType puts the quoted field name in its failure message when the id is
    // absent, which points to the layout entry that is missing.
    target.llParent = Utils.findRequiredViewAsType(source, R.id.llParent, "field 'llParent'", LinearLayout.class);
    target.rippleAnimation = Utils.findRequiredViewAsType(source, R.id.rippleAnimation, "field 'rippleAnimation'", RippleBackground.class);
    target.llTransferAnim = Utils.findRequiredViewAsType(source, R.id.llTransferAnim, "field 'llTransferAnim'", LinearLayout.class);
    target.llInfo = Utils.findRequiredViewAsType(source, R.id.llInfo, "field 'llInfo'", LinearLayout.class);
    target.llFiles = Utils.findRequiredViewAsType(source, R.id.llFiles, "field 'llFiles'", LinearLayout.class);
    target.llSuccess = Utils.findRequiredViewAsType(source, R.id.llSuccess, "field 'llSuccess'", LinearLayout.class);
    target.llTransferInfo = Utils.findRequiredViewAsType(source, R.id.llTransferInfo, "field 'llTransferInfo'", LinearLayout.class);
    // No cast is applied, so any view class with this id is accepted.
    target.viewTransferIndicator = Utils.findRequiredView(source, R.id.viewTransferIndicator, "field 'viewTransferIndicator'");
    target.tvTips = Utils.findRequiredViewAsType(source, R.id.tvTips, "field 'tvTips'", TextView.class);
    target.tvCount = Utils.findRequiredViewAsType(source, R.id.tvCount, "field 'tvCount'", TextView.class);
    target.tvSize = Utils.findRequiredViewAsType(source, R.id.tvSize, "field 'tvSize'", TextView.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.btnFinish, "field 'btnFinish' and method 'onClickFinish'");
    target.btnFinish = Utils.castView(view, R.id.btnFinish, "field 'btnFinish'", Button.class);
    btnFinishView = view;
    // Clicks go through DebouncingOnClickListener, so one that arrives while a previous click is
    // still being handled is dropped rather than calling onClickFinish again.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickFinish();
      }
    });
    target.tvTotalInfo = Utils.findRequiredViewAsType(source, R.id.tvTotalInfo, "field 'tvTotalInfo'", TextView.class);
    target.centerImage = Utils.findRequiredViewAsType(source, R.id.centerImage, "field 'centerImage'", ImageView.class);
    target.tvProfile = Utils.findRequiredViewAsType(source, R.id.tvProfile, "field 'tvProfile'", TextView.class);
    target.llMy = Utils.findRequiredViewAsType(source, R.id.llMy, "field 'llMy'", LinearLayout.class);
    target.imgMy = Utils.findRequiredViewAsType(source, R.id.imgMy, "field 'imgMy'", ImageView.class);
    target.tvMyName = Utils.findRequiredViewAsType(source, R.id.tvMyName, "field 'tvMyName'", TextView.class);
    target.llPeer = Utils.findRequiredViewAsType(source, R.id.llPeer, "field 'llPeer'", LinearLayout.class);
    target.imgPeer = Utils.findRequiredViewAsType(source, R.id.imgPeer, "field 'imgPeer'", ImageView.class);
    target.tvPeerName = Utils.findRequiredViewAsType(source, R.id.tvPeerName, "field 'tvPeerName'", TextView.class);
    target.dashLine = Utils.findRequiredView(source, R.id.dashLine, "field 'dashLine'");
  }

  @Override
  @CallSuper
  public void unbind() {
    WifiMainFragment target = this.target;
    // Reading into a local and nulling this.target before clearing means a repeat call fails here
    // instead of clearing fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.llParent = null;
    target.rippleAnimation = null;
    target.llTransferAnim = null;
    target.llInfo = null;
    target.llFiles = null;
    target.llSuccess = null;
    target.llTransferInfo = null;
    target.viewTransferIndicator = null;
    target.tvTips = null;
    target.tvCount = null;
    target.tvSize = null;
    target.recyclerView = null;
    target.btnFinish = null;
    target.tvTotalInfo = null;
    target.centerImage = null;
    target.tvProfile = null;
    target.llMy = null;
    target.imgMy = null;
    target.tvMyName = null;
    target.llPeer = null;
    target.imgPeer = null;
    target.tvPeerName = null;
    target.dashLine = null;

    // Removing the listener also drops the fragment reference captured by the anonymous listener
    // class.
    btnFinishView.setOnClickListener(null);
    btnFinishView = null;
  }
}
