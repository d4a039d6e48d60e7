/*
 * Binds the four views of one file row in the folder list. The constructor looks each view up by
 * id in the inflated row and stores it in the holder's fields, and unbind sets those fields back
 * to null. The target is forgotten first, so a second unbind call throws IllegalStateException
 * instead of running again.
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

public class DeviceFragment2$FolderFragment$FilesAdapter$ViewHolder_ViewBinding implements Unbinder {
  private DeviceFragment2.FolderFragment.FilesAdapter.ViewHolder target;

  @UiThread
  public DeviceFragment2$FolderFragment$FilesAdapter$ViewHolder_ViewBinding(
      DeviceFragment2.FolderFragment.FilesAdapter.ViewHolder target, View source) {
    this.target = target;

    target.tvName = Utils.findRequiredViewAsType(source, R.id.tvName, "field 'tvName'", TextView.class);
    // The icon id comes from the support library's R class rather than the app's, so the row
    // layout must use that same id.
    target.icon = Utils.findRequiredViewAsType(source, android.support.v4.R.id.icon, "field 'icon'", ImageView.class);
    target.tvSize = Utils.findRequiredViewAsType(source, R.id.tvSize, "field 'tvSize'", TextView.class);
    target.checkBox = Utils.findRequiredViewAsType(source, R.id.checkBox, "field 'checkBox'", CheckBox.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DeviceFragment2.FolderFragment.FilesAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvName = null;
    target.icon = null;
    target.tvSize = null;
    target.checkBox = null;
  }
}
