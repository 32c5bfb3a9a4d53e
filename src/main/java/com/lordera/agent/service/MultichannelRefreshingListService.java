/*
 * Job service that, once started, polls every 30 seconds on a Handler created in onStartJob. If a
 * base URL is set, non-admin sessions fetch channels from the repository and post a
 * RefreshingEvent with them, and admin sessions post one with false. Polling ends for good once
 * onStopJob sets jobCancelled or the interceptor is not ready. Both flags are checked at the start
 * of each run.
 */
package com.lordera.agent.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.lordera.agent.ChatMultichannel;
import com.lordera.agent.data.datastore.local.SharedPrefAppConfig;
import com.lordera.agent.data.datastore.remote.MultichannelInterceptor;
import com.lordera.agent.data.model.RefreshingEvent;
import com.lordera.agent.data.repository.ChatRoomRepository;
import com.lordera.agent.util.SessionManager;

import org.greenrobot.eventbus.EventBus;

public class MultichannelRefreshingListService extends JobService {
	
	private static final String TAG = "RreshingListService";
	private      boolean        jobCancelled;
	private ChatRoomRepository chatRoomRepository;
	
	public MultichannelRefreshingListService() {
		jobCancelled = false;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		jobCancelled = false;
		// The repository may be null, and each run checks for this and returns without
		// rescheduling.
		chatRoomRepository  = ChatMultichannel.getInstance().getChatRoomRepository();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}
	
	@Override
	public boolean onStartJob(JobParameters params) {
		Log.d(TAG, "Reftesh list started");
		doBackgroundWork(params);
		// Returns true on a normal start, so the scheduler keeps the job running while the loop
		// goes on.
		return !jobCancelled;
	}
	
	private void doBackgroundWork(final JobParameters params) {
		final Handler handler    = new Handler();
		// Both delays are 30 s, so the interval is the same with or without a base URL.
		final int     delay      = 30000;
		final int     delaySetup = 30000;
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Returning without posting again is what ends the loop.
				if (jobCancelled || (chatRoomRepository == null)) {
					return;
				}
				// Marks the job cancelled, so later events carry false and no further run is
				// scheduled.
				if (!MultichannelInterceptor.isReady()) {
					jobCancelled = true;
					return;
				}
				
				if (!SharedPrefAppConfig.getInstance().getBaseUrl().isEmpty()) {
					if (SessionManager.isLoginNot(SessionManager.ADMIN)) {
						// Errors are only printed, and the next run is scheduled whether or not
						// the fetch succeeds.
						chatRoomRepository.getChannel()
								.map(chanels -> chatRoomRepository.setChannelsId(chanels))
								.subscribe(channels -> {
									EventBus.getDefault().post(new RefreshingEvent(!jobCancelled, channels));
								}, Throwable::printStackTrace);
					} else {
						EventBus.getDefault().post(new RefreshingEvent(!jobCancelled, false));
					}
					
					handler.postDelayed(this, delay);
				} else {
					handler.postDelayed(this, delaySetup);
				}
				
			}
		});
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onStopJob(JobParameters params) {
		Log.d(TAG, "Reftesh list cancelled before completion");
		jobCancelled = true;
		// false tells the scheduler not to reschedule this job.
		return false;
	}
}
