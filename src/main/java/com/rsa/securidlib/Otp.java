package com.rsa.securidlib;

/**
 * A computed passcode and the seconds it stays valid.
 */
public final class Otp {
	private final String otp;
	private final int timeRemaining;

	public Otp(String otp, int timeRemaining) {
		this.otp = otp;
		this.timeRemaining = timeRemaining;
	}

	public final String getOtp() {
		return otp;
	}

	public final int getTimeRemaining() {
		return timeRemaining;
	}
}
