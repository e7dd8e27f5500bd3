/*
 * Declares the binding for the activity_select_availablity layout: final fields for its views with
 * ids, a bindable click listener, and static inflate and bind factories. Every factory ends in
 * ViewDataBinding.inflateInternal or bind with that layout id.
 * ActivitySelectAvailablityBindingImpl fills the fields and implements setListener.
 */
package com.welletix.provider.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.welletix.provider.R;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

public abstract class ActivitySelectAvailablityBinding extends ViewDataBinding {
  @NonNull
  public final MaterialCalendarView calendarViewHourly;

  @NonNull
  public final LinearLayout llTimeView;

  @NonNull
  public final RecyclerView rvDayHours;

  @NonNull
  public final View titleBar;

  @NonNull
  public final AppCompatTextView tvTimeLabel;

  /**
   * Holds the value of the layout's listener variable; it is written through setListener and read
   * through getListener.
   */
  @Bindable
  protected OnClickListener mListener;

  /**
   * _localFieldCount is the number of observable fields the binding watches; the subclass passes
   * the views in this parameter order.
   */
  protected ActivitySelectAvailablityBinding(Object _bindingComponent, View _root, int _localFieldCount,
      MaterialCalendarView calendarViewHourly, LinearLayout llTimeView, RecyclerView rvDayHours,
      View titleBar, AppCompatTextView tvTimeLabel) {
    super(_bindingComponent, _root, _localFieldCount);
    this.calendarViewHourly = calendarViewHourly;
    this.llTimeView = llTimeView;
    this.rvDayHours = rvDayHours;
    this.titleBar = titleBar;
    this.tvTimeLabel = tvTimeLabel;
  }

  /**
   * Abstract so that the subclass decides how a new listener is stored; null is accepted.
   */
  public abstract void setListener(@Nullable OnClickListener listener);

  @Nullable
  public OnClickListener getListener() {
    return mListener;
  }

  @NonNull
  public static ActivitySelectAvailablityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the app-wide default DataBindingComponent, which is null unless one was set.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivitySelectAvailablityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // root supplies layout params, and attachToRoot decides whether the inflated layout is also
    // added to it.
    return ViewDataBinding.<ActivitySelectAvailablityBinding>inflateInternal(inflater, R.layout.activity_select_availablity, root, attachToRoot, component);
  }

  @NonNull
  public static ActivitySelectAvailablityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivitySelectAvailablityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent is passed, so nothing is attached and the caller must add the root view itself.
    return ViewDataBinding.<ActivitySelectAvailablityBinding>inflateInternal(inflater, R.layout.activity_select_availablity, null, false, component);
  }

  public static ActivitySelectAvailablityBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivitySelectAvailablityBinding bind(@NonNull View view, @Nullable Object component) {
    // The view must be the root of an inflated activity_select_availablity layout; the binding
    // found for it is cast to this type.
    return (ActivitySelectAvailablityBinding)bind(component, view, R.layout.activity_select_availablity);
  }
}
