// The SDK's wire and settings types. Java is generated at build time into com.gallevo.sdk.thrift.
namespace java com.gallevo.sdk.thrift

enum ZDRDataType {
  Battery = 1,
  ClientSnapshot = 2,
  Driver = 3,
  Event = 4,
  GeoFence = 5,
  GPS = 6,
  Motion = 7,
  AccidentMotion = 8,
  Trip = 9,
  RecognizedActivity = 10,
  RawAccelerometer = 11,
  AccidentRawAccelerometer = 12,
  RawGravity = 13,
  AccidentRawGravity = 14,
  SdkLog = 15,
  TripSummary = 16,
  AccidentSummary = 17,
  SpeedBand = 18
}

enum ZDREventType {
  Accident = 1,
  AggressiveAcceleration = 2,
  HardBrake = 3,
  MissingTripSection = 4,
  NearAccident = 5,
  OverSpeeding = 6,
  PhoneUse = 7
}

enum ZDRClientType {
  android = 1
}

enum ZDRClientLogLevel {
  Verbose = 1,
  Debug = 2,
  Info = 3,
  Error = 4
}

enum TripStartDetectionModeAndroid {
  Default = 0,
  NoGoogleActivityRecognitionMode = 1
}

struct ThriftSdkKey {
  1: optional string applicationId,
  2: optional string accessKey,
  3: optional string secretKey,
  4: optional string queueName,
  5: optional string queueUrl
}

struct ThriftTrip {
  1: optional TripStartDetectionModeAndroid tripStartDetectionMode
}

struct ThriftEventBase {
  1: optional map<ZDREventType, string> eventConfigs = {}
}

struct ThriftDataBundle {
  1: optional i32 uploadIntervalMinutes,
  2: optional bool cellularUploadNeedsTrip,
  3: optional list<ZDRDataType> uploadTypes = [],
  4: optional bool summaryOnly,
  5: optional i32 intervalMinutes,
  6: optional list<ZDRDataType> dataTypes = []
}

struct ThriftLogConfig {
  1: optional ZDRClientLogLevel logLevel
}

struct ThriftUploadConfig {
  1: optional bool uploadOnTripEnd
}

struct ThriftTripPayload {
  1: optional string encodedSdkKey,
  2: optional ThriftEventBase eventConfig,
  3: optional ThriftDataBundle dataBundle,
  4: optional ThriftTrip tripStartConfig,
  5: optional ThriftLogConfig logConfig,
  6: optional ThriftUploadConfig uploadConfig
}

struct DataPointMessage {
  1: ZDRDataType type,
  2: string sdkVersion,
  3: binary payload,
  4: optional ZDRClientType clientType,
  5: optional string applicationId,
  6: optional string userId,
  7: optional i16 version
}
