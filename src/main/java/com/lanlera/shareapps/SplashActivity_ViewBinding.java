/*
 * Binds SplashActivity's views and click handlers to a layout. The constructor looks up four views
 * by id and stores them in the activity's fields. It then wires eleven clickable views to
 * onClickView, onClickProfile or onNavItemClicked through debouncing listeners, keeping each view
 * in a field. unbind reverses this once, nulling the activity's fields and removing every
 * listener, and throws if called again. The one-argument constructor binds against the window's
 * decor view.
 */
package com.lanlera.shareapps;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.filetransfer.copydata.cloneit.R;

public class SplashActivity_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; unbind uses null to detect a second call.
   */
  private SplashActivity target;

  /**
   * Each of these fields keeps a view that was given a listener, so unbind can remove it without
   * looking the view up again.
   */
  private View btnReceiveView;

  private View btnSendView;

  private View btnReceivedView;

  private View btnFtpView;

  private View llProfileView;

  private View navReceivedView;

  private View navBackupView;

  private View navShareView;

  private View navSettingsView;

  private View navRateView;

  private View navAboutView;

  @UiThread
  public SplashActivity_ViewBinding(SplashActivity target) {
    // The whole window decor is searched, so ids anywhere in the activity's content are found.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SplashActivity_ViewBinding(final SplashActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is missing or the view is not of the given class;
    // the quoted text names the field in that error.
    target.gridView = Utils.findRequiredViewAsType(source, R.id.grid, "field 'gridView'", GridView.class);
    target.tvDeviceName = Utils.findRequiredViewAsType(source, R.id.tvDeviceName, "field 'tvDeviceName'", TextView.class);
    target.profile_image = Utils.findRequiredViewAsType(source, R.id.profile_image, "field 'profile_image'", ImageView.class);
    target.adContainer = Utils.findRequiredViewAsType(source, R.id.adContainer, "field 'adContainer'", FrameLayout.class);
    // The same local is reused for each lookup; its value is copied to a field before the next
    // lookup replaces it.
    view = Utils.findRequiredView(source, R.id.btn_receive, "method 'onClickView'");
    btnReceiveView = view;
    // DebouncingOnClickListener ignores further clicks until a post on the main thread re-enables
    // it, so a fast double tap calls the target once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickView(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_send, "method 'onClickView'");
    btnSendView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickView(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_received, "method 'onClickView'");
    btnReceivedView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickView(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnFtp, "method 'onClickView'");
    btnFtpView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickView(v);
      }
    });
    // The profile area goes to its own handler, onClickProfile.
    view = Utils.findRequiredView(source, R.id.llProfile, "method 'onClickProfile'");
    llProfileView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickProfile(v);
      }
    });
    // All six navigation items share onNavItemClicked, so the handler must tell them apart by the
    // view passed in.
    view = Utils.findRequiredView(source, R.id.nav_received, "method 'onNavItemClicked'");
    navReceivedView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onNavItemClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.nav_backup, "method 'onNavItemClicked'");
    navBackupView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onNavItemClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.nav_share, "method 'onNavItemClicked'");
    navShareView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onNavItemClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.nav_settings, "method 'onNavItemClicked'");
    navSettingsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onNavItemClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.nav_rate, "method 'onNavItemClicked'");
    navRateView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onNavItemClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.nav_about, "method 'onNavItemClicked'");
    navAboutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onNavItemClicked(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SplashActivity target = this.target;
    // Copying target to a local and nulling the field first makes a second unbind fail here, not
    // later on the view fields below that are already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The activity's fields are cleared so it no longer holds the views after unbinding.
    target.gridView = null;
    target.tvDeviceName = null;
    target.profile_image = null;
    target.adContainer = null;

    // Each listener is removed before its field is nulled, so the view can no longer call into the
    // activity.
    btnReceiveView.setOnClickListener(null);
    btnReceiveView = null;
    btnSendView.setOnClickListener(null);
    btnSendView = null;
    btnReceivedView.setOnClickListener(null);
    btnReceivedView = null;
    btnFtpView.setOnClickListener(null);
    btnFtpView = null;
    llProfileView.setOnClickListener(null);
    llProfileView = null;
    navReceivedView.setOnClickListener(null);
    navReceivedView = null;
    navBackupView.setOnClickListener(null);
    navBackupView = null;
    navShareView.setOnClickListener(null);
    navShareView = null;
    navSettingsView.setOnClickListener(null);
    navSettingsView = null;
    navRateView.setOnClickListener(null);
    navRateView = null;
    navAboutView.setOnClickListener(null);
    navAboutView = null;
  }
}
