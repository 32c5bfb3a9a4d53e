/*
 * Checks the jobs Home schedules. On login two jobs are pending, and running them updates the
 * unserved counter and the room list without any push. A further list refresh follows after 30 s
 * of main-looper time, and destroying Home leaves no pending job.
 */
package com.peldavik.qismo.chat.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Looper;

import com.peldavik.qismo.chat.AppTestCase;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.ui.activity.HomePageTabActivity;

import org.junit.Test;

import java.time.Duration;
import org.robolectric.RuntimeEnvironment;

/**
 * I3: the two jobs Home schedules (MultichannelRefreshingListService and MultichannelJobService).
 */
public class MultichannelJobServiceTest extends AppTestCase {

    @Test
    public void homeJobsRefreshListAndUnservedCountAndEndWithHome() throws Exception {
        HomePageTabActivity home = loginAs(2);
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(2, scheduler.getAllPendingJobs().size());
        // The counter reads 2 before the new comments, and the comment on the resolved room 106
        // should raise it to 3.
        waitUntil(() -> "2".equals(text(home.getWindow().getDecorView(), R.id.text_take_over_counter)));
        // Without a push: a resolved LINE room comes back unserved, and a served room gets a message.
        customerComment(106, "Are you open today?");
        customerComment(110, "Is my parcel insured?");

        // Runs the jobs now instead of waiting for their schedule, so the counter change comes
        // from the jobs themselves.
        runScheduledJobs();
        waitUntil(() -> "3".equals(text(home.getWindow().getDecorView(), R.id.text_take_over_counter)));
        waitUntil(() -> findText(home.getWindow().getDecorView(), "Is my parcel insured?") != null);
        // The list refresh repeats every 30 s.
        customerComment(110, "Hello again");
        // Advancing the main looper by 30 s must bring the new message without another
        // runScheduledJobs call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitUntil(() -> findText(home.getWindow().getDecorView(), "Hello again") != null);

        destroy(home);
        // Destroying Home must cancel both jobs it scheduled.
        assertTrue(scheduler.getAllPendingJobs().isEmpty());
    }
}
