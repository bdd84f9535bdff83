/*
 * Reads an SDFF archive. The archive is a jar whose manifest records a format version and the
 * names and CRC32 values of an SDFF header and an original dump, and each entry carries
 * type/crc/size metadata in its zip extra field. The constructor validates the manifest and the
 * first two entries, then reopens the jar so extractHeader can walk the entries from the start:
 * the header, then the dump if asked for, then any Library entries. Each entry goes through
 * checkedExtractFile, which resolves a target directory, rejects paths outside it and skips files
 * that already match; otherwise doExtract copies the bytes and checkExtractedFile verifies them.
 * Construct, call extractHeader once, then close.
 */
package com.ibm.jvm.dump.sdffArchive;

import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.sdff.SDFFClock;
import com.ibm.jvm.dump.sdff.Sdff;
import com.ibm.jvm.util.FileCRC32;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

/**
 * Provides an input stream for an SDFF archive
 */
public class SdffArchiveInputStream
{

	/**
	 * Replaced by a fresh stream at the end of the constructor, so extractHeader starts reading at
	 * the first entry.
	 */
	private JarInputStream jarIn = null;

	/**
	 * Base name of the first entry, used as the output file name for the header; the setter can
	 * change it before extractHeader runs.
	 */
	private String extractSdffHeaderName;

	private String extractOriginalDumpName;

	private long sdffHeaderCrc32FromManifest;

	private long originalDumpCrc32FromManifest;

	/**
	 * Compared with extractSdffHeaderName in the constructor; a mismatch marks the archive
	 * corrupt.
	 */
	private String sdffHeaderNameFromManifest;

	private String originalDumpNameFromManifest;

	/**
	 * 1 or 2 after validation; decides whether entry metadata carries a size and how extracted
	 * files are checked.
	 */
	private int newSdffFormatVersion;

	/**
	 * Constructs a Sdff Archive input stream
	 */
	public SdffArchiveInputStream(String sdffArchiveName) throws IOException
	{
		DvUtils.writetoTrace("Entry to SdffArchiveInputStream constructor ("
				+ sdffArchiveName + ")");

		// open archive, read manifest, validate it and check the sdff header
		// and original dump entries

		jarIn = new JarInputStream(new FileInputStream(sdffArchiveName));
		// Every RuntimeException below closes the jar before it propagates, including wrapped
		// entry errors and number parsing failures.
		try
		{
		DvUtils.writetoTrace("SdffArchiveInputStream opened Jar, getting manifest ("
				+ sdffArchiveName + ")");

		Manifest manifest = jarIn.getManifest();
		DvUtils.writetoTrace("SdffArchiveInputStream got manifest ("
				+ sdffArchiveName + ")");

		Attributes mainAttributes = manifest.getMainAttributes();
		String manversion = mainAttributes.getValue(Attributes.Name.MANIFEST_VERSION);
		if (!manversion.equals("1"))
		{
			DvUtils.writetoTrace("SdffArchiveInputStream: sdff manifest version is "
					+ manversion + " but should be " + "1");
			throw new RuntimeException("sdff manifest version is " + manversion
					+ " but should be " + "1");
		}
		else
		{
			DvUtils.writetoTrace("SdffArchiveInputStream manifest version OK for ("
					+ sdffArchiveName + ")");
		}

		String implvendor = mainAttributes.getValue(Attributes.Name.IMPLEMENTATION_VENDOR);
		if (!implvendor.equals("IBM JTC (Hursley Park, UK)"))
		{
			DvUtils.writetoTrace("SdffArchiveInputStream:sdff manifest vendor is "
					+ implvendor + " but should be " + "IBM JTC (Hursley Park, UK)");
			throw new RuntimeException("sdff manifest vendor is " + implvendor
					+ " but should be " + "IBM JTC (Hursley Park, UK)");
		}
		else
		{
			DvUtils.writetoTrace("SdffArchiveInputStream manifest vendor OK for ("
					+ sdffArchiveName + ")");
		}

		String sdffver = mainAttributes.getValue(SdffArchive.FORMAT_VERSION);
		// A missing or non-numeric value throws NumberFormatException, which the outer catch also
		// handles with a close and rethrow.
		newSdffFormatVersion = Integer.parseInt(sdffver);

		if ((newSdffFormatVersion != 1 && newSdffFormatVersion != 2))
		{
			DvUtils.writetoTrace("SdffArchiveInputStream:sdff format version is "
					+ newSdffFormatVersion + " but should be " + 1 + "or" + 2);
			throw new RuntimeException("sdff format version is "
					+ newSdffFormatVersion + " but should be " + 1 + "or" + 2);
		}
		else
		{
			DvUtils.writetoTrace("SdffArchiveInputStream format version OK for ("
					+ sdffArchiveName + ")");
		}

		sdffHeaderNameFromManifest = mainAttributes.getValue(SdffArchive.SDFF_HEADER_NAME);
		sdffHeaderCrc32FromManifest = Long.parseLong(mainAttributes.getValue(SdffArchive.SDFF_HEADER_CRC32));

		originalDumpNameFromManifest = mainAttributes.getValue(SdffArchive.ORIGINAL_DUMP_NAME);
		originalDumpCrc32FromManifest = Long.parseLong(mainAttributes.getValue(SdffArchive.ORIGINAL_DUMP_CRC32));

		SdffArchiveData headerInfo = null;
		try
		{
			DvUtils.writetoTrace("SdffArchiveInputStream getting SDFF header ("
					+ sdffArchiveName + ")");

			// The first entry must be the SDFF header; its extra field holds the type/crc/size
			// string that SdffArchiveOutputStream.putFile writes.
			ZipEntry z = jarIn.getNextJarEntry();

			headerInfo = new SdffArchiveData(new String(z.getExtra()));

			if ((headerInfo.contentType == null)
					|| !headerInfo.contentType.equals("SDFF Header"))
			{
				DvUtils.writetoTrace("SdffArchiveInputStream:Did not find an sdff header");
				throw new IOException("Did not find an sdff header");
			}

			// Only the base name is kept, so any directory part of the entry name is dropped
			// before the comparison with the manifest.
			extractSdffHeaderName = new File(z.getName()).getName();

		}
		catch (Throwable t)
		{
			// Any failure here, including the IOException above, is rethrown as a RuntimeException
			// that carries only the original's text.
			t.printStackTrace();

			DvUtils.writetoTrace("SdffArchiveInputStream didn't get header for ("
					+ sdffArchiveName + ")" + " expected content type '"
					+ "SDFF Header" + "'" + " but found '"
					+ (headerInfo == null ? null : headerInfo.contentType) + "'");
			throw new RuntimeException(t.toString());
		}

		if (!extractSdffHeaderName.equals(sdffHeaderNameFromManifest))
		{
			DvUtils.writetoTrace("SdffArchiveInputStream - Sdff header name "
					+ extractSdffHeaderName + " differs from that in the manifest "
					+ sdffHeaderNameFromManifest);
			throw new RuntimeException("Corrupted Sdff Archive - invalid sdff header name");
		}

		try
		{
			DvUtils.writetoTrace("SdffArchiveInputStream getting original dump ("
					+ sdffArchiveName + ")");

			ZipEntry z = jarIn.getNextJarEntry();

			headerInfo = new SdffArchiveData(new String(z.getExtra()));

			if ((headerInfo.contentType == null)
					|| !headerInfo.contentType.equals("Original Dump"))
			{
				DvUtils.writetoTrace("SdffArchiveInputStream:Did not find the original dump");

				throw new IOException("Did not find the original dump");
			}
			extractOriginalDumpName = new File(z.getName()).getName();
		}
		catch (Throwable t)
		{

			t.printStackTrace();

			DvUtils.writetoTrace("SdffArchiveInputStream didn't get original dump for ("
					+ sdffArchiveName + ")" + " expected content type '"
					+ "Original Dump" + "'" + " but found '"
					+ headerInfo.contentType + "'");

			throw new RuntimeException(t.toString());
		}

		if (!extractOriginalDumpName.equals(originalDumpNameFromManifest))
		{
			DvUtils.writetoTrace("SdffArchiveInputStream - original dump name "
					+ extractOriginalDumpName + " differs from that in the manifest "
					+ originalDumpNameFromManifest);
			throw new RuntimeException("Corrupted Sdff Archive - invalid original dump name");
		}
		}
		catch (RuntimeException e)
		{
			this.close();
			throw e;
		}

		// close it and reopen so later methods will start at start of the jar file
		this.close();
		// Reopening returns to the first entry, because the validation above has already moved the
		// stream past the first two entries.
		jarIn = new JarInputStream(new FileInputStream(sdffArchiveName));
	}

	/**
	 * Extract the Sdff header, optionally the original dump, and the libraries
	 * if a library directory is set
	 * 
	 * @param extractOriginalDump
	 *            - whether to extract the original dump as well
	 * @throws IOException
	 *             Thrown when stream error occurs
	 */
	public void extractHeader(boolean extractOriginalDump) throws IOException
	{

		// can assume that the libs come last in the archive because that's the
		// way we write them

		// read Sdff header entry

		ZipEntry z = jarIn.getNextJarEntry();
		String extractFileName = new File(z.getName()).getName();
		SdffArchiveData headerInfo = new SdffArchiveData(new String(z.getExtra()));

		// The header is written under the name captured in the constructor, not under this entry's
		// name; its CRC comes from the manifest and its size from the entry's extra field.
		checkedExtractFile(extractSdffHeaderName, sdffHeaderCrc32FromManifest,
				headerInfo.size, DvUtils.getValue("SdffDir"));

		// if doing the original dump
		if (extractOriginalDump)
		{

			// Read only when requested. Otherwise the dump entry is left for the library loop,
			// which skips it because its type is not Library.
			ZipEntry v = jarIn.getNextJarEntry();
			extractFileName = new File(v.getName()).getName();
			headerInfo = new SdffArchiveData(new String(v.getExtra()));

			checkedExtractFile(extractOriginalDumpName,
					originalDumpCrc32FromManifest, headerInfo.size,
					DvUtils.getValue("DumpDir"));
		}

		// if doing the libs
		String extractLibDir = DvUtils.getValue("LibDir");
		// Without a LibDir value, no library entries are read.
		if (extractLibDir != null)
		{
			DvUtils.writetoTrace("SdffArchiveInputStream: Extracting libraries to "
					+ extractLibDir);

			for (;;)
			{
				z = jarIn.getNextJarEntry();
				if (z == null)
				{
					break;
				}
				headerInfo = new SdffArchiveData(new String(z.getExtra()));
				if (headerInfo.contentType.equals("Library"))
				{
					// Unlike the header and dump, the full entry name is kept, so a library stored
					// as libs/x lands in LibDir/libs/x. checkedExtractFile rejects any name that
					// resolves outside LibDir.
					extractFileName = z.getName();
					// Libraries are checked against their own entry CRC, because the manifest
					// records only the header and the dump.
					checkedExtractFile(extractFileName, headerInfo.crc,
							headerInfo.size, extractLibDir);
				}
			}
		}
	}

	/**
	 * 32768-byte chunks; the clock message reports BUFFER_SIZE*CLOCK_TICK, which is 327680 bytes,
	 * per tick.
	 */
	static int BUFFER_SIZE = 0x8000;

	static int CLOCK_TICK = 10;

	/**
	 * actually extract the file if it needs extracting
	 */
	private void checkedExtractFile(String extractFileName,
									long crc,
									long size,
									String directory) throws IOException
	{

		DvUtils.writetoTrace("SdffArchiveInputStream.checkedExtractFile  File is "
				+ extractFileName + " Extract directory is " + directory
				+ " expectedChecksum is " + crc + " (0x" + Long.toHexString(crc)
				+ ")" + " expectedSize is " + size);

		// The directory is chosen in this order: the given directory, then the WorkDir property,
		// otherwise the current directory, which is what new File("") gives as its absolute form.
		String fullFileName = extractFileName;
		File baseDirectory = new File("");

		if (directory != null)
		{
			fullFileName = directory + File.separator + extractFileName;
			baseDirectory = new File(directory);
		}
		else
		{ // check if we need to add a directory
			String workDir = DvUtils.getProperty("WorkDir");
			if (workDir != null)
			{
				fullFileName = workDir + File.separator + extractFileName;
				baseDirectory = new File(workDir);
			}
		}

		File entryFile = new File(fullFileName).getAbsoluteFile();

		if (!isWithinDirectory(baseDirectory.getAbsoluteFile(), entryFile))
		{
			DvUtils.writetoTrace("SdffArchiveInputStream.checkedExtractFile: "
					+ extractFileName + " resolves outside the extract directory "
					+ baseDirectory.getAbsolutePath());
			throw new IOException("Archive entry " + extractFileName
					+ " resolves outside the extract directory "
					+ baseDirectory.getAbsolutePath());
		}

		// A missing file is always extracted; if its parent directory cannot be created, a message
		// goes to stderr and the method returns without reading the entry.
		if (!entryFile.exists())
		{
			DvUtils.writetoTrace("Parent is " + entryFile.getParent());
			// does it exist?
			File entryDirectory = entryFile.getParentFile();
			if (!entryDirectory.exists())
			{ // parent doesn't exist
				if (!entryDirectory.mkdirs())
				{ // and can't be created ->
					System.err.println("Could not create directory path "
							+ fullFileName);
					return;
				}
			}

			// as it doesn't exist we must extract it
			doExtract(entryFile, crc, size);
		}
		else
		{ // file exists
			// If an existing file has the matching size and checksum, it is kept and its entry
			// data is not read; the next getNextJarEntry skips past that data.
			try
			{
				checkExtractedFile(entryFile, crc, size);

				// no error detected so the file already exists
				// both crc & size are as expected, so assume up to date
				DvUtils.writetoTrace(entryFile.getPath()
						+ " already exists with correct checksum"
						+ " and size - will not extract");
			}
			catch (RuntimeException r)
			{ // checksum and/or size not right -> file not up to date or wrong file!

				// A mismatch overwrites the file only when force is set; otherwise the
				// RuntimeException stops the whole extraction.
				if (DvUtils.isForce())
				{
					DvUtils.writetoTrace(entryFile.getPath()
							+ " already exists but with the wrong checksum"
							+ " or size - " + "as force is set,"
							+ " will extract over it");
					doExtract(entryFile, crc, size);
				}
				else
				{
					DvUtils.writetoTrace(entryFile.getPath()
							+ " already exists but with the wrong checksum"
							+ " or size - cannot extract without force option");
					throw new RuntimeException(entryFile.getPath()
							+ " already exists but with the wrong checksum"
							+ " or size - cannot extract without force option");
				}
			}
		}
	}

	/**
	 * Whether the target file lies beneath the base directory
	 */
	private static boolean isWithinDirectory(File base, File target) throws IOException
	{
		// Canonical paths resolve .. segments before the comparison. The trailing separator stops
		// a sibling prefix from matching: base /x/lib becomes /x/lib/, so /x/lib/a.so passes but
		// /x/libs/a.so does not.
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if (!basePath.endsWith(File.separator))
		{
			basePath = basePath + File.separator;
		}
		return targetPath.startsWith(basePath);
	}

	/**
	 * Do the actual extraction
	 */
	private void doExtract(File entryFile, long expectedChecksum, long expectedSize)
	{

		SDFFClock clock = new SDFFClock("Extracting " + entryFile.getPath()
				+ " (1 tick = " + (BUFFER_SIZE * CLOCK_TICK) + " bytes) ...",
				CLOCK_TICK);

		byte[] buffer = new byte[BUFFER_SIZE];
		int read;
		BufferedOutputStream fileOut = null;

		try
		{
			fileOut = new BufferedOutputStream(new FileOutputStream(entryFile),
					buffer.length);
		}
		catch (IOException i)
		{
			DvUtils.writetoTrace("SdffArchiveInputStream.doExtract: " + i);
			i.printStackTrace();
			clock.end();
			throw new RuntimeException(i.toString());
		}
		try
		{
			// The jar stream returns -1 at the end of the current entry, so only this entry's
			// bytes are copied.
			while ((read = jarIn.read(buffer, 0, buffer.length)) != -1)
			{
				fileOut.write(buffer, 0, read);
				clock.tick();
			}
		}
		catch (IOException i)
		{
			DvUtils.writetoTrace("SdffArchiveInputStream.doExtract: " + i);
			i.printStackTrace();
		}
		clock.end();
		try
		{
			// The stream is closed before verification so that all buffered bytes are in the file
			// that checkExtractedFile reads.
			fileOut.close();
		}
		catch (IOException i)
		{
			i.printStackTrace();
		}
		checkExtractedFile(entryFile, expectedChecksum, expectedSize);
	}

	/**
	 * Check the size and checksum
	 */
	private void checkExtractedFile(File entryFile, long expectedChecksum, long expectedSize)
	{
		long actualChecksum = 0;
		// Format 1 metadata has no size, so only a CRC from the single-argument FileCRC32 is
		// compared.
		if (newSdffFormatVersion == 1)
		{
			FileCRC32 theFileCRC32 = new FileCRC32(entryFile);
			actualChecksum = theFileCRC32.getValue();
		}
		else
		{
			// check expected size
			if (entryFile.length() != expectedSize)
			{
				DvUtils.writetoTrace("SdffArchiveInputStream.doExtract: "
						+ "Length for " + entryFile.getName() + " is "
						+ entryFile.length() + " but was expected to be "
						+ expectedSize);

				throw new RuntimeException("Truncated SDFF Archive"
						+ " - invalid size" + " for " + entryFile.getName());
			}

			// Uses the same Sdff.HOW_MUCH_TO_CHECKSUM argument that SdffArchiveOutputStream passes
			// when it records the CRC, so the two values are comparable.
			FileCRC32 theFileCRC32 = new FileCRC32(entryFile,
					Sdff.HOW_MUCH_TO_CHECKSUM);
			actualChecksum = theFileCRC32.getValue();

		}

		// checkedExtractFile catches these RuntimeExceptions to decide whether force allows an
		// overwrite.
		if (actualChecksum != expectedChecksum)
		{
			DvUtils.writetoTrace("SdffArchiveInputStream.doExtract: "
					+ "Checksum for " + entryFile.getName() + " is calculated as "
					+ actualChecksum + " but was expected to be " + expectedChecksum);

			throw new RuntimeException("Corrupt SDFF Archive"
					+ " - invalid checksum" + " for " + entryFile.getName());
		}
	}

	/**
	 * Close all streams associated with the file
	 */
	public void close()
	{
		try
		{
			// Called by the constructor on failure and before reopening, and by users; close
			// errors are only printed.
			jarIn.close();
		}
		catch (IOException i)
		{
			i.printStackTrace();
		}
	}

	/**
	 * Private class used to hold Sdff Archive meta-data
	 */
	private class SdffArchiveData
	{
		String contentType;

		long crc;

		long size;

		/**
		 * Constructs a new SdffArchiveData object
		 * 
		 * @param dataString
		 *            holds the meta-data
		 */
		SdffArchiveData(String dataString)
		{
			// Parses the extra field: "Library/12345/4096" gives type Library, crc 12345 and size
			// 4096. Format 1 strings have only two tokens, so size stays 0.
			StringTokenizer t = new StringTokenizer(dataString, "/");
			contentType = t.nextToken();
			crc = Long.parseLong(t.nextToken());
			if (newSdffFormatVersion == 1)
			{
				size = 0;
			}
			else
			{
				size = Long.parseLong(t.nextToken());
			}
		}
	}

	/**
	 * Changes the file name extractHeader writes for the header; the check against the manifest
	 * has already run in the constructor.
	 */
	public void setExtractSdffHeaderName(String extractSdffHeaderName)
	{
		this.extractSdffHeaderName = extractSdffHeaderName;
	}

	public String getExtractSdffHeaderName()
	{
		return extractSdffHeaderName;
	}

	public void setExtractOriginalDumpName(String extractOriginalDumpName)
	{
		this.extractOriginalDumpName = extractOriginalDumpName;
	}

	public String getExtractOriginalDumpName()
	{
		return extractOriginalDumpName;
	}

}
