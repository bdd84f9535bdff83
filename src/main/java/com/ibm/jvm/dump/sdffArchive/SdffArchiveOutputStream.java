package com.ibm.jvm.dump.sdffArchive;

import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.sdff.SDFFClock;
import com.ibm.jvm.dump.sdff.Sdff;
import com.ibm.jvm.util.FileCRC32;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

/**
 * Provides an output stream for an SDFF archive
 */
public class SdffArchiveOutputStream
{

	private JarOutputStream jarOut;

	/**
	 * Constructs an Sdff Archive object
	 */
	public SdffArchiveOutputStream(String sdffArchiveName,
								   File sdffHeaderFile,
								   File originalDumpFile)
	{

		// open a jar stream, set up the manifest and write it
		Manifest manifest = new Manifest();
		Attributes mainAttributes = manifest.getMainAttributes();

		mainAttributes.put(Attributes.Name.MANIFEST_VERSION, "1");

		mainAttributes.put(Attributes.Name.IMPLEMENTATION_VENDOR,
				"IBM JTC (Hursley Park, UK)");

		// Version 2 tells the reader to check size and to limit the CRC to
		// Sdff.HOW_MUCH_TO_CHECKSUM.
		mainAttributes.put(SdffArchive.FORMAT_VERSION, Integer.toString(2));

		// The reader compares only the base name of the entry against this value.
		mainAttributes.put(SdffArchive.SDFF_HEADER_NAME, sdffHeaderFile.getName());

		FileCRC32 theFileCRC32 = new FileCRC32(sdffHeaderFile,
				Sdff.HOW_MUCH_TO_CHECKSUM);
		mainAttributes.put(SdffArchive.SDFF_HEADER_CRC32, Long.toString(theFileCRC32.getValue()));

		mainAttributes.put(SdffArchive.ORIGINAL_DUMP_NAME, originalDumpFile.getName());

		theFileCRC32 = new FileCRC32(originalDumpFile, Sdff.HOW_MUCH_TO_CHECKSUM);
		mainAttributes.put(SdffArchive.ORIGINAL_DUMP_CRC32, Long.toString(theFileCRC32.getValue()));

		jarOut = null;
		try
		{
			// JarOutputStream writes the manifest immediately, so every attribute must be set
			// before this line.
			jarOut = new JarOutputStream(new FileOutputStream(sdffArchiveName),
					manifest);
		}
		catch (IOException i)
		{
			i.printStackTrace();
			throw new RuntimeException(i);
		}
	}

	static int PUT_BUFFER_SIZE = 0x8000;

	static int CLOCK_TICK = 10;

	/**
	 * Put a file in an SDFF Archive
	 * 
	 * @param fileToPut
	 *            java File object
	 * @param fileTag
	 *            content type of the Sdff Archive entry
	 */
	public void putFile(File fileToPut, String fileTag) throws IOException
	{
		// The reader requires the header first and the original dump second, with libraries after
		// them.
		putFile(fileToPut, fileTag, false);
	}

	/**
	 * Put a file in an SDFF Archive
	 * 
	 * @param fileToPut
	 *            java File object
	 * @param fileTag
	 *            content type of the Sdff Archive entry
	 * @param usePath
	 *            use the absolute file path as the entry name
	 */
	public void putFile(File fileToPut, String fileTag, boolean usePath)
			throws IOException
	{

		SDFFClock clock = null;
		// Files whose names end in "hdr" get a single message instead of a progress clock.
		if (!fileToPut.getName().endsWith("hdr"))
		{
			clock = new SDFFClock(
					"Dumping " + fileToPut.getName() + " (1 tick = "
							+ (PUT_BUFFER_SIZE * CLOCK_TICK) + " bytes) ...",
					CLOCK_TICK);
		}
		else
		{
			System.out.println("Dumping " + fileToPut.getName());
		}
		InputStream in = null;
		String entryName;
		String separatorChar = "";
		String absPath;
		if (usePath)
		{
			absPath = fileToPut.getAbsolutePath();
			entryName = absPath;
		}
		else
		{
			entryName = fileToPut.getName();
			// Without usePath, "lib.so" becomes "libs/lib.so". With usePath, an absolute path that
			// starts with the separator, such as "/a/lib.so", becomes "libs/a/lib.so".
			separatorChar = "/";
		}

		// if it is a library we want to put it in a libs directory
		if (fileTag.equals("Library"))
		{
			// The reader recognises libraries by the tag in the extra field, not by this prefix.
			entryName = "libs" + separatorChar + entryName;
		}

		// make a jar entry for it
		ZipEntry entry = new JarEntry(entryName);

		entry.setTime(fileToPut.lastModified());

		// CRC and size are taken before copying. A file that changes during the copy will fail
		// verification on extraction.
		FileCRC32 theFileCRC32 = new FileCRC32(fileToPut, Sdff.HOW_MUCH_TO_CHECKSUM);
		long valCrc32 = theFileCRC32.getValue();

		// store the type of data, crc and size in the entry
		// saved in the extra field
		entry.setExtra((fileTag + "/" + Long.toString(valCrc32) + "/" + Long.toString(fileToPut.length())).getBytes());

		DvUtils.writetoTrace("Saving " + fileToPut.getName() + " as " + fileTag + " crc "
				+ valCrc32 + " (0x" + Long.toHexString(valCrc32) + ")"
				+ " size " + fileToPut.length());

		// put the entry into the jar file
		try
		{
			jarOut.putNextEntry(entry);
		}
		catch (IOException i)
		{
			i.printStackTrace();
			throw i;
		}

		byte[] buffer = new byte[PUT_BUFFER_SIZE];
		int read;
		// read through 'file' and write out to jar file
		try
		{
			in = new BufferedInputStream(new FileInputStream(fileToPut),
					buffer.length);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			throw e;
		}
		try
		{
			while ((read = in.read(buffer, 0, buffer.length)) != -1)
			{
				jarOut.write(buffer, 0, read);
				if (clock != null)
				{
					clock.tick();
				}
			}
		}
		catch (IOException i)
		{
			i.printStackTrace();
			in.close();
			throw i;
		}
		try
		{
			in.close();
		}
		catch (IOException i)
		{
			i.printStackTrace();
		}

		if (clock != null)
		{
			clock.end();
		}

	}

	/**
	 * Close the resource
	 */

	public void close()
	{
		try
		{
			// The archive is incomplete until the jar stream is closed.
			jarOut.close();
		}
		catch (IOException i)
		{
			i.printStackTrace();
			throw new RuntimeException(i);
		}
	}

}
