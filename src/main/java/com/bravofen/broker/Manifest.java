/*
 * Exposes one permission name as a compile-time string constant.
 */
package com.bravofen.broker;

public final class Manifest {
  public static final class permission {
    public static final String broker="getui.permission.GetuiService.com.bttz.broker"; 
  }
}
