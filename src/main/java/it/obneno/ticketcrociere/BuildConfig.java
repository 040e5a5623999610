package it.obneno.ticketcrociere;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "it.obneno.ticketroyal";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "royal";
  public static final int VERSION_CODE = 18;
  public static final String VERSION_NAME = "7.2";
  // Fields from product flavor: royal
  public static final String notification_channel_description = "Ticketroyal notifications channel";
  public static final String notification_id = "ticketroyal_channel_notifications";
  public static final String notification_name = "it.obneno.ticketroyal.notif_channel";
}
