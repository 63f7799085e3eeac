package ir.melvarix.audio;

public final class R {
  private R() {}

  public static final class raw {
    private raw() {}

    public static int necro_logo_bloop = 0x7f120007;

    public static int necro_logo_boing = 0x7f120008;

    public static int necro_logo_kalimba = 0x7f120009;
  }
}
