/*
 * A LicenseManager made with the no-argument constructor reports itself unregistered and expired,
 * and its IP address check fails.
 */
package com.zalberio.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LicenseManagerTest {

  @Test
  public void unregisteredCopyIsNotRegisteredAndExpired() throws Exception {
    LicenseManager lm = new LicenseManager();
    assertFalse(lm.isRegistered());
    assertTrue(lm.isExpired());
    assertFalse(lm.verifyIPAddr());
  }
}
