/*
 * Parcelled by constant name, so renaming a constant changes parcel contents.
 */
package scan;

/** How a camera scan ended. */
public enum ScanStatus {
  SUCCESS,
  CANCELLED,
  TIMED_OUT,
  FAILED
}
