/*
 * Declares four native methods that return strings and are implemented outside Java through JNI.
 */
package com.obvivik.jni;

public class KzjJni {
	
	public native String geta();
	
	public native String getb();
	
	public native String getc();
	
	public native String getd();

}
