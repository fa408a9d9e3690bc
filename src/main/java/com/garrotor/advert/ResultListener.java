/*
 * Callbacks delivering a job's typed result or error along with a token.
 */
package com.garrotor.advert;

interface ResultListener<RES_VALUES extends VerveJob.ResultType, JOB_ERROR extends VerveJob.ErrorType> {

    interface Token {

    }

    void onSuccess(RES_VALUES values, Token token);

    void onError(JOB_ERROR error, Token token);
}
