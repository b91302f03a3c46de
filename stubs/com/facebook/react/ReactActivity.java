// Stand-in for React Native's ReactActivity (react-android is not served, and its engine is native).
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import androidx.annotation.Nullable;

/** An activity whose content its delegate sets: a surface of the app's React host. */
public abstract class ReactActivity extends Activity {
  private final ReactActivityDelegate mDelegate;

  protected ReactActivity() {
    mDelegate = createReactActivityDelegate();
  }

  /** The name of the component, registered by the JS side, that this activity shows. */
  protected @Nullable String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mDelegate.onCreate(savedInstanceState);
  }

  /** The JS side registers no back handler, so a back press falls through to the default. */
  @Override
  public void onBackPressed() {
    // The delegate is never asked here; React Native's ReactActivity lets its delegate handle back
    // first.
    invokeDefaultOnBackPressed();
  }

  public void invokeDefaultOnBackPressed() {
    super.onBackPressed();
  }
}
