/*
 * Singleton wrapper around AndroidSecurIDLib that lists, finds, imports, renames and deletes
 * software tokens and reads one-time passcodes from them. Failures are logged and turned into a
 * sentinel return such as false, null, 0 or -1. Many of them also show a localized toast, chosen
 * by exception type in showError or by the class name found in a text in showErrorMessage. Import
 * failures instead broadcast the exception text under an internal permission so a listening screen
 * can close its progress dialog. The context given to the first getInstance call is kept for every
 * later string lookup, toast, broadcast and preference write.
 */
package com.vmware.view.client.android;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.rsa.ctkip.exceptions.CtkipCommunicationException;
import com.rsa.ctkip.exceptions.CtkipInvalidActivationCodeLengthException;
import com.rsa.ctkip.exceptions.CtkipInvalidUrlException;
import com.rsa.ctkip.exceptions.CtkipServerErrorException;
import com.rsa.ctkip.exceptions.CtkipUntrustedCertException;
import com.rsa.securidlib.Otp;
import com.rsa.securidlib.android.AndroidSecurIDLib;
import com.rsa.securidlib.ctf.exceptions.CtfPasswordIncorrectException;
import com.rsa.securidlib.ctf.exceptions.InvalidCtfFormatException;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.DatabaseFullException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.DuplicateTokenException;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.exceptions.TokenImportFailureException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;
import com.rsa.securidlib.tokenstorage.TokenMetadata;
import com.vmware.view.client.android.util.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

public class RSAHelper {
    /**
     * Created by the first successful getInstance call and reused afterwards; contexts passed to
     * later calls are ignored.
     */
    static private RSAHelper instance;
    private final String tag = "RSAHelper";

    private AndroidSecurIDLib tokenLibrary;

    private Context context;
    /**
     * The no-arg Handler binds to the looper of the thread that constructs the instance, so the
     * first getInstance call must come from a thread that has a Looper or construction throws.
     * showError posts toast text here, and the toast is then shown on that looper's thread rather
     * than on the thread where the library call failed.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            // 1001 is the only code showError sends; any other code is ignored.
            if (msg.what == 1001) {
                String msgString = (String) msg.obj;

                Toast.makeText(context, msgString, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * If the library constructor throws SecurIDLibException, no instance is stored, getInstance
     * passes the exception on, and the next call tries again.
     */
    private RSAHelper(Context context) throws SecurIDLibException {

        tokenLibrary = new AndroidSecurIDLib(context);
        this.context = context;

    }

    /**
     * Picks a string resource with an instanceof chain in which the first match wins, so order
     * matters: DatabaseFullException is tested before DatabaseException, and a reordering could
     * change which message a subclass gets. Unmatched types get the general error message. The
     * toast is posted through the handler rather than shown directly, so this may be called from
     * any thread.
     */
    private void showError(Exception exception) {
        String toastMessage;
        if (exception instanceof DatabaseFullException) {
            toastMessage = context.getString(R.string.rsa_database_full_exception);
        } else if (exception instanceof DatabaseException) {
            toastMessage = context.getString(R.string.rsa_database_exception);
        } else if (exception instanceof DeviceIDInaccessibleException) {
            toastMessage = context.getString(R.string.rsa_device_id_inaccessible_exception);
        } else if (exception instanceof DuplicateTokenException) {
            toastMessage = context.getString(R.string.rsa_duplicate_token_exception);
        } else if (exception instanceof ExpiredTokenException) {
            toastMessage = context.getString(R.string.rsa_expired_token_exception);
        } else if (exception instanceof InvalidDeviceBindingException) {
            toastMessage = context.getString(R.string.rsa_invalid_device_binding_exception);
        } else if (exception instanceof TokenNotFoundException) {
            toastMessage = context.getString(R.string.rsa_token_not_found_exception);
        } else if (exception instanceof TokenImportFailureException) {
            toastMessage = context.getString(R.string.rsa_token_import_exception);
        } else if (exception instanceof CtfPasswordIncorrectException) {
            toastMessage = context.getString(R.string.rsa_ctf_password_incorrect_exception);
        } else if (exception instanceof CtkipInvalidActivationCodeLengthException) {
            toastMessage = context.getString(R.string.rsa_ctkip_code_length_exception);
        } else if (exception instanceof CtkipInvalidUrlException) {
            toastMessage = context.getString(R.string.rsa_ctkip_invalid_url_exception);
        } else if (exception instanceof CtkipServerErrorException) {
            toastMessage = context.getString(R.string.rsa_ctkip_server_error_exception);
        } else if (exception instanceof InvalidCtfFormatException) {
            toastMessage = context.getString(R.string.rsa_invalid_ctf_format_exception);
        } else if (exception instanceof CtkipUntrustedCertException) {
            toastMessage = context.getString(R.string.rsa_ctkip_untrusted_cert_exception);
        } else if (exception instanceof InvalidParameterException) {
            toastMessage = context.getString(R.string.rsa_invalid_parameter_exception);
        } else if (exception instanceof CtkipCommunicationException) {
            toastMessage = context.getString(R.string.rsa_ctkip_communication_exception);
        } else if (exception instanceof DecryptFailException) {
            toastMessage = context.getString(R.string.rsa_decrypt_fail_exception);
        } else {
            toastMessage = context.getString(R.string.rsa_error_general);
        }
        Message msg = handler.obtainMessage(1001, toastMessage);
        handler.sendMessage(msg);
    }

    /**
     * Only the first call's context is used; later calls return the existing instance unchanged.
     */
    static RSAHelper getInstance(Context context) throws SecurIDLibException {
        if (instance == null) {
            instance = new RSAHelper(context);
        }
        return instance;
    }

    /**
     * A failure inside deleteToken itself is handled like a failed listing: logged, shown as a
     * toast, and returned as false. Deleting a serial that is absent while other tokens exist is
     * left to the library.
     */
    public boolean deleteToken(String serialNum) {

        try {

            // With no tokens the delete is skipped and true is returned. A failed listing
            // returns false.
            if (Collections.list(tokenLibrary.getTokenList()).size() > 0) {
                tokenLibrary.deleteToken(serialNum);
            }
        } catch (SecurIDLibException e) {
            Logger.errorWithThrowable(tag, "Exception in deleting token", e);
            showError(e);
            return false;
        }

        return true;
    }

    /**
     * Maps an error text to a toast by the first exception class name it contains, tested in this
     * order. A null text does nothing. Text naming none of them gets the token-import message,
     * unlike the general message in showError. The toast is made directly rather than through the
     * handler, so this must run on a thread with a Looper, normally the main thread.
     */
    public void showErrorMessage(String errorMessage) {

        if (errorMessage == null)
            return;

        String msg;

        if (errorMessage.contains("DatabaseFullException")) {
            msg = context.getString(R.string.rsa_database_full_exception);
        } else if (errorMessage.contains("DatabaseException")) {
            msg = context.getString(R.string.rsa_database_exception);
        } else if (errorMessage.contains("DeviceIDInaccessibleException")) {
            msg = context.getString(R.string.rsa_device_id_inaccessible_exception);
        } else if (errorMessage.contains("DuplicateTokenException")) {
            msg = context.getString(R.string.rsa_duplicate_token_exception);
        } else if (errorMessage.contains("ExpiredTokenException")) {
            msg = context.getString(R.string.rsa_expired_token_exception);
        } else if (errorMessage.contains("InvalidDeviceBindingException")) {
            msg = context.getString(R.string.rsa_invalid_device_binding_exception);
        } else if (errorMessage.contains("TokenNotFoundException")) {
            msg = context.getString(R.string.rsa_token_not_found_exception);
        } else if (errorMessage.contains("TokenImportFailureException")) {
            msg = context.getString(R.string.rsa_token_import_exception);
        } else if (errorMessage.contains("CtfPasswordIncorrectException")) {
            msg = context.getString(R.string.rsa_ctf_password_incorrect_exception);
        } else if (errorMessage.contains("CtkipInvalidActivationCodeLengthException")) {
            msg = context.getString(R.string.rsa_ctkip_code_length_exception);
        } else if (errorMessage.contains("CtkipInvalidUrlException")) {
            msg = context.getString(R.string.rsa_ctkip_invalid_url_exception);
        } else if (errorMessage.contains("CtkipServerErrorException")) {
            msg = context.getString(R.string.rsa_ctkip_server_error_exception);
        } else if (errorMessage.contains("InvalidCtfFormatException")) {
            msg = context.getString(R.string.rsa_invalid_ctf_format_exception);
        } else if (errorMessage.contains("CtkipUntrustedCertException")) {
            msg = context.getString(R.string.rsa_ctkip_untrusted_cert_exception);
        } else if (errorMessage.contains("InvalidParameterException")) {
            msg = context.getString(R.string.rsa_invalid_parameter_exception);
        } else if (errorMessage.contains("CtkipCommunicationException")) {
            msg = context.getString(R.string.rsa_ctkip_communication_exception);
        } else if (errorMessage.contains("DecryptFailException")) {
            msg = context.getString(R.string.rsa_decrypt_fail_exception);
        } else {
            msg = context.getString(R.string.rsa_token_import_exception);
        }

        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * A null pin is sent as a zero-length byte array. Errors are logged without a toast and give
     * null, which getTimeRemaining relies on.
     */
    public Otp getOtp(String serialNum, byte[] pin) {
        Otp otp;
        try {
            if (pin == null) {
                otp = tokenLibrary.getOtp(serialNum, "".getBytes());
            } else {
                otp = tokenLibrary.getOtp(serialNum, pin);
            }
        } catch (SecurIDLibException e) {
            Logger.errorWithThrowable(tag, "Exception in getting otp", e);

            return null;
        }

        return otp;
    }

    /**
     * Copies the library's enumeration into a new list. The result is empty when there are no
     * tokens and null after an error, which also shows a toast.
     */
    public ArrayList<TokenMetadata> getTokenList() {
        ArrayList<TokenMetadata>tokenMetadataList;

        try {
            tokenMetadataList = Collections.list(tokenLibrary.getTokenList());
        } catch (SecurIDLibException e) {
            Logger.errorWithThrowable(tag, "Exception in getting token list", e);
            showError(e);
            return null;
        }

        return tokenMetadataList;
    }

    /**
     * Returns 0 both for no tokens and after an error, so a caller cannot tell them apart from the
     * count alone; only the error case shows a toast.
     */
    public int getTokenCount() {
        int count;
        try {
            count = Collections.list(tokenLibrary.getTokenList()).size();
        } catch (SecurIDLibException e) {
            Logger.errorWithThrowable(tag, "Exception in getting token list size", e);
            showError(e);
            return 0;
        }
        return count;
    }

    /**
     * Compares serials with equals, so the match is exact and case-sensitive, and the first match
     * wins. Returns null when there is no match, when the library gives no enumeration, or after
     * an error, which is toasted and logged.
     */
    public TokenMetadata findTokenBySerial(String serial) {
        TokenMetadata token;
        try {
            Enumeration tokenEnum = tokenLibrary.getTokenList();
            if (tokenEnum != null) {
                while (tokenEnum.hasMoreElements()) {
                    token = (TokenMetadata) tokenEnum.nextElement();
                    if (token.getSerialNumber().equals(serial)) {
                        return token;
                    }
                }
            }

            return null;
        } catch (SecurIDLibException e) {
            showError(e);
            Logger.errorWithThrowable(tag, "Exception in getting token meta data", e);
        }
        return null;


    }

    /**
     * Reads a passcode with no pin only for its remaining time. Returns -1 whenever getOtp gave
     * null, that is, after any library error.
     */
    public int getTimeRemaining(String serialNum) {
        Otp otp = getOtp(serialNum, null);
        if (otp != null) {
            return otp.getTimeRemaining();
        }
        return -1;
    }

    /**
     * Unlike the other imports, this catches every Exception, not only SecurIDLibException. On
     * failure it logs, broadcasts the exception's toString only to receivers holding the internal
     * permission, and returns null; no toast is shown here.
     */
    public String importCtkipToken(String activationCode, String DeviceName, boolean notChanged) {
        try {
            return tokenLibrary.importTokenFromCtkip(activationCode, DeviceName, notChanged);
        } catch (Exception e) {
            Logger.errorWithThrowable(tag, "Exception in importing token from ctkip", e);
            // try to broadcast event to dismiss progress dialog
            Intent intent = new Intent("com.vmware.view.client.android.DismissProgressdialog");
            intent.putExtra("com.vmware.view.client.android.ImportTokenException", e.toString());
            context.sendBroadcast(intent,"com.vmware.view.client.android.SEND_INTERNAL_BROADCAST");
            return null;
        }

    }

    /**
     * The password becomes bytes in the platform default charset. A null password makes getBytes
     * throw NullPointerException, which this catch does not handle. Library failures are
     * broadcast, not toasted, and give null.
     */
    public String importCtfToken(String filePath, String password) {

        try {
            return tokenLibrary.importTokenFromCtf(filePath, password.getBytes());
        } catch (SecurIDLibException e) {
            Logger.errorWithThrowable(tag, "Exception in importing token from ctf", e);
            // try to broadcast event to dismiss progress dialog
            Intent intent = new Intent("com.vmware.view.client.android.DismissProgressdialog");
            intent.putExtra("com.vmware.view.client.android.ImportTokenException", e.toString());
            context.sendBroadcast(intent,"com.vmware.view.client.android.SEND_INTERNAL_BROADCAST");
            return null;
        }
    }

    /**
     * Same flow as importCtfToken but for a token file, with passCode as the secret. Failures
     * broadcast the exception text and return null.
     */
    public String importFileToken(String fileName, String passCode) {

        try {
            return tokenLibrary.importTokenFromFile(fileName, passCode.getBytes());
        } catch (SecurIDLibException e) {
            Logger.errorWithThrowable(tag, "Exception in importing token from file", e);
            // try to broadcast event to dismiss progress dialog
            Intent intent = new Intent("com.vmware.view.client.android.DismissProgressdialog");
            intent.putExtra("com.vmware.view.client.android.ImportTokenException", e.toString());
            context.sendBroadcast(intent,"com.vmware.view.client.android.SEND_INTERNAL_BROADCAST");
            return null;
        }
    }

    /**
     * The stored token with this serial, or null (see findTokenBySerial).
     */
    public TokenMetadata getTokenMetadata(String serial) {
        return findTokenBySerial(serial);
    }

    /**
     * Remembers the serial as the token the code screen uses, in the preferences the token
     * screens read.
     */
    public void selectToken(String serial) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read right after sees the new serial.
        Utility.getAppSharedPreferences(context).edit()
                .putString("com.vmware.view.client.android.PREF_KEY_TOKEN_SERIAL_NUM", serial).apply();
    }

    /**
     * Returns false with a toast after a library error, and true otherwise.
     */
    public boolean setTokenNickname(String serialNumber, String nickName) {
        try {
            tokenLibrary.setTokenNickname(serialNumber, nickName);
        } catch (SecurIDLibException e) {
            Logger.errorWithThrowable(tag, "Exception in setting token nickname", e);
            showError(e);
            return false;
        }
        return true;
    }
}
