/*
 * Holds the immutable settings for one web page overlay: the page URL, the names of the appear and
 * disappear callbacks, and four flags read by TocaWebView. Instances come either from Builder,
 * which starts with defaults, or from a Parcel. writeToParcel and the Parcel constructor must
 * handle the fields in the same order.
 */
package com.renratia.view;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Properties for WebView.
 */
public class TocaWebViewProperties implements Parcelable {
    public final String callbackDidAppear;
    public final String callbackDidDisappear;
    /**
     * Boxed flags; TocaWebView tests them in if statements, so a null set through the Builder or
     * read back from a Parcel would throw when unboxed.
     */
    public final Boolean forwardNonHttpLinks;
    public final Boolean precheckServer;
    public final Boolean appendHomeButtonParam;
    public final Boolean nativeCloseButton;
    public final String url;

    /**
     * Copies the builder's current values, so later setter calls on the same builder do not change
     * an instance already built.
     */
    private TocaWebViewProperties(Builder builder) {
        this.callbackDidAppear = builder.callbackDidAppear;
        this.callbackDidDisappear = builder.callbackDidDisappear;
        this.forwardNonHttpLinks = builder.forwardNonHttpLinks;
        this.precheckServer = builder.precheckServer;
        this.appendHomeButtonParam = builder.shouldAppendHomeButtonParam;
        this.nativeCloseButton = builder.nativeCloseButton;
        this.url = builder.url;
    }

    @Override
    public int describeContents() {
        // 0 means none of the written fields is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order: two strings, four flags, then url; the Parcel constructor reads them in exactly
        // this order. writeValue is used for the flags because it also records null.
        dest.writeString(this.callbackDidAppear);
        dest.writeString(this.callbackDidDisappear);
        dest.writeValue(this.forwardNonHttpLinks);
        dest.writeValue(this.precheckServer);
        dest.writeValue(this.appendHomeButtonParam);
        dest.writeValue(this.nativeCloseButton);
        dest.writeString(this.url);
    }

    /**
     * Parcelable needs this public static field named CREATOR to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<TocaWebViewProperties> CREATOR = new Parcelable.Creator<TocaWebViewProperties>() {
        @Override
        public TocaWebViewProperties createFromParcel(Parcel source) {
            return new TocaWebViewProperties(source);
        }

        @Override
        public TocaWebViewProperties[] newArray(int size) {
            return new TocaWebViewProperties[size];
        }
    };

    protected TocaWebViewProperties(Parcel in) {
        this.callbackDidAppear = in.readString();
        this.callbackDidDisappear = in.readString();
        this.forwardNonHttpLinks = (Boolean)in.readValue(Boolean.class.getClassLoader());
        this.precheckServer = (Boolean)in.readValue(Boolean.class.getClassLoader());
        this.appendHomeButtonParam = (Boolean)in.readValue(Boolean.class.getClassLoader());
        this.nativeCloseButton = (Boolean)in.readValue(Boolean.class.getClassLoader());
        this.url = in.readString();
    }

    @Override
    public String toString() {
        return "TocaWebViewProperties{" +
                "callbackDidAppear='" + callbackDidAppear + '\'' +
                ", callbackDidDisappear='" + callbackDidDisappear + '\'' +
                ", forwardNonHttpLinks=" + forwardNonHttpLinks +
                ", precheckServer=" + precheckServer +
                ", appendHomeButtonParam=" + appendHomeButtonParam +
                ", nativeCloseButton=" + nativeCloseButton +
                ", url='" + url + '\'' +
                '}';
    }

    public static class Builder {
        /**
         * Defaults: empty callback names, no link forwarding, server precheck on, home button
         * parameter appended, native close button hidden.
         */
        private String callbackDidAppear = "";
        private String callbackDidDisappear = "";
        private Boolean forwardNonHttpLinks = false;
        private Boolean precheckServer = true;
        private Boolean shouldAppendHomeButtonParam = true;
        private Boolean nativeCloseButton = false;
        /**
         * Only url is required and is fixed at construction; it is not checked here, and a
         * non-http URL is rejected by show only when precheck is on.
         */
        private final String url;

        public Builder(String url) {
            this.url = url;
        }

        public Builder callbackDidAppear(String val) {
            this.callbackDidAppear = val;
            return this;
        }

        public Builder callbackDidDisappear(String val) {
            this.callbackDidDisappear = val;
            return this;
        }

        public Builder forwardNonHttpLinks(Boolean val) {
            this.forwardNonHttpLinks = val;
            return this;
        }

        public Builder precheckServer(Boolean val) {
            this.precheckServer = val;
            return this;
        }

        public Builder appendHomeButtonParameter(Boolean val) {
            this.shouldAppendHomeButtonParam = val;
            return this;
        }

        /**
         * Sets the same flag as appendHomeButtonParameter, so whichever of the two is called last
         * decides.
         */
        public Builder startPos(Boolean val) {
            this.shouldAppendHomeButtonParam = val;
            return this;
        }

        public Builder nativeCloseButton(Boolean val) {
            this.nativeCloseButton = val;
            return this;
        }

        public TocaWebViewProperties build() {
            return new TocaWebViewProperties(this);
        }
    }
}
