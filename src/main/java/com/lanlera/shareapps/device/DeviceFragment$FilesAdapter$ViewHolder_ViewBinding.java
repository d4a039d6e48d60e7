/*
 * Wires the row views of the file list's view holder: the constructor looks up the name, icon,
 * size and checkbox views in the inflated row and stores them in the holder's fields, throwing if
 * any is missing or of the wrong type, and unbind() clears those fields again.
 */
package com.lanlera.shareapps.device;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.filetransfer.copydata.cloneit.R;

public class DeviceFragment$FilesAdapter$ViewHolder_ViewBinding implements Unbinder {
  private DeviceFragment.FilesAdapter.ViewHolder target;

  @UiThread
  public DeviceFragment$FilesAdapter$ViewHolder_ViewBinding(DeviceFragment.FilesAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.tvName = Utils.findRequiredViewAsType(source, R.id.tvName, "field 'tvName'", TextView.class);
    target.icon = Utils.findRequiredViewAsType(source, android.support.v4.R.id.icon, "field 'icon'", ImageView.class);
    target.tvSize = Utils.findRequiredViewAsType(source, R.id.tvSize, "field 'tvSize'", TextView.class);
    target.checkBox = Utils.findRequiredViewAsType(source, R.id.checkBox, "field 'checkBox'", CheckBox.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DeviceFragment.FilesAdapter.ViewHolder target = this.target;
    // A second unbind() call throws instead of passing silently, because target is nulled on the
    // first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvName = null;
    target.icon = null;
    target.tvSize = null;
    target.checkBox = null;
  }
}
