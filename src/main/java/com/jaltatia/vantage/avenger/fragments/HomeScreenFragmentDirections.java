/*
 * Static factories for leaving the home screen: one builds an action-only direction from the local
 * action id to things to try, the other forwards to the home graph's global action back to the
 * login graph. The private constructor keeps the class from being instantiated.
 */
package com.jaltatia.vantage.avenger.fragments;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.jaltatia.vantage.avenger.HomeScreenNavGraphDirections;
import com.jaltatia.vantage.avenger.R;

public class HomeScreenFragmentDirections {
	private HomeScreenFragmentDirections() {
	}

	public static NavDirections actionHomeScreenFragmentToThingsToTryFragment() {
		return new ActionOnlyNavDirections(R.id.action_homeScreenFragment_to_thingsToTryFragment);
	}

	public static NavDirections actionGlobalLoginNavGraph() {
		return HomeScreenNavGraphDirections.actionGlobalLoginNavGraph();
	}
}
