package com.weltaria.game.feed;

/**
 * Where a feed ad is placed on screen, in pixels.
 */
public class FeedSlot {
	/**
	 * All fields are final; moving an ad means making a new slot.
	 */
	public final String placement;
	public final int width;
	public final int height;
	public final int marginLeft;
	public final int marginTop;

	public FeedSlot(String placement, int width, int height, int marginLeft, int marginTop) {
		this.placement = placement;
		this.width = width;
		this.height = height;
		this.marginLeft = marginLeft;
		this.marginTop = marginTop;
	}
}
