package app.seans.android;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int background = 0x7f05001d;
  }

  public static final class drawable {
    private drawable() {}

    public static int banner = 0x7f07004f;

    public static int ic_notification = 0x7f07005e;

    public static int ic_repeat = 0x7f07005f;

    public static int ic_shuffle = 0x7f070060;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0d001c;

    public static int custom_url_scheme = 0x7f0d0024;

    public static int downloads_channel = 0x7f0d0026;

    public static int downloads_title = 0x7f0d0027;

    public static int music_albums = 0x7f0d0048;

    public static int music_artists = 0x7f0d0049;

    public static int music_continue = 0x7f0d004a;

    public static int music_downloads = 0x7f0d004b;

    public static int music_more = 0x7f0d004c;

    public static int music_none = 0x7f0d004d;

    public static int music_playlists = 0x7f0d004e;

    public static int music_recent = 0x7f0d004f;

    public static int music_repeat = 0x7f0d0050;

    public static int music_shuffle = 0x7f0d0051;

    public static int music_sign_in = 0x7f0d0052;

    public static int music_unknown_album = 0x7f0d0053;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f0e0005;

    public static int AppTheme_NoActionBar = 0x7f0e0006;
  }

  public static final class xml {
    private xml() {}

    public static int automotive_app_desc = 0x7f100000;

    public static int file_paths = 0x7f100001;
  }
}
