// Host stand-in: the platform's user service of the security layer (the portal conversion takes it; nothing in the module calls it).
package com.torneno.security.user.service;

public class UserService {
}
