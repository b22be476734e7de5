/*
 * Carries the same two comparison items and notify URL as CompareComponent but reports op code 8,
 * so code that reads getAuthOp can tell the two apart. The setters return this for chaining, and
 * there is no grid option here.
 */
package com.lorritor.component;

/**
 * 人脸比对业务节点
 */
public class CompareFaceComponent extends AuthComponent {
	CompareItem compareItemA;
	CompareItem compareItemB;
	String notifyUrl;

	@Override
	public boolean usable() {
		return true;
	}

	@Override
	public int getAuthOp() {
		return 8;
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


	public CompareFaceComponent setCompareItemA(CompareItem compareItemA) {
		this.compareItemA = compareItemA;
		return this;
	}

	public CompareFaceComponent setCompareItemB(CompareItem compareItemB) {
		this.compareItemB = compareItemB;
		return this;
	}

	public CompareFaceComponent setNotifyUrl(String notifyUrl) {
		this.notifyUrl = notifyUrl;
		return this;
	}
}
