package com.lorritor.component;

/**
 * 业务抽象接口
 */
 public abstract class AuthComponent {
	/**
	 * Link to the following node; null marks the end of the chain.
	 */
	public AuthComponent mAuthComponent;
	boolean isFirst = true;

	boolean isOpenVibrate = true;//是否开启震动,默认开启
	boolean isOpenFlashlight = true;//是否开启闪光灯,默认开启
	boolean isOpenLocalAlbum = false;//是否开启本地相册,默认关闭
	boolean isSingleFront = false;//是否使用单一摄像头,默认关闭
	/**
	 * 判断本纬度是否用来指定业务流程
	 * @return
	 */
	public abstract boolean usable();

	/**
	 * 业务纬度，判断当前为什么业务
	 * @return
	 */
	public abstract int getAuthOp();

	/**
	 * 拿到通知url，需要重载才会又值
	 * @return
	 */
	public abstract String getNotifyUrl();

	/**
	 * 是否为起始节点
	 * @return
	 */
	public boolean isFirs() {
		return isFirst;
	}

	/**
	 * 下一个节点
	 * @return
	 */
	public AuthComponent next() {
		return mAuthComponent;
	}

	/**
	 * 设置下个节点属性
	 * @param mAuthComponent
	 */
	public void setNext(AuthComponent mAuthComponent) {
		this.mAuthComponent = mAuthComponent;
		// Clearing the flag on the new node leaves only the head marked as the start. Passing null
		// throws NullPointerException here, after the field is already set.
		this.mAuthComponent.isFirst = false;
	}
}
