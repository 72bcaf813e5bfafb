/*
 * Gson fills these public fields from JSON keys of identical names.
 */
package com.elvora.quickset.online;

/** Answer of AuthenticateUser: the token (ueiRc) that the other calls send. */
public class AuthenticateUserResponse {
  public int AuthenticateUserResult;
  public String ueiRc;
}
