/*
 * Holds one billing-client log record as a generated protocol message. Each static setter writes
 * one field and sets that field's own bit in bitField0_, and the has methods test those bits.
 * Several setters take no value: they fill the field from a fixed constant or from
 * android.os.Build device properties read at call time. dynamicMethod serves the message runtime,
 * returning the field-name table, a new instance, a builder or the shared default depending on the
 * ordinal. The static block registers DEFAULT_INSTANCE with GeneratedMessage.
 */
package app.billing;

import android.os.Build;

/**
 * Play Billing log event message related to the billing client.
 */
public final class BillingClientInfo extends GeneratedMessage {
  /**
   * Wire field numbers do not follow presence-bit order; for example the wrapper version is field
   * 5 but uses bit 2, and the calling package is field 2 but uses bit 4.
   */
  public static final int PLAY_BILLING_LIBRARY_VERSION_FIELD_NUMBER = 1;
  public static final int PLAY_BILLING_LIBRARY_WRAPPER_VERSION_FIELD_NUMBER = 5;
  public static final int CALLING_PACKAGE_FIELD_NUMBER = 2;
  public static final int BILLING_API_VERSION_FIELD_NUMBER = 3;
  public static final int BILLING_CLIENT_SESSION_ID_FIELD_NUMBER = 4;
  public static final int BILLING_CLIENT_TRANSACTION_ID_FIELD_NUMBER = 6;
  public static final int IS_AUTO_SERVICE_RECONNECTION_ENABLED_FIELD_NUMBER = 7;
  public static final int ANDROID_SDK_VERSION_FIELD_NUMBER = 8;
  public static final int APP_VERSION_CODE_FIELD_NUMBER = 9;
  public static final int BUILD_CHANGELIST_FIELD_NUMBER = 10;
  public static final int DEVICE_BRAND_FIELD_NUMBER = 11;
  public static final int DEVICE_MODEL_FIELD_NUMBER = 12;
  public static final int DEVICE_MANUFACTURER_FIELD_NUMBER = 13;
  public static final int DEVICE_FINGERPRINT_FIELD_NUMBER = 14;
  public static final int DEVICE_RAM_IN_MB_FIELD_NUMBER = 15;
  public static final int AUTO_SERVICE_RECONNECTION_SOURCE_FIELD_NUMBER = 16;
  private int androidSdkVersion_;
  private int appVersionCode_;
  private long buildChangelist_;
  /**
   * One presence bit per field, from 1 for the library version up to 32768 for the reconnection
   * source; a set bit records that the field was set even when its value equals the default.
   */
  private int bitField0_;
  /**
   * String fields start as empty strings rather than null, and every string setter rejects null.
   */
  private String deviceBrand_ = "";
  private String playBillingLibraryVersion_ = "";
  private String playBillingLibraryWrapperVersion_ = "";
  private String deviceFingerprint_ = "";
  private String deviceModel_ = "";
  private int billingApiVersion_;
  private int deviceRamInMb_;
  private String deviceManufacturer_ = "";
  private long billingClientTransactionId_;
  private long billingClientSessionId_;
  private String callingPackage_ = "";
  private boolean isAutoServiceReconnectionEnabled_;
  private int autoServiceReconnectionSource_;
  /**
   * MessageBuilder rejects a mutable default, so this shared instance must never be modified
   * through the static setters.
   */
  private static final BillingClientInfo DEFAULT_INSTANCE = new BillingClientInfo();

  public static void setPlayBillingLibraryVersion(BillingClientInfo billingClientInfo) {
    // Calling getClass() on the argument is the null check: a null message throws
    // NullPointerException before any field changes.
    billingClientInfo.getClass();
    String BUILD_VERSION_NAME = "9.2.1";
    billingClientInfo.bitField0_ |= 1;
    billingClientInfo.playBillingLibraryVersion_ = BUILD_VERSION_NAME;
  }

  public static void setPlayBillingLibraryWrapperVersion(BillingClientInfo billingClientInfo, String wrapperVersion) {
    billingClientInfo.getClass();
    // Both arguments are checked before the bit is set, so a null wrapper version leaves
    // bitField0_ untouched.
    wrapperVersion.getClass();
    billingClientInfo.bitField0_ |= 2;
    billingClientInfo.playBillingLibraryWrapperVersion_ = wrapperVersion;
  }

  public static void setBillingApiVersion(BillingClientInfo billingClientInfo, int billingApiVersion) {
    // Primitive setters do no checks and set the bit even for 0, so presence is kept for default
    // values.
    billingClientInfo.bitField0_ |= 8;
    billingClientInfo.billingApiVersion_ = billingApiVersion;
  }

  public static void setBillingClientSessionId(BillingClientInfo billingClientInfo, long sessionId) {
    billingClientInfo.bitField0_ |= 16;
    billingClientInfo.billingClientSessionId_ = sessionId;
  }

  public static void setCallingPackage(BillingClientInfo billingClientInfo, String callingPackage) {
    billingClientInfo.getClass();
    callingPackage.getClass();
    billingClientInfo.bitField0_ |= 4;
    billingClientInfo.callingPackage_ = callingPackage;
  }

  public static void setBillingClientTransactionId(BillingClientInfo billingClientInfo, long transactionId) {
    billingClientInfo.bitField0_ |= 32;
    billingClientInfo.billingClientTransactionId_ = transactionId;
  }

  public static void setAutoServiceReconnectionEnabled(BillingClientInfo billingClientInfo, boolean enabled) {
    billingClientInfo.bitField0_ |= 64;
    billingClientInfo.isAutoServiceReconnectionEnabled_ = enabled;
  }

  public static void setAndroidSdkVersion(BillingClientInfo billingClientInfo, int sdkVersion) {
    billingClientInfo.bitField0_ |= 128;
    billingClientInfo.androidSdkVersion_ = sdkVersion;
  }

  public static void setAppVersionCode(BillingClientInfo billingClientInfo, int appVersionCode) {
    billingClientInfo.bitField0_ |= 256;
    billingClientInfo.appVersionCode_ = appVersionCode;
  }

  public static void setBuildChangelist(BillingClientInfo billingClientInfo) {
    long BUILD_CHANGELIST = 1036142202L;
    billingClientInfo.bitField0_ |= 512;
    billingClientInfo.buildChangelist_ = BUILD_CHANGELIST;
  }

  public static void setDeviceBrand(BillingClientInfo billingClientInfo) {
    // If Build.BRAND is null, the getClass() check throws before the bit or field changes; the
    // three device setters below behave the same way.
    String BRAND = Build.BRAND;
    billingClientInfo.getClass();
    BRAND.getClass();
    billingClientInfo.bitField0_ |= 1024;
    billingClientInfo.deviceBrand_ = BRAND;
  }

  public static void setDeviceModel(BillingClientInfo billingClientInfo) {
    String MODEL = Build.MODEL;
    billingClientInfo.getClass();
    MODEL.getClass();
    billingClientInfo.bitField0_ |= 2048;
    billingClientInfo.deviceModel_ = MODEL;
  }

  public static void setDeviceManufacturer(BillingClientInfo billingClientInfo) {
    String MANUFACTURER = Build.MANUFACTURER;
    billingClientInfo.getClass();
    MANUFACTURER.getClass();
    billingClientInfo.bitField0_ |= 4096;
    billingClientInfo.deviceManufacturer_ = MANUFACTURER;
  }

  public static void setDeviceFingerprint(BillingClientInfo billingClientInfo) {
    String FINGERPRINT = Build.FINGERPRINT;
    billingClientInfo.getClass();
    FINGERPRINT.getClass();
    billingClientInfo.bitField0_ |= 8192;
    billingClientInfo.deviceFingerprint_ = FINGERPRINT;
  }

  public static void setDeviceRamInMb(BillingClientInfo billingClientInfo, int ramInMb) {
    billingClientInfo.bitField0_ |= 16384;
    billingClientInfo.deviceRamInMb_ = ramInMb;
  }

  public final boolean hasAutoServiceReconnectionEnabled() {
    // isAutoServiceReconnectionEnabled returns false both when the field is unset and when it was
    // set to false, so this bit test is what tells those cases apart.
    if ((bitField0_ & 64) != 0) {
      return true;
    }
    return false;
  }

  public final boolean isAutoServiceReconnectionEnabled() {
    return isAutoServiceReconnectionEnabled_;
  }

  public final int getBillingApiVersion() {
    return billingApiVersion_;
  }

  public static void setAutoServiceReconnectionSource(BillingClientInfo billingClientInfo, int source) {
    billingClientInfo.getClass();
    // The bit is set only after the converted value is stored, so if the conversion throws,
    // neither the field nor the bit changes.
    billingClientInfo.autoServiceReconnectionSource_ = androidx.fragment.app.P_2.d(source);
    billingClientInfo.bitField0_ |= 32768;
  }

  public final boolean hasAutoServiceReconnectionSource() {
    if ((bitField0_ & 32768) != 0) {
      return true;
    }
    return false;
  }

  public final int getAutoServiceReconnectionSource() {
    int source = autoServiceReconnectionSource_;
    // The stored value maps to one higher: 1 gives 2, 2 gives 3, 3 gives 4 and 4 gives 5. A stored
    // 0, which is also the unset state, and any value outside 1..4 both read as 1.
    if (source == 0) {
      return 1;
    }
    if (source != 1) {
      if (source != 2) {
        if (source != 3) {
          if (source != 4) {
            return 1;
          }
          return 5;
        }
        return 4;
      }
      return 3;
    }
    return 2;
  }

  @Override
  public final Object dynamicMethod(int method) {
    // Any ordinal other than 2 through 6 falls to the default branch and yields null.
    switch (ProtoUtils.ordinal(method)) {
      case 2:
        // bitField0_ comes first, then the field names in field-number order 1 through 16, which
        // differs from the declaration order above.
        Object[] objects = {"bitField0_", "playBillingLibraryVersion_", "callingPackage_", "billingApiVersion_", "billingClientSessionId_", "playBillingLibraryWrapperVersion_", "billingClientTransactionId_", "isAutoServiceReconnectionEnabled_", "androidSdkVersion_", "appVersionCode_", "buildChangelist_", "deviceBrand_", "deviceModel_", "deviceManufacturer_", "deviceFingerprint_", "deviceRamInMb_", "autoServiceReconnectionSource_", ProtoConstants.DEFAULT_FIELD_FLAGS};
        return new RawMessageInfo(DEFAULT_INSTANCE, "", objects);
      case 3:
        return new BillingClientInfo();
      case 4:
        return new BillingClientInfoBuilder(DEFAULT_INSTANCE);
      case 5:
        return DEFAULT_INSTANCE;
      case 6:
        return GeneratedMessage.getDefaultInstanceTemplate(BillingClientInfo.class);
      default:
        return null;
    }
  }

  static {
    // Static initializers run in textual order, so DEFAULT_INSTANCE already exists when it is
    // registered here.
    GeneratedMessage.registerDefaultInstance(BillingClientInfo.class, DEFAULT_INSTANCE);
  }

  public static BillingClientInfoBuilder newBuilder() {
    return (BillingClientInfoBuilder) DEFAULT_INSTANCE.createBuilder();
  }
}
