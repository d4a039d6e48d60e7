/*
 * Fills a grid cell holder's image and checkBox fields from the cell view, and nulls them on
 * unbind. The image id comes from the design support library's R class, while checkBox uses the
 * app's R, so the cell layout must contain both ids or the lookup fails. Unbind works once; a
 * repeat call throws.
 */
package com.lanlera.shareapps.photos;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.R;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class PicAlbumFragment$PicsAdapter$ViewHolder_ViewBinding implements Unbinder {
  private PicAlbumFragment.PicsAdapter.ViewHolder target;

  @UiThread
  public PicAlbumFragment$PicsAdapter$ViewHolder_ViewBinding(PicAlbumFragment.PicsAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.imageView = Utils.findRequiredViewAsType(source, R.id.image, "field 'imageView'", ImageView.class);
    target.checkBox = Utils.findRequiredView(source, com.filetransfer.copydata.cloneit.R.id.checkBox, "field 'checkBox'");
  }

  @Override
  @CallSuper
  public void unbind() {
    PicAlbumFragment.PicsAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageView = null;
    target.checkBox = null;
  }
}
