/*
 * A latch whose count, kept as AbstractQueuedSynchronizer state, can rise as well as fall: await
 * blocks until the count is zero, countDown lowers it and countUp raises it.
 */
package sync.service.provider;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.AbstractQueuedSynchronizer;

class CountUpDownLatch {

	private final LatchSync mLatchSync;

	public CountUpDownLatch() {
		this(0);
	}

	public CountUpDownLatch(int count) {

		if (count < 0) {
			throw new IllegalArgumentException();
		}

		mLatchSync = new LatchSync(count);
	}

	public void countDown() {
		mLatchSync.releaseShared(1);
	}

	// Releasing a negative amount raises the count
	public void countUp() {
		mLatchSync.releaseShared(-1);
	}

	public void await() throws InterruptedException {
		mLatchSync.acquireSharedInterruptibly(1);
	}

	public boolean await(long timeout, TimeUnit unit) throws InterruptedException {

		// A null unit treats the timeout as milliseconds.
		if (unit == null) unit = TimeUnit.MILLISECONDS;
		return mLatchSync.tryAcquireSharedNanos(1, unit.toNanos(timeout));
	}

	public int getCount() {
		return mLatchSync.getCount();
	}

	private static final class LatchSync extends AbstractQueuedSynchronizer {

		private static final long serialVersionUID = -929468059700119996L;

		public LatchSync(int count) {
			setState(count);
		}

		@Override
		protected int tryAcquireShared(int acquires) {
			// Acquiring succeeds only at zero; the argument is ignored.
			return (getState() == 0) ? 1 : -1;
		}

		public int getCount() {
			return getState();
		}

		@Override
		protected boolean tryReleaseShared(int releases) {

			for (;;) {

				int c = getState();

				// countDown at zero leaves the count at zero.
				if (c == 0 && releases == 1) {
					return false;
				}

				int n = c - releases;

				if (compareAndSetState(c, n)) {
					// Returns true only on reaching zero, which wakes waiters. Example: from 0,
					// two countUp calls give 2, and of the two countDown calls that follow, only
					// the second wakes waiters.
					return n == 0;
				}
			}
		}
	}

}
