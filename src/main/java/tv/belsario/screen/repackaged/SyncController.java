/*
 * Keeps this screen connected to a sync channel with remote senders and turns their commands into
 * player calls on ScreenController. init picks a channel id, either from the cloud
 * SyncChannelConfig enriched with device data or from the SDK config (IP pair or SSDP device id),
 * and connect builds a SyncProcessor that hands received bodies back through processMessageBody.
 * handleMessage applies the power and screensaver rules, then dispatches by command name, while
 * sendStatus, sendEvent, sendHello and sendOlleh push messages out. The connecting and connected
 * flags, the current syncProcessor and channelId, and the remote-tracking fields are shared by all
 * these paths. Sends return early until a connection has succeeded.
 */
package tv.belsario.screen.repackaged;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.config.controller.IDUtils;
import tv.belsario.screen.api.BelsarioStatusCodes;
import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.CustomEvent;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.ISyncBodyProcessor;
import tv.belsario.sync.SyncMessages;
import tv.belsario.sync.SyncProcessor;
import tv.belsario.sync.channel.factory.SyncChannelConfigFactory;
import tv.belsario.sync.presence.Device;
import tv.belsario.sync.presence.PresenceEventResult;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

/**
 * Registered as the body processor in connect, so the SyncProcessor delivers every received
 * message to processMessageBody on this instance.
 */
public class SyncController implements ISyncBodyProcessor {

  private static final String TAG = "VZBSDK_" + SyncController.class.getSimpleName();

  /**
   * Feature-config keys read with getFeatureBooleanConfig. Each call site gives its own default:
   * true for disconnect-on-background, just-olleh, reconnect-on-foreground and
   * filter-hello-on-background, and false for filter-hello-on-foreground.
   */
  private static final String SHOULD_DISCONNECT_ON_BACKGROUND = "syncModule.shouldDisconnectOnBackground";
  private static final String SHOULD_DISCONNECT_ON_BACKGROUND_WITH_JUST_OLLEH = "syncModule.shouldDisconnectOnBackgroundWithJustOlleh";
  private static final String SHOULD_RECONNECT_ON_FOREGROUND = "syncModule.shouldReconnectOnForeground";
  private static final String SHOULD_FILTER_HELLO_UPDATE_ON_BACKGROUND = "syncModule.shouldFilterHelloUpdateOnBackground";
  private static final String SHOULD_FILTER_HELLO_UPDATE_ON_FOREGROUND = "syncModule.shouldFilterHelloUpdateOnForeground";

  private ScreenController playerController;
  private AppStateMonitor appStateMonitor;

  /**
   * Null until connect runs, and set back to null by disconnect, so callers such as getMembers and
   * sendEvent check it first.
   */
  SyncProcessor syncProcessor;
  private String channelId;

  private boolean useDeviceIpConfig = false;

  /**
   * connecting is true from connect until a status callback arrives. init ignores calls while
   * either flag is true, which prevents a second processor during a handshake.
   */
  boolean connecting = false;
  boolean connected = false;
  /**
   * Set on the first onAppInBackground. onAppInForeground does nothing until it is true, so the
   * initial foreground event does not trigger a reconnect.
   */
  private boolean wasBackgrounded = false;

  /**
   * Static, so it applies to every instance. While true, sendStatus drops status messages until
   * handleMessage has seen at least one message from a remote.
   */
  public static boolean filterStatusWithoutRemote = true;

  /**
   * Set from the GUID of the latest start_video command and compared by isCurrentGuid.
   */
  public String currentVideoGuid = null;

  /**
   * A copy-on-write list, so presence events can be dispatched while callbacks are added or
   * removed without a ConcurrentModificationException.
   */
  protected CopyOnWriteArrayList<IChannelProvider.IPresenceCallback> presenceCallbacks = new CopyOnWriteArrayList<>();
  public VideoStatus videoStatus;
  public boolean remoteDeviceConnected = false;
  /**
   * True until MetricsReporter accepts a remoteinfo block. onAppInBackground sets it back to true
   * so the next session reports again.
   */
  private boolean awaitingRemoteInfo = true;

  /**
   * Starts at 0, so the first counted message is always more than senderTimeoutMillis after it and
   * triggers rule 1.
   */
  private long lastMessageTime = 0;
  /**
   * 12 seconds: 1000 × 12 = 12000 ms of silence before a sender counts as returning.
   */
  private long senderTimeoutMillis = 1000L * 12;

  /**
   * Production constructor that wires in the ScreenController and AppStateMonitor singletons.
   */
  public SyncController(boolean useDeviceIpConfig) {
    this(useDeviceIpConfig, ScreenController.getInstance(), AppStateMonitor.getInstance());
  }

  /**
   * Package-private constructor that lets both collaborators be injected in place of the
   * singletons.
   */
  SyncController(boolean useDeviceIpConfig,
                 ScreenController playerController, AppStateMonitor appStateMonitor) {
    this.appStateMonitor = appStateMonitor;
    this.playerController = playerController;
    this.syncProcessor = null;
    this.connected = false;
    this.connecting = false;
    this.useDeviceIpConfig = useDeviceIpConfig;
  }

  /**
   * Populate {@link SyncChannelConfig} with essential information
   * */
  private SyncChannelConfig buildChannelConfig(final SyncChannelConfig config, final SsdpServiceInstance ssdpInstance) {
      // The factory enriches the config with the map built below. Each value is validated and
      // skipped when invalid, so the map may lack any key, and an exception returns only the
      // entries added before it.
      SyncChannelConfigFactory factory =  new SyncChannelConfigFactory();

      return factory.getEnrichedSyncChannelConfig(config,
        new SyncChannelConfigFactory.ChannelConfigDataProvider() {
          @Override
          public HashMap<String,String> getData() {
            HashMap<String, String> data = new HashMap<>();
            try {
              String intIp = ConfigManager.getInstance().getInternalIPV4Address();
              if (IDUtils.isValidIPv4(intIp)) {
                data.put("int_ip", intIp);
              } else {
                Logger.w(TAG, "Skipping INT_IP — invalid value [" + intIp + "]");
              }

              // With a null SSDP instance, serial number, friendly name and device id are left out
              // entirely.
              if(ssdpInstance!=null){
                  String serialNumber = ssdpInstance.serialNumber;
                  String friendlyName = ssdpInstance.friendlyName;
                  String deviceId = ssdpInstance.getUuid();

                  if (IDUtils.isValidSerialNumber(serialNumber)) {
                      data.put("serial_number", serialNumber);
                  }
                  if (IDUtils.isValidFriendlyName(friendlyName)) {
                      data.put("friendly_name", friendlyName);
                  }
                  if (IDUtils.isValidShortUSN(deviceId)) {
                      data.put("device_id", deviceId);
                  } else {
                      Logger.w(TAG, "Skipping DEVICE_ID — invalid shortUSN [" + deviceId + "]");
                  }
              }

              // app_id and device_type are added without validation, unlike the IP and SSDP
              // values.
              data.put("app_id", ConfigManager.getInstance().getAppID());
              data.put("device_type", ConfigManager.getInstance().getDeviceType());
              String extIp = ConfigManager.getInstance().getExternalIPV4Address();
              if (IDUtils.isValidIPv4(extIp)) {
                data.put("ext_ip", extIp);
              } else {
                Logger.w(TAG, "Skipping EXT_IP — invalid value [" + extIp + "]");
              }
            } catch (Exception e) {
              // A failure here is logged only, and the partial map is still returned to the
              // factory.
              Logger.e(TAG, "Exception in providing channel config data " + e.getMessage());
            }
            return data;
          }
        }
      );
    }
  /**
   * Connects to the channel specified by the channelId
   */
  private void connect(String channelId) {
    // channelId is stored so disconnect can leave the same channel. Each connect creates a fresh
    // SyncProcessor whose presence listener forwards events to every registered callback.
    this.channelId = channelId;

    this.syncProcessor = new SyncProcessor((PresenceEventResult presenceEventResult) -> {
        // Null presence results are dropped before they reach any callback.
        if(presenceEventResult==null){
          Logger.w(TAG, "Received null presence");
          return;
        }

        Device memberInfo = presenceEventResult.getMember();

        Logger.d(TAG, "memberInfo = " + memberInfo+" presenceCallbacks size = "+presenceCallbacks.size());

        if(presenceCallbacks!=null&&presenceCallbacks.size()!=0){
          for (IChannelProvider.IPresenceCallback presenceCallback : presenceCallbacks) {
            if(presenceCallback!=null){
              presenceCallback.onPresenceChanged(presenceEventResult);
            }
          }
        }
    });

    // Set before calling connect so a repeated init during the handshake is ignored.
    this.connecting = true;

    this.syncProcessor.connect(this.channelId,
            "video",
            this,
            new IChannelProvider.IChannelStatusCallback() {
              @Override
              public void onConnectionSuccess() {

                Logger.d(TAG, "SyncController connection Success");
                // connected must be true before sendHello("upd"), because sendHello returns early
                // while not connected.
                connected = true;
                connecting = false;
                playerController.onSyncConnected();

                sendHello("upd");

              }

              @Override
              public void onConnectionFailure(BelsarioError reason) {

                Logger.v(TAG, "SyncController connection failure!");
                // A failure clears both flags and tells the player controller, so a later init can
                // try again.
                connected = false;
                connecting = false;
                playerController.onSyncDisconnected();

              }

              @Override
              public void onDisconnection(BelsarioError reason) {

                Logger.v(TAG, "SyncController connection failure!");
                // A dropped connection resets state exactly as a failed connect does.
                connected = false;
                connecting = false;
                playerController.onSyncDisconnected();

              }
            });
  }
  /**
   * Runs some rules on each received sync message
   *
   * @param msg
   */
  private void applyPowerRules(JSONObject msg) {

    // Only exit, and hello of type rsp or int, skip the rules. Every other message can wake the TV
    // or remove the screensaver.
    String cmd_name = SyncMessages.getCmdName(msg);
    String cmd_type = SyncMessages.getCmdType(msg);

    // consider all messages but exit and hello rsp/int

    // if the message is exit,  we can ignore the whole rule
    if("exit".equalsIgnoreCase(cmd_name)) return;

    // ignore hello rsp/int
    if ("hello".equalsIgnoreCase(cmd_name)
            && ("rsp".equalsIgnoreCase(cmd_type) || "int".equalsIgnoreCase(cmd_type))) return;


    // prep for rule evaluation and action
    boolean wakeup = false;
    // Each rule below only raises these flags. The actions run once at the end, so several rules
    // matching cost a single call each.
    boolean removeSS = false;

    // [RULE 0] new sender - remove ss and wakeup
    if (msg.optBoolean("NEW_ID_SS", false)) {
      Logger.d(SyncController.class.getSimpleName()+"-PowerAndScreenSaver", "[0] RULE INVOKED: Detected a new sender session");
      wakeup = true;
      removeSS = true;
    }

    // [RULE 1] Too long (>12 sec) since the last message
    long now = Calendar.getInstance().getTimeInMillis();
    // Worked example: a message 5000 ms after the previous one is not above 12000, so no wake. A
    // message 15000 ms later is, so it wakes and removes the screensaver. Exactly 12000 does not
    // qualify.
    if (now - lastMessageTime > senderTimeoutMillis) {
      Logger.d(SyncController.class.getSimpleName()+"-PowerAndScreenSaver", "[1] RULE INVOKED: Detected a sender after seconds=" + senderTimeoutMillis);
      wakeup = true;
      removeSS = true;
    }

    // Updated only for messages that passed the early returns, so exit and hello rsp/int never
    // refresh the silence timer.
    lastMessageTime = now;

    // [RULE 2] start video - remove ss and wakeup
    if ("start_video".equalsIgnoreCase(cmd_name)) {
      Logger.d(SyncController.class.getSimpleName()+"-PowerAndScreenSaver", "[2] RULE INVOKED: Detected start video.");
      wakeup = true;
      removeSS = true;
    }

    // [RULE 3] remove ss on any messages that is not hello,
    // and also wake up when disconnecting on background is enabled
    if (!"hello".equalsIgnoreCase(cmd_name)) {
      Logger.d(SyncController.class.getSimpleName()+"-PowerAndScreenSaver", "[3] RULE INVOKED: Detected non hello message.");
      // Every non-hello message removes the screensaver. It also wakes the TV only in active mode
      // with disconnect-on-background enabled (default true).
      if (ConfigManager.getInstance().isActiveMode() &&
          ConfigManager.getInstance().getFeatureBooleanConfig(
              SHOULD_DISCONNECT_ON_BACKGROUND, true)
      ) {
        wakeup = true;
        removeSS = true;
      } else {
        removeSS = true;
      }
    }

    // apply the actions
    if(wakeup) CecTvControl.turnOnTv();
    // Uses the injected player controller's context for the screensaver removal.
    if(removeSS) CecTvControl.removeScreenSaver(playerController.context);

  }

  /**
   * Connects using a channel id derived from the SDK config (device IP or device id)
   */
  private void connectUsingSdkConfig() {
    // Both values are read once and captured by the device-id callback below.
    final String appId = ConfigManager.getInstance().getAppID();
    final String device_type = ConfigManager.getInstance().getDeviceType().toString();

    if (this.useDeviceIpConfig) {
      // fallback 1
      String extIp, intIp;
      try {
        // Only the external IP fetch is guarded. A throw there reports a disconnection and aborts
        // before any channel is built.
        extIp = ConfigManager.getInstance().getExternalIPV4Address();
      } catch (Exception e) {
        final String msg = "External IP address fetch failed!";
        Logger.e(TAG, msg);
        this.connected = false;
        this.playerController.onSyncDisconnected();
        return;
      }
      intIp = ConfigManager.getInstance().getInternalIPV4Address();

      if (IDUtils.isValidIPv4(extIp) && IDUtils.isValidIPv4(intIp)) {
        // Both IPs must be valid; they are joined with a colon to form the rendezvous string.
        String rendezvous = extIp + ":" + intIp;
        // The channel id comes from app id, device type and rendezvous via
        // getChannelIDWithMD5Hash, so screens reporting the same IP pair derive the same channel.
        final String channelId = ConfigManager.getInstance().getChannelIDWithMD5Hash(appId, device_type, rendezvous);
        Logger.i(TAG, String.format(
                "Using SDK CONFIG with Device IP\n" +
                        "appId      = %s\n" +
                        "deviceType = %s\n" +
                        "rendezvous = %s\n" +
                        "channel    = %s\n",
                appId, device_type, rendezvous, channelId));

        SyncController.this.connect(channelId);
      } else {
        // Invalid IPs leave connecting false and report a disconnection, so init may be called
        // again later.
        String msg = "Invalid IP — extIP=[" + extIp + "] intIP=[" + intIp + "] — not connecting";
        Logger.e(TAG, msg);
        this.connected = false;
        this.playerController.onSyncDisconnected();
      }

    } else {
      // always fallback to device id
      SsdpIdManager.getInstance().whenDeviceIdReady(new SsdpIdManager.DeviceIdCallback() {
        @Override
        public void onDeviceReady(SsdpServiceInstance instance) {
          // A null instance has no uuid, so it fails the check below like an invalid one.
          String shortUSN = instance != null ? instance.getUuid() : null;
          // isValidShortUSN rejects the id, so the screen reports itself disconnected instead of
          // joining a channel.
          if (!IDUtils.isValidShortUSN(shortUSN)) {
            Logger.e(TAG, "Invalid shortUSN [" + shortUSN + "] — not connecting");
            SyncController.this.connected = false;
            SyncController.this.playerController.onSyncDisconnected();
            return;
          }
          // Same derivation as the IP path, but with the SSDP uuid as the rendezvous value.
          final String channelId = ConfigManager.getInstance().getChannelIDWithMD5Hash(appId, device_type, shortUSN);
          Logger.i(TAG, String.format("Using SDK CONFIG with Device ID\n" +
                          "appId      = %s\n" +
                          "deviceType = %s\n" +
                          "deviceId   = %s\n" +
                          "channel    = %s\n",
                  appId, device_type, shortUSN, channelId));
          SyncController.this.connect(channelId);
        }
      });
    }
  }

  /**
   * Disconnects the sync connection
   */
  public void disconnect() {
    // Safe to call repeatedly. After the first call syncProcessor is null, so later calls only
    // reset the flags.
    Logger.d(TAG, "In Sync cleanup");
    if (this.syncProcessor!=null) {
      // The olleh is sent before disconnecting, while the processor still exists. sendOlleh also
      // checks connected itself.
      if (this.connected) {
        // send ollehs if connected
        sendOlleh();
      }
      // Leaves the channel stored by connect, then clears both fields so later sends see no
      // processor.
      this.syncProcessor.disconnect(this.channelId, "video");
      this.syncProcessor = null;
      this.channelId = null;
    }
    this.connected = false;
    this.connecting = false;
  }

  /**
   * Builds a video event req body with param NONE and an einfo object holding type and data. When
   * no processor exists, nothing is sent and no error is raised.
   */
  public void sendEvent(String eventType, JSONObject eventData) {

    Logger.d(TAG, "send event = "+eventType+" with data = "+eventData+" - sync processor = "+ this.syncProcessor);
    try {
      JSONObject body = SyncMessages.createBodyWithCmd("video",
              "event",
              "req",
              "NONE");

      JSONObject eventInfo = new JSONObject();
      eventInfo.put("type", eventType);
      eventInfo.put("data", eventData);

      // If createBodyWithCmd returned null, einfo is skipped and that null body is what gets sent.
      if(body!=null){
        body.put("einfo", eventInfo);
      }

      if(this.syncProcessor!=null){
        this.syncProcessor.sendMsgWithBody(body, new ICommandCallback<Boolean>() {
          @Override
          public void onSuccess(Boolean result) {
            Logger.v(TAG, "Sending event is a success for body = "+body);
          }

            @Override
          public void onFailure(BelsarioError error) {

            Logger.e(TAG, "Sending event failed with error "+(error!=null?error.getError():"")+
                      " for body = "+body);
          }
        });
      }
    }catch (Exception e){
      // JSON put failures and send exceptions end here, so callers never see an exception.
      Logger.e(TAG, "Exception occurred while sending event message", e);
    }
  }

  /**
   * Sends a status message
   */
  public void sendStatus(VideoInfo videoInfo, VideoStatus videoStatus, AdStatus adStatus, ICommandCallback<Boolean> callback) {

    // The checks run in this order: remote filter, then connection, then null status. Only the
    // last one reports to the callback; the first two return silently.
    if (SyncController.filterStatusWithoutRemote && !this.remoteDeviceConnected) {
      Logger.w(TAG, "Filtering status message: no remote device connected");
      return;
    }

    if(!connected){
      Logger.w(TAG,"Calling send status when isSyncConnected is false!");
      return;
    }

    if(videoStatus==null){
      callback.onFailure(BelsarioError.newError("Null Status"));
      return;
    }

    // The calls nest inside out: base status upd body, then videoInfo, then videoStatus, then the
    // extended video info.
    JSONObject body = SyncJsonCodec.putVideoInfoExt(
            SyncJsonCodec.putVideoStatus(
                    SyncJsonCodec.putVideoInfo(
                            SyncMessages.createBodyWithCmd("video", "status", "upd", "NONE"),
                            videoInfo),
                    videoStatus),
            videoInfo);

    if(adStatus != null) {
      SyncJsonCodec.putAdStatus(body, adStatus);
    }
    Logger.v(TAG, "Sending status: " + (body != null ? body.toString() : "null"));
    // Reached only when connected is true, which holds only while connect's processor exists.
    this.syncProcessor.sendMsgWithBody(body, callback);
  }

  public void addPresenceCallback(IChannelProvider.IPresenceCallback presenceCallback){
    presenceCallbacks.add(presenceCallback);
  }

  /*
   * Sends the given JSON body to the rendezvous.
   *
   * Note: HELLO UPD messages may be filtered depending on whether the app
   * is in the foreground or background and on the feature config.
   */
  protected void sendMessage(boolean isLocal, JSONObject body, ICommandCallback<Boolean> callback) {
    // Only hello upd messages are ever filtered, and only in active mode. In the foreground the
    // filter defaults to off; in the background it defaults to on, so with no config a background
    // hello upd is dropped.
    if (this.playerController == null) {
      // no player controller, do nothing
      return;
    }

    String cmdName = SyncMessages.getCmdName(body);
    // A body without a command name is dropped without calling the callback.
    if (cmdName == null) return;

    if (appStateMonitor.isAppInForeground()) {
      if (cmdName.equalsIgnoreCase("hello")) {
        // for hello, check type and filter upd
        String cmdType = SyncMessages.getCmdType(body);
        if (cmdType != null && cmdType.equalsIgnoreCase("upd")) {
          // we are in foreground sending hello upd
          Logger.d(TAG, "Trying to send HELLO UPD while in foreground");
          if (ConfigManager.getInstance().isActiveMode() &&
                  ConfigManager.getInstance().getFeatureBooleanConfig(
                          SHOULD_FILTER_HELLO_UPDATE_ON_FOREGROUND, false
                  )
          ) {
            // filter this message
            Logger.w(TAG, "Filtering HELLO UPD while in foreground");
            return;
          }
        }
      }
      // isLocal is passed through unchanged. sendHello sets it to true only for upd.
      this.syncProcessor.sendMsgWithBody(isLocal, body, callback);
      return;

    } else {
      // app in background

      if (cmdName.equalsIgnoreCase("hello")) {
        // for hello - check type and filter upd
        String cmdType = SyncMessages.getCmdType(body);
        if (cmdType != null && cmdType.equalsIgnoreCase("upd")) {
          // we are in background sending hello upd
          Logger.d(TAG, "Trying to send HELLO UPD while in background");
          if (ConfigManager.getInstance().isActiveMode() &&
                  ConfigManager.getInstance().getFeatureBooleanConfig(
                          SHOULD_FILTER_HELLO_UPDATE_ON_BACKGROUND, true
                  )
          ) {
            // filter this message
            Logger.w(TAG, "Filtering HELLO UPD while in background");
            return;
          }
        }
      }
      this.syncProcessor.sendMsgWithBody(isLocal, body, callback);
      return;
    }
  }

  /**
   * Handles the received message
   *
   * @param msg
   */
  void handleMessage(JSONObject msg) {

    // Messages with no command name are ignored before any state changes or rules run.
    String cmd_name = SyncMessages.getCmdName(msg);
    if (cmd_name == null) return;

    // handle remote info
    if (this.awaitingRemoteInfo) {
      // remoteinfo is checked on every message until one is tracked successfully. After a failed
      // report it is retried on the next message.
      JSONObject remoteInfo = msg.optJSONObject("remoteinfo");
      if (remoteInfo != null) {
        Logger.d(TAG, "Received REMOTE INFO " + remoteInfo);
        boolean trackScreenRemoteConnectedSuccess = MetricsReporter.trackScreenRemoteConnected(remoteInfo);
        if (trackScreenRemoteConnectedSuccess) {
          this.awaitingRemoteInfo = false;
        }
      }
    }

    // any received message means a remote is connected
    this.remoteDeviceConnected = true;

    // apply power rules
    applyPowerRules(msg);

    // By this point remoteDeviceConnected is already true and the power rules have run, whatever
    // the command turns out to be.
    if(cmd_name.equalsIgnoreCase("hello")) {

      Logger.d(TAG, "Received HELLO command");
      String cmd_type = SyncMessages.getCmdType(msg);
      if (cmd_type != null) {

        // Handshake: int is answered with req and req with rsp. rsp and upd get no reply, which
        // stops the exchange.
        if (cmd_type.equalsIgnoreCase("int")) {
          // send hello req
          sendHello("req");

        } else if (cmd_type.equalsIgnoreCase("req")) {
          // send hello rsp
          sendHello("rsp");

        }

      }

    }else if (cmd_name.equalsIgnoreCase("start_video")) {

      Logger.d(TAG, "Received START VIDEO command: " + msg.toString());
      VideoInfo videoInfo = SyncJsonCodec.readVideoInfo(msg);
      if (videoInfo == null) return;
      // The start position defaults to 0. For example, param "30" starts at 30, while "NONE" or
      // "abc" start at 0 and playback still begins.
      int pos = 0;
      String posStr = SyncMessages.getCmdParam(msg);

      if (posStr != null && !posStr.equalsIgnoreCase("NONE")) {
        try {
          pos = Integer.valueOf(posStr);

        } catch (Exception e) {
          Logger.w(TAG, "Error reading start_video position. " + e.getMessage());
          // ignore
        }

      }
      Logger.d(TAG, "Start position = " + pos);

      // Recorded before playback starts, so isCurrentGuid already matches during startVideo.
      this.currentVideoGuid = videoInfo.getGUID();

      this.playerController.startVideo(videoInfo, pos);

    } else if (cmd_name.equalsIgnoreCase("stop")) {

      Logger.d(TAG, "Received STOP command");

      String stopStr = SyncMessages.getCmdParam(msg);
      // The stop param is mapped through BelsarioStatusCodes.fromString before it reaches
      // stopVideo.
      int stopStatus = BelsarioStatusCodes.fromString(stopStr);

      this.playerController.stopVideo(stopStatus);

    } else if (cmd_name.equalsIgnoreCase("play")) {

      Logger.d(TAG, "Received PLAY command");

      this.playerController.resumeVideo();

    } else if (cmd_name.equalsIgnoreCase("pause")) {

      Logger.d(TAG, "Received PAUSE command");

      this.playerController.pauseVideo();

    } else if (cmd_name.equalsIgnoreCase("seek")) {

      Logger.d(TAG, "Received SEEK command");

      String posStr = SyncMessages.getCmdParam(msg);
      // Unlike start_video, an unparsable seek position cancels the seek, and NONE is ignored.
      if (posStr != null && !posStr.equalsIgnoreCase("NONE")) {
        int pos;
        try {
          pos = Integer.valueOf(posStr);
        } catch (NumberFormatException e) {
          Logger.w(TAG, "Error reading seek position. " + e.getMessage());
          return;
        }
        Logger.d(TAG, "Seek position = " + pos);

        this.playerController.seekTo(pos);

      }

    } else if (cmd_name.equalsIgnoreCase("status")) {

      Logger.d(TAG, "Received STATUS command");

      // A status command is forwarded as onIdle.
      this.playerController.onIdle();

    } else if (cmd_name.equalsIgnoreCase("vol_up")) {

      Logger.d(TAG, "Received VOL_UP command");

      this.playerController.volumeUp();

    } else if (cmd_name.equalsIgnoreCase("vol_down")) {

      Logger.d(TAG, "Received VOL_DOWN command");

      this.playerController.volumeDown();

    } else if (cmd_name.equalsIgnoreCase("mute")) {

      Logger.d(TAG, "Received MUTE command");

      this.playerController.mute();

    }else if (cmd_name.equalsIgnoreCase("event")) {

      Logger.d(TAG, "Received EVENT command: " + msg);
      // Events that readCustomEvent cannot parse return null and are not forwarded.
      CustomEvent customEvent = SyncJsonCodec.readCustomEvent(msg);

      if(customEvent!=null){
        this.playerController.onCustomEvent(customEvent);
      }
    }
  }

  public void removePresenceCallback(IChannelProvider.IPresenceCallback presenceCallback){
    presenceCallbacks.remove(presenceCallback);
  }

  /**
   * The comparison ignores case, and the result is false until a start_video has set a GUID.
   */
  public boolean isCurrentGuid(String guid) {
    if(currentVideoGuid!=null) {
      return guid.equalsIgnoreCase(currentVideoGuid);
    }else{
      return false;
    }
  }

  /**
   * Returns an empty list when no processor exists, so callers never receive null from this path.
   */
  public List<Device> getMembers(){
    List<Device> members = new ArrayList<>();
    if(this.syncProcessor!=null) {
      members = this.syncProcessor.getMembers();
    }
    return members;
  }

  /**
   * Does nothing until connected. The body's param carries the device id, and the HelloStatus
   * marks this side as a SCREEN.
   */
  public void sendHello(String type) {

    if(!connected){
      Logger.w(TAG, "Calling send hello when isSyncConnected is false!");
      return;
    }
    JSONObject msg = SyncMessages.createBodyWithCmd("video",
            "hello",
            type,
            ConfigManager.getInstance().getDeviceID());
    SyncMessages.HelloStatus hs = new SyncMessages.HelloStatus();
    hs.id = ConfigManager.getInstance().getDeviceID();
    hs.type = "SCREEN";
    hs.vip = "false";

    // Reads the playback session from the ScreenController singleton. During a session, vip
    // becomes "true" and status, video info and extended info are attached.
    if (ScreenController.getInstance().playbackSession.isInSession()) {
      // if in a playback session, add video status
      hs.vip = "true";
      SyncJsonCodec.putVideoStatus(msg, ScreenController.getInstance().playbackSession.getVideoStatus());
      SyncJsonCodec.putVideoInfo(msg, ScreenController.getInstance().playbackSession.getVideoInfo());
      SyncJsonCodec.putVideoInfoExt(msg, ScreenController.getInstance().playbackSession.getVideoInfo());
    }
    SyncMessages.addHelloStatus(msg, hs);

    Logger.d(TAG, "Sending HELLO with type = "+type);

    // Goes through sendMessage, so hello upd may be filtered there. isLocal is true only for upd.
    sendMessage(type.equalsIgnoreCase("upd"), msg, new ICommandCallback<Boolean>() {
      @Override
      public void onSuccess(Boolean aBoolean) {

      }

      @Override
      public void onFailure(BelsarioError error) {
        Logger.d(TAG, "Could not send HELLO rsp/upd msg");

      }
    });
  }

  public SyncProcessor getSyncProcessor(){
    return this.syncProcessor;
  }

  /**
   * Initializes the sync controller and connects to the channel
   */
  public void init() {

    Logger.d(TAG, "In Sync init");

    // Without active mode nothing connects and the flags stay unchanged.
    if (!ConfigManager.getInstance().isActiveMode()) {
      String msg = "CONFIG not initialized";
      Logger.w(TAG, msg);
      return;
    }

    if (this.connecting || this.connected) {
      final String msg = "IGNORING duplicate init";
      Logger.w(TAG, msg);
      return;
    }

    // Clears any previous processor before a new one is created, since connect always replaces
    // syncProcessor.
    disconnect();

    final SyncChannelConfig config = ConfigManager.getInstance().getSyncChannelConfig();
    if (config != null) {

      // The cloud path still waits for the SSDP device id, because the enriched config uses its
      // serial, name and uuid.
      SsdpIdManager.getInstance().whenDeviceIdReady(new SsdpIdManager.DeviceIdCallback() {
                @Override
                public void onDeviceReady(SsdpServiceInstance instance) {
                    Logger.d(TAG, "To connect based on config, shortUSN = "+(instance!=null ? instance.getUuid(): " service instance is null "));
                    SyncChannelConfig updatedConfig = buildChannelConfig(config,instance);
                    String channelId  = updatedConfig.getChannelId();

                    // An empty channel id from the enriched config falls back to the SDK path
                    // inside the callback.
                    if (!TextUtils.isEmpty(channelId)) {
                        Logger.i(TAG, String.format(
                                "Using CLOUD CONFIG \n" +
                                        "channel    = %s\n", channelId));
                        connect(channelId);
                    } else {
                        // fallback to SDK config
                        connectUsingSdkConfig();
                    }
                }
            });
      // Returns so the SDK fallback below runs only when there is no cloud config.
      return;
    }

    // fallback to SDK config
    connectUsingSdkConfig();
  }

  /**
   * With both default configs, only an olleh is sent and the connection stays up. With just-olleh
   * disabled, the connection is closed.
   */
  public void onAppInBackground() {
    Logger.d(TAG, "In onAppInBackground");

    // the app has been backgrounded once
    this.wasBackgrounded = true;
    // A new remoteinfo is awaited, so metrics report the next remote connection again.
    this.awaitingRemoteInfo = true;

    // disconnect when im in the background
    if (ConfigManager.getInstance().isActiveMode() &&
        ConfigManager.getInstance().getFeatureBooleanConfig(
            SHOULD_DISCONNECT_ON_BACKGROUND, true
        )
    ) {
      if (ConfigManager.getInstance().getFeatureBooleanConfig(
              SHOULD_DISCONNECT_ON_BACKGROUND_WITH_JUST_OLLEH, true
      )) {
        // send olleh
        if (this.syncProcessor != null && this.connected) {
          sendOlleh();
          Logger.i(TAG, "JUST SENDING OLLEH onAppInBackground");
        }
      } else {
        // disconnect
        Logger.i(TAG, "DISCONNECTING onAppInBackground");
        disconnect();
      }
    }
  }

  /**
   * After an olleh-only background, connected is still true, so the init call here logs a
   * duplicate and returns. After a full disconnect it reconnects.
   */
  public void onAppInForeground() {
    Logger.d(TAG, "In onAppInForeground");

    if (!this.wasBackgrounded) {
      final String msg = "IGNORING onAppInForeground because not backgrounded once yet";
      Logger.v(TAG, msg);
      return;
    }

    // if active mode is set and was configured to reconnect, just init
    if (ConfigManager.getInstance().isActiveMode() &&
        ConfigManager.getInstance().getFeatureBooleanConfig(
            SHOULD_RECONNECT_ON_FOREGROUND, true
        )
    ) {
      Logger.i(TAG, "REINITING onAppInForeground");
      init();
    }
  }

  /**
   * Mirrors sendHello with a fixed upd type, but it omits the plain video info and sends directly
   * through the processor with isLocal false, bypassing sendMessage's hello filter.
   */
  public void sendOlleh() {

    if(!connected){
      Logger.w(TAG,"Calling send olleh when isSyncConnected is false!");
      return;
    }

    JSONObject msg = SyncMessages.createBodyWithCmd("video",
            "olleh",
            "upd",
            ConfigManager.getInstance().getDeviceID());
    SyncMessages.HelloStatus hs = new SyncMessages.HelloStatus();
    hs.id = ConfigManager.getInstance().getDeviceID();
    hs.type = "SCREEN";
    hs.vip = "false";

    if (ScreenController.getInstance().playbackSession.isInSession()) {
      // if in a playback session, add video status
      hs.vip = "true";
      SyncJsonCodec.putVideoStatus(msg, ScreenController.getInstance().playbackSession.getVideoStatus());
      SyncJsonCodec.putVideoInfoExt(msg, ScreenController.getInstance().playbackSession.getVideoInfo());
    }
    SyncMessages.addHelloStatus(msg, hs);

    Logger.d(TAG, "Sending OLLEH with vip=" + hs.vip);

    this.syncProcessor.sendMsgWithBody(false, msg, new ICommandCallback<Boolean>() {
      @Override
      public void onSuccess(Boolean aBoolean) {
        // nothing to do here
      }

      @Override
      public void onFailure(BelsarioError error) {
        Logger.d(TAG, "Could not send OLLEH msg");
      }
    });
  }

  @Override
  public void processMessageBody(JSONObject body) {
    // Only the video namespace, matched ignoring case, is handled. Other namespaces and a missing
    // one are logged and dropped.
    String ns = SyncMessages.getCmdNS(body);

    if (ns == null) {
      Logger.w(TAG, "NS should not be null!");
      return;
    }

    if (ns.equalsIgnoreCase("video")) {
      handleMessage(body);
    } else {
      Logger.w(TAG, "Shouldn't be here - unknown NS type " + ns);
    }
  }
}
