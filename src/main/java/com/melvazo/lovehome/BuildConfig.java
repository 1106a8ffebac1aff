package com.melvazo.lovehome;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
