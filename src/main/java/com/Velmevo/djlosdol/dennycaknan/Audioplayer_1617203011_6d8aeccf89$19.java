package com.Velmevo.djlosdol.dennycaknan;

import android.widget.Toast;

final class Audioplayer_1617203011_6d8aeccf89$19 implements Runnable {
	final Audioplayer_1617203011_6d8aeccf89 activity;
	Audioplayer_1617203011_6d8aeccf89$19(Audioplayer_1617203011_6d8aeccf89 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
