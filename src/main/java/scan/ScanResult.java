/*
 * Carries a scan's outcome back through the result Intent. The status is parcelled by name, the
 * data as a Parcelable and the error by serialization, in that order in both writeToParcel and
 * CREATOR.
 */
package scan;

import android.os.Parcel;
import android.os.Parcelable;

/** The outcome of a camera scan: its status, what it found on success, and the error on failure. */
public record ScanResult(ScanStatus status, Parcelable data, Exception error) implements Parcelable {
  public static final Creator<ScanResult> CREATOR = new Creator<>() {
    @Override
    public ScanResult createFromParcel(Parcel in) {
      // valueOf throws for a name that is not a ScanStatus constant.
      return new ScanResult(ScanStatus.valueOf(in.readString()),
          in.readParcelable(ScanResult.class.getClassLoader()), (Exception) in.readSerializable());
    }

    @Override
    public ScanResult[] newArray(int size) {
      return new ScanResult[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(status.name());
    out.writeParcelable(data, flags);
    out.writeSerializable(error);
  }
}
