// Host stand-in: the platform's content constants.
package com.torneno.suiteapi.content;

public final class ContentConstants {
  /** The version number that means "the current version". */
  public static final Integer VERSION_CURRENT = 0;

  /** Content types; also the bits of a type mask. */
  public static final int TYPE_DOCUMENT = 1;
  public static final int TYPE_FOLDER = 2;
  public static final int TYPE_APPLICATION = 64;
  /** A design object kept as content (rule, interface, constant, ...); not part of {@link #TYPE_ALL}. */
  public static final int TYPE_RULE = 8;
  /** Every content type. */
  public static final int TYPE_ALL = TYPE_DOCUMENT | TYPE_FOLDER | TYPE_APPLICATION;

  /** Subtypes of a folder. */
  public static final int SUBTYPE_FOLDER_KNOWLEDGE = 1;

  /** Name uniqueness on create: none, or unique among the items of the same type in the same folder. */
  public static final Integer UNIQUE_NONE = 0;
  public static final Integer UNIQUE_FOR_ALL = 1;

  /** Id of the root folder of all content. */
  public static final Long KNOWLEDGE_ROOT = 0L;

  /** Sort columns. */
  public static final Integer COLUMN_ID = 0;
  public static final Integer COLUMN_NAME = 1;

  private ContentConstants() {
  }
}
