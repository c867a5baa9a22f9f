// Stand-in for the firebase-jobdispatcher job parameters, which no package registry serves here:
// the type com.torleza.Services.myJobService receives in onStartJob and onStopJob. It reads nothing
// from it.
package com.firebase.jobdispatcher;

public interface JobParameters {
}
