package com.lanrilor.sdk;

/**
 * This is an internal class used to connect to the device services application to fetch data about a particular managed client application.
 * @exclude
 * @deprecated
 */
public final class SecureAppInfo
{

    /**
     * The instance is created lazily under the class lock in getInstance. It holds no state; every
     * method works through SDKManager's service instance.
     */
    private static SecureAppInfo sInstance = null;
    private SecureAppInfo()
    {
    }

    /**
     * Get the singleton instance of SecureAppInfo, creating it on first use.
     * @return The instance of the object
     */
    public static synchronized SecureAppInfo getInstance()
    {
        if (null == sInstance)
            sInstance = new SecureAppInfo();

        return sInstance;
    }


    /**
     * Fetch username of device enrollment
     * Make sure to User registration API before fetching username
     * The options requestData will be null
     *
     * @return username
     * @throws SDKException
     */
    public String getEnrollmentUsername() throws SDKException {

        String userName = null;
        // With no service bound, the method returns null without throwing.
        AnchorService lanriLorSDKService = SDKManager.anchorService;
        if (lanriLorSDKService != null) {
            try {
                userName = lanriLorSDKService.getEnrollmentUsername(null);
            } catch (Exception e) {
                // Any exception from the service call is passed on with
                // SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE. If that call returns, userName is still
                // null and the empty-response check runs next.
                SDKManager.handleException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
            }
            //No data
            if (userName == null) {
                SDKManager.throwIfError(SDKStatusCode.SDK_SERVICE_EMPTY_RESPONSE);
            } else if (userName.equalsIgnoreCase(SDKStatusCode.SDK_RES_DEVICE_NOT_ENROLLED.getStatusMessage())) {
                // The service reports a non-enrolled device by returning this status message text
                // in place of a value; the match ignores case.
                SDKManager.throwIfError(SDKStatusCode.SDK_RES_DEVICE_NOT_ENROLLED);
            }
        }

        return userName;
    }

    /**
     * Fetch Password of device enrollment
     * Make sure to User registration API before fetching Password
     * The options requestData will be null
     *
     * @return Password
     * @throws SDKException
     */
    public String getEnrollmentPassword() throws SDKException {

        String password = null;
        AnchorService lanriLorSDKService = SDKManager.anchorService;
        if (lanriLorSDKService != null) {
            try {
                password = lanriLorSDKService.getEnrollmentPassword(null);
            } catch (Exception e) {
                SDKManager.handleException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
            }
            //No data
            if (password == null) {
                SDKManager.throwIfError(SDKStatusCode.SDK_SERVICE_EMPTY_RESPONSE);
            } else if (password.equalsIgnoreCase(SDKStatusCode.SDK_RES_DEVICE_NOT_ENROLLED.getStatusMessage())) {
                SDKManager.throwIfError(SDKStatusCode.SDK_RES_DEVICE_NOT_ENROLLED);
            }
        }

        return password;
    }

    /**
     * This method is intended to register application by package ID corresponding to application ID
     * After registration, it fetches hmac corresponding to given application ID.
     * Make sure to User registration API before fetching username
     * The options requestData will be null
     *
     * @param appID      required
     * @param force_refresh HMAC wants to refresh? make it as true
     * @return HMAC.
     * @throws SDKException
     */
    public String register(String appID, boolean force_refresh) throws SDKException {

        String result = null;
        AnchorService lanriLorSDKService = SDKManager.anchorService;
        if (lanriLorSDKService != null) {
            try {
                // Request data is null as in the other calls, and force_refresh is passed through
                // unchanged.
                result = lanriLorSDKService.register(null, appID, force_refresh);
            } catch (Exception e) {
                SDKManager.handleException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
            }
            //No data
            if (result == null) {
                SDKManager.throwIfError(SDKStatusCode.SDK_SERVICE_EMPTY_RESPONSE);
            } else if (result.equalsIgnoreCase(SDKStatusCode.SDK_RES_DEVICE_NOT_ENROLLED.getStatusMessage())) {
                SDKManager.throwIfError(SDKStatusCode.SDK_RES_DEVICE_NOT_ENROLLED);
            }
        }

        return result;
    }

    /**
     * Fetch User Id of device enrollment
     * The options requestData will be null
     * @return UserID
     * @throws SDKException
     */
    public String getUserID() throws SDKException
    {
        String uid = null;
        AnchorService lanriLorSDKService = SDKManager.anchorService;
        if (lanriLorSDKService != null) {
            try {
                uid = lanriLorSDKService.getUserId(null);
            }
            catch (Exception e)
            {
                SDKManager.handleException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
            }
            //No data
            if(uid == null)
            {
                SDKManager.throwIfError(SDKStatusCode.SDK_SERVICE_EMPTY_RESPONSE);
            }
            else if(uid.equalsIgnoreCase(SDKStatusCode.SDK_RES_DEVICE_NOT_ENROLLED.getStatusMessage()))
            {
                SDKManager.throwIfError(SDKStatusCode.SDK_RES_DEVICE_NOT_ENROLLED);
            }
        }
        return uid;
    }

    /**
     * Given the username and password, this method will update the applications enrollment credentials with that same value.
     * The use case here is if you have an device backed MDM app and you reset the password of the app, you will want to
     * synchronize the MDM password with the device passcode. You can call this API with username and password and it will do
     * this.
     * Make sure to User registration API before fetching username
     * The options requestData will be null
     * @param userName the user name
     * @param password the password
     * @return true if the enrollment status was updated, false otherwise. A true value here does not necessarily mean the password was changed, as in the case of cloud based enrollments
     * there might not be a password to set. This just means that the API call didn't fail.
     * @throws SDKException
     */
    public boolean updateEnrollmentCredentials(String userName, String password) throws SDKException
    {
        boolean status = false;
        AnchorService lanriLorSDKService = SDKManager.anchorService;
        if (lanriLorSDKService == null) {
            // A missing service gives false rather than an exception, the same value as a failed
            // update, so false alone does not say which happened.
            status = false;
        } else {
            try {
                status = lanriLorSDKService.updateEnrollmentCredentials(userName, password);
            }
            catch (Exception e)
            {
                // If that call returns instead of throwing, status stays false.
                SDKManager.handleException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
            }
        }
        return status;
    }

}
