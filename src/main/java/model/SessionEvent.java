/*
 * Event envelope that Gson serializes with a numeric type, a timestamp, an arbitrary data payload
 * and a sequence id; the constructor sets every field once, and no getters are declared.
 */
package model;

import com.google.gson.annotations.SerializedName;

public class SessionEvent {

  @SerializedName("type")
  private final int type;
  @SerializedName("timestamp")
  private final long timestamp;
  @SerializedName("data")
  private final Object data;
  @SerializedName("seqId")
  private final long seqId;

  public SessionEvent(int type, long timestamp, Object data, long seqId) {
     this.type = type;
     this.timestamp = timestamp;
     this.data = data;
     this.seqId = seqId;
  }

}
