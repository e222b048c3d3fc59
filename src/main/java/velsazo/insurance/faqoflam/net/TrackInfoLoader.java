package velsazo.insurance.faqoflam.net;

import android.os.AsyncTask;

/**
 * A lookup of a track's information in the background.
 */
public abstract class TrackInfoLoader<Params, Result> extends AsyncTask<Params, Void, Result> {
}
