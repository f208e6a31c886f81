package rta.taxis;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
