// Host stand-in: the platform's mail request; sending writes the mail as a file under <data.dir>/mail/ and logs it.
package com.torneno.process.engine;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailRequest {
  private static final Logger LOG = LoggerFactory.getLogger(MailRequest.class);
  private static final AtomicInteger SEQUENCE = new AtomicInteger();

  private final Map<String,String> recipients;
  private final String subject;
  private final String templatePath;
  private final Map<String,Object> properties;
  private final File outbox;

  public MailRequest(Map<String,String> recipients, String subject, String templatePath, Map<String,Object> properties,
      File outbox) {
    this.recipients = Collections.unmodifiableMap(new LinkedHashMap<>(recipients));
    this.subject = subject;
    this.templatePath = templatePath;
    this.properties = properties == null ? Collections.emptyMap() : new LinkedHashMap<>(properties);
    this.outbox = outbox;
  }

  /** Sends the mail: writes it to a new file in the outbox and logs it. Returns that file. */
  public File execute() {
    StringBuilder text = new StringBuilder();
    recipients.forEach((user, address) -> text.append("To: ").append(user).append(" <")
        .append(address == null ? "" : address).append(">\n"));
    text.append("Subject: ").append(subject).append('\n');
    text.append("Template: ").append(templatePath).append('\n');
    text.append('\n');
    new TreeMap<>(properties).forEach((k, v) -> text.append(k).append(" = ").append(v).append('\n'));
    String name = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date()) + "-" + SEQUENCE.incrementAndGet() + ".mail";
    File file = new File(outbox, name);
    try {
      Files.createDirectories(outbox.toPath());
      Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new UncheckedIOException("Cannot write the mail " + file, e);
    }
    LOG.info("Mail sent to {} subject \"{}\" template {} ({})", recipients.keySet(), subject, templatePath, file);
    return file;
  }
}
