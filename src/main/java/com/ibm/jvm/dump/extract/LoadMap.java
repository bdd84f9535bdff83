/*
 * Holds one loaded module's path, load address and size, keeping the path as default-charset bytes
 * that getPathName decodes back.
 */
package com.ibm.jvm.dump.extract;

/**
 * Wrapper class to hold a load map
 *
 */
public class LoadMap {
	long loadAddress;
	long size;
	byte[] pathname, symbolMap;
	
	public LoadMap() {
		
	}
	
	public LoadMap(String pathName, long loadAddress, long size) {
		this.pathname = pathName.getBytes();
		this.loadAddress = loadAddress;
		this.size = size;
	}
	
	public String getPathName() {
		return new String(this.pathname);
	}
}
