/*
 * Holds the two images to compare and a notify URL for the face-comparison node with op code 3.
 * The setters return this so that calls can be chained.
 */
package com.lorritor.component;

/**
 * 人脸比对业务节点
 */
public class CompareComponent extends AuthComponent {
	CompareItem compareItemA;
	CompareItem compareItemB;
	String notifyUrl;

	@Override
	public boolean usable() {
		return true;
	}

	@Override
	public int getAuthOp() {
		return 3;
	}

	@Override
	public String getNotifyUrl() {
		return notifyUrl;
	}


	public CompareItem getCompareItemA() {
		return compareItemA;
	}

	public CompareItem getCompareItemB() {
		return compareItemB;
	}


	public CompareComponent setCompareItemA(CompareItem compareItemA) {
		this.compareItemA = compareItemA;
		return this;
	}

	public CompareComponent setCompareItemB(CompareItem compareItemB) {
		this.compareItemB = compareItemB;
		return this;
	}

	public CompareComponent setNotifyUrl(String notifyUrl) {
		this.notifyUrl = notifyUrl;
		return this;
	}

	/**
	 * Only changes the image type of item B, setting it to "3" when the flag is true, so item B
	 * must already be set. A false flag leaves both items as they are.
	 */
	public CompareComponent isGrid(boolean isGrid) {
		if (isGrid) {
			compareItemB.setImgType("3");
		}
		return this;
	}

}
