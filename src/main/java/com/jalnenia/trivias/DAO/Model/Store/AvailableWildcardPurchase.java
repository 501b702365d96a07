/*
 * Holds one wildcard pack offered in the store, pairing the number of wildcards with an integer
 * price; both come from the constructor and can be changed later through the setters.
 */
package com.jalnenia.trivias.DAO.Model.Store;

public class AvailableWildcardPurchase {

	private int wildcardsAmount;
	private int price;

	/**
	 * Constructor
	 * 
	 * @param wildcardsAmount The number of wildcards.
	 * @param price The price.
	 */
	public AvailableWildcardPurchase(int wildcardsAmount, int price) {
		super();
		this.wildcardsAmount = wildcardsAmount;
		this.price = price;
	}

	public int getWildcardsAmount() {
		return wildcardsAmount;
	}

	public void setWildcardsAmount(int wildcardsAmount) {
		this.wildcardsAmount = wildcardsAmount;
	}

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

}
