/*
 * Binds the views of a photo album fragment's layout into the fragment's fields and routes their
 * clicks to its handlers, then undoes all of it. The constructor looks up each view by id in the
 * given root and assigns it to the target. For the four clickable views it also keeps its own
 * reference, so unbind can detach their listeners. unbind must follow the constructor and may run
 * only once; a second call throws.
 */
package com.lanlera.shareapps.photos;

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
import com.lanlera.shareapps.views.PinnedHeaderRecyclerView;

public class PicAlbumFragment_ViewBinding implements Unbinder {
    /**
     * Held until unbind; null afterwards marks the binding as cleared.
     */
    private PicAlbumFragment target;

    /**
     * These view references are kept only so unbind can remove the click listeners set on them.
     */
    private View viewLlCamera;

    private View viewLlPhoto;

    private View viewBtnShare;

    private View viewBtnCancel;

    @UiThread
    public PicAlbumFragment_ViewBinding(final PicAlbumFragment target, View source) {
        this.target = target;

        View view;
        // Each lookup is required: Butter Knife's Utils throws if the id is absent from the source
        // view or the view is not of the given class, naming the field in its message.
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", PinnedHeaderRecyclerView.class);
        target.recyclerView2 = Utils.findRequiredViewAsType(source, R.id.recyclerView2, "field 'recyclerView2'", RecyclerView.class);
        // Found as a plain View first, so the same object both fills the field after a cast and
        // carries the listener.
        view = Utils.findRequiredView(source, R.id.llCamera, "field 'llCamera' and method 'onClickView'");
        target.llCamera = Utils.castView(view, R.id.llCamera, "field 'llCamera'", LinearLayout.class);
        viewLlCamera = view;
        // A debouncing listener drops a click that arrives while another debounced click is still
        // being handled, so a double tap calls onClickView once. llCamera and llPhoto share
        // onClickView, which receives the clicked view to tell them apart.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClickView(clicked);
            }
        });
        view = Utils.findRequiredView(source, R.id.llPhoto, "field 'llPhoto' and method 'onClickView'");
        target.llPhoto = Utils.castView(view, R.id.llPhoto, "field 'llPhoto'", LinearLayout.class);
        viewLlPhoto = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClickView(clicked);
            }
        });
        target.tvCamera = Utils.findRequiredViewAsType(source, R.id.tvCamera, "field 'tvCamera'", TextView.class);
        target.tvPhoto = Utils.findRequiredViewAsType(source, R.id.tvPhotos, "field 'tvPhoto'", TextView.class);
        view = Utils.findRequiredView(source, R.id.btnShare, "field 'btnShare' and method 'onClickShare'");
        target.btnShare = Utils.castView(view, R.id.btnShare, "field 'btnShare'", Button.class);
        viewBtnShare = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                // The share and cancel handlers take no argument, so the clicked view is not
                // passed on.
                target.onClickShare();
            }
        });
        view = Utils.findRequiredView(source, R.id.btnCancel, "field 'btnCancel' and method 'onClickCancel'");
        target.btnCancel = Utils.castView(view, R.id.btnCancel, "field 'btnCancel'", Button.class);
        viewBtnCancel = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClickCancel();
            }
        });
        target.llShare = Utils.findRequiredViewAsType(source, R.id.llShare, "field 'llShare'", LinearLayout.class);
    }

    @Override
    @CallSuper

    public void unbind() {
        PicAlbumFragment target = this.target;
        // Clearing target before the fields means a repeated unbind hits this check instead of
        // nulling the fields twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.recyclerView = null;
        target.recyclerView2 = null;
        target.llCamera = null;
        target.llPhoto = null;
        target.tvCamera = null;
        target.tvPhoto = null;
        target.btnShare = null;
        target.btnCancel = null;
        target.llShare = null;

        // The anonymous listeners capture the fragment, so they are removed here; otherwise the
        // views could keep it reachable after unbinding.
        viewLlCamera.setOnClickListener(null);
        viewLlCamera = null;
        viewLlPhoto.setOnClickListener(null);
        viewLlPhoto = null;
        viewBtnShare.setOnClickListener(null);
        viewBtnShare = null;
        viewBtnCancel.setOnClickListener(null);
        viewBtnCancel = null;
    }
}
