/*
 * Gives the login navigation graph a global action back to the splash screen fragment. The private
 * constructor leaves only the static factory.
 */
package com.jaltatia.vantage.avenger;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

public class LoginNavGraphDirections {
  private LoginNavGraphDirections() {
  }

  @NonNull
  public static NavDirections actionGlobalSplashScreenFragment() {
    return new ActionOnlyNavDirections(R.id.action_global_splashScreenFragment);
  }
}
