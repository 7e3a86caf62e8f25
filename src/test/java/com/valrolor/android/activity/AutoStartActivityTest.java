/*
 * Checks that launching the auto-start screen with no remembered login sends the user to the login
 * screen.
 */
package com.valrolor.android.activity;

import com.valrolor.android.ServerTest;

import org.junit.Test;

public class AutoStartActivityTest extends ServerTest {

	@Test
	public void withoutRememberedLoginOpensLogin() throws Exception {
		nextStarted(open(AutoStartActivity.class, null), LoginActivity.class);
	}
}
