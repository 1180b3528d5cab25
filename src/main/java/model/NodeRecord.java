/*
 * Node reference that Gson serializes as an id and a parentId; the parentId may be null, and Gson
 * omits null fields by default.
 */
package model;

import com.google.gson.annotations.SerializedName;

public final class NodeRecord {

  @SerializedName("id")
  private final int id;
  @SerializedName("parentId")
  private final Integer parentId;

  public NodeRecord(int id, Integer parentId) {
     this.id = id;
     this.parentId = parentId;
  }

}
