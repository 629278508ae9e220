package ralvatro;

import com.vmware.view.client.android.R;

/**
 * The class provides the mapping function from the connect status
 * to the message strings
 */
public final class ConnectStatusMessages {

  public static int getMessageResId(int statusCode) {

    int messageResId;
    switch (statusCode) {
      case 0: // success
        messageResId = R.string.vdpconnect_success;
        break;

      case 1: // failure, non-specific
        messageResId = R.string.vdpconnect_failure;
        break;
      case 2: // timeout
        messageResId = R.string.vdpconnect_timeout;
        break;
      case 22:
        //Client could not parse the hostname to valid internet address
        messageResId = R.string.vdpconnect_hostname_not_resolvable;
        break;
      case 3:
        messageResId = R.string.vdpconnect_rejected;
        break;
      case 4:
        messageResId = R.string.vdpconnect_network_failure;
        break;
      case 5: // connection lost
        messageResId = R.string.vdpconnect_connection_lost;
        break;
      case 6: // server disconnected for unknown reason
        messageResId = R.string.vdpconnect_server_disconnected;
        break;

      case 29: // network failure with continuity
        messageResId = R.string.vdpconnect_network_failure_with_continuity;
        break;

      case 7: // guest OS/tools error
        messageResId = R.string.vdpconnect_server_error;
        break;
      case 14: // guest interim driver SVGA mismatch
        messageResId = R.string.vdpconnect_server_svga_driver_incompatible;
        break;
      case 8: // server not enough memory to start up display
        messageResId = R.string.vdpconnect_display_not_enough_mem;
        break;

      case 10: // server disconnected due to session expired
        messageResId = R.string.vdpconnect_server_disconnected_expired;
        break;

      case 11: // server disconnected b/c User manually logged out
        messageResId = R.string.vdpconnect_server_disconnected_manual_logout;
        break;
      case 12: // server disconnected b/c Admin manually disconnect desktop
        messageResId = R.string.vdpconnect_server_disconnected_admin_manual;
        break;

      case 13: // server disconnected for more session to reconnect
        messageResId = R.string.vdpconnect_server_disconnected_reconnect;
        break;


      case 15:
        messageResId = R.string.vdpconnect_tera_disconnect_host_driver_manual_user_disconnect;
        break;
      case 16: // tera server disconnected for driver version mismatch
        messageResId = R.string.vdpconnect_tera_disconnect_host_driver_incompatible_driver_version;
        break;
      case 17:
        messageResId = R.string.vdpconnect_encryption_mismatch;
        break;
      case 18:
        messageResId = R.string.vdpconnect_server_disconnected_aes_disabled_locally;
        break;

      case 30: // server disconnected due to shadow session ended
        messageResId = R.string.vdpconnect_server_shadow_session_ended;
        break;

      case 9: // unspecified
        messageResId = R.string.vdpconnect_result_unspecified;
        break;
      case 31:
        messageResId = R.string.vdpconnect_connect_tls;
        break;

      /* Network message */
      case 32:
        messageResId = R.string.vdpconnect_network_unreachable;
        break;
      case 33:
        messageResId = R.string.vdpconnect_conn_timeout;
        break;
      case 34:
        messageResId = R.string.vdpconnect_conn_terminated;
        break;
      case 35:
        messageResId = R.string.vdpconnect_conn_reset;
        break;
      case 36:
        messageResId = R.string.vdpconnect_conn_access_denied;
        break;
      case 37:
        messageResId = R.string.vdpconnect_conn_refused;
        break;

      /* gateway */
      case 38:
        messageResId = R.string.vdpconnect_host_unreachable;
        break;
      case 39:
        messageResId = R.string.vdpconnect_gateway_error;
        break;
      case 40:
        messageResId = R.string.vdpconnect_gateway_timeout;
        break;

      /* tunnel */
      case 41:
        messageResId = R.string.vdpconnect_peer_unavailable;
        break;
      case 42:
        messageResId = R.string.vdpconnect_peer_error;
        break;

      default: // unknown
        messageResId = R.string.unknown_reason;
        break;
    }
    return messageResId;
  }
}
