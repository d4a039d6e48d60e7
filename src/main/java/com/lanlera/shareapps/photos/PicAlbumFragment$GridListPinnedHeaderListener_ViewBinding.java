/*
 * Binds the pinned-header listener's title field to the section_text TextView in a header view,
 * and clears it on unbind. The lookup fails if that view is missing. Unbind works once; a second
 * call throws because target is already null.
 */
package com.lanlera.shareapps.photos;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.filetransfer.copydata.cloneit.R;

public class PicAlbumFragment$GridListPinnedHeaderListener_ViewBinding implements Unbinder {
  private PicAlbumFragment.GridListPinnedHeaderListener target;

  @UiThread
  public PicAlbumFragment$GridListPinnedHeaderListener_ViewBinding(PicAlbumFragment.GridListPinnedHeaderListener target,
      View source) {
    this.target = target;

    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.section_text, "field 'tvTitle'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PicAlbumFragment.GridListPinnedHeaderListener target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTitle = null;
  }
}
