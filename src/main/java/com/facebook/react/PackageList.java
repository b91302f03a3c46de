/*
 * Lists the React packages the host loads at start: the Expo modules package and the Google
 * sign-in package, built anew on every getPackages call.
 */
package com.facebook.react;

import android.app.Application;
import com.margelo.nitro.nitrogooglesignin.NitroGoogleSigninPackage;
import expo.modules.ExpoModulesPackage;
import java.util.ArrayList;
import java.util.Arrays;

/** The app's autolinked React packages. */
public class PackageList {
  public PackageList(Application application) {}

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(
      new ExpoModulesPackage(),
      new NitroGoogleSigninPackage()
    ));
  }
}
