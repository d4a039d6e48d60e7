/*
 * Connects one folder page to its layout: the constructor fills the page's list and empty-label
 * fields from the inflated view, and unbind sets them back to null. Because the target is cleared
 * first, a second unbind call throws instead of clearing twice.
 */
package com.lanlera.shareapps.device;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.filetransfer.copydata.cloneit.R;

public class DeviceFragment2$FolderFragment_ViewBinding implements Unbinder {
  private DeviceFragment2.FolderFragment target;

  @UiThread
  public DeviceFragment2$FolderFragment_ViewBinding(DeviceFragment2.FolderFragment target,
      View source) {
    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    target.empty = Utils.findRequiredViewAsType(source, R.id.empty, "field 'empty'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DeviceFragment2.FolderFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.empty = null;
  }
}
