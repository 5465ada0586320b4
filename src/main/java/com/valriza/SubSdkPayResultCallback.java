package com.valriza;

/**
	 * SDK操作结果回调接口
	 * @ClassName: SubSdkPayResultCallback
	 * @Description: SDK操作结果回调接口，提供Sub SDK各函数操作结果成功、操作结果失败以及
	 * 操作结果取消三个操作结果消息回调。
	 */
	public interface SubSdkPayResultCallback {
		/**
		 * 支付成功回调
		 * @param sdkType		String	SDK类型
		 */
		public void paySuccess(String sdkType);
		/**
		 * 支付失败回调
		 * @param sdkType		String	SDK类型
		 */
		public void payFail(String sdkType);
		/**
		 * 支付取消回调
		 * @param sdkType		String	SDK类型
		 */
		public void payCancel(String sdkType);
	}
