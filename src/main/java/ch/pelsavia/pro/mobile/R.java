package ch.pelsavia.pro.mobile;

public final class R {
  private R() {}
  public static final class drawable {
    private drawable() {}
    public static int pelsavia_icon = 0x7f070057;
    public static int cb_icon = 0x7f070058;
  }
  public static final class style {
    private style() {}
    public static int AppTheme = 0x7f0d0005;
  }
  public static final class xml {
    private xml() {}
    public static int file_paths = 0x7f0f0000;
  }
}
