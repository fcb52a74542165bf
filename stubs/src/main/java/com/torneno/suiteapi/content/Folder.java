// Host stand-in: the platform's content folder.
package com.torneno.suiteapi.content;

public class Folder extends Content {
  /** Everyone may see the folder (bit mask of the audiences that see it). */
  public static final int VISIBILITY_ALL = 0xFF;

  private int visibility = VISIBILITY_ALL;

  protected Folder(Integer subtype) {
    super(ContentConstants.TYPE_FOLDER, subtype);
  }

  public int getVisibility() {
    return visibility;
  }

  /** Clears the given bits of the visibility mask. */
  public void removeVisibility(int visibilityBits) {
    visibility &= ~visibilityBits;
  }
}
