/*
 * Looks for a TD3 passport zone in recognised text. analyze scans adjacent line pairs,
 * checkDigitsPass verifies the second line's five check digits through check, and Passport.of
 * slices both lines into fields. The record is Parcelable, so it can travel inside a ScanResult.
 */
package com.brarotor.app.vision;

import android.os.Parcel;
import android.os.Parcelable;
import java.util.regex.Pattern;

/**
 * Finds a passport's machine readable zone (TD3: two lines of 44 characters of A-Z, 0-9 and '<') in
 * recognised text and reads it once all its check digits pass.
 */
public class MrzAnalyzer {
  private static final Pattern TD3_LINE = Pattern.compile("[A-Z0-9<]{44}");
  private static final int[] WEIGHTS = {7, 3, 1};

  /** Returns the passport whose zone stands in the text, or null while no zone passes its checks. */
  public Passport analyze(String text) {
    // Recognisers often break a zone's line with spaces, so they are dropped.
    String[] lines = text.replace(" ", "").split("\n");
    // At least two lines are needed. The first adjacent pair that passes is returned, so earlier
    // text wins.
    for (int i = 0; i + 1 < lines.length; i++) {
      String first = lines[i].trim();
      String second = lines[i + 1].trim();
      // The && order matters: the 44-character match runs before checkDigitsPass, whose fixed
      // substrings would throw on a shorter line.
      if (first.startsWith("P") && TD3_LINE.matcher(first).matches()
          && TD3_LINE.matcher(second).matches() && checkDigitsPass(second)) {
        return Passport.of(first, second);
      }
    }
    return null;
  }

  /** Document number, date of birth, date of expiry, personal number and the composite. */
  private static boolean checkDigitsPass(String line) {
    // Offsets follow TD3's second line: document number 0 to 8 with its digit at 9, birth date 13
    // to 18 at 19, expiry 21 to 26 at 27, and personal number 28 to 41 at 42. The composite digit
    // at 43 covers those fields with their digits, except the personal number's.
    return check(line.substring(0, 9), line.charAt(9))
        && check(line.substring(13, 19), line.charAt(19))
        && check(line.substring(21, 27), line.charAt(27))
        && check(line.substring(28, 42), line.charAt(42))
        && check(line.substring(0, 10) + line.substring(13, 20) + line.substring(21, 43), line.charAt(43));
  }

  private static boolean check(String field, char checkDigit) {
    int sum = 0;
    for (int i = 0; i < field.length(); i++) {
      char c = field.charAt(i);
      // Fillers count 0, digits their own value and letters 10 to 35. With weights 7, 3, 1,
      // "L898902C3" sums to 316, so its check digit is 6.
      int value = c == '<' ? 0 : Character.isDigit(c) ? c - '0' : c - 'A' + 10;
      sum += value * WEIGHTS[i % 3];
    }
    // A field of fillers alone may have a filler for its check digit.
    return checkDigit == '0' + sum % 10 || (checkDigit == '<' && field.matches("<+"));
  }

  private static String trimFillers(String field) {
    return field.replaceAll("<+$", "");
  }

  /** A passport's zone as printed; names keep the '<' between their words. */
  public record Passport(String documentCode, String issuingState, String lastName, String firstName,
      String documentNumber, String nationality, String dateOfBirth, String gender,
      String dateOfExpiry) implements Parcelable {
    public static final Creator<Passport> CREATOR = new Creator<>() {
      @Override
      public Passport createFromParcel(Parcel in) {
        return new Passport(in.readString(), in.readString(), in.readString(), in.readString(),
            in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
      }

      @Override
      public Passport[] newArray(int size) {
        return new Passport[size];
      }
    };

    static Passport of(String first, String second) {
      // The primary identifier ends at the first "<<", the secondary identifier follows it.
      String[] names = first.substring(5).split("<<", 2);
      // The document number and dates keep their fillers, and the check digits at 9 and 19 are
      // skipped.
      return new Passport(trimFillers(first.substring(0, 2)), trimFillers(first.substring(2, 5)),
          trimFillers(names[0]), names.length > 1 ? trimFillers(names[1]) : "",
          second.substring(0, 9), trimFillers(second.substring(10, 13)), second.substring(13, 19),
          second.substring(20, 21), second.substring(21, 27));
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
      // The write order must match the read order in CREATOR.
      for (String field : new String[] {documentCode, issuingState, lastName, firstName,
          documentNumber, nationality, dateOfBirth, gender, dateOfExpiry}) {
        out.writeString(field);
      }
    }
  }
}
