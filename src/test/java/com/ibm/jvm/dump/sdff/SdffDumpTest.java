/*
 * Writes SDFF dumps with the Sdff writer and reads them back through SDFFDump, checking the
 * address space, its memory ranges, bytes, a little-endian long and the C typedefs. writeSdff
 * makes either a flat file that carries its memory in a mem section, or a header whose memory map
 * points at given offsets in a separate core file. checkReadBack expects the same contents either
 * way. The archive tests pack the header and core into a jar, and steer extraction with the
 * SdffDir, DumpDir, LibDir and WorkDir system properties; clearSettings removes these after each
 * test because they are process-wide.
 */
package com.ibm.jvm.dump.sdff;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.jvm.dump.format.DvAddress;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvConsole;
import com.ibm.jvm.dump.format.DvMemRanges;
import com.ibm.jvm.dump.sdffArchive.SdffArchiveOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Writes SDFF dumps with the writer classes, standing in for the extractor for the sections it
 * alone writes (the prth, mmap, mem and ras framing), and reads them back through SDFFDump.
 */
public class SdffDumpTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Virtual start addresses of the two ranges: HEAP at BASE, and PK at TYPEDEFS, which the ras
     * section names as the typedef location.
     */
    static final long BASE = 0x10000, TYPEDEFS = 0x20000;
    static final byte[] HEAP = new byte[5000];
    /**
     * The five bytes that getCTypedefs must return unchanged.
     */
    static final byte[] PK = {'P', 'K', 3, 4, 42};

    static {
        for (int i = 0; i < HEAP.length; i++) {
            // i * 7 is cut to a byte, so neighbouring bytes differ and a shifted read shows up;
            // for example, i = 40 gives 280, stored as 24.
            HEAP[i] = (byte) (i * 7);
        }
        // a little-endian long at BASE + 8
        HEAP[8] = 0x11;
        // In little-endian order, these two bytes make 0x2211 the low 16 bits of the long.
        HEAP[9] = 0x22;
    }

    @After
    public void clearSettings() {
        for (String key : new String[] {"SdffDir", "DumpDir", "LibDir", "WorkDir"}) {
            // Each property is removed, whichever of them the test set.
            System.clearProperty(key);
        }
    }

    /**
     * Header, prth (one address space), mmap with two ranges of address space 0, mem (when
     * flat; else the memory stays in the dump file at the given offsets) and ras.
     */
    void writeSdff(File file, long[] offsets) throws IOException {
        Sdff sdff = new Sdff(file.getPath());
        // Static field, read back by getSystemType in checkReadBack.
        SDFFDump.system = 1;
        // The word size and byte order are set before the header is printed.
        new SDFFDump().setArchitecture(new WordLength(8), new LittleEnd());
        new SDFFDump().printSdff(sdff);

        // Each section records its start offset and calls printLength(start) after its body.
        long start = sdff.getFilePointer();
        new SdffStd(SdffConstants.SEGMENT_Sdffprth, SdffConstants.VERSION1_0_0).printSdff(sdff);
        // Count of address spaces that follow.
        sdff.writeLong(1);
        // Address space id 7, which reads back as "7".
        new SDFFAddressSpace(7, 0, -1, -1, null, null, 0).printSdff(sdff, new SDFFMemoryMap());
        sdff.printLength(start);

        start = sdff.getFilePointer();
        new SdffStd(SdffConstants.SEGMENT_Sdffmmap, SdffConstants.VERSION1_0_0).printSdff(sdff);
        // Range count; each entry is an address space, a start address, a length and a file
        // offset.
        sdff.writeLong(2);
        long[][] ranges = {{0, BASE, HEAP.length}, {0, TYPEDEFS, PK.length}};
        for (int i = 0; i < 2; i++) {
            sdff.writeLong(ranges[i][0]);
            sdff.writeLong(ranges[i][1]);
            sdff.writeLong(ranges[i][2]);
            if (offsets == null) {
                // In a flat file the offset is not yet known, so a fixup records where it sits and
                // its position within the mem data: 0 for HEAP and 5000 for PK.
                sdff.fixup.add(new Fixup(sdff.getFilePointer(), i == 0 ? 0 : HEAP.length));
            }
            // For the archive, the offsets point into the core file, e.g. 100 and 5100.
            sdff.writeLong(offsets == null ? 0 : offsets[i]);
        }
        sdff.printLength(start);

        if (offsets == null) {
            start = sdff.getFilePointer();
            new SdffStd(SdffConstants.SEGMENT_Sdffmem, SdffConstants.VERSION1_0_0).printSdff(sdff);
            // fixupMap runs after the mem section header and before the data, which is written in
            // the order the fixups assumed.
            sdff.fixupMap();
            sdff.write(HEAP);
            sdff.write(PK);
            // 5005 data bytes are padded to 5008.
            sdff.align(8);
            sdff.printLength(start);
        }

        start = sdff.getFilePointer();
        new SdffStd(SdffConstants.SEGMENT_SdffRas, SdffConstants.VERSION1_0_0).printSdff(sdff);
        // ras gives the address and length of the typedef bytes, so getCTypedefs reads 5 bytes
        // from TYPEDEFS.
        sdff.writeLong(TYPEDEFS);
        sdff.writeLong(PK.length);
        sdff.printLength(start);
        sdff.close();
    }

    /** Opens the dump as the viewer does and checks it holds what was written. */
    void checkReadBack(String name) throws Exception {
        assertTrue(SDFFDump.isSupportedSource(name));
        // SDFFDump is given no file name; isSupportedSource is called on it just before.
        SDFFDump dump = new SDFFDump();
        DvConsole.theDump = dump;
        assertEquals("sov", dump.getSuffix());
        assertEquals(1, dump.getSystemType());
        DvAddressSpace[] spaces = dump.getAddressSpaces();
        assertEquals(1, spaces.length);
        assertEquals("7", spaces[0].id());
        assertNull(spaces[0].getProcesses());
        DvMemRanges[] ranges = spaces[0].getMemRanges();
        assertEquals(2, ranges.length);
        assertEquals(BASE, ranges[0].addressStart().getAddressAsLong());
        assertEquals(HEAP.length, ranges[0].length());
        assertArrayEquals(HEAP, spaces[0].readBytes(new DvAddress(BASE), HEAP.length));
        // The mask keeps the low 16 bits, which hold 0x2211 from the two bytes set at BASE + 8.
        assertEquals(0x2211L, spaces[0].readLong(new DvAddress(BASE + 8)) & 0xffffL);
        assertEquals(8, spaces[0].pointerSize());
        assertArrayEquals(PK, dump.getCTypedefs());
    }

    @Test
    public void flatFileReadsBack() throws Exception {
        File file = tmp.newFile("core.sdff");
        writeSdff(file, null);
        checkReadBack(file.getPath());
    }

    File core() throws IOException {
        // Layout: 100 zero bytes, then HEAP at offset 100 and PK at offset 5100, matching the
        // offsets the archive tests pass.
        File core = tmp.newFile("core.1");
        FileOutputStream out = new FileOutputStream(core);
        out.write(new byte[100]);
        out.write(HEAP);
        out.write(PK);
        out.close();
        return core;
    }

    @Test
    public void archiveReadsBack() throws Exception {
        File core = core();
        File hdr = tmp.newFile("core.1.sdffhdr");
        writeSdff(hdr, new long[] {100, 100 + HEAP.length});
        File lib = tmp.newFile("libdemo.so");
        Files.write(lib.toPath(), new byte[] {1, 2, 3});
        File jar = new File(tmp.getRoot(), "core.1.sdff.jar");
        // The header and core are passed both to the constructor and to putFile with their entry
        // labels.
        SdffArchiveOutputStream out = new SdffArchiveOutputStream(jar.getPath(), hdr, core);
        out.putFile(hdr, "SDFF Header");
        out.putFile(core, "Original Dump");
        out.putFile(lib, "Library");
        out.close();

        File dir = tmp.newFolder("extract");
        // All three extraction targets point at one folder; the library ends up under libs/.
        System.setProperty("SdffDir", dir.getPath());
        System.setProperty("DumpDir", dir.getPath());
        System.setProperty("LibDir", dir.getPath());
        checkReadBack(jar.getPath());
        assertArrayEquals(new byte[] {1, 2, 3},
                Files.readAllBytes(new File(dir, "libs/libdemo.so").toPath()));

        // with WorkDir alone, the header and dump are extracted there and read from there
        clearSettings();
        File work = tmp.newFolder("work");
        System.setProperty("WorkDir", work.getPath());
        checkReadBack(jar.getPath());
        assertTrue(new File(work, "core.1.sdffhdr").exists());
    }

    /** The dump changed after its CRC went into the manifest: extraction refuses it. */
    @Test
    public void corruptArchiveIsRefused() throws Exception {
        File core = core();
        File hdr = tmp.newFile("core.1.sdffhdr");
        writeSdff(hdr, new long[] {100, 100 + HEAP.length});
        File jar = new File(tmp.getRoot(), "bad.jar");
        SdffArchiveOutputStream out = new SdffArchiveOutputStream(jar.getPath(), hdr, core);
        RandomAccessFile raf = new RandomAccessFile(core, "rw");
        // One byte is overwritten at offset 0 after the stream was created and before the core is
        // added.
        raf.write(9);
        raf.close();
        out.putFile(hdr, "SDFF Header");
        out.putFile(core, "Original Dump");
        out.close();

        File dir = tmp.newFolder("extract");
        System.setProperty("SdffDir", dir.getPath());
        System.setProperty("DumpDir", dir.getPath());
        try {
            SDFFDump.isSupportedSource(jar.getPath());
            fail();
        } catch (RuntimeException e) {
            assertEquals("Corrupt SDFF Archive - invalid checksum for core.1", e.getMessage());
        }
    }

    /** The console opens the dump as the viewer does; a plug-in command reads its memory. */
    @Test
    public void pluginCommandRunsOnSdffDump() throws Exception {
        File file = tmp.newFile("core.sdff");
        writeSdff(file, null);
        DvConsole console = new DvConsole(file.getPath());
        // 0x10001 lies inside the HEAP range but is not an object start, while 0x50000 is outside
        // both ranges.
        assertEquals("@ 0x10001 not the start of an object in the heap\n", console.execute("dis obj(0x10001)"));
        assertEquals("Not a valid address\n", console.execute("dis obj(0x50000)"));
    }

    @Test
    public void otherFilesAreNotSdff() throws Exception {
        File file = tmp.newFile("text");
        // 64 zero bytes carry no SDFF header.
        Files.write(file.toPath(), new byte[64]);
        assertFalse(SDFFDump.isSupportedSource(file.getPath()));
    }
}
