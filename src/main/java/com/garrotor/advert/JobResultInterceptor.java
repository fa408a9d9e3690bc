package com.garrotor.advert;

/**
 * Takes over the results of an {@link AdJobRunner}'s job: the runner's name for a {@link ResultListener}.
 */
interface JobResultInterceptor<RES_VALUES extends AdLoader.ResultType, JOB_ERROR extends AdLoader.ErrorType>
        extends ResultListener<RES_VALUES, JOB_ERROR> {
}
