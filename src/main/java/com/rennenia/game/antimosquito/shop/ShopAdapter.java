/*
 * Builds a shop list from parallel resource arrays of product ids, names, descriptions and images,
 * combined with fixed coin prices and delivery durations and kept by id in insertion order. The
 * activity feeds results back through setPrice, setPurchased, setLocked and setPurchasesEnabled;
 * each changes an entry or a flag, then calls notifyDataSetChanged, which rebuilds the list
 * snapshot that getView reads by position. Each row takes one of three states: owned, delivery
 * pending, or buyable. The state comes from in-memory flags and the SharedPreferences keys
 * "viacoins_<id>" and "deliverytime_<id>". Row clicks call back into the activity to show info,
 * buy with coins, buy with money, or buy "<id>.delivery".
 */
package com.rennenia.game.antimosquito.shop;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennenia.applib.logic.Settings;
import com.rennenia.game.antimosquito.activity.ShopActivity;
import com.rennenia.game.antimosquito.utils.GameResources;
import com.rennenia.game.antimosquito.utils.PointsFormat;
import com.zanzaragames.antimosquito.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ShopAdapter extends BaseAdapter {

	/**
	 * Mutable per-product state: price and deliveryText start empty and are filled later by
	 * setPrice, while purchased and locked start false.
	 */
	public class ItemDescription {
		public String productId;
		public String title;
		/**
		 * getView treats a price of two characters or fewer as not yet loaded and shows the
		 * loading view instead.
		 */
		String price = "";
		public int coins;
		public Bitmap image;
		public String description;
		String deliveryText = "";
		/**
		 * Milliseconds, taken from deliveryTimes at the product's index.
		 */
		public long deliveryDuration;
		boolean purchased;
		boolean locked;

		public ItemDescription(final String productId, final String title,
				final String price, final int coins, final Bitmap image,
				final String description, final long deliveryDuration) {
			super();
			this.productId = productId;
			this.title = title;
			this.price = price;
			this.coins = coins;
			this.image = image;
			this.description = description;
			this.deliveryDuration = deliveryDuration;
		}
	}

	// coin prices per product; a negative value means the product cannot be bought with coins
	private final int[] prices = { -1, -1, 1000, 1500, 3500, 5000, 6500, 20000 };
	/**
	 * Delivery durations in milliseconds, parallel to prices and the product resource arrays;
	 * index 2 is 10 * 60 * 1000 = 600000 (10 minutes) and index 7 is 6 * 60 * 60 * 1000 = 21600000
	 * (6 hours). The constructor reads both tables at every product index, so there can be at most
	 * eight products.
	 */
	private final long[] deliveryTimes = { 0, 0, 10 * 60 * 1000,
			30 * 60 * 1000, 60 * 60 * 1000, 2 * 60 * 60 * 1000,
			3 * 60 * 60 * 1000, 6 * 60 * 60 * 1000 };

	private String[] productIds;
	private String[] productNames;
	private String[] productDescriptions;
	private Bitmap[] productImages;
	/**
	 * Read from the preference whose key is the first product id; when true, getView shows every
	 * row as owned.
	 */
	private boolean firstProductOwned;

	/**
	 * Insertion order keeps the resource-array order on screen; removing an entry shifts the
	 * positions of later ones.
	 */
	private LinkedHashMap<String, ItemDescription> itemsById;
	/**
	 * Snapshot of the map values that getView and getItem index by position; it is refreshed only
	 * in notifyDataSetChanged.
	 */
	private ArrayList<ItemDescription> visibleItems;
	/**
	 * When true, getView hides the money price layout on every buyable row; coin buying stays
	 * available.
	 */
	private boolean purchasesBlocked;

	private LayoutInflater inflater;
	ShopActivity activity = null;

	public ShopAdapter(final ShopActivity shopActivity) {
		activity = shopActivity;
		inflater = activity.getLayoutInflater();

		productIds = this.activity.getResources().getStringArray(
				R.array.products_ids);
		productNames = this.activity.getResources().getStringArray(
				R.array.product_names);
		productDescriptions = this.activity.getResources().getStringArray(
				R.array.product_descriptions);
		productImages = GameResources.loadShopBitmaps(this.activity);

		// Entries are built only when ids, names and images have equal lengths (descriptions are
		// not checked); the constructor later reads the map unconditionally, so these lengths must
		// match.
		if (productIds.length == productNames.length
				&& productIds.length == productImages.length) {
			itemsById = new LinkedHashMap<String, ItemDescription>();
			for (int i = 0; i < productIds.length; ++i) {
				// The price starts as "", so each row shows the loading indicator until setPrice
				// supplies a real one.
				itemsById.put(productIds[i],
						new ItemDescription(productIds[i], productNames[i], "",
								prices[i], productImages[i],
								productDescriptions[i], deliveryTimes[i]));
			}
		}

		final SharedPreferences prefs = getPreferences();
		firstProductOwned = prefs.getBoolean(productIds[0], false);
		visibleItems = new ArrayList<ItemDescription>(itemsById.values());
	}

	@Override
	public int getCount() {
		// The count matches visibleItems because every change to the map in this class is followed
		// by notifyDataSetChanged.
		return itemsById.size();
	}

	@Override
	public Object getItem(int position) {
		return getItemDescription(position);
	}

	public ItemDescription getItemDescription(int position) {
		return visibleItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, final View convertView,
			final ViewGroup parent) {
		ShopItem shopItem = null;
		View view = convertView;

		// Child views are looked up once per inflated row and kept in the tag; recycled rows fetch
		// them from there.
		if (view == null) {
			view = inflater.inflate(R.layout.shop_list_element, parent, false);
			shopItem = new ShopItem();
			shopItem.productName = (TextView) view.findViewById(R.id.productName);
			shopItem.productPrice = (TextView) view.findViewById(R.id.productPrice);
			shopItem.coinsPriceText = (TextView) view.findViewById(R.id.coins_price_text);
			shopItem.coinsPriceLayout = view.findViewById(R.id.coins_price_layout);
			shopItem.productPurchased = (ImageView) view.findViewById(R.id.productPurchased);
			shopItem.productImage = (ImageView) view.findViewById(R.id.productImage);
			shopItem.purchaseButtons = view.findViewById(R.id.purchase_buttons);
			shopItem.loadingPrice = view.findViewById(R.id.loadingPrice);
			shopItem.priceLayout = view.findViewById(R.id.priceLayout);

			shopItem.deliveryLayout = view
					.findViewById(R.id.productDeliveryLayout);
			shopItem.deliveryTime = (TextView) view.findViewById(R.id.productDeliveryTime);
			shopItem.deliveryButton = (TextView) view.findViewById(R.id.deliveryButton);
			shopItem.deliveryProgress = view.findViewById(R.id.deliveryProgress);

			view.setTag(shopItem);
		} else {
			shopItem = (ShopItem) view.getTag();
		}

		final ItemDescription item = getItemDescription(position);
		shopItem.productImage.setImageBitmap(item.image);
		shopItem.productName.setText(item.title);

		// A new listener is set on every bind so that a recycled row opens the item now at this
		// position.
		shopItem.productName.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				activity.showProductInfo(item);
			}
		});

		// Hidden by default; only the pending-delivery branch below shows it again.
		shopItem.deliveryLayout.setVisibility(View.GONE);

		final SharedPreferences prefs = getPreferences();
		// Any of three signals marks the row owned; because firstProductOwned is not per item, it
		// marks every row owned.
		if (item.purchased || firstProductOwned || prefs.getBoolean("viacoins_" + item.productId, false)) {
			shopItem.purchaseButtons.setVisibility(View.GONE);
			shopItem.productPurchased.setVisibility(View.VISIBLE);
		} else {
			// A missing key gives -1. setPurchased writes 0 once a delivery completes. Either way
			// the value is not positive, so no countdown is shown.
			final Long deliveryendtime = prefs.getLong("deliverytime_"
					+ item.productId, -1);

			if (deliveryendtime > 0) {
				shopItem.deliveryLayout.setVisibility(View.VISIBLE);
				// INVISIBLE rather than GONE keeps the buttons' space in the layout while the
				// delivery view is shown.
				shopItem.purchaseButtons.setVisibility(View.INVISIBLE);
				shopItem.productPurchased.setVisibility(View.GONE);
				shopItem.deliveryTime.setText(formatDeliveryCountdown(item.productId));
				shopItem.deliveryLayout.setOnClickListener(new DeliveryClicked(
						item.productId));
				// deliveryText is the price for "<id>.delivery" that setPrice stores; until it
				// arrives, a progress view stands in for the deliver-now button.
				if (item.deliveryText.length() > 2) {
					shopItem.deliveryProgress.setVisibility(View.GONE);
					shopItem.deliveryButton.setVisibility(View.VISIBLE);
					shopItem.deliveryButton.setText(activity.getString(
							R.string.shop_deliver_now, item.deliveryText));
				} else {
					shopItem.deliveryProgress.setVisibility(View.VISIBLE);
					shopItem.deliveryButton.setVisibility(View.GONE);
				}
				// Asks the activity to start its timer each time a pending-delivery row is bound.
				activity.startTimer();
			} else {
				shopItem.purchaseButtons.setVisibility(View.VISIBLE);
				shopItem.productPurchased.setVisibility(View.GONE);
				// A negative coin price hides the coin option; with the price table, the first two
				// products have -1 and so can only be bought with money.
				if (item.coins < 0) {
					shopItem.coinsPriceLayout.setVisibility(View.GONE);
				} else {
					shopItem.coinsPriceLayout.setVisibility(View.VISIBLE);
					shopItem.coinsPriceText.setText(PointsFormat
							.formatPoints(item.coins));
					shopItem.coinsPriceLayout.setOnClickListener(new CoinsClicked(item));
				}
				// Only the money price is affected by the blocked and locked flags; the coin
				// layout above is decided separately.
				if (purchasesBlocked || item.locked) {
					shopItem.priceLayout.setVisibility(View.GONE);
				} else {
					shopItem.priceLayout.setVisibility(View.VISIBLE);
				}

				if (item.price.length() > 2) {
					shopItem.productPrice.setText(item.price);
					shopItem.productPrice.setOnClickListener(new MoneyClicked(
							item.productId));
					shopItem.productPrice.setVisibility(View.VISIBLE);
					shopItem.loadingPrice.setVisibility(View.GONE);
				} else {
					shopItem.productPrice.setVisibility(View.GONE);
					shopItem.loadingPrice.setVisibility(View.VISIBLE);
				}
			}
		}
		return view;
	}

	/**
	 * Drops every product whose coin price is negative and blocks money purchases, so only
	 * products buyable with coins remain. The length guard skips product indexes beyond the price
	 * table.
	 */
	public void removeUnpurchasable() {
		for (int i = 0; i < productIds.length; ++i) {
			if (prices.length > i) {
				if (prices[i] < 0) {
					itemsById.remove(productIds[i]);
				}
			}
		}
		purchasesBlocked = true;
		notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {
		// The snapshot is rebuilt before super notifies observers, so the list asks getCount and
		// getView against the new contents.
		visibleItems = new ArrayList<ItemDescription>(itemsById.values());
		super.notifyDataSetChanged();
	}

	public void setPrice(final String productId, final String price) {
		final ItemDescription item = itemsById.get(productId);
		if (item != null) {
			item.price = price;
			notifyDataSetChanged();
		} else {
			// Ids not found in the map are ignored unless they are longer than nine characters and
			// contain "delivery" somewhere.
			if (!(productId.length() > 9 && productId.contains("delivery"))) {
				return;
			}
			// strip the ".delivery" suffix to find the base product
			final String delivProdId = productId.substring(0,
					productId.length() - 9);
			final ItemDescription delivProd = itemsById.get(delivProdId);
			if (delivProd != null) {
				// Saved as the delivery price, which getView shows on the deliver-now button.
				delivProd.deliveryText = price;
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * A delivery id marks its base product as purchased and delivered now, but only when purchased
	 * is true. The first-product flag is re-read from preferences in every case.
	 */
	public void setPurchased(final String productId, final boolean purchased) {
		final ItemDescription item = itemsById.get(productId);
		if (item != null) {
			// A known id copies the flag either way, so false can clear an earlier purchase.
			item.purchased = purchased;
			notifyDataSetChanged();
		} else if (purchased && productId.length() > 9
				&& productId.contains("delivery")) {
			// strip the ".delivery" suffix to find the base product
			final String delivProdId = productId.substring(0,
					productId.length() - 9);
			final ItemDescription delivProd = itemsById.get(delivProdId);
			if (delivProd != null) {
				delivProd.purchased = true;
				// viacoins_ keeps the row owned across restarts, and a deliverytime_ of 0 ends the
				// pending-delivery state; commit() writes synchronously.
				getPreferences().edit().putBoolean("viacoins_" + delivProdId, true).putLong("deliverytime_" + delivProdId, 0).commit();
				notifyDataSetChanged();
			}
		}

		final SharedPreferences prefs = getPreferences();
		firstProductOwned = prefs.getBoolean(productIds[0], false);
	}

	/**
	 * The parameter says unlocked, and the stored flag is its inverse; a locked item hides only
	 * its money price, and unknown ids are ignored.
	 */
	public void setLocked(final String productId, final boolean unlocked) {
		final ItemDescription item = itemsById.get(productId);
		if (item != null) {
			item.locked = !unlocked;
			notifyDataSetChanged();
		}
	}

	public void setPurchasesEnabled(final boolean enabled) {
		// Stored inverted: enabled true clears the block that getView checks.
		purchasesBlocked = !enabled;
		notifyDataSetChanged();
	}

	private SharedPreferences getPreferences() {
		return Settings.getPreferences((Context) activity);
	}

	/**
	 * Passes the whole item to the activity for a coin purchase.
	 */
	class CoinsClicked implements OnClickListener {
		ItemDescription item;

		public CoinsClicked(final ItemDescription item) {
			this.item = item;
		}

		@Override
		public void onClick(View v) {
			activity.onItemClicked(item);
		}
	}

	/**
	 * Passes only the product id to the activity for a money purchase.
	 */
	class MoneyClicked implements OnClickListener {
		String productId;

		public MoneyClicked(final String productId) {
			this.productId = productId;
		}

		@Override
		public void onClick(View v) {
			activity.purchase(productId);
		}
	}

	class DeliveryClicked implements OnClickListener {
		String productId;

		public DeliveryClicked(final String productId) {
			this.productId = productId;
		}

		@Override
		public void onClick(View v) {
			// Appends ".delivery", the same suffix setPrice and setPurchased strip to find the
			// base product.
			activity.purchase(productId + ".delivery");
		}
	}

	/**
	 * Returns the time left until the stored delivery end as zero-padded HH:MM:SS, dropping
	 * leftover milliseconds; for example 3723000 ms gives 1 h, 2 min and 3 s, so "01:02:03". Hours
	 * are not capped, so 100 or more hours prints three digits.
	 */
	public String formatDeliveryCountdown(String productId) {
		SharedPreferences prefs = getPreferences();
		long dt = prefs.getLong("deliverytime_" + productId, 1)
				- System.currentTimeMillis();
		// A delivery end in the past gives "". So does a missing key, whose default of 1 is far
		// earlier than the current time.
		if (dt < 0)
			return "";

		int hours = (int) (dt / (60 * 60 * 1000));
		dt -= hours * 60 * 60 * 1000;
		int minutes = (int) (dt / (60 * 1000));
		dt -= minutes * 60 * 1000;
		int seconds = (int) (dt / 1000);
		StringBuilder builder = new StringBuilder();
		if (hours < 10)
			builder.append("0");
		builder.append(hours).append(":");
		if (minutes < 10)
			builder.append("0");
		builder.append(minutes).append(":");
		if (seconds < 10)
			builder.append("0");
		builder.append(seconds);

		return builder.toString();
	}
}
