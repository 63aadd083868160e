/*
 * Checks that an unregistered build says it is unregistered and supplies a non-blank watermark
 * message.
 */
package com.zalberio.graphics;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EvalWatermarkTest {

  @Test
  public void unregisteredCopyHasAWatermarkMessage() {
    assertFalse(EvalWatermark.isRegistered());
    String msg = EvalWatermark.getEvalMessage();
    assertTrue(msg != null && msg.trim().length() > 0);
  }
}
