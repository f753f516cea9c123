/*
 * Holds where an OTA payload is found (URL, byte offset and size) along with its property strings.
 * Instances are built through the nested Builder and expose getters only. The class is
 * Serializable, so a spec can travel as serialized data.
 */
package com.zenvarel.vsota.extra;

import java.io.Serializable;
import java.util.List;

/**
 * Specification of the OTA payload.
 */

public class PayloadSpec implements Serializable {

    /**
     * A fixed ID keeps earlier serialized forms readable as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 41043L;

    private String mUrl;
    private long mOffset;
    private long mSize;
    private List<String> mProperties;

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Fields are copied as they stand; the properties list keeps the same reference the builder
     * was given, and unset values stay null or 0.
     */
    public PayloadSpec(Builder builder) {
        mUrl = builder.mUrl;
        mOffset = builder.mOffset;
        mSize = builder.mSize;
        mProperties = builder.mProperties;
    }

    public String getUrl() {
        return mUrl;
    }

    public long getOffset() {
        return mOffset;
    }

    public long getSize() {
        return mSize;
    }

    public List<String> getProperties() {
        return mProperties;
    }

    /**
     * Each setter returns this so calls can be chained, and nothing is checked before build.
     */
    public static class Builder {

        private String mUrl;
        private long mOffset;
        private long mSize;
        private List<String> mProperties;

        public Builder url(String url) {
            mUrl = url;
            return this;
        }

        public Builder offset(long offset) {
            this.mOffset = offset;
            return this;
        }

        public Builder size(long size) {
            this.mSize = size;
            return this;
        }

        public Builder properties(List<String> properties) {
            this.mProperties = properties;
            return this;
        }

        /**
         * Every call makes a new spec from the builder's current values, so one builder can
         * produce several specs.
         */
        public PayloadSpec build() {
            return new PayloadSpec(this);
        }

    }
}
