/*
 * A text screen: TextScreenActivity shows find_activity with its title and back button.
 */
package com.obvivik;

public class FindActivity extends TextScreenActivity {

	public FindActivity() {
		super(R.layout.find_activity, "找药帮助");
	}
}
