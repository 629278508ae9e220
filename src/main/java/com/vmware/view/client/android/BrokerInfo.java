/*
 * A plain holder of one saved server's settings, with public fields that callers set and read
 * directly. It can cross component and process boundaries as an Android Parcel. The private
 * constructor reads the fields in exactly the order writeToParcel writes them, and CREATOR
 * rebuilds instances through that constructor.
 */
package com.vmware.view.client.android;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One saved server, as DatabaseAdapter reads it from the servers table. The saved secret is not
 * part of it: it goes to CredentialStore.
 */
public class BrokerInfo implements Parcelable {
   public String nickname;
   public String serverUrl;
   public String trusted;
   public String brokerUrl;
   public String windowsUsername;
   public String securIdUsername;
   public String domain;
   public long clientCredentialTimestamp;
   public String credentialType;
   public String ws1Hostname;
   public String ws1SpId;
   public String anonymousAccount;
   public boolean anonymousDialogSuppress;
   public String refreshTokenKey;
   public String refreshToken;
   public boolean privateMode;

   public BrokerInfo() {
   }

   /**
    * Reads must mirror writeToParcel field for field and type for type. Adding, removing or
    * reordering a field on only one side shifts every later value onto the wrong field.
    */
   private BrokerInfo(Parcel in) {
      nickname = in.readString();
      serverUrl = in.readString();
      trusted = in.readString();
      brokerUrl = in.readString();
      windowsUsername = in.readString();
      securIdUsername = in.readString();
      domain = in.readString();
      clientCredentialTimestamp = in.readLong();
      credentialType = in.readString();
      ws1Hostname = in.readString();
      ws1SpId = in.readString();
      anonymousAccount = in.readString();
      // Booleans travel as ints, 1 for true and 0 for false, and any nonzero value reads back as
      // true. privateMode at the end follows the same rule.
      anonymousDialogSuppress = in.readInt() != 0;
      refreshTokenKey = in.readString();
      refreshToken = in.readString();
      privateMode = in.readInt() != 0;
   }

   @Override
   public void writeToParcel(Parcel out, int flags) {
      out.writeString(nickname);
      out.writeString(serverUrl);
      out.writeString(trusted);
      out.writeString(brokerUrl);
      out.writeString(windowsUsername);
      out.writeString(securIdUsername);
      out.writeString(domain);
      out.writeLong(clientCredentialTimestamp);
      out.writeString(credentialType);
      out.writeString(ws1Hostname);
      out.writeString(ws1SpId);
      out.writeString(anonymousAccount);
      out.writeInt(anonymousDialogSuppress ? 1 : 0);
      out.writeString(refreshTokenKey);
      out.writeString(refreshToken);
      out.writeInt(privateMode ? 1 : 0);
   }

   @Override
   public int describeContents() {
      // Returns 0 because none of the fields written is a file descriptor.
      return 0;
   }

   /**
    * Android looks this creator up by the public static field name CREATOR, so it must keep that
    * name.
    */
   public static final Parcelable.Creator<BrokerInfo> CREATOR = new Parcelable.Creator<BrokerInfo>() {
      @Override
      public BrokerInfo createFromParcel(Parcel in) {
         return new BrokerInfo(in);
      }

      @Override
      public BrokerInfo[] newArray(int size) {
         return new BrokerInfo[size];
      }
   };
}
