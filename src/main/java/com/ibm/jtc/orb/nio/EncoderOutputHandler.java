package com.ibm.jtc.orb.nio;

import com.ibm.CORBA.nio.Sink;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.iiop.DataValueWriter;
import com.ibm.rmi.iiop.EncoderOutputStream;
import com.ibm.rmi.util.PartnerVersionUtil;

import org.omg.CORBA.ORB;

public class EncoderOutputHandler extends EncoderOutputStream {

	private final static String CLASS = EncoderOutputHandler.class.getName();

	/**
	 * Each constructor passes a null writer to the superclass and then installs a CDR writer, so
	 * writing always starts in CDR.
	 */
	public EncoderOutputHandler(Sink sink) {
		super((DataValueWriter) null);
		writer = new CDROutputHandler(sink, this);
	}

	public EncoderOutputHandler(ORB orb, Sink sink) {
		this(orb, sink, false);
	}

	public EncoderOutputHandler(ORB orb, Sink sink, boolean bigEndian) {
		this(orb, sink, bigEndian, 0);
	}

	public EncoderOutputHandler(ORB orb, Sink sink, byte major, byte minor) {
		super((DataValueWriter) null);
		writer = new CDROutputHandler(orb, sink, major, minor, this);
	}

	public EncoderOutputHandler(ORB orb, Sink sink, boolean bigEndian, int size) {
		super((DataValueWriter) null);
		writer = new CDROutputHandler(orb, sink, bigEndian, size, this);
	}

	public EncoderOutputHandler(ORB orb, Sink sink, int size, int flags) {
		super((DataValueWriter) null);
		writer = new CDROutputHandler(orb, sink, size, flags, this);
	}

	/**
	 * Switches the writer to IDR if both the ORB and the partner support schema use.
	 */
	@Override
	public void switchIfSchemaEnabled(short partnerExtended) {
		String methodName = "SwitchIfSchemaEnabled";

		if (Trc.enabled())
			Trc.begin(Trc.FINEST, CLASS, methodName + ":90" + partnerExtended);

		// If IDROutputHandler is not set previously and if the ORB in
		// use is an instance of RMI ORB
		if (!(writer instanceof IDROutputHandler)
				&& orb() instanceof com.ibm.rmi.corba.ORB) {
			boolean partnerUseSchema = false;
			boolean useSchemaForThisStream = false;

			boolean useSchemaEnabled = ((com.ibm.rmi.corba.ORB) orb())
					.isSchemaEnabled();

			// 0 and -1 mean the partner tests do not apply, so CDR is kept.
			if (partnerExtended != 0 && partnerExtended != -1) {
				// If the ORB property is enabled and tests are applicable,
				// based on the partner values,
				// set the useSchemaForStream to true else set it to false.
				if (useSchemaEnabled) {
					partnerUseSchema = PartnerVersionUtil.isUseSchemaEnabled(partnerExtended);
				}
			}

			if (partnerUseSchema) {
				writer = new IDROutputHandler((CDROutputHandler) writer, this);
				useSchemaForThisStream = partnerUseSchema;

				if (Trc.enabled()) {
					Trc.info(Trc.FINEST,
							"switching the writer to IDR",
							CLASS, 
							methodName + "109");
				}
			}
			
			// False whenever the writer stays CDR.
			this.useSchemaForStream = useSchemaForThisStream;
		}
	}

	@Override
	public void setGIOPVersions(byte major, byte minor, short partnerMajor, short partnerMinor,
							    short partnerExtended, byte streamFormatVersion) {
		// The seven-argument overload repeats this check, which does nothing once the writer is
		// IDR. The other side is never constrained on this path.
		switchIfSchemaEnabled(partnerExtended);

		setGIOPVersions(major, minor, partnerMajor, partnerMinor, partnerExtended, streamFormatVersion, false	);
	}
	
	/**
	 * Switches the writer if needed and sets the GIOP versions on it.
	 */
	@Override
	public void setGIOPVersions(byte major, byte minor, short partnerMajor, 
								short partnerMinor, short partnerExtended, 
			   					byte streamFormatVersion, boolean otherSideConstrained) {

		// Switch before forwarding so the versions reach the writer that will encode.
		switchIfSchemaEnabled(partnerExtended);
		
		writer.setGIOPVersions(major, minor, partnerMajor, partnerMinor, partnerExtended, streamFormatVersion, otherSideConstrained);
	}	

	/** Records where the body starts, for a writer of this stream in this package. */
	void bodyStarts() {
		recordBodyPosition();
	}

	public BufferHandler getBufferHandler() {
		return writer.getBufferHandler();
	}

}
