/*
 * Randomly decides whether HttpEngine should simulate a request failure at the rate in
 * failureProbability. After a failure, the working probability drops to the rate times itself and
 * then climbs back linearly over about a second, so failures rarely come in bursts. A rate below
 * 0.0001 turns simulation off.
 */
package com.zalvetia.android.http;

import android.os.SystemClock;

import java.util.Random;

class FailSimulator {
	private static final float MIN_PROBABILITY = 0.0001f;
	private static final long FAIL_DELAY = 1000;
	private final Random random = new Random(SystemClock.uptimeMillis());
	private float failureProbability;

	private float probability;
	private long lastRequestTime;

	public FailSimulator(float probability) {
		setFailureProbability(probability);
	}

	public FailSimulator() {
		this(0);
	}

	public synchronized float getFailureProbability() {
		return failureProbability;
	}

	public synchronized void setFailureProbability(float probability) {
		this.failureProbability = probability;
		this.probability = probability;
		lastRequestTime = SystemClock.uptimeMillis();
	}

	public synchronized boolean shouldFail() {
		if (failureProbability < MIN_PROBABILITY) {
			return false;
		}

		final long time = SystemClock.uptimeMillis();
		final long dt = time - lastRequestTime;

		if (probability < failureProbability) {
			// With rate 0.1 and probability 0.01 just after a failure, a call 500 ms later gives
			// 0.01 + 0.09 * 500 / 1000 = 0.055.
			probability += (failureProbability - probability) * dt / FAIL_DELAY;
		}

		probability = Math.min(probability, failureProbability);
		lastRequestTime = SystemClock.uptimeMillis();

		boolean shouldFail = random.nextFloat() < probability;

		if (shouldFail) {
			probability *= failureProbability;
		}

		return shouldFail;
	}
}
