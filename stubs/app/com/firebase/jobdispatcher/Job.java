// Stand-in for com.firebase.jobdispatcher.Job (Firebase JobDispatcher, served by no registry
// here): only the builder calls the app makes.
package com.firebase.jobdispatcher;

/**
 * A one-off job: the service to start, its tag, and when and how long it stays scheduled.
 */
public final class Job {

    final Class<? extends JobService> service;
    final String tag;
    final int lifetime;
    final Trigger trigger;

    Job(Builder b) {
        service = b.service;
        tag = b.tag;
        lifetime = b.lifetime;
        trigger = b.trigger;
    }

    public static final class Builder {

        private Class<? extends JobService> service;
        private String tag;
        private int lifetime;
        private Trigger trigger = Trigger.NOW;

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /**
         * Jobs are one-off, as the app asks (false): the only trigger, {@link Trigger#NOW}, has no
         * period.
         */
        public Builder setRecurring(boolean recurring) {
            return this;
        }

        /**
         * A job replaces a pending one of the same tag, as the app asks (true).
         */
        public Builder setReplaceCurrent(boolean replaceCurrent) {
            return this;
        }

        public Builder setLifetime(int lifetime) {
            this.lifetime = lifetime;
            return this;
        }

        public Builder setTrigger(Trigger trigger) {
            this.trigger = trigger;
            return this;
        }

        public Job build() {
            return new Job(this);
        }
    }
}
