/*
 * Keeps a stored refresh configuration in a directory entry and builds a snapshot of class,
 * profile and access data from security commands. The constructor reads the entry named by
 * ivPersistentConfiguration into ivRefreshData, or creates and writes defaults if the read fails.
 * setRACFActive and setRACFClassData change that data and write it back at once. setClassData adds
 * rows to the class table, so setRACFClassData must run first to create ivClassTable. Each command
 * is built by ivCommandBuilder and run through ivResourceAccess, which fills the shared
 * ivCommandOutput that is read right afterwards. Every "class profile" key recorded during
 * setClassData is later matched by isObjectRefreshable.
 */
package com.ibm.irr.bind;

import com.ibm.cim.common.CimDirectoryData;
import com.ibm.cim.common.CimException;
import com.ibm.cim.common.CimTable;
import com.ibm.cim.directory.CimDirectoryAccess;
import com.ibm.cim.util.CimExtendedTrace;
import com.ibm.cim.util.CimTrace;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

 class RACFPrimeData
{	private static String ivCopyright =
 "\n"+
 "Licensed Materials - Property of Acme Systems\n"+
 "5694-A01\n"+
 "(C) Copyright Acme Systems 2000. All Rights Reserved\n"+
 "US Government Users Restricted Rights - Use, duplication, or\n"+
 "disclosure restricted by GSA ADP Schedule Contract with Acme\n"+
 "Systems.\n";

	private static String CLASS = "RACFPrimeData";
	
	/**
	 * Directory name under which ivRefreshData is read and written; every write in this class goes
	 * to this one entry.
	 */
	private String              ivPersistentConfiguration;
	private CimDirectoryAccess  ivLDAPAccess;
	/**
	 * Holds three keys: "activeRACF", "systemProfileSharing" and "classList".
	 */
	private CimDirectoryData 	ivRefreshData;    
	/**
	 * Null until setRACFClassData runs; setClassData appends one row per class to it.
	 */
	private CimTable            ivClassTable;
	/**
	 * Keys of the form class name, one space, profile name; this class only ever appends to it.
	 */
	private Vector              ivAffectedObjects;			
	
	private static String[] ivClasses = {"FACILITY", "LOGSTRM"};
	/**
	 * Fixed profile list that getProfileList returns for FACILITY in place of a command query.
	 */
	private static String[] ivFacilityClasses = {"MVSADMIN.XCF.ARM",
							  					 "MVSADMIN.XCF.CFRM",
											  	 "MVSADMIN.XCF.SFM",
											  	 "MVSADMIN.LOGR"};
	private static String[] ivSharingTableColumns = {"systemProfileGroup",
													 "systemProfiles"};

	/**
	 * Column order that the Object arrays built in setClassData must follow; each cell holding a
	 * list stores a nested CimTable.
	 */
	private static String[] ivClassTableColumns   = {"className",
													 "classActive",
													 "profileList"};
	private static String[] ivProfileTableColumns = {"profileName",
													 "uacc",
													 "accessList"};
	private static String[] ivAccessTableColumns  = {"user",
													 "access"};
	private RACFCommandBuilder  ivCommandBuilder;
	private RACFResourceAccess  ivResourceAccess;
	/**
	 * One output object shared by every command; each issueCommand call overwrites it, so its
	 * fields must be read before the next command.
	 */
	private RACFCommandOutput	ivCommandOutput;

	private static CimExtendedTrace cvTrace = RACFResourceController.getExtendedTrace();

	public RACFPrimeData(CimDirectoryAccess ldapAccess,
						 String persistentConfiguration,
						 RACFCommandBuilder commandBuilder,
						 RACFResourceAccess resourceAccess,
						 RACFCommandOutput commandOutput) throws CimException
	{	String id = "RACFPrimeData()";
		// Trace calls are guarded by the static level flag, so the message strings are only built
		// when tracing is on.
		if (CimExtendedTrace.cvTrcLvl)
			cvTrace.externalCall("Persistent configuration: "+persistentConfiguration, true, CLASS, id);
		ivLDAPAccess = ldapAccess;
		ivPersistentConfiguration = persistentConfiguration;
		ivCommandBuilder = commandBuilder;
		ivResourceAccess = resourceAccess;
		ivCommandOutput = commandOutput;
		ivAffectedObjects = new Vector();
		ivRefreshData = new CimDirectoryData();
		// No stored configuration yet: create and persist the defaults
		if (false == ivRefreshData.readFromDirectory(ivLDAPAccess,
													 ivPersistentConfiguration))
		{	ivRefreshData.setBoolean("activeRACF", false);
			// The default sharing table has its columns but no rows.
			CimTable table = new CimTable(ivSharingTableColumns);
			table.setName("systemProfileSharing");
			ivRefreshData.setTable("systemProfileSharing", table);
			// Writing the defaults at once lets the next construction find the entry and skip this
			// branch.
			ivRefreshData.writeToDirectory(ivLDAPAccess,
										   ivPersistentConfiguration);
		}
		if (CimExtendedTrace.cvTrcLvl)
			cvTrace.externalCall(null,false,CLASS,id);
	}
	public String getSharedDatabaseID(String profileDN) throws CimException
	{	String id = "getSharedDatabaseID()";
		if (CimExtendedTrace.cvTrcLvl)
			cvTrace.externalCall("Driving system profile DN: "+profileDN,
								 true, CLASS, id);
		String drivingObject = profileDN;
		// The result is the constant DEFAULT_PROFILEGROUP for any profileDN; the argument only
		// appears in the trace.
		String result = "DEFAULT_PROFILEGROUP";
		if (CimExtendedTrace.cvTrcLvl)
		  cvTrace.externalCall("System profile set: "+result,
							   false, CLASS, id);
		return result;
	}
	public boolean getRACFActive() throws CimException
	{	String id = "getRACFActive()";
		if (CimExtendedTrace.cvTrcLvl)
			cvTrace.externalCall(null,true,CLASS,id);
		// Returns the value held in memory from the last read or set; the directory is not read
		// again.
		boolean result = ivRefreshData.getBoolean("activeRACF");
		if (CimExtendedTrace.cvTrcLvl)
			cvTrace.externalCall("Result: "+result,false,CLASS,id);
		return result;
	}
	public void setRACFActive(boolean active) throws CimException
	{	String id = "setRACFActive()";
		if (CimExtendedTrace.cvTrcLvl)
			cvTrace.externalCall("Active RACF :"+active,true,CLASS,id);
		// The new flag is persisted at once, so a later constructor reads it back.
		ivRefreshData.setBoolean("activeRACF", active);
		ivRefreshData.writeToDirectory(ivLDAPAccess,
									   ivPersistentConfiguration);
		if (CimExtendedTrace.cvTrcLvl)
			cvTrace.externalCall(null,false,CLASS,id);
	}
	public void setRACFClassData() throws CimException,
										  RACFInconsistentOutput,
										  RACFInternalError
	{	String id = "setRACFClassData()";
		if (CimExtendedTrace.cvTrcLvl)
			cvTrace.externalCall(null,true,CLASS,id);
		// Replaces any earlier class table, dropping its rows; the empty table is written before
		// any rows exist.
		ivClassTable = new CimTable(ivClassTableColumns);
		ivClassTable.setName("classList");
		ivRefreshData.setTable("classList", ivClassTable);
		ivRefreshData.writeToDirectory(ivLDAPAccess, ivPersistentConfiguration);
		if (CimExtendedTrace.cvTrcLvl)
			cvTrace.externalCall(null,false,CLASS,id);
	}
	private void setClassData (String className) throws CimException,
														RACFInconsistentOutput,
														RACFInternalError
	{	String id = "setClassData()";
		if (CimExtendedTrace.cvTrcLvl)
			cvTrace.externalCall("Class name :"+className,true,CLASS,id);
		if (CimExtendedTrace.cvTrcLvl)
			cvTrace.information("Retrieving refresh data class "+className,CLASS,id);
		// The class status read next comes from the output that this command just filled in.
		String racfCommand = ivCommandBuilder.specialOperation (
							 "REFRESH RACLIST("+className+")");
		ivResourceAccess.issueCommand(racfCommand, ivCommandOutput);
		boolean classStatus = ivCommandOutput.isClassActive();
		if (CimExtendedTrace.cvTrcLvl)
			cvTrace.information("... class active: "+classStatus,CLASS,id);
		Object[] classRow = new Object[3];
		classRow[0] = className;
		// Table cells are Objects, so the flag is wrapped.
		classRow[1] = new Boolean(classStatus);
		CimTable profileTable = new CimTable(ivProfileTableColumns);
		profileTable.setName("profileList");
		Enumeration profileEnum = getProfileList(className).elements();
		while (profileEnum.hasMoreElements())
		{	Object[] profileRow = new Object[3];
			String profileName = (String)profileEnum.nextElement();
			if (CimExtendedTrace.cvTrcLvl)
				cvTrace.information("... profile name: "+profileName,CLASS,id);
			// The key format matches the partOne+" "+partTwo key built in isObjectRefreshable.
			ivAffectedObjects.addElement(className+" "+profileName);
			profileRow[0] = profileName;
			// First element is the UACC, the rest are "user access" pairs
			Enumeration accessEnum = getAccessList(className, profileName).
									 elements();
			String uacc = (String)accessEnum.nextElement();
			if (CimExtendedTrace.cvTrcLvl)
				cvTrace.information("...... UACC: "+uacc,CLASS,id);
			profileRow[1] = uacc;
			CimTable accessTable = new CimTable(ivAccessTableColumns);
			accessTable.setName("accessList");
			while (accessEnum.hasMoreElements())
			{	Object[] accessRow = new Object[2];
				// Splits on whitespace; an entry such as "USER1 READ" gives user USER1 and access
				// READ, any extra tokens are ignored, and fewer than two tokens throws
				// NoSuchElementException.
				StringTokenizer tokenizer = new StringTokenizer(
											(String)accessEnum.nextElement());
				String user = tokenizer.nextToken();
				String access = tokenizer.nextToken();
				if (CimExtendedTrace.cvTrcLvl)
					cvTrace.information("...... access list (user):   "+user,CLASS,id);
				if (CimExtendedTrace.cvTrcLvl)
					cvTrace.information("...... access list (access): "+access,CLASS,id);
				accessRow[0] = user;
				accessRow[1] = access;
				accessTable.addRow(accessRow);
			}
			profileRow[2] = accessTable;
			profileTable.addRow(profileRow);
		}
		classRow[2] = profileTable;
		// For FACILITY this row holds four profile rows, one for each entry of ivFacilityClasses.
		ivClassTable.addRow(classRow);
		if (CimExtendedTrace.cvTrcLvl)
			cvTrace.information("Refresh data complete for class "+className,CLASS,id);
		if (CimExtendedTrace.cvTrcLvl)
			cvTrace.externalCall(null,false,CLASS,id);
	}
	public boolean isObjectRefreshable (String objectType,
										String partOne,
										String partTwo,
										String partThree)
	{	String id = "isObjectAffected()";
		if (CimExtendedTrace.cvTrcLvl)
			cvTrace.internalCall("Object type :"+objectType+
								 CimTrace.getIndentString()+
								 "Object part I :"+partOne+
								 CimTrace.getIndentString()+
								 "Object part II :"+partTwo+
								 CimTrace.getIndentString()+
								 "Object part III :"+partThree,
								 true, CLASS, id);
		boolean result = false;
		String affectedObject = "";
		// Only RESOURCE builds a key; for any other type the empty string is compared, and it can
		// never equal a stored key because every stored key contains a space.
		if (objectType.equals("RESOURCE"))
			affectedObject = partOne+" "+partTwo;
		Enumeration enume = ivAffectedObjects.elements();
		// Linear scan that keeps going after a match; for example RESOURCE, FACILITY,
		// MVSADMIN.LOGR gives true once setClassData("FACILITY") has run.
		while (enume.hasMoreElements())
			if (affectedObject.equals((String)enume.nextElement()))
				result = true;
		if (CimExtendedTrace.cvTrcLvl)
			cvTrace.externalCall("Result: "+result,false,CLASS,id);
		return result;
	}
	private Vector getProfileList (String className) throws RACFInconsistentOutput,
															RACFInternalError
	{	String id = "getProfileList()";
		if (CimExtendedTrace.cvTrcLvl)
			cvTrace.internalCall("Class :"+className,true,CLASS,id);
		Vector result = new Vector();
		// For any other class a "*" existence check is issued instead; its text lands in
		// ivCommandOutput and no element is added to result.
		if (className.equals("FACILITY"))
		{	for (int i = 0; i < ivFacilityClasses.length; i++)
				result.addElement(ivFacilityClasses[i]);
		}
		else
		{	String racfCommand = ivCommandBuilder.checkResourceExistence
								 (className, "*");
			ivResourceAccess.issueCommand(racfCommand, ivCommandOutput);
		}
		if (CimExtendedTrace.cvTrcLvl)
			cvTrace.internalCall(null,false,CLASS,id);
		return result;
	}
	private Vector getAccessList (String className, String profileName)
	throws RACFInconsistentOutput, RACFInternalError
	{	String id = "getAccessList()";
		if (CimExtendedTrace.cvTrcLvl)
			cvTrace.internalCall("Class: "+className+
								 CimTrace.getIndentString()+
								 "Profile: "+profileName,
								 true,CLASS,id);
		Vector result = new Vector();
		// Failures from issueCommand that are severe enough to throw propagate to the caller as
		// RACFInternalError.
		String racfCommand = ivCommandBuilder.checkAccessExistence
							 (className,profileName);
		ivResourceAccess.issueCommand(racfCommand, ivCommandOutput);
		if (CimExtendedTrace.cvTrcLvl)
			cvTrace.internalCall(null,false,CLASS,id);
		return result;
	}
}
