/*
 * Base for events that Gson serializes as an id and a type; subclasses can read back only the id,
 * through getEventId.
 */
package model;

import com.google.gson.annotations.SerializedName;

public abstract class BaseEvent {

  @SerializedName("id")
  private final int id;
  @SerializedName("type")
  private final int type;

  public BaseEvent(int id, int type) {
     this.id = id;
     this.type = type;
  }

  public final int getEventId() {
     return this.id;
  }
}
