package com.lanrilor.sdk;

/**
 * Each constant pairs an integer code with a message. Success is 1, plain failure is 0, and every
 * error is negative. The gaps in the sequence (-7 to -9, -14, -26) have no constant, so
 * valueOf(int) maps them to SDK_RES_FAIL.
 */
public enum SDKStatusCode {

    /**
     * Result ok.
     */
    SDK_RES_SUCCESS(1, ""),

    /**
     * Result fail.
     */
    SDK_RES_FAIL(0, ""),

    /**
     * App has no permission.
     */
    SDK_RES_UNAUTHORIZED_ACCESS(-1, "LanriLorSDKException Unauthorized access"),

    /**
     * Unexpected exception.
     */
    SDK_RES_UNEXPECTED_EXCEPTION(-2, "LanriLorSDKException Unexpected exception"),

    /**
     * Invalid argument.
     */
    SDK_RES_INVALID_ARGUMENT(-3, "LanriLorSDKException Invalid argument(s)"),

    /**
     * Web service error.
     */
    SDK_RES_WEB_SERVICE_ERROR(-4, "LanriLorSDKException Web service error"),

    /**
     * Device not enrolled.
     */
    SDK_RES_DEVICE_NOT_ENROLLED(-5, "LanriLorSDKException Device not enrolled"),

    /**
     * Method not available in anchor app.
     */
    SDK_RES_METHOD_NOT_AVAILABLE_WITH_ANCHOR_APP(-6, "LanriLorSDKException Method not available in anchor app version"),


    /**
     * MDM Service Not Available
     */
    SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE(-10, "LanriLorSDKException LanriLor MDM Service Not Available"),

    /**
     * Device service initialization without SDK context
     */
    SDK_RES_DEVICE_INIT_WITHOUT_CONTEXT(-11, "LanriLorSDKException Initialization Error"),

    /**
     * Context manager must initialize first
     **/
    SDK_CONTEXT_MANAGER_MUST_INIT_FIRST(-12, "LanriLorSDKException Need to initalize SDKContext first by initialize()"),

    /**
     * Context manager server url must validate first
     **/
    SDK_CONTEXT_MANAGER_SERVER_URL_MUST_VALIDATE(-13, "LanriLorSDKException Need to validate server URL"),

    /**
     * No network connectivity
     **/
    SDK_CONTEXT_NO_NETWORK(-15, "LanriLorSDKException No network connectivity"),

    /**
     * Context manager not able to fetch SDK setting
     **/
    SDK_CONTEXT_NOT_ABLE_TO_FETCH_SDK_SETTING(-16, "LanriLorSDKException Not able to fetch SDK settings. Make sure you login first"),

    /**
     * Not able to fetch app setting
     **/
    SDK_CONTEXT_NOT_ABLE_TO_FETCH_APP_SETTING(-17, "LanriLorSDKException Not able to fetch App settings. Make sure you login first"),

    /**
     * Not able to initialize
     **/
    SDK_CONTEXT_NOT_ABLE_TO_INITIALIZE(-18, "LanriLorSDKException Failed to initialize. Make sure your app is managed or LanriLor white-listed"),

    /**
     * URL is not valid
     **/
    SDK_CONTEXT_URL_NOT_VALID(-19, "LanriLorSDKException Failed to communicate with provided URL"),


    /**
     * Group ID validation failed
     **/
    SDK_CONTEXT_GROUP_VALIDATION_FAILED(-20, "LanriLorSDKException Failed to validate group ID"),

    /**
     * Validate Credentials failed
     **/
    SDK_CONTEXT_CREDENTIALS_VALIDATION_FAILED(-21, "LanriLorSDKException Failed to validate credentials"),

    /**
     * HMAC not available
     **/
    SDK_CONTEXT_HMAC_NOT_AVAILABLE(-22, "LanriLorSDKException HMAC must be there by login or register before fetching the setting"),

    /**
     * EULA fetch failed
     **/
    SDK_CONTEXT_EULA_FETCH_FAILED(-23, "LanriLorSDKException Failed to fetch EULA details"),

    /**
     * Accept EULA failed
     **/
    SDK_CONTEXT_ACCEPT_EULA_FAILED(-24, "LanriLorSDKException Failed to accept EULA"),

    /**
     * SSO registration failed
     **/
    SDK_CONTEXT_SSO_REGISTER_FAILED(-25, "LanriLorSDKException Failed to register by Agent"),

    /**
     * MAGCertificate fetch failed
     **/
    SDK_CONTEXT_MAG_FETCH_FAILED(-27, "LanriLorSDKException Not able to fetch MAG certificate. Make sure you login first"),


    /**
     * No anchor app
     **/
    SDK_NO_ANCHOR_APP_FAILED(-28, "LanriLorSDKException Not able to get the anchor app"),


    /**
     * Validate QR code failed
     **/
    SDK_CONTEXT_VALIDATE_QR_CODE_FAILED(-29, "LanriLorSDKException Not able to validate QR code"),


    /**
     * Login Type fetch failed
     **/
    SDK_CONTEXT_LOGIN_TYPE_FETCH_FAILED(-30, "LanriLorSDKException Not able to fetch the login type"),


    /**
     * Username and password authentication failed
     **/
    SDK_CONTEXT_USERNAME_PASSWORD_AUTHENTICATION_FAILED(-31, "LanriLorSDKException Validate username and password authentication failed"),


    /**
     * SDK settings not available
     **/
    SDK_CONTEXT_SDK_SETTING_NOT_AVAILABLE(-32, "LanriLorSDKException Failed to get the SDK settings. Make sure to fetch it first"),


    //Gateway error settings
    GATEWAY_PROXY_TYPE_NOT_SUPPORTED(-33, "Proxy type not supported or proxy type is none"),
    /**
     * Unlike most entries, the gateway messages carry no LanriLorSDKException prefix.
     */
    GATEWAY_PROXY_NOT_ENABLED(-34, "Proxy not enabled"),
    GATEWAY_FAILED_IN_CONFIGURING(-35, "Proxy config failed - unexpected error"),
    GATEWAY_INVALID_CONFIG(-36, "Proxy configuration invalid"),


    /**
     * Email auto discovery failed
     **/
    SDK_CONTEXT_EMAIL_NOT_VALID(-37, "LanriLorSDKException Failed to auto-discover server details using email"),

    /**
     * Certificate fetch failure
     **/
    SDK_CERT_FETCH_FAILED(-38, "LanriLorSDKException Failed to retrieve certificate from console"),

    /**
     * Failed to communicate with device services
     **/
    SDK_SERVER_COMMUNICATION_FAILED(-39, "LanriLorSDKException Failed to communicate with Device Services. Please try again"),

    /**
     * Registration with master HMAC failed
     **/
    SDK_MASTER_HMAC_REGISTER_FAILED(-40, "LanriLorSDKException Failed to register application with master HMAC"),

    /**
     * Certificate pinning failure
     **/
    SDK_CERT_PINNING_FAILED(-41, "LanriLorSDKException Failed to pin certificates for device services. Please try again"),

    /**
     * Need to init other app
     **/
    SDK_INIT_REQUIRED_FROM_OTHER_APP(-42, "LanriLorSDKException Need to init other app"),

    /**
     * Rotate keys failed
     **/
    SDK_INIT_ROTATION_FAILURE(-43, "LanriLorSDKException Key rotation failure"),

    /**
     * Derived credentials not installed
     **/
    SDK_DERIVED_CREDENTIALS_FAILURE(-44, "LanriLorSDKException Derived Credentials not installed failure"),

    /**
     * Derived credentials activation failure
     **/
    SDK_DERIVED_CREDENTIALS_ACTIVATION_FAILURE(-45, "LanriLorSDKException Derived Credentials certificate fetch failure"),

    /**
     * Derived credentials for AgentLess OLB scenario. Invalid credentials.
     **/
    SDK_AUTH_ENDPOINT_INVALID_CREDS(-46, "Invalid user credentials"),

    /**
     * Derived credentials for AgentLess OLB scenario. AD account is locked.
     **/
    SDK_AUTH_ENDPOINT_ACCOUNT_LOCKED(-47, "Account locked"),

    /**
     * Derived credentials for AgentLess OLB scenario. AD account is inactive.
     **/
    SDK_AUTH_ENDPOINT_INACTIVE_ACCOUNT(-48, "Inactive account"),

    /**
     * Derived credentials for AgentLess OLB scenario. Device in console is not Mdm enrolled.
     **/
    SDK_AUTH_ENDPOINT_DEVICE_NOT_MDM_ENROLLED(-49, "Device is not MDM enrolled"),

    /**
     * Derived credentials for AgentLess OLB scenario. Invalid Token entered.
     **/
    SDK_AUTH_ENDPOINT_INVALID_TOKEN(-50, "Invalid token entered"),

    /**
     * Device not found
     **/
    SDK_AUTH_ENDPOINT_DEVICE_NOT_FOUND(-51, "Device not found"),

    /**
     * Derived credentials for AgentLess OLB scenario. Block to configure derived credential payload on the device.
     **/
    SDK_AUTH_ENDPOINT_CONFIGURATION_ERROR(-52, "Configuration error"),

    /**
     * Derived credentials for SDK driven agentLess OLB failure block
     */
    SDK_AUTH_ENDPOINT_UNKNOWN_ERROR(-53, "Unknown error"),

    /**
     * Failure for compromise detection
     */
    SDK_ROOT_DETECTION_FAILED(-54, "Compromise detection failed"),

    /**
     * sdk binding service not available
     */
    SDK_BINDING_SERVICE_ERROR(-55, "LanriLor MDM Service Not Available"),

    /**
     * sdk version number is less than zero
     */
    SDK_VERSION_ERROR(-56, "SDK version can not be negative"),

    /**
     * sdk version not supports check out device
     */
    SDK_VERSION_NOT_SUPPORT(-57, "SDK version does not support check out device"),

    /*
    Fetch app configuration failed
     */
    SDK_FETCH_APP_CONFIG_FAILED(-58, "SDK fetch app configuration failed"),

    /**
     * MDM service returning null
     **/
    SDK_SERVICE_EMPTY_RESPONSE(-59, "Empty response from LanriLor MDM Service"),

    /*
Comes for MDM Service when forgot Passcode API failure happens
*/
    SDK_FORGOT_PASSCODE_FAILED(-60, "SDK Forgot passcode operation failed"),

    SDK_ERROR_SCEP_PENDING(-61, "SCEP Enrollment status is pending"),

    TUNNEL_SDK_CONFIG_FETCH_ERROR(-62, "Tunnel SDK config fetch failed"),

        /**SCEP token fetch failure for tunnel**/
    TUNNEL_SDK_SCEP_TOKEN_FETCH_ERROR(-63, "Tunnel SDK SCEP token fetch failed"),

    /**Client cert fetch failure for tunnel**/
    TUNNEL_SDK_CERT_FETCH_ERROR(-64, "Tunnel SDK client cert fetch failed"),

    /*
    Tunnel SDK config not found in preference
     */
    TUNNEL_SDK_CONFIG_NOT_FOUND(-65, "Tunnel SDK config not found in preference"),

    /*
    Tunnel or local proxy failed to start
     */
    TUNNEL_OR_LP_FAILED_TO_START(-66, "Tunnel sdk or local proxy failed to start"),

    /**
     * The semicolon closes the constant list. Codes must stay distinct, since valueOf(int) returns
     * the first constant whose code matches.
     */
    SDK_UDID_UPGRADE_ERROR(-67, "Authentication failed due to mismatch in device ID.");

    /**
     * This overloads the built-in valueOf(String) by parameter type. The lookup is a linear scan
     * over values(), which clones the array on each call. Unknown codes such as 5 or -14 return
     * SDK_RES_FAIL, so a caller cannot tell them apart from a genuine 0.
     */
    public static SDKStatusCode valueOf(int statusCode) {
        for (SDKStatusCode sdkStatusCode : values()){
            if(statusCode == sdkStatusCode.getStatusCode())
                return sdkStatusCode;
        }
        return SDK_RES_FAIL;
    }

    /**
     * These are set only in the constructor and no shown code changes them, so each constant's
     * code and message are fixed.
     */
    private int mStatusCode;
    private String mStatusMsg;

    /**
     * Enum constructors are private in any case; this runs once per constant when the class loads.
     */
    private SDKStatusCode(int statusCode, String statusMsg) {
        this.mStatusCode = statusCode;
        this.mStatusMsg = statusMsg;
    }

    /**
     * This is the numeric code that valueOf(int) matches against.
     */
    public int getStatusCode() {
        return mStatusCode;
    }

    /**
     * Messages can be empty, as for SDK_RES_SUCCESS and SDK_RES_FAIL. SecureAppInfo compares
     * service replies against the SDK_RES_DEVICE_NOT_ENROLLED message, ignoring case, so that text
     * also serves as a reply marker, and changing it changes that detection.
     */
    public String getStatusMessage() {
        return mStatusMsg;
    }
}
