package com.garrotor.advert;

/**
 * Takes over the results of an {@link AdJobRunner}'s job: the runner's name for a {@link ResultListener}.
 */
interface JobResultInterceptor<RES_VALUES extends VerveJob.ResultType, JOB_ERROR extends VerveJob.ErrorType>
        extends ResultListener<RES_VALUES, JOB_ERROR> {
}
