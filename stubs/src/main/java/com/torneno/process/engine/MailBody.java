// Host stand-in: the platform's mail bodies (the template of each notification type).
package com.torneno.process.engine;

public final class MailBody {
  /** Folder of the modern mail templates. */
  public static final String MODERN_EMAIL_FOLDER = "/email/modern/";

  private MailBody() {
  }

  /** Path of the modern template of the notification type. */
  public static String getModernEmailPath(String notificationType) {
    return MODERN_EMAIL_FOLDER + notificationType + ".jsp";
  }
}
