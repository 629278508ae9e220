package com.rsa.securidlib.otp.source;

import java.util.Date;

/**
 * Generate one-time passcode
 * 
 *
 */

public interface OtpSource
{       
    /**
     * Generates one-time passcode.
     * @param time Current time
     * @return p8OTP 
     */
    byte[] generate(Date time);
}
