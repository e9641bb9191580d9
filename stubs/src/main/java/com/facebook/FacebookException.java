// Stand-in for com.facebook.FacebookException (Facebook SDK core): an error reported by the SDK (the stand-in's login
// never reports one).
package com.facebook;

public class FacebookException extends RuntimeException {
}
