package ir.melvarix.gallery;

public final class R {
  private R() {}
}
