package com.torleza.Services;

import com.firebase.jobdispatcher.j;
import com.firebase.jobdispatcher.k;

/**
 * Both overrides do no work and return false for every job.
 */
public class myJobService extends k {
	@Override
	public boolean a(j job) {
		return false;
	}

	@Override
	public boolean b(j job) {
		return false;
	}
}
