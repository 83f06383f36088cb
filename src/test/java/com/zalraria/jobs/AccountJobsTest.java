package com.zalraria.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalraria.ui.App;
import com.zalraria.ui.LoginActivity;

import org.junit.Test;

public class AccountJobsTest extends JobTest {

	@Test
	public void logsInWithPhoneAndPassword() throws Exception {
		LoginActivity login = login();
		assertTrue(login.isFinishing());
		assertEquals("13800000001", App.getInstance().getUserInfo().getTel());
	}
}
