/*
 * Declares the binding for the item_upcoming_requests layout: one final field per view with an id,
 * plus static inflate and bind factories, with no binding variables. Each factory ends in
 * ViewDataBinding.inflateInternal or bind with that layout id. ItemUpcomingRequestsBindingImpl
 * supplies the views through the constructor.
 */
package com.welletix.provider.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.facebook.drawee.view.SimpleDraweeView;
import com.welletix.provider.R;

public abstract class ItemUpcomingRequestsBinding extends ViewDataBinding {
  /**
   * Root view of the row; the subclass passes binding slot 0, the root, here.
   */
  @NonNull
  public final RelativeLayout llUpcomingData;

  @NonNull
  public final SimpleDraweeView sdvAcceptedUserImage;

  @NonNull
  public final AppCompatTextView tvReqDate;

  @NonNull
  public final AppCompatTextView tvRequestStatus;

  @NonNull
  public final AppCompatTextView tvServiceType;

  @NonNull
  public final AppCompatTextView txtName;

  /**
   * Receives the six views in this parameter order, which differs from their slot numbers in the
   * subclass.
   */
  protected ItemUpcomingRequestsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RelativeLayout llUpcomingData, SimpleDraweeView sdvAcceptedUserImage,
      AppCompatTextView tvReqDate, AppCompatTextView tvRequestStatus,
      AppCompatTextView tvServiceType, AppCompatTextView txtName) {
    super(_bindingComponent, _root, _localFieldCount);
    this.llUpcomingData = llUpcomingData;
    this.sdvAcceptedUserImage = sdvAcceptedUserImage;
    this.tvReqDate = tvReqDate;
    this.tvRequestStatus = tvRequestStatus;
    this.tvServiceType = tvServiceType;
    this.txtName = txtName;
  }

  @NonNull
  public static ItemUpcomingRequestsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Falls back to the default DataBindingComponent.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemUpcomingRequestsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // root supplies layout params, and attachToRoot decides whether the row is also added to it.
    return ViewDataBinding.<ItemUpcomingRequestsBinding>inflateInternal(inflater, R.layout.item_upcoming_requests, root, attachToRoot, component);
  }

  @NonNull
  public static ItemUpcomingRequestsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemUpcomingRequestsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With no parent, the row is inflated detached.
    return ViewDataBinding.<ItemUpcomingRequestsBinding>inflateInternal(inflater, R.layout.item_upcoming_requests, null, false, component);
  }

  public static ItemUpcomingRequestsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemUpcomingRequestsBinding bind(@NonNull View view, @Nullable Object component) {
    // The view must be the root of an item_upcoming_requests layout; the result is cast to this
    // type.
    return (ItemUpcomingRequestsBinding)bind(component, view, R.layout.item_upcoming_requests);
  }
}
