/*
 * Binds the four views of a transfer-list row (name, image, size text, progress bar) onto a
 * FilesAdapter.ViewHolder by id, and clears them again on unbind. The constructor must run before
 * unbind, and unbind may run only once.
 */
package com.lanlera.shareapps.wifi;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.filetransfer.copydata.cloneit.R;

/**
 * Butter Knife binding object for one row holder; it keeps the holder only so unbind can null its
 * fields.
 */
public class WifiMainFragment2$FilesAdapter$ViewHolder_ViewBinding implements Unbinder {
  private WifiMainFragment2.FilesAdapter.ViewHolder target;

  @UiThread
  public WifiMainFragment2$FilesAdapter$ViewHolder_ViewBinding(WifiMainFragment2.FilesAdapter.ViewHolder target, View source) {
    this.target = target;

    // findRequiredViewAsType fails at bind time if the row layout lacks this id or the view has
    // another type, so a layout change shows up at once.
    target.tvName = Utils.findRequiredViewAsType(source, R.id.tvName, "field 'tvName'", TextView.class);
    target.image = Utils.findRequiredViewAsType(source, android.support.design.R.id.image, "field 'image'", ImageView.class);
    target.tvSize = Utils.findRequiredViewAsType(source, R.id.tvSize, "field 'tvSize'", TextView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    WifiMainFragment2.FilesAdapter.ViewHolder target = this.target;
    // The target is cleared before the views, so a second unbind call fails here rather than
    // silently repeating.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvName = null;
    target.image = null;
    target.tvSize = null;
    target.progressBar = null;
  }
}
