package com.ixlevan.usaiowa;

import android.os.AsyncTask;

/**
 * The base of the track-info lookups (StreamInfoTask, AssetInfoTask, RemoteInfoTask), so that a station keeps any
 * running lookup in one field and can cancel it. A cancelled lookup calls its listener no more.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
