package replay;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Only captureMs and errorMessages are serialized; attemptCount and totalCaptureMs are transient.
 */
public final class ErrorReport {

  @SerializedName(value = "captureMs")
  public List<Long> captureTimesMs = new ArrayList<>();
  @SerializedName(value = "errorMessages")
  public Set<String> errorMessages = new LinkedHashSet<>();
  public transient int attemptCount;
  public transient long totalCaptureMs;
}
