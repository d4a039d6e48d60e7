/*
 * Connects one video row's view fields to the views inside its item layout, then clears them
 * again. The constructor looks up each view by id and casts it to the field's type, so a layout
 * that lacks one of them fails when the row is bound rather than later. unbind may run only once.
 */
package com.lanlera.shareapps.videos;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.R;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class VideoAlbumFragment$PicsAdapter$ViewHolder_ViewBinding implements Unbinder {
  /**
   * Kept so that unbind can null the row's fields. It is set to null by unbind to mark the
   * bindings as cleared.
   */
  private VideoAlbumFragment.PicsAdapter.ViewHolder target;

  @UiThread
  public VideoAlbumFragment$PicsAdapter$ViewHolder_ViewBinding(VideoAlbumFragment.PicsAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.imageView = Utils.findRequiredViewAsType(source, R.id.image, "field 'imageView'", ImageView.class);
    target.tvName = Utils.findRequiredViewAsType(source, com.filetransfer.copydata.cloneit.R.id.tvName, "field 'tvName'", TextView.class);
    target.tvDuration = Utils.findRequiredViewAsType(source, com.filetransfer.copydata.cloneit.R.id.tvDuration, "field 'tvDuration'", TextView.class);
    target.tvSize = Utils.findRequiredViewAsType(source, com.filetransfer.copydata.cloneit.R.id.tvSize, "field 'tvSize'", TextView.class);
    target.checkBox = Utils.findRequiredViewAsType(source, com.filetransfer.copydata.cloneit.R.id.checkBox, "field 'checkBox'", CheckBox.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    VideoAlbumFragment.PicsAdapter.ViewHolder target = this.target;
    // A second unbind call throws rather than silently clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageView = null;
    target.tvName = null;
    target.tvDuration = null;
    target.tvSize = null;
    target.checkBox = null;
  }
}
