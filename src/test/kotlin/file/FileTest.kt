package file

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FileTest {
    @Test
    fun optionsDirectoryExceptionsUriOperationAndDefaults() {
        assertEquals(CreateOptions(true), CreateOptions(true))
        assertEquals(CreateOptions(true).hashCode(), CreateOptions(true).hashCode())
        assertNotEquals(CreateOptions(true) as Any, CreateOptions(false))
        assertNotEquals(CreateOptions(true) as Any, DeleteOptions(true))
        assertEquals("IONFILEDeleteOptions(recursive=false)", DeleteOptions(false).toString())
        assertEquals(Directory.INSTANCE, Directory())
        assertEquals(Directory.INSTANCE.hashCode(), Directory().hashCode())

        // FileException catches its own branch only; NativeException is a FileSystemException beside it.
        val thrown = listOf(InvalidCopyRenameException(), DestinationParentMissingException(), OperationException("op", null),
            StorageException("st", null), WrappedIoException("io", null), NativeException("native", null), FileOperationException(),
            DirectoryOperationException(), UnsupportedContentUriException(), UnknownErrorException(null))
        val caught = thrown.map { e -> try { throw e } catch (f: FileException) { "file" } catch (s: FileSystemException) { "system" } }
        assertEquals(listOf("file", "file", "file", "file", "file", "system", "system", "system", "system", "system"), caught)
        val cause = IllegalStateException("disk")
        assertSame(cause, UnknownErrorException(cause).cause)
        assertSame(cause, WrappedIoException("wrapped", cause).cause)
        assertNull(InvalidCopyRenameException().cause)

        val uri = Uri.parse("file:///data/x")
        val operation = object : UriOperation(true) { override fun getUri() = uri }
        assertTrue(operation.recursive)
        assertSame(uri, operation.uri)
        assertEquals(Charsets.UTF_8, FileDefaults.DEFAULT.encoding)
    }
}
