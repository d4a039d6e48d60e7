/*
 * Copies the five views of one audio list row into a PicsAdapter ViewHolder's fields.
 * ButterKnife.bind in the holder's constructor triggers it, once for each row view the adapter
 * inflates. No click listeners are set here, because the holder installs its own.
 */
package com.lanlera.shareapps.music;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.filetransfer.copydata.cloneit.R;

public class MusicFragment$PicsAdapter$ViewHolder_ViewBinding implements Unbinder {
  private MusicFragment.PicsAdapter.ViewHolder target;

  @UiThread
  public MusicFragment$PicsAdapter$ViewHolder_ViewBinding(MusicFragment.PicsAdapter.ViewHolder target, View source) {
    this.target = target;

    // Each lookup throws if audio_list_item has no view with that id or the view has the wrong
    // class.
    target.tvName = Utils.findRequiredViewAsType(source, R.id.tvName, "field 'tvName'", TextView.class);
    target.tvDuration = Utils.findRequiredViewAsType(source, R.id.tvDuration, "field 'tvDuration'", TextView.class);
    target.tvSize = Utils.findRequiredViewAsType(source, R.id.tvSize, "field 'tvSize'", TextView.class);
    target.tvArtist = Utils.findRequiredViewAsType(source, R.id.tvArtist, "field 'tvArtist'", TextView.class);
    target.checkBox = Utils.findRequiredViewAsType(source, R.id.checkBox, "field 'checkBox'", CheckBox.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MusicFragment.PicsAdapter.ViewHolder target = this.target;
    // A repeated unbind throws, because target was nulled on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvName = null;
    target.tvDuration = null;
    target.tvSize = null;
    target.tvArtist = null;
    target.checkBox = null;
  }
}
