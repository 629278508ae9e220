package com.rsa.securidlib.tokenstorage;

import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.UnsupportedTokenFormatException;

/**
 * Handler interface for processing token records.
 * Implementations of this interface define how to handle individual token records.
 */
public interface TokenHandler {

	// ============================================================================
	// Public Methods
	// ============================================================================

	/**
	 * Processes a single token record.
	 * 
	 * @param record the token record to process
	 * @throws InvalidParameterException if the record contains invalid parameters
	 * @throws UnsupportedTokenFormatException if the token format is not supported
	 * @throws ExpiredTokenException if the token has expired
	 * @throws InvalidDeviceBindingException if device binding validation fails
	 * @throws DeviceIDInaccessibleException if the device ID cannot be accessed
	 */
	public void process(TokenEntry record)
			throws InvalidParameterException, UnsupportedTokenFormatException,
			ExpiredTokenException, InvalidDeviceBindingException, DeviceIDInaccessibleException;
}
