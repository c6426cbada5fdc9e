package com.valsafen.android.ui;

public final class R {
  private R() {}

  public static final class drawable {
    public static int language = 0x7f0801c5;
    public static int pause = 0x7f0801f9;
    public static int play = 0x7f0801fe;
    
    private drawable() {}
  }
  
  public static final class plurals {
    public static int valsafen_ui_btn_seek_backward = 0x7f0f0001;
    public static int valsafen_ui_btn_seek_forward = 0x7f0f0002;
    
    private plurals() {}
  }
  
  public static final class string {
    public static int theo_pip_placeholder = 0x7f11014b;
    public static int valsafen_ui_audio_none = 0x7f11014c;
    public static int valsafen_ui_bandwidth_format_10mbps = 0x7f11014d;
    public static int valsafen_ui_bandwidth_format_1mbps = 0x7f11014e;
    public static int valsafen_ui_bandwidth_format_kbps = 0x7f11014f;
    public static int valsafen_ui_btn_back = 0x7f110150;
    public static int valsafen_ui_btn_chromecast_start = 0x7f110151;
    public static int valsafen_ui_btn_chromecast_stop = 0x7f110152;
    public static int valsafen_ui_btn_fullscreen_enter = 0x7f110153;
    public static int valsafen_ui_btn_fullscreen_exit = 0x7f110154;
    public static int valsafen_ui_btn_live = 0x7f110155;
    public static int valsafen_ui_btn_menu_close = 0x7f110156;
    public static int valsafen_ui_btn_mute = 0x7f110157;
    public static int valsafen_ui_btn_pause = 0x7f110158;
    public static int valsafen_ui_btn_play = 0x7f110159;
    public static int valsafen_ui_btn_replay = 0x7f11015a;
    public static int valsafen_ui_btn_unmute = 0x7f11015b;
    public static int valsafen_ui_chromecast_playing_on_receiver = 0x7f11015c;
    public static int valsafen_ui_chromecast_playing_on_receiver_expanded_first_line = 0x7f11015d;
    public static int valsafen_ui_chromecast_playing_on_receiver_expanded_second_line = 0x7f11015e;
    public static int valsafen_ui_chromecast_playing_on_unknown_receiver = 0x7f11015f;
    public static int valsafen_ui_chromecast_playing_on_unknown_receiver_expanded_first_line = 0x7f110160;
    public static int valsafen_ui_chromecast_playing_on_unknown_receiver_expanded_second_line = 0x7f110161;
    public static int valsafen_ui_current_time = 0x7f110162;
    public static int valsafen_ui_current_time_remaining = 0x7f110163;
    public static int valsafen_ui_current_time_remaining_with_duration = 0x7f110164;
    public static int valsafen_ui_current_time_with_duration = 0x7f110165;
    public static int valsafen_ui_error_title = 0x7f110166;
    public static int valsafen_ui_menu_audio = 0x7f110167;
    public static int valsafen_ui_menu_language = 0x7f110168;
    public static int valsafen_ui_menu_playback_rate = 0x7f110169;
    public static int valsafen_ui_menu_quality = 0x7f11016a;
    public static int valsafen_ui_menu_settings = 0x7f11016b;
    public static int valsafen_ui_menu_subtitles = 0x7f11016c;
    public static int valsafen_ui_pip_enter = 0x7f11016d;
    public static int valsafen_ui_pip_exit = 0x7f11016e;
    public static int valsafen_ui_playback_rate_format = 0x7f11016f;
    public static int valsafen_ui_playback_rate_normal = 0x7f110170;
    public static int valsafen_ui_quality_automatic = 0x7f110171;
    public static int valsafen_ui_quality_automatic_with_height = 0x7f110172;
    public static int valsafen_ui_quality_with_height = 0x7f110173;
    public static int valsafen_ui_subtitles_off = 0x7f110174;
    public static int valsafen_ui_track_unknown = 0x7f110175;
    
    private string() {}
  }
}
