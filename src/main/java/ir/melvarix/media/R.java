package ir.melvarix.media;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static int necro_media_channel = 0x7f130197;

    public static int necro_media_seek_back = 0x7f130198;

    public static int necro_media_seek_forward = 0x7f130199;
  }
}
