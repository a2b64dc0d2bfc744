/*
 * Exposes the one navigation action available from this screen by delegating to the graph-wide
 * directions, so the login nav graph can be reached from here.
 */
package com.jaltatia.vantage.avenger.fragments;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import com.jaltatia.vantage.avenger.HomeScreenNavGraphDirections;

@SuppressWarnings("unused")
public class ThingsToTryFragmentDirections {
    private ThingsToTryFragmentDirections() {
    }

    @NonNull
    public static NavDirections actionGlobalLoginNavGraph() {
        return HomeScreenNavGraphDirections.actionGlobalLoginNavGraph();
    }
}
