/*
 * Collects request parameters in two forms at once. Each text pair goes into a form-type multipart
 * builder and also into a string map, so the same parameters can become a POST body or, through
 * packTextParams, a GET query string. Files go only into the multipart body and set the flag that
 * hasFile reports. The setters replace the builder or the map outright, and addTextParams does
 * nothing once either has been set to null.
 */
package com.evrovan.udp.httprequest.params;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okio.BufferedSource;
import okio.Okio;

public class HttpRequestContentParams {
	private MultipartBody.Builder multipartEntity;
	private boolean hasFile = false;
	private HashMap<String, String> map;
	
	public HttpRequestContentParams(){
		// FORM makes the body multipart/form-data.
		this.multipartEntity = new MultipartBody.Builder().setType(MultipartBody.FORM);
		this.map = new HashMap<String, String>();
	}
	
	public boolean hasFile(){
		return this.hasFile;
	}
	
	public MultipartBody.Builder getMultipartEntity() {
		return multipartEntity;
	}

	public void setMultipartEntity(MultipartBody.Builder multipartEntity) {
		this.multipartEntity = multipartEntity;
	}

	public HashMap<String, String> getMap() {
		return map;
	}

	public void setMap(HashMap<String, String> map) {
		this.map = map;
	}
	
	/**
	 * Adds "?" as soon as the map is non-empty, then writes each pair whose value is neither null
	 * nor empty as key=value, joined by "&". Only values are URL-encoded, and the pairs come out
	 * in HashMap order. For example, {q:"a b"} on ".../s" gives ".../s?q=a+b". If every value is
	 * empty, the result ends in a bare "?".
	 */
	public String packTextParams(String url){
		String mUrl = url;
		if(map.isEmpty()){
			return mUrl;
		}else{
			mUrl += "?";
		}
		boolean isFirstParam = true;
		
		Set<String> keySet = map.keySet();
		Iterator<String> iterator = keySet.iterator();
		String key = "";
		String value = "";
		
		while(iterator.hasNext()){
			key = iterator.next();
			value = map.get(key);
			// The flag flips only after a pair has actually been written, so a skipped empty first
			// value does not cause a leading "&".
			if(isFirstParam){
				if(value != null && !value.equals("")){
					mUrl += key + "=" + URLEncoder.encode(value);
					isFirstParam = false;
				}
			}else{
				if(value != null && !value.equals("")){
					mUrl += "&" + key + "=" + URLEncoder.encode(value);
				}
			}
		}
		return mUrl;
	}
	
	/**
	 * A repeated key overwrites its map entry but adds a second multipart part. The key then
	 * appears twice in the body but only once in the query string.
	 */
	public void addTextParams(String key, String value){
		if(multipartEntity == null || map == null){
			return;
		}
		multipartEntity.addFormDataPart(key, value);
		map.put(key, value);
	}
	
	public void addFileParams(String key, File file){
		if(multipartEntity == null){
			return;
		}
		// The part's filename is the file's absolute path. The bytes are read now, so a file that is
		// still being appended to (the SDK's log) keeps the length that the request declares.
		MediaType type = MediaType.get("application/octet-stream");
		RequestBody body;
		try {
			// The whole file is read into memory in one call.
			BufferedSource source = Okio.buffer(Okio.source(file));
			try {
				body = RequestBody.create(type, source.readByteArray());
			} finally {
				source.close();
			}
		} catch (IOException e) {
			// unreadable now: the file itself is sent, and the send fails like any other
			body = RequestBody.create(type, file);
		}
		multipartEntity.addFormDataPart(key, file.getAbsolutePath(), body);
		hasFile = true;
	}
	
}
