/*
 * Plain Serializable record of connection arguments: broker address, port and FQDN, security
 * level, server thumbprint, and TLS cipher, signature, group and disabled-protocol settings.
 */
package com.vmware.view.client.android;

import java.io.Serializable;

public class VdpArgInfo implements Serializable {
    public String brokerAddress;
    public int brokerPort;
    public String brokerFQDN;
    public int securityLevel;
    public String serverThumbprint;
    public String sslCipherSuites;
    public String sslCipherString;
    public String sslSignatureAlgorithms;
    public String sslSupportedGroups;
    public long sslDisabledProtocols;
}
