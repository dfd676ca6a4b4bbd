/*
 * Holds device properties as strings and writes them by hand into one flat JSON object, quoting
 * every value. toJson rebuilds the StringBuilder on each call and always emits all eleven keys in
 * a fixed order, so the output shape does not depend on which setters were called. ReportInfo
 * nests this output as its device object.
 */
package com.evrovan.udp.push.packet;

import com.evrovan.udp.push.util.Utils;

/**
 * @Brief 注册时设备信息
 */
public class DeviceInfo {

	protected final String QUOT = "\"";
	protected StringBuilder sb = new StringBuilder("");

	/**
	 * Every field starts as null and is written as the quoted text null if it is never set.
	 */
	private String BRAND;// 品牌
	private String MANUFACTURER;// 制造厂商
	private String MODEL;// 手机型号
	private String PRODUCT;// 产品名称
	private String SDK;// sdk版本
	private String RELEASE;// android版本

	private String AVAIL_MEMORY;//可用RAM
	private String TATOL_MEMORY;//RAM总量

	private String IS_ROOT;//是否Root
	private String ENCRYPT_TYPE;//加密类型
	private String SOME_APP;//一些应用的安装状况

	public String getBRAND() {
		return BRAND;
	}

	public void setBRAND(String bRAND) {
		BRAND = bRAND;
	}

	public String getMANUFACTURER() {
		return MANUFACTURER;
	}

	public void setMANUFACTURER(String mANUFACTURER) {
		MANUFACTURER = mANUFACTURER;
	}

	public String getMODEL() {
		return MODEL;
	}

	public void setMODEL(String mODEL) {
		MODEL = mODEL;
	}

	public String getPRODUCT() {
		return PRODUCT;
	}

	public void setPRODUCT(String pRODUCT) {
		PRODUCT = pRODUCT;
	}

	public String getSDK() {
		return SDK;
	}

	public void setSDK(String sDK) {
		SDK = sDK;
	}

	public String getRELEASE() {
		return RELEASE;
	}

	public void setRELEASE(String rELEASE) {
		RELEASE = rELEASE;
	}

	public String getAVAIL_MEMORY() {
		return AVAIL_MEMORY;
	}

	public void setAVAIL_MEMORY(String aVAIL_MEMORY) {
		AVAIL_MEMORY = aVAIL_MEMORY;
	}

	public String getTATOL_MEMORY() {
		return TATOL_MEMORY;
	}

	public void setTATOL_MEMORY(String tATOL_MEMORY) {
		TATOL_MEMORY = tATOL_MEMORY;
	}
	
	public String getIS_ROOT() {
		return IS_ROOT;
	}

	public void setIS_ROOT(String iS_ROOT) {
		IS_ROOT = iS_ROOT;
	}

	public String getENCRYPT_TYPE() {
		return ENCRYPT_TYPE;
	}

	public void setENCRYPT_TYPE(String ENCRYPT_TYPE) {
		this.ENCRYPT_TYPE = ENCRYPT_TYPE;
	}

	public String getSOME_APP() {
		return SOME_APP;
	}

	public void setSOME_APP(String sOME_APP) {
		SOME_APP = sOME_APP;
	}

	/**
	 * The commas placed between builder calls stay correct only because every name is a non-empty
	 * literal, so builder always appends and no key is skipped.
	 */
	public String toJson() {
		sb = new StringBuilder("");
		sb.append("{");
		builder("BRAND", getBRAND());
		sb.append(",");
		builder("MANUFACTURER", getMANUFACTURER());
		sb.append(",");
		builder("MODEL",getMODEL());
		sb.append(",");
		builder("PRODUCT",getPRODUCT());
		sb.append(",");
		builder("SDK",getSDK());
		sb.append(",");
		// The RELEASE field is written under the key VERSION.RELEASE, not RELEASE.
		builder("VERSION.RELEASE",getRELEASE());
		sb.append(",");
		builder("AVAIL_MEMORY",getAVAIL_MEMORY());
		sb.append(",");
		builder("TATOL_MEMORY",getTATOL_MEMORY());
		sb.append(",");
		builder("IS_ROOT",getIS_ROOT());
		sb.append(",");
		builder("ENCRYPT_TYPE",getENCRYPT_TYPE());
		sb.append(",");
		builder("SOME_APP",getSOME_APP());

		sb.append("}");
		return sb.toString();
	}
	
	/**
	 * Values are copied verbatim between quotes, so a value that is itself JSON text ends up as a
	 * string, not a nested object.
	 */
	protected void builder(String name, String value) {
		if (!Utils.isEmpty(name)) {
			sb.append(QUOT).append(name).append(QUOT).append(":").append(QUOT)
					.append(value).append(QUOT);
		}
	}
}
