package com.Velmevo.djlosdol.dennycaknan;

final class Audioplayer_1617203011_6d8aeccf89$17 implements LoadListener {
	final Audioplayer_1617203011_6d8aeccf89 activity;
	final AudioItem item;
	Audioplayer_1617203011_6d8aeccf89$17(Audioplayer_1617203011_6d8aeccf89 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTagsLoaded(TrackTags tags) {
		this.activity.removeDialog(3);
		Audioplayer_1617203011_6d8aeccf89.cancelTrackInfoTimeout(this.activity);
		this.activity.infoTitle = this.item.title;
		// Null tags leave artist, album and genre as empty strings rather than null. The title and
		// location always come from the item.
		if (tags != null) {
			this.activity.infoArtist = tags.artist;
			this.activity.infoAlbum = tags.album;
			this.activity.infoGenre = tags.genre;
		} else {
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoGenre = "";
		}
		this.activity.infoComment = "";
		this.activity.infoLocation = this.item.location;
		Audioplayer_1617203011_6d8aeccf89.buildTrackInfoText(this.activity);
		this.activity.showingTrackInfo = true;
		Audioplayer_1617203011_6d8aeccf89.dropPendingTagRead(this.activity);
		// All info fields are filled before showDialog(2).
		this.activity.showDialog(2);
	}
}
