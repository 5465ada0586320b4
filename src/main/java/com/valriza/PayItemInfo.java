package com.valriza;

/**
 * Price and count are kept as the strings they were given and are never parsed. The no-arg
 * constructor leaves every field null.
 */
public class PayItemInfo {

	/**
	 * 商品Code
	 */
	private String mItemCode;
	/**
	 * 商品名称
	 */
	private String mItemName;
	/**
	 * 商品价格
	 */
	private String mItemPrice;
	/**
	 * 商品Count
	 */
	private String mItemCount;
	
	public PayItemInfo() {
		
	}
	
	public PayItemInfo(String itemCode, String itemName, String itemPrice, String itemCount) {
		this.mItemCode = itemCode;
		this.mItemName = itemName;
		this.mItemPrice = itemPrice;
		this.mItemCount = itemCount;
	}
	
	/**
	 * 获取商品Code
	 * 
	 * @return {@link #mItemCode}
	 */
	public String getItemCode() {
		return mItemCode;
	}
	
	/**
	 * 获取商品Count
	 * 
	 * @return {@link #mItemCount}
	 */
	public String getItemCount() {
		return mItemCount;
	}
	
	/**
	 * 获取商品名称
	 * 
	 * @return {@link #mItemName}
	 */
	public String getItemName() {
		return mItemName;
	}

	/**
	 * 获取商品价格
	 * 
	 * @return {@link #mItemPrice}
	 */
	public String getItemPrice() {
		return mItemPrice;
	}

	/**
	 * 设置商品Code
	 * 
	 * @param itemCode
	 */
	public void setItemCode(String itemCode) {
		this.mItemCode = itemCode;
	}

	/**
	 * 设置商品Count
	 * 
	 * @param itemCount
	 */
	public void setItemCount(String itemCount) {
		this.mItemCount = itemCount;
	}
	
	/**
	 * 设置商品名称
	 * 
	 * @param itemName
	 */
	public void setItemName(String itemName) {
		this.mItemName = itemName;
	}

	/**
	 * 设置商品价格
	 * 
	 * @param itemPrice
	 */
	public void setItemPrice(String itemPrice) {
		this.mItemPrice = itemPrice;
	}

	/**
	 * Unset fields print as "null". For example: "itemCode: A1, name: null, price: 6, count: 1".
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("itemCode: " + mItemCode)
			.append(", name: " + mItemName)
			.append(", price: " + mItemPrice)
			.append(", count: " + mItemCount);
		
		return sb.toString();
	}
}
