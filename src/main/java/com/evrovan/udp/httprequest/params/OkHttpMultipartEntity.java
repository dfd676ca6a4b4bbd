/*
 * Declares a public class with no fields or methods.
 */
package com.evrovan.udp.httprequest.params;

public class OkHttpMultipartEntity{
	
}
