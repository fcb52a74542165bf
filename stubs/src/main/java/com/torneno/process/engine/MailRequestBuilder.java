// Host stand-in: the platform's builder of mail requests (recipients resolved to addresses from the user directory).
package com.torneno.process.engine;

import com.torneno.ag.UserDirectory;
import com.torneno.host.Settings;
import com.torneno.suiteapi.personalization.UserProfile;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class MailRequestBuilder {

  public MailRequestBuilder() {
  }

  /**
   * A mail to the users (username to e-mail address; null when the user is unknown or has none) with
   * the subject, the template and the template's properties. It is sent by {@link MailRequest#execute()}.
   */
  public MailRequest buildMailRequest(String[] usernames, String subject, String templatePath, Map<String,Object> properties) {
    UserDirectory directory = UserDirectory.get();
    Map<String,String> recipients = new LinkedHashMap<>();
    for (String username : usernames) {
      UserProfile user = directory.getUserByUsername(username);
      recipients.put(username, user == null ? null : user.getEmail());
    }
    return new MailRequest(recipients, subject, templatePath, properties, new File(Settings.get().dataDir(), "mail"));
  }
}
