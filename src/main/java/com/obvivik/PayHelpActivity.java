/*
 * A text screen: TextScreenActivity shows payhelp_activity with its title and back button.
 */
package com.obvivik;

public class PayHelpActivity extends TextScreenActivity {

	public PayHelpActivity() {
		super(R.layout.payhelp_activity, "支付帮助");
	}
}
