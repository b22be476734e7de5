/*
 * Base for one image in a comparison, keeping where the image comes from, how that source is
 * encoded and what kind of image it is. Subclasses fill these fields through their constructors or
 * Parcel readers.
 */
package com.lorritor.component;

import com.lorritor.module.CompareBean;

/**
 * 人脸比对业务基类
 */
public abstract class CompareItem {
	String source;
	String sourceType;
	String imgType;
	public CompareBean.ComparePhoto comparePhoto;

 	/**
	 * 请在CompareItemFactory中获取实例。
	 *
	 * @param source
	 * @param sourceType
	 * @param imgType
	 */
	public CompareItem(String source, String sourceType, String imgType) {
		this.source = source;
		this.sourceType = sourceType;
		this.imgType = imgType;
	}

	public CompareItem() {
	}

	public String getImgType() {
		return imgType;
	}

	public String getSource() {
		return source;
	}

	public String getSourceType() {
		return sourceType;
	}

	public void setImgType(String imgType) {
		this.imgType = imgType;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}

	public abstract String getValue();

	/**
	 * Builds a new ComparePhoto on every call, copying sourceType, source and imgType into
	 * img_file_source, img_file and img_file_type. It also keeps the photo in the public field, so
	 * toString shows it only after this has been called.
	 */
	public CompareBean.ComparePhoto getComparePhoto() {
		comparePhoto = new CompareBean.ComparePhoto();
		comparePhoto.img_file_source = sourceType;
		comparePhoto.img_file = source;
		comparePhoto.img_file_type = imgType;
		return comparePhoto;
 	}

	@Override
	public String toString() {
		return "CompareItem{" +
				"source='" + source + '\'' +
				", sourceType='" + sourceType + '\'' +
				", imgType='" + imgType + '\'' +
				", comparePhoto=" + comparePhoto +
				'}';
	}
}
