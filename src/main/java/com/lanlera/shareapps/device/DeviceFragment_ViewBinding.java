/*
 * Copies the views of a DeviceFragment layout into that fragment's fields and sends taps on the
 * share and cancel buttons to onClickShare and onClickCancel. It binds the same views as
 * DeviceFragment2_ViewBinding and adds a RecyclerView and an empty-state TextView. Every lookup
 * runs once in the constructor, after the fragment's view exists. unbind must be called only once:
 * it nulls each bound field and removes both listeners.
 */
package com.lanlera.shareapps.device;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.filetransfer.copydata.cloneit.R;

public class DeviceFragment_ViewBinding implements Unbinder {
    private DeviceFragment target;

    /**
     * Held only so unbind can remove the cancel button's listener.
     */
    private View viewCancel;

    private View viewShare;

    @UiThread
    public DeviceFragment_ViewBinding(final DeviceFragment target, View source) {
        this.target = target;

        View view;
        // The layout must supply a RecyclerView with this id. A missing view or a view of the
        // wrong class throws, with the quoted field name in the message.
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
        // One lookup serves two purposes: the view is cast into btnShare and also receives the
        // click listener.
        view = Utils.findRequiredView(source, R.id.btnShare, "field 'btnShare' and method 'onClickShare'");
        target.btnShare = Utils.castView(view, R.id.btnShare, "field 'btnShare'", Button.class);
        viewShare = view;
        // Repeat taps that arrive before the previous click has been handled are dropped, so the
        // share action does not run twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickShare();
            }
        });
        view = Utils.findRequiredView(source, R.id.btnCancel, "field 'btnCancel' and method 'onClickCancel'");
        target.btnCancel = Utils.castView(view, R.id.btnCancel, "field 'btnCancel'", Button.class);
        viewCancel = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickCancel();
            }
        });
        target.llShare = Utils.findRequiredViewAsType(source, R.id.llShare, "field 'llShare'", LinearLayout.class);
        target.llPath = Utils.findRequiredViewAsType(source, R.id.llPath, "field 'llPath'", LinearLayout.class);
        target.horizontalScrollView = Utils.findRequiredViewAsType(source, R.id.horizontalScrollView, "field 'horizontalScrollView'", HorizontalScrollView.class);
        // The empty TextView is required as well, so a layout without R.id.empty fails at bind
        // time rather than later.
        target.empty = Utils.findRequiredViewAsType(source, R.id.empty, "field 'empty'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        DeviceFragment target = this.target;
        // A second unbind call throws instead of failing silently, because target is already null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.recyclerView = null;
        target.btnShare = null;
        target.btnCancel = null;
        target.llShare = null;
        target.llPath = null;
        target.horizontalScrollView = null;
        target.empty = null;

        // Removing the listeners stops the anonymous click handlers from keeping the fragment
        // reachable through the views.
        viewShare.setOnClickListener(null);
        viewShare = null;
        viewCancel.setOnClickListener(null);
        viewCancel = null;
    }
}
