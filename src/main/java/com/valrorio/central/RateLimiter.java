package com.valrorio.central;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * At most N permits a second: a semaphore refilled to N every second by a daemon timer.
 */
public class RateLimiter {

	private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread thread = new Thread(r, "rate-limiter");
		thread.setDaemon(true);
		return thread;
	});

	private final Semaphore permits;
	private final int permitsPerSecond;

	private RateLimiter(int permitsPerSecond) {
		this.permitsPerSecond = permitsPerSecond;
		this.permits = new Semaphore(permitsPerSecond);
	}

	public static RateLimiter start(long permitsPerSecond) {
		RateLimiter limiter = new RateLimiter((int) Math.max(1, permitsPerSecond));
		timer.scheduleAtFixedRate(limiter::refill, 1, 1, TimeUnit.SECONDS);
		return limiter;
	}

	private void refill() {
		int missing = permitsPerSecond - permits.availablePermits();
		if (missing > 0) {
			permits.release(missing);
		}
	}

	/** True when a permit was taken within the timeout. */
	public boolean take(long timeout, TimeUnit unit) throws InterruptedException {
		return permits.tryAcquire(timeout, unit);
	}

}
