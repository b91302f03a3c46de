/*
 * Gives Expo its autolinked lists: no packages, and HubMdnsModule as the only module; both lists
 * are fixed, so callers cannot change them.
 */
package expo.modules;

import app.pritetec.mobile.hubmdns.HubMdnsModule;
import expo.modules.core.interfaces.Package;
import expo.modules.kotlin.modules.Module;
import java.util.Collections;
import java.util.List;

/** The app's autolinked Expo packages and modules. */
public class ExpoModulesPackageList {
  public static List<Package> getPackageList() {
    return Collections.emptyList();
  }

  public static List<Class<? extends Module>> getModulesList() {
    return Collections.singletonList(HubMdnsModule.class);
  }
}
