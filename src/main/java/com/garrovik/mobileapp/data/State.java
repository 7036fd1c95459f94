/*
 * Builds a static code-to-name map from a flat array of pairs when the class loads, keeping the
 * array's order. getAllItems hands the entries out in that order, and isCorrectState checks a code
 * against the map's keys.
 */
package com.garrovik.mobileapp.data;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The US states (and DC) a plate can be registered in: code to name, in alphabetical order of code.
 */
public class State {

	/**
	 * Code and name alternate, so the length must stay even; otherwise the loader reads past the
	 * end at i + 1.
	 */
	private static final String[] STATES = {
		"AK", "Alaska", "AL", "Alabama", "AR", "Arkansas", "AZ", "Arizona", "CA", "California",
		"CO", "Colorado", "CT", "Connecticut", "DC", "District of Columbia", "DE", "Delaware",
		"FL", "Florida", "GA", "Georgia", "HI", "Hawaii", "IA", "Iowa", "ID", "Idaho",
		"IL", "Illinois", "IN", "Indiana", "KS", "Kansas", "KY", "Kentucky", "LA", "Louisiana",
		"MA", "Massachusetts", "MD", "Maryland", "ME", "Maine", "MI", "Michigan", "MN", "Minnesota",
		"MO", "Missouri", "MS", "Mississippi", "MT", "Montana", "NC", "North Carolina",
		"ND", "North Dakota", "NE", "Nebraska", "NH", "New Hampshire", "NJ", "New Jersey",
		"NM", "New Mexico", "NV", "Nevada", "NY", "New York", "OH", "Ohio", "OK", "Oklahoma",
		"OR", "Oregon", "PA", "Pennsylvania", "RI", "Rhode Island", "SC", "South Carolina",
		"SD", "South Dakota", "TN", "Tennessee", "TX", "Texas", "UT", "Utah", "VA", "Virginia",
		"VT", "Vermont", "WA", "Washington", "WI", "Wisconsin", "WV", "West Virginia", "WY", "Wyoming"
	};

	private static final Map<String, String> ITEMS = new LinkedHashMap<String, String>();

	static {
		for (int i = 0; i < STATES.length; i += 2) {
			ITEMS.put(STATES[i], STATES[i + 1]);
		}
	}

	/**
	 * A new array on every call, in the order of STATES.
	 */
	public static Map.Entry[] getAllItems() {
		return ITEMS.entrySet().toArray(new Map.Entry[0]);
	}

	public static boolean isCorrectState(String state) {
		// Locale.US keeps upper-casing the same on any device locale; for example " ny " becomes
		// "NY", which matches.
		return state != null && ITEMS.containsKey(state.trim().toUpperCase(Locale.US));
	}
}
