// Stand-in for Google Play services' OneoffTask: a task run once, at the start of an execution
// window given in seconds from scheduling. Tasks live as long as the process; "persisted" is
// accepted but not written anywhere.
package com.google.android.gms.gcm;

import android.os.Bundle;

public class OneoffTask extends Task {
    private final long windowStart;

    private OneoffTask(Builder builder) {
        super(builder.service, builder.tag, builder.extras, builder.requiredNetwork);
        windowStart = builder.windowStart;
    }

    @Override
    long getDelaySeconds() {
        return windowStart;
    }

    public static class Builder {
        private Class<? extends GcmTaskService> service;
        private String tag;
        private Bundle extras;
        private int requiredNetwork = NETWORK_STATE_CONNECTED;
        private long windowStart;
        private long windowEnd;

        public Builder setService(Class<? extends GcmTaskService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public Builder setRequiredNetwork(int requiredNetwork) {
            this.requiredNetwork = requiredNetwork;
            return this;
        }

        public Builder setPersisted(boolean persisted) {
            return this;
        }

        public Builder setExecutionWindow(long windowStartSeconds, long windowEndSeconds) {
            windowStart = windowStartSeconds;
            // windowEnd is only checked in build; the task runs at the window's start, where Play
            // services may run it anywhere inside the window.
            windowEnd = windowEndSeconds;
            return this;
        }

        public OneoffTask build() {
            if (service == null || tag == null || windowEnd < windowStart) {
                throw new IllegalArgumentException("a task needs a service, a tag and a valid window");
            }
            return new OneoffTask(this);
        }
    }
}
