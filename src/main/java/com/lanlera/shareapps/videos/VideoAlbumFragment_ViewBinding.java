/*
 * Binds the video list screen's views onto the fragment and wires its share and cancel buttons to
 * onClickShare and onClickCancel. Every view is required, so a missing id fails when the binding
 * is created. unbind reverses this once: it clears the fragment's view fields and detaches both
 * click listeners, and a second call throws.
 */
package com.lanlera.shareapps.videos;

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

public class VideoAlbumFragment_ViewBinding implements Unbinder {
  private VideoAlbumFragment target;

  /**
   * The button views are held here, apart from the fragment's fields, so unbind can remove their
   * listeners after those fields are nulled.
   */
  private View viewBtnShare;

  private View viewBtnCancel;

  @UiThread
  public VideoAlbumFragment_ViewBinding(final VideoAlbumFragment target, View source) {
    this.target = target;

    View view;
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.btnShare, "field 'btnShare' and method 'onClickShare'");
    target.btnShare = Utils.castView(view, R.id.btnShare, "field 'btnShare'", Button.class);
    viewBtnShare = view;
    // DebouncingOnClickListener ignores further clicks until the main thread has processed the
    // current one, so a quick double tap does not share twice.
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
    target.empty = Utils.findRequiredViewAsType(source, R.id.empty, "field 'empty'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    VideoAlbumFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.btnShare = null;
    target.btnCancel = null;
    target.llShare = null;
    target.empty = null;

    viewBtnShare.setOnClickListener(null);
    viewBtnShare = null;
    viewBtnCancel.setOnClickListener(null);
    viewBtnCancel = null;
  }
}
