/*
 * Mutable counters for one SMS batch: smsSize is set once, currentSize and successCount only grow
 * by one per call, and hasNotify is a flag the caller sets and reads.
 */
package com.valriza.util;

/**
 * One batch of SMS sent for one payment: how many it holds, how many have been reported and how
 * many of those were sent.
 */
public class SmsDataBatch {

	private String dataBatch;
	private int smsSize;
	private int currentSize;
	private int successCount;
	private boolean hasNotify;

	public String getDataBatch() {
		return dataBatch;
	}

	public void setDataBatch(String dataBatch) {
		this.dataBatch = dataBatch;
	}

	public int getSmsSize() {
		return smsSize;
	}

	public void setSmsSize(int smsSize) {
		this.smsSize = smsSize;
	}

	public int getCurrentSize() {
		return currentSize;
	}

	public void increaseCurrentSize() {
		// Nothing here checks either counter against smsSize.
		currentSize++;
	}

	public int getSuccessCount() {
		return successCount;
	}

	public void increaseSuccessCount() {
		successCount++;
	}

	public boolean isHasNotify() {
		return hasNotify;
	}

	public void setHasNotify(boolean hasNotify) {
		this.hasNotify = hasNotify;
	}
}
