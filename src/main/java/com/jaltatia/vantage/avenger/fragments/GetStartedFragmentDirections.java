/*
 * Holds one static factory that forwards to the login graph's global action to the splash screen,
 * so GetStartedFragment can navigate through its own directions class.
 */
package com.jaltatia.vantage.avenger.fragments;

import androidx.navigation.NavDirections;

import com.jaltatia.vantage.avenger.LoginNavGraphDirections;

public class GetStartedFragmentDirections {
	private GetStartedFragmentDirections() {
	}

	public static NavDirections actionGlobalSplashScreenFragment() {
		return LoginNavGraphDirections.actionGlobalSplashScreenFragment();
	}
}
