/*
 * Job service that does no work: each job is reported finished at once and never rescheduled.
 */
package com.torleza.Services;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

public class myJobService extends JobService {
	@Override
	public boolean onStartJob(JobParameters job) {
		return false;
	}

	@Override
	public boolean onStopJob(JobParameters job) {
		return false;
	}
}
