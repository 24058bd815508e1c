/*
 * Checks that the device alert screen, once its adapter is set, lists three alerts in one list,
 * with a gate alert first and a unit door alert third.
 */
package com.prinedex.opendoor;

import android.widget.ListView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 13: device alerts. */
public class EquipmentTest extends AppTestBase {

    @Test
    public void gateAndUnitAlertsShowInOneList() {
        loggedIn();
        ListView alerts = (ListView) launch(EquipmentActivity.class).findViewById(R.id.lv_gate);
        // Waits for the adapter so the count is not read from a null adapter.
        waitUntil(() -> alerts.getAdapter() != null);
        assertEquals(3, alerts.getAdapter().getCount());
        assertEquals("东门闸机离线", alerts.getAdapter().getItem(0));
        assertEquals("1号楼1单元门禁离线", alerts.getAdapter().getItem(2));
    }
}
