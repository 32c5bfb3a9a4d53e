/*
 * Runs a polling loop for as long as the scheduled job stays active. A Runnable fetches the
 * profile, then the unresolved-conversation count for the current role, posts the count on
 * EventBus and reposts itself every 59 seconds. onCreate takes the repositories and connectivity
 * helper from the ChatMultichannel singleton. The shared jobCancelled flag can be set by
 * onStopJob, by onDestroy or by a failed precondition, and it stops the loop at its next run.
 * Errors that UnauthorizedUtils.validate accepts are turned into ErrorEvent or unauthorized
 * events.
 */
package com.peldavik.qismo.chat.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.lordera.agent.ChatMultichannel;
import com.lordera.agent.common.Action;
import com.lordera.agent.data.datastore.local.SharedPrefAppConfig;
import com.lordera.agent.data.datastore.remote.MultichannelInterceptor;
import com.lordera.agent.data.model.event.ConnectionEvent;
import com.lordera.agent.data.model.event.ErrorEvent;
import com.lordera.agent.data.model.event.MessageEvent;
import com.lordera.agent.data.model.resolved.UnresolvedResponse;
import com.lordera.agent.data.repository.MultichannelRepository;
import com.lordera.agent.data.repository.UserRepository;
import com.lordera.agent.util.SessionManager;
import com.lordera.agent.util.remote.ConnectivityUtils;
import com.lordera.agent.util.remote.UnauthorizedUtils;
import com.peldavik.qismo.chat.ui.activity.HomePageTabActivity;

import org.greenrobot.eventbus.EventBus;

public class MultichannelJobService extends JobService {
    private static final String TAG = "MultichannelJobService";
    /**
     * Written by the lifecycle callbacks and read by the Runnable; once true, the loop stops at
     * its next run.
     */
    private boolean jobCancelled = false;
    private UserRepository userRepository;
    private MultichannelRepository multichannelRepository;
    private ConnectivityUtils connectivityUtils;

    @Override
    public void onCreate() {
        super.onCreate();
        userRepository = ChatMultichannel.getInstance().getUserRepository();
        multichannelRepository = ChatMultichannel.getInstance().getMultichannelRepository();
        connectivityUtils = ChatMultichannel.getInstance().getConnectivity();
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Log.d(TAG, "Job started");
        doBackgroundWork(jobParameters);

        // The Runnable only runs after this method returns, so jobCancelled is still false here
        // and the job is reported to the system as ongoing work.
        return !jobCancelled;
    }

    // Run the job
    private void doBackgroundWork(final JobParameters jobParameters) {
        // With no Looper argument the Handler binds to the thread calling onStartJob, so every
        // poll and its reposts run on that thread.
        final Handler handler = new Handler();
        // Reset so that a job started again after an earlier cancel loops again.
        jobCancelled = false;

        handler.post(new Runnable() {
            @Override
            public void run() {
                // A cancelled job, any missing dependency, an inactive home screen or an interceptor
                // that is not ready ends the loop because nothing is reposted.
                if (jobCancelled || userRepository == null || multichannelRepository == null || connectivityUtils == null ||
                        !HomePageTabActivity.IS_JOB_ACTIVE || !MultichannelInterceptor.isReady()) {
                    jobCancelled = true;
                    return;
                }

                // Until a base URL is configured, no request is made and the loop just waits
                // another 59 seconds.
                if (SharedPrefAppConfig.getInstance().getBaseUrl().isEmpty()) {
                    handler.postDelayed(this, 59 * 1000);
                    return;
                }

                connectivityUtils.isConnectedFast();
                // A role switch forces logout; only after the profile loads is the
                // unresolved count fetched and posted as a MessageEvent.
                userRepository.getProfile(
                        roleSwitched -> ChatMultichannel.getInstance().sessionForceLogout(ChatMultichannel.getLineCode(MultichannelJobService.class)),
                        profile -> onGetUnresolved(
                                response -> {
                                    EventBus.getDefault().post(new MessageEvent(response.getUnresolvedCount()));
                              Log.d("Handlers", "Called on main thread "+response.getUnservedCount());
                                },
                                e -> {
                                    if (UnauthorizedUtils.validate(e)) {
                                        EventBus.getDefault().post(new ErrorEvent(e));
                                    }
                                }),
                        e -> {
                            if (UnauthorizedUtils.validate(e)){
                                UnauthorizedUtils.postEvent(e, ChatMultichannel.getLineCode(MultichannelJobService.class));
                            }
                        });
                // The next poll is scheduled as soon as the requests are issued, not when their
                // callbacks arrive.
                handler.postDelayed(this, 59 * 1000);
            }
        });
    }

    /**
     * Picks the endpoint by role: agent, then admin, and any other role uses getSpvUnresolved.
     */
    private void onGetUnresolved(
            Action<UnresolvedResponse> onSuccess, Action<Throwable> onGetError
    ) {
        if (SessionManager.isAgent())
            multichannelRepository.getUnresolved(onSuccess, onGetError);
        else if (SessionManager.isAdmin())
            multichannelRepository.getAdminUnresolved(onSuccess, onGetError);
        else
            multichannelRepository.getSpvUnresolved(onSuccess, onGetError);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the loop before the repositories are detached, so a pending run exits instead of
        // using them.
        jobCancelled = true;
        userRepository.onDetach();
        multichannelRepository.onDetach();
    }

    // Called if the job was cancelled before being finished
    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Log.d(TAG, "Job cancelled before completion");
        // Returning false tells the system not to reschedule this job; listeners receive a
        // ConnectionEvent(false) instead.
        EventBus.getDefault().post(new ConnectionEvent(false));
        jobCancelled = true;
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }
}
