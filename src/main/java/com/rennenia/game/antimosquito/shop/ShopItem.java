/*
 * Holds view references for one shop row, filled by whoever builds the row; it has no behaviour,
 * and any field left unset stays null.
 */
package com.rennenia.game.antimosquito.shop;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of one shop row, kept in the row's tag so a recycled row skips the lookups.
 */
public class ShopItem {
	public TextView productName, productPrice, coinsPriceText, deliveryTime, deliveryButton;
	public ImageView productPurchased, productImage;
	public View coinsPriceLayout, purchaseButtons, loadingPrice, priceLayout, deliveryLayout, deliveryProgress;
}
