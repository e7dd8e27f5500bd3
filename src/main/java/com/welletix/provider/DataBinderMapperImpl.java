package com.welletix.provider;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.welletix.provider.databinding.ActivitySelectAvailablityBindingImpl;
import com.welletix.provider.databinding.ItemUpcomingRequestsBindingImpl;

import java.util.HashMap;

/**
 * What data binding's compiler generates for this app: maps the two binding layouts, by layout id
 * and by root tag, to their checked-in binding classes.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    private static final int LAYOUT_ACTIVITYSELECTAVAILABLITY = 1;

    private static final int LAYOUT_ITEMUPCOMINGREQUESTS = 2;

    private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(2);

    static {
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_select_availablity, LAYOUT_ACTIVITYSELECTAVAILABLITY);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_upcoming_requests, LAYOUT_ITEMUPCOMINGREQUESTS);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        if (localizedLayoutId > 0) {
            final Object tag = view.getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            switch (localizedLayoutId) {
                case LAYOUT_ACTIVITYSELECTAVAILABLITY: {
                    if ("layout/activity_select_availablity_0".equals(tag)) {
                        return new ActivitySelectAvailablityBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_select_availablity is invalid. Received: " + tag);
                }
                case LAYOUT_ITEMUPCOMINGREQUESTS: {
                    if ("layout/item_upcoming_requests_0".equals(tag)) {
                        return new ItemUpcomingRequestsBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for item_upcoming_requests is invalid. Received: " + tag);
                }
            }
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // Neither layout has a <merge> root, so no binding spans several root views.
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        if (tag == null) {
            return 0;
        }
        Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
        return tmpVal == null ? 0 : tmpVal;
    }

    @Override
    public String convertBrIdToString(int localId) {
        return InnerBrLookup.sKeys.get(localId);
    }

    private static class InnerBrLookup {
        static final SparseArray<String> sKeys = new SparseArray<String>(2);

        static {
            sKeys.put(BR._all, "_all");
            sKeys.put(BR.listener, "listener");
        }
    }

    private static class InnerLayoutIdLookup {
        static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(2);

        static {
            sKeys.put("layout/activity_select_availablity_0", R.layout.activity_select_availablity);
            sKeys.put("layout/item_upcoming_requests_0", R.layout.item_upcoming_requests);
        }
    }
}
