/*
 * Loads the game's bitmaps and animations, cutting sprite sheets from the assets folder into equal
 * tiles and building frame animations from them. A single instance, created by getInstance, sets
 * the shared static context and asset manager and then fills the gun, insect, radar, bonus, bite,
 * shield and heart fields in one pass. The nested gun and radar classes read that same static
 * context while they construct. Static loaders for shop, help, bonus, coin, mosquito and hand art
 * can run without the instance. Every one of them except getHandAnimation first overwrites the
 * shared context and assets, and the shop, help and hand results are cached in static fields after
 * the first call. All slicing goes through loadBitmapSheet, which in turn relies on loadBitmap.
 */
package com.rennenia.game.antimosquito.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;

import com.zanzaragames.antimosquito.R;

import java.io.IOException;
import java.io.InputStream;

public class GameResources {

	/**
	 * Created lazily by getInstance and then kept; no code here clears it.
	 */
	private static GameResources instance = null;

	/**
	 * Base for the per-gun holders: subclasses fill primaryBitmap and secondaryBitmap from the
	 * icon sheet and build shootAnimation in their constructors, reading the enclosing class's
	 * static context.
	 */
	public abstract static class GunResources {

		final GameResources resources;

		public Bitmap primaryBitmap;
		public Bitmap secondaryBitmap;

		public AnimationDrawable shootAnimation;

		public GunResources(final GameResources resources) {
			this.resources = resources;
		}
	}

	public final static class Revolver extends GunResources {

		final GameResources resources;
		public RotateAnimation clipRotation;
		public RotateAnimation reloadAnimation;
		public Bitmap[] chargeBitmaps;

		/**
		 * Receives a single icon tile and uses it as both primaryBitmap and secondaryBitmap. The
		 * casts require small_clip_rotation and small_clip_reload to have a rotate element at
		 * their root, or a ClassCastException is thrown; chargeBitmaps holds the 7 tiles of a 7x1
		 * sheet.
		 */
		Revolver(final GameResources resources, final Bitmap bitmaps) {
			super(resources);
			this.resources = resources;
			clipRotation = (RotateAnimation) AnimationUtils.loadAnimation(
					context, R.anim.small_clip_rotation);
			reloadAnimation = (RotateAnimation) AnimationUtils.loadAnimation(context,
					R.anim.small_clip_reload);
			chargeBitmaps = GameResources.loadBitmapSheet(context,
					"gfx/guns/gun1_clip.png", 7, 1);
			// 7 tiles at 20 ms each plus tile 0 again gives 8 frames and 160 ms, and since it
			// plays once it ends on the first tile.
			shootAnimation = GameResources.loadAnimationDrawable(context,
					"gfx/guns/gun1_shoot.png", 7, 1, 20);
			shootAnimation.setOneShot(true);
			primaryBitmap = bitmaps;
			secondaryBitmap = bitmaps;
		}

	}

	public final static class Shotgun extends GunResources {

		final GameResources resources;

		public Shotgun(final GameResources res, final Bitmap primaryBitmap,
				final Bitmap secondaryBitmap) {
			super(res);
			this.resources = res;
			shootAnimation = GameResources.loadAnimationDrawable(context,
					"gfx/guns/gun2_shoot.png", 7, 1, 20);
			shootAnimation.setOneShot(true);
			this.primaryBitmap = primaryBitmap;
			this.secondaryBitmap = secondaryBitmap;
		}

		/**
		 * Four drawable resource ids in the order clip4, clip3, clip2, clip1; index 0 is
		 * gun2_clip4.
		 */
		public int clipImageIds[] = { R.drawable.gun2_clip4, R.drawable.gun2_clip3,
				R.drawable.gun2_clip2, R.drawable.gun2_clip1 };

	}

	public final static class Flamethrower extends GunResources {

		public AnimationDrawable idleAnimation;

		final GameResources resources;

		public Flamethrower(final GameResources res, final Bitmap primaryBitmap,
				final Bitmap secondaryBitmap) {
			super(res);
			this.resources = res;
			// An 8x2 sheet gives 16 tiles indexed row by row: tiles 0 to 7 build the shot, and
			// tiles 7 to 15 build the idle loop.
			final Bitmap[] bitmaps = loadBitmapSheet(context,
					"gfx/guns/gun3_shoot.png", 8, 2);
			// Shot frames are tiles 0 to 3 at 10 ms and tiles 4 to 7 at 20 ms, plus tile 0
			// appended further down, for 9 frames and 130 ms in all.
			shootAnimation = new AnimationDrawable();
			shootAnimation.addFrame(
					new BitmapDrawable(context.getResources(), bitmaps[0]), 10);
			shootAnimation.addFrame(
					new BitmapDrawable(context.getResources(), bitmaps[1]), 10);
			shootAnimation.addFrame(
					new BitmapDrawable(context.getResources(), bitmaps[2]), 10);
			shootAnimation.addFrame(
					new BitmapDrawable(context.getResources(), bitmaps[3]), 10);
			shootAnimation.addFrame(
					new BitmapDrawable(context.getResources(), bitmaps[4]), 20);
			shootAnimation.addFrame(
					new BitmapDrawable(context.getResources(), bitmaps[5]), 20);
			shootAnimation.addFrame(
					new BitmapDrawable(context.getResources(), bitmaps[6]), 20);
			shootAnimation.addFrame(
					new BitmapDrawable(context.getResources(), bitmaps[7]), 20);
			shootAnimation.setOneShot(true);

			// Idle runs tiles 7 up to 15 and back down to 7, giving 18 frames at 20 ms, so one
			// loop lasts 360 ms and starts and ends on tile 7.
			idleAnimation = new AnimationDrawable();
			idleAnimation.addFrame(
					new BitmapDrawable(context.getResources(), bitmaps[7]), 20);
			idleAnimation.addFrame(
					new BitmapDrawable(context.getResources(), bitmaps[8]), 20);
			idleAnimation.addFrame(
					new BitmapDrawable(context.getResources(), bitmaps[9]), 20);
			idleAnimation.addFrame(
					new BitmapDrawable(context.getResources(), bitmaps[10]), 20);
			idleAnimation.addFrame(
					new BitmapDrawable(context.getResources(), bitmaps[11]), 20);
			idleAnimation.addFrame(
					new BitmapDrawable(context.getResources(), bitmaps[12]), 20);
			idleAnimation.addFrame(
					new BitmapDrawable(context.getResources(), bitmaps[13]), 20);
			idleAnimation.addFrame(
					new BitmapDrawable(context.getResources(), bitmaps[14]), 20);
			idleAnimation.addFrame(
					new BitmapDrawable(context.getResources(), bitmaps[15]), 20);
			idleAnimation.addFrame(
					new BitmapDrawable(context.getResources(), bitmaps[15]), 20);
			idleAnimation.addFrame(
					new BitmapDrawable(context.getResources(), bitmaps[14]), 20);
			idleAnimation.addFrame(
					new BitmapDrawable(context.getResources(), bitmaps[13]), 20);
			idleAnimation.addFrame(
					new BitmapDrawable(context.getResources(), bitmaps[12]), 20);
			idleAnimation.addFrame(
					new BitmapDrawable(context.getResources(), bitmaps[11]), 20);
			idleAnimation.addFrame(
					new BitmapDrawable(context.getResources(), bitmaps[10]), 20);
			idleAnimation.addFrame(
					new BitmapDrawable(context.getResources(), bitmaps[9]), 20);
			idleAnimation.addFrame(
					new BitmapDrawable(context.getResources(), bitmaps[8]), 20);
			idleAnimation.addFrame(
					new BitmapDrawable(context.getResources(), bitmaps[7]), 20);
			// "reset" animation
			shootAnimation.addFrame(
					new BitmapDrawable(context.getResources(), bitmaps[0]), 10);
			idleAnimation.setOneShot(false);

			this.primaryBitmap = primaryBitmap;
			this.secondaryBitmap = secondaryBitmap;
		}

	}

	/**
	 * Built the same way as Flamethrower but from gun6_shoot.png: the same 16-tile slicing, the
	 * same 9-frame one-shot shot and the same 18-frame looping idle.
	 */
	public final static class BigFlamethrower extends GunResources {

		public AnimationDrawable idleAnimation;

		final GameResources resources;

		public BigFlamethrower(final GameResources res,
				final Bitmap primaryBitmap, final Bitmap secondaryBitmap) {
			super(res);
			this.resources = res;
			final Bitmap[] bitmaps = loadBitmapSheet(context,
					"gfx/guns/gun6_shoot.png", 8, 2);
			shootAnimation = new AnimationDrawable();
			shootAnimation.addFrame(
					new BitmapDrawable(context.getResources(), bitmaps[0]), 10);
			shootAnimation.addFrame(
					new BitmapDrawable(context.getResources(), bitmaps[1]), 10);
			shootAnimation.addFrame(
					new BitmapDrawable(context.getResources(), bitmaps[2]), 10);
			shootAnimation.addFrame(
					new BitmapDrawable(context.getResources(), bitmaps[3]), 10);
			shootAnimation.addFrame(
					new BitmapDrawable(context.getResources(), bitmaps[4]), 20);
			shootAnimation.addFrame(
					new BitmapDrawable(context.getResources(), bitmaps[5]), 20);
			shootAnimation.addFrame(
					new BitmapDrawable(context.getResources(), bitmaps[6]), 20);
			shootAnimation.addFrame(
					new BitmapDrawable(context.getResources(), bitmaps[7]), 20);
			shootAnimation.setOneShot(true);

			idleAnimation = new AnimationDrawable();
			idleAnimation.addFrame(
					new BitmapDrawable(context.getResources(), bitmaps[7]), 20);
			idleAnimation.addFrame(
					new BitmapDrawable(context.getResources(), bitmaps[8]), 20);
			idleAnimation.addFrame(
					new BitmapDrawable(context.getResources(), bitmaps[9]), 20);
			idleAnimation.addFrame(
					new BitmapDrawable(context.getResources(), bitmaps[10]), 20);
			idleAnimation.addFrame(
					new BitmapDrawable(context.getResources(), bitmaps[11]), 20);
			idleAnimation.addFrame(
					new BitmapDrawable(context.getResources(), bitmaps[12]), 20);
			idleAnimation.addFrame(
					new BitmapDrawable(context.getResources(), bitmaps[13]), 20);
			idleAnimation.addFrame(
					new BitmapDrawable(context.getResources(), bitmaps[14]), 20);
			idleAnimation.addFrame(
					new BitmapDrawable(context.getResources(), bitmaps[15]), 20);
			idleAnimation.addFrame(
					new BitmapDrawable(context.getResources(), bitmaps[15]), 20);
			idleAnimation.addFrame(
					new BitmapDrawable(context.getResources(), bitmaps[14]), 20);
			idleAnimation.addFrame(
					new BitmapDrawable(context.getResources(), bitmaps[13]), 20);
			idleAnimation.addFrame(
					new BitmapDrawable(context.getResources(), bitmaps[12]), 20);
			idleAnimation.addFrame(
					new BitmapDrawable(context.getResources(), bitmaps[11]), 20);
			idleAnimation.addFrame(
					new BitmapDrawable(context.getResources(), bitmaps[10]), 20);
			idleAnimation.addFrame(
					new BitmapDrawable(context.getResources(), bitmaps[9]), 20);
			idleAnimation.addFrame(
					new BitmapDrawable(context.getResources(), bitmaps[8]), 20);
			idleAnimation.addFrame(
					new BitmapDrawable(context.getResources(), bitmaps[7]), 20);
			// "reset" animation
			shootAnimation.addFrame(
					new BitmapDrawable(context.getResources(), bitmaps[0]), 10);
			idleAnimation.setOneShot(false);

			this.primaryBitmap = primaryBitmap;
			this.secondaryBitmap = secondaryBitmap;
		}

	}

	public final static class Glock extends GunResources {

		final GameResources resources;

		Glock(final GameResources res, final Bitmap primaryBitmap,
				final Bitmap secondaryBitmap) {
			super(res);
			this.resources = res;
			// 7 tiles at 15 ms plus tile 0 again gives 8 frames and 120 ms, played once.
			shootAnimation = GameResources.loadAnimationDrawable(context,
					"gfx/guns/gun4_shoot.png", 7, 1, 15);
			shootAnimation.setOneShot(true);
			this.primaryBitmap = primaryBitmap;
			this.secondaryBitmap = secondaryBitmap;
		}

	}

	public final static class Uzi extends GunResources {

		final GameResources resources;

		Uzi(final GameResources res, final Bitmap primaryBitmap,
				final Bitmap secondaryBitmap) {
			super(res);
			this.resources = res;
			// A 5x1 sheet at 15 ms plus tile 0 gives 6 frames and 90 ms per cycle; because it
			// loops, tile 0 shows for two frames in a row at each wrap.
			shootAnimation = GameResources.loadAnimationDrawable(context,
					"gfx/guns/gun5_shoot.png", 5, 1, 15);
			shootAnimation.setOneShot(false);
			this.primaryBitmap = primaryBitmap;
			this.secondaryBitmap = secondaryBitmap;
		}

	}

	public final static class Minigun extends GunResources {

		final GameResources resources;

		Minigun(final GameResources res, final Bitmap primaryBitmap,
				final Bitmap secondaryBitmap) {
			super(res);
			this.resources = res;
			// Same frame layout and 90 ms loop as Uzi, built from gun7_shoot.png.
			shootAnimation = GameResources.loadAnimationDrawable(context,
					"gfx/guns/gun7_shoot.png", 5, 1, 15);
			shootAnimation.setOneShot(false);
			this.primaryBitmap = primaryBitmap;
			this.secondaryBitmap = secondaryBitmap;
		}

	}

	public final static class RadarBitmaps {

		final GameResources resources;

		public Bitmap frontBitmap;
		public Bitmap rayBitmap;
		public Bitmap dotBitmap;
		public Bitmap front2Bitmap;
		/**
		 * No asset is loaded for it; RadarVertical skips it while it is null.
		 */
		public Bitmap verticalBitmap;

		/**
		 * Reads the static assets field directly, so the enclosing instance must have set it
		 * first. A missing file leaves the matching field null, because loadBitmap returns null.
		 */
		RadarBitmaps(final GameResources resources) {
			this.resources = resources;
			frontBitmap = loadBitmap(assets, "gfx/radar/radar_front.png");
			rayBitmap = loadBitmap(assets, "gfx/radar/radar_ray.png");
			dotBitmap = loadBitmap(assets, "gfx/radar/dot.png");
			front2Bitmap = loadBitmap(assets, "gfx/radar/radar_front2.png");
		}

	}

	public final static class InsectBitmaps {

		public Bitmap[] frames;

		/**
		 * Frames are cols*rows tiles in row-major order; with 8x2, index 8 is the first tile of
		 * the second row.
		 */
		InsectBitmaps(final String imageSheet, final int cols, final int rows) {
			frames = loadBitmapSheet(context, imageSheet, cols, rows);
		}

	}

	public Bitmap[] bonusBitmaps;
	public RadarBitmaps radarBitmaps;

	public AnimationSet bonusAnimation;

	/**
	 * These are static, so they are reachable without an instance once loadInsects has run.
	 */
	public static InsectBitmaps mosquitoBitmaps;
	public static InsectBitmaps beeBitmaps;
	public static InsectBitmaps hornetBitmaps;
	public static InsectBitmaps panzerBitmaps;
	public static InsectBitmaps waspBitmaps;
	public static InsectBitmaps mutantBitmaps;

	public Revolver revolver;
	public Shotgun shotgun;
	public Flamethrower flamethrower;
	public BigFlamethrower bigFlamethrower;
	public Glock glock;
	public Uzi uzi;
	public Minigun minigun;

	public AnimationSet biteAnimation;

	public AlphaAnimation shieldTextAnimation;
	public AlphaAnimation shieldTextAnimation2;

	/**
	 * Static caches filled on the first call of loadShopBitmaps, loadHelpBitmaps and
	 * getHandAnimation, then returned as they are on later calls.
	 */
	private static Bitmap[] shopBitmaps;
	private static Bitmap[] helpBitmaps;
	private static AnimationDrawable handAnimation;

	/**
	 * The context is used only on the first call; later calls return the existing instance and
	 * ignore the argument.
	 */
	public static GameResources getInstance(final Context context) {

		if (instance == null)
			instance = new GameResources(context);

		return instance;

	}

	public AnimationDrawable stingAnimation;

	public Bitmap[] heartBitmaps;

	/**
	 * The static context and assets must be set before loadResources, because every nested
	 * constructor and loadBitmapSheet read them.
	 */
	private GameResources(final Context context) {
		GameResources.context = context;
		assets = context.getAssets();
		loadResources();
	}

	private void loadResources() {

		loadInsects();
		loadGuns();

		bonusBitmaps = loadBitmapSheet(context, "gfx/bonus.png", 8, 1);
		radarBitmaps = new RadarBitmaps(this);

		// These casts need bonus_anim and bite_visualisation to have a set element at their root;
		// any other root type throws ClassCastException.
		bonusAnimation = (AnimationSet) AnimationUtils.loadAnimation(context,
				R.anim.bonus_anim);
		biteAnimation = (AnimationSet) AnimationUtils.loadAnimation(context,
				R.anim.bite_visualisation);

		// Each loadAnimation call returns a new object, so the two shield fields can be started
		// and stopped independently even though they come from the same resource.
		shieldTextAnimation = (AlphaAnimation) AnimationUtils.loadAnimation(
				context, R.anim.shield_text_anim);
		shieldTextAnimation2 = (AlphaAnimation) AnimationUtils.loadAnimation(
				context, R.anim.shield_text_anim);

		// A 3x1 sheet, so heartBitmaps holds three tiles at indices 0 to 2.
		heartBitmaps = loadBitmapSheet(context, "gfx/hearts.png", 3, 1);

	}

	private void loadInsects() {
		// Mosquito frames are kept if already present; the other insects are loaded again each
		// time this runs.
		if (mosquitoBitmaps == null) {
			mosquitoBitmaps = new InsectBitmaps("gfx/insects/mosq.png", 8, 2);
		}
		beeBitmaps = new InsectBitmaps("gfx/insects/bee.png", 8, 2);
		waspBitmaps = new InsectBitmaps("gfx/insects/wasp.png", 8, 2);
		hornetBitmaps = new InsectBitmaps("gfx/insects/hornet.png", 8, 2);
		panzerBitmaps = new InsectBitmaps("gfx/insects/panzer.png", 8, 2);
		mutantBitmaps = new InsectBitmaps("gfx/insects/mutant.png", 8, 2);

		// A 3x2 sheet gives 6 tiles; the sting plays tiles 2, 1, 2, 3, 4, 5 at 200 ms each, which
		// is 1200 ms per pass.
		final Bitmap stingFrames[] = (new InsectBitmaps(
				"gfx/insects/sting.png", 3, 2)).frames;
		stingAnimation = new AnimationDrawable();
		stingAnimation.addFrame(new BitmapDrawable(context.getResources(),
				stingFrames[2]), 200);
		stingAnimation.addFrame(new BitmapDrawable(context.getResources(),
				stingFrames[1]), 200);
		stingAnimation.addFrame(new BitmapDrawable(context.getResources(),
				stingFrames[2]), 200);
		stingAnimation.addFrame(new BitmapDrawable(context.getResources(),
				stingFrames[3]), 200);
		stingAnimation.addFrame(new BitmapDrawable(context.getResources(),
				stingFrames[4]), 200);
		stingAnimation.addFrame(new BitmapDrawable(context.getResources(),
				stingFrames[5]), 200);
	}

	private void loadGuns() {
		// A 2x7 sheet gives 14 tiles indexed row by row, so row k holds a pair at 2k and 2k+1. For
		// example, row 1 gives the flamethrower tiles 2 and 3.
		final Bitmap[] gunBitmaps = loadBitmapSheet(context,
				"gfx/guns/guns_icons.png", 2, 7);
		revolver = new Revolver(this, gunBitmaps[0]);
		flamethrower = new Flamethrower(this, gunBitmaps[2], gunBitmaps[3]);
		shotgun = new Shotgun(this, gunBitmaps[4], gunBitmaps[5]);
		glock = new Glock(this, gunBitmaps[6], gunBitmaps[7]);
		uzi = new Uzi(this, gunBitmaps[8], gunBitmaps[9]);
		bigFlamethrower = new BigFlamethrower(this, gunBitmaps[10],
				gunBitmaps[11]);
		minigun = new Minigun(this, gunBitmaps[12], gunBitmaps[13]);
	}

	/**
	 * Context and assets are overwritten before the cache check, so even a cached call repoints
	 * them at the caller's context.
	 */
	public static Bitmap[] loadShopBitmaps(final Context context) {

		GameResources.context = context;
		assets = context.getAssets();

		if (shopBitmaps != null)
			return shopBitmaps;
		// Slots 0 and 1 come from single files. Slots 2 to 7 are the icon-sheet tiles 4, 6, 8, 2,
		// 10 and 12, which loadGuns hands to shotgun, glock, uzi, flamethrower, bigFlamethrower
		// and minigun as their primary bitmaps.
		final Bitmap[] bitmaps = new Bitmap[8];

		final Bitmap[] gunBitmaps = loadBitmapSheet(GameResources.context,
				"gfx/guns/guns_icons.png", 2, 7);

		bitmaps[0] = loadBitmap(assets, "gfx/superpack.png");
		bitmaps[1] = loadBitmap(assets, "gfx/advertising.png");
		bitmaps[2] = gunBitmaps[4];
		bitmaps[3] = gunBitmaps[6];
		bitmaps[4] = gunBitmaps[8];
		bitmaps[5] = gunBitmaps[2];
		bitmaps[6] = gunBitmaps[10];
		bitmaps[7] = gunBitmaps[12];
		shopBitmaps = bitmaps;

		return shopBitmaps;

	}

	public static final Bitmap[] loadHelpBitmaps(final Context context) {

		GameResources.context = context;
		assets = context.getAssets();

		if (helpBitmaps != null)
			return helpBitmaps;

		helpBitmaps = loadBitmapSheet(GameResources.context,
				"gfx/ui_help.png", 9, 1);

		// Tiles 1 to 3 get a 15% margin on each side. Because the padded tiles replace the
		// originals in the cached array, this happens only on the first call.
		for (int i = 1; i < 4; i++) {
			helpBitmaps[i] = scaleBitmap(helpBitmaps[i], .150f);
		}

		return helpBitmaps;

	}

	public static final Bitmap[] loadHelpInsectBitmaps(final Context context) {
		GameResources.context = context;
		assets = context.getAssets();
		return loadBitmapSheet(GameResources.context,
				"gfx/help_insects.png", 6, 1);
	}

	/**
	 * Not cached, so each call reloads the sheet. A 0.25 margin per side makes each tile 1.5 times
	 * its size, so 80x80 becomes 120x120.
	 */
	public static final Bitmap[] loadBonusBitmaps(final Context context) {
		GameResources.context = context;
		assets = context.getAssets();
		return scaleBitmaps(
				loadBitmapSheet(GameResources.context, "gfx/bonus.png", 8, 1),
				0.25f);
	}

	/**
	 * A margin of 0.05 per side grows each tile by 10%, so a tile 100 px wide becomes 110.
	 */
	public static final Bitmap[] loadExtraCoinBitmaps(final Context context) {
		GameResources.context = context;
		assets = context.getAssets();
		return scaleBitmaps(loadBitmapSheet(GameResources.context,
				"gfx/extracoins.png", 8, 1), 0.05f);
	}

	/**
	 * Returns a new array of padded copies and leaves the source array unchanged.
	 */
	private static Bitmap[] scaleBitmaps(final Bitmap[] srcBitmaps,
			final float scaleFactor) {
		final Bitmap[] bitmaps = new Bitmap[srcBitmaps.length];
		for (int i = 0; i < srcBitmaps.length; i++) {
			bitmaps[i] = scaleBitmap(srcBitmaps[i], scaleFactor);
		}
		return bitmaps;
	}

	/**
	 * Does not update the static context; loadBitmapSheet reads the shared assets and falls back
	 * to this context only when assets is still null. The first call builds and caches the
	 * drawable, so later callers share one instance.
	 */
	public static final AnimationDrawable getHandAnimation(
			final Context context) {
		if (handAnimation != null)
			return handAnimation;
		final Bitmap[] bitmaps = loadBitmapSheet(context,
				"gfx/hand_anim.png", 6, 1);
		handAnimation = new AnimationDrawable();
		// Six tiles at 70 ms, then tile 5 again for 700 ms so the last pose holds before looping,
		// which is 1120 ms per cycle.
		for (final Bitmap bitmap : bitmaps) {
			handAnimation.addFrame(
					new BitmapDrawable(context.getResources(), bitmap), 70);
		}
		handAnimation.addFrame(
				new BitmapDrawable(context.getResources(), bitmaps[5]), 700);
		handAnimation.setOneShot(false);
		return handAnimation;
	}

	// Pads the bitmap with a transparent border of the given fraction on each side
	private static Bitmap scaleBitmap(final Bitmap src, final float factor) {

		// For example, a 100x80 tile with factor 0.15 gives dx 15 and dy 12, producing a 130x104
		// bitmap with the source drawn unscaled at (15, 12). The sizes are truncated to int.
		final float dx = src.getWidth() * factor;
		final float dy = src.getHeight() * factor;

		final Bitmap dst = Bitmap.createBitmap(
				(int) (src.getWidth() + dx * 2.0f),
				(int) (src.getHeight() + dy * 2.0f), src.getConfig());
		final Canvas cnv = new Canvas(dst);
		cnv.drawBitmap(src, dx, dy, null);

		return dst;

	}

	/**
	 * Returns a fresh InsectBitmaps on each call and does not store it in mosquitoBitmaps.
	 */
	public static InsectBitmaps loadMosquitoBitmaps(final Context context) {
		GameResources.context = context;
		assets = context.getAssets();
		return new InsectBitmaps("gfx/insects/mosq.png", 8, 2);
	}

	/**
	 * Shared by every loader and nested class, so whichever call set it last decides which context
	 * is used.
	 */
	static Context context;

	static AssetManager assets;

	/**
	 * On an IOException from open the error is swallowed and null is returned.
	 * BitmapFactory.decodeStream also returns null for data it cannot decode. The stream is closed
	 * in every case.
	 */
	static Bitmap loadBitmap(final AssetManager assets, final String src) {

		InputStream is = null;
		Bitmap bm = null;

		try {
			is = assets.open(src);
			bm = BitmapFactory.decodeStream(is);
		} catch (final IOException e) {
			e.getMessage();
		} finally {
			try {
				if (is != null) is.close();
			} catch (final IOException e) {
			}
		}

		return bm;

	}

	/**
	 * Tiles are width/cols by height/rows using integer division, so leftover pixels on the right
	 * and bottom are dropped. For example, a 250x100 sheet cut 8x2 gives 31x50 tiles and skips the
	 * last 2 pixel columns. A null bitmap from loadBitmap makes getWidth throw
	 * NullPointerException.
	 */
	static Bitmap[] loadBitmapSheet(final Context context, final String imgSrc,
			final int cols, final int rows) {

		if (assets == null)
			assets = context.getAssets();

		final Bitmap bm = loadBitmap(assets, imgSrc);

		final Bitmap[] bitmaps = new Bitmap[cols * rows];
		final int width = bm.getWidth() / cols;
		final int height = bm.getHeight() / rows;

		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < cols; x++) {
				bitmaps[y * cols + x] = Bitmap.createBitmap(bm, x * width, y
						* height, width, height);
			}
		}

		// The full sheet is recycled after slicing, so only the tiles stay in memory.
		bm.recycle();

		return bitmaps;

	}

	/**
	 * Each tile becomes one frame with the same duration in ms, and tile 0 is appended once more
	 * so a one-shot run ends on its first image; a 5x1 sheet yields 6 frames.
	 */
	static AnimationDrawable loadAnimationDrawable(final Context context,
			final String imgSrc, final int cols, final int rows,
			final int duration) {

		final Bitmap[] bitmaps = loadBitmapSheet(context, imgSrc, cols, rows);
		final AnimationDrawable anim = new AnimationDrawable();
		for (final Bitmap bitmap : bitmaps) {
			anim.addFrame(new BitmapDrawable(context.getResources(), bitmap),
					duration);
		}
		anim.addFrame(
				new BitmapDrawable(context.getResources(), bitmaps[0]),
				duration);

		return anim;

	}

}
