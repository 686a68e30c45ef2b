// Stand-in for the Play Store, which can't be had here: its install-referrer service, which answers
// the real installreferrer client with the referrer details of the install it was given, and the
// Play Store package and service registered with Robolectric, so that the client finds, checks and
// binds to it unchanged.
package playstore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

public final class PlayStore {
  private static final String PACKAGE = "com.android.vending";
  private static final String BIND_ACTION = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";

  private PlayStore() {}

  /** The details of one app's install, as the Play Store keeps them. */
  public record Install(String referrer, String installVersion, long referrerClickTimestampSeconds,
      long installBeginTimestampSeconds, long referrerClickTimestampServerSeconds,
      long installBeginTimestampServerSeconds, boolean googlePlayInstant) {}

  /** Installs a Play Store that knows the given install of the app. */
  public static void install(Application app, Install install) {
    PackageInfo playStore = new PackageInfo();
    playStore.packageName = PACKAGE;
    // This is a fixed version code, the lowest the installreferrer client accepts from a Play
    // Store that offers the referrer service, whereas a real Play Store reports its own current
    // version.
    playStore.versionCode = 80837300;
    shadowOf(app.getPackageManager()).installPackage(playStore);
    ComponentName service = new ComponentName(PACKAGE, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
    shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
    shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(BIND_ACTION));
    Intent bind = new Intent(BIND_ACTION).setComponent(service);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service, new ReferrerService(app.getPackageName(), install));
  }

  private static class ReferrerService extends IGetInstallReferrerService.Stub {
    private final String packageName;
    private final Install install;

    ReferrerService(String packageName, Install install) {
      this.packageName = packageName;
      this.install = install;
    }

    /** Answers a request for the referrer details of the package it names. */
    @Override
    public Bundle c(Bundle request) {
      Bundle details = new Bundle();
      if (!packageName.equals(request.getString("package_name"))) return details;
      details.putString("install_referrer", install.referrer());
      details.putString("install_version", install.installVersion());
      details.putLong("referrer_click_timestamp_seconds", install.referrerClickTimestampSeconds());
      details.putLong("install_begin_timestamp_seconds", install.installBeginTimestampSeconds());
      details.putLong("referrer_click_timestamp_server_seconds", install.referrerClickTimestampServerSeconds());
      details.putLong("install_begin_timestamp_server_seconds", install.installBeginTimestampServerSeconds());
      details.putBoolean("google_play_instant", install.googlePlayInstant());
      return details;
    }
  }
}
