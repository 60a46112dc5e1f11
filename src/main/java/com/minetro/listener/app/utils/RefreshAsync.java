/*
 * Runs the requested providers one after another on a background thread, each keyed by a string
 * such as "sms", "twitter" or "weather". Every provider calls its reader with the shared Context
 * c, and the feed readers also receive reload. Around each provider it publishes (previous key,
 * current key or "", state), which onProgressUpdate hands to ProvidersUtil.visibleState on the UI
 * thread. When showloader is set, the loader appears in onPreExecute and is hidden in
 * onPostExecute. running stays true from the start of doInBackground until onPostExecute.
 */
package com.minetro.listener.app.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.minetro.listener.app.MainActivity;
import com.minetro.listener.app.listener.CalendarReader;
import com.minetro.listener.app.listener.GmailReader;
import com.minetro.listener.app.listener.K9Reader;
import com.minetro.listener.app.listener.MissedCalls;
import com.minetro.listener.app.listener.SMSReader;
import com.minetro.listener.app.providers.ProvidersUtil;
import com.minetro.listener.app.pulls.FacebookReader;
import com.minetro.listener.app.pulls.GPlus;
import com.minetro.listener.app.pulls.GoogleReader;
import com.minetro.listener.app.pulls.Songkick;
import com.minetro.listener.app.pulls.Twitter;
import com.minetro.listener.app.pulls.Weather;

public class RefreshAsync extends AsyncTask<String, String, String> {

	/**
	 * Must be set before execute(), since every provider reads through it.
	 */
	public Context c;
	private String last = "";
	public boolean reload = false;
	public boolean running = false;
	/**
	 * When false, no progress is published and visibleState is never called.
	 */
	public boolean onui = true;
	/**
	 * Latest ProvidersUtil.LoaderState result, sent as the third message element. It is 0 until
	 * the first provider finishes.
	 */
	private int update = 0;
	public boolean showloader = true;
	
	@Override
	protected void onPreExecute(){		
		if (showloader) {
			MainActivity.loader(true);
		}
	}	
    @Override
    protected void onProgressUpdate(String... progress) {
    	ProvidersUtil.visibleState(progress, Integer.parseInt(progress[2]), null, 0);
    }    
	@Override
	protected void onPostExecute(String result) {
		running = false;
		if (showloader) {
			MainActivity.loader(false);
		}
	}
	@Override
	protected String doInBackground(String... providers) {
		running = true;
		int i = 0;
		try {
			// Null entries are skipped. Each provider has its own try/catch, so one that throws is
			// printed and the loop moves on. An unknown key still updates last and the state.
			for (i = 0; i < providers.length; i++) {
				if (providers[i] != null) {
					if (onui) {
						// last is "" on the first pass.
						publishProgress(last, providers[i], String.valueOf(update));
					}
					if (providers[i].equals("call")) {
						try {
							MissedCalls.getCalls(c);
						}
						catch (Exception e) {
							System.out.println(e);
						}
					}
					if (providers[i].equals("sms")) {
						try {
							SMSReader.getSMS(c);
						}
						catch (Exception e) {
							System.out.println(e);
						}
					}
					if (providers[i].equals("calendar")) {		
						try {
							CalendarReader.getEvents(c);
						}
						catch (Exception e) {
							System.out.println(e);
						}
					}
					if (providers[i].equals("gmail")) {
						try {
							GmailReader gr = new GmailReader(c);
							gr.getAccount(c);	
							//Without the loader, read the account a second time after a short pause
							if (!showloader) {
								try {
									Thread.sleep(3000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								gr.getAccount(c);
							}
						}
						catch (Exception e) {
							System.out.println(e);
						}
					}
					if (providers[i].equals("k9mail")) {		
						try {
							K9Reader.getMails(c);
						}
						catch (Exception e) {
							System.out.println(e);
						}
					}
					if (providers[i].equals("rss")) {		
						try {
							GoogleReader.getFeed(c, reload);
						}
						catch (Exception e) {
							System.out.println(e);				
						}
					}
					if (providers[i].equals("twitter")) {		
						try {
							Twitter.getFeed(c, reload);
						}
						catch (Exception e) {
							System.out.println(e);						
						}
					}
					if (providers[i].equals("fb")) {		
						try {
							FacebookReader.getFeed(c, reload);
						}
						catch (Exception e) {
							System.out.println(e);
						}
					}
					if (providers[i].equals("google+")) {				
						try {
							GPlus.getFeed(c, reload);
						}
						catch (Exception e) {
							System.out.println(e);						
						}
					}
					if (providers[i].equals("songkick")) {				
						try {
							Songkick.getEvents(c, reload);
						}
						catch (Exception e) {
							System.out.println(e);						
						}
					}
					if (providers[i].equals("weather")) {		
						try {
							Weather.getWeatherInfo(c, reload);
						}
						catch (Exception e) {
							System.out.println(e);						
						}
					}
					
					last = providers[i];
					// The message carries this state, computed from the finished provider, and
					// onProgressUpdate passes it to visibleState.
					update = ProvidersUtil.LoaderState(new String[] {last, ""});
					if (onui) {
						publishProgress(last,"", String.valueOf(update));
					}
				}
			}
		}
		catch (Exception e) {
			// Reached only when code outside the per-provider blocks throws, such as LoaderState
			// or publishProgress. The loop ends and the provider being handled is reported as
			// last.
			e.printStackTrace();
			last = providers[i];
			if (onui) {
				publishProgress(last,"", String.valueOf(update));
			}
		}
		return last;
	}
}
