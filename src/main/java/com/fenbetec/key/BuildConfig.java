package com.fenbetec.key;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
