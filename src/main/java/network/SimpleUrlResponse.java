/*
 * Mutable holder for a response code, a body and a redirect count.
 */
package network;

public final class SimpleUrlResponse {

  public int code;
  public String body;
  public int redirectCount;

  public SimpleUrlResponse(int code, int redirectCount, String body) {
     this.code = code;
     this.body = body;
     this.redirectCount = redirectCount;
  }

  // bits of mask select the defaults for code and body
  public SimpleUrlResponse(int code, String body, int mask) {
     // The redirect count is 0 here; mask 3 gives code -1 and a null body, and mask 0 keeps both
     // arguments.
     this((mask & 1) != 0 ? -1 : code, 0, (mask & 2) != 0 ? null : body);
  }

  @Override
  public final String toString() {
     // The redirect count is left out of the text.
     return "SimpleUrlResponse(code=" + this.code + ", body=" + this.body + ')';
  }
}
