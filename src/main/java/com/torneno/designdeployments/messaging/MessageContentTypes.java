/*
 * Maps each supported media type to its string, a prebuilt HttpClient ContentType and the file
 * extensions that imply it. Handlers set entity content types from this one table and test
 * extensions against it.
 */
package com.torneno.designdeployments.messaging;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;

import org.apache.http.entity.ContentType;

public enum MessageContentTypes {
  PROPERTIES("text/x-java-properties", Collections.singleton("properties")),
  JSON("application/json", Collections.singleton("json")),
  SQL("application/sql", Sets.newHashSet("sql", "ddl")),
  /**
   * Has an empty extension set, so isSupportedExtension always returns false for this constant.
   */
  TRANSIT_MESSAGE_PACK("application/transit+msgpack", Collections.emptySet()),
  ZIP("application/zip", Collections.singleton("zip"));

  private final String contentString;
  private final ContentType contentType;
  private final Set<String> extensions;

  MessageContentTypes(String contentString, Set<String> extensions) {
    this.contentString = contentString;
    // Built once per constant when the enum loads, with a media type and no charset.
    this.contentType = ContentType.create(contentString);
    this.extensions = extensions;
  }

  public String getContentString() {
    return contentString;
  }

  public ContentType getContentType() {
    return contentType;
  }

  public Set<String> getFileExtensions() {
    return extensions;
  }

  public boolean isSupportedExtension(String extension) {
    // Lower-casing with Locale.US lets "SQL" or "Ddl" match the lowercase entries regardless of
    // the default locale; a null extension throws NullPointerException.
    return extensions.contains(extension.toLowerCase(Locale.US));
  }

}
