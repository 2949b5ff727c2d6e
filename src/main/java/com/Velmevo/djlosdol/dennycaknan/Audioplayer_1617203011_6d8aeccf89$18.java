package com.Velmevo.djlosdol.dennycaknan;

final class Audioplayer_1617203011_6d8aeccf89$18 implements Runnable {
	final Audioplayer_1617203011_6d8aeccf89 activity;
	final AudioItem item;
	Audioplayer_1617203011_6d8aeccf89$18(Audioplayer_1617203011_6d8aeccf89 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Audioplayer_1617203011_6d8aeccf89.cancelTrackInfoTimeout(this.activity);
		Audioplayer_1617203011_6d8aeccf89.dropPendingTagRead(this.activity);
		this.activity.infoTitle = this.item.title;
		this.activity.infoArtist = "";
		this.activity.infoAlbum = "";
		this.activity.infoGenre = "";
		this.activity.infoComment = "";
		this.activity.infoLocation = this.item.location;
		Audioplayer_1617203011_6d8aeccf89.buildTrackInfoText(this.activity);
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
