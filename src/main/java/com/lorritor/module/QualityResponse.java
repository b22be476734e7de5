/*
 * Adds eight image-quality indicators and a photo string to the status fields inherited from
 * BaseResponse. Each value is a private string reached only through its getter and setter. Nothing
 * here parses the indicators or combines them into a verdict, so callers must read and interpret
 * each string themselves. toString prints every field with the inherited errorcode, message,
 * success and session_id.
 */
package com.lorritor.module;

public class QualityResponse extends BaseResponse {
	public String getBlurry() {
		return blurry;
	}

	public String getDim_light() {
		return dim_light;
	}

	public String getHigh_light() {
		return high_light;
	}

	public String getIdcard_photo() {
		return idcard_photo;
	}

	public String getIncomplete() {
		return incomplete;
	}

	public String getNormal() {
		return normal;
	}

	public String getOccluded() {
		return occluded;
	}

	public String getSide() {
		return side;
	}

	public void setBlurry(String blurry) {
		this.blurry = blurry;
	}

	public void setDim_light(String dim_light) {
		this.dim_light = dim_light;
	}

	public void setHigh_light(String high_light) {
		this.high_light = high_light;
	}

	public void setIdcard_photo(String idcard_photo) {
		this.idcard_photo = idcard_photo;
	}

	public void setIncomplete(String incomplete) {
		this.incomplete = incomplete;
	}

	public void setNormal(String normal) {
		this.normal = normal;
	}

	public void setOccluded(String occluded) {
		this.occluded = occluded;
	}

	public void setSide(String side) {
		this.side = side;
	}

	/**
	 * Every quality indicator is kept as the raw string that was set, never as a boolean or
	 * number; an unset one stays null.
	 */
	private String high_light;
	private String normal;
	private String incomplete;
	private String dim_light;
	private String side;
	private String occluded;
	private String idcard_photo;
	private String blurry;
	@Override
	public String toString() {
		// The output is labelled IDCardQualityResponse rather than with the class name, so log
		// searches must use that label.
		return "IDCardQualityResponse{" +
				"high_light='" + high_light + '\'' +
				", normal='" + normal + '\'' +
				", incomplete='" + incomplete + '\'' +
				", dim_light='" + dim_light + '\'' +
				", side='" + side + '\'' +
				", occluded='" + occluded + '\'' +
				", idcard_photo='" + idcard_photo + '\'' +
				", blurry='" + blurry + '\'' +
				", errorcode='" + errorcode + '\'' +
				", message='" + message + '\'' +
				", success='" + success + '\'' +
				", session_id='" + session_id + '\'' +
				'}';
	}
}
