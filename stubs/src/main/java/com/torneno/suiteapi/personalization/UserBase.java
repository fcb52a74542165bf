// Host stand-in: the platform's user record (base of User and UserProfile).
package com.torneno.suiteapi.personalization;

public class UserBase {
  private final String uuid;
  private final String username;
  private final String firstName;
  private final String lastName;
  private final String email;

  public UserBase(String uuid, String username, String firstName, String lastName, String email) {
    this.uuid = uuid;
    this.username = username;
    this.firstName = firstName;
    this.lastName = lastName;
    this.email = email;
  }

  public String getUuid() {
    return uuid;
  }

  public String getUsername() {
    return username;
  }

  public String getEmail() {
    return email;
  }

  /** First and last name, or the username when the user has neither. */
  public String getDisplayName() {
    String name = ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
    return name.isEmpty() ? username : name;
  }

  @Override
  public String toString() {
    return username;
  }
}
