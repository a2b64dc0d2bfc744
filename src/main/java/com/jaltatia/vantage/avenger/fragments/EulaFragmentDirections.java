/*
 * Supplies the argument-free navigation action from the license screen to the splash screen; the
 * private constructor leaves only the static factory.
 */
package com.jaltatia.vantage.avenger.fragments;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.jaltatia.vantage.avenger.R;

public class EulaFragmentDirections {
  private EulaFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionEulaFragmentToSplashScreenFragment() {
    return new ActionOnlyNavDirections(R.id.action_eulaFragment_to_splashScreenFragment);
  }
}
