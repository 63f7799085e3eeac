package ir.melvarix.video;

public final class R {
  private R() {}
}
