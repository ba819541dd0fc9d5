/*
 * Immutable holder for one banner, built either from parsed fields or from a Bundle. toBundle
 * writes every field under a fixed key, and the Bundle constructor reads them back under the same
 * keys, so the two must change together. Dates are stored as longs and rebuilt as Date objects.
 */
package com.welbelor.mocaa.result;

import android.os.Bundle;

import java.util.Date;

/**
 * One banner of the /contents/banner response. toBundle and the Bundle constructor carry it to
 * HostActivity; the dates travel as epoch milliseconds.
 */
public class MocaaBannerInfo {

    /**
     * These keys are shared by toBundle and the Bundle constructor. Renaming one on only one side
     * makes that field read back as Bundle's default.
     */
    private static final String kKEY_BANNER_ID = "banner_id";
    private static final String kKEY_BANNER_CODE = "banner_code";
    private static final String kKEY_BANNER_TYPE = "banner_type";
    private static final String kKEY_BANNER_NAME = "banner_name";
    private static final String kKEY_CONTENT = "content";
    private static final String kKEY_LINK = "link";
    private static final String kKEY_START_DATE = "start_date";
    private static final String kKEY_END_DATE = "end_date";
    private static final String kKEY_IS_CLOSE_CHECKBOX = "is_close_checkbox";
    private static final String kKEY_PRIORITY = "priority";

    private final int mBannerId;
    private final String mBannerCode;
    private final String mBannerType;
    private final String mBannerName;
    private final String mContent;
    private final String mLink;
    /**
     * Either date may be null when the object is built through the field constructor; toBundle
     * writes 0 for a null date.
     */
    private final Date mStartDate;
    private final Date mEndDate;
    private final boolean mIsCloseCheckbox;
    private final int mPriority;

    public MocaaBannerInfo(int bannerId, String bannerCode, String bannerType, String bannerName, String content, String link,
                           Date startDate, Date endDate, boolean isCloseCheckbox, int priority) {
        mBannerId = bannerId;
        mBannerCode = bannerCode;
        mBannerType = bannerType;
        mBannerName = bannerName;
        mContent = content;
        mLink = link;
        mStartDate = startDate;
        mEndDate = endDate;
        mIsCloseCheckbox = isCloseCheckbox;
        mPriority = priority;
    }

    /**
     * Reads a bundle written by toBundle.
     */
    public MocaaBannerInfo(Bundle bundle) {
        // Missing keys read as 0, null or false by Bundle's defaults. A missing or zero date
        // becomes new Date(0), not null, so a null date does not survive a round trip.
        this(bundle.getInt(kKEY_BANNER_ID),
                bundle.getString(kKEY_BANNER_CODE),
                bundle.getString(kKEY_BANNER_TYPE),
                bundle.getString(kKEY_BANNER_NAME),
                bundle.getString(kKEY_CONTENT),
                bundle.getString(kKEY_LINK),
                new Date(bundle.getLong(kKEY_START_DATE)),
                new Date(bundle.getLong(kKEY_END_DATE)),
                bundle.getBoolean(kKEY_IS_CLOSE_CHECKBOX),
                bundle.getInt(kKEY_PRIORITY));
    }

    /**
     * Builds a new Bundle on every call. Strings are put as they are, so null fields read back as
     * null.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt(kKEY_BANNER_ID, mBannerId);
        bundle.putString(kKEY_BANNER_CODE, mBannerCode);
        bundle.putString(kKEY_BANNER_TYPE, mBannerType);
        bundle.putString(kKEY_BANNER_NAME, mBannerName);
        bundle.putString(kKEY_CONTENT, mContent);
        bundle.putString(kKEY_LINK, mLink);
        // Example: a null start date is written as 0 ms, and the Bundle constructor turns it into
        // the epoch date.
        bundle.putLong(kKEY_START_DATE, (mStartDate != null) ? mStartDate.getTime() : 0);
        bundle.putLong(kKEY_END_DATE, (mEndDate != null) ? mEndDate.getTime() : 0);
        bundle.putBoolean(kKEY_IS_CLOSE_CHECKBOX, mIsCloseCheckbox);
        bundle.putInt(kKEY_PRIORITY, mPriority);
        return bundle;
    }

    public int getBannerId() {
        return mBannerId;
    }

    public String getBannerCode() {
        return mBannerCode;
    }

    public String getBannerType() {
        return mBannerType;
    }

    public String getBannerName() {
        return mBannerName;
    }

    public String getContent() {
        return mContent;
    }

    public boolean getIsCloseCheckbox() {
        return mIsCloseCheckbox;
    }

    public int getPriority() {
        return mPriority;
    }
}
