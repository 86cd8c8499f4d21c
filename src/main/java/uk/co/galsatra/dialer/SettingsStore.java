/*
 * Holds the dialer's configuration as public fields with defaults set in the constructor, and
 * writes two subsets to app-private files through the activity. Credentials and the operator code
 * go to hbSetting.dat as tab-separated text; server, port and flag fields go to hbExtraSeting.dat
 * in DataOutputStream binary form. Each load method reads its file back into the fields and
 * reports success, so the save and load of a file must list the same fields in the same order.
 */
package uk.co.galsatra.dialer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.media.MediaRecorder;
import android.os.Build;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Scanner;
import java.util.StringTokenizer;

public final class SettingsStore implements Serializable
{
  /**
   * Context for all file access; it must be set before any save or load.
   */
  public Activity activity;
  public static long hashNumber(String s)
  {
      long localLong1 = Long.parseLong(s.replace(".", ""));
      long localLong2 = localLong1 % 60100L + 1L;
      return localLong2;
  }

  public int audioSource;
  /**
   * Read by CallAudioThread: 0 uses the platform minimum track buffer, a negative value is an
   * absolute size in bytes, and a positive value is added to the minimum.
   */
  public int bufferOffset = 0;
  public int bufferSize = 0;
  public String postKeyName;
  public String brandName;
  public String logoUrl;
  public int playerVolumePercent = 80;
  public int authMode;
  public int callVolumeLevel;
  public String deviceBrand;
  public String accountLabel;
  public String vendorCode;
  public String mediaReceiveSuffix;
  public int sipPort;
  public int sendFramesPerPacket;
  /**
   * CallAudioThread sizes its decode buffer as this value times 80, plus 1000 samples.
   */
  public int receiveFramesPerPacket;
  public int rtpPort;
  public boolean hasAudioHeader;
  public boolean encryptMedia;
  public String tunnelReceivePrefix;
  public String mediaReceivePrefix;

  public int registerExpiry;
  public String pendingNumber;
  public int pendingPort;
  public int retryCount;
  public int tunnelPort;
  public String mediaSendSuffix;

  public String deviceId;
  public String deviceModel;
  /**
   * Zero turns gain off; any other value makes CallAudioThread multiply samples by the tangent of
   * gainPercent / 100.
   */
  public int gainPercent;

  public String operatorCode;
  public String sipDomain;
  public String configVersion;
  public String deviceManufacturer;
  public String outboundProxy;
  public String stunServer;
  public String stunHost;
  public String turnHost;

  public String callerId;
  public String tunnelHost;
  public String remoteNumber;

  public String privacyMode;
  public String contactUri;
  public String routeUri;

  public String tunnelSendSuffix;
  public int frameSize;
  public boolean holdEnabled;
  public boolean tunnelEnabled;


  public boolean routeEnabled;
  public boolean useStun;

  public boolean debugLogging;

  public String ivrNumber;
  public boolean ivrEnabled;
  public String ringtoneUri;
  public String deviceProduct;
  public int ringVolumeLevel;
  public boolean speakerDefault;
  public boolean recordCalls;

  public String localIp;
  public String mediaAddress;

  public boolean authByStun;
    public boolean authByDomain;
    public int codecPayload;

    
    public int ivrMode;
  
  public String userName;
  public String password;

  public boolean autoLogin;
  public String authRealm;
  public String registrarHost;
  public String lineNumber;
  public String balanceUrl;
  public String settingFileDeleteCode;
  
  public int mediaOpeningPackets;
  public int micGainFactor;
  public int hangupDelayMs;
  public int noiseLevel;
  public int frameDropCount;
  public int echoTailMs;
  public int silenceThreshold;
  public int localPort;
  public int remotePort;
  public int packetTimeMs;
  
  public int mobileNetworkCode;
  public int sessionTimeout;
  public int jitterBufferMs;
  public int packetLossPercent;
  public int mobileCountryCode;

  /**
   * Gives every String field a non-null value, mostly empty, and gives the numeric and boolean
   * fields their defaults.
   */
  @SuppressLint("InlinedApi")
  SettingsStore(Activity activity)
  {
	this.localIp = "";
	this.mediaAddress = "";
	this.mediaReceiveSuffix = "";
	this.operatorCode = "";
	this.autoLogin = false;
	this.contactUri = "";
	this.configVersion = "";
	this.debugLogging = false;
	this.authRealm = "";

	this.callerId = "";
	this.useStun = false;
	this.deviceBrand = "";
	this.codecPayload = 0;
	this.tunnelHost = "";
	  this.tunnelSendSuffix = "";
	this.echoTailMs = 8;
	this.deviceModel = "";
	this.holdEnabled = false;
	this.ivrEnabled = false;
	this.ivrMode = 0;
	this.ringtoneUri = "";
	this.jitterBufferMs = 8;
	this.deviceId = "";
	this.localPort = 0;
	this.mediaOpeningPackets = 5;
	this.tunnelPort = 0;
	this.noiseLevel = 0;
	this.outboundProxy = "";
	this.packetLossPercent = 0;
	  this.packetTimeMs = 20;
	this.password = "";
	this.playerVolumePercent = 80;
	this.lineNumber = "";
	this.recordCalls = false;
	this.mobileNetworkCode = 0;
	this.ivrNumber = "";
	this.registerExpiry = 60;
	this.registrarHost = "";
	this.balanceUrl = "";
	this.remotePort = 0;
	this.micGainFactor = 138;
	this.deviceProduct = "";
      this.bufferOffset = 0;
    this.stunHost = "";
    this.turnHost = "";
    this.settingFileDeleteCode = "";
    this.stunServer = "";
    this.mobileCountryCode = 0;
     this.silenceThreshold = 0;
  this.sessionTimeout = 0;
    this.authByDomain = true;
    this.authByStun = true;
    this.frameDropCount = 0;
    this.frameSize = 160;
    this.deviceBrand = "";
    this.hangupDelayMs = 0;
    this.gainPercent = 0;
    this.ringVolumeLevel = 1;
    this.sipDomain = "";
    this.remoteNumber = "";
    this.deviceManufacturer = "";
    this.routeUri = "";
    this.authByDomain = true;
    this.brandName = "";

    this.logoUrl = "";
    this.authMode = 1;
    this.rtpPort = 0;
    this.accountLabel = "";
    this.mediaSendSuffix = "";
    this.callVolumeLevel = 1;
    this.routeEnabled = true;
    this.sipPort = 0;
    this.privacyMode = "";
  this.vendorCode = "HB";
    this.postKeyName = "adata";
    this.pendingNumber = "";
    this.retryCount = 0;
    this.stunServer = "";
    this.sendFramesPerPacket = 8;
    this.receiveFramesPerPacket = 8;
    this.userName = "";
    this.hasAudioHeader = false;
    this.encryptMedia = false;
    this.tunnelReceivePrefix = "";
    this.mediaReceivePrefix = "";

    
    this.speakerDefault = true;
    
    this.activity = activity;
    // Picks the recording source by platform level: VOICE_COMMUNICATION on API 14 and later,
    // VOICE_CALL before that.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
    	this.audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
    }
    else
    {
    	this.audioSource = MediaRecorder.AudioSource.VOICE_CALL;
    }
    
  }

  private boolean fileExists(String paramString)
  {
    // Looks in the app's private files directory, the same place openFileOutput writes.
    File localFile = activity.getFileStreamPath(paramString);
    boolean bool = false;
    if (localFile.exists())
    {
      bool = true;
    }
    return bool;
  }
  
  public final String getDeviceId()
  {
    // A null id is turned into an empty string, so callers never receive null.
    if (this.deviceId == null) {
      this.deviceId = "";
    }
    return this.deviceId;
  }
  
  public final boolean hasMediaSendSuffix()
  {
    boolean bool = false;
    // mediaSendSuffix must be non-null here, as the constructor guarantees.
    if (this.mediaSendSuffix.length() > 0) {
      bool = true;
    }
    return bool;
  }

  /**
   * Writes userName, password and operatorCode, each followed by a tab, plus one extra tab, using
   * the platform default charset. Any I/O failure, including one on close, returns false.
   */
  public final boolean saveSettings()
  {
    FileOutputStream fout = null;
    boolean result = true;
    try {
      fout = activity.openFileOutput("hbSetting.dat", Context.MODE_PRIVATE);
      fout.write(this.userName.getBytes());
      fout.write("\t".getBytes());
      fout.write(this.password.getBytes());
      fout.write("\t".getBytes());
      fout.write(this.operatorCode.getBytes());
      fout.write("\t".getBytes());
      fout.write("\t".getBytes());
    } catch (FileNotFoundException fnfe) {
        result = false;
    } catch (IOException ioe) {
        result = false;
    } finally {
        try {
          if (fout != null) {
            fout.close();
          }
        } catch (IOException ioe) {
        	result = false;
        }
    }
    return result;
  }
  
  /**
   * The field order here is the file format. loadExtraSettings reads the same sequence, so a field
   * added here must be added at the same place there. A string over 65535 encoded bytes makes
   * writeUTF throw UTFDataFormatException, an IOException, and the method returns false.
   */
  public final boolean saveExtraSettings()
  {
    FileOutputStream fout = null;
    boolean result = true;
    try {
      fout = activity.openFileOutput("hbExtraSeting.dat", Context.MODE_PRIVATE);
      DataOutputStream dos = new DataOutputStream(fout);

      dos.writeUTF(this.sipDomain);
      dos.writeUTF(this.authRealm);
      dos.writeUTF(this.outboundProxy);
      dos.writeUTF(this.registrarHost);
      dos.writeUTF(this.stunServer);
      dos.writeUTF(this.configVersion);
      dos.writeInt(this.localPort);
      dos.writeInt(this.remotePort);
      dos.writeInt(this.ivrMode);
      dos.writeUTF(this.balanceUrl);
      dos.writeInt(this.packetTimeMs);
      dos.writeBoolean(this.debugLogging);
      dos.writeBoolean(this.recordCalls);
      dos.writeBoolean(this.authByDomain);
      dos.writeBoolean(this.authByStun);
      dos.writeUTF(this.settingFileDeleteCode);
      dos.writeUTF(this.vendorCode);
      dos.writeUTF(this.postKeyName);
      dos.writeInt(this.authMode);
      // Closing dos also closes fout; the second close in finally has no further effect.
      dos.close();
  
    } catch (FileNotFoundException fnfe) {
        result = false;
    } catch (IOException ioe) {
        result = false;
    } finally {
        try {
          if (fout != null) {
            fout.close();
          }
        } catch (IOException ioe) {
        	result = false;
        }
    }
    return result;
  }
  
  /**
   * Joins all lines with no separator and splits the result on tabs. StringTokenizer skips empty
   * tokens, so the trailing double tab adds nothing, but an empty field also disappears. For
   * example, user\tpw\tHB\t\t gives three tokens and fills all three fields. With fewer than three
   * tokens the file is deleted and false is returned.
   */
  public final boolean loadSettings()
  {
    boolean returnstatus = false;
    if (fileExists("hbSetting.dat")) {
    	FileInputStream fin = null;
      StringBuilder buffer = new StringBuilder();
      Scanner scan = null;
      try {
    	  fin = activity.openFileInput("hbSetting.dat");
    	  scan = new Scanner(fin);
          while (scan.hasNextLine())
          {
        	  buffer.append(scan.nextLine());
          }
          returnstatus = true;
      }catch (FileNotFoundException e) {
          returnstatus = false;
      }finally{
    	  try{
    		  if (fin != null) {
    			  fin.close();
    		  }
    	  }catch(IOException e){
    		  // a failed close aborts the load
    		  return false;
    	  }
      }
      if(scan != null){
    	  scan.close();
      }
      
      String str2 = buffer.toString();
      StringTokenizer st = new StringTokenizer(str2, "\t");
      // A missing file read leaves the buffer empty, so it lands in the delete branch.
      if (st.countTokens() > 2) {
    	  returnstatus = true;
        this.userName = st.nextToken();
        this.password = st.nextToken();
        this.operatorCode = st.nextToken();
      }else{
    	  this.activity.deleteFile("hbSetting.dat");
    	  returnstatus = false;
      }
    }
    return returnstatus;
  }
  
  /**
   * Reads the fields in the order saveExtraSettings wrote them. A short file, such as one ending
   * before authMode, throws EOFException and returns false, yet the fields read before the failure
   * keep their new values.
   */
  public final boolean loadExtraSettings()
  {
    boolean returnstatus = false;
    if (fileExists("hbExtraSeting.dat")) {
    	FileInputStream fin = null;
    	DataInputStream dis = null;
    	returnstatus = true;
      try {
        fin = activity.openFileInput("hbExtraSeting.dat");
        dis = new DataInputStream(fin);
       
        this.sipDomain = dis.readUTF();
        this.authRealm = dis.readUTF();
        this.outboundProxy = dis.readUTF();
        this.registrarHost = dis.readUTF();
        this.stunServer = dis.readUTF();
        this.configVersion = dis.readUTF();
        this.localPort = dis.readInt();
        this.remotePort = dis.readInt();
        this.ivrMode = dis.readInt();
        this.balanceUrl = dis.readUTF();
        this.packetTimeMs = dis.readInt();
      
        this.debugLogging = dis.readBoolean();
        this.recordCalls = dis.readBoolean();
        this.authByDomain = dis.readBoolean();
        this.authByStun = dis.readBoolean();
        this.settingFileDeleteCode = dis.readUTF();
        this.vendorCode = dis.readUTF();
        this.postKeyName = dis.readUTF();
        returnstatus = true;
        this.authMode = dis.readInt();
        
        dis.close();
      }catch (IOException e) {
    	  returnstatus = false;
      }finally{
    	  try{
    		  if (fin != null) {
    			  fin.close();
    		  }
    	  }catch(IOException e){
    		  returnstatus = false;
    	  }
      }
    }
    return returnstatus;
  }
}
