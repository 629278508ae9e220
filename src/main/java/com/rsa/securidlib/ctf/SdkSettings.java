package com.rsa.securidlib.ctf;

/**
 * Global SDK settings singleton
 */
public final class SdkSettings {
    
    /**
     * Public and mutable; setProductName writes the same field, so callers see the last value set.
     */
    public static String productName = "sdk";
    
    /** Singleton instance */
    private static SdkSettings instance;
    
    public String label = "";
    public String suffix = "";

    /**
     * Get singleton instance, creating it on first use
     * @return Global SdkSettings instance
     */
    public static SdkSettings getInstance() {
        if (instance == null) {
            instance = new SdkSettings();
        }
        return instance;
    }
    
    /**
     * Set product name
     * @param name Product name
     */
    public static void setProductName(String name) {
        productName = name;
    }
}
