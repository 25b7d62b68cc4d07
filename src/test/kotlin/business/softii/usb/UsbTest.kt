/*
 * Drives the Usb plugin through the page bridge from PageCalls, against a simulated host manager
 * and device connection. call returns an answer at once. send starts a request whose answer is
 * collected later with answer, after Host.answer has settled the permission prompt. listen and
 * events capture plugin events. Host.attach, Host.answer and Host.detach stand in for the user and
 * the hardware, Device.send queues bytes for an IN endpoint, and Device.received records what
 * reached each OUT endpoint.
 */
package business.softii.usb

import android.content.DialogInterface
import business.softii.app.HostUsbDeviceConnection as Device
import business.softii.app.HostUsbManager as Host
import business.softii.app.PageCalls
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class UsbTest : PageCalls() {
    /**
     * Builds the JSON argument around deviceId 1002; o is spliced in before the closing brace, so
     * it must start with a comma, as in ,"length":40000.
     */
    private fun usb(method: String, o: String = "") = "${call("Usb", method, """{"deviceId":1002$o}""")}"
    /**
     * Unlike usb, ask does not wait for the result: it returns the pending request for answer, so
     * a permission prompt can be answered in between.
     */
    private fun ask(method: String, o: String = """{"deviceId":1002}""") = send("Usb", method, o)
    private val printer = Host.device(1002, 0x0483, 0x5740, "Printer")
    /**
     * Throws if nothing was ever written to endpoint ep; the keys are endpoint numbers such as 2
     * and 0.
     */
    private fun got(ep: Int) = Device.received[ep]!!.toByteArray().toList()

    @Test
    fun openAsksTheUserThenTransfers() {
        // The listeners are registered before attach so that the printer's connect event is
        // captured.
        val (connect, permission, disconnect) = listOf("connect", "permission", "disconnect").map { listen("Usb", it) }
        Host.attach(printer)
        assertEquals("Printer", call("Usb", "getDevices").getJSONArray("devices").getJSONObject(0)["productName"])
        val open = ask("open")
        // open stays pending until the permission prompt is answered, and granting it here is what
        // lets answer(open) return.
        Host.answer(printer, true)
        answer(open)
        Device.send(0x81, "OK".toByteArray())
        // Four base64 characters carry three bytes, hence bytesWritten 3; the two bytes queued on
        // endpoint 0x81 come back as bytesRead 2.
        assertEquals("""{"bytesWritten":3} {"data":"T0s=","bytesRead":2,"timedOut":false} {"opened":true}""",
            usb("bulkTransferOut", ""","dataBase64":"SGkK"""") + " " + usb("transferIn") + " " + usb("isOpen"))
        Host.detach(printer)
        // Detaching a device that is still open reports wasOpened true, and isOpen is false
        // afterwards.
        assertEquals("""[72, 105, 10] [1002, {"deviceId":1002,"granted":true}, true]""",
            "${got(2)} ${listOf(events(connect)[0]["deviceId"], events(permission)[0], events(disconnect)[0]["wasOpened"])}")
        assertEquals("""{"opened":false}""", usb("isOpen"))
    }

    @Test
    fun permissionDeniedAndRequestDevice() {
        fun chooser() = await { ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing } }
        Host.attach(printer)
        // Each request is denied right after it is sent, so open fails with No permission while
        // requestPermission resolves with granted false.
        val (open, request) = listOf("open", "requestPermission").map { ask(it).also { Host.answer(printer, false) } }
        assertEquals("""{"message":"No permission"} {"deviceId":1002,"granted":false}""", "${answer(open)} ${answer(request)}")
        // No attached device has vendorId 1, so requestDevice resolves with a null device instead
        // of rejecting.
        val none = answer(ask("requestDevice", """{"filters":[{"vendorId":1}]}"""))
        // 22336 is 0x5740, the printer's product id, so only the printer matches this filter.
        val one = ask("requestDevice", """{"filters":[{"productId":22336}]}""").also { Host.answer(printer, true) }
        assertEquals("""{"device":null,"granted":false} SN1002""", "$none ${answer(one).getJSONObject("device")["serialNumber"]}")
        val scale = Host.device(1003, 0x0483, 0x5741, "Scale").also { Host.attach(it) }
        val chosen = ask("requestDevice", "{}")
        // With two matches a dialog lists them as name (vendor:product) in hex; the item order is
        // not fixed, so the index is looked up and the list is sorted before comparing.
        val items = shadowOf(chooser()).items.map { "$it" }
        shadowOf(chooser()).clickOnItem(items.indexOf("Scale (0x483:0x5741)"))
        Host.answer(scale, true)
        assertEquals("[Printer (0x483:0x5740), Scale (0x483:0x5741)] 1003", "${items.sorted()} ${answer(chosen).getJSONObject("device")["deviceId"]}")
        // Both the negative button and the back key end requestDevice the same way as finding no
        // match.
        val cancelled = ask("requestDevice", "{}")
        chooser().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        val backed = ask("requestDevice", "{}").also { chooser().onBackPressed() }
        assertEquals("$none $none", "${answer(cancelled)} ${answer(backed)}")
    }

    @Test
    fun transfers() {
        Host.attach(printer, allowed = true)
        usb("open")
        // A length of 40000 lets one call gather several reads; passing an empty o leaves out the
        // length.
        fun read(o: String = ""","length":40000""") = call("Usb", "transferIn", """{"deviceId":1002$o}""").run { "${get("bytesRead")} ${get("timedOut")}" }
        // Reads of 16384 go on until a short one.
        for (n in listOf(16384, 10, 10, 16384)) Device.send(0x81, ByteArray(n))
        Device.send(0x83, byteArrayOf(7))
        // Trace: the first read takes 16384 and then the short 10 that follows, 16394; the second
        // takes the next 10; the third gets a full 16384 and then finds nothing more; the fourth
        // finds 0x81 empty and times out; endpoint 3 yields the one byte queued on 0x83.
        assertEquals("16394 false, 10 false, 16384 false, 0 true, 1 false", listOf(read(), read(), read(), read(""), read(""","endpointNumber":3""")).joinToString())
        Device.send(0x81, byteArrayOf(-1, 0))
        Device.send(0x80, byteArrayOf(18, 1))
        // perTransfer is set to 4 before the six-byte write, which still reports all 6 bytes
        // written; the second bulkTransferIn, with nothing queued, fails.
        Device.perTransfer = 4
        assertEquals("""{"data":[255,0],"bytesRead":2} {"message":"bulkTransferIn failed"} {"bytesWritten":6} {"message":"bulkTransferOut failed"} """ +
            """{"data":[18,1],"bytesRead":2} {"bytesWritten":2} {} {} {"opened":false}""", listOf(usb("bulkTransferIn"), usb("bulkTransferIn"),
            usb("bulkTransferOut", ""","data":[1,2,3,4,5,255]"""), usb("bulkTransferOut", ""","data":[]"""),
            usb("controlTransferIn", ""","bmRequestType":128,"bRequest":6,"length":18"""), usb("controlTransferOut", ""","bmRequestType":33,"bRequest":9,"data":[5,6]"""),
            usb("close"), usb("close"), usb("isOpen")).joinToString(" "))
        // -1 is the signed byte for 255; control transfer data lands on endpoint 0.
        assertEquals("[1, 2, 3, 4, 5, -1] [5, 6]", "${got(2)} ${got(0)}")
    }
}
