/*
 * Parses a PRJ line whose quoted name carries a code after \p. The test checks the name, the code
 * and the MapBasic CoordSys string it writes, which must parse back to an equal CoordSys.
 */
package com.zalberio.util;

import static org.junit.Assert.*;

import com.zalberio.coordsys.CoordSys;

import org.junit.Test;

public class MIPrjCoordSysTest {

    @Test
    public void prjStringIsWrittenBackAsMapBasicString() throws Exception {
        String prj = "\"Lambert Conformal Conic (NAD 83)\\p102004\", 3, 74, 7, -96, 23, 33, 45, 0, 0";
        MIPrjCoordSys cs = new MIPrjCoordSys(prj, "North America");
        assertEquals("Lambert Conformal Conic (NAD 83)", cs.toString());
        assertEquals("102004", cs.getCode());
        assertEquals("CoordSys Earth Projection 3, 74, \"m\", -96, 23, 33, 45, 0, 0", cs.createMapBasicString());
        assertEquals(cs, CoordSys.createFromPRJ(cs.createMapBasicString()));
    }
}
