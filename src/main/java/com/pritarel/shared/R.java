package com.pritarel.shared;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}
    public static int placeholder = 0x7f040015;
    public static int tab_home = 0x7f040018;
    public static int tab_home_active = 0x7f040019;
    public static int tab_coop = 0x7f040016;
    public static int tab_coop_active = 0x7f040017;
    public static int tab_message = 0x7f04001a;
    public static int tab_message_active = 0x7f04001b;
    public static int tab_order = 0x7f04001e;
    public static int tab_order_active = 0x7f04001f;
    public static int tab_mine = 0x7f04001c;
    public static int tab_mine_active = 0x7f04001d;
    public static int ic_gear = 0x7f040007;
  }

  public static final class color {
    private color() {}
    public static int ink = 0x7f020004;
    public static int paper = 0x7f020007;
    public static int white = 0x7f02000a;
  }

  public static final class style {
    private style() {}
    public static int Theme_Pritarel = 0x7f0a0009;
  }

  public static final class xml {
    private xml() {}
    public static int network_security_config = 0x7f0c0001;
    public static int file_paths = 0x7f0c0000;
  }
}
