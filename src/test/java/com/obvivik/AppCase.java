package com.obvivik;

import com.obvivik.adapter.DbAdapter;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the app's Robolectric tests. The app keeps its database adapter in a static field; each
 * test has a new application and data folder, so the adapter is dropped before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {

	@Before
	public void dropDatabaseAdapter() throws Exception {
		Field instance = DbAdapter.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}
}
