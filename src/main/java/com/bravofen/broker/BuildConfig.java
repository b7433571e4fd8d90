package com.bravofen.broker;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
