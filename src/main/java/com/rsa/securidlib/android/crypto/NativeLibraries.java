package com.rsa.securidlib.android.crypto;

import android.content.Context;

import java.io.File;

/**
 * removes native library files from the application private directory.
 */
public final class NativeLibraries {
	private static final String CLASS_NAME = "com.rsa.securidlib.android.m.bb";

    /**
     * Crypto library file names
     */
    private static final String[] CORE_LIBRARIES = new String[] {
    		"libccme_asym.so",
    		"libccme_aux_entropy.so",
    		"libccme_base.so",
    		"libccme_base_non_fips.so",
    		"libccme_ecc.so",
    		"libccme_ecc_accel_fips.so",
    		"libccme_ecc_accel_non_fips.so",
    		"libccme_ecc_non_fips.so",
    		"libccme_ecdrbg.so",
    		"libccme_error_info.so",
    		"libcryptocme.so",
    		"libncm.so",
    		"libncm_fips140.so"
    };

	/**
	 * FIPS crypto library files removed by clearLibraries
	 */
	private static final String[] FIPS_LIBRARIES = new String[] {
			"libccme_asym.so",
			"libccme_base.so",
			"libcryptocme.so",
			"libncm_fips140.so",
			"jcmandroidfips.jar",
			"jcmandroidfips.dex"
	};
    

	/**
	 * single constructor for non-initializable static utility class
	 */
	private NativeLibraries(){}
	
	/**
	 * clears any existing RSA core libraries that may have been
	 * previously written.
	 */
	public static void clearLibraries(Context context) {
		for (String library : FIPS_LIBRARIES) {
			deleteFile(context, library);
		}
		deleteFile(context, "libcryptocme.sig");
	}


	private static boolean deleteFile(Context context, String fileName) {
		File privFile = new File(context.getFilesDir().getAbsolutePath(), fileName);
		if (privFile.exists()) {
			privFile.delete();
			return true;
		} else {
			return false;
		}
	}
}
