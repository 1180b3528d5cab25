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
     if ((mask & 1) != 0) {
        code = -1;
     }

     if ((mask & 2) != 0) {
        body = null;
     }

     this(code, 0, body);
  }

  @Override
  public final String toString() {
     // redirectCount is left out of the text.
     return "SimpleUrlResponse(code=" + this.code + ", body=" + this.body + ')';
  }
}
