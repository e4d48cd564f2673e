package com.lanlania.laguRamadhan;

import android.os.AsyncTask;

/**
 * A background lookup of a track's info (ID3 tag or Shoutcast status). The activities keep the
 * running one so they can cancel it; a cancelled task calls no listener.
 */
abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
