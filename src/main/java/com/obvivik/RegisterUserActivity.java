/*
 * A text screen: TextScreenActivity shows register_user_activity with its title and back button.
 */
package com.obvivik;

public class RegisterUserActivity extends TextScreenActivity {

	public RegisterUserActivity() {
		super(R.layout.register_user_activity, "注册协议");
	}
}
