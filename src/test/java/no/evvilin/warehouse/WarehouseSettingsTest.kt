package no.evvilin.warehouse

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class WarehouseSettingsTest {
    @Test
    fun onlyReleasedNormalWarehousesAreOfferedByName() {
        val options = parseWarehouseOptions(
            """{"entities":[
                {"id":"3","name":"Oslo","status":"RELEASED","warehouseType":"NORMAL"},
                {"id":"1","name":"Bergen","status":"RELEASED","warehouseType":"NORMAL"},
                {"id":"2","name":"Alta","status":"DRAFT","warehouseType":"NORMAL"},
                {"id":"4","name":"Moss","status":"RELEASED","warehouseType":"TRANSIT"}]}""",
        )
        assertEquals(listOf("Bergen", "Oslo"), options.map { it.name })
    }

    @Test
    fun storedChoiceWinsOverTheDeviceWarehouseAndEmptyMeansAll() {
        assertEquals("device", restoredWarehouseId(null, "device"))
        assertEquals("stored", restoredWarehouseId("stored", "device"))
        assertNull(restoredWarehouseId("", "device"))
    }
}
