/*
 * Shows a full-screen, untitled dialog describing one shop item. The constructor stores the item,
 * inflates the layout and at once fills the name, bitmap and description views from it, so the
 * item must be non-null before construction. The close button gets a static nested listener whose
 * only job is to dismiss the dialog.
 */
package com.rennenia.game.antimosquito.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennenia.game.antimosquito.shop.ShopAdapter;
import com.zanzaragames.antimosquito.R;

public class ProductInfoDialog extends Dialog {
	private ShopAdapter.ItemDescription itemDescription;

	public ProductInfoDialog(Context context, ShopAdapter.ItemDescription itemDescription) {
		super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
		this.itemDescription = itemDescription;
		// Replaces the theme's window background with a transparent one, so only the inflated
		// layout is drawn.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Android requires window features to be requested before setContentView, so this call
		// must stay above the layout inflation.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_product_info);
		showItemInfo();
	}

	private void showItemInfo() {
		// The listener keeps an explicit reference to this dialog, so a click can dismiss it from
		// the nested static class.
		this.findViewById(R.id.button_close).setOnClickListener(
				new CloseListener(this));
		TextView title = (TextView) findViewById(R.id.dialoginfo_name);
		title.setText(itemDescription.title);

		ImageView imageView = (ImageView) findViewById(R.id.dialoginfo_img);
		imageView.setImageBitmap(itemDescription.image);
		TextView description = (TextView) findViewById(R.id.dialoginfo_descr);
		description.setText(itemDescription.description);
	}

	/**
	 * A static nested class rather than an anonymous one, holding the dialog in a final field;
	 * clicking any bound view dismisses it.
	 */
	static class CloseListener implements View.OnClickListener
	{
		final ProductInfoDialog dialog;

		CloseListener(ProductInfoDialog dialog)
		{
			this.dialog = dialog;
		}

		@Override
		public void onClick(View v)
		{
			this.dialog.dismiss();
		}
	}
}
