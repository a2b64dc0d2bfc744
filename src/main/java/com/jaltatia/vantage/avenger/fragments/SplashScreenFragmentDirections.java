/*
 * Static factories for the three routes out of the splash screen, each an action-only direction
 * carrying a navigation action id and no arguments. SplashScreenFragment picks one by EULA and
 * login status.
 */
package com.jaltatia.vantage.avenger.fragments;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.jaltatia.vantage.avenger.R;

public class SplashScreenFragmentDirections {
	private SplashScreenFragmentDirections() {
	}

	public static NavDirections actionSplashScreenFragmentToEulaFragment() {
		return new ActionOnlyNavDirections(R.id.action_splashScreenFragment_to_eulaFragment);
	}

	/**
	 * Chosen when the EULA is accepted and the user is logged in, otherwise the login graph is
	 * used.
	 */
	public static NavDirections actionSplashScreenFragmentToHomeNavGraph() {
		return new ActionOnlyNavDirections(R.id.action_splashScreenFragment_to_home_nav_graph);
	}

	public static NavDirections actionSplashScreenFragmentToLoginNavGraph() {
		return new ActionOnlyNavDirections(R.id.action_splashScreenFragment_to_login_nav_graph);
	}
}
