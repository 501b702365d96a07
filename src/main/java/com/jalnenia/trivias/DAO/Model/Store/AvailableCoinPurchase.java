/*
 * Holds one coin pack offered in the store: how many coins it grants, its price as a float, and a
 * purchase id string that the constructor does not take and that stays null until
 * setIdGooglePurchase is called.
 */
package com.jalnenia.trivias.DAO.Model.Store;

public class AvailableCoinPurchase {

	private int coinsAmount;
	private float price;
	private String idGooglePurchase; //Google purchase id

	/**
	 * Constructor
	 * 
	 * @param coinsAmount The number of coins.
	 * @param price The price.
	 */
	public AvailableCoinPurchase(int coinsAmount, float price) {
		super();
		this.coinsAmount = coinsAmount;
		this.price = price;
	}

	public int getCoinsAmount() {
		return coinsAmount;
	}

	public void setCoinsAmount(int coinsAmount) {
		this.coinsAmount = coinsAmount;
	}

	public float getPrice() {
		return price;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	public String getIdGooglePurchase() {
		return idGooglePurchase;
	}

	public void setIdGooglePurchase(String idGooglePurchase) {
		this.idGooglePurchase = idGooglePurchase;
	}

}
