package com.obvivik;

import com.obvivik.adapter.DbAdapter;
import com.obvivik.entity.ShoppingCar;
import com.obvivik.stub.ShopServer;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the app's Robolectric tests. Each test has a new application and data folder, while the
 * app keeps its database adapter and cart in static fields: both are dropped before each test. The
 * stub shop server runs for every test, with its data as shipped.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {

	@Before
	public void freshApp() throws Exception {
		Field instance = DbAdapter.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		ShoppingCar.getInstance().getGoodslist().clear();
		ShopServer.start();
		ShopServer.reset();
	}
}
