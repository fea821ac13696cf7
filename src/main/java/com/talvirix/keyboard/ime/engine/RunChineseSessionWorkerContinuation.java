/*
 * Resumes runChineseSessionWorker by calling it again with this object as its continuation and a
 * null provider.
 */
package com.talvirix.keyboard.ime.engine;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

// Holds the suspended state of CandidateEngine.runChineseSessionWorker between resumptions.
final class RunChineseSessionWorkerContinuation extends ContinuationImpl {
    /**
     * The spilled slots, label and result are package-private, so code in this package can read
     * and write them between resumptions.
     */
    Object spilled0;
    Object spilled1;
    Object spilled2;
    int label;
    Object result;
    private final CandidateEngine engine;

    RunChineseSessionWorkerContinuation(CandidateEngine engine, Continuation<Object> completion) {
        super(completion);
        this.engine = engine;
    }

    @Override
    public Object invokeSuspend(Object result) {
        this.result = result;
        // The sign bit of label is set on every resumption, and the lower bits are kept.
        label |= Integer.MIN_VALUE;
        return engine.runChineseSessionWorker(null, this);
    }
}
