package com.Velmevo.djlosdol.dennycaknan;

final class Audioplayer_1617203011_6d8aeccf89$16 implements TrackLoader.TrackLoaderListener {
	final Audioplayer_1617203011_6d8aeccf89 activity;
	final AudioItem item;
	Audioplayer_1617203011_6d8aeccf89$16(Audioplayer_1617203011_6d8aeccf89 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(TrackInfo info) {
		Audioplayer_1617203011_6d8aeccf89.playLoadedTrack(this.activity, this.item, info);
	}
	
	@Override
	public final void onError(String message, int result) {
		// The message is kept only for results -3 and -1; all other codes are dropped without a
		// trace.
		if (result == -3 || result == -1) {
			this.activity.trackErrorMessage = message;
		}
	}
}
