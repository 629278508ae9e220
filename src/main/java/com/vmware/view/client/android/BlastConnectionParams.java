package com.vmware.view.client.android;

/**
 * Utility class contains parameters for Blast connection.
 */

public class BlastConnectionParams
{
   /*Group 1*/
   
   public boolean enableBlastNetworkVVCQoSPolicy;


   /*Group 2*/

   public int qosPolicyDscpCOutUDPv4;
   /**
    * Like qosPolicyDscpCOutUDPv4, these stay 0 until assigned.
    */
   public int qosPolicyDscpCOutUDPv6;
   public int qosPolicyDscpCOutTCPv4;
   public int qosPolicyDscpCOutTCPv6;
}
