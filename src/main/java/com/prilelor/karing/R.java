package com.prilelor.karing;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_statusbar = 0x7f070061;

    public static int ic_tile = 0x7f070062;

    public static int ic_tile_backup = 0x7f070063;

    public static int ic_tv_banner = 0x7f070064;

    public static int ic_tv_banner_background = 0x7f070065;

    public static int play = 0x7f070073;

    public static int splash_icon = 0x7f070078;

    public static int stop = 0x7f070079;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;

    public static int ic_tv_banner = 0x7f0d0001;
  }

  public static final class style {
    private style() {}

    public static int LaunchTheme = 0x7f1100a3;

    public static int NormalTheme = 0x7f1100a4;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f130000;
  }
}
