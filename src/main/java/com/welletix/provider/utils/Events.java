/*
 * Each class carries one bus message: the constructor stores its arguments in final fields and the
 * getters return them unchanged, so a posted event reads the same for every subscriber. EventBus
 * delivers by event class, and the message text lets one class carry several kinds of notice.
 */
package com.welletix.provider.utils;

import com.welletix.provider.models.GetCategoryData;

import java.util.ArrayList;

/**
 * Messages posted on GlobalBus. Java getters let Kotlin callers read both `message` and
 * `getMessage()`.
 */
public class Events {

    /** A refresh or notice between screens, told apart by its text (a string resource). */
    public static class FragmentActivityMessage {
        private final String message;

        public FragmentActivityMessage(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    /** Like FragmentActivityMessage, with whether the receiver should show its progress dialog. */
    public static class FragmentActivityMessageWithOutProgress {
        private final String message;
        /**
         * Only a flag handed through; nothing here shows or hides a dialog.
         */
        private final boolean showProgress;

        public FragmentActivityMessageWithOutProgress(String message, boolean showProgress) {
            this.message = message;
            this.showProgress = showProgress;
        }

        public String getMessage() {
            return message;
        }

        public boolean isShowProgress() {
            return showProgress;
        }
    }

    /** A message about one service request. */
    public static class SendRequestId {
        private final String message;
        /**
         * Carried as given; zero or negative values are passed on unchanged.
         */
        private final int requestId;

        public SendRequestId(String message, int requestId) {
            this.message = message;
            this.requestId = requestId;
        }

        public String getMessage() {
            return message;
        }

        public int getRequestId() {
            return requestId;
        }
    }

    /** The categories chosen on the subcategory screen. */
    public static class EventToSendData {
        private final String message;
        /**
         * The list is stored as passed, not copied, so the sender and every receiver share it and
         * a change made by one is seen by the others.
         */
        private final ArrayList<GetCategoryData> selectedData;

        public EventToSendData(String message, ArrayList<GetCategoryData> selectedData) {
            this.message = message;
            this.selectedData = selectedData;
        }

        public String getMessage() {
            return message;
        }

        public ArrayList<GetCategoryData> getSelectedData() {
            return selectedData;
        }
    }

    /** The transaction filter: category, price range (whole numbers as text) and date range. */
    public static class EventToSendFilterData {
        private final String message;
        /**
         * Category id and name travel together; nothing here checks that they match.
         */
        private final int catID;
        private final String catName;
        /**
         * Prices stay text, so a receiver has to parse them, and an empty or non-numeric value
         * reaches it unchanged.
         */
        private final String minPrice;
        private final String maxPrice;
        /**
         * Start and end dates are also strings, in whatever format the sender used; the pair is
         * not checked to be in order.
         */
        private final String startDate;
        private final String toDate;

        public EventToSendFilterData(String message, int catID, String catName, String minPrice,
                                     String maxPrice, String startDate, String toDate) {
            this.message = message;
            this.catID = catID;
            this.catName = catName;
            this.minPrice = minPrice;
            this.maxPrice = maxPrice;
            this.startDate = startDate;
            this.toDate = toDate;
        }

        public String getMessage() {
            return message;
        }

        public int getCatID() {
            return catID;
        }

        public String getCatName() {
            return catName;
        }

        public String getMinPrice() {
            return minPrice;
        }

        public String getMaxPrice() {
            return maxPrice;
        }

        public String getStartDate() {
            return startDate;
        }

        public String getToDate() {
            return toDate;
        }
    }
}
